/*
 * Stand-in for the renderer's OpenGL view, written from the project's calls: a plain Swing panel
 * that draws nothing of the 3D scene. As a real view does once its rendering resources are ready,
 * it calls its resource-init listeners once, on the event thread, after it is first shown.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RenderComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The OpenGL context a view asks for.
	 */
	public record ContextRequest(IRenderSurface.Version minVersion) {
	}

	private final List<Runnable> d_resourceInitListeners = new ArrayList<>();
	private boolean d_initStarted = false;
	private boolean d_resourcesReady = false;

	public RenderComponent(ContextRequest request) {
		// Resources are ready once the view is on screen (not merely realized, e.g. when a dialog
		// owned by a hidden frame creates the frame's peers).
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
				initResources();
		});
	}

	/**
	 * A listener added once the resources are ready is called at once (later, on the event thread).
	 */
	public void addResourceInitListener(Runnable listener) {
		if (d_resourcesReady)
			SwingUtilities.invokeLater(listener);
		else
			d_resourceInitListeners.add(listener);
	}

	private void initResources() {
		if (!d_initStarted) {
			d_initStarted = true;
			SwingUtilities.invokeLater(() -> {
				d_resourcesReady = true;
				for (Runnable listener : d_resourceInitListeners)
					listener.run();
				d_resourceInitListeners.clear();
			});
		}
	}
}
