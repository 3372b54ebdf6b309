/*
 * Selects objects by color. First, the colors and exact classes of the selected non-composite
 * objects that carry a local color are collected. The whole model is then searched for objects of
 * one of those classes whose color is in the set. The result replaces the selection through
 * ClearSelection.setSelection. The command is enabled only when some selected object has such a
 * color.
 */
package merlin.actions;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;

/**
 * Command that selects every object, of the kinds selected, that has the color of one of the
 * selected objects.
 */
public class SelectByColor extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SelectByColor(), Intl.intl("Select by Color,-,Select the objects that have the color of the selected objects"));

	public SelectByColor()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getAppData();
		setEnabled(!md.selection.flatten(IMerlinObj.class, obj -> getColor(obj) != null).isEmpty());
	}

	/**
	 * Null for composites, for objects without a local COLOR property, or when no value is
	 * present; callers read null as having no color.
	 */
	private static Color getColor(IMerlinObj obj)
	{
		if (obj.isComposite() || !obj.getSupportedProps(IMerlinObj.SupportMode.LOCAL_ONLY).contains(MerlinData.COLOR))
			return null;
		PropValue<Color> val = obj.getWithDetails(MerlinData.COLOR);
		return val.isPresent() ? val.get() : null;
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Collection<IMerlinObj> selected = md.selection.flatten(IMerlinObj.class, obj -> getColor(obj) != null);
		Set<Color> colors = new java.util.HashSet<>();
		Set<Class<?>> types = new java.util.HashSet<>();
		for (IMerlinObj obj : selected)
		{
			colors.add(getColor(obj));
			// Exact runtime class, so a subclass of a selected object's class is not matched.
			types.add(obj.getClass());
		}
		// Colors match by Color.equals, i.e. identical RGBA; colorless objects give null, which
		// the set never holds because the selection was filtered on non-null colors.
		Set<IMerlinObj> found = new LinkedIdentityHashSet<>(MerlinUtil.flatten(md.getChildren(), IMerlinObj.class,
				obj -> types.contains(obj.getClass()) && colors.contains(getColor(obj))));
		ClearSelection.setSelection(md, Intl.intl("Select by Color"), found);
	}
}
