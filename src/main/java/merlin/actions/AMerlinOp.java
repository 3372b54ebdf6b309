package merlin.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Base of the program's operations. It is also an Action (enabled state, name) and, when
 * performed directly, runs itself through UIHook.
 */
public abstract class AMerlinOp extends AbstractAction implements MerlinOp
{
	private static final long serialVersionUID = 1L;

	public AMerlinOp()
	{
	}

	protected AMerlinOp(String name)
	{
		super(name);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		UIHook.run(UIHook.getComponent(e), (String)getValue(NAME), this, 0);
	}
}
