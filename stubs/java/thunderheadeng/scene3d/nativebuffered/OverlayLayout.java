/*
 * Stand-in for the renderer's layering, written from the project's calls: the layers a view draws,
 * one over the other, in the order added.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

public class OverlayLayout {
	/**
	 * One layer of a view.
	 */
	public interface ILayer {
	}

	private final List<ILayer> d_layers = new ArrayList<>();

	public void add(ILayer layer) {
		d_layers.add(layer);
	}
}
