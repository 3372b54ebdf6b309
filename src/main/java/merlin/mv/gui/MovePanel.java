package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.MoveManip;

import thunderheadeng.gui.guiLabel;

/**
 * The panel of the Copy/Move tool: the mode, the points moved from and to, and its buttons.
 */
public class MovePanel extends ATransformPanel<MoveManip>
{
	private static final long serialVersionUID = 1L;

	public MovePanel(MerlinData data)
	{
		super(data, 1000);
		addSection(new guiLabel(Intl.intl("From:")));
		addSection(new TransformPointPanel(0));
		addSection(new guiLabel(Intl.intl("To:")));
		addSection(new TransformPointPanel(1));
		addCompletionPanel();
	}

	@Override
	protected String getXformName()
	{
		return Intl.intl("Move");
	}
}
