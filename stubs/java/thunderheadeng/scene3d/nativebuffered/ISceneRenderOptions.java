/*
 * Stand-in for the renderer's scene options, written from the project's calls: how a model scene
 * is drawn, as props.
 */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.util.IPropertySet.Prop;

public interface ISceneRenderOptions {
	enum LightModel {
		ENABLED,
		DISABLED,
	}

	Prop<Boolean> DRAW_WIREFRAME = new Prop<>(1, false);
	Prop<Boolean> DRAW_OUTLINES = new Prop<>(2, true);
	Prop<Boolean> DRAW_SELECTED_FACES_OUTLINE = new Prop<>(3, true);
	Prop<LightModel> LIGHTMODEL = new Prop<>(4, LightModel.ENABLED);
	/**
	 * Polygon offset factor and units of solid faces.
	 */
	Prop<float[]> SOLID_POLYGON_OFFSET = new Prop<>(5, new float[] { 0, 0 });

	<T> T get(Prop<T> prop);

	<T> void set(Prop<T> prop, T value);

	/**
	 * The options as the renderer takes them.
	 */
	SceneRenderOptions getNativeProps();
}
