/*
 * Models a queue as a group whose members may only be paths and service points, with a profile
 * filter, an optional color and legacy excluded profiles read from old files. getRejectedNames
 * turns the filter into the names of the model's profiles it rejects, a helper that QueuePath
 * shares. validate walks the service points, paths and path nodes and hands each problem to the
 * given consumer, and testValidateDirty tells which change events could alter that result. Room
 * links of direct egress members are written after the default fields and read back in the same
 * order.
 */
package merlin.data.egress.scripting.queues;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Events;

/**
 * A queue: service points and the paths along which occupants wait for them. Only the
 * profiles its filter accepts may use it.
 */
public class QueueObject extends GeomComposite<IMerlinObj> implements IGotoQueueDestination
{
	static final long serialVersionUID = 1L;

	/** The color queues are drawn in by default. */
	public static final Color DEF_COLOR = new Color(0.2f, 0.6f, 0.2f);

	public static final PropertyDefs<QueueObject> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(QueueObject.class, null, GeomComposite.PROP_TYPES);

	/**
	 * Defaults to accepting every profile and is marked as a scenario setting. The dependency
	 * callback ties the filter to the OccProfile objects it refers to.
	 */
	public static final DisplayProp<ObjsFilter<OccProfile>> RESTRICTED_PROFILES = DisplayProps.<ObjsFilter<OccProfile>>buildGeneric("QueueObject.RESTRICTED_PROFILES", ObjsFilter.class, ObjsFilter.acceptAll(OccProfile.class),
			Intl.intl("Allowed Profiles"), Intl.intl("The profiles whose occupants may use the queue."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(f -> f.format(30))
			.attrComparisonEditor(PropComparisons.factory().objsFilter(md -> ObjSources.getProfiles(md, null, false)))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> ObjsFilter.newDepCallback(prop, OccProfile.class))
			.attrGetter(QueueObject::getRestrictedProfiles, Stream.empty())
			.attrSetter(QueueObject::setRestrictedProfiles, null)
			.attrFinish();

	public static final DisplayProp<Color> COLOR = PROP_TYPES.storeAsPlainOldData(MerlinData.COLOR)
			.attrGetter(QueueObject::getColor, Stream.empty())
			.attrSetter(QueueObject::setColor, null)
			.attrFinish();

	private ObjsFilter<OccProfile> d_restrictedProfiles = ObjsFilter.acceptAll(OccProfile.class);
	private Color d_color;
	/** Profiles excluded from the queue by files older than 1.71. */
	@Deprecated
	private Set<OccProfile> d_legacyRestricted;

	public QueueObject(String name)
	{
		super(name);
	}

	/** The service points' rooms are saved after the children. */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.writeTopology(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// defaultReadObject restores the children before their topology is read, and the loop must
		// visit members in the order that writeObject wrote them.
		in.defaultReadObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.readTopology(in);
	}

	/** The names of the model's profiles that the filter rejects. */
	static List<String> getRejectedNames(MerlinData md, ObjsFilter<OccProfile> filter)
	{
		List<String> names = new ArrayList<>();
		// A missing model yields an empty list. Example: with profiles A, B and C and a filter
		// that accepts only B, the result is [A, C].
		if (md == null) return names;
		for (OccProfile prof : md.profiles.flatten(OccProfile.class))
			if (!filter.test(prof)) names.add(prof.getName());
		return names;
	}

	public ObjsFilter<OccProfile> getRestrictedProfiles()
	{
		return d_restrictedProfiles;
	}

	public void setRestrictedProfiles(ObjsFilter<OccProfile> filter)
	{
		// Equal filters return early, so setting the same value fires no event.
		if (Objects.equals(filter, d_restrictedProfiles)) return;
		d_restrictedProfiles = filter;
		changedEvt(RESTRICTED_PROFILES);
	}

	/** The names of the model's profiles that may not use this queue. */
	public List<String> getRestrictedProfiles_Strings()
	{
		// getDomain supplies the model; with none, the list is empty.
		return getRejectedNames(getDomain(), d_restrictedProfiles);
	}

	@Deprecated
	public Set<OccProfile> getLegacyRestrictedProfiles()
	{
		// Never returns null: an absent legacy set reads as empty.
		return d_legacyRestricted != null ? d_legacyRestricted : Collections.emptySet();
	}

	/** The color, or null for the default queue color. */
	public Color getColor()
	{
		return d_color;
	}

	public void setColor(Color color)
	{
		if (Objects.equals(color, d_color)) return;
		d_color = color;
		changedEvt(MerlinData.COLOR);
	}

	/**
	 * Reports the problems that keep the queue from working: no service point, points outside
	 * every room, paths without points, no profile allowed.
	 */
	public void validate(MerlinData md, SimError.Level level, Consumer<? super SimError> errors)
	{
		// Each problem adds its own error at the given level, and checking goes on after a
		// failure, so one call can report several problems.
		String name = getName();
		if (getDeepMembers(QueueService.class).isEmpty())
			errors.accept(new SimError(level, String.format(Intl.intl("Queue \"%s\" has no service points."), name),
					Intl.intl("Add a service point to the queue."), this));
		for (QueueService service : getDeepMembers(QueueService.class)) {
			if (service.getRoom() == null)
				errors.accept(new SimError(level, String.format(Intl.intl("Service point \"%s\" is not in a room."), service.getName()),
						Intl.intl("Move the service point into a room."), service));
		}
		for (QueuePath path : getDeepMembers(QueuePath.class)) {
			// A path with no nodes reports once, and its node loop then does nothing.
			if (path.getMembers(QueuePathNode.class).isEmpty())
				errors.accept(new SimError(level, String.format(Intl.intl("Queue path \"%s\" has no points."), path.getName()),
						Intl.intl("Add points to the path or delete it."), path));
			for (QueuePathNode node : path.getMembers(QueuePathNode.class)) {
				IEgressOccupiable room = node.getRoom();
				if (room == null) {
					errors.accept(new SimError(level, String.format(Intl.intl("A point of queue path \"%s\" is not in a room."), path.getName()),
							Intl.intl("Move the path's points into rooms."), path));
					// Stops at the first node outside a room, so a path reports this at most once
					// however many of its nodes are outside.
					break;
				}
			}
		}
		// Checked only when a model is given and has at least one profile. Example: profiles A and
		// B with a filter that rejects both report an error, while a model with no profiles never
		// does.
		if (md != null && !md.profiles.flatten(OccProfile.class).isEmpty() && md.profiles.flatten(OccProfile.class).stream().noneMatch(d_restrictedProfiles))
			errors.accept(new SimError(level, String.format(Intl.intl("No profile may use queue \"%s\"."), name),
					Intl.intl("Allow at least one profile in the queue."), this));
	}

	/** Whether the events may change the result of validate. */
	public static boolean testValidateDirty(Events events)
	{
		// True when any of the inputs that validate reads is affected: the queue types, occupiable
		// rooms or profiles.
		return events.isAffected(QueueObject.class) || events.isAffected(QueuePath.class) || events.isAffected(QueuePathNode.class)
				|| events.isAffected(QueueService.class) || events.isAffected(IEgressOccupiable.class) || events.isAffected(OccProfile.class);
	}

	@Override
	public Predicate<IMerlinObj> getFilter()
	{
		// Only paths and service points are admitted as members of the queue.
		return obj -> obj instanceof QueuePath || obj instanceof QueueService;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
