/*
 * Stand-in for the renderer's materials, written from the project's calls.
 */
package thunderheadeng.scene3d.geom;

public interface IMaterial {
	IMatAttrs getAttributes();
}
