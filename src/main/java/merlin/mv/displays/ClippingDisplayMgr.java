package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinPrefs;
import merlin.actions.Visibility;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.views.SectionBox;
import merlin.data.views.View;
import merlin.data.views.ViewRoot;
import merlin.mv.ModelView;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;

/**
 * Works out what the view clips away: the regions of the visible floors, and the box of the active
 * view's section box while section boxes are enabled. When either changes, every display manager
 * is told to update its clipping. It displays no objects itself.
 */
public class ClippingDisplayMgr implements IMerlinDispMgr<Object>
{
	private static final ConvexHull NO_CLIP = new ConvexHull(new Plane3d[0]);

	private final MerlinData d_md;
	private final ModelView d_mv;

	/**
	 * @param sbClipScenes the scenes the section box clips
	 * @param floorClipScenes the scenes the floor regions clip
	 */
	public ClippingDisplayMgr(MerlinData md, ModelView mv, Set<ModelScene> sbClipScenes, Set<ModelScene> floorClipScenes)
	{
		d_md = md;
		d_mv = mv;
	}

	/** The region inside the active view's section box, or a region that clips nothing. */
	public ConvexHull getSectionBoxHull()
	{
		View view = d_md.views.getActiveView();
		SectionBox sb = view != null ? view.get(View.SECTION_BOX) : null;
		if (sb == null || !d_md.views.get(ViewRoot.SECTION_BOXES_ENABLED))
			return NO_CLIP;
		AABox b = sb.get(SectionBox.BOUNDS);
		if (b == null || !b.isValid())
			return NO_CLIP;
		return new ConvexHull(new Plane3d[] {
			new Plane3d(-1, 0, 0, b.getMinX()), new Plane3d(1, 0, 0, -b.getMaxX()),
			new Plane3d(0, -1, 0, b.getMinY()), new Plane3d(0, 1, 0, -b.getMaxY()),
			new Plane3d(0, 0, -1, b.getMinZ()), new Plane3d(0, 0, 1, -b.getMaxZ()) });
	}

	/** The regions of the visible floors. */
	public List<ConvexHull> getFloorClipRegions()
	{
		return List.of(Visibility.getVisibleFloorHulls(d_md));
	}

	/** The regions of the visible floors, each cut by the section box. */
	public List<ConvexHull> getFullClipRegion()
	{
		Plane3d[] sbPlanes = getSectionBoxHull().getPlanes();
		List<ConvexHull> result = new ArrayList<>();
		for (ConvexHull floor : getFloorClipRegions())
		{
			List<Plane3d> planes = new ArrayList<>(List.of(floor.getPlanes()));
			planes.addAll(List.of(sbPlanes));
			result.add(new ConvexHull(planes));
		}
		return result;
	}

	/** The bounds of everything in the scenes, clipped away or not. */
	public AABox getUnclippedBounds(Collection<ModelScene> scenes)
	{
		BoundsCalculator bc = new BoundsCalculator();
		scenes.forEach(scene -> bc.add(scene));
		return bc.getBounds();
	}

	/** How the caps closing geometry cut by a clip region are drawn. */
	public IPrimProps getClipCapProps()
	{
		return new IPrimProps.Face(MerlinPrefs.FLOOR_CULL_COLOR.defVal, null, 0);
	}

	@Override
	public void update(Events events)
	{
		boolean floorsChanged = events.isAffected(Floor.class) || events.isChanged(d_md.floors);
		boolean viewsChanged = events.isAffected(SectionBox.class) || events.isChanged(d_md.views, ViewRoot.ACTIVE_VIEW)
				|| events.isChanged(d_md.views, ViewRoot.SECTION_BOXES_ENABLED) || events.isAffected(View.class);
		if ((floorsChanged || viewsChanged) && d_mv.getDisplayManager() != null)
			d_mv.getDisplayManager().updateClipping(this);
	}

	@Override
	public void updateAll()
	{
	}

	@Override
	public Class<Object> getType()
	{
		return Object.class;
	}

	@Override
	public Predicate<Object> getFilter()
	{
		return Filters.rejectAll();
	}

	@Override
	public IMerlinDisplay getDisplay(Object value)
	{
		return null;
	}

	@Override
	public void updateClipping(ClippingDisplayMgr clipMgr)
	{
	}

	@Override
	public void getScenes(Consumer<ModelScene> scenes)
	{
	}

	@Override
	public void getScenes(Object t, Consumer<ModelScene> scenes)
	{
	}

	@Override
	public void removeAll()
	{
	}

	@Override
	public void addDisplays(Collection<? extends Object> objs)
	{
	}

	@Override
	public void updateDisplays(Collection<? extends Object> objs)
	{
	}

	@Override
	public void removeDisplays(Collection<? extends Object> objs)
	{
	}

	@Override
	public void removeFromScene(Collection<? extends Object> objs)
	{
	}

	@Override
	public void addToScene(Collection<? extends Object> objs)
	{
	}

	@Override
	public void updateVisibility(Collection<? extends Object> objs)
	{
	}
}
