/*
 * Stand-in for the renderer's scene options, written from the project's calls: a view of base
 * options that reads the props the filter accepts from the base, and keeps the others, and any
 * prop set on it, itself.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet.Prop;

public class SceneRenderOptionsCopier implements ISceneRenderOptions {
	private final SceneRenderOptions d_base;
	private final Predicate<? super Prop<?>> d_filter;
	private final SceneRenderOptions d_own = new SceneRenderOptions();
	private final Map<Prop<?>, Boolean> d_set = new HashMap<>();

	public SceneRenderOptionsCopier(SceneRenderOptions base, Predicate<? super Prop<?>> filter) {
		d_base = base;
		d_filter = filter;
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return !d_set.containsKey(prop) && d_filter.test(prop) ? d_base.get(prop) : d_own.get(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T value) {
		d_own.set(prop, value);
		d_set.put(prop, true);
	}

	@Override
	public SceneRenderOptions getNativeProps() {
		SceneRenderOptions props = new SceneRenderOptions();
		for (Prop<?> prop : SceneRenderOptions.ALL_PROPS)
			copy(prop, props);
		return props;
	}

	private <T> void copy(Prop<T> prop, SceneRenderOptions dest) {
		dest.set(prop, get(prop));
	}
}
