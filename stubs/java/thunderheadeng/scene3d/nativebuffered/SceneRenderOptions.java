/*
 * Stand-in for the renderer's scene options, written from the project's calls: a set of option
 * values, starting from the defaults.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.List;

import thunderheadeng.util.IPropertySet.Prop;

public class SceneRenderOptions implements ISceneRenderOptions, Cloneable {
	private static final Prop<Boolean> AUTO_CLIP = new Prop<>(6, true);
	private static final Prop<Boolean> DEPTH_TEST = new Prop<>(7, true);

	/**
	 * Every option.
	 */
	static final List<Prop<?>> ALL_PROPS = List.of(DRAW_WIREFRAME, DRAW_OUTLINES, DRAW_SELECTED_FACES_OUTLINE,
			LIGHTMODEL, SOLID_POLYGON_OFFSET, AUTO_CLIP, DEPTH_TEST);

	/**
	 * The options set; the others have their default values.
	 */
	private HashMap<Prop<?>, Object> d_values = new HashMap<>();

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> prop) {
		return d_values.containsKey(prop) ? (T) d_values.get(prop) : prop.defVal;
	}

	@Override
	public <T> void set(Prop<T> prop, T value) {
		d_values.put(prop, value);
	}

	@Override
	public SceneRenderOptions getNativeProps() {
		return this;
	}

	public void setLightModel(LightModel model) {
		set(LIGHTMODEL, model);
	}

	public void setDrawWireframe(boolean draw) {
		set(DRAW_WIREFRAME, draw);
	}

	public void setDrawOutlines(boolean draw) {
		set(DRAW_OUTLINES, draw);
	}

	public void setAutoClip(boolean clip) {
		set(AUTO_CLIP, clip);
	}

	public void setDepthTestEnabled(boolean enabled) {
		set(DEPTH_TEST, enabled);
	}

	@Override
	public SceneRenderOptions clone() {
		try {
			SceneRenderOptions copy = (SceneRenderOptions) super.clone();
			copy.d_values = new HashMap<>(d_values);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
