package merlin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Stream;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.util.MerlinUtil;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Validation of a model: the SimErrors of each object, from the error generators its entry
 * point registers. Results are cached and recomputed only for the objects a change may affect:
 * the changed objects themselves, and all objects of a generator whose dirty test accepts the
 * batch of changes. Values shared by many checks are cached the same way.
 */
public class ErrorAnalysis
{
	/**
	 * The objects a generator checks.
	 */
	@FunctionalInterface
	public interface IObjectSource<T>
	{
		Stream<? extends T> getObjects(MerlinData md);
	}

	/**
	 * Whether a batch of changes may change the errors of a generator's objects.
	 */
	@FunctionalInterface
	public interface IIsDirtyPredicate<T>
	{
		boolean isDirty(Events events);
	}

	/**
	 * Hands the errors of an object to the consumer.
	 */
	@FunctionalInterface
	public interface IGenerateErrors<T>
	{
		void generate(MerlinData md, ErrorAnalysis analysis, T obj, Consumer<SimError> errors);
	}

	/**
	 * A check of objects of a type.
	 */
	public interface IErrorGenerator<T> extends IObjectSource<T>
	{
		boolean isDirty(Events events);

		void generate(MerlinData md, ErrorAnalysis analysis, T obj, Consumer<SimError> errors);
	}

	public static class ErrorGenerator<T> implements IErrorGenerator<T>
	{
		private final IObjectSource<? extends T> d_source;
		private final IIsDirtyPredicate<? super T> d_isDirty;
		private final IGenerateErrors<? super T> d_generate;

		public ErrorGenerator(IObjectSource<? extends T> source, IIsDirtyPredicate<? super T> isDirty, IGenerateErrors<? super T> generate)
		{
			d_source = source;
			d_isDirty = isDirty;
			d_generate = generate;
		}

		@Override
		public Stream<? extends T> getObjects(MerlinData md)
		{
			return d_source.getObjects(md);
		}

		@Override
		public boolean isDirty(Events events)
		{
			return d_isDirty.isDirty(events);
		}

		@Override
		public void generate(MerlinData md, ErrorAnalysis analysis, T obj, Consumer<SimError> errors)
		{
			d_generate.generate(md, analysis, obj, errors);
		}
	}

	private record Entry(List<SimError> errors, Collection<? extends IErrorGenerator<?>> generators) {}

	private record SharedValue(Object value, BiPredicate<MerlinData, Events> isDirty) {}

	private final MerlinData d_md;
	private final Map<IMerlinObj, Entry> d_errors = new IdentityHashMap<>();
	private final Map<String, SharedValue> d_shared = new HashMap<>();

	/**
	 * An analysis of the model that follows its changes. A lasting analysis (the program's)
	 * observes the model for as long as the model lives; a passing one only while it is in use.
	 */
	public ErrorAnalysis(MerlinData md, boolean lasting)
	{
		d_md = md;
		if (lasting)
		{
			md.getEvents().addObserver(this::update);
		}
		else
		{
			WeakReference<ErrorAnalysis> ref = new WeakReference<>(this);
			md.getEvents().addObserver(new IEventObserver()
			{
				@Override
				public void update(Events events)
				{
					ErrorAnalysis analysis = ref.get();
					if (analysis == null) md.getEvents().removeObserver(this);
					else analysis.update(events);
				}
			});
		}
	}

	private synchronized void update(Events events)
	{
		if (events.getEvents(MerlinData.class).hasChangedObjs(MerlinData.MODEL_LOADED, MerlinData.MODEL_RESET))
		{
			d_errors.clear();
			d_shared.clear();
			return;
		}
		d_shared.values().removeIf(v -> v.isDirty().test(d_md, events));

		Set<IErrorGenerator<?>> dirty = new LinkedHashSet<>();
		for (Entry entry : d_errors.values())
		{
			for (IErrorGenerator<?> gen : entry.generators())
			{
				if (!dirty.contains(gen) && gen.isDirty(events)) dirty.add(gen);
			}
		}
		for (IErrorGenerator<?> gen : dirty)
		{
			gen.getObjects(d_md).forEach(d_errors::remove);
		}
		d_errors.keySet().removeIf(events::isChanged);
		for (EventChannel<?> channel : events.getAffectedChannels(IMerlinObj.class))
		{
			d_errors.keySet().removeAll(channel.getRemovedObjs());
		}
	}

	/**
	 * The errors of the object.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public synchronized Collection<SimError> getErrors(IMerlinObj obj)
	{
		Entry entry = d_errors.get(obj);
		if (entry == null)
		{
			Collection<? extends IErrorGenerator<?>> gens = EntryPointFactory.get(obj).getErrorGenerators(d_md, obj);
			List<SimError> errors = new ArrayList<>();
			for (IErrorGenerator gen : gens)
			{
				gen.generate(d_md, this, obj, (Consumer<SimError>)errors::add);
			}
			entry = new Entry(errors, gens);
			d_errors.put(obj, entry);
		}
		return entry.errors();
	}

	/**
	 * The errors of every object of the model.
	 */
	public Stream<SimError> streamDeepErrors(MerlinData md)
	{
		return MerlinUtil.flatten(md.getChildren(), IMerlinObj.class).stream().flatMap(obj -> getErrors(obj).stream());
	}

	/**
	 * A value many checks use (e.g. which behaviors send occupants to refuges), computed once and
	 * kept until a batch of changes that isDirty accepts.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T getSharedValue(String key, BiFunction<MerlinData, String, T> getValue, BiPredicate<MerlinData, Events> isDirty)
	{
		SharedValue shared = d_shared.get(key);
		if (shared == null)
		{
			shared = new SharedValue(getValue.apply(d_md, key), isDirty);
			d_shared.put(key, shared);
		}
		return (T)shared.value();
	}
}
