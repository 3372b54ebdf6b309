/*
 * Models when an aware occupant considers a trigger: either the shared Auto value or a Delay
 * holding a distribution, each turned into the simulator's decision time by toSim. newEditor
 * combines a fixed editor for Auto and a DelayEditor for Delay in one MultiValEditor, which
 * matches values by type and converts between them when the user switches. Switching from Auto to
 * Delay starts with a constant zero-second delay.
 */
package merlin.data.egress.scripting.attractors;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import inferno.data2.AttractorSim;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.stat.VerboseCurveEditor;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.FixedValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MultiValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * When an occupant that became aware of a trigger considers it: decided by the simulator
 * (Auto) or after a delay drawn from a distribution.
 */
public interface IAttractorTime extends Serializable
{
	/** The simulator's form of the decision time. */
	AttractorSim.IDecisionTime toSim();

	/** The simulator decides. */
	public static final class Auto implements IAttractorTime
	{
		private static final long serialVersionUID = 1L;

		public static final Auto INSTANCE = new Auto();

		private Auto() {}

		@Override
		public AttractorSim.IDecisionTime toSim()
		{
			return AttractorSim.IDecisionTime.AUTO;
		}

		/**
		 * Deserialization returns the single shared instance, so every Auto in memory is INSTANCE
		 * and identity comparisons hold.
		 */
		private Object readResolve() throws ObjectStreamException
		{
			return INSTANCE;
		}

		@Override
		public String toString()
		{
			return Intl.intl("Auto");
		}
	}

	/** After a delay. */
	public static final class Delay implements IAttractorTime
	{
		private static final long serialVersionUID = 1L;

		public final IDistributedVal<UnitDouble> delay;

		public Delay(IDistributedVal<UnitDouble> delay)
		{
			this.delay = delay;
		}

		@Override
		public AttractorSim.IDecisionTime toSim()
		{
			return new AttractorSim.IDecisionTime.Delay(delay);
		}

		@Override
		public boolean equals(Object obj)
		{
			// Two delays are equal when their distributions are equal, null included; hashCode
			// uses the same field, so the two stay consistent.
			return obj == this || (obj instanceof Delay && Objects.equals(((Delay) obj).delay, delay));
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(delay);
		}

		@Override
		public String toString()
		{
			return String.format(Intl.intl("Delay %s"), delay);
		}
	}

	/** An editor choosing between Auto and a delay. */
	public static IValEditor<IAttractorTime> newEditor(MerlinData md, boolean inline)
	{
		// Each entry gives a label, a tooltip, an editor, a test for the values it owns, an
		// availability check that is always true and a converter. The Delay converter keeps an
		// existing Delay and otherwise builds one of constant 0 s.
		List<MultiValEditor.Entry<IAttractorTime, ? extends IAttractorTime>> entries = List.of(
				new MultiValEditor.Entry<IAttractorTime, Auto>(Intl.intl("Auto"), Intl.intl("The simulator decides when the occupant considers the trigger."),
						new FixedValEditor<>(Auto.class, Auto.INSTANCE), t -> t instanceof Auto, () -> true, t -> Auto.INSTANCE),
				new MultiValEditor.Entry<IAttractorTime, Delay>(Intl.intl("Delay"), Intl.intl("The occupant considers the trigger after a delay."),
						new DelayEditor(inline), t -> t instanceof Delay,
						() -> true, t -> t instanceof Delay ? (Delay) t : new Delay(new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND)))));
		return new MultiValEditor<>(IAttractorTime.class, entries, inline);
	}

	/** Edits the delay distribution of a Delay. */
	static class DelayEditor extends AValEditor<Delay>
	{
		private static final long serialVersionUID = 1L;

		private final IValEditor<ICurve> d_curve;

		DelayEditor(boolean inline)
		{
			super(Delay.class);
			d_curve = registerEd(new VerboseCurveEditor(1, inline));
			add(d_curve.getComponent());
		}

		@Override
		protected void loadValue(Delay value)
		{
			// A delay that is not an ICurve, or is null, is shown as a constant 0 s curve, because
			// the curve editor only takes curves.
			d_curve.setValue(value.delay instanceof ICurve ? (ICurve) value.delay : new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND)));
		}

		@Override
		protected Delay saveValue(Mediator mediator)
		{
			ICurve curve = d_curve.getValue();
			// An empty curve editor yields null rather than a Delay.
			return curve == null ? null : new Delay(curve);
		}
	}
}
