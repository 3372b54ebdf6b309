package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.scripting.ScriptObj;

import thunderheadeng.Option;

/**
 * Model, Custom Scripts: the list of the model's scripts, with their text. Offered only when
 * custom scripting is enabled (option "custom.scripts.enable").
 */
public class EditCustomScripts extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	private static final Option<Boolean> ENABLE = new Option<>("custom.scripts.enable", "CUSTOM_SCRIPTS_ENABLE", "custom_scripts_enable", false, Boolean::valueOf);

	public static final UIHook UI_HOOK = new UIHook(new EditCustomScripts(), Intl.intl("Custom Scripts...,-,Edit the custom scripts of the model"));

	public static boolean isCustomScriptingEnabled()
	{
		return ENABLE.getValue();
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		EditObjects.showListDlg(app, Intl.intl("Custom Scripts"),
				new EditObjects.CompositeManager<>(md, md.customScripts, ScriptObj.class, NamedMerlinObj.NAME, m -> new ScriptObj("")), null, ScriptObj.SCRIPT);
	}
}
