/*
 * Shows the preference properties found on MerlinPrefs in the shared editing sheet of
 * EditSimParams, one row per preference, named by its key. Only preferences whose current value is
 * a Boolean, Number or String are offered. When OK closes the sheet, the values that differ from
 * the stored ones are applied and the preferences are saved to disk.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/**
 * File, Preferences: a sheet of the program's preferences (switches, numbers and texts, by
 * their keys). OK applies and saves the changes.
 */
public class EditPreferences extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new EditPreferences(), Intl.intl("Pre&ferences...,-,Edit the program's preferences"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		TeciProps prefs = app.getPrefs();
		List<IPropertySet.Prop<?>> props = new ArrayList<>();
		Map<IPropertySet.Prop<?>, Object> values = new LinkedHashMap<>();
		for (IPropertySet.Prop<?> p : IPropertySet.getAllDeclaredPublicStaticProps(MerlinPrefs.class))
		{
			Object v = prefs.get(p);
			// Preferences holding null or any other type are left out, because the sheet can edit
			// only these value types in place.
			if (v instanceof Boolean || v instanceof Number || v instanceof String)
			{
				props.add(p);
				values.put(p, v);
			}
		}
		if (!EditSimParams.showSheet(app.getActiveFrame(), Intl.intl("Preferences"), props, p -> String.valueOf(p.key), values, (p, v) -> String.valueOf(v)))
			return;
		TeciProps changed = new TeciProps();
		// Each value is compared with the stored preference again. A value edited and then set
		// back to what it was is therefore not written.
		values.forEach((p, v) -> {
			if (!Objects.equals(v, prefs.get(p)))
				changed.put(p.key, v);
		});
		MerlinApp.setPrefs(changed);
		app.savePrefsToDisk();
	}
}
