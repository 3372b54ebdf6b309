/*
 * Defines a behavior action that creates triggers from a set of Attractor templates, either where
 * the occupant stands or at a fixed point. As an ARoomPlacedObj it supplies getPlacement, which
 * yields the fixed point only when the mode is FIXED_LOCATION and a point is set. getGeom and
 * getDisplayGeom use the same test, so in every other case the action has a null placement, the
 * empty geometry node and nothing drawn. setGeom writes edited point geometry back into
 * PROP_FIXED_LOCATION. Visibility is a plain field outside the property store.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.ARoomPlacedObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;

/**
 * Action: creates triggers from the given templates, at the occupant's location or at a fixed
 * location (which then lies in a room of the model).
 */
public class CreateAttractor extends ARoomPlacedObj implements IBehaviorAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/** Where the triggers are created (same order as the simulator's modes). */
	public enum LocationMode implements ILabeled
	{
		OCCUPANT_LOCATION(Intl.intl("Occupant Location"), Intl.intl("The triggers are created where the occupant stands.")),
		FIXED_LOCATION(Intl.intl("Fixed Location"), Intl.intl("The triggers are created at a fixed location."));

		public final String name;
		public final String desc;

		private LocationMode(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	/**
	 * As in the other actions here, the inherited NAME is filtered out in favour of the NAME prop
	 * defined below.
	 */
	public static final PropertyDefs<CreateAttractor> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(CreateAttractor.class,
			PropertyDefs.serializedOnly(obj -> ((CreateAttractor) obj).d_props, obj -> ((CreateAttractor) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * The templates are held as a set with a weak dependency link on each Attractor, and formatted
	 * through formatNamedSet, which is also given "[none]".
	 */
	public static final DisplayProp<Set<Attractor>> PROP_ATTRACTORS = DisplayProps.<Set<Attractor>>buildGeneric("CreateAttractor.ATTRACTORS", Set.class,
			DisplayProps.emptySet(Attractor.class), Intl.intl("Triggers"), Intl.intl("The trigger templates to create triggers from."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(attrs -> MerlinUtil.formatNamedSet(attrs, Intl.intl("[none]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, Attractor.class, Predicates.alwaysTrue()))
			.attrFinish();

	/**
	 * Defaults to OCCUPANT_LOCATION. A change fires a TOPOLOGY event because the mode decides
	 * whether the fixed point counts as a placement. For example, switching back to
	 * OCCUPANT_LOCATION makes getPlacement return null even though the point stays stored.
	 */
	public static final DisplayProp<LocationMode> PROP_LOCATION = DisplayProps.build("CreateAttractor.LOCATION", LocationMode.class,
			LocationMode.OCCUPANT_LOCATION, Intl.intl("Location"), Intl.intl("Where the triggers are created."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(mode -> mode.name)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFireEvents((prop, obj) -> obj.changedEvt(prop, MerlinData.TOPOLOGY))
			.attrFinish();

	/** The fixed location, or null when the triggers are created at the occupant. */
	public static final DisplayProp<Point3d> PROP_FIXED_LOCATION = DisplayProps.build("CreateAttractor.FIXED_LOCATION", Point3d.class, null,
			Intl.intl("Fixed Location"), Intl.intl("The location at which the triggers are created."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFireEvents((prop, obj) -> obj.changedEvt(prop, MerlinData.TOPOLOGY))
			.attrFinish();

	/**
	 * Falls back to "Create Triggers <…>", with the template names formatted inside the brackets.
	 */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				return name != null ? name : String.format(Intl.intl("Create Triggers <%s>"), MerlinUtil.formatNamedSet(obj.getAttractors(), Intl.intl("[none]")));
			}, Stream.of(STORED_NAME, PROP_ATTRACTORS))
			.attrFinish();

	/**
	 * Colour of the vertex that getDisplayGeom draws at the fixed point.
	 */
	private static final Color BASE_COLOR = Color.ORANGE;

	private PropertySet d_props = new PropertySet();
	/**
	 * Kept outside d_props, so it is not one of the registered props. New instances start visible.
	 */
	private boolean d_visible = true;

	public Set<Attractor> getAttractors()
	{
		return get(PROP_ATTRACTORS);
	}

	public LocationMode getLocation()
	{
		return get(PROP_LOCATION);
	}

	public Point3d getFixedLocation()
	{
		return get(PROP_FIXED_LOCATION);
	}

	/** The room holding the fixed location, or null. */
	public IEgressOccupiable getFixedRoom()
	{
		return getRoom();
	}

	private boolean hasFixedLocation()
	{
		// Both tests are needed. A stored point is ignored while the mode is OCCUPANT_LOCATION,
		// and FIXED_LOCATION with no point yet (the default is null) counts as having no fixed
		// location.
		return getLocation() == LocationMode.FIXED_LOCATION && getFixedLocation() != null;
	}

	@Override
	public boolean mustBeLast()
	{
		return false;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}

	@Override
	public boolean isImmediate()
	{
		// Returns true, like the other actions in this package that are not goto actions.
		return true;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	/** A fixed location links to the room it lies in. */
	@Override
	protected Point3d getPlacement()
	{
		return hasFixedLocation() ? getFixedLocation() : null;
	}

	@Override
	public IGeomNode getGeom()
	{
		// Returns a single Point node at the fixed location, or the shared empty node, using the
		// same test as getPlacement.
		return hasFixedLocation() ? GeomNodeUtil.newNode(new Point(getFixedLocation())) : GeomNodeUtil.EMPTY_NODE;
	}

	@Override
	public void setGeom(IGeomNode node)
	{
		// flatten reduces the node to one local geometry. Only a Point is taken, copied into a new
		// Point3d, and any other geometry is ignored. The location mode is left alone, so a new
		// point has no visible effect until the mode is FIXED_LOCATION.
		IGeom geom = node.flatten().getLocalGeom();
		if (geom instanceof Point) set(PROP_FIXED_LOCATION, new Point3d(((Point) geom).loc));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Draws nothing unless hasFixedLocation holds, which matches the empty node that getGeom
		// returns.
		if (!hasFixedLocation()) return DisplayGeom.EMPTY;
		return new DisplayGeom(getGeom(), new IPrimProps.Vertex(BASE_COLOR, 12));
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Returns early on an unchanged value, so a VISIBILITY event fires only on a real change.
		if (visible == d_visible) return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}
}
