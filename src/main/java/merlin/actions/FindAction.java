package merlin.actions;

import java.util.Collection;
import java.util.Locale;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

/**
 * Command that selects the objects of the model whose names contain the text the user gives
 * (without regard to case).
 */
public class FindAction extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new FindAction(), Intl.intl("&Find...,ctrl F,Select the objects whose names contain a text"));

	private String d_lastText = "";

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Object text = JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Find objects named:"), Intl.intl("Find"),
				JOptionPane.PLAIN_MESSAGE, null, null, d_lastText);
		if (text == null || text.toString().isEmpty())
			return;
		d_lastText = text.toString();
		Collection<IMerlinObj> found = find(md, d_lastText);
		ClearSelection.setSelection(md, Intl.intl("Find"), found);
		if (found.isEmpty())
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("No object is named like \"%s\"."), d_lastText),
					Intl.intl("Find"), JOptionPane.INFORMATION_MESSAGE);
	}

	/** The objects below the model's groups whose names contain the text, ignoring case. */
	static Collection<IMerlinObj> find(MerlinData md, String text)
	{
		String lower = text.toLowerCase(Locale.ROOT);
		Collection<? extends IMerlinObj> roots = md.getChildren();
		return MerlinUtil.flatten(roots, IMerlinObj.class,
				obj -> !roots.contains(obj) && MerlinUtil.getName(obj).toLowerCase(Locale.ROOT).contains(lower));
	}
}
