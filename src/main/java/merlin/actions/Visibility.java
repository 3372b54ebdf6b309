package merlin.actions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.CompositePropertyUtil;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;

public class Visibility{

	/**
	 * Expands both collections to their hierarchies, then applies them so that an object in both
	 * ends up visible if hideFirst is true and hidden otherwise. Records undo before any change.
	 */
	public static void setVisibility(MerlinData md, Collection<?> toShow, Collection<?> toHide, boolean hideFirst) {
		// expand child objects of selection
		Set<IMerlinObj> showObjs = new LinkedIdentityHashSet<IMerlinObj>(toShow.size());
		Set<IMerlinObj> hideObjs = new LinkedIdentityHashSet<IMerlinObj>(toHide.size());
		
		for (Object obj : toShow) {
			// Each object is collected once for each set, so shared children are not visited
			// twice.
			collectVisibilityHierarchy(md, showObjs, obj);
		}
		for (Object obj : toHide) {
			collectVisibilityHierarchy(md, hideObjs, obj);
		}
		// remove groups that don't support visibility locally from either list
		removeGroups(showObjs);
		// Composites that can't hold visibility locally are dropped, so the property is set only
		// on their members.
		removeGroups(hideObjs);

		// if showing objects clipped by a floor, make the floors visible as well
		if ( containsFloorClipped(md, toShow)) {
			// Floors are dropped from the hide set, so hiding in the same call can't undo this.
			hideObjs.removeAll(md.floors.getMembers());
			showObjs.addAll(md.floors.getMembers());
		}
		
		if (hideFirst) {
			// Overlap is removed before undo is recorded, so each object is captured in only one
			// entry.
			hideObjs.removeAll(showObjs);
			// handle undo for both hide and show objects
			Undo.insertUndoEntry_propRestore(md, hideObjs, MerlinData.VISIBILITY);
			Undo.insertUndoEntry_propRestore(md, showObjs, MerlinData.VISIBILITY);
			// process show next, so visible if appear in both sets
			setVisibility(hideObjs, false);
			setVisibility(showObjs, true);
		} else {
			showObjs.removeAll(hideObjs);
			// handle undo for both hide and show objects
			Undo.insertUndoEntry_propRestore(md, showObjs, MerlinData.VISIBILITY);
			Undo.insertUndoEntry_propRestore(md, hideObjs, MerlinData.VISIBILITY);
			// process hide last, so hidden if appear in both sets
			setVisibility(showObjs, true);
			setVisibility(hideObjs, false);
		}
	}

	/**
	 * Returns false when no application is running, so floors are then left alone.
	 */
	private static boolean containsFloorClipped(MerlinData md, Collection<?> objs) {
		MerlinApp app = MerlinApp.getApp();
		if (app == null) return false;
		GlobalDisplayMgr dispMgr = app.getModelView().getDisplayManager();
		for (Object o : MerlinUtil.flatten(objs)) {
			if (dispMgr.isClippedByFloor(o)) return true;
		}
		return false;
	}

	/**
	 * add all objects that also need to have their visibility changed
	 * (including children of composites, occupants of cells, etc) but
	 * not things that aren't children in the hierarchy like floors/etc
	 * via clipping
	 */
	private static void collectVisibilityHierarchy(MerlinData md, Set<IMerlinObj> coll, Object obj) {
		// add() returns false for objects already collected, which ends recursion on repeats and
		// cycles. Anything that is not an IMerlinObj is skipped along with its children.
		if ((obj instanceof IMerlinObj) && coll.add((IMerlinObj)obj)) {
			if (obj instanceof IEgressOccupiable) {
				IEgressOccupiable occu = (IEgressOccupiable)obj;
				for (EgressAgent agent : occu.getOccupants()) {
					collectVisibilityHierarchy(md, coll, agent);
				}
				for (GotoWaypoint gw : occu.getWaypoints()) {
					collectVisibilityHierarchy(md, coll, gw);
				}
			}
			for (Object child : md.hierarchy.getChildren(obj)) {
				collectVisibilityHierarchy(md, coll, child);
			}
		}
	}

	private static void removeGroups(Set<IMerlinObj> coll) {
		Iterator<IMerlinObj> it = coll.iterator();
		while (it.hasNext()) {
			IMerlinObj obj = it.next();
			if (obj instanceof Composite) {
				// Composites that do support visibility locally are kept.
				if (!obj.isSupportedLocallyCurrently(MerlinData.VISIBILITY)) {
					it.remove();
				}
			}
		}
	}

	private static void setVisibility(Set<IMerlinObj> objs, boolean visibility) {
		Boolean val = visibility ? Boolean.TRUE : Boolean.FALSE;
		CompositePropertyUtil.setValue(MerlinData.VISIBILITY, val, objs);
	}
	
	/**
	 * get a set of convex hulls representing the "area" of the visible floors in the simulation
	 */
	public static ConvexHull[] getVisibleFloorHulls(MerlinData md) {
		// Only floors whose own visibility is true contribute regions.
		Floor[] visibleFloors = md.floors.getMembers(Floor.class).stream()
			.filter(GeomComposite::isVisible)
			.toArray(Floor[]::new);
		return md.floors.getClippingRegions(visibleFloors);
	}
	
	/** is the given object "visible", either individually or inherited from a hierarchy */
	public static boolean isVisible(MerlinData md, IMerlinObj obj, ConvexHull[] visibleFloorHulls) {
		PropValue<Boolean> visibleProp = obj.getWithDetails(MerlinData.VISIBILITY);
		// Mixed (non-uniform) visibility counts as visible. Unsupported visibility counts as
		// hidden.
		if (visibleProp.isUnsupported() || (visibleProp.isUniform() && !(Boolean) visibleProp.get())) {
			return false;
		}
		
		PropValue<Boolean> enabledProp = obj.getWithDetails(MerlinData.ENABLED);
		// Unlike visibility, unsupported or mixed enablement does not hide the object.
		if (enabledProp.isUniform() && !(Boolean) enabledProp.get()) {
			return false;
		}
		
		// Requires a running application, unlike containsFloorClipped.
		ModelView modelView = MerlinApp.getApp().getModelView();
		if (!modelView.isVisible(obj.getClass())) {
			return false;
		}
		if (obj instanceof IMerlinGeomSrc geomSrc) {
			// Only clipped objects must overlap a visible floor region. A partial overlap with any
			// one hull is enough. With no hulls, a clipped object is hidden.
			if (modelView.getDisplayManager().isClippedBySomething(obj)) {
				// need to check within floor regions 
				AABox objBounds = geomSrc.getBounds();
				boolean intersectsFloor = false;
				for (ConvexHull hull : visibleFloorHulls) {
					if (hull.containsAtLeastPart(objBounds)) {
						intersectsFloor = true;
						break;
					}
				}
				if (!intersectsFloor) return false;
			}
		}
		return true;
	}
}
