/*
 * Replacement of the maker's library interface thunderheadeng.gui.value.IValEditor, written from
 * the project's calls.
 */
package thunderheadeng.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;

/**
 * Editor of a value of type T. A change the user makes is reported as a "value" property change
 * of the editor's component.
 */
public interface IValEditor<T> {
	/** Adds the editor's component(s) to the current row of the layout. */
	void add(GridBagHelper gb);

	/** Returns the value entered, made final for the domain (e.g. new tags created in it). */
	<M extends Mediator> T commit(M domain);

	/** Whether the component shows the value itself (by default it does); else formatNonLiveValue describes it. */
	default boolean isLive() {
		return true;
	}

	default String formatNonLiveValue() {
		return "";
	}

	JComponent getComponent();

	Class<T> getType();

	T getValue();

	void setValue(T value);

	void setEnabled(boolean enabled);

	default void addValueListener(PropertyChangeListener l) {
		getComponent().addPropertyChangeListener("value", l);
	}

	default void removeValueListener(PropertyChangeListener l) {
		getComponent().removePropertyChangeListener("value", l);
	}
}
