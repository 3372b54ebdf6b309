package merlin.actions;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An on/off operation, shown as a check box. Running it applies the current state to the model
 * through work.
 */
public abstract class AMerlinBoolAction extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	protected AMerlinBoolAction(String name, boolean selected)
	{
		super(name);
		setSelected(selected);
	}

	public void setSelected(boolean selected)
	{
		putValue(SELECTED_KEY, selected);
	}

	public boolean isSelected()
	{
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		work(md, isSelected());
	}

	protected abstract void work(MerlinData md, boolean selected);
}
