/*
 * Stand-in for the renderer's navigation tools, written from the project's calls: what a tool does
 * with the pointer. By default, nothing.
 */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

public abstract class AToolFunction<ToolT> {
	/**
	 * The pointer's cursor, or null for the default one.
	 */
	public Cursor getCursor(ToolT tool) {
		return null;
	}

	public void mouseMoved(ToolT tool, MouseEvent e) {
	}

	public void mousePressed(ToolT tool, MouseEvent e) {
	}

	public void mouseDragged(ToolT tool, MouseEvent e) {
	}

	public void mouseReleased(ToolT tool, MouseEvent e) {
	}
}
