/*
 * Defines the occupant profile for an egress simulation. A profile keeps its own property values,
 * mostly statistical distributions, in a local property set. Any value it lacks is looked up in
 * its parent profile, then in the property's default. The static PROP_* definitions register each
 * property in SHARED_PROFILE_PROPS together with its editor, formatter, comparison editors and
 * sampling rule, and ProfileStorage sends every read and write to retrieveProfileValue and
 * storeProfileValue. Concrete per-occupant values come from toOccValue, which samples a
 * distribution with a Random seeded by XORing a profile or orientation seed with the property's
 * own seed; readObject upgrades values read from earlier stream versions.
 */
package merlin.data.egress.agents;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;

import inferno.sim.VehicleBody;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProps;
import merlin.data.property.Function1dProp;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.AvatarEditor;
import merlin.gui.MerlinValueFields;
import merlin.gui.ObjSources;
import merlin.gui.StrTagsEditor;
import merlin.gui.StrTagsField;
import merlin.gui.TagsEditor;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsEditor;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ProfileFunctionEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.labels.DefaultLabelGenerator;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.Comm;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.colorscheme.ColorValEditor;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.gui.stat.UrnValEditor;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.value.BooleanValEditor;
import thunderheadeng.gui.value.ConstValEditor;
import thunderheadeng.gui.value.DiscreteValEditor;
import thunderheadeng.gui.value.FixedValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MultiValEditor;
import thunderheadeng.gui.value.ObjComboBox;
import thunderheadeng.gui.value.PopupValEditor;
import thunderheadeng.gui.value.PropValueToValEditor;
import thunderheadeng.gui.value.UrnToBallEditor;
import thunderheadeng.gui.value.ValueFieldEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LWPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Specifies the characteristics of an occupant.
 *
 */
public class OccProfile extends AMerlinObj implements Serializable, IMerlinObj, IDirectDependent<MerlinData>, ICyclicSurrogate, IProfileObj {
	
	static final long serialVersionUID = 1L;
	
	/**
	 * Root definitions shared by every IProfileObj. Static fields initialise in textual order, so
	 * this must exist before any PROP_* field below registers itself here. Its ProfileStorage
	 * makes every stored value go through the object's own storeProfileValue and
	 * retrieveProfileValue.
	 */
	public static final PropertyDefs<IProfileObj> SHARED_PROFILE_PROPS = 
			PropertyDefs.defsRoot(IProfileObj.class, new ProfileStorage());
	/**
	 * Custom attribute key for the editor that compares one sampled occupant value, as opposed to
	 * the comparison editor for the whole distribution. validateProps requires this key on every
	 * distributed property that has the latter. It is built raw and cast to a parameterised type
	 * by occCompEdAttr.
	 */
	private static final PropertyDefsFramework.Attribute<IPropComparisonEditorSupplier<MerlinData, IProfileObj, ?>> OCC_COMP_ED_ATTR = 
			new PropertyDefsFramework.Attribute("OccProfile.OCC_COMP_ED_ATTR", null, false);
	
	/**
	 * Default speed-density curve offered as the SFPE preset by newFundamentalProp. It is declared
	 * above the PROP_* fields that read it, which matters because static fields initialise in
	 * order.
	 */
	private static final IFunction1d SFPE_FUNDAMENTAL_CURVE = getSFPEFundamentalCurve(0.15);
	/**
	 * Looks up the display unit supplier each time a curve is formatted rather than once when a
	 * property is built, so a change of display units shows on the next format.
	 */
	private static final Function<ICurve, String> CURVE_FORMATTER = c -> c.format(MerlinUtil.getDisplayUnitSupplier());
	/**
	 * Default personal distance of 8 cm. It is used both as PROP_SPACING's default COMFORT_DIST
	 * curve and by readObject when it wraps a comfort-distance value from an earlier stream.
	 */
	private static final UnitDouble DEFAULT_COMFORT_DISTANCE = new UnitDouble(0.08, SI.METER);
	/**
	 * Character limit for compact cell text. formatAnimTags uses it for custom tag urns, and the
	 * social-distance filter popup uses it for its summary.
	 */
	private static final int MAX_STRING_LENGTH = 30;
	
	/**
	 * Slope-to-speed-fraction table in dimensionless units. It is the default and the SFPE preset
	 * for both stair slope properties; the values are data and are not derived anywhere in this
	 * code.
	 */
	public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(Unit.ONE, Unit.ONE, 0.0, 1.0,
			                                   0.5, 0.8785714285714287, 0.541, 0.8285714285714285, 0.638, 0.7714285714285716, 0.748, 0.7142857142857143,
			                                   1.8, 0.02428571428571429);
	
	/**
	 * Ramp counterpart of SFPE_STAIR_FUNCTION. Both ramp slope properties use it as their default
	 * and offer it as their SFPE preset.
	 */
	public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(Unit.ONE, Unit.ONE, 0.0,
			                                  1.0, 1.0, 1.0);
	
	/**
	 * Returns the occupant comparison attribute with whatever generic parameters the caller needs.
	 * The cast is unchecked, so only IPropComparisonEditorSupplier values of the matching occupant
	 * type may be stored under it.
	 */
	public static <OccT> PropertyDefsFramework.Attribute<IPropComparisonEditorSupplier<MerlinData, ? super IProfileObj, OccT>> occCompEdAttr() {
		return (PropertyDefsFramework.Attribute)OCC_COMP_ED_ATTR;
	}
	
	/**
	 * Builds the argument for attrCustom that attaches an occupant-value comparison editor to a
	 * profile property. The returned function ignores the property it receives and always pairs
	 * occCompEdAttr() with the given supplier.
	 */
	public static <PropT extends TypedProp<ProfT> & IProfileProp<OccT, ProfT>, ProfT, OccT>     
				  Function<PropT, PropertyDefsFramework.CustomAttr<IPropComparisonEditorSupplier<MerlinData, ? super IProfileObj, OccT>>> 
	                  occCompEd(IPropComparisonEditorSupplier<MerlinData, ? super IProfileObj, OccT> supplier) {
		return prop -> new PropertyDefsFramework.CustomAttr(occCompEdAttr(), supplier);
	}
	
	/**
	 * Creates a speed-density property in the ADVANCED_SPEED group whose function maps a
	 * non-negative density to a fraction of maximum speed between 0 and 1, with the SFPE curve
	 * offered as a preset. finalizeProp lets the caller keep the ProfileFunction1dProp, as the
	 * level-terrain property does, or convert it with toProfileFunctionProp, as the stair and ramp
	 * variants do. The result is then registered as plain data in SHARED_PROFILE_PROPS.
	 */
	private static <FinalValT, FinalPropT extends TypedProp<FinalValT>> FinalPropT newFundamentalProp(
			String name, String desc, String longDesc, String displayName, 
			IFunction1d defVal, Function<ProfileProps.ProfileFunction1dProp, FinalPropT> finalizeProp) {

		final Function1dProp.PredefFunction[] predef = new Function1dProp.PredefFunction[] 
				{ new Function1dProp.PredefFunction(Intl.intl("SFPE"), Intl.intl("Load SFPE profile..."), OccProfile.SFPE_FUNDAMENTAL_CURVE) };

		final ProfileProps.Group group = ProfileProps.Group.ADVANCED_SPEED;
		final ProfileProps.ProfileFunction1dProp prop =
				new ProfileProps.ProfileFunction1dProp(group, 
						new Function1dProp(name, group.displayStr, defVal, desc, longDesc, displayName, null, 
								new Function1dProp.Var(Intl.intl("Density"), 3, UnitDoubleVR.above(SIUS.newud(0.0, 3), true)), 
								new Function1dProp.Var(Intl.intl("Fraction of Max. Speed"), 11, UnitDoubleVR.between(0.0, 1.0, Unit.ONE, true, true)),
								new UnitDouble[]{SIUS.newud(0.0, 3), new UnitDouble(0.0, Unit.ONE), null, null},
								Function1dEditorFactory.GENERAL_TYPES, Set.of(MerlinData.SCENARIO_MARKER), predef));

		final FinalPropT fprop = finalizeProp.apply(prop);
		return SHARED_PROFILE_PROPS.storeAsPlainOldData(fprop)
		    .attrFinish();
	}
	
	/**
	 * Creates a slope-to-speed-fraction property with both axes bounded below by zero. The default
	 * function also serves as the SFPE preset, and the property is registered as plain data in
	 * SHARED_PROFILE_PROPS. attrFinish returns a wider type, hence the cast.
	 */
	private static ProfileProps.ProfileFunction1dProp newSlopeProp(String name, String desc, String longDesc, String displayName, 
			                                          IFunction1d defFunction) {
		
		final Function1dProp.PredefFunction[] predef = new Function1dProp.PredefFunction[] 
				{ new Function1dProp.PredefFunction(Intl.intl("SFPE"), Intl.intl("Load SFPE profile..."), defFunction) };
    
		final ProfileProps.Group group = ProfileProps.Group.ADVANCED_SPEED;

		final ProfileProps.ProfileFunction1dProp prop = new ProfileProps.ProfileFunction1dProp(group, 
				new Function1dProp(name, group.displayStr, defFunction, desc, longDesc, displayName, null, 
						new Function1dProp.Var(Intl.intl("Slope"), 11, UnitDoubleVR.above(0.0, Unit.ONE, true)), 
						new Function1dProp.Var(Intl.intl("Fraction of Max. Speed"), 11, UnitDoubleVR.above(0.0, Unit.ONE, true)),
						new UnitDouble[]{new UnitDouble(0.0, Unit.ONE), null, new UnitDouble(0.0, Unit.ONE), null},
						Function1dEditorFactory.GENERAL_TYPES, Set.of(MerlinData.SCENARIO_MARKER), predef));
		return (ProfileProps.ProfileFunction1dProp)SHARED_PROFILE_PROPS.storeAsPlainOldData(prop)
		    .attrFinish();
	}
	
	/**
	 * Base builder for distributed properties whose profile value is an ICurve and whose
	 * per-occupant value is one UnitDouble sample. attrValFromSample wraps a sample back into a
	 * ConstantCurve. useProfileSeed decides whether sampling uses the profile seed or the
	 * orientation seed. Of the fields here only PROP_INIT_ORIENT passes false, so only its draw is
	 * independent of the profile seed.
	 */
	public static ProfileProps.DistPropBuilder<UnitDouble, ICurve> newCurveProp(ProfileProps.Group group, String key, long seed, ICurve defVal, 
			                                                       String name, String desc, boolean useProfileSeed) {
		return ProfileProps.buildDistProp(group, key, seed, ICurve.class, UnitDouble.class, defVal, name, desc)
				.attrFormatValue(CURVE_FORMATTER)
				.attrValFromSample(ConstantCurve::new)
				.attrSampleVal(prop -> (prof, val, profSeed, orientSeed) -> sampleDistVal(prop, (IDistributedVal<UnitDouble>)val, useProfileSeed ? profSeed : orientSeed));
	}
	
	/**
	 * Same as the overload above, but it also installs a VerboseCurveEditor in the given editor
	 * unit. Passing -1 hands null to attrValEditor instead, as PROP_DIAMETER and PROP_HEIGHT do.
	 */
	@SuppressWarnings("unchecked")
	public static ProfileProps.DistPropBuilder<UnitDouble, ICurve> newCurveProp(ProfileProps.Group group, String key, long seed, ICurve defVal, 
				                                                   String name, String desc, boolean useProfileSeed, int editorUnit) {
		return newCurveProp(group, key, seed, defVal, name, desc, useProfileSeed)
		    .attrValEditor(editorUnit != -1 ? (md, inline) -> new VerboseCurveEditor(editorUnit, inline) : null);
	}
	
	/**
	 * Base builder for urn-valued distributed properties such as booleans, integers, enums,
	 * avatars and tag sets. Each occupant draws one SampleT from the urn using the profile seed. A
	 * sampled value turns back into a single-value Urn.
	 */
	@SuppressWarnings("unchecked")
	public static <SampleT> ProfileProps.DistPropBuilder<SampleT, IUrn<SampleT>> newUrnProp(ProfileProps.Group group, String key, long seed, 
			                                                                   Class<SampleT> sampleType, IUrn<SampleT> defVal, 
			                                                                   String name, String desc) {
		return ProfileProps.buildDistProp(group, key, seed, urnType(sampleType), sampleType, defVal, name, desc)
				.attrSampleVal(prop -> (prof, val, profSeed, orientSeed) -> sampleDistVal(prop, val, profSeed))
				.attrValFromSample(value -> new Urn<SampleT>(value));
	}
	
	/**
	 * Object source for avatar comparisons, limited to occupant resource avatars and using
	 * IAvatar.HIDDEN_NAME. Both comparison editors of PROP_OCCMODEL use it.
	 */
	private static PropComparisons.ObjSrcSupplier<IAvatar> getAvatarSrc() {
		return PropComparisons.getAvatarSrc(ResourceAvatar.Type.OCCUPANT, IAvatar.HIDDEN_NAME);
	}
	
	private static String formatAvatars(IUrn<IAvatar> avatars) {
		Iterator<IAvatar> it = avatars.stream().iterator();
		if (!it.hasNext()) {
			return Intl.intl("<none>");
		}
		IAvatar first = it.next();
		if (it.hasNext()) {
			return Intl.intl("<multiple>");
		}
		return (first == null) 
				? IAvatar.HIDDEN_NAME 
	            : first.getName();
	}
	
	/**
	 * Returns ObjsFilter as a Class typed for the requested element type. innerType only fixes the
	 * generic parameter and is never read at runtime.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<ObjsFilter<T>> filterType(Class<T> innerType) {
		return theUtil.makeGeneric(ObjsFilter.class);
	}
	
	/**
	 * Returns IUrn as a Class typed for the sample type. As with filterType, the argument only
	 * drives type inference.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<IUrn<T>> urnType(Class<T> innerType) {
		return theUtil.makeGeneric(IUrn.class);
	}
	
	/**
	 * Draws one occupant value from a distribution. Because the base seed is XORed with the
	 * property's own seed, properties sampled with the same profile seed get different Random
	 * sequences, while the same profile seed and property always reproduce the same value. For
	 * example, base seed 5 with property seed 3 seeds the Random with 6, and a property seed of 0
	 * leaves the base seed unchanged.
	 */
	private static <SampleT, DistT extends IDistributedVal<SampleT>> SampleT sampleDistVal(IProfilePropDist<SampleT, DistT> prop, 
			                                                                               DistT distVal, long baseSeed) {
		long newSeed = baseSeed ^ prop.getSeed();
		Random rand = new Random(newSeed);
		return distVal.getValue(rand);
	}
	
	/**
	 * Creates an animation tag-set property in the ANIMATION group whose default is
	 * DEFAULT_UPRIGHT's single-set urn. idle decides whether idle-only presets appear in the
	 * editors. The full editor works on the urn and the sampled-value editor works on one tag set;
	 * both are built by getAnimEditor.
	 */
	private static final ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> newAnimTagsProp(String key, long seed, boolean idle,
			                                                                      String name, String desc) {
		Function<IUrn<Set<String>>, String> format = t -> formatAnimTags(t, MAX_STRING_LENGTH);
		return newUrnProp(ProfileProps.Group.ANIMATION, key, seed, theUtil.makeGeneric(Set.class, (Set<? extends String>)null), PredefAnimTags.DEFAULT_UPRIGHT.dist, name, desc)
				.attrFormatValue(format)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrValEditor((md, inline) -> getAnimEditor(theUtil.makeGeneric(IUrn.class), inline, idle, predef -> new ConstValEditor(IUrn.class, predef.dist), predef -> predef.dist,
						() -> new UrnValEditor(Set.class, Intl.intl("Animation Tags"), 
								Intl.intl("NOTE: Each cell in the Animation Tags column " +
										  "specifies a list of tags used to find corresponding animations. " +
										  "An animation must contain all the tags in that cell in order for " +
										  "a match to be made."), 
								100, new TagsTableCellEditor(), 
								new guiTable.FormattedRenderer<>(tags -> StringTagsUtil.format((Set<String>)tags))),
						format))
				.attrSampledValEditor((md, inline) -> getAnimEditor(Set.class, inline, idle, predef -> new ConstValEditor(Set.class, predef.tags), predef -> predef.tags, () -> {
					// The custom editor for one tag set is configured not to allow an empty set,
					// so a sampled animation value entered here carries at least one tag.
					StrTagsField fld = new StrTagsField(true, Collections.emptySet());
					fld.setEmptyAllowed(false);
					return new StrTagsEditor(fld);
				}, OccProfile::formatAnimTags))
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrFinish();
	}
	
	/**
	 * Builds a MultiValEditor whose first entry is "<custom>" and whose remaining entries are one
	 * per predefined animation preset. With inline set, that editor is returned directly.
	 * Otherwise a PopupValEditor in HTML mode gets a supplier that builds one with popupInline
	 * true, and it shows the current value through format.
	 */
	private static <T> IValEditor<T> getAnimEditor(Class<T> type, boolean inline, boolean idle, 
			                                       Function<PredefAnimTags, IValEditor<T>> getPredefEditor, 
			                                       Function<PredefAnimTags, T> getDefaultVal, 
			                                       Supplier<IValEditor<T>> customEditor, Function<T, String> format) {

		Function<Boolean, IValEditor<T>> getEditor = popupInline -> {

			List<MultiValEditor.Entry<T, T>> entries = new ArrayList<>();

			// Idle editors list every preset, while moving editors drop the idle-only ones. This
			// is why idle-only presets can leave moveDescription null: it is never shown for them.
			Predicate<PredefAnimTags> predefFilter = idle ? Filters.acceptAll() : pre -> !pre.idleOnly;
			
			// The custom entry claims any value that equals none of the listed presets' defaults,
			// so a value that matches a preset selects that preset's entry instead. Its converter
			// keeps the current value unchanged.
			entries.add(new MultiValEditor.Entry<>(Intl.intl("<custom>"), 
					Intl.intl("Uses custom animations."), customEditor.get(), 
					v -> Stream.of(PredefAnimTags.values())
					           .filter(predefFilter)
					           .noneMatch(pre -> Objects.equals(v, getDefaultVal.apply(pre))),
					() -> true, v -> v));

			// Each preset entry matches only its exact default. Its converter maps any value to
			// that default, so choosing a preset replaces whatever was set before.
			Stream.of(PredefAnimTags.values()).filter(predefFilter).forEach(predef -> {
				T defVal = getDefaultVal.apply(predef);
				entries.add(new MultiValEditor.Entry<>(predef.name, idle ? predef.idleDescription : predef.moveDescription, 
						getPredefEditor.apply(predef), v -> Objects.equals(v, defVal), () -> true, v -> defVal));
			});

			return new MultiValEditor<>(IDistributedVal.class, entries, popupInline);
		};
		if (inline) {
			return getEditor.apply(false);
		}
		return new PopupValEditor<>(PopupValEditor.Mode.HTML, type, Intl.intl("Animation Tags"), () -> getEditor.apply(true), format);
	}
	
	/**
	 * Shows a preset's name label when the urn equals that preset's single-set urn, and otherwise
	 * the urn's text cut to maxLen characters. Preset names go through getNameLabel because the
	 * popup renders HTML and names such as "<default>" contain angle brackets.
	 */
	private static String formatAnimTags(IUrn<Set<String>> tags, int maxLen) {
		for (PredefAnimTags predef : PredefAnimTags.values()) {
			if (tags.equals(predef.dist)) {
				return predef.getNameLabel();
			}
		}
		return theUtil.truncate(tags.toString(), maxLen);
	}
	
	/**
	 * Set-level counterpart used by the sampled-value editor. Unlike the urn version, it does not
	 * truncate custom tag text.
	 */
	private static String formatAnimTags(Set<String> tags) {
		for (PredefAnimTags predef : PredefAnimTags.values()) {
			if (tags.equals(predef.tags)) {
				return predef.getNameLabel();
			}
		}
		return tags.toString();
	}
	
	/**
	 * Shorthands for the constant-curve defaults below. The one-argument form is dimensionless, as
	 * used for the slow factor and the door-choice weights.
	 */
	private static final ConstantCurve cc(double val) { return cc(val, Unit.ONE); }
	private static final ConstantCurve cc(double val, Unit unit) { return new ConstantCurve(new UnitDouble(val, unit)); }
	
	/**
	 * Checks that every distributed profile property with a comparison editor also has an
	 * occupant value comparison editor.
	 */
	private static boolean validateProps() {
		// Checks only properties that are distributed and have a distribution comparison editor,
		// and reports the first one that has no occupant comparison editor. The only caller
		// invokes it inside an assert, so this check runs only when assertions are enabled.
		Optional<TypedProp<?>> firstInvalid = SHARED_PROFILE_PROPS.props().stream()
				.filter(prop -> prop instanceof IProfilePropDist)
				.filter(prop -> SHARED_PROFILE_PROPS.getAttrComparisonEditor(prop) != null)
				.filter(prop -> SHARED_PROFILE_PROPS.getAttrCustom(prop, occCompEdAttr()).isEmptyOrNull())
				.findFirst();
		if (firstInvalid.isPresent()) {
			assert false : String.format("Distributed profile property, <%s>, also requires a comparison editor for the occupant value. Set using attrCustom(occCompEdAttr(...))", 
					firstInvalid.get());
			return false;
		}
		return true;
	}

//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final DisplayProp<OccProfile> PROP_PROF_PARENT = 
			DisplayProps.build("PROP_PROF_PARENT", OccProfile.class, null, Intl.intl("Profile"), Intl.intl("The occupant's profile."))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrFormatValue((Function<OccProfile, String>) prof -> MerlinUtil.getName(prof))
				.attrToProp();

	/**
	 * Has no display group and, unlike the description, no scenario marker. getName and setName go
	 * through this property, so a child profile without its own name reports its parent's name.
	 */
	public static final ProfileProps.UnaryProp<String> PROP_NAME = 
			ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "OccProfile.NAME", String.class, "", Intl.intl("Name"), "")
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrFinish();

	public static final ProfileProps.UnaryProp<String> PROP_DESC = 
			ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "OccProfile.DESC", String.class, "", Intl.intl("Description"), "")
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrFinish();

	/**
	 * Maximum walking speed, defaulting to a constant 1.19 m/s, and the editor accepts only values
	 * above zero. Like the other curve properties, it pairs attrComparisonEditor for the whole
	 * curve with an occCompEd for one sampled UnitDouble, as validateProps demands.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_MAXVEL =
			newCurveProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.MAXVEL", 160705858904975L, cc(1.19, SI.METER.divide(SI.SECOND)), Intl.intl("Speed"), "", true)
				.attrValEditor((md, inline) -> new VerboseCurveEditor(5, inline, 15, UnitDoubleVR.above(0.0, SIUS.unit(5), true)))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(5))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(5)))
				.attrFinish();
	
	/**
	 * Level-terrain speed-density function whose default is the SFPE curve with a floor of 0.15 of
	 * maximum speed. FromLevelFundamental.apply reads this property from the profile it is given.
	 */
	public static final ProfileProps.ProfileFunction1dProp PROP_FUNDAMENTAL = 
			newFundamentalProp("OccProfile.FUNDAMENTAL", Intl.intl("Speed-Density Profile"), Intl.intl("Modifies an occupant's maximum speed as a function of local occupant density."), Intl.intl("Speed-Density Profile"), getSFPEFundamentalCurve(0.15), f -> f);

	/**
	 * Stair ascent slope function. It shares SFPE_STAIR_FUNCTION with the descent property, so
	 * editing that constant changes both defaults.
	 */
	public static final ProfileProps.ProfileFunction1dProp PROP_STAIR_SPEED_UP =
			newSlopeProp("OccProfile.SPEED_STAIR_UP", Intl.intl("Speed Fraction Up"), "<html>" +
					Intl.intl("Modifies an occupant's maximum speed up stairs as a function<br>" +
							  "of stair slope (tread rise/tread run)."), Intl.intl("Stair Speed Fraction Up"), OccProfile.SFPE_STAIR_FUNCTION);

	/**
	 * Stair and ramp speed-density properties default to null and are converted by
	 * toProfileFunctionProp. Values of the resulting type can be a FromLevelFundamental, which
	 * reuses PROP_FUNDAMENTAL, or a ConstProfileFunction holding its own curve.
	 */
	public static final ProfileProps.ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP =
			newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_UP", Intl.intl("Speed-Density Up"), Intl.intl("The speed-density function to use when the occupant travels up stairs."), Intl.intl("Stair Speed-Density Up"), null, f -> f.toProfileFunctionProp());

	public static final ProfileProps.ProfileFunction1dProp PROP_STAIR_SPEED_DOWN = 
			newSlopeProp("OccProfile.SPEED_STAIR_DOWN", Intl.intl("Speed Fraction Down"),  "<html>" +
					Intl.intl("Modifies an occupant's maximum speed down stairs as a function<br>" +
							  "of stair slope (tread rise/tread run)."), Intl.intl("Stair Speed Fraction Down"), OccProfile.SFPE_STAIR_FUNCTION);

	public static final ProfileProps.ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN =
			newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_DOWN", Intl.intl("Speed-Density Down"), Intl.intl("The speed-density function to use when the occupant travels down stairs."), Intl.intl("Stair Speed-Density Down"), null, f -> f.toProfileFunctionProp());

	public static final ProfileProps.ProfileFunction1dProp PROP_RAMP_SPEED_UP = 
 			newSlopeProp("OccProfile.SPEED_RAMP_UP", Intl.intl("Speed Fraction Up"), "<html>" +
  					     Intl.intl("Modifies an occupant's maximum speed up ramps as a function<br>" +
  					     "of ramp slope."), Intl.intl("Ramp Speed Fraction Up"), OccProfile.SFPE_RAMP_FUNCTION);

	public static final ProfileProps.ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP =
			newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_UP", Intl.intl("Speed-Density Up"), Intl.intl("The speed-density function to use when the occupant travels up ramps."), Intl.intl("Ramp Speed-Density Up"), null, f -> f.toProfileFunctionProp());

	public static final ProfileProps.ProfileFunction1dProp PROP_RAMP_SPEED_DOWN =
			newSlopeProp("OccProfile.SPEED_RAMP_DOWN", Intl.intl("Speed Fraction Down"), "<html>" +
					     Intl.intl("Modifies an occupant's maximum speed down ramps as a function<br>" +
					     "of ramp slope."), Intl.intl("Ramp Speed Fraction Down"), OccProfile.SFPE_RAMP_FUNCTION);

	public static final ProfileProps.ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN =
			newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_DOWN", Intl.intl("Speed-Density Down"), Intl.intl("The speed-density function to use when the occupant travels down ramps."), Intl.intl("Ramp Speed-Density Down"), null, f -> f.toProfileFunctionProp());

	/**
	 * Stored as an immutable SpeedInSmokeConfig built from SpeedInSmoke.Data.DEFAULT. The table
	 * cell shows only the mode name through SpeedInSmokeConfig.format.
	 */
	public static final ProfileProps.UnaryProp<SpeedInSmokeConfig> PROP_SPEED_IN_SMOKE = 
			ProfileProps.buildUnaryProp(ProfileProps.Group.ADVANCED, "speedInSmoke", SpeedInSmokeConfig.class, new SpeedInSmokeConfig(SpeedInSmoke.Data.DEFAULT), Intl.intl("Speed in Smoke"), Intl.intl("Controls the occupant's speed in smoke when using FDS integration."))
				.attrFormatValue(value -> value.format())
				.attrValEditor((md, inline) -> new SpeedInSmokeEditor(new Comm()))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrFinish();

	/**
	 * Time to reach full speed, defaulting to a constant 1.1 s and sampled per occupant from the
	 * profile seed.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ACCEL_TIME = 
			newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.ACCEL_TIME", 3772195293760533400L, cc(1.1, SI.SECOND), Intl.intl("Acceleration Time"), Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."), true, 1)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(1))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(1)))
				.attrFinish();

	/**
	 * Collision shoulder width, marked geometric and without a scenario marker. It is one of the
	 * five stored values behind PROP_SHAPE, whose setter writes it for cylinders and resets it to
	 * this default for vehicle shapes.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_DIAMETER = 
			newCurveProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.DIAMETER", 70367L, cc(0.4558, SI.METER), Intl.intl("Shoulder Width"), Intl.intl("The occupant diameter used when performing collisions with other occupants."), true, -1)
				.attrMarkGeometric()
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(0))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(0)))
				.attrFinish();

	/**
	 * Defaults to null, which the formatter shows as an empty string. It is stored as a single
	 * UnitDouble rather than a curve, so OccShape.toOccValue copies it without sampling.
	 */
	public static final ProfileProps.UnaryProp<UnitDouble> PROP_GEOM_DIAMETER = 
			ProfileProps.buildUnaryProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.GEOM_DIAMETER", UnitDouble.class, null, Intl.intl("Geometry Shoulder Width"), Intl.intl("The minimum diameter to which an occupant can reduce its body to move past narrow geometry."))
				.attrMarkGeometric()
				.attrFormatValue(v -> (v == null) ? "" : guiUtil.format(v, 6))
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().unitdouble(6))
				.attrFinish();	

	/**
	 * Constant, not a distribution; the editor limits it to the closed range 0 to 1. PROP_SHAPE's
	 * setter always writes it, whichever shape type is chosen.
	 */
	public static final ProfileProps.UnaryProp<Double> PROP_MIN_SQUEEZE_FACTOR_CONST = 
			ProfileProps.buildUnaryProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.MIN_SQUEEZE_FACTOR_CONST", Double.class, 0.7, Intl.intl("Reduction Factor"), Intl.intl("The fraction by which an occupant can reduce their radius to move past others."))
				.attrValEditor((md, inline) -> new ValueFieldEditor(Double.class, MerlinValueFields.dblFld(DoubleVR.between(0.0, 1.0, true, true))))
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().dbl())
				.attrFinish();
	
	/**
	 * Point3f is mutable, so the value is stored as mutable and cloned when restored, which keeps
	 * a restored state from sharing an instance with the live one. SEARCH_COLOR converts the
	 * components to an AWT Color, whose float constructor throws if a component lies outside 0 to
	 * 1.
	 */
	public static final ProfileProps.UnaryProp<Point3f> PROP_COLOR = 
			ProfileProps.buildUnaryProp(ProfileProps.Group.APPEARANCE, "OccProfile.COLOR", Point3f.class, new Point3f(0.4f, 0.4f, 1.0f), Intl.intl("Color"), Intl.intl("The color of the occupant."))
				.attrValEditor((md, inline) -> ColorValEditor.t3f(Point3f.class))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsMutable(SHARED_PROFILE_PROPS)
				.attrCloneAndRestoreValue((obj, c) -> (Point3f)((Point3f)c).clone())
				.attrFinish();

	/**
	 * The default urn holds the 14 avatars from getDefaultAvatars. The distribution comparison
	 * reduces the urn to its unique avatars in a LinkedHashSet, so the first-seen order is kept.
	 * The occupant comparison works on a single avatar.
	 */
	public static final ProfileProps.DistProp<IAvatar, IUrn<IAvatar>> PROP_OCCMODEL = 
			newUrnProp(ProfileProps.Group.APPEARANCE, "OccProfile.OCCMODEL", 59846346733L, IAvatar.class, new Urn<IAvatar>(getDefaultAvatars()), Intl.intl("3D Model"), Intl.intl("The 3D model used to represent the occupant in Results."))
				.attrFormatValue(OccProfile::formatAvatars)
				.attrValEditor((md, inline) -> new PropValueToValEditor(urnType(IAvatar.class), new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT)))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().convert(avatarUrn -> avatarUrn.getUnique(theUtil.makeGeneric(LinkedHashSet.class)), PropComparisons.factory().multiObj(getAvatarSrc())))
				.attrCustom(occCompEd(PropComparisons.factory().singleObj(getAvatarSrc(), md -> new ObjComboBox<IAvatar>(md, getAvatarSrc().get(md), null), PropComparisons.factory().getMultiChooser(getAvatarSrc()), null)))
				.attrFinish();	

	/**
	 * The editor accepts integers from zero upward. The distribution comparison reduces the urn
	 * with UrnUtil.getDominant before comparing integers.
	 */
	public static final ProfileProps.DistProp<Integer, IUrn<Integer>> PROP_PRIORITY_LEVEL = 
			newUrnProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.PRIORITY_LEVEL", 691837209914168L, Integer.class, new Urn<Integer>(0), Intl.intl("Priority Level"), Intl.intl("The priority of the occupant.  Higher values indicate higher priority."))
				.attrFormatValue(urnFormatter(i -> Integer.toString(i)))
				.attrValEditor((md, inline) -> new UrnToBallEditor<Integer>(new ValueFieldEditor(Integer.class, MerlinValueFields.intFld(IntVR.above(0, true)))))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().convert(prio -> UrnUtil.getDominant(prio), PropComparisons.factory().integer()))
				.attrCustom(occCompEd(PropComparisons.factory().integer()))
				.attrFinish();

	/**
	 * Constant 1.0 s default, sampled per occupant like the other ADVANCED curve properties.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_PERSIST_TIME = 
			newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.PERSIST_TIME", 4501553410181778L, cc(1.0, SI.SECOND), Intl.intl("Persist Time"), Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."), true, 1)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(1))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(1)))
				.attrFinish();

	/**
	 * Constant 1.5 s default, with editor and comparisons in the same unit as the other time
	 * properties.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_COLLISION_RESPONSE_TIME = 
			newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.COLLISION_RESPONSE_TIME", 2872109906997839L, cc(1.5, SI.SECOND), Intl.intl("Collision Response Time"), Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."), true, 1)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(1))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(1)))
				.attrFinish();
	
	/**
	 * Both the profile value and the sample are Spacing objects, so attrValFromSample is the
	 * identity. Sampling calls Spacing.getValue with this property's seed and the profile seed,
	 * which collapses a non-constant curve to a constant one. There is no comparison editor, so
	 * validateProps does not ask for an occupant one.
	 */
	public static final ProfileProps.DistProp<Spacing, Spacing> PROP_SPACING = 
			ProfileProps.buildDistProp(ProfileProps.Group.ADVANCED, "OccProfile.PROP_SPACING", 685236812626031156L, Spacing.class, Spacing.class, new Spacing(SpacingType.COMFORT_DIST, new ConstantCurve(DEFAULT_COMFORT_DISTANCE)), Intl.intl("Personal Distance"), Intl.intl("Controls the spacing of occupants when queueing or traveling with restricted speed."))
				.attrValEditor((md, inline) -> new PersonalDistanceEditor(new Comm()))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrValFromSample(s -> s)
				.attrSampleVal(prop -> (prof, val, profSeed, orientSeed) -> val.getValue(prof, prop.seed, profSeed))
				.attrFormatValueWithToString()
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrFinish();

	/**
	 * Defaults to a constant 0 m. readObject compares a root profile's value with this default by
	 * identity when it upgrades earlier streams.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_SOCIAL_DIST = 
			newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.PROP_SOCIAL_DIST", 756474136765175587L, new ConstantCurve(new UnitDouble(0, SI.METER)), Intl.intl("Social Distance"), Intl.intl("The preferred distance to other occupants outside the occupant's movement group\nand whom are accepted by <b>Social Distance Occupants</b>."), true)
				.attrValEditor((md, inline) -> new VerboseCurveEditor(0, inline, 15))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(0))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(0)))
				.attrFinish();

	/**
	 * Defaults to rejectAll, so no tag qualifies until the filter is edited. When not inline, the
	 * filter editor opens in an HTML popup whose summary is cut to MAX_STRING_LENGTH characters.
	 * The dependency callback tracks the Tag objects the filter refers to.
	 */
	public static final ProfileProps.UnaryProp<ObjsFilter<Tag>> PROP_SOCIAL_DIST_FILTER =
			ProfileProps.buildUnaryProp(ProfileProps.Group.ADVANCED, "OccProfile.PROP_SOCIAL_DIST_FILTER", filterType(Tag.class), ObjsFilter.rejectAll(Tag.class), Intl.intl("Social Distance Occupants"), Intl.intl("Defines which occupants are considered for social distancing. Social distance will only be kept\n" +
					  "from occupants with the specified tags."))
				.attrValEditor((md, inline) -> {
					final Supplier<IValEditor<ObjsFilter<Tag>>> getEditor = () -> new ObjsFilterEditor<>(new ObjsFilterEditorComponents<>(null, Tag.class,
							new TagsEditor(true)));	
					if (!inline) {
						return new PopupValEditor<>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Distance from Occupants with Tags"), getEditor, v -> v.format(MAX_STRING_LENGTH));
					}
					return getEditor.get();
				})
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrFormatValueWithToString()
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrDependency(prop -> ObjsFilter.newDepCallback(prop, Tag.class))
				.attrComparisonEditor(PropComparisons.factory().objsFilter(md -> ObjSources.getTags(md, null)))
				.attrFinish();
	
	/**
	 * Dimensionless fraction, defaulting to 0.1.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_SLOW_FACTOR = 
			newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.SLOW_FACTOR", 41361678648555699L, cc(0.1), Intl.intl("Slow Factor"), Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\n" +
					                    "allowing the occupant to consider more travel directions."), true, 11)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(11))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(11)))
				.attrFinish();

	/**
	 * Collision height, defaulting to a constant 1.8288 m. PROP_SHAPE's setter writes it for
	 * cylinders and resets it to this default for vehicle shapes.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_HEIGHT = 
			newCurveProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.HEIGHT", 4823856332702527L, cc(1.8288, SI.METER), Intl.intl("Height"), Intl.intl("The height used when performing collisions with other occupants."), true, -1)
				.attrMarkGeometric()
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(0))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(0)))
				.attrFinish();

	/**
	 * Defaults to a constant 15 cm.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_BOUNDARY_LAYER = 
			newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.BOUNDARY_LAYER", 265469670362069667L, cc(15.0, SI.CENTI(SI.METER)), Intl.intl("Wall Boundary Layer"), Intl.intl("The distance the occupant tries to maintain with walls."), true, 0)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(0))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(0)))
				.attrFinish();

	
	/**
	 * Its group and scenario marker depend on MerlinApp.isFP(); otherwise it sits in group NONE.
	 * readObject wraps plain Boolean values stored under this key in an InfiniteUrn.
	 */
	public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_ASSIST = 
			newUrnProp((MerlinApp.isFP() ? ProfileProps.Group.MOVEMENT : ProfileProps.Group.NONE), "OccProfile.ASSIST", 9435912272635L, Boolean.class, new Urn<>(false), Intl.intl("Requires Assistance to Move"), Intl.intl("Controls whether the occupants require assistance from others to reach their desired exits."))
				.attrFormatValue(DisplayProps.formatUrnYesNo())
				.attrValEditor((md, inline) -> new UrnToBallEditor<Boolean>(new BooleanValEditor()))
				.attrAddMarkersIf(MerlinApp.isFP(), MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrFinish();	

	/**
	 * The stored value is true by default, and the formatter shows true as "No" and false as
	 * "Yes", because the label asks whether restrictions are ignored. The comparison editors are
	 * built with the same true argument as the value editor.
	 */
	public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = 
			newUrnProp(ProfileProps.Group.MOVEMENT, "OccProfile.OBEY_ONEWAY_DOORS", 1527562427425878947L, Boolean.class, new Urn<Boolean>(true), Intl.intl("Ignore One-way Door Restrictions"), 
					Intl.intl("Controls whether occupants observe directionality of one-way doors,\n" +
							"stairs, and ramps. If they ignore it, they will go through in either \n" +
							"direction; if not, they will go only in the required direction."))
				.attrFormatValue(urnFormatter(v -> v ? Intl.intl("No") : Intl.intl("Yes")))
				.attrValEditor((md, inline) -> new UrnToBallEditor<Boolean>(new BooleanValEditor(true)))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().convert(ignore -> UrnUtil.getDominant(ignore), PropComparisons.factory().booleanTrueFalse(true)))
				.attrCustom(occCompEd(PropComparisons.factory().booleanTrueFalse(true)))
				.attrFinish();	

	/**
	 * Defaults to STAND_ANYWHERE. readObject derives it from a boolean walking flag for streams
	 * before VER_0140.
	 */
	public static final ProfileProps.DistProp<EscalatorPreference, IUrn<EscalatorPreference>> PROP_ESCALATOR_PREF =
			newUrnProp(ProfileProps.Group.MOVEMENT, "OccProfile.ESCALATOR_PREF", -6968375068520378298L, EscalatorPreference.class, new Urn<>(EscalatorPreference.STAND_ANYWHERE), Intl.intl("Escalator Preference"), Intl.intl("Controls how occupants use escalators and moving walkways."))
				.attrFormatValue(urnFormatter(e -> e.name))
				.attrValEditor((md, inline) -> new UrnToBallEditor<EscalatorPreference>(new DiscreteValEditor<>(EscalatorPreference.class, val -> new Pair<>(val.name, val.desc), EscalatorPreference.values())))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().convert(prefs -> UrnUtil.getDominant(prefs), PropComparisons.factory().options(EscalatorPreference.values())))
				.attrCustom(occCompEd(PropComparisons.factory().options(EscalatorPreference.values())))
				.attrFinish();

	/**
	 * Dimensionless weight, default 1.0, in the DOOR_CHOICE group together with the two following
	 * travel-time weights.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = 
			newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.LOCAL_QUEUE_TIME_FACTOR", 725907575970042L, cc(1.0), Intl.intl("Current Room Queue Time"), Intl.intl("This value affects the cost of waiting in a queue at a door in the\n" +
					  "occupant's current room.  Higher values increase a door's cost in\n" +
					  "this category."), true, 11)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(11))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(11)))
				.attrFinish();

	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = 
			newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 625208248450526L, cc(1.0), Intl.intl("Current Room Travel Time"), Intl.intl("This value affects the cost of traveling to a door in the occupant's\n" +
					                     "current room.  Higher values increase a door's cost in this category."), true, 11)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(11))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(11)))
				.attrFinish();

	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_TAIL_TIME_FACTOR = 
			newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.TAIL_TIME_FACTOR", 686610875145200458L, cc(1.0), Intl.intl("Global Travel Time"), Intl.intl("This value affects the cost of traveling from a door in the occupant's\n" +
					                "current room to an exit or the occupant's next goal. Higher values increase\n" +
					                "a door's cost in this category."), true, 11)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(11))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(11)))
				.attrFinish();
	
	/**
	 * Stored as a percentage, defaulting to 35 %. readObject converts constant values from streams
	 * before VER_0028, which held the complementary fraction.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_CURR_DOOR_PREF = 
			newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.CURR_DOOR_PREF", 9478288431L, cc(35.0, NonSI.PERCENT), Intl.intl("Current Door Preference"), Intl.intl("This value is used to help occupants stick to their currently chosen\n" +
					      "doors, preventing excessive switching.  A value of 100 % will cause\n" +
					      "occupants to never switch doors, and a value of 0 % will allow occupants\n" +
					      "to freely change their selected doors."), true, 10)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(10))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(10)))
				.attrFinish();

	/**
	 * Stored under the key "OccProfile.DIST_TRAVELLED_DOUBLE_DIST", which differs from the field
	 * name. Profile values are looked up by key, for example in SerializedProp.readResolve, so
	 * changing the key would disconnect stored values.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = 
			newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.DIST_TRAVELLED_DOUBLE_DIST", 18843351117539L, cc(35.0, SI.METER), Intl.intl("Current Room Distance Penalty"), 
					Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\n" +
							"This value is used as a simple way to model fatigue.  The further an occupant\n" +
							"travels in a room, the more the occupant prefers shorter distances over " +
							"shorter\ntimes.<br>" +
							"More precisely, every time the occupant travels this distance in the current\n" +
							"room, the overall travel time cost will have doubled."), true, 0)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(0))
				.attrCustom(occCompEd(PropComparisons.factory().unitdouble(0)))
				.attrFinish();

	/**
	 * Dimensionless boolean urn, default false. The distribution comparison reduces the urn with
	 * UrnUtil.getDominant.
	 */
	public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = 
			newUrnProp(ProfileProps.Group.OUTPUT, "OccProfile.PRINT_EXTRA_OUTPUT", 14614216L, Boolean.class, new Urn<>(false), Intl.intl("Output Detailed Data"), Intl.intl("Whether to enabled printing to a detailed occupant CSV file.\n" +
					  "WARNING: Enabling CSV output for many occupants may use significant computing\n" +
					  "resources and/or disk space during simulation."))
				.attrFormatValue(DisplayProps.formatUrnYesNo())
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().convert(output -> UrnUtil.getDominant(output), PropComparisons.factory().booleanTrueFalse()))
				.attrCustom(occCompEd(PropComparisons.factory().booleanTrueFalse()))
				.attrFinish();

	/**
	 * Holds a reference to a VehicleShape object and registers a weak dependency on VehicleShape
	 * objects. PROP_SHAPE's setter sets it to null for cylinders and to the chosen shape for
	 * polygons.
	 */
	public static final ProfileProps.UnaryProp<VehicleShape> PROP_VEHICLE_SHAPE = 
			ProfileProps.buildUnaryProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.VEHICLE_SHAPE", VehicleShape.class, VehicleShape.NONE, Intl.intl("Vehicle Shape"), Intl.intl("Shape of the vehicle occupant."))
				.attrMarkGeometric()
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrDependency(thisProp -> Dependencies.newDependencyAsValue(thisProp, DLink.WEAK, VehicleShape.class, Predicates.alwaysTrue()))
				.attrComparisonEditor(PropComparisons.factory().singleObj(md -> ObjSources.getVehicleShapes(md, null)))
				.attrFinish();

	/**
	 * Composite property with no storage of its own. The getter assembles an OccShape from five
	 * stored properties, and the setter splits it back into them, so isDefinedLocally and remove
	 * must treat it specially. Sampling calls OccShape.toOccValue with both seeds. The undo
	 * restore and the dependency list name the same five properties as the getter.
	 */
	public static final ProfileProps.DistProp<OccShape, OccShape> PROP_SHAPE = 
			ProfileProps.buildDistProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.SHAPE", 0L, OccShape.class, OccShape.class, 
					new OccShape(VehicleShape.NONE, cc(0.4558, SI.METER), null, cc(1.8288, SI.METER), 0.7), Intl.intl("Shape"), 
					Intl.intl("Specifies the shape and size of the occupant."))
					.attrMarkGeometric()
					.attrValEditor((md, inline) -> new ShapeEditor((MerlinData)md, 15, new DefaultLabelGenerator()))
					.attrGetErrors((md, owner, shape, errors) -> shape.getErrors(md, owner, errors))
					.attrValFromSample(s -> s)
					.attrSampleVal(prop -> (prof, val, profSeed, orientSeed) -> val.toOccValue(prof, profSeed, orientSeed))
					.attrFormatValueWithToString()
					.attrAddMarkers(MerlinData.SCENARIO_MARKER)
					.attrStoreAsWrapper(SHARED_PROFILE_PROPS)
					.attrDependency(prop -> OccShape.newVehicleDepCallback(prop))
					.attrGetter(obj -> new OccShape(obj.get(PROP_VEHICLE_SHAPE), obj.get(PROP_DIAMETER), obj.get(PROP_GEOM_DIAMETER), obj.get(PROP_HEIGHT), obj.get(PROP_MIN_SQUEEZE_FACTOR_CONST)), 
							Stream.of(PROP_VEHICLE_SHAPE, PROP_DIAMETER, PROP_GEOM_DIAMETER, PROP_HEIGHT, PROP_MIN_SQUEEZE_FACTOR_CONST))
					.attrSetter((obj, shape) -> {
						// Pausing events while the five properties change keeps listeners from
						// seeing a half-written shape.
						try (IDomainObject.EventPause paused = obj.openPause()) {
							// A cylinder writes its widths and height and clears the vehicle
							// shape. A polygon stores the vehicle shape and resets the three
							// cylinder properties to their defaults, so switching back later
							// starts from defaults rather than from stale values.
							if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
								obj.set(PROP_DIAMETER, shape.shoulderWidth);
								obj.set(PROP_GEOM_DIAMETER, shape.geomShoulderWidth);
								obj.set(PROP_HEIGHT, shape.height);
								obj.set(PROP_VEHICLE_SHAPE, null);
							} else {
								obj.set(PROP_VEHICLE_SHAPE, shape.vehicleShape);
								obj.set(PROP_DIAMETER, PROP_DIAMETER.defVal);
								obj.set(PROP_GEOM_DIAMETER, PROP_GEOM_DIAMETER.defVal);
								obj.set(PROP_HEIGHT, PROP_HEIGHT.defVal);
							}
							obj.set(PROP_MIN_SQUEEZE_FACTOR_CONST, shape.minSqueezeFactor);
						}
					}, null)
					.attrUndoPropRestore(false, PROP_VEHICLE_SHAPE, PROP_DIAMETER, PROP_GEOM_DIAMETER, PROP_HEIGHT, PROP_MIN_SQUEEZE_FACTOR_CONST)
					.attrComparisonEditor(PropComparisons.factory().convert(p -> p.type, PropComparisons.factory().options(VehicleShape.ShapeType.values())))
					.attrCustom(occCompEd(PropComparisons.factory().convert(p -> p.type, PropComparisons.factory().options(VehicleShape.ShapeType.values()))))
					.attrFinish();

	/**
	 * Marked geometric, unlike PROP_ASSIST, which has the same display name. Its distribution
	 * comparison reduces the urn with UrnUtil.getDominant.
	 */
	public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = 
			newUrnProp(ProfileProps.Group.MOVEMENT, "OccProfile.REQUIRES_ASSISTANCE", 281103528794162L, Boolean.class, new Urn<>(false), Intl.intl("Requires Assistance to Move"), Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device)."))
				.attrMarkGeometric()
				.attrFormatValue(DisplayProps.formatUrnYesNo())
				.attrValEditor((md, inline) -> new UrnToBallEditor<Boolean>(new BooleanValEditor()))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().convert(requires -> UrnUtil.getDominant(requires), PropComparisons.factory().booleanTrueFalse()))
				.attrCustom(occCompEd(PropComparisons.factory().booleanTrueFalse()))
				.attrFinish();
	
	/**
	 * Direction from which PROP_INIT_ORIENT's angle is measured.
	 */
	public static final Vector3d INIT_ORIENT_REF = GeomConstants.VEC3D_XPOS; 
	/**
	 * Uniform over 0 to 2π radians with property seed 0 and useProfileSeed false. The draw
	 * therefore uses the orientation seed unchanged, so occupants sharing a profile seed can still
	 * face different ways.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_INIT_ORIENT = 
			newCurveProp(ProfileProps.Group.NONE, "OccProfile.INIT_ORIENT", 0L, new UniformCurve(new UnitDouble(0, SI.RADIAN), new UnitDouble(2 *Math.PI, SI.RADIAN)), Intl.intl("Initial Orientation"), Intl.intl("Set the initial orientation in degrees from positive x axis counter-clockwise"), false)
				.attrValEditor((md, inline) -> new VerboseCurveEditor(7, inline, UnitDoubleVR.unbounded()))
				.attrMarkGeometric()
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(7))
				.attrCustom(occCompEd(PropComparisons.factory().unitdouble(7)))
				.attrFinish();
	
	/**
	 * Uses its own CompRestrictionsProp subclass. attrDependencyStream builds one dependency
	 * callback per CompRestrictions.Type once, when the property is built, and every object gets a
	 * stream over that same set of callbacks.
	 */
	public static final ProfileProps.UnaryProp<CompRestrictions> PROP_RESTRICTED_COMPONENTS = 
			SHARED_PROFILE_PROPS.storeAsPlainOldData(new CompRestrictionsProp())
				.attrDependencyStream(prop -> {
					// An EnumMap keeps the callbacks in Type declaration order.
					Map<CompRestrictions.Type, DepCallback<MerlinData, IProfileObj,CompRestrictions, ?>> d_depCallbacks = new EnumMap<>(CompRestrictions.Type.class);
					for (CompRestrictions.Type type : CompRestrictions.Type.values()) {
						d_depCallbacks.put(type, CompRestrictions.newCallback(prop, type));
					}
					return obj -> d_depCallbacks.values().stream();
				})
				.attrFinish();	

	/**
	 * Constant 0 s default with seed 0. Sampling with the profile seed therefore uses that seed
	 * unchanged, which matters only if a non-constant curve is entered.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ELEVATOR_WAIT_TIME =
			newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.ELEVATOR_WAIT_TIME", 0L, cc(0.0, SI.SECOND), Intl.intl("Elevator Preference Time"), Intl.intl("This value determines a time for an occupant to prefer to wait for an elevator, even if there\n" +
		              "is a faster alternative."), true, 1)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(1))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(1)))
				.attrFinish();			

	/**
	 * Like PROP_ELEVATOR_WAIT_TIME, with seed 0, so a non-constant curve for both is drawn from
	 * the same Random sequence for a given profile seed.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ELEVATOR_WAIT_TIME_MAX =
			newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.ELEVATOR_WAIT_TIME_MAX", 0L, cc(0.0, SI.SECOND), Intl.intl("Maximum Elevator Wait Time"), Intl.intl("This value determines a maximum time an occupant will wait for an elevator when preferred. A value of zero\n" +
					                        "indicates the occupant may wait indefinitely."), true, 1)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(1))
				.attrCustom(OccProfile.occCompEd(PropComparisons.factory().unitdouble(1)))
				.attrFinish();						

	public static final ProfileProps.UnaryProp<Boolean> PROP_NO_CHANGE = 
			ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "OccProfile.NO_CHANGE", Boolean.class, false, Intl.intl("No Change"), "")
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrFinish();
	
	/**
	 * Percentage limited to 0 to 100 by the editor, defaulting to 1 %.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK =	
			newCurveProp(ProfileProps.Group.MOVEMENT, "OccProfile.ATTRACTOR_SUSCEPTIBILITY", 574529506091934536L, cc(1.0, NonSI.PERCENT), Intl.intl("Trigger Susceptibility (Seeking)"), Intl.intl("Defines how susceptible an occupant is to trigger objects when seeking. This\n" +
		              "value is multiplied by a trigger's influence to determine the probability\n" +
		              "that an occupant will be influenced by a trigger."), true)
				.attrValEditor((md, inline) -> new VerboseCurveEditor(10, inline, UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true)))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(10))
				.attrCustom(occCompEd(PropComparisons.factory().unitdouble(10)))
				.attrFinish();
	
	/**
	 * Waiting counterpart of the seeking susceptibility, defaulting to 5 % with the same editor
	 * range.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE = 
			newCurveProp(ProfileProps.Group.MOVEMENT, "OccProfile.ATTRACTOR_SUSCEPTIBILITY_IDLE", 574529506091934536L, cc(5.0, NonSI.PERCENT), Intl.intl("Trigger Susceptibility (Waiting)"), Intl.intl("Defines how susceptible an occupant is to trigger objects when waiting. This\n" +
					                						 "value is multiplied by a trigger's influence to determine the probability\n" +
					                						 "that an occupant will be influenced by a trigger."), true)
				.attrValEditor((md, inline) -> new VerboseCurveEditor(10, inline, UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true)))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
				.attrComparisonEditor(PropComparisons.factory().curve(10))
				.attrCustom(occCompEd(PropComparisons.factory().unitdouble(10)))
				.attrFinish();

	/**
	 * Defaults to acceptAll, so every trigger can influence the occupant until the filter is
	 * narrowed. The dependency callback tracks the Attractor objects the filter refers to.
	 */
	public static final ProfileProps.UnaryProp<ObjsFilter<Attractor>> PROP_ATTRACTOR_RESTRICTIONS =
			ProfileProps.buildUnaryProp(ProfileProps.Group.MOVEMENT, "OccProfile.ATTRACTOR_RESTRICTIONS", filterType(Attractor.class), ObjsFilter.acceptAll(Attractor.class), Intl.intl("Trigger Restrictions"), Intl.intl("Defines which triggers can influence the occupant."))
				.attrValEditor((md, inline) -> new ObjsFilterEditor<>(new AttractorsFilterEditorComponents((MerlinData)md, false)))
	            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
	            .attrFormatValueWithToString()
	            .attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
	            .attrDependency(prop -> ObjsFilter.newDepCallback(prop, Attractor.class))
	            .attrComparisonEditor(PropComparisons.factory().objsFilter(md -> ObjSources.getAttractors(md, null)))
	            .attrFinish();
	
	/**
	 * Tag set built by TagsUtil and registered in SHARED_PROFILE_PROPS.
	 */
	public static final ProfileProps.UnaryProp<Set<Tag>> PROP_TAGS = TagsUtil.newTagsProp(SHARED_PROFILE_PROPS);
	
	/**
	 * Moving animations: idle-only presets are hidden from its editors.
	 */
	public static final ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> PROP_ANIMS_MOVING =
			newAnimTagsProp("OccProfile.MOVE_ANIMS", 1252506382136L, false, Intl.intl("Move Animations"), 
					Intl.intl("Defines which animations to use when the occupants are moving."));
	
	/**
	 * Idle animations: every preset is offered, described by its idle text.
	 */
	public static final ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> PROP_ANIMS_IDLE =
			newAnimTagsProp("OccProfile.IDLE_ANIMS", 113466752117554L, true, Intl.intl("Idle Animations"), 
					Intl.intl("Defines which animations to use when the occupants are idle."));

	/**
	 * Definitions for OccProfile that reuse the shared storage and properties. It is declared
	 * after every PROP_* field, so all of them have registered in SHARED_PROFILE_PROPS by the time
	 * it is created.
	 */
	public static final PropertyDefs<OccProfile> ALL_PROPS = 
			PropertyDefs.defsInheritStorageAndProps(OccProfile.class, null, SHARED_PROFILE_PROPS);
	/**
	 * Exposes the profile name under the generic NamedMerlinObj.NAME key by wrapping PROP_NAME.
	 */
	public static final DisplayProp<String> SEARCH_NAME = 
			ALL_PROPS.storeDirectWrapper(NamedMerlinObj.NAME, PROP_NAME).attrFinish();	
	/**
	 * Exposes the description under MerlinData.DESCRIPTION by wrapping PROP_DESC.
	 */
	public static final DisplayProp<String> SEARCH_DESC = 
			ALL_PROPS.storeDirectWrapper(MerlinData.DESCRIPTION, PROP_DESC).attrFinish();
	/**
	 * Read-only AWT Color derived from PROP_COLOR and listed as depending on it. The Point3f
	 * components map directly to the red, green and blue floats.
	 */
	public static final DisplayProp<Color> SEARCH_COLOR = 
			ALL_PROPS.storeAsReadOnly(MerlinData.SEARCH_COLOR)
		    .attrGetter(profile -> {
		    	Point3f cf = profile.get(PROP_COLOR);
			    return new Color(cf.x, cf.y, cf.z);
		        }, PROP_COLOR)
		    .attrFinish();
	
//////////////////////////////////////////////////////////////////////////////////////////////////// 
	
	private OccProfile d_parent;
	
	/**
	 * Read only by readObject, which moves it into d_values and clears it. Profiles created by the
	 * constructors leave it null.
	 */
	@Deprecated
	private Map<Object, Object> d_data;	
	/**
	 * Values defined on this profile itself. Anything missing here is looked up along the parent
	 * chain by retrieveProfileValue.
	 */
	private LWPropertySet d_values;
	
	static {
		// Placed after all static fields so validateProps sees every registered property. As an
		// assert, it runs only when assertions are enabled.
		assert validateProps();
	}
	
	/**
	 * Creates a new occupant profile without a parent.
	 */
	public OccProfile(){
		// A profile built here is a root: all lookups end at its own values or the property
		// defaults.
		this(null);
	}
	
	/**
	 * Creates a new occupant profile using the given profile as a parent.
	 * @param parent
	 */
	public OccProfile(OccProfile parent) {
		// The parent is held by reference, not copied, so later changes to the parent show through
		// in this profile's lookups.
		d_parent = parent;
		d_values = new LWPropertySet();
	}
	
	@Override
	public OccProfile clone() {
		return (OccProfile) super.clone();
	}
	
	/**
	 * The assertions make root or child status permanent. A null parent may only stay null, and a
	 * non-null parent may only be replaced by another non-null one. A change event for
	 * PROP_PROF_PARENT fires only when the reference actually changes.
	 */
	public void setProfParent(OccProfile parent) {
		assert d_parent == null || parent != null : "If the profile parent is non-null, you must not set it to null.";
		assert d_parent != null || parent == null : "If a profile parent is already null, you must not set it to non-null.";
		if (d_parent != parent) {
			d_parent = parent;
			changedEvt(PROP_PROF_PARENT);
		}
	}
	
	public OccProfile getProfParent() {
		return d_parent;
	}	
	
	/**
	 * Removes locally defined values of this profile that equal the property defaults.
	 */
	private void clearDefaults() {		
		// Goes through remove, so each cleared value fires its own change event. Only values that
		// are defined locally and equal to the default are removed.
		streamProfileProps()
			.filter(prop -> d_values.isDefined(prop.asProp()) && Objects.equals(d_values.get(prop.asProp()), prop.asProp().defVal))
			.forEach(prop -> remove(prop.asProp()));
	}
	
	/**
	 * Keeps only definitions that implement IProfileProp, in ALL_PROPS order. PropHasher depends
	 * on that order being the same on every call.
	 */
	public static Stream<IProfileProp<?, ?>> streamProfileProps() {
		return ALL_PROPS.props().stream().filter(p -> p instanceof IProfileProp).map(p -> (IProfileProp<?, ?>)p);
	}
 	
	/**
	 * Upgrades values read from streams of earlier MerlinIO versions, one step after another. The
	 * order matters: d_values must exist before any lookup, and defaults are cleared before later
	 * steps set new values. Several steps apply only to root profiles.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// immediately upgrade legacy d_data to new prop storage
		if (d_data != null) {
			// Deserialization does not run the constructor, so d_values comes from the stream.
			// When the stream held d_data instead, d_values is still null here.
			assert d_values == null;
			d_values = new LWPropertySet(d_data);
			d_data = null;
		}
		
		// Built with attrToProp and not registered in SHARED_PROFILE_PROPS. It only serves to read
		// and convert values stored under this key.
		final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_CAN_USE_STAIRS =
				newUrnProp(ProfileProps.Group.MOVEMENT, "OccProfile.CAN_USE_STAIRS", 339744713286479L, Boolean.class, new Urn<Boolean>(true), Intl.intl("Use Stairs"), "")
				.attrMarkGeometric()
				.attrFormatValueWithToString()
				.attrToProp();
		
		// CurrDoorPref prop used to contain (1-x) percent but now contains (x) percent
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0028) && isDefinedLocally(PROP_CURR_DOOR_PREF)) {
			// A constant value x stored as a fraction becomes (1 − x) as a percentage; for
			// example, 0.65 becomes 35 %. Non-constant curves are left as they are.
			ICurve curve = get(PROP_CURR_DOOR_PREF);
			if (curve instanceof ConstantCurve) {
				ConstantCurve cc = (ConstantCurve) curve;
				double val = cc.getMax().getValue(Unit.ONE);
				cc = new ConstantCurve(new UnitDouble((1.0 - val) * 100, NonSI.PERCENT));
				set(PROP_CURR_DOOR_PREF, cc);
			}
		}

		// clear profile values that match the defaults
		if (d_parent == null && MerlinOIS.isPrior(in, MerlinIO.Version.VER_0107)) {
			// Runs only for root profiles, since a child's value equal to a default can still
			// override a different parent value.
			clearDefaults();
		}
		
		// upgrade Boolean props to Urn
		for(TypedProp checkProp : new TypedProp[]{PROP_CAN_USE_STAIRS, PROP_ASSIST}) {
			// Applies to streams of every version. A plain Boolean under either key is wrapped in
			// an InfiniteUrn, and a value that is already an urn is left alone.
			if (d_values.isDefined(checkProp)) {				
				Object val = d_values.get(checkProp);
				if (val instanceof Boolean) {
					val = new InfiniteUrn<Boolean>((Boolean)val);
					d_values.set(checkProp, val);
				}
			}
		}
		
		// convert legacy comfort distance to personal distance spacing
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0104)) {
 			// Recreated locally, like PROP_CAN_USE_STAIRS, so values stored under its key can be
 			// found.
 			final ProfileProps.DistProp<UnitDouble, ICurve> PROP_COMFORT_DIST = 
					newCurveProp(ProfileProps.Group.NONE, "OccProfile.COMFORT_DIST", 29593671191177727L, new ConstantCurve(DEFAULT_COMFORT_DISTANCE), Intl.intl("Comfort Distance"), "", true, -1)
					.attrFormatValueWithToString()
					.attrToProp();
		
			// The comfort-distance value is removed, and its curve becomes a COMFORT_DIST Spacing
			// stored in PROP_SPACING.
			if (isDefinedLocally(PROP_COMFORT_DIST)) {
				ICurve cdist = remove(PROP_COMFORT_DIST);
				Spacing sval = new Spacing(SpacingType.COMFORT_DIST, cdist);
				if (d_parent != null) {					
					set(PROP_SPACING, sval);
				} else {
					set(PROP_SPACING, sval);
				}
			}
		}

		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0116)) {
			// Shares the key "OccProfile.OCCMODEL" with PROP_OCCMODEL but is typed as an urn of
			// names. It is read through d_values directly so that no conversion through
			// PROP_OCCMODEL's type happens first.
			final TypedProp<IUrn<String>> LEGACY_PROP_OCCMODEL = 
					TypedProps.newProp("OccProfile.OCCMODEL", theUtil.makeGeneric(IUrn.class), new Urn<String>(new String[0]));
			if (d_values.isDefined(LEGACY_PROP_OCCMODEL)) {
				IUrn<String> names = d_values.get(LEGACY_PROP_OCCMODEL);
				d_values.remove(LEGACY_PROP_OCCMODEL);
				IUrn<IAvatar> avatars = legacyConvertAvatars(names);
				// When legacyConvertAvatars returns null, the model is simply left undefined here,
				// and later lookups fall back to the parent or the default.
				if (avatars != null) {
					d_values.set(PROP_OCCMODEL, avatars);
				}
			}
		}
		
		if (d_parent == null && MerlinOIS.isPrior(in, MerlinIO.Version.VER_0109)) {
			// if OCCMODEL is not explicitly set, set it to 12 default models
			if (!isDefinedLocally(PROP_OCCMODEL)) {
				// Root profiles with no local model get 12 avatars, fewer than the 14 in
				// getDefaultAvatars.
				Collection<IAvatar> models = Arrays.asList(bea("BMan0001"), bea("BMan0002"), bea("BMan0003"), bea("BWom0001"), bea("BWom0002"),
						bea("CMan0001"), bea("CMan0002"), bea("CMan0003"), bea("CMan0012"),
						bea("CWom0001"), bea("CWom0018"), bea("CWom0019"));
				set(PROP_OCCMODEL, new Urn<>(models));
			}			
		}
		
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0140)) {
			// Starts from the effective value, which may be the default. It is written back only
			// when setProp becomes true, and each modify call returns a new object.
			CompRestrictions restrictedComps = get(PROP_RESTRICTED_COMPONENTS);
			boolean setProp = false;
			
			// A false dominant stairs flag turns stairs into an empty accept list, so no stair is
			// accepted. A true flag where stair mode is NONE switches to a reject list in mode ALL
			// and drops stairs from the listed components, so every stair is accepted.
			if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0124) && isDefinedLocally(PROP_CAN_USE_STAIRS)) {
				setProp = true;
				boolean useStairs = UrnUtil.getDominant(retrieveProfileValue(PROP_CAN_USE_STAIRS, true));
				if (!useStairs) {
					restrictedComps = restrictedComps.modifyTypeInfo(CompRestrictions.Type.STAIR, new CompRestrictions.CompRestrictionsInfo(false, CompRestrictions.Mode.NONE));
				} else if (restrictedComps.stairInfo.mode == CompRestrictions.Mode.NONE) {
					restrictedComps = restrictedComps.modifyTypeInfo(CompRestrictions.Type.STAIR, new CompRestrictions.CompRestrictionsInfo(true, CompRestrictions.Mode.ALL));
					final Set<IMerlinObj> comps = new HashSet<>(restrictedComps.comps);
					comps.removeIf(o -> o instanceof EgressStair);
					restrictedComps = restrictedComps.modifyObjs(comps);
				}
			}
			
			if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0140)) {
				// Recreated locally to read the boolean walking flag stored under this key.
				ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_WALK_ON_ESCALATORS =
						newUrnProp(ProfileProps.Group.MOVEMENT, "OccProfile.WALK_ON_ESCALATORS", -8844344359005193422L, Boolean.class, new Urn<>(false), Intl.intl("Walk on Escalators"), "")
						.attrFormatValueWithToString()
						.attrToProp();

				// An undefined flag resolves to the Urn(false) default, giving STAND_ANYWHERE.
				// PROP_ESCALATOR_PREF is therefore set locally for every profile read from such a
				// stream.
				boolean walkOnEscalator = UrnUtil.getDominant(retrieveProfileValue(PROP_WALK_ON_ESCALATORS, true));
				set(OccProfile.PROP_ESCALATOR_PREF, 
						walkOnEscalator ? new Urn<>(EscalatorPreference.WALK) :
							new Urn<>(EscalatorPreference.STAND_ANYWHERE));
			}
			
			// root profiles only use elevators from behaviors
			if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0124) && getProfParent() == null) {
				// Elevators become an accept list in FROM_BEHAVIOR mode, for root profiles only.
				setProp = true;
				restrictedComps =  restrictedComps.modifyTypeInfo(CompRestrictions.Type.ELEVATOR, 
						new CompRestrictions.CompRestrictionsInfo(false, CompRestrictions.Mode.FROM_BEHAVIOR));
			}
			
			// Avoids writing PROP_RESTRICTED_COMPONENTS locally when neither restriction step
			// changed anything.
			if (setProp) {
				set(PROP_RESTRICTED_COMPONENTS, restrictedComps);
			}
		}
		
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0165) && d_parent == null) {
			// When no profile defines PROP_SOCIAL_DIST, get returns the defVal instance itself, so
			// the identity test detects an unset value. A disabled or unset distance gets a filter
			// that selects no tags, and any other value gets a filter that selects all tags.
			ICurve socialDist = get(PROP_SOCIAL_DIST);
			if (socialDist instanceof DisabledCurve || (socialDist == PROP_SOCIAL_DIST.defVal)) {
				//disable social distance for all tags
				set(PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.emptySet()));
				set(PROP_SOCIAL_DIST, PROP_SOCIAL_DIST.defVal);
			} else {
				//social distance for all tags
				set(PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet()));
			}
		}
	}
	
	/**
	 * A plain Urn is rebuilt from its unique names in the order getUnique fills the list. Any
	 * other non-null urn keeps its per-name weights through UrnUtil.newUrn. A null input returns
	 * null so the caller can skip the value.
	 */
	public static IUrn<IAvatar> legacyConvertAvatars(IUrn<String> names) {
		if (names instanceof Urn) {
			List<String> nameList = new ArrayList<>();
			names.getUnique(nameList);
			List<IAvatar> avatarList = new ArrayList<>(nameList.size());
			for (String name : nameList) {
				avatarList.add(bea(name));
			}
			return new Urn<>(avatarList);
		} else if (names != null) {
			Map<String, Double> nameWeights = names.getWeights();
			Map<IAvatar, Double> avatarWeights = new HashMap<>(nameWeights.size());
			for (Map.Entry<String, Double> entry : nameWeights.entrySet()) {
				avatarWeights.put(bea(entry.getKey()), entry.getValue());
			}
			return UrnUtil.newUrn(avatarWeights);
		} else {
			return null;
		}
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return ALL_PROPS;
	}
	
	/**
	 * Builds a property that shares PROP_SOCIAL_DIST_FILTER's key but has a String-typed filter
	 * and no group. It is created with attrToProp and not registered in SHARED_PROFILE_PROPS.
	 */
	@Deprecated
	public static ProfileProps.UnaryProp<ObjsFilter<String>> getLegacyPre170SocialDistProp() {
		return ProfileProps.buildUnaryProp(null, "OccProfile.PROP_SOCIAL_DIST_FILTER", filterType(String.class), ObjsFilter.rejectAll(String.class), "", "")
				.attrFormatValueWithToString()
				.attrToProp();
	}
	
	@Deprecated
	public ObjsFilter<String> getLegacyPre170SocialDistFilter() {
		// Reads through the parent chain, so a profile without a local value gets its parent's
		// filter or the rejectAll default.
		final ProfileProps.UnaryProp<ObjsFilter<String>> LEGACY_PROP_SOCIAL_DIST_FILTER = getLegacyPre170SocialDistProp();
		return retrieveProfileValue(LEGACY_PROP_SOCIAL_DIST_FILTER, true);
	}

	public boolean isDefinedLocally(IPropertySet.Prop<?> prop) {
		// PROP_SHAPE has no storage of its own, so it counts as defined when any of its five
		// backing properties is.
		if (prop == PROP_SHAPE) 
			return isDefinedLocally(PROP_VEHICLE_SHAPE) || isDefinedLocally(PROP_DIAMETER) || isDefinedLocally(PROP_GEOM_DIAMETER) || isDefinedLocally(PROP_HEIGHT) || isDefinedLocally(PROP_MIN_SQUEEZE_FACTOR_CONST);
		return d_values.isDefined(prop);
	}
	
	/**
	 * For PROP_SHAPE, the composed shape is read first so it can be returned after its five parts
	 * are removed between pauseUpdates and resumeUpdates. For other properties, only a locally
	 * defined value is removed and returned with a change event. An undefined property returns
	 * null without an event, even when a parent holds a value.
	 */
	public <T> T remove(TypedProp<T> prop) {
		if(prop == PROP_SHAPE){
			final T old = get(prop);
			pauseUpdates();
			remove(PROP_VEHICLE_SHAPE);
			remove(PROP_DIAMETER);
			remove(PROP_GEOM_DIAMETER);
			remove(PROP_HEIGHT);
			remove(PROP_MIN_SQUEEZE_FACTOR_CONST);
			resumeUpdates();
			return old;
		}
		
		if (d_values.isDefined(prop)) {
			T result = (T) d_values.get(prop);
			d_values.remove(prop);
			changedEvt(prop);
			return result;
		}
		return null;
	}
	
	/**
	 * Clears all local values with one change event, and fires nothing when the set was already
	 * empty.
	 */
	public void removeAll() {
		if (!d_values.isEmpty()) {
			d_values.clear();
			changedEvt();
		}
	}
	
	/**
	 * Called through ProfileStorage.initStorage. It replaces d_values with an empty set, so any
	 * values held before are dropped.
	 */
	@Override
	public void initProfileValueStorage() {
		d_values = new LWPropertySet();
	}
	
	/**
	 * Resolved through the parent chain, so it may be a parent's name or the empty default.
	 */
	@Override
	public String getName() {
		return get(PROP_NAME);
	}
	
	@Override
	public void setName(String name) {
		set(PROP_NAME, name);
	}
	
	@Override
	public String toString() {	
		return "OccProfile[name=" + getName() + "]";
	}
	
	/**
	 * Counts only values held by this profile, not inherited ones.
	 */
	public int getNumLocal() {
		return d_values.size();
	}

	/**
	 * Builds a resource avatar path from the name, which appears twice in the pattern.
	 */
	private static IAvatar bea(String name) {
		return new ResourceAvatar(String.format("md5/%1$s/%1$s.bea", name));
	}
	
	/**
	 * A new list is built on every call. Arrays.asList gives a fixed-size list, so callers cannot
	 * add to or remove from it.
	 */
	public static Collection<IAvatar> getDefaultAvatars() {
		return Arrays.asList(
				bea("BMan0001"), bea("BMan0002"), bea("BMan0003"), bea("BMan0012"), 
				bea("BWom0001"), bea("BWom0002"), bea("BWom0011"), 
				bea("CMan0001"), bea("CMan0002"), bea("CMan0003"), bea("CMan0012"), 
				bea("CWom0001"), bea("CWom0018"), bea("CWom0019"));
	}
	
	public static <T> Function<IUrn<T>, String> urnFormatter(Function<T, String> valFormat) {
		return DisplayProps.urnFormatter(valFormat);
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the average spacing value of this profile for the given seeds.
	 * @param profSeed
	 * @param orientSeed
	 * @return
	 */
	private UnitDouble getSpacingVal(long profSeed, long orientSeed){
		// Samples PROP_SPACING with both seeds and returns the average of its curve. Sampling has
		// already collapsed the curve to a constant, so the average is that constant's value.
		return toOccValue(PROP_SPACING, profSeed, orientSeed).val.getAvg();
	}
	
	/**
	 * Converts a local density to a comfort distance.
	 * @param d occupant density, (occ/m^2)
	 * @param r agent radius (m)
	 * @return comfort distance from agent edge to agent edge (m)
	 * @see Spacing
	 */
	public static double getComfortDistanceFromDensity(double d, double r){
		// The result is clamped at zero. For example, d = 2 and r = 0.2279 give 2/(1.4142·1.8612)
		// − 0.4558 ≈ 0.304 m, while d = 6 gives about 0.439 − 0.456, which clamps to 0. With d = 0
		// the division yields Infinity, so the distance is infinite.
		return Math.max(2/(Math.sqrt(d)*Math.pow(12, 0.25)) - 2*r, 0);
	}
	
	/**
	 * Samples the occupant value of the given profile property from this profile.
	 * @param <SampledT>
	 * @param <DistT>
	 * @param oprop
	 * @param profileSeed
	 * @param orientSeed
	 * @return
	 */
	public <SampledT, DistT> SampledT toOccValue(IProfileProp<SampledT, DistT> oprop, long profileSeed, long orientSeed) {
		// get resolves the distribution through the parent chain first, and the property then
		// applies its own sampling rule with both seeds.
		DistT distVal = get(oprop.asProp());
		return oprop.toOccValue(this, distVal, profileSeed, orientSeed);
	}
	
	/**
	 * Returns a speed-density curve based on SFPE data.
	 * @param ymin fraction of maximum speed reached at high densities
	 * @return
	 */
	public static IFunction1d getSFPEFundamentalCurve(double ymin) {
		// b places the line through (0.55, 1.0) with slope m, and xmin is where it reaches ymin.
		// For example, ymin = 0.15 gives b ≈ 1.1714 and xmin ≈ 3.278. The result is two points,
		// (0.55, 1.0) and (3.278, 0.15), in density and dimensionless units.
		final double a = 0.266;
		final double m = -0.31158486587794304;
		final double b = 1.0 - m*0.55;
		final double xmin = (ymin - b)/m;
		
		final double[] x =  new double[]{0.55,   xmin  };
		final double[] y =  new double[]{1.0,    ymin  };
		
		final PiecewiseFunction1d.Entry[] entries = new PiecewiseFunction1d.Entry[]{new PiecewiseFunction1d.Entry(SIUS.newud(x[0], 3), new UnitDouble(y[0], Unit.ONE)),
									   	 	new PiecewiseFunction1d.Entry(SIUS.newud(x[1], 3), new UnitDouble(y[1], Unit.ONE))};
		return new PiecewiseFunction1d(entries);
	}
	
	/**
	 * Compares every profile property, because the filter accepts all of them.
	 */
	public PropHasher getHasher() {
		return getHasher(Predicates.alwaysTrue());
	}
	
	/**
	 * The hasher holds this profile by reference, so its hash follows later changes to the
	 * profile.
	 */
	public PropHasher getHasher(Predicate<IPropertySet.Prop> propFilter) {
		return new PropHasher(this, propFilter);
	}
	
	/**
	 * Wraps the general function editors for a stair or ramp speed-density property. The first
	 * entry, "From Level Terrain", stores FromLevelFundamental.INSTANCE. Each remaining entry
	 * edits a ConstProfileFunction whose inner function suits that entry. levelFund supplies the
	 * level-terrain function whenever the user switches from the level choice to an explicit
	 * function.
	 */
	public static IValEditor<IProfileFunction> newSlopedFundEditor(ProfileProps.ProfileFunctionProp prop,
																   Supplier<IFunction1d> levelFund) {
		final List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> fentries = 
				Function1dEditorFactory.getEntries(prop.fprop, false, levelFund, Function1dEditorFactory.GENERAL_TYPES);
		final List<MultiValEditor.Entry<IProfileFunction, ? extends IProfileFunction>> entries = new ArrayList<>(fentries.size() + 1);

		entries.add(new MultiValEditor.Entry<>(Intl.intl("From Level Terrain"), 
				Intl.intl("Use the same speed-density function as for level terrain."), 
				new FixedValEditor<>(FromLevelFundamental.class, FromLevelFundamental.INSTANCE), 
				f -> f instanceof FromLevelFundamental, () -> true, f -> FromLevelFundamental.INSTANCE));
		
		for (MultiValEditor.Entry<IFunction1d, ? extends IFunction1d> fentry : fentries) {
			entries.add(new MultiValEditor.Entry<>(fentry.key, fentry.tooltip,
					new ProfileFunctionEditor(fentry.editor),
					f -> f instanceof ConstProfileFunction pf && fentry.editor.getType().isInstance(pf.function) && fentry.filter.test(pf.function),
					() -> fentry.init.getAsBoolean(),
					f -> {
						// A null value converts from null. A level-terrain choice converts from
						// the current level function, so editing starts from it. An existing
						// ConstProfileFunction is reused when the conversion returns the same
						// function instance.
						if (f == null) {
							return new ConstProfileFunction(fentry.converter.apply(null));
						}
						if (f instanceof FromLevelFundamental) {
							return new ConstProfileFunction(fentry.converter.apply(levelFund.get()));
						}
						if (f instanceof ConstProfileFunction) {
							ConstProfileFunction pf = (ConstProfileFunction) f;
							IFunction1d cfunc = fentry.converter.apply(pf.function);
							return (cfunc == pf.function) ? pf : new ConstProfileFunction(cfunc);
						}
						assert false;
						return null;
					}));
		}
		return new MultiValEditor<>(IProfileFunction.class, entries, false);
	}

	/**
	 * Looks up the value in this profile and then its parents, falling back to the property default.
	 */
	@Override
	public <T> T retrieveProfileValue(TypedProp<T> prop, boolean serialized) {
		// Returns the nearest defined value. For example, when child C does not define a property
		// and its root R does, R's value is returned; when neither defines it, prop.defVal itself
		// is returned.
		for (OccProfile prof = this; prof != null; prof = prof.d_parent) {
			if (prof.d_values.isDefined(prop)) {
				return (T) prof.d_values.get(prop);
			}
		}
		
		return prop.defVal;
	}
	
	@Override
	public <T> boolean storeProfileValue(TypedProp<T> prop, T value, boolean serialized, boolean mutable) {
		// In a root profile, a mutable value reports a change by identity, because a mutated
		// instance can be equal to its old state. A non-mutable value goes through setIfNotDefault
		// and reports a change when it differs from what d_values.get gave before.
		if (d_parent == null) {
			final T prev = d_values.get(prop);
			if (mutable) {
				d_values.set(prop, value);
				return prev != value;
			}
			d_values.setIfNotDefault(prop, value);
			return !Objects.equals(prev, value);
			
		} else {
			// A child always stores the value, even one equal to the default, so that it overrides
			// the parent's value in retrieveProfileValue. Defining a value that was not defined
			// before counts as a change.
			final boolean prevDefined = d_values.isDefined(prop);
			final T prev = d_values.get(prop);
			if (mutable) {
				d_values.set(prop, value);
				return !prevDefined || prev != value;
			}
			d_values.set(prop, value);
			return !prevDefined || !Objects.equals(prev, value);
		}
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private enum PredefAnimTags {
		
		/**
		 * Predefined animation tag sets. idleOnly presets have no move description and appear only
		 * in idle editors, and dist wraps the tag set so it can be compared with urn values.
		 */
		DEFAULT_UPRIGHT(false, 
				Intl.intl("<default>"), 
				Intl.intl("Occupants idle in a standing position."), 
				Intl.intl("Occupants walk normally."), 
				"default", "upright"), 
		IDLE_SIT_GROUND(true, 
				Intl.intl("Sit (ground)"), 
				Intl.intl("Occupants sit on the ground."), 
				null, 
				"sit", "ground"),
		IDLE_LAY_LATERAL_INJURED(true, 
				Intl.intl("Lie (injured)"), 
				Intl.intl("Occupants lie on their side while injured."), 
				null, 
				"lay", "side", "injured"),
		DEFAULT_LAY_SUPINE(false, 
				Intl.intl("Lie (back)"), 
				Intl.intl("Occupants lie on their back facing upward."), 
				Intl.intl("Occupants lie on their back facing upward while moving. This is normally only used for occupants using a bed."), 
				"default", "lay", "supine"),
		DEFAULT_WHEELCHAIR(false,
				Intl.intl("Wheelchair"),
				Intl.intl("Occupants sit as if they're in a wheelchair."),
				Intl.intl("Occupants move as if they're operating a wheelchair."),
				"default", "wheelchair");
		
		public final String name;
		public final String idleDescription;
		public final String moveDescription;
		public final boolean idleOnly;
		public final Set<String> tags;
		/**
		 * A single-value urn, so formatAnimTags can recognise a preset urn by equality.
		 */
		public final IUrn<Set<String>> dist;
		
		private PredefAnimTags(boolean idleOnly, String name, String idleDesciption, String moveDescription, String... tags) {
			this.name = name;
			this.idleOnly = idleOnly;
			this.idleDescription = idleDesciption;
			this.moveDescription = moveDescription;
			this.tags = Sets.<String>fromArrayLHS(tags);
			this.dist = new Urn<>(Collections.singleton(this.tags));
		}
		
		/**
		 * Escapes angle brackets because preset names such as "<default>" are shown in HTML
		 * popups.
		 */
		public String getNameLabel() {
			return name.replace("<", "&lt;").replace(">", "&gt;");
		}
	}
	
	/**
	 * Table cell editor for one tag set. It formats and parses through StringTagsUtil and accepts
	 * any parsed value.
	 */
	private static class TagsTableCellEditor extends guiTable.ValidatedEditor<Set<String>> {
		private static final long serialVersionUID = 1L;
		public TagsTableCellEditor() {
			super(tags -> StringTagsUtil.format(tags),
					text -> StringTagsUtil.parse(text, false, false, Collections.emptySet()),
					Predicates.alwaysTrue(), false);
		}		
	}
	
	public static class SerializedProp implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Object key;
		
		public SerializedProp(Object key) {
			this.key = key;
		}
		
		private Object readResolve() throws ClassNotFoundException {
			TypedProp<?> gprop = ((PropertyDefs) OccProfile.ALL_PROPS).getProp(key);
			if (gprop == null) {
				assert false;
				return this;
			}
			return gprop;
		}
	}
	
	/**
	 * Concrete property for component restrictions, in the RESTRICTIONS group and with the
	 * scenario marker. Its default is an empty restriction set in which every type is a reject
	 * list in mode ALL.
	 */
	public static class CompRestrictionsProp extends ProfileProps.UnaryProp<CompRestrictions>{
		private static final long serialVersionUID = 1L;
		public CompRestrictionsProp() {
			super(ProfileProps.Group.RESTRICTIONS, 
				  "OccProfile.RESTRICTED_COMPONENTS", 
				  null,
				  CompRestrictions.class, 
	              new CompRestrictions(), 
	              true, 
	              Intl.intl("Component Restrictions"),
	              Intl.intl("Controls which components the occupant is allowed to use."),
	              (src, cr) -> ((CompRestrictions)cr).format(), 
	              (md, inline) -> new CompRestrictionsEditor((MerlinData)md, new DefaultLabelGenerator()),
	              null,
	              Set.of(MerlinData.SCENARIO_MARKER),
	              null);
		}
	}
	
	/**
	 * Decides how a Spacing value is turned into a comfort distance. Each constant holds the
	 * conversion as a function of the agent; the Random argument is not used by any of the three.
	 */
	public static enum SpacingType{
		/**
		 * The sampled spacing value is used directly as the edge-to-edge distance.
		 */
		COMFORT_DIST(Intl.intl("Personal Distance"), (agent, rnd) -> agent.getProfile().getSpacingVal(agent.getProfileSeed(), agent.getOrientSeed())),
		DENSITY(Intl.intl("From Queue Density"), (agent, rnd) -> {
			// The sampled value is read as a density in occupants per m² and converted with half
			// the sampled shoulder width as the radius. For example, 2 per m² with a 0.4558 m
			// width gives about 0.304 m.
			UnitDouble radius = agent.toOccValue(PROP_DIAMETER).scale(0.5);
			UnitDouble density = agent.getProfile().getSpacingVal(agent.getProfileSeed(), agent.getOrientSeed());
			double cd = OccProfile.getComfortDistanceFromDensity(density.getValue(Unit.ONE.divide(SI.METER.pow(2))), radius.getValue(SI.METER));
			return new UnitDouble(cd, SI.METER);
		}),
		AREA(Intl.intl("From Queue Area"), (agent, rnd) ->  {
			// The sampled value is read as an area per occupant and inverted into a density. For
			// example, 0.5 m² gives a density of 2, which leads to the same 0.304 m as the density
			// example.
			UnitDouble radius = agent.toOccValue(PROP_DIAMETER).scale(0.5);
			UnitDouble area = agent.getProfile().getSpacingVal(agent.getProfileSeed(), agent.getOrientSeed());
			double cd = OccProfile.getComfortDistanceFromDensity(1/area.getValue(SI.METER.pow(2)), radius.getValue(SI.METER));
			return new UnitDouble(cd, SI.METER);
		});
		
		public final String desc;
		public final BiFunction<EgressAgent, Random, UnitDouble> getComfortDist; 
		
		private SpacingType(String desc, BiFunction<EgressAgent, Random, UnitDouble> gcd) {
			this.desc = desc;
			this.getComfortDist = gcd;
		}
	}
	
	/**
	 * Immutable pair of a SpacingType and a curve, used as both the profile value and the sampled
	 * occupant value of PROP_SPACING.
	 */
	public static class Spacing implements Serializable {
		static final long serialVersionUID = 1L;
	
		public final SpacingType type;
		public final ICurve val;
		
		public Spacing(SpacingType type, ICurve val) {
			this.type = type;
			this.val = val;
		}
		
		/**
		 * Two spacings are equal only when both the type and the curve are equal, and the hash
		 * combines the same two fields, so equal spacings hash alike.
		 */
		public boolean equals(Object o) {
			return o == this
				|| o instanceof Spacing && ((Spacing)o).type == type && ((Spacing)o).val.equals(val);
		}
		
		public int hashCode() {
			return 0xa234ff3e ^ Objects.hash(type, val);
		}
		
		/**
		 * The default COMFORT_DIST type shows only the curve, while other types prefix their
		 * description, as in "From Queue Density=…".
		 */
		public String format() {
			if (type == SpacingType.COMFORT_DIST)
				return String.format("%s", guiCurveUtil.format(val));
			else
				return String.format("%s=%s", type.desc, guiCurveUtil.format(val));
		}
		
		public String toString() {
			return format();
		}

		public boolean isConstant() {
			return val.isConstant();
		}

		/** The spacing seed is specific to the stream used to generate this prop for its profile;
		 *  it is combined with the profile seed to sample a non-constant value.
		 */
		public Spacing getValue(OccProfile profile, long spacingSeed, long profileSeed) {
			// A constant curve is returned as it is. Otherwise the two seeds are XORed to seed a
			// Random, and one draw becomes a new constant-curve Spacing of the same type, so the
			// same seeds always give the same spacing.
			if (val.isConstant()) {
				return this;
			}
			long newSeed = spacingSeed ^ profileSeed;
			Random rand = new Random(newSeed);
			return new Spacing(type, new ConstantCurve(val.getValue(rand)));
		}		
	}
	
	/**
	 * Immutable speed-in-smoke settings, compared by value in all four fields, so equal settings
	 * count as the same property value.
	 */
	public static final class SpeedInSmokeConfig implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public final SpeedInSmoke.Mode mode;
		public final UnitDouble customFuncVisThreshold;
		public final SpeedInSmoke.FuncType customFuncVisType;
		public final IFunction1d customFuncVis;

		public SpeedInSmokeConfig(SpeedInSmoke.Mode mode, 
				                  UnitDouble customFuncVisThreshold, 
				                  SpeedInSmoke.FuncType customFuncVisType,
				                  IFunction1d customFuncVis) {
			this.mode = mode;
			this.customFuncVisThreshold = customFuncVisThreshold;
			this.customFuncVisType = customFuncVisType;
			this.customFuncVis = customFuncVis;
		}
		
		/**
		 * The custom visibility function, when present, is copied into a PiecewiseFunction1d; a
		 * missing one stays null.
		 */
		public SpeedInSmokeConfig(SpeedInSmoke.Data interop) {
			this.mode = interop.mode;
			this.customFuncVisThreshold = interop.customFuncVisThreshold;
			this.customFuncVisType = interop.customFuncVisType;
			this.customFuncVis = interop.customFuncVis != null 
					? PiecewiseFunction1d.newFunction(interop.customFuncVis) : null;
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(customFuncVis, customFuncVisThreshold, customFuncVisType, mode);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			SpeedInSmokeConfig other = (SpeedInSmokeConfig) obj;
			return Objects.equals(customFuncVis, other.customFuncVis)
					&& Objects.equals(customFuncVisThreshold, other.customFuncVisThreshold)
					&& customFuncVisType == other.customFuncVisType && mode == other.mode;
		}

		public String format() {
			return this.mode.name;
		}
		
		@Override
		public String toString() {
			return "SpeedInSmokeConfig [mode=" + mode + ", customFuncVisThreshold=" + customFuncVisThreshold
					+ ", customFuncVisType=" + customFuncVisType + ", customFuncVis=" + customFuncVis + "]";
		}
		
	}
	
	/**
	 * Occupant shape. It is either a cylinder, described by a shoulder-width curve, a geometry
	 * width, a height curve and a squeeze factor, or a polygon taken from a VehicleShape. The type
	 * is derived once in the constructor, and equality and hashing look only at the fields that
	 * matter for that type.
	 */
	public static class OccShape implements Serializable, ICyclicSurrogate {
		static final long serialVersionUID = 1L;
		
		public final VehicleShape vehicleShape;
		public final ICurve shoulderWidth;
		public final UnitDouble geomShoulderWidth;
		public final Double minSqueezeFactor;
		public final ICurve height;
		public final VehicleShape.ShapeType type;
		
		public OccShape(VehicleShape vehicleShape, ICurve shoulderWidth, UnitDouble geomShoulderWidth, ICurve height, Double minSqueezeFactor) {
			this.vehicleShape = vehicleShape;
			this.shoulderWidth = shoulderWidth;
			this.geomShoulderWidth = geomShoulderWidth;
			this.height = height;
			this.minSqueezeFactor = minSqueezeFactor;
			// A null vehicle shape means a cylinder, and any non-null shape means a polygon.
			this.type = vehicleShape == null ? VehicleShape.ShapeType.CYLINDER : VehicleShape.ShapeType.POLYGON;
		}
		
		public OccShape modifyVehicleShape(VehicleShape vehicleShape) {
			ICurve shoulderWidth = this.shoulderWidth;
			
			// prevent a null shoulder width from being stored
			if(vehicleShape == null && shoulderWidth == null) {
				shoulderWidth = OccProfile.PROP_DIAMETER.defVal;
			}
			
			return new OccShape(vehicleShape, shoulderWidth, this.geomShoulderWidth, this.height, this.minSqueezeFactor);
		}
		
		@Override
		public int hashCode() {
			int hash = 1018420;
			
			// Hashes only the fields that equals compares for the type, so shapes that are equal
			// have equal hashes. A polygon's unused cylinder fields do not affect the result.
			switch (type) {
			case CYLINDER:
				hash += Objects.hash(shoulderWidth, geomShoulderWidth, height, minSqueezeFactor);
				break;
			case POLYGON:
				hash += Objects.hash(vehicleShape, minSqueezeFactor);
				break;
			default:
				break;
			}
			
			return hash;
		}
		
		@Override
		public boolean equals(Object other) {
			return equals(other, Objects::equals);
		}
		
		@Override
		public boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> comparedSet) {
			return equals(other, (o1, o2) -> theUtil.equal(o1, o2, comparedSet));
		}
		
		/**
		 * Shared by equals and cyclicEquals. The type and the squeeze factor must match first.
		 * Cylinders then compare widths and height, and polygons compare only their vehicle
		 * shapes, through customEquals, so that cyclic comparison can carry its set of pairs
		 * already compared.
		 */
		private boolean equals(Object other, BiPredicate<Object, Object> customEquals) {
			if (other == this) return true;
			else if (other == null || other.getClass() != this.getClass()) return false;
			
			OccShape otherShape = (OccShape) other;

			if (this.type != otherShape.type) return false;
			if (!Objects.equals(this.minSqueezeFactor, otherShape.minSqueezeFactor)) return false;
			
			switch (this.type) {
			case CYLINDER:
				return this.shoulderWidth.equals(otherShape.shoulderWidth)
						&& Objects.equals(this.geomShoulderWidth, otherShape.geomShoulderWidth)
						&& this.height.equals(otherShape.height);
			case POLYGON:		
				return customEquals.test(this.vehicleShape, otherShape.vehicleShape);
			default:
				break;
			}
			return false;
		}
		
		/**
		 * Returns the maximum shoulder width; 
		 */
		public UnitDouble getWidth() {
			// A cylinder returns the upper end of its shoulder-width curve. A polygon returns the
			// value computed by VehicleBody.computeRadius from its pivot and body points, in
			// metres.
			if(type.equals(VehicleShape.ShapeType.CYLINDER)) {
				return shoulderWidth.getMax();
			} else if(type.equals(VehicleShape.ShapeType.POLYGON)) {
				double w = VehicleBody.computeRadius(vehicleShape.get(VehicleShape.PROP_PIVOT), vehicleShape.getBodyPoints());
				return new UnitDouble(w, SI.METER);
			} else {
				return null;
			}
		}
		
		public String format() {
			switch(type) {
			case CYLINDER:
				return String.format(Intl.intl("Cylinder: shoulder width = %s"), guiCurveUtil.format(shoulderWidth, 6));
			case POLYGON:
				return String.format(Intl.intl("Polygon: %s"), vehicleShape.getName());
			default:
				assert false;
				return Intl.intl("<none>");
			}
		}
		
		public String toString() {
			return format();
		}
		
		/**
		 * Weak dependency on the referenced vehicle shape; a cylinder depends on nothing. When
		 * that shape is replaced, modifyVehicleShape builds a new OccShape with the replacement,
		 * and a null replacement turns it into a cylinder with a default width if needed.
		 */
		public static DepCallback<MerlinData, IProfileObj, OccShape, VehicleShape> newVehicleDepCallback(ProfileProps.DistProp<OccShape, OccShape> prop) {
			return Dependencies.newDependency(prop, DLink.WEAK, VehicleShape.class, 
					(md, src, oldArg) -> {
						final OccShape oldShape = (OccShape) oldArg;
						return (oldShape.vehicleShape != null) ? Stream.of(oldShape.vehicleShape) : Stream.empty();
					}, Predicates.alwaysTrue(),
					(md, src, oldArg, old, repl) -> {
						final OccShape oldShape = (OccShape)oldArg;
						if (oldShape == null) {
							assert false: String.format("Unexpected null VehicleShape from %s.", src.getName());
							return null;
						}
						return oldShape.modifyVehicleShape((VehicleShape)repl);
					});
		}
		
		public void getErrors(MerlinData md, IMerlinObj owner, Consumer<? super SimError> errors) {
		}
		
		public OccShape toOccValue(OccProfile profile, long profSeed, long orientSeed) {
			// Diameter and height are sampled with both seeds and wrapped back into constant
			// curves. The geometry width, vehicle shape and squeeze factor are copied without
			// sampling.
			final UnitDouble shoulderWidth = profile.toOccValue(PROP_DIAMETER, profSeed, orientSeed);
			final UnitDouble geomShoulderWidth = profile.get(PROP_GEOM_DIAMETER);
			final UnitDouble height = profile.toOccValue(PROP_HEIGHT, profSeed, orientSeed);
			final VehicleShape vehicleShape = profile.get(PROP_VEHICLE_SHAPE);
			final Double minSqueezeFactor = profile.get(PROP_MIN_SQUEEZE_FACTOR_CONST);
			return new OccShape(vehicleShape, new ConstantCurve(shoulderWidth), geomShoulderWidth, 
					new ConstantCurve(height), minSqueezeFactor);
		}
	}
	
	/**
	 * A function that yields a speed function for a given occupant profile.
	 */
	public static interface IProfileFunction extends Function<OccProfile, IFunction1d> {
		/**
		 * Text shown for the function in editors and tables.
		 */
		public String format();
		public IFunction1d apply(OccProfile profile);
		
	}
	
	/**
	 * Special instance used for new Fundamental prop to force use of level terrain fundamental.
	 */
	public static class FromLevelFundamental implements IProfileFunction, Serializable {
		static final long serialVersionUID = 1L;
		
		/**
		 * Sole instance. equals compares by identity, and readResolve keeps that true after
		 * deserialization.
		 */
		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();
		
		private FromLevelFundamental() {}
		
		@Override
		public IFunction1d apply(OccProfile profile) {
			// Returns null for a null profile. Otherwise it returns the profile's level-terrain
			// function, resolved through its parent chain.
			if (profile == null)
				return null;
			return profile.get(PROP_FUNDAMENTAL);
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this;
		}
		
		public Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}

		@Override
		public String format() {
			return Intl.intl("From Fundamental");
		}
	}
	
	/**
	 * Speed function that ignores the profile and always returns the function it holds. Equality
	 * and hashing follow that function.
	 */
	public static class ConstProfileFunction implements IProfileFunction, Serializable {
		static final long serialVersionUID = 1L;
		
		public final IFunction1d function;
		
		public ConstProfileFunction(IFunction1d fund) {
			this.function = fund;
		}
		@Override
		public IFunction1d apply(OccProfile profile) {
			return function;
		}
		@Override
		public boolean equals(Object obj) {
			return (obj == this) || obj instanceof ConstProfileFunction && ((ConstProfileFunction)obj).function.equals(function);
		}
		@Override
		public int hashCode() {
			return 0x1908f3e ^ function.hashCode();
		}
		@Override
		public String format() {
			return function.format(MerlinUtil.getDisplayUnitSupplier());
		}
	}
	
	/**
	 * Computes hash code and equality over the profile property values accepted by the filter.
	 */
	public static class PropHasher {
		public final OccProfile profile;
		public final Predicate<IPropertySet.Prop> propFilter;
		
		public PropHasher(OccProfile profile, Predicate<IPropertySet.Prop> propFilter) {
			this.profile = profile;
			this.propFilter = propFilter;
		}
		
		/**
		 * Hashes the list of filtered property values in streamProfileProps order. Values are read
		 * through get, so inherited and default values count as well, and Stream.toList allows
		 * null entries.
		 */
		public int hashCode() {
			List<?> values = streamProfileProps().filter(prop -> propFilter.test(prop.asProp())).map(prop -> profile.get(prop.asProp())).toList();
			
			return 0x437fa3 ^ values.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof PropHasher)) {
				return false;
			}
			PropHasher hasher = (PropHasher) obj;
			// Two hashers over the same profile instance are equal without comparing values.
			if (hasher.profile == profile) {
				return true;
			}
			// Uses this hasher's filter only, and compares each value with Objects.deepEquals so
			// array values are compared element by element.
			return streamProfileProps().filter(prop -> propFilter.test(prop.asProp())).allMatch(prop -> {
					Object v1 = profile.get(prop.asProp());
					Object v2 = hasher.profile.get(prop.asProp());
					return Objects.deepEquals(v1, v2);
			});
		}
	}
	
	/**
	 * stores restrictions on occupants using specific components (e.g. doors, stairs, etc.). 
	 */
	public static class CompRestrictions implements Serializable, Cloneable, ISurrogate {
		static final long serialVersionUID = 1L;
		
		/**
		 * Default info for every type: the listed components are a reject list and the mode is
		 * ALL. Since nothing is listed by default, every component is accepted.
		 */
		public static final CompRestrictionsInfo ALL = new CompRestrictionsInfo(true, Mode.ALL);
		private static final Predicate<EgressStair> isEscalator = (stair) -> stair.isEscalator();
		private static final Predicate<EgressStair> isStair = CompRestrictions.isEscalator.negate();
		private static final Predicate<EgressCorridor> isMovingWalkway = (ramp) -> ramp.isMovingWalkway();
		private static final Predicate<EgressCorridor> isWalkway = (ramp) -> ramp.isWalkway();
		
		/**
		 * Listed components of all types together. For each type, the info's rejected flag decides
		 * how the list is read: with rejected true, listed components of that type are refused and
		 * all others allowed; with rejected false, only listed components are allowed.
		 */
		private Set<IMerlinObj> comps;
		private CompRestrictionsInfo roomInfo;
		private CompRestrictionsInfo doorInfo;
		private CompRestrictionsInfo stairInfo;
		private CompRestrictionsInfo escalatorInfo;
		private CompRestrictionsInfo rampInfo;
		private CompRestrictionsInfo movingWalkwayInfo;
		private CompRestrictionsInfo elevatorInfo;
		
		/**
		 * One constant per restrictable component kind. Each holds its class, an extra filter,
		 * accessors to its info field and the modes its editor offers. STAIR and ESCALATOR share
		 * EgressStair and are split by isEscalator, and RAMP and MOVING_WALKWAY share
		 * EgressCorridor. getType takes the first matching constant in declaration order.
		 */
		public static enum Type {
			DOOR(EgressDoor.class, Intl.intl("Use Doors:"), Intl.intl("Restricted Doors"), r -> r.doorInfo, (r, c) -> r.doorInfo = c, Mode.ALL, Mode.NONE, Mode.FROM_LIST),
			ROOM(EgressRoom.class, Intl.intl("Use Rooms:"), Intl.intl("Restricted Rooms"), r -> r.roomInfo, (r , c) -> r.roomInfo = c, Mode.ALL, Mode.NONE, Mode.FROM_LIST),
			STAIR(EgressStair.class, isStair, Intl.intl("Use Stairs:"), Intl.intl("Restricted Stairs"), r -> r.stairInfo, (r, c) -> r.stairInfo = c, Mode.ALL, Mode.NONE, Mode.FROM_LIST), 
			ESCALATOR(EgressStair.class, isEscalator, Intl.intl("Use Escalators:"), Intl.intl("Restricted Escalators"), r -> r.escalatorInfo, (r, c) -> r.escalatorInfo = c, Mode.ALL, Mode.NONE, Mode.UP_ONLY, Mode.DOWN_ONLY, Mode.FROM_LIST),
			RAMP(EgressCorridor.class, isWalkway, Intl.intl("Use Ramps:"), Intl.intl("Restricted Ramps"), r -> r.rampInfo, (r, c) -> r.rampInfo = c, Mode.ALL, Mode.NONE, Mode.FROM_LIST),
			MOVING_WALKWAY(EgressCorridor.class, isMovingWalkway, Intl.intl("Use Moving Walkways:"), Intl.intl("Restricted Moving Walkways"), r -> r.movingWalkwayInfo, (r, c) -> r.movingWalkwayInfo = c, Mode.ALL, Mode.NONE, Mode.FROM_LIST),
			ELEVATOR(Elevator.class, Intl.intl("Use Elevators:"), Intl.intl("Restricted Elevators"), r -> r.elevatorInfo, (r, c) -> r.elevatorInfo = c, Mode.ALL, Mode.NONE, Mode.FROM_LIST, Mode.FROM_BEHAVIOR);
			
			public final Class<? extends IMerlinObj> clazz;
			public final Predicate filter;
			public final String lbl;
			public final String chooserLbl;
			public final Set<Mode> modes;
			private final Function<CompRestrictions, CompRestrictionsInfo> get;
			private final BiConsumer<CompRestrictions, CompRestrictionsInfo> set;
			
			/**
			 * The filter is stored raw and applied to objects that already passed the class test,
			 * which is how getType and getObjects use it.
			 */
			private <T extends IMerlinObj> Type(Class<T> type, Predicate<? super T> test,
					String lbl, String chooserLbl, Function<CompRestrictions, CompRestrictionsInfo> get, BiConsumer<CompRestrictions, CompRestrictionsInfo> set, Mode... modes) {
				this.clazz = type;
				this.filter = test;
				this.get = get;
				this.set = set;
				this.lbl = lbl;
				this.chooserLbl = chooserLbl;
				this.modes = Sets.<Mode>fromArrayLHS(modes);
			}
			
			private <T extends IMerlinObj> Type(Class<T> type, String lbl, String chooserLbl, Function<CompRestrictions, CompRestrictionsInfo> get, BiConsumer<CompRestrictions, CompRestrictionsInfo> set, Mode... modes) {
				this(type, Predicates.alwaysTrue(), lbl, chooserLbl, get, set, modes);
			}
			
			
		}
		
		/**
		 * Modes a type can be set to. UP_ONLY and DOWN_ONLY are offered only for escalators, and
		 * FROM_BEHAVIOR only for elevators.
		 */
		public static enum Mode {
			ALL(Intl.intl("All"), Intl.intl("Allow all components to be used.")), 
			NONE(Intl.intl("None"), Intl.intl("Allow no components to be used.")), 
			FROM_LIST(Intl.intl("From List..."), Intl.intl("Choose allowed components from a list.")),
			UP_ONLY(Intl.intl("Up Only"), Intl.intl("Only allow components that move occupants up.")),
			DOWN_ONLY(Intl.intl("Down Only"), Intl.intl("Only allow components that move occupants down.")),
			FROM_BEHAVIOR(Intl.intl("Based on Behavior"), Intl.intl("Only use elevators if part of a \"Goto Elevator\" behavior action."));
			
			
			public final String name;
			public final String desc;
			
			private Mode(String name, String desc) {
				this.name = name;
				this.desc = desc;
			}
		
		}
		
		/**
		 * Immutable pair of the list-reading flag and the mode, compared by value.
		 */
		public static class CompRestrictionsInfo implements Serializable {
			static final long serialVersionUID = 1L;
			
			public final boolean rejected;
			public final Mode mode;
			public CompRestrictionsInfo(boolean rejected, Mode mode) {
				this.rejected = rejected;
				this.mode = mode;
			}
			/**
			 * Returns this when nothing changes, which lets modifyTypeInfo and add skip needless
			 * copies.
			 */
			public CompRestrictionsInfo applyRejected(boolean rejected) {
				return (rejected == this.rejected) ? this : new CompRestrictionsInfo(rejected, mode);
			}
			public CompRestrictionsInfo applyMode(Mode mode) {
				return (mode == this.mode) ? this : new CompRestrictionsInfo(rejected, mode);
			}
			public CompRestrictionsInfo() {
				this(true, Mode.ALL);
			}
			public boolean equals(Object other) {
				if (!(other instanceof CompRestrictionsInfo)) return false;
				return rejected == ((CompRestrictionsInfo)other).rejected && mode == ((CompRestrictionsInfo)other).mode;
			}
			public int hashCode() {
				return mode.hashCode()  + (rejected ? 1 : 0);
			}
		}
		
		public CompRestrictions() {
			this(Collections.emptySet(), Collections.emptyMap());
		}
		
		/**
		 * Every type missing from the map gets ALL, so an empty map gives the default
		 * restrictions. The set is wrapped as an unmodifiable view, not copied.
		 */
		public CompRestrictions(Set<IMerlinObj> comps, Map<Type, CompRestrictionsInfo> infos) {
			this.comps = Collections.unmodifiableSet(comps);
			
			for (Type type : Type.values()) {
				type.set.accept(this, infos.getOrDefault(type, ALL));
			}
		}
		
		public CompRestrictions(Set<IMerlinObj> comps, 
				CompRestrictionsInfo doorInfo,
				CompRestrictionsInfo roomInfo, 
				CompRestrictionsInfo stairInfo, 
				CompRestrictionsInfo escalatorInfo,
				CompRestrictionsInfo rampInfo,
				CompRestrictionsInfo movingWalkwayInfo,
				CompRestrictionsInfo elevatorInfo) {
			this.comps = Collections.unmodifiableSet(comps);
			this.doorInfo = doorInfo;
			this.roomInfo = roomInfo;
			this.stairInfo = stairInfo;
			this.escalatorInfo = escalatorInfo;
			this.rampInfo = rampInfo;
			this.movingWalkwayInfo = movingWalkwayInfo;
			this.elevatorInfo = elevatorInfo;
		}
		
		/**
		 * Streams without escalator or moving-walkway info inherit stair or ramp settings
		 * respectively, so those two fields are never null after reading.
		 */
		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();

			if(escalatorInfo == null) {
				escalatorInfo = new CompRestrictionsInfo(stairInfo.rejected, stairInfo.mode);
			}
			if(movingWalkwayInfo == null) {
				movingWalkwayInfo = new CompRestrictionsInfo(rampInfo.rejected, rampInfo.mode);
			}
		}
		
		/**
		 * Copies the restrictions with a new list. Any type left with no listed objects has its
		 * mode normalised: ALL for a reject list and NONE for an accept list. Emptying a list
		 * therefore always matches its meaning.
		 */
		public CompRestrictions modifyObjs(Set<IMerlinObj> objs) {
			final CompRestrictions clone = clone();
			clone.comps = Collections.unmodifiableSet(objs);
			
			for (Type type : Type.values()) {
				if (clone.getObjects(type).isEmpty()) {
					final CompRestrictionsInfo info = clone.getTypeInfo(type);
					final Mode newMode = info.rejected ? Mode.ALL : Mode.NONE;
					final CompRestrictionsInfo newInfo = info.applyMode(newMode);
					type.set.accept(clone, newInfo);
				}
			}

			return clone;
		}
		
		public Set<IMerlinObj> getObjs(){
			return comps;
		}
		
		/**
		 * Accepts the object when its type reads the list as accept and the object is listed, or
		 * reads it as reject and the object is not listed.
		 */
		public boolean isAccepted(IMerlinObj obj) {
			CompRestrictionsInfo info = getTypeInfo(obj);
			boolean typeAccepted = isTypeAccepted(info);
			
			//Escalators need special accept/reject logic
			if(obj instanceof EgressStair && ((EgressStair) obj).isEscalator()) {
				if(escalatorInfo.mode == Mode.UP_ONLY || escalatorInfo.mode == Mode.DOWN_ONLY) {
					//invert toggles for escalator when specifying a direction
					if(escalatorInfo.mode == Mode.UP_ONLY) {
						typeAccepted ^= ((EgressStair) obj).isOrientedUp();
					}
					if(escalatorInfo.mode == Mode.DOWN_ONLY) {
						typeAccepted ^= ((EgressStair) obj).isOrientedDown();
					}
					
					//if neither is specified, flip toggle
					if(!((EgressStair) obj).isOrientedDown() && !((EgressStair) obj).isOrientedUp()) {
						typeAccepted = !typeAccepted;
					}
				}
			}
			
			return (typeAccepted && comps.contains(obj)) || (!typeAccepted && !comps.contains(obj));
		}
		
		public CompRestrictions accept(Collection<? extends IMerlinObj> objs) {
			return add(objs, true);
		}
		
		public CompRestrictions reject(Collection<? extends IMerlinObj> objs) {
			return add(objs, false);
		}
		
		/**
		 * Returns an unmodifiable view of the listed components.
		 */
		public Set<IMerlinObj> getComps() {
			return Collections.unmodifiableSet(comps);
		}
		
		/**
		 * Returns this when every object already has the requested acceptance. Otherwise each
		 * object is listed when the list already means the requested outcome, switching its type
		 * to FROM_LIST, or unlisted when it means the opposite. For example, rejecting door D from
		 * the default adds D with mode FROM_LIST; accepting D again removes it, and modifyObjs
		 * resets doors to ALL.
		 */
		private CompRestrictions add(Collection<? extends IMerlinObj> objs, boolean shouldAccept) {
			//if the all the objects match, exit early
			if(objs.stream().allMatch(o -> isAccepted(o) == shouldAccept)) {
				return this;
			}
			
			final CompRestrictions modified = clone();
			HashSet<IMerlinObj> comps = new HashSet<IMerlinObj>(modified.comps);

			for (IMerlinObj obj : objs) {
				Type type = getType(obj);
				
				// Objects of no restrictable type are skipped here, although getType has already
				// failed its assertion.
				if (type == null) continue;
				
				CompRestrictionsInfo info = type.get.apply(modified);
				CompRestrictionsInfo newInfo;
				boolean typeAccepted = isTypeAccepted(info);
				
				if (shouldAccept == typeAccepted) {
					comps.add(obj);
					newInfo = info.applyMode(Mode.FROM_LIST);
					type.set.accept(modified, newInfo);
				} else {
					comps.remove(obj);
				}
			}

			return modified.modifyObjs(comps);
		}
		
		public static boolean isTypeAccepted(CompRestrictionsInfo info) {
			return !info.rejected;
		}
		
		public static Mode getTypeMode(CompRestrictionsInfo info) {
			return info.mode;
		}		
		
		/**
		 * First type whose class and filter both match. No match fails the assertion and, with
		 * assertions off, returns null.
		 */
		private static Type getType(IMerlinObj obj) {
			final Type result = Stream.of(Type.values()).filter(t -> t.clazz.isInstance(obj) && ((Predicate<Object>)t.filter).test(obj)).findFirst().orElse(null);
			if(result == null) {
				assert false;
				return null;
			}
			return result;
		}
		
		public CompRestrictionsInfo getTypeInfo(IMerlinObj obj) {
			Type type = getType(obj);
			if(type == null) {
				return null;
			}
			
			return type.get.apply(this);
		}
		
		public CompRestrictionsInfo getTypeInfo(Type type) {
			return type.get.apply(this);
		}
		
		public CompRestrictions modifyTypeInfo(IMerlinObj obj, CompRestrictionsInfo info) {
			Type type = getType(obj);
			if(type == null) {
				return null;
			}
			
			return modifyTypeInfo(type, info);			
		}		
		
		/**
		 * Returns this when the info is already equal, which spares a copy and lets callers detect
		 * no change by identity.
		 */
		public CompRestrictions modifyTypeInfo(Type type, CompRestrictionsInfo info) {
			//if they don't actually change the mode, return current value
			if (type.get.apply(this).equals(info)) {
				return this;
			}
			
			final CompRestrictions result = clone();
			type.set.accept(result, info);
			
			return result;
		}
		
		@Override
		protected final CompRestrictions clone(){
			try {
				return (CompRestrictions) super.clone();
			} catch (CloneNotSupportedException e) {
				assert false;
				return null;
			}
		}
		
		/**
		 * Returns a new mutable set of listed components that are instances of clazz.
		 */
		public <T extends IMerlinObj> Set<T> getObjs(Class<T> clazz) {
			final Set<T> objs = new HashSet<>();
			for (IMerlinObj obj : comps) {
				if (clazz.isInstance(obj)) {
					objs.add((T)obj);
				}
			}
			return objs;
		}
		
		public boolean equals(Object other) {
			if(other == this) {
				return true;
			}
			if(other == null || this.getClass() != other.getClass()) {
				return false;
			}
			
			CompRestrictions otherRest = (CompRestrictions) other;
			
			// Equal when the listed components and all seven infos are equal. hashCode sums the
			// same parts, so equal restrictions hash alike.
			return comps.equals(otherRest.comps)
					&& compareRestrictions(otherRest);			
		}
		
		public int hashCode() {
			return comps.hashCode() + Stream.of(Type.values()).mapToInt(t -> t.get.apply(this).hashCode()).sum();
		}
		
		/**
		 * Like equals, but compares the component sets through theUtil.surrogateSetsEqual instead
		 * of plain set equality.
		 */
		@Override
		public boolean surrogateEquals(Object other) {
			if(other == this) {
				return true;
			}
			if(other == null || this.getClass() != other.getClass()) {
				return false;
			}
			
			CompRestrictions otherRest = (CompRestrictions) other;
			
			return theUtil.surrogateSetsEqual(comps, otherRest.comps)
					&& compareRestrictions(otherRest);			
		}
		
		private boolean compareRestrictions(CompRestrictions otherRest) {
			return Stream.of(Type.values()).allMatch(t -> t.get.apply(otherRest).equals(t.get.apply(this)));
		}
		
		public <T extends IMerlinObj> Set<T> getRejected(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr) {
			return getRejected(clazz, root, cr, Predicates.alwaysTrue(), false);
		}
		
		/**
		 * Used to get a list of rejected components.
		 * @param clazz target class of the component (i.e. class of object to return)
		 * @param root root of the object hierarchy (will recurse down from root)
		 * @param cr type of component to filter
		 * @param filter custom filter for component being considered
		 * @return
		 */
		public <T extends IMerlinObj> Set<T> getRejected(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr, Predicate<IMerlinObj> filter, boolean alwaysAddToList) {
			return get(clazz, root, filter, false, cr, alwaysAddToList);
		}
		
		public <T extends IMerlinObj> Set<T> getAccepted(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr) {
			return getAccepted(clazz, root, cr, Predicates.alwaysTrue(), false);
		}
		
		/**
		 * Used to get a list of accepted components.
		 * @param clazz target class of the component (i.e. class of object to return)
		 * @param root root of the object hierarchy (will recurse down from root)
		 * @param cr type of component to filter
		 * @param filter custom filter for component being considered
		 * @return
		 */
		public <T extends IMerlinObj> Set<T> getAccepted(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr, Predicate<IMerlinObj> filter, boolean alwaysAddToList) {
			return get(clazz, root, filter, true, cr, alwaysAddToList);
		}
		
		private <T extends IMerlinObj> Set<T> get(Class<T> clazz, Composite<? extends IMerlinObj> root, Predicate<IMerlinObj> filter, boolean shouldAccept, CompRestrictionsInfo cr, boolean alwaysAddRejected) {
			// When the list already means the requested outcome, it is the answer and is only
			// filtered. Otherwise the answer is its complement within every clazz object under
			// root, unless alwaysAddRejected forces the complement path anyway.
			Set<T> objs = getObjs(clazz);
			
			//the listed objects already are the requested set
			if(isTypeAccepted(cr) == shouldAccept && !alwaysAddRejected) {
				return theUtil.filter(objs, filter);
			}
			
			//otherwise, put the complement of the comps in the list
			Set<T> allObjs = new HashSet<>(root.<T>flatten(clazz));
			
			//remove objects not in the component restriction
			if(clazz == EgressStair.class && cr == stairInfo && cr != escalatorInfo && allObjs.size() > 0) {
				//remove all escalator
				ArrayList<T> list = new ArrayList<>();
				for(T obj : allObjs) {
					if(isEscalator.test((EgressStair) obj)) {
						list.add(obj);
					}
				}
				allObjs.removeAll(list);
			}

			// Escalators and plain stairs, or moving walkways and ramps, are separated only when
			// cr is exactly one of the two infos by identity. When both fields hold the same
			// instance, as with two ALL defaults, neither branch runs and the caller's filter
			// alone separates them.
			if(clazz == EgressStair.class && cr == escalatorInfo && cr != stairInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for(T obj : allObjs) {
					if(!isEscalator.test((EgressStair) obj)) {
						list.add(obj);
					}
				}
				allObjs.removeAll(list);
			}
			
			if(clazz == EgressCorridor.class && cr == rampInfo && cr != movingWalkwayInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for(T obj : allObjs) {
					if(isMovingWalkway.test((EgressCorridor)obj)) {
						list.add(obj);
					}
				}
				allObjs.removeAll(list);
			}
			
			if(clazz == EgressCorridor.class && cr == movingWalkwayInfo && cr != rampInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for(T obj : allObjs) {
					if(!isMovingWalkway.test((EgressCorridor)obj)) {
						list.add(obj);
					}
				}				
				allObjs.removeAll(list);
			}
			
			// Listed objects are removed last, so the result is the complement of the list within
			// the narrowed set, after the caller's filter.
			allObjs.removeAll(objs);
			return theUtil.filter(allObjs, filter);			
		}
		
		public Set<IMerlinObj> getAllRejected(MerlinData md) {
			Set<IMerlinObj> allRejected = new HashSet<>();
			CompRestrictions cr = this;
			
			// Directional escalator modes force the complement path for escalators, so every
			// escalator reaches the direction check below.
			boolean alwaysAddEscalatorsToList = escalatorInfo.mode == Mode.UP_ONLY || escalatorInfo.mode == Mode.DOWN_ONLY;
			
			// Corridor queries exclude EgressStair instances explicitly through their filters, and
			// elevators are searched under md.elevators rather than md.floors.
			allRejected.addAll(getRejected(EgressRoom.class, md.floors, cr.roomInfo));
			allRejected.addAll(getRejected(EgressDoor.class, md.floors, cr.doorInfo));
			allRejected.addAll(getRejected(EgressStair.class, md.floors, cr.stairInfo, stair -> ! ((EgressStair)stair).isEscalator(), false));
			allRejected.addAll(getRejected(EgressStair.class, md.floors, cr.escalatorInfo, stair -> ((EgressStair)stair).isEscalator(), alwaysAddEscalatorsToList));
			allRejected.addAll(getRejected(EgressCorridor.class, md.floors, cr.rampInfo, comp1 -> (!(comp1 instanceof EgressStair) && !((EgressCorridor)comp1).isMovingWalkway()), false));
			allRejected.addAll(getRejected(EgressCorridor.class, md.floors, cr.movingWalkwayInfo, comp1 -> (!(comp1 instanceof EgressStair) && ((EgressCorridor)comp1).isMovingWalkway()), false));
			allRejected.addAll(getRejected(Elevator.class, md.elevators, cr.elevatorInfo));
			
			//remove one-direction escalators that aren't oriented correctly
			if(escalatorInfo.mode == Mode.UP_ONLY || escalatorInfo.mode == Mode.DOWN_ONLY) {				
				// With a directional escalator mode, an escalator stays rejected only when it
				// reports no orientation or faces the other way. Every non-escalator component is
				// kept as it is.
				Set<IMerlinObj> finalRejected = new HashSet<>();				
				for(IMerlinObj comp : allRejected) {
					if(comp instanceof EgressStair && ((EgressStair) comp).isEscalator()) {
						if(!((EgressStair) comp).isOrientedUp() && !((EgressStair) comp).isOrientedDown()) {
							finalRejected.add(comp);
						}
						if(escalatorInfo.mode == Mode.UP_ONLY && ((EgressStair) comp).isOrientedDown()) {
							finalRejected.add(comp);
						}
						if(escalatorInfo.mode == Mode.DOWN_ONLY && ((EgressStair) comp).isOrientedUp()) {
							finalRejected.add(comp);
						}	
					} else {
						finalRejected.add(comp);
					}
				}
				return finalRejected;
			}
			
			return allRejected;
		}
		
		/**
		 * Mirrors getAllRejected with accept queries over the same seven parts.
		 */
		public Set<IMerlinObj> getAllAccepted(MerlinData md) {
			Set<IMerlinObj> allAccepted = new HashSet<>();
			CompRestrictions cr = this;
			boolean alwaysAddToList = escalatorInfo.mode == Mode.UP_ONLY || escalatorInfo.mode == Mode.DOWN_ONLY;
			
			allAccepted.addAll(getAccepted(EgressRoom.class, md.floors, cr.roomInfo));
			allAccepted.addAll(getAccepted(EgressDoor.class, md.floors, cr.doorInfo));
			allAccepted.addAll(getAccepted(EgressStair.class, md.floors, cr.stairInfo, stair -> !((EgressStair)stair).isEscalator(), false));
			allAccepted.addAll(getAccepted(EgressStair.class, md.floors, cr.escalatorInfo, stair -> ((EgressStair)stair).isEscalator(), alwaysAddToList));
			allAccepted.addAll(getAccepted(EgressCorridor.class, md.floors, cr.rampInfo, comp1 -> (!(comp1 instanceof EgressStair) && !((EgressCorridor)comp1).isMovingWalkway()), false));
			allAccepted.addAll(getAccepted(EgressCorridor.class, md.floors, cr.movingWalkwayInfo, comp1 -> (!(comp1 instanceof EgressStair) && ((EgressCorridor)comp1).isMovingWalkway()), false));
			allAccepted.addAll(getAccepted(Elevator.class, md.elevators, cr.elevatorInfo));
			
			//remove objects of the incorrect direction
			if(escalatorInfo.mode == Mode.DOWN_ONLY || escalatorInfo.mode == Mode.UP_ONLY) {
				// With a directional escalator mode, only escalators facing the allowed way stay
				// accepted, so one with no orientation is dropped. Other components are kept.
				Set<IMerlinObj> finalAccepted = new HashSet<>();				
				for(IMerlinObj comp : allAccepted) {
					if(comp instanceof EgressStair && ((EgressStair) comp).isEscalator()) {
						if(escalatorInfo.mode == Mode.UP_ONLY && ((EgressStair) comp).isOrientedUp()) {
							finalAccepted.add(comp);
						}
						if(escalatorInfo.mode == Mode.DOWN_ONLY && ((EgressStair) comp).isOrientedDown()) {
							finalAccepted.add(comp);
						}	
					} else {
						finalAccepted.add(comp);
					}
				}
				return finalAccepted;
			}
			
			return allAccepted;
		}
		
		public String format() {
			return "";
		}
		
		/**
		 * Matches exact classes only, so a subclass of an allowed class is not acceptable.
		 */
		public static boolean isAcceptableType(Class<? extends IMerlinObj> clazz) {
			final List<Class<?>> allowedClasses = Arrays.asList(getAllowedClasses());
			return allowedClasses.contains(clazz);
		}
		
		public static Class<?>[] getAllowedClasses() {
			return new Class<?>[] {EgressDoor.class, EgressRoom.class, EgressStair.class, EgressCorridor.class, Elevator.class};
		}
		
		/**
		 * Every selected object must have exactly one of the allowed classes, and an empty
		 * selection returns true.
		 */
		public static boolean allAcceptableTypes(MerlinSelectionModel sel) {
			final List<Class<?>> allowedClasses = Arrays.asList(getAllowedClasses());
			for (IMerlinObj obj : sel.flatten(IMerlinObj.class)) {
				if (!allowedClasses.contains(obj.getClass())) {
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Listed components of this type, selected by both its class and its filter.
		 */
		public Collection<IMerlinObj> getObjects(Type type) {
			return theUtil.filter(comps, type.clazz, type.filter);
		}
		
		/**
		 * Weak dependency on the listed objects of one type. When one is replaced, it is swapped
		 * in a copy of the list; a null replacement just removes it. modifyObjs then normalises
		 * the mode, so removing the last listed object resets that type.
		 */
		public static <SrcT extends IMerlinObj, T extends IMerlinObj>
			   DepCallback<MerlinData, SrcT, CompRestrictions, T> newCallback(ProfileProps.UnaryProp<CompRestrictions> prop, Type type) {
			return Dependencies.newDependency(prop, DLink.WEAK, (Class<T>) type.clazz, (md, src, restr) -> ((CompRestrictions)restr).getObjects(type).stream().map(o -> (T) o), type.filter,
			(md, src, oldArg, old, repl) -> {
				CompRestrictions oldRestr = (CompRestrictions)oldArg; 
				if (oldRestr == null) {
					assert false: String.format("Unexpected null CompRestrictions from %s.", ((IMerlinObj)src).getName());
					return null;
				}
				HashSet<IMerlinObj> newObjs = new HashSet<>(oldRestr.comps);
				newObjs.remove(old);
				if (repl != null) {
					newObjs.add((IMerlinObj) repl);
				}
				return oldRestr.modifyObjs(newObjs);
			});
		}
	}
	
	/**
	 * Storage that routes profile property values through the profile objects.
	 */
	public static class ProfileStorage implements PropertyDefsFramework.IStorage<IProfileObj> {

		@Override
		public void initStorage(IProfileObj obj) {
			// Storage initialisation resets the profile's local values through
			// initProfileValueStorage.
			obj.initProfileValueStorage();
		}

		@Override
		public <T> boolean storeValue(IProfileObj obj, TypedProp<T> prop, T val, boolean serialized,
				boolean mutable) {
			// Writes go to the profile, which decides between root and child rules and reports
			// whether the value changed.
			return obj.storeProfileValue(prop, val, serialized, mutable);
		}

		@Override
		public <T> T retrieveValue(IProfileObj obj, TypedProp<T> prop, boolean serialized) {
			// Reads resolve through the profile's parent chain and end at the property default.
			return obj.retrieveProfileValue(prop, serialized);
		}
		
	}
}
