/*
 * Holds a scenario's Monte Carlo randomization settings, stored as typed properties in one
 * PropertySet and registered against the PROPS root, each tagged with the scenario marker. Two
 * properties track other model objects through weak dependencies: the profile distribution follows
 * occupant profiles, and the occupant filters follow occupant groups, so their stored values are
 * rewritten when those objects are replaced or removed. The constructor and reset both seed the
 * distribution with a no-change profile, which is also what removed profiles fall back to.
 */
package merlin.data.montecarlo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;

public class MonteCarlo extends AMerlinObj implements Serializable, IDirectDependent<MerlinData> {
  private static final long serialVersionUID = 1L;

  /**
   * Properties are persisted only through d_props; the setter lambda installs a fresh empty
   * PropertySet.
   */
  public static final PropertyDefs<MonteCarlo> PROPS = PropertyDefs.defsRoot(MonteCarlo.class,
          PropertyDefs.serializedOnly(sd -> sd.d_props, sd -> sd.d_props = new PropertySet()));

  public static final DisplayProp<Integer> VARIATION_COUNT = DisplayProps.build("MonteCarlo.VARIATION_COUNT", 1,
          Intl.intl("Variation Count"), Intl.intl("The number of variations to generate.\nIf this is 1, no randomization will be performed."))
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

  /**
   * This and the next two flags are global defaults; each VariationOccFilter carries its own copy
   * of the same three flags for its group.
   */
  public static final DisplayProp<Boolean> RANDOMIZE_POSITIONS = DisplayProps.build("MonteCarlo.RANDOMIZE_POSITIONS", true,
          Intl.intl("Randomize Positions"), Intl.intl("Whether to randomize occupant positions by default.\nThis may be overridden by Occupant Filters."))
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

  public static final DisplayProp<Boolean> RANDOMIZE_PROPERTIES = DisplayProps.build("MonteCarlo.RANDOMIZE_PROPERTIES", true,
          Intl.intl("Randomize Profile Properties"), Intl.intl("Whether to randomize occupant properties by default.\nThis may be overridden by Occupant Filters."))
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

  public static final DisplayProp<Boolean> RANDOMIZE_PROFILES = DisplayProps.build("MonteCarlo.RANDOMIZE_PROFILES", true,
          Intl.intl("Randomize Profiles"), Intl.intl("Whether to randomize occupant profiles by default.\nThis may be overridden by Occupant Filters."))
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

  public static final DisplayProp<VariationProfileRule> PROFILE_RULE = DisplayProps.build("MonteCarlo.PROFILE_RULE",
          VariationProfileRule.class, VariationProfileRule.SHUFFLE_EXISTING, Intl.intl("Profile Rule"), "")
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(VariationProfileRule::getName)
          .attrStoreAsPlainOldData(PROPS).attrFinish();

  /**
   * The default here is null; the constructor replaces it with an urn over the no-change profile,
   * so a constructed instance never holds null.
   */
  public static final DisplayProp<IUrn<OccProfile>> PROFILE_DIST = DisplayProps.<IUrn<OccProfile>>buildGeneric("MonteCarlo.PROFILE_DIST",
          IUrn.class, null, Intl.intl("Profile Distribution"),
          Intl.intl("The distribution of profiles for occupants whose profiles are randomized."))
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(dist -> dist.format2(OccProfile::getName))
          .attrStoreAsPlainOldData(PROPS)
          .attrDependency(prop -> Dependencies.newDependency(prop, DLink.WEAK, OccProfile.class,
                  (md, src, urn) -> urn.stream(),
                  Predicates.alwaysTrue(),
                  (md, src, urn, old, repl) -> {
                    // A deleted profile is swapped for the no-change profile rather than dropped,
                    // so the urn keeps its entries and never references a missing profile.
                    if (repl == null) repl = md.profiles.NO_CHANGE;
                    return Dependencies.replaceUrnValue(urn, old, repl);
                  }))
          .attrFinish();

  /**
   * Groups the rule and the distribution so they appear and are stored together as one composite.
   */
  public static final CompositeProp TARGET_PROFILES = CompositeProps.build(Intl.intl("Target Profiles"), "",
          PROFILE_RULE, PROFILE_DIST)
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsComposite(PROPS).attrFinish();

  /**
   * Defaults to an empty list, shown as "None"; otherwise each filter record's toString is joined
   * with "; ".
   */
  public static final DisplayProp<List<VariationOccFilter>> OCC_FILTERS =
          DisplayProps.buildGeneric("MonteCarlo.OCC_FILTERS", List.class,
          DisplayProps.emptyList(VariationOccFilter.class), Intl.intl("Occupant Filters"),
          Intl.intl("Filters that can be used to disable or enable randomization for specific groups of occupants."))
          .attrAddMarkers(MerlinData.SCENARIO_MARKER)
          .attrFormatValue(v -> v.isEmpty() ? Intl.intl("None")
                  : v.stream().map(Record::toString).collect(Collectors.joining("; ")))
          .attrStoreAsPlainOldData(PROPS)
          .attrDependency(prop -> Dependencies.newDependency(prop, DLink.WEAK, EgressAgentComp.class,
                  (md, src, v) -> v.stream().flatMap(f -> Set.of(f.group()).stream()),
                  Predicates.alwaysTrue(),
                  (md, src, v, old, repl) -> {
                    // Edits a copy and returns it instead of mutating the stored list in place.
                    List<VariationOccFilter> filterData = new ArrayList<>(v);

                    // Matches are collected and removed after the loop so indices stay valid
                    // during the scan; e.g. filters [A, B, A] with A deleted gives toRemove [A, A]
                    // and a result of [B].
                    ArrayList<VariationOccFilter> toRemove = new ArrayList<>();
                    for (int i = 0; i < filterData.size(); i++) {
                      // Groups are compared by identity, so only filters referencing the exact
                      // replaced object change.
                      if (filterData.get(i).group() != old) continue;
                      if (repl == null) {
                        toRemove.add(filterData.get(i));
                      } else {
                        // Records are immutable, so a new filter is built pointing at the
                        // replacement group while keeping the three randomization flags.
                        filterData.set(i, new VariationOccFilter(repl, filterData.get(i).randomizePositions(),
                                filterData.get(i).randomizeProperties(), filterData.get(i).randomizeProfiles()));
                      }
                    }

                    filterData.removeAll(toRemove);
                    return filterData;
                  }))
          .attrFinish();

  public static final DisplayProp<VariationRoomRule> ROOM_RULE = DisplayProps.build("MonteCarlo.ROOM_RULE",
          VariationRoomRule.class, VariationRoomRule.SAME, Intl.intl("Room Rule"),
          Intl.intl("Specifies which rooms occupants may be repositioned to."))
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(VariationRoomRule::getName)
          .attrStoreAsPlainOldData(PROPS).attrFinish();

  public static final DisplayProp<VariationPositionDistribution> POSITION_DISTRIBUTION =
          DisplayProps.build("MonteCarlo.POSITION_DISTRIBUTION", VariationPositionDistribution.class,
          VariationPositionDistribution.RANDOM, Intl.intl("Position Distribution"), Intl.intl("Specifies how occupant positions are chosen."))
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrFormatValue(VariationPositionDistribution::getName)
          .attrStoreAsPlainOldData(PROPS).attrFinish();

  /**
   * Defaults to 0.
   */
  public static final DisplayProp<Long> RANDOMIZATION_SEED = DisplayProps.build("MonteCarlo.RANDOMIZATION_SEED", 0L,
          Intl.intl("Randomization Seed"), Intl.intl("Initial seed for randomization."))
          .attrAddMarkers(MerlinData.SCENARIO_MARKER).attrStoreAsPlainOldData(PROPS).attrFinish();

  /**
   * Backing store for every property above; it is read and written only through the PROPS
   * definitions.
   */
  private PropertySet d_props = new PropertySet();

  /**
   * Needs the model's no-change profile so the distribution starts by giving every randomized
   * occupant that profile.
   */
  public MonteCarlo(OccProfile noChangeProfile) {
    set(PROFILE_DIST, new InfiniteUrn<>(noChangeProfile));
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROPS;
  }

  @Override
  public String getName() {
    // The name is fixed and localized; renaming is disabled below.
    return Intl.intl("Monte Carlo");
  }

  @Override
  public void setName(String name) { }

  @Override
  public boolean isSetNameSupported() { return false; }

  /**
   * Copies the default property values of a freshly built instance into this one, keeping this
   * object's identity.
   */
  public void reset(OccProfile noChangeProfile) {
    restoreFrom(new MonteCarlo(noChangeProfile));
  }
}
