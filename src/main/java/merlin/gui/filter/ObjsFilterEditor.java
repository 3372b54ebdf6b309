/*
 * Wraps an ObjsFilterEditorComponents as a value editor of an object filter. The components lay
 * themselves into this panel's grid, and each change they report makes the editor re-read its
 * value. Loading, saving and validation pass to them.
 */
package merlin.gui.filter;

import merlin.data.ObjsFilter;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

/** Editor of a filter of objects, made of the filter's editor components. */
public class ObjsFilterEditor<T> extends AValEditor<ObjsFilter<T>> {
	private static final long serialVersionUID = 1L;

	private final ObjsFilterEditorComponents<T> d_comps;

	@SuppressWarnings("unchecked")
	public ObjsFilterEditor(ObjsFilterEditorComponents<T> comps) {
		// A generic class literal cannot be written, so ObjsFilter.class is cast through Class<?>.
		super((Class<ObjsFilter<T>>)(Class<?>)ObjsFilter.class);
		d_comps = comps;
		GridBagHelper gb = new GridBagHelper(this);
		comps.addToLayout(gb);
		comps.addChangeListener(this::updateValue);
	}

	@Override
	protected void loadValue(ObjsFilter<T> value) {
		d_comps.setValue(value);
	}

	@Override
	protected ObjsFilter<T> saveValue(Mediator mediator) {
		// The mediator is passed on, so a list entry is committed when one is given and only read
		// when it is null.
		return d_comps.getValue(mediator);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// This editor is passed as the parent for any warning shown.
		return d_comps.validateData(this, showWarn, allowModify);
	}
}
