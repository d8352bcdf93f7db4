// Stand-in for the Siemens phone's game API (com.siemens.mp.game), which no registry serves.
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws its visible objects in the order they were added. */
public class GraphicObjectManager {
	private final Vector objects = new Vector();

	public void addObject(GraphicObject _object) {
		objects.addElement(_object);
	}

	public void insertObject(GraphicObject _object, int _index) {
		objects.insertElementAt(_object, _index);
	}

	public void deleteObject(GraphicObject _object) {
		objects.removeElement(_object);
	}

	/** Sprites are drawn at their position plus (x, y); a TiledBackground fills the image. */
	public void paint(Image _image, int _x, int _y) {
		Graphics g = _image.getGraphics();
		for (int i = 0; i < objects.size(); ++i) {
			GraphicObject object = (GraphicObject) objects.elementAt(i);
			if (object.visible)
				object.paint(g, _image.getWidth(), _image.getHeight(), _x, _y);
		}
	}
}
