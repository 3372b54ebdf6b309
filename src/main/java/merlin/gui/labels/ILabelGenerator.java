package merlin.gui.labels;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

import merlin.data.IMerlinObj;
import merlin.gui.guiUtil;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.Pair;

/**
 * Makes the labels, check boxes and combo boxes of the property editors. Each shows whether the
 * active scenario customizes the properties it stands for on the objects edited, and lets the
 * user customize them (or stop).
 */
public interface ILabelGenerator {
	/** The objects edited. */
	Collection<? extends IMerlinObj> getSelection();

	/** Whether the active scenario customizes the properties: null when only some objects. */
	Boolean getState(Collection<Object> props);

	/** Makes the active scenario customize the properties on the objects, or stop. */
	void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized);

	/** The label of the property: its name, with its description as tooltip. */
	default WrappedComp<guiLabel> lbl(IDisplayProp<?> prop) {
		return lbl(prop, prop.getDisplayName() + ":", guiUtil.encodeToHtmlLabel(prop.getDisplayDesc()));
	}

	default WrappedComp<guiLabel> lbl(Object prop, String text, String tooltip) {
		return lbl(text, tooltip, Set.of(prop));
	}

	/** A label that stands for several properties. */
	default WrappedComp<guiLabel> lbl(String text, String tooltip, Set<Object> props) {
		return new ScenarioComp<>(guiUtil.lbl(text, tooltip), this, props);
	}

	/** A check box of the boolean property, named after it. */
	default WrappedComp<guiMultiStateCheckBox> checkbox(IDisplayProp<?> prop) {
		return checkbox(prop, false);
	}

	/**
	 * A check box named after the property; asPropLabel when it labels the property's editor
	 * (it then ends with a colon) rather than edits the property itself.
	 */
	default WrappedComp<guiMultiStateCheckBox> checkbox(IDisplayProp<?> prop, boolean asPropLabel) {
		return checkbox(prop, prop.getDisplayName() + (asPropLabel ? ":" : ""), guiUtil.encodeToHtmlLabel(prop.getDisplayDesc()));
	}

	default WrappedComp<guiMultiStateCheckBox> checkbox(Object prop, String text, String tooltip) {
		guiMultiStateCheckBox cb = new guiMultiStateCheckBox(text);
		cb.setToolTipText(tooltip);
		return new ScenarioComp<>(cb, this, Set.of(prop));
	}

	/** A combo box of the items, shown as the formatter says, that stands for the properties. */
	default <T> WrappedComp<guiComboBox<T>> combo(Function<T, Pair<String, String>> formatter, Collection<T> items, Set<Object> props) {
		@SuppressWarnings("unchecked")
		T[] values = (T[])items.toArray();
		return new ScenarioComp<>(guiUtil.newCombo(formatter, values), this, props);
	}
}
