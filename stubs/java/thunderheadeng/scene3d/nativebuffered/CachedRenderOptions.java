/*
 * Stand-in for the renderer's scene options, written from the project's calls: the values the
 * filter accepts, read once from the options given.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet.Prop;

public class CachedRenderOptions {
	private final Map<Prop<?>, Object> d_values = new HashMap<>();

	public CachedRenderOptions(ISceneRenderOptions opts, Predicate<? super Prop<?>> filter) {
		for (Prop<?> prop : SceneRenderOptions.ALL_PROPS)
			if (filter.test(prop))
				d_values.put(prop, opts.get(prop));
	}

	/**
	 * The cached value; null for a prop the filter rejected.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop) {
		return (T) d_values.get(prop);
	}
}
