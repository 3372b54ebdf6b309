/*
 * Models a queue path as an ordered group of path nodes, with scenario settings for forced
 * following, occupant spacing and allowed profiles, plus legacy excluded profiles read from old
 * files. Its geometry comes entirely from the nodes: getPoints reads their locations in member
 * order, getGeom joins consecutive points into segments, and setGeom ignores edits. Rejected
 * profile names come from the helper in QueueObject. The nodes' room links are written after the
 * default fields and read back in the same order.
 */
package merlin.data.egress.scripting.queues;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * A path of a queue: occupants waiting for service line up along its nodes, from the last node
 * towards the first.
 */
public class QueuePath extends GeomComposite<QueuePathNode> implements IQueueElement
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<QueuePath> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(QueuePath.class, null, GeomComposite.PROP_TYPES);

	public static final DisplayProp<Boolean> FORCE_FOLLOW_PATH = DisplayProps.build("QueuePath.FORCE_FOLLOW_PATH", false,
			Intl.intl("Follow Path"), Intl.intl("Occupants walk the whole path even when its end is free."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(QueuePath::isForceFollowPath, Stream.empty())
			.attrSetter(QueuePath::setForceFollowPath, null)
			.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
			.attrFinish();

	/** The spacing of occupants along the path; by default the simulator's own (QPath). */
	public static final DisplayProp<IDistributedVal<UnitDouble>> CUSTOM_SPACING = DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric("QueuePath.CUSTOM_SPACING",
			IDistributedVal.class, new ConstantCurve<>(new UnitDouble(1.0, SI.METER)), Intl.intl("Custom Spacing"), Intl.intl("The spacing of occupants along the path."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(s -> s == null ? Intl.intl("<profile>") : s.toString())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(QueuePath::getCustomSpacing, Stream.empty())
			.attrSetter(QueuePath::setCustomSpacing, null)
			.attrFinish();

	/**
	 * Set up like the queue's own profile filter but under a path-specific key; it defaults to
	 * accepting all profiles.
	 */
	public static final DisplayProp<ObjsFilter<OccProfile>> RESTRICTED_PROFILES = DisplayProps.<ObjsFilter<OccProfile>>buildGeneric("QueuePath.RESTRICTED_PROFILES", ObjsFilter.class, ObjsFilter.acceptAll(OccProfile.class),
			Intl.intl("Allowed Profiles"), Intl.intl("The profiles whose occupants may use the queue."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(f -> f.format(30))
			.attrComparisonEditor(PropComparisons.factory().objsFilter(md -> ObjSources.getProfiles(md, null, false)))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> ObjsFilter.newDepCallback(prop, OccProfile.class))
			.attrGetter(QueuePath::getRestrictedProfiles, Stream.empty())
			.attrSetter(QueuePath::setRestrictedProfiles, null)
			.attrFinish();

	/**
	 * Off by default, matching the property's default of false.
	 */
	private boolean d_forceFollowPath = false;
	/** The simulator's own spacing (QPath) until the user sets another. */
	private IDistributedVal<UnitDouble> d_customSpacing = new ConstantCurve<>(new UnitDouble(1.0, SI.METER));
	private ObjsFilter<OccProfile> d_restrictedProfiles = ObjsFilter.acceptAll(OccProfile.class);
	/** Profiles excluded from the path by files older than 1.71. */
	@Deprecated
	private Set<OccProfile> d_legacyRestricted;

	public QueuePath(String name)
	{
		super(name);
	}

	/** The nodes' rooms are saved after the children. */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.writeTopology(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Default fields restore the nodes first; their topology must then be read in the same
		// member order that writeObject used.
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.readTopology(in);
	}

	public boolean isForceFollowPath()
	{
		return d_forceFollowPath;
	}

	public void setForceFollowPath(boolean follow)
	{
		// Unchanged values return early, so no event fires.
		if (follow == d_forceFollowPath) return;
		d_forceFollowPath = follow;
		changedEvt(FORCE_FOLLOW_PATH);
	}

	public IDistributedVal<UnitDouble> getCustomSpacing()
	{
		return d_customSpacing;
	}

	public void setCustomSpacing(IDistributedVal<UnitDouble> spacing)
	{
		// Fires the change event on every call, even when the spacing is unchanged, and accepts
		// null, which the property shows as the profile placeholder.
		d_customSpacing = spacing;
		changedEvt(CUSTOM_SPACING);
	}

	public ObjsFilter<OccProfile> getRestrictedProfiles()
	{
		return d_restrictedProfiles;
	}

	public void setRestrictedProfiles(ObjsFilter<OccProfile> filter)
	{
		// Likewise stores the filter and fires the event on every call, with no equality check.
		d_restrictedProfiles = filter;
		changedEvt(RESTRICTED_PROFILES);
	}

	/** The names of the model's profiles that may not use this path. */
	public List<String> getRestrictedProfiles_Strings()
	{
		// Uses the queue's helper, so with no model the list is empty.
		return QueueObject.getRejectedNames(getDomain(), d_restrictedProfiles);
	}

	@Deprecated
	public Set<OccProfile> getLegacyRestrictedProfiles()
	{
		// Never returns null: an absent legacy set reads as empty.
		return d_legacyRestricted != null ? d_legacyRestricted : Collections.emptySet();
	}

	/** The path's points in order. */
	public List<Point3d> getPoints()
	{
		// Points follow member order, and each entry is whatever the node's getLocation returns.
		List<Point3d> points = new ArrayList<>();
		for (QueuePathNode node : getMembers(QueuePathNode.class))
			points.add(node.getLocation());
		return points;
	}

	@Override
	public Predicate<IMerlinObj> getFilter()
	{
		// Only path nodes are admitted as members.
		return obj -> obj instanceof QueuePathNode;
	}

	@Override
	public IGeomNode getGeom()
	{
		List<Point3d> points = getPoints();
		List<IGeom> segs = new ArrayList<>();
		// n points give n - 1 segments. Three nodes P1, P2 and P3 give P1-P2 and P2-P3, while zero
		// or one node gives an empty group.
		for (int i = 0; i + 1 < points.size(); i++)
			segs.add(new LineSeg(points.get(i), points.get(i + 1)));
		return GeomNodeUtil.newNode(new GeomGroup(segs));
	}

	/** The path's shape follows its nodes, which are moved themselves. */
	@Override
	public void setGeom(IGeomNode node)
	{
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Drawn as a width-2 stippled edge in the default queue color, whatever color the queue
		// itself has set.
		return new DisplayGeom(getGeom(), new IPrimProps.Edge(QueueObject.DEF_COLOR, 2, IPrimProps.DEF_STIPPLE, 0));
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
