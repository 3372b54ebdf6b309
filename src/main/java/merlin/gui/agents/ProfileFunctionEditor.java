/*
 * Wraps a given function editor as an editor of ConstProfileFunction. The inner editor's component
 * fills this panel, and loading passes the wrapped function to it. Saving wraps the inner editor's
 * function again, or yields null when it has none.
 */
package merlin.gui.agents;

import java.awt.BorderLayout;

import merlin.data.egress.agents.OccProfile.ConstProfileFunction;
import merlin.data.value.IFunction1d;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;

/** Editor of a profile function given as a fixed function, through an editor of that function. */
public class ProfileFunctionEditor extends AValEditor<ConstProfileFunction> {
	private static final long serialVersionUID = 1L;

	private final IValEditor<IFunction1d> d_editor;

	@SuppressWarnings("unchecked")
	public ProfileFunctionEditor(IValEditor<? extends IFunction1d> editor) {
		super(ConstProfileFunction.class);
		// The cast widens the wildcard type so a plain IFunction1d can be passed to setValue.
		d_editor = (IValEditor<IFunction1d>)registerEd(editor);
		setLayout(new BorderLayout());
		add(editor.getComponent(), BorderLayout.CENTER);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The inner editor follows this editor's enabled state.
		d_editor.setEnabled(enabled);
	}

	@Override
	protected void loadValue(ConstProfileFunction value) {
		d_editor.setValue(value.function);
	}

	@Override
	protected ConstProfileFunction saveValue(Mediator mediator) {
		// With a mediator the inner editor's entry is committed; without one it is only read.
		IFunction1d f = (mediator != null) ? d_editor.commit(mediator) : d_editor.getValue();
		return (f != null) ? new ConstProfileFunction(f) : null;
	}
}
