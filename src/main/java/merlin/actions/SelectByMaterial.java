/*
 * Selects every object in the model that uses at least one material of the selected objects,
 * replacing the selection. getMaterials turns an object's local MATERIAL array into a list, empty
 * for composites and objects without that property. The same helper serves both the enable check
 * and the search. Unlike selecting by color, objects of any class match.
 */
package merlin.actions;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;

/**
 * Command that selects every object that uses one of the materials of the selected objects.
 */
public class SelectByMaterial extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SelectByMaterial(), Intl.intl("Select by Material,-,Select the objects that use the materials of the selected objects"));

	public SelectByMaterial()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getAppData();
		setEnabled(!md.selection.flatten(IMerlinObj.class, obj -> !getMaterials(obj).isEmpty()).isEmpty());
	}

	private static List<IMaterial> getMaterials(IMerlinObj obj)
	{
		if (obj.isComposite() || !obj.getSupportedProps(IMerlinObj.SupportMode.LOCAL_ONLY).contains(MerlinData.MATERIAL))
			return List.of();
		PropValue<IMaterial[]> val = obj.getWithDetails(MerlinData.MATERIAL);
		// A present but null array counts as no materials; the array may still hold null entries.
		return (val.isPresent() && val.get() != null) ? Arrays.asList(val.get()) : List.of();
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Set<IMaterial> materials = new HashSet<>();
		for (IMerlinObj obj : md.selection.flatten(IMerlinObj.class))
			materials.addAll(getMaterials(obj));
		// Null entries are dropped so that two objects do not match merely through a null material
		// slot.
		materials.remove(null);
		Collection<IMerlinObj> found = MerlinUtil.flatten(md.getChildren(), IMerlinObj.class,
				obj -> getMaterials(obj).stream().anyMatch(materials::contains));
		ClearSelection.setSelection(md, Intl.intl("Select by Material"), found);
	}
}
