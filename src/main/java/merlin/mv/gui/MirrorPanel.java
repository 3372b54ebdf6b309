package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.MirrorManip;

import thunderheadeng.gui.guiLabel;

/**
 * The panel of the Mirror tool: the mode, the two points of the mirror line, and its buttons.
 */
public class MirrorPanel extends ATransformPanel<MirrorManip>
{
	private static final long serialVersionUID = 1L;

	public MirrorPanel(MerlinData data)
	{
		super(data, 1);
		addSection(new guiLabel(Intl.intl("Mirror Line Start:")));
		addSection(new TransformPointPanel(0));
		addSection(new guiLabel(Intl.intl("Mirror Line End:")));
		addSection(new TransformPointPanel(1));
		addCompletionPanel();
	}

	@Override
	protected String getXformName()
	{
		return Intl.intl("Mirror");
	}
}
