/*
 * Defines a movement group template, a group object whose properties say how many members each
 * group created from it should get, either as one preferred/minimum pair of count curves or as
 * counts per occupant profile, plus an optional leader profile. getGroupCreationData turns these
 * settings into limits for one group; in per-profile mode it first snaps continuous curves to
 * half-integer bounds and then samples them with the caller's Random. Each template owns a name
 * generator based on its own name, which createNewGroupName uses to name groups. A nested
 * composite holds the templates plus a built-in "Ungrouped" template with one preferred member.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.theUtil;

public class OccGroupTypeObj extends OccGroupObj
	implements Serializable, IDirectDependent<MerlinData>, ISurrogate
{
	static final long serialVersionUID = 1L;

	/**
	 * Inherits the parent's stored properties except the three rejected entries, so templates
	 * carry no group-leader settings, and NAME is redefined below.
	 */
	public static final PropertyDefs<OccGroupTypeObj> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(OccGroupTypeObj.class, null, OccGroupObj.PROP_TYPES,
																											Filters.reject(OccGroupObj.PROP_GROUP_LEADER, OccGroupObj.LEADER_PROPS, OccGroupObj.NAME));
	
	/**
	 * The generator is created first if needed, so setBaseName never runs on null; a template
	 * named "Family" then generates names from the base "Family_".
	 */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
														.attrSetter((ltObj, nm) -> { ltObj.initNewGroupNameGenerator(); ltObj.newGroupNameGenerator.setBaseName(nm + "_"); ltObj.setStoredName(nm); }, null)
														.attrFinish();

	/**
	 * Read directly only when per-profile counts are off; in that mode getGroupCreationData passes
	 * this curve through unsampled.
	 */
	public static final DisplayProp<ICurve> PROP_MIN_NUMBER_OF_MEMBERS = DisplayProps.build("OccGroupObj.MIN_NUMBER_OF_MEMBERS", ICurve.class, new ConstantCurve(new UnitDouble(1,Unit.ONE)),
																							Intl.intl("Min Number of Members"), "")
																				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																				.attrStoreAsPlainOldData(PROP_TYPES)
																				.attrComparisonEditor(PropComparisons.factory().curve(11))
																				.attrFinish();

	public static final DisplayProp<ICurve> PROP_PREF_NUMBER_OF_MEMBERS = DisplayProps.build("OccGroupObj.PREF_NUMBER_OF_MEMBERS", ICurve.class, new ConstantCurve(new UnitDouble(2,Unit.ONE)),
																							Intl.intl("Number of Members"), "")
																					.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																					.attrStoreAsPlainOldData(PROP_TYPES)
																					.attrComparisonEditor(PropComparisons.factory().curve(11))
																					.attrFinish();

	public  static final DisplayProp<Boolean> PROP_ALLOW_SMALLER_GROUPS = DisplayProps.build("OccGroupObj.ALLOW_SMALLER_GROUPS", true, Intl.intl("Allow Smaller Groups"), "")
																					.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																					.attrStoreAsPlainOldData(PROP_TYPES)
																					.attrComparisonEditor(PropComparisons.factory().booleanYesNo())
																					.attrFinish();
	
	public static final TypedProp<Boolean> PROP_USE_EXACT_DIST_CALCULATION = TypedProps.build("OccGroupObj.USE_EXACT_DIST_CALCULATION", true)
																					.attrStoreAsPlainOldData(PROP_TYPES)
																					.attrFinish();

	public static final TypedProp<UnitDouble> PROP_HEIGHT_MULTIPLIER = TypedProps.build("OccGroupObj.HEIGHT_MULTIPLIER", new UnitDouble(10,Unit.ONE))
																			.attrStoreAsPlainOldData(PROP_TYPES)
																			.attrFinish();
	
	/**
	 * Keys are weak dependencies on profiles; when a profile is replaced, the handler below moves
	 * its entry to the replacement.
	 */
	public static final DisplayProp<Map<OccProfile,GroupCreationDataObj>> PROP_PROFILE_DATA =
        	DisplayProps.<Map,Map<OccProfile,GroupCreationDataObj>,Map>buildGeneric("OccGroupObj.PROFILE_DATA", Map.class, DisplayProps.emptyMap(OccProfile.class, GroupCreationDataObj.class),
        																					Intl.intl("Number of Members per Profile"), "")
							        				.<Map>attrAddMarkers(MerlinData.SCENARIO_MARKER)
							        				.attrFormatValue(v -> formatProfileData(v))
							        				.attrStoreAsPlainOldData(PROP_TYPES)
						     						   		.attrDependency(prop ->
						     						   			Dependencies.newDependency(prop, DLink.WEAK, OccProfile.class,
						     						   											(md, src, map) -> ((Map)map).keySet().stream(),
						     						   							Predicates.alwaysTrue(),
						     						   							(md,src,v,old,neu) ->
						     						   							{
							     														// Works on a copy, so the stored map is not changed
							     														// in place and the returned map becomes the new
							     														// value.
							     														Map<OccProfile,GroupCreationDataObj> m = new LinkedIdentityHashMap<>((Map)v);
							     														// A null replacement means the entry is dropped;
							     														// otherwise the same creation data is put under the
							     														// new profile.
							     														GroupCreationDataObj o = m.remove(old);
							     														assert o != null;
							     														if (o != null && neu != null)
							     															m.put((OccProfile)neu, o);
							     														return m;
						     						   								}))
						     						   		.attrFinish();
	
	/**
	 * Skips null entries and joins the rest with "; ", adding the minimum only when smaller groups
	 * are allowed, e.g. "(Adult: <pref curve text>, Min <min curve text>)".
	 */
	private static String formatProfileData(Map<OccProfile,GroupCreationDataObj> map)
	{
		return map.entrySet().stream()
			.filter(entry -> entry.getValue() != null)
			.map(entry -> entry.getValue().allowSmallerGroups
					? String.format(Intl.intl("(%1$s: %2$s, Min %3$s)"), entry.getKey().getName(), entry.getValue().prefNumberOfMembers.toString(), entry.getValue().minNumberOfMembers.toString())
					: String.format(Intl.intl("(%1$s: %2$s)"), entry.getKey().getName(), entry.getValue().prefNumberOfMembers.toString()))
			.collect(Collectors.joining("; "));
	}
	
	/**
	 * Selects which of the two count models is read by mightCreateNonSingularGroups,
	 * getGroupCreationData and getAllProfiles.
	 */
	public static final DisplayProp<Boolean> PROP_SPECIFY_PROFILES = DisplayProps.build("OccGroupObj.SPECIFY_PROFILES", false, Intl.intl("Specify Number of Members per Profile"), "")
																			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																			.attrStoreAsPlainOldData(PROP_TYPES)
																			.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
																			.attrFinish();

	/**
	 * Null means no particular profile and is shown as "[any]".
	 */
	public static final DisplayProp<OccProfile> PROP_LEADER_PROFILE = DisplayProps.build("OccGroupObj.LEADER_PROFILE", OccProfile.class, null, Intl.intl("Leader's Profile"),
																								"<html>" +
																								String.format(Intl.intl("Profile of the groups' leader. This option is enabled only if <b>%s</b> and <b>%s</b> are selected."),
																											  Intl.intl("Follow Leader"), Intl.intl("Specify Number of Members per Profile")
																								) + "</html>")
																					.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																					.attrFormatValue(v -> v != null ? v.getName() : Intl.intl("[any]"))
																					.attrStoreAsPlainOldData(PROP_TYPES)
																					.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.WEAK, OccProfile.class, Predicates.alwaysTrue()))
																					.attrComparisonEditor(PropComparisons.factory().singleObj(
																						md -> ObjSources.getProfiles(md, Intl.intl("[any]"), false)
																					))
																					.attrFinish();

	public static final CompositeProp PROP_CREATION = CompositeProps.build(Intl.intl("Creation"), "", new IDisplayProp[] {
																				PROP_SPECIFY_PROFILES,
																				PROP_MIN_NUMBER_OF_MEMBERS,
																				PROP_PREF_NUMBER_OF_MEMBERS,
																				PROP_ALLOW_SMALLER_GROUPS,
																				PROP_PROFILE_DATA,
																				PROP_LEADER_PROFILE
																			})
																		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																		.attrStoreAsComposite(PROP_TYPES)
																		.attrFinish();
	
	/**
	 * Created lazily; clone() clears it so the copy does not share the original's generator.
	 */
	private NameGenerator newGroupNameGenerator;
	
	/**
	 * Builds the generator from whatever name the object has at construction time; setting NAME
	 * later points its base name at the new name.
	 */
	public OccGroupTypeObj()   {	
		initNewGroupNameGenerator();
		//
		// Give it a random color
		//
		setRandomColor();
	}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()   {
		return PROP_TYPES;
	}
	
	/**
	 * Each returned name is also registered with the generator.
	 */
	public String createNewGroupName()
	{
		initNewGroupNameGenerator();
		
		String nm = newGroupNameGenerator.generateName();
		newGroupNameGenerator.registerName(nm);
		return nm;
	}
	
	/**
	 * Returns early when a generator exists, so a base name already set through NAME is not
	 * replaced by one rebuilt from getName().
	 */
	private void initNewGroupNameGenerator()
	{
		if (newGroupNameGenerator != null)
			return;
		newGroupNameGenerator = new NameGenerator(getName() + "_");
	}
	
	@Override
	public OccGroupTypeObj clone()
	{
		// super.clone() copies the generator reference, so it is cleared and rebuilt from the
		// clone's name.
		OccGroupTypeObj clone = (OccGroupTypeObj)super.clone();
		clone.newGroupNameGenerator = null;
		clone.initNewGroupNameGenerator();
		return clone;
	}
	
	/**
	 * Looks only at curve maxima: with defaults (min 1, preferred 2) this is true, and for the
	 * Ungrouped template (both 1) it is false. In per-profile mode the maxima are summed across
	 * profiles, so two profiles each with a maximum of 1 give 2 and return true; null curves are
	 * skipped.
	 */
	public boolean mightCreateNonSingularGroups() {
		OccGroupTypeObj gt = this;
		boolean specProfs = gt.get(PROP_SPECIFY_PROFILES);
		if (!specProfs) {
			UnitDouble one = new UnitDouble(1, Unit.ONE);
			BiPredicate<ICurve,ICurve> testCounts = (pref, min) -> pref != null && pref.getMax().gt(one, 0) || min != null && min.getMax().gt(one, 0);
			return testCounts.test(gt.get(PROP_PREF_NUMBER_OF_MEMBERS), gt.get(PROP_MIN_NUMBER_OF_MEMBERS));
        } else {
        	Map<OccProfile, GroupCreationDataObj> profData = gt.get(PROP_PROFILE_DATA);
        	return profData.values().stream().filter(data -> data.prefNumberOfMembers != null).mapToDouble(data -> data.prefNumberOfMembers.getMax().get(Unit.ONE)).sum() > 1
        		|| profData.values().stream().filter(data -> data.minNumberOfMembers != null).mapToDouble(data -> data.minNumberOfMembers.getMax().get(Unit.ONE)).sum() > 1;
        }
	}
	
	/**
	 * The two per-profile maps are null when counts are not specified per profile.
	 */
	public static record GroupCreationInfo(GroupCreationDataObj limits, Map<OccProfile, Integer> profilePrefCounts, Map<OccProfile, Integer> profileMinCounts)
	{
	}
	
	/**
	 * In per-profile mode each profile's preferred curve is sampled once and rounded, and its
	 * minimum is sampled only when smaller groups are allowed, then capped at the preferred count.
	 * The Random is used in map order, so the same seed gives the same counts. Example: A prefers
	 * 3 with minimum 1 allowed, B prefers 2 without: totals are 5 preferred and 3 minimum, and
	 * smaller groups are allowed because the totals differ.
	 */
	public GroupCreationInfo getGroupCreationData(Random rnd)
	{
		//
		// By profile
		//
		if((Boolean)get(PROP_SPECIFY_PROFILES))
		{
			int prefNumberOfMembers = 0;
			int minNumberOfMembers = 0;
			
			// Discretize the statistical distributions before sampling.
			Map<OccProfile, GroupCreationDataObj> map = discretizeCurves(get(PROP_PROFILE_DATA));
			
			Map<OccProfile, Integer> profPrefCounts = new LinkedIdentityHashMap<>();
			Map<OccProfile, Integer> profMinCounts = new LinkedIdentityHashMap<>();
			
			for(OccProfile prof : map.keySet())
			{
				GroupCreationDataObj data = map.get(prof);
				int prefNumOfMembers = (int)Math.round(data.prefNumberOfMembers.getValue(rnd).get(Unit.ONE));
				prefNumberOfMembers += prefNumOfMembers;
				
				// Without smaller groups the minimum equals the sample, so that profile adds no
				// slack to the totals.
				int minNumOfMembers = data.allowSmallerGroups
						? Math.min((int)Math.round(data.minNumberOfMembers.getValue(rnd).get(Unit.ONE)), prefNumOfMembers)
						: prefNumOfMembers;
				minNumberOfMembers += minNumOfMembers;
				
				profPrefCounts.put(prof, prefNumOfMembers);
				profMinCounts.put(prof, minNumOfMembers);
			}
			
			// The totals become constant curves, so the returned limits are fixed for this one
			// group.
			GroupCreationDataObj data = new GroupCreationDataObj(new ConstantCurve(new UnitDouble(prefNumberOfMembers, Unit.ONE)), prefNumberOfMembers != minNumberOfMembers, new ConstantCurve(new UnitDouble(minNumberOfMembers, Unit.ONE)));
			return new GroupCreationInfo(data, profPrefCounts, profMinCounts);
		}
		//
		// Not by profile, so just build and return the data object
		//
		else
			return new GroupCreationInfo(new GroupCreationDataObj(get(PROP_PREF_NUMBER_OF_MEMBERS), get(PROP_ALLOW_SMALLER_GROUPS), get(PROP_MIN_NUMBER_OF_MEMBERS)), null, null);
	}
	
	/**
	 * Discretize the curves of each profile's creation data.
	 */
	private Map<OccProfile, GroupCreationDataObj> discretizeCurves(Map<OccProfile, GroupCreationDataObj> map)
	{
		// Keeps the source map's iteration order by inserting in key order into a LinkedHashMap.
		if (map == null) return null;
		
		Map<OccProfile, GroupCreationDataObj> newMap = new LinkedHashMap<>();
		for(OccProfile prof : map.keySet())
		{
			GroupCreationDataObj data = map.get(prof);
			ICurve prefNumberOfMembers = discretizeCurve(data.prefNumberOfMembers);
			ICurve minNumberOfMembers = discretizeCurve(data.minNumberOfMembers);
			GroupCreationDataObj newData = new GroupCreationDataObj(prefNumberOfMembers, data.allowSmallerGroups, minNumberOfMembers);
			newMap.put(prof, newData);
		}
		
		return newMap;
	}
	
	/**
	 * Create a discrete distribution for the curve by rounding the minimum and maximum.
	 */
	private static ICurve discretizeCurve(ICurve curve)
	{
		if (curve == null) return null;
		if (curve instanceof ConstantCurve) return curve;
		
		// Move the min and max onto half-integer bounds, so rounded samples form a discrete distribution.
		Unit unit = curve.getAvg().getUnit();
		double min = curve.getMin().get(unit);
		double max = curve.getMax().get(unit);
		// An integer bound moves down half a unit, while a fractional min moves up to the next
		// half (1.3 becomes 1.5) and the max moves down to the half below its next integer (3.7
		// becomes 3.5). A uniform curve from 1 to 3 becomes 0.5 to 3.5, so rounded samples give 1,
		// 2 and 3 over intervals of equal width.
		min = (min == Math.floor(min) ? min - 0.5 : Math.floor(min) + 0.5);
		max = Math.floor(max) + 0.5;
		UnitDouble minUD = new UnitDouble(min, unit);
		UnitDouble maxUD = new UnitDouble(max, unit);
		
        // Normal and log-normal curves keep their original average and standard deviation; only
        // the bounds change.
        if (curve instanceof UniformCurve)
        	return new UniformCurve(minUD, maxUD);
        if (curve instanceof StdNormCurve)
        	return new StdNormCurve(minUD, maxUD, curve.getAvg(), ((StdNormCurve)curve).getStdDev());
        if (curve instanceof LogNormCurve)
        	return new LogNormCurve(minUD, maxUD, curve.getAvg(), ((LogNormCurve)curve).getStdDev());
        
        // Any other curve type returns null, which the sampling in getGroupCreationData would then
        // dereference.
        assert false;
        return null;
	}
	
	/**
	 * Immutable per-profile or overall limits: preferred count curve, whether smaller groups are
	 * allowed, and minimum count curve.
	 */
	public static class GroupCreationDataObj implements Serializable, ISurrogate
	{		
		static final long serialVersionUID = 1L;

		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumberOfMembers;

		public GroupCreationDataObj(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers)
		{
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}

		public GroupCreationDataObj(OccGroupTypeObj dataObj)
		{
			prefNumberOfMembers = dataObj.get(PROP_PREF_NUMBER_OF_MEMBERS);
			allowSmallerGroups = dataObj.get(PROP_ALLOW_SMALLER_GROUPS);
			minNumberOfMembers = dataObj.get(PROP_MIN_NUMBER_OF_MEMBERS);
		}
		
		/**
		 * Starts a profile's entry with zero preferred and zero minimum members and smaller groups
		 * not allowed.
		 */
		public GroupCreationDataObj(OccProfile prof)
		{
			prefNumberOfMembers = new ConstantCurve(new UnitDouble(0,Unit.ONE));
			allowSmallerGroups = false;
			minNumberOfMembers = new ConstantCurve(new UnitDouble(0,Unit.ONE));
		}
		
		public boolean surrogateEquals(Object comparable)
		{
			if (comparable == this)
				return true;
	        // Requires the exact same class, so subclasses never compare equal.
	        if (comparable == null || !comparable.getClass().equals(getClass()))
	            return false;
	        
	        GroupCreationDataObj creationDataObj = (GroupCreationDataObj)comparable;
	        return Objects.equals(prefNumberOfMembers, creationDataObj.prefNumberOfMembers)
	        	&& Objects.equals(minNumberOfMembers, creationDataObj.minNumberOfMembers)
	        	&& allowSmallerGroups == creationDataObj.allowSmallerGroups;
		}
	}
	
	/**
	 * Only profiles whose preferred curve can exceed zero are returned, in map order; a profile
	 * with only a nonzero minimum is left out.
	 */
	public Set<OccProfile> getAllProfiles()
	{
		if(!(Boolean)get(PROP_SPECIFY_PROFILES))
			return Collections.emptySet();
		
		Set<OccProfile> allProfiles = new LinkedHashSet<>();
		Map<OccProfile,GroupCreationDataObj> profileData = get(PROP_PROFILE_DATA);
		for(Map.Entry<OccProfile,GroupCreationDataObj> entry : profileData.entrySet())
		{
			double maxCount = entry.getValue().prefNumberOfMembers.getMax().get(Unit.ONE);
			if (theUtil.gt0(maxCount, 0))
				allProfiles.add(entry.getKey());
		}
		return allProfiles;
	}
	
	/**
	 * Composite of movement group templates, holding the ungrouped template.
	 */
	public static class OccGroupTypeComp extends Composite<OccGroupTypeObj>  {
		static final long serialVersionUID = 4200385297076337319L;
		
		/**
		 * Held outside the composite's children and marked SkipDep.
		 */
		@SkipDep public OccGroupTypeObj NO_GROUP_TYPE;
		
		public OccGroupTypeComp() {
			this(Intl.intl("Movement Group Templates"));
		}

		public OccGroupTypeComp(String name) {
			super(name);
			initNoGroupType();
		}

		public void initNoGroupType() {
			NO_GROUP_TYPE = new OccGroupTypeObj();
			NO_GROUP_TYPE.setName(Intl.intl("Ungrouped"));
			// Minimum stays at its default of 1, so this template never makes groups larger than
			// one.
			NO_GROUP_TYPE.set(PROP_PREF_NUMBER_OF_MEMBERS, new ConstantCurve(new UnitDouble(1,Unit.ONE)));
		}

		@Override public Composite<?> newGroup(String name) {
			return new OccGroupTypeComp(name);
		}
		
		@Override public String getNewGroupName() {
			return Intl.intl("Movement Group Template Group");
		}

		@Override
		public void loadFrom(Composite<OccGroupTypeObj> obj) {
			assert obj instanceof OccGroupTypeComp;
			loadFrom((OccGroupTypeComp) obj);
		}
		/**
		 * Updates are paused across the whole load; the root's Ungrouped template is adopted by
		 * reference and rebuilt only when the source has none.
		 */
		public void loadFrom(OccGroupTypeComp root) {
			pauseUpdates();
			super.loadFrom(root);
			NO_GROUP_TYPE = root.NO_GROUP_TYPE;
			if (NO_GROUP_TYPE == null)
				initNoGroupType();
			resumeUpdates();
		}
	}
}
