package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

/**
 * Model, JSON Objects (development): the list of the model's raw JSON objects given to the
 * simulator, with their text.
 */
public class EditJsonObjs extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new EditJsonObjs(), Intl.intl("JSON Objects...,-,Edit the raw JSON objects of the model"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		EditObjects.showListDlg(app, Intl.intl("JSON Objects"),
				new EditObjects.CompositeManager<>(md, md.json, JsonObj.class, NamedMerlinObj.NAME, m -> new JsonObj("")), null, JsonObj.JSON);
	}
}
