/*
 * Defines a scripted behavior action that holds a weighted urn of target OccProfile objects and
 * derives its display name from it. The urn property is stored as plain data, tagged with the
 * scenario marker, shown as a list of profile names, and edited through a comparison editor that
 * lists the model's profiles. Through a weak dependency on OccProfile, replaceProfileInUrn swaps a
 * referenced profile in the urn for its replacement, or for the model's NO_CHANGE profile when
 * none is given. The action reports itself as immediate, not terminal and not required to be last,
 * and its name cannot be set.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class ChangeProfile extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {

	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<ChangeProfile> PROP_TYPES;

	/**
	 * The hash depends only on the profile urn, using seed 7 and multiplier 31.
	 */
	private int surrogateHashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(get(PROP_PROFILE_DIST));
		return hash;
	}

	/**
	 * The urn's own stream is the set of values the dependency inspects.
	 */
	private static final Stream urnStream(final MerlinData md, final ChangeProfile src,
			final IUrn urn) {
		return urn.stream();
	}

	private static final IUrn replaceProfileInUrn(final MerlinData md, final ChangeProfile src, final IUrn u,
			final OccProfile old, OccProfile repl) {
		// A null replacement becomes the model's NO_CHANGE profile, so this path never puts null
		// into the urn.
		if (repl == null) {
			repl = md.profiles.NO_CHANGE;
		}
		return (IUrn) Dependencies.replaceUrnValue(u, old, repl);
	}

	static {
		// Static initializers run in textual order, so PROP_TYPES must be assigned here before
		// PROP_PROFILE_DIST and NAME register against it. The inherited NAME is rejected because
		// NAME below replaces it with a read-only derived one. d_props is serialized only, and the
		// second lambda supplies a fresh PropertySet.
		PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(ChangeProfile.class,
				PropertyDefs.serializedOnly((o) -> ((ChangeProfile) o).d_props,
						(o) -> ((ChangeProfile) o).d_props = new PropertySet()),
				List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));
	}

	public static final DisplayProp<IUrn<OccProfile>> PROP_PROFILE_DIST = (DisplayProp<IUrn<OccProfile>>) ((TeciDisplayProps.Builder)
			((TeciDisplayProps.Builder) (Object) DisplayProps.buildGeneric("ChangeProfile.PROFILE_DIST",
			IUrn.class,
			null,
			Intl.intl("Target Profiles"),
			"")
	.attrAddMarkers(MerlinData.SCENARIO_MARKER))
	.attrFormatValue((Function<IUrn, String>) (dist)->dist.format2(p -> ((OccProfile) p).getName())))
	.attrStoreAsPlainOldData(PROP_TYPES)
	.attrDependency((prop) -> Dependencies.newDependency(prop, DLink.WEAK,
				OccProfile.class, ChangeProfile::urnStream, Predicates.alwaysTrue(), ChangeProfile::replaceProfileInUrn))
	.attrComparisonEditor(PropComparisons.<MerlinData, OccProfile> factory().objUrn((md) -> ObjSources.getProfiles(md, null, true)))
	.attrFinish();

	/**
	 * Exactly one target gives "Change Profile <name>". No targets, including an unset urn, or
	 * several targets give the plain label. The getter is registered with PROP_PROFILE_DIST, the
	 * property it reads.
	 */
	public static final DisplayProp<String> NAME = (DisplayProp<String>) ChangeProfile.PROP_TYPES.storeAsReadOnly(NamedMerlinObj.NAME)
		.attrGetter((obj) -> {
			final Set<OccProfile> targetProfiles = obj.getAllTargetProfiles();
			if (targetProfiles.size() == 1) {
				return String.format(Intl.intl("Change Profile <%s>"), targetProfiles.iterator().next()
						.getName());
			} else {
				return Intl.intl("Change Profile");
			}
		}, PROP_PROFILE_DIST)
		.attrFinish();


	/**
	 * Instance initializers run first, so this set exists before the constructor body calls set.
	 */
	private PropertySet d_props = new PropertySet();

	public ChangeProfile(final IUrn<OccProfile> profileDistribution) {
		set(PROP_PROFILE_DIST, profileDistribution);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

    @Override
    public boolean mustBeLast() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	/**
	 * Returns a read-only view over the urn's weight-map keys, or an empty set when no urn is
	 * stored.
	 */
	public Set<OccProfile> getAllTargetProfiles() {
		final IUrn<OccProfile> d = get(PROP_PROFILE_DIST);
		if (d != null) {
		    return Collections.unmodifiableSet(d.getWeights().keySet());
		} else {
		    return Collections.emptySet();
		}
	}

}
