/*
 * Stand-in for the renderer's preferences, written from the project's calls.
 */
package thunderheadeng.scene3d.gui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import thunderheadeng.gui.Application;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public final class RenderPrefs {
	/**
	 * Level of anisotropic texture filtering; 1 is none.
	 */
	public static final TypedProp<Double> PREF_ANISOTROPIC_FILTERING = TypedProps.newProp("Render.anisotropicFiltering", 4.0);

	private RenderPrefs() {
	}

	/**
	 * The settings a start in safe mode uses: no anisotropic filtering.
	 */
	public static void loadSafeModeProps(TeciProps props) {
		props.set(PREF_ANISOTROPIC_FILTERING, 1.0);
	}

	/**
	 * The listener a view calls once its rendering resources are ready. The first call runs the
	 * runnable that getFinishInit gives (the application's deferred start); later calls do nothing.
	 * setPrefs takes render preferences the user changes from the view; this renderer offers none to
	 * change.
	 */
	public static Runnable getResourceInitHandler(Application app, Supplier<Runnable> getFinishInit,
			Consumer<TeciProps> setPrefs) {
		boolean[] done = { false };
		return () -> {
			if (done[0])
				return;
			done[0] = true;
			Runnable finishInit = getFinishInit.get();
			if (finishInit != null)
				finishInit.run();
		};
	}
}
