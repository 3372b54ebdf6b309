/*
 * Replacement for the maker's library, written from the project's calls: factories of the editors
 * that compare property values when searching for objects. Each editor offers a choice of
 * comparisons and the operand to compare with, and gives the test of the chosen comparison.
 */
package thunderheadeng.gui.framework.property;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jscience.physics.units.Unit;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.value.IVariant;

public class PropComparisonsFramework<D, O>
{
	/** The objects that a model offers for a reference. */
	@FunctionalInterface
	public interface ObjSrcSupplier<D, RefT>
	{
		ObjSource<RefT> get(D md);
	}

//----------------------------------------
// Simple values

	public IPropComparisonEditorSupplier<D, O, Boolean> booleanTrueFalse()
	{
		return booleanTrueFalse(false);
	}

	/** Compares with true or false; inverted shows the two the other way round. */
	public IPropComparisonEditorSupplier<D, O, Boolean> booleanTrueFalse(boolean inverted)
	{
		return inverted ? booleanChoice(Intl.intl("is false"), Intl.intl("is true"), false)
			: booleanChoice(Intl.intl("is true"), Intl.intl("is false"), true);
	}

	public IPropComparisonEditorSupplier<D, O, Boolean> booleanYesNo()
	{
		return booleanChoice(Intl.intl("is yes"), Intl.intl("is no"), true);
	}

	public IPropComparisonEditorSupplier<D, O, Boolean> booleanCustom(String trueText, String falseText)
	{
		return booleanChoice(trueText, falseText, true);
	}

	private IPropComparisonEditorSupplier<D, O, Boolean> booleanChoice(String firstText, String secondText, boolean firstVal)
	{
		return (parent, md) -> new Ed<O, Boolean>(null,
			new Op<>(firstText, () -> v -> Objects.equals(v, firstVal)),
			new Op<>(secondText, () -> v -> Objects.equals(v, !firstVal)));
	}

	public IPropComparisonEditorSupplier<D, O, Integer> integer()
	{
		return (parent, md) -> numeric(v -> v.doubleValue(), null, new JTextField(8));
	}

	public IPropComparisonEditorSupplier<D, O, Double> dbl()
	{
		return (parent, md) -> numeric(v -> v, null, new JTextField(8));
	}

	public IPropComparisonEditorSupplier<D, O, String> string()
	{
		return (parent, md) -> {
			JTextField field = new JTextField(12);
			Supplier<String> text = () -> field.getText().trim().toLowerCase();
			return new Ed<O, String>(field,
				new Op<>(Intl.intl("contains"), () -> {
					String t = text.get();
					return v -> v != null && v.toLowerCase().contains(t);
				}),
				new Op<>(Intl.intl("is"), () -> {
					String t = text.get();
					return v -> v != null && v.toLowerCase().equals(t);
				}),
				new Op<>(Intl.intl("starts with"), () -> {
					String t = text.get();
					return v -> v != null && v.toLowerCase().startsWith(t);
				}));
		};
	}

	/** Compares with a chosen colour; with allowNull, also tests for no colour. */
	public IPropComparisonEditorSupplier<D, O, Color> color(boolean allowNull)
	{
		return (parent, md) -> {
			Color[] chosen = { Color.WHITE };
			JButton btn = new JButton(" ");
			btn.setBackground(chosen[0]);
			btn.addActionListener(e -> {
				Color c = JColorChooser.showDialog(btn, Intl.intl("Color"), chosen[0]);
				if (c != null)
					btn.setBackground(chosen[0] = c);
			});
			List<Op<Color>> ops = isOrIsNot(() -> chosen[0]);
			if (allowNull)
				ops.add(new Op<>(Intl.intl("is undefined"), () -> Objects::isNull));
			return new Ed<>(btn, ops);
		};
	}

	/** Compares with one of the given values. */
	@SafeVarargs
	public final <E> IPropComparisonEditorSupplier<D, O, E> options(E... values)
	{
		return (parent, md) -> {
			guiComboBox<E> combo = new guiComboBox<>(values);
			return new Ed<O, E>(combo, isOrIsNot(combo::getSelectedItem));
		};
	}

	/** Equal to the operand, and not equal to it. */
	private static <V> List<Op<V>> isOrIsNot(Supplier<?> operand)
	{
		List<Op<V>> ops = new ArrayList<>();
		ops.add(new Op<>(Intl.intl("is"), () -> {
			Object sel = operand.get();
			return v -> Objects.equals(v, sel);
		}));
		ops.add(new Op<>(Intl.intl("is not"), () -> {
			Object sel = operand.get();
			return v -> !Objects.equals(v, sel);
		}));
		return ops;
	}

	/** Compares with a number in the unit that the source gives. */
	public IPropComparisonEditorSupplier<D, O, UnitDouble> unitdouble(Supplier<? extends IUnitSrc> unitSrc)
	{
		return (parent, md) -> numeric(v -> v.getValue(unitSrc.get().getUnit()), unitSrc, new JTextField(8));
	}

	/** Compares one coordinate of a point with a number in the unit that the source gives. */
	public IPropComparisonEditorSupplier<D, O, UnitPoint3D> unitPoint3D(Supplier<? extends IUnitSrc> unitSrc)
	{
		return (parent, md) -> {
			guiComboBox<String> axis = new guiComboBox<>(new String[] { "X", "Y", "Z" });
			return numeric(v -> {
				javax.vecmath.Point3d p = v.getPoint3dValue(unitSrc.get().getUnit());
				return switch (axis.getSelectedIndex()) { case 0 -> p.x; case 1 -> p.y; default -> p.z; };
			}, unitSrc, new JTextField(8), axis);
		};
	}

	/** Compares a statistic (minimum, mean or maximum) of a curve with a number. */
	public IPropComparisonEditorSupplier<D, O, IDistributedVal<UnitDouble>> curve(Supplier<? extends IUnitSrc> unitSrc)
	{
		return distributedValue(unitSrc);
	}

	/** Compares a statistic (minimum, mean or maximum) of a distributed value with a number. */
	public IPropComparisonEditorSupplier<D, O, IDistributedVal<UnitDouble>> distributedValue(Supplier<? extends IUnitSrc> unitSrc)
	{
		return (parent, md) -> {
			guiComboBox<String> stat = new guiComboBox<>(new String[] { Intl.intl("Minimum"), Intl.intl("Mean"), Intl.intl("Maximum") });
			return numeric(v -> {
				if (!(v instanceof ICurve c))
					return Double.NaN;
				UnitDouble ud = switch (stat.getSelectedIndex()) { case 0 -> c.getMin(); case 1 -> c.getAvg(); default -> c.getMax(); };
				return ud.getValue(unitSrc.get().getUnit());
			}, unitSrc, new JTextField(8), stat);
		};
	}

	/** Compares the initial value of a variant with a number. */
	public IPropComparisonEditorSupplier<D, O, IVariant<UnitDouble>> udVariant(Supplier<? extends IUnitSrc> unitSrc)
	{
		return (parent, md) -> numeric(v -> v.getInitialValue().getValue(unitSrc.get().getUnit()), unitSrc, new JTextField(8));
	}

//----------------------------------------
// Object references

	/** Compares a reference with one chosen object, or with a chosen set of objects. */
	public <RefT> IPropComparisonEditorSupplier<D, O, RefT> singleObj(ObjSrcSupplier<D, RefT> source,
		Function<D, ? extends IValEditor<RefT>> single, Function<D, ? extends IValEditor<Set<RefT>>> multi, RefT nullOption)
	{
		return (parent, md) -> {
			IValEditor<RefT> one = single.apply(md);
			IValEditor<Set<RefT>> many = multi.apply(md);
			guiPanel operands = new guiPanel();
			GridBagHelper gb = new GridBagHelper(operands);
			gb.add(one.getComponent(), many.getComponent());
			gb.finalizeRows();
			return new Ed<O, RefT>(operands, List.of(
				new Op<>(Intl.intl("is"), () -> {
					RefT sel = one.getValue();
					return v -> v == sel || v == null && sel == nullOption;
				}),
				new Op<>(Intl.intl("is one of"), () -> {
					Set<RefT> sel = many.getValue();
					return v -> sel != null && sel.contains(v);
				})), one, many);
		};
	}

	/** Compares a set of references with a chosen set of objects. */
	public <RefT> IPropComparisonEditorSupplier<D, O, Collection<? extends RefT>> multiObj(ObjSrcSupplier<D, RefT> source,
		Function<D, ? extends IValEditor<Set<RefT>>> multi)
	{
		return (parent, md) -> {
			IValEditor<Set<RefT>> many = multi.apply(md);
			return new Ed<O, Collection<? extends RefT>>(many.getComponent(), List.of(
				new Op<>(Intl.intl("contains any of"), () -> {
					Set<RefT> sel = many.getValue();
					return v -> v != null && v.stream().anyMatch(sel::contains);
				}),
				new Op<>(Intl.intl("contains all of"), () -> {
					Set<RefT> sel = many.getValue();
					return v -> v != null && v.containsAll(sel);
				}),
				new Op<>(Intl.intl("contains none of"), () -> {
					Set<RefT> sel = many.getValue();
					return v -> v == null || v.stream().noneMatch(sel::contains);
				}),
				new Op<>(Intl.intl("is exactly"), () -> {
					Set<RefT> sel = many.getValue();
					return v -> v != null && v.size() == sel.size() && sel.containsAll(v);
				})), many);
		};
	}

	/** Compares a distribution of references with a chosen object: whether it can be drawn. */
	public <RefT> IPropComparisonEditorSupplier<D, O, IUrn<RefT>> objUrn(Function<D, ? extends IValEditor<RefT>> single,
		Supplier<? extends IUnitSrc> percentUnit)
	{
		return (parent, md) -> {
			IValEditor<RefT> one = single.apply(md);
			return new Ed<O, IUrn<RefT>>(one.getComponent(), List.of(
				new Op<>(Intl.intl("includes"), () -> {
					RefT sel = one.getValue();
					return v -> v != null && v.getWeights().getOrDefault(sel, 0.0) > 0;
				}),
				new Op<>(Intl.intl("excludes"), () -> {
					RefT sel = one.getValue();
					return v -> v == null || v.getWeights().getOrDefault(sel, 0.0) <= 0;
				})), one);
		};
	}

	/** Compares values converted by the function with the given editor. */
	public <V, W> IPropComparisonEditorSupplier<D, O, V> convert(Function<? super V, ? extends W> convert,
		IPropComparisonEditorSupplier<D, ?, W> editor)
	{
		return (parent, md) -> {
			ISimplePropComparisonEd<?, W> base = editor.get(parent, md);
			return new ISimplePropComparisonEd<O, V>()
			{
				@Override
				public guiPanel getUi()
				{
					return base.getUi();
				}

				@Override
				public Predicate<? super V> getSimplePredicate()
				{
					Predicate<? super W> test = base.getSimplePredicate();
					return v -> test.test(convert.apply(v));
				}

				@Override
				public void update(Events events)
				{
					base.update(events);
				}
			};
		};
	}

//----------------------------------------

	/**
	 * Comparisons of the number that the function takes from a value (in the unit of the source,
	 * if any) with the number typed in; the leading components (which choose what the function
	 * takes) are shown before the field.
	 */
	private static <O, V> Ed<O, V> numeric(ToDoubleFunction<? super V> toNumber, Supplier<? extends IUnitSrc> unitSrc, JTextField field,
		JComponent... leading)
	{
		List<Op<V>> ops = new ArrayList<>();
		String[] names = { "=", "\u2260", "<", "\u2264", ">", "\u2265" };
		for (int i = 0; i < names.length; i++)
		{
			int op = i;
			ops.add(new Op<>(names[i], () -> {
				double x = parse(field.getText(), unitSrc == null ? Unit.ONE : unitSrc.get().getUnit());
				return v -> {
					double d = v == null ? Double.NaN : toNumber.applyAsDouble(v);
					if (Double.isNaN(d) || Double.isNaN(x))
						return false;
					boolean eq = Math.abs(d - x) <= 1e-9 * Math.max(1, Math.abs(x));
					return switch (op)
					{
						case 0 -> eq;
						case 1 -> !eq;
						case 2 -> d < x && !eq;
						case 3 -> d < x || eq;
						case 4 -> d > x && !eq;
						default -> d > x || eq;
					};
				};
			}));
		}
		JComponent operand = field;
		if (leading.length > 0)
		{
			guiPanel panel = new guiPanel();
			GridBagHelper gb = new GridBagHelper(panel);
			gb.add((Object[])leading);
			gb.add(field);
			gb.finalizeRows();
			operand = panel;
		}
		return new Ed<>(operand, ops);
	}

	/** The number typed, in the unit (as a value field reads it), or NaN. */
	private static double parse(String text, Unit unit)
	{
		try
		{
			return ValueFields.parseIn(text, unit);
		}
		catch (IllegalArgumentException e)
		{
			return Double.NaN;
		}
	}

	/** A comparison: its name, and the test it makes from the operand as it is now. */
	private record Op<V>(String name, Supplier<Predicate<? super V>> test)
	{
		@Override
		public String toString()
		{
			return name;
		}
	}

	/** An editor of a choice of comparisons and an operand. */
	private static class Ed<O, V> extends guiPanel implements ISimplePropComparisonEd<O, V>
	{
		private static final long serialVersionUID = 1L;

		private final guiComboBox<Op<V>> d_ops;
		private final Object[] d_observers;

		@SafeVarargs
		Ed(JComponent operand, Op<V>... ops)
		{
			this(operand, List.of(ops));
		}

		@SuppressWarnings("unchecked")
		Ed(JComponent operand, List<Op<V>> ops, Object... observers)
		{
			d_ops = new guiComboBox<>(ops.toArray(new Op[0]));
			d_observers = observers;
			GridBagHelper gb = new GridBagHelper(this);
			if (operand == null)
				gb.add(d_ops);
			else
				gb.add(d_ops, operand);
			gb.finalizeRows();
		}

		@Override
		public guiPanel getUi()
		{
			return this;
		}

		@Override
		@SuppressWarnings("unchecked")
		public Predicate<? super V> getSimplePredicate()
		{
			Op<V> op = (Op<V>)d_ops.getSelectedItem();
			return op == null ? Predicates.alwaysFalse() : op.test().get();
		}

		@Override
		public void update(Events events)
		{
			for (Object obs : d_observers)
				if (obs instanceof IEventObserver o)
					o.update(events);
		}
	}
}
