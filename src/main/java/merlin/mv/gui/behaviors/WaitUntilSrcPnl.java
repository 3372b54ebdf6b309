package merlin.mv.gui.behaviors;

import java.awt.BorderLayout;

import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

/**
 * Edits the time a Wait Until action waits for: a simulation time.
 */
public class WaitUntilSrcPnl extends AValEditor<IWaitUntilSrc>
{
	private static final long serialVersionUID = 1L;

	private final MerlinUDF d_time = registerEd(new MerlinUDF(1));

	/**
	 * @param desc describes the time (the field's tool tip)
	 */
	public WaitUntilSrcPnl(String desc)
	{
		super(IWaitUntilSrc.class);
		setLayout(new BorderLayout());
		d_time.setToolTipText(desc);
		add(d_time, BorderLayout.CENTER);
	}

	@Override
	protected void loadValue(IWaitUntilSrc value)
	{
		if (value instanceof WaitUntil.TimeSrc src)
			d_time.setValue(src.time);
	}

	@Override
	protected IWaitUntilSrc saveValue(Mediator mediator)
	{
		UnitDouble time = d_time.getValue();
		return time == null ? null : new WaitUntil.TimeSrc(time);
	}
}
