package merlin.data.egress.agents;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.property.IFormatValue;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The properties of occupant profiles and their builders. A unary property gives every occupant
 * of a profile the profile's value; a distributed property stores a distribution from which each
 * occupant draws its own value, with a random stream given by the occupant's seed and the
 * property's own seed.
 */
public class ProfileProps
{
	/** The groups the profile editor shows properties in. */
	public enum Group
	{
		NONE(""),
		CHARACTERISTICS(Intl.intl("Characteristics")),
		MOVEMENT(Intl.intl("Movement")),
		ADVANCED(Intl.intl("Advanced")),
		ADVANCED_SPEED(Intl.intl("Speed Profiles")),
		ANIMATION(Intl.intl("Animation")),
		APPEARANCE(Intl.intl("Appearance")),
		DOOR_CHOICE(Intl.intl("Path Choice")),
		OUTPUT(Intl.intl("Output")),
		RESTRICTIONS(Intl.intl("Restrictions"));

		public final String displayStr;

		private Group(String displayStr)
		{
			this.displayStr = displayStr;
		}
	}

	/** Draws an occupant's value from a profile value with the occupant's seeds. */
	@FunctionalInterface
	public interface ISampler<SampleT, DistT>
	{
		SampleT sample(OccProfile profile, DistT value, long profileSeed, long orientSeed);
	}

	/** Reports the problems of a value on its owner. */
	@FunctionalInterface
	public interface IGetErrors<T>
	{
		void getErrors(MerlinData md, IMerlinObj owner, T value, Consumer<? super SimError> errors);
	}

	/**
	 * A profile property. Written to a stream as its key, and read back as the registered property
	 * (see OccProfile.SerializedProp), so that properties keep their identity.
	 */
	public abstract static class Prop<OccT, ProfT> extends DisplayProp<ProfT> implements IProfileProp<OccT, ProfT>, Serializable
	{
		private static final long serialVersionUID = 1L;

		public final Group group;
		/** Whether the value changes the occupant's body (so its location must be checked again). */
		public final boolean geometric;
		/** The key of the matching property of the simulator (the prop's own key unless attrSimKey changed it). */
		public final Object simKey;
		private final IDisplayProp.ValEditorSupplier<ProfT> d_valEditor;
		private final IGetErrors<ProfT> d_getErrors;

		protected Prop(Group group, Object key, Object simKey, Class<? super ProfT> type, ProfT defVal, boolean geometric, String name, String desc,
				IFormatValue<Object, ? super ProfT> formatter, IDisplayProp.ValEditorSupplier<ProfT> valEditor, IGetErrors<ProfT> getErrors,
				Set<Object> markers)
		{
			super(key, type, defVal, name, desc, markers, formatter);
			this.group = group;
			this.geometric = geometric;
			this.simKey = simKey != null ? simKey : key;
			d_valEditor = valEditor;
			d_getErrors = getErrors;
		}

		@Override
		public Object getKey()
		{
			return key;
		}

		@Override
		public Object getSimKey()
		{
			return simKey;
		}

		@Override
		public String getGroupDisplayName()
		{
			return group == null ? "" : group.displayStr;
		}

		@Override
		public String getHtmlDescr()
		{
			String d = desc == null ? "" : desc.replace("\n", "<br>");
			return d.startsWith("<html>") ? d : "<html>" + d;
		}

		@Override
		public IDisplayProp.ValEditorSupplier<ProfT> getValEditorSupplier()
		{
			return d_valEditor != null ? d_valEditor : super.getValEditorSupplier();
		}

		@Override
		public Optional<IValEditor<ProfT>> newValueEditor(Mediator md, boolean inline)
		{
			IDisplayProp.ValEditorSupplier<ProfT> sup = getValEditorSupplier();
			return sup == null ? Optional.empty() : Optional.ofNullable(sup.get(md, inline));
		}

		@Override
		public void getValueErrors(MerlinData md, IMerlinObj owner, ProfT value, Consumer<? super SimError> errors)
		{
			if (d_getErrors != null) d_getErrors.getErrors(md, owner, value, errors);
		}

		/** Not private: serialization calls a private one only for the class declaring it, not its subclasses. */
		protected Object writeReplace() throws ObjectStreamException
		{
			return new OccProfile.SerializedProp(key);
		}
	}

	/** A property whose occupants all take the profile's value. */
	public static class UnaryProp<T> extends Prop<T, T> implements IProfilePropUnary<T>
	{
		private static final long serialVersionUID = 1L;

		public UnaryProp(Group group, Object key, Object simKey, Class<? super T> type, T defVal, boolean geometric, String name, String desc,
				IFormatValue<Object, ? super T> formatter, IDisplayProp.ValEditorSupplier<T> valEditor, IGetErrors<T> getErrors,
				Set<Object> markers, Object comparisonEditor)
		{
			super(group, key, simKey, type, defVal, geometric, name, desc, formatter, valEditor, getErrors, markers);
		}

		@Override
		public T toOccValue(OccProfile profile, T value, long profileSeed, long orientSeed)
		{
			return value;
		}

		@Override
		public T toProfileValue(T value)
		{
			return value;
		}
	}

	/** A property whose profile value is a distribution sampled per occupant. */
	public static class DistProp<SampleT, DistT> extends Prop<SampleT, DistT> implements IProfilePropDist<SampleT, DistT>
	{
		private static final long serialVersionUID = 1L;

		/** XORed with the occupant's seed, so each property draws from its own stream. */
		public final long seed;
		private final Function<? super SampleT, ? extends DistT> d_valFromSample;
		private final ISampler<SampleT, DistT> d_sampler;
		private final IDisplayProp.ValEditorSupplier<SampleT> d_sampledValEditor;

		@SuppressWarnings("unchecked")
		protected DistProp(Group group, Object key, long seed, Class<? super DistT> distType, DistT defVal, boolean geometric, String name,
				String desc, IFormatValue<Object, ? super DistT> formatter,
				IGetErrors<DistT> getErrors, Set<Object> markers, Function<? super SampleT, ? extends DistT> valFromSample,
				Function<? super DistProp<SampleT, IDistributedVal<SampleT>>, ? extends ISampler<SampleT, DistT>> sampler,
				IDisplayProp.ValEditorSupplier<SampleT> sampledValEditor)
		{
			super(group, key, null, distType, defVal, geometric, name, desc, formatter, null, getErrors, markers);
			this.seed = seed;
			d_valFromSample = valFromSample;
			d_sampler = sampler == null ? null : sampler.apply((DistProp<SampleT, IDistributedVal<SampleT>>) (DistProp<?, ?>) this);
			d_sampledValEditor = sampledValEditor;
		}

		@Override
		public long getSeed()
		{
			return seed;
		}

		/** The occupant's sample; a distribution without a sampler is sampled with the occupant's profile seed. */
		@SuppressWarnings("unchecked")
		@Override
		public SampleT toOccValue(OccProfile profile, DistT value, long profileSeed, long orientSeed)
		{
			if (d_sampler != null) return d_sampler.sample(profile, value, profileSeed, orientSeed);
			return ((IDistributedVal<SampleT>) value).getValue(new java.util.Random(profileSeed ^ seed));
		}

		@Override
		public DistT toProfileValue(SampleT value)
		{
			return d_valFromSample.apply(value);
		}

		@Override
		public IDisplayProp.ValEditorSupplier<SampleT> getSampledValEditor()
		{
			return d_sampledValEditor;
		}
	}

	/** A profile property holding a function of one variable (e.g. a speed-density function). */
	public static class ProfileFunction1dProp extends UnaryProp<IFunction1d>
	{
		private static final long serialVersionUID = 1L;

		/** The function property it is made from, which describes its axes. */
		public final transient Function1dProp fprop;

		public ProfileFunction1dProp(Group group, Function1dProp fprop)
		{
			super(group, fprop.key, null, IFunction1d.class, fprop.defVal, false, fprop.getDisplayName(), fprop.getDisplayDesc(),
					(src, f) -> f == null ? "" : f.format(MerlinUtil.getDisplayUnitSupplier()), null, null,
					(Set<Object>) fprop.streamMarkers().collect(java.util.stream.Collectors.toSet()), null);
			this.fprop = fprop;
		}

		/**
		 * The property of the same key holding a function that may depend on the profile (by
		 * default the function for level terrain).
		 */
		public ProfileFunctionProp toProfileFunctionProp()
		{
			return new ProfileFunctionProp(group, fprop, defVal);
		}
	}

	/** A profile property holding a function that may depend on the profile (see OccProfile.IProfileFunction). */
	public static class ProfileFunctionProp extends UnaryProp<OccProfile.IProfileFunction>
	{
		private static final long serialVersionUID = 1L;

		public final transient Function1dProp fprop;

		ProfileFunctionProp(Group group, Function1dProp fprop, IFunction1d defFunction)
		{
			super(group, fprop.key, null, OccProfile.IProfileFunction.class,
					defFunction == null ? OccProfile.FromLevelFundamental.INSTANCE : new OccProfile.ConstProfileFunction(defFunction),
					false, fprop.getDisplayName(), fprop.getDisplayDesc(), (src, f) -> f == null ? "" : f.format(), null, null,
					(Set<Object>) fprop.streamMarkers().collect(java.util.stream.Collectors.toSet()), null);
			this.fprop = fprop;
		}
	}

	/** The builder of unary properties. */
	public static class UnaryPropBuilder<T> extends TeciDisplayProps.TBuilder<T, UnaryProp<T>, UnaryPropBuilder<T>>
	{
		private final Group d_group;
		private boolean d_geometric;
		private Object d_simKey;

		protected UnaryPropBuilder(Group group, Object key, Class<? super T> type, T defVal, String name, String desc)
		{
			super(key, type, defVal, name, desc);
			d_group = group;
		}

		@Override
		public UnaryPropBuilder<T> attrMarkGeometric()
		{
			d_geometric = true;
			return super.attrMarkGeometric();
		}

		/** The key of the matching property of the simulator. */
		public UnaryPropBuilder<T> attrSimKey(Object simKey)
		{
			d_simKey = simKey;
			return self();
		}

		/** The editor of the value (editors built for a raw type are accepted too). */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public UnaryPropBuilder<T> attrValEditor(IDisplayProp.ValEditorSupplier editor)
		{
			return super.attrValEditor(editor);
		}

		@Override
		protected UnaryProp<T> newProp()
		{
			return new UnaryProp<>(d_group, d_key, d_simKey, d_type, d_defVal, d_geometric, d_name, d_desc, d_formatter, null, null,
					d_markers, null);
		}
	}

	/** The builder of distributed properties. */
	public static class DistPropBuilder<SampleT, DistT> extends TeciDisplayProps.TBuilder<DistT, DistProp<SampleT, DistT>, DistPropBuilder<SampleT, DistT>>
	{
		private final Group d_group;
		private final long d_seed;
		private boolean d_geometric;
		private IGetErrors<DistT> d_getErrors;
		private Function<? super SampleT, ? extends DistT> d_valFromSample;
		private Function<? super DistProp<SampleT, IDistributedVal<SampleT>>, ? extends ISampler<SampleT, DistT>> d_sampler;
		private IDisplayProp.ValEditorSupplier<SampleT> d_sampledValEditor;

		protected DistPropBuilder(Group group, Object key, long seed, Class<? super DistT> distType, DistT defVal, String name, String desc)
		{
			super(key, distType, defVal, name, desc);
			d_group = group;
			d_seed = seed;
		}

		@Override
		public DistPropBuilder<SampleT, DistT> attrMarkGeometric()
		{
			d_geometric = true;
			return super.attrMarkGeometric();
		}

		public DistPropBuilder<SampleT, DistT> attrGetErrors(IGetErrors<DistT> getErrors)
		{
			d_getErrors = getErrors;
			return self();
		}

		/** How a single sample becomes a profile value (a distribution giving always that sample). */
		public DistPropBuilder<SampleT, DistT> attrValFromSample(Function<? super SampleT, ? extends DistT> valFromSample)
		{
			d_valFromSample = valFromSample;
			return self();
		}

		/** How an occupant's sample is drawn; the function gets the property being built. */
		public DistPropBuilder<SampleT, DistT> attrSampleVal(
				Function<? super DistProp<SampleT, IDistributedVal<SampleT>>, ? extends ISampler<SampleT, DistT>> sampler)
		{
			d_sampler = sampler;
			return self();
		}

		/** The editor of an occupant's own (sampled) value. */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public DistPropBuilder<SampleT, DistT> attrSampledValEditor(IDisplayProp.ValEditorSupplier editor)
		{
			d_sampledValEditor = editor;
			return self();
		}

		/** The editor of the distribution (editors built for a raw type are accepted too). */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public DistPropBuilder<SampleT, DistT> attrValEditor(IDisplayProp.ValEditorSupplier editor)
		{
			return super.attrValEditor(editor);
		}

		@Override
		protected DistProp<SampleT, DistT> newProp()
		{
			return new DistProp<>(d_group, d_key, d_seed, d_type, d_defVal, d_geometric, d_name, d_desc, d_formatter,
					d_getErrors, d_markers, d_valFromSample, d_sampler, d_sampledValEditor);
		}
	}

	public static <T> UnaryPropBuilder<T> buildUnaryProp(Group group, String key, Class<? super T> type, T defVal, String name, String desc)
	{
		return new UnaryPropBuilder<>(group, key, type, defVal, name, desc);
	}

	public static <SampleT, DistT> DistPropBuilder<SampleT, DistT> buildDistProp(Group group, String key, long seed, Class<? super DistT> distType,
			Class<? super SampleT> sampleType, DistT defVal, String name, String desc)
	{
		return new DistPropBuilder<>(group, key, seed, distType, defVal, name, desc);
	}
}
