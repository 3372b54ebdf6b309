/*
 * Holds the text of a script under the SCRIPT property and writes it as a one-field JSON object.
 * setScript skips equal text and otherwise raises changedEvt with SCRIPT, while the property's
 * second setter assigns the field with no event.
 */
package merlin.data.scripting;

import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import org.json.simple.JSONObject;

import thunderheadeng.gui.framework.property.DisplayProp;

/**
 * A custom script that the simulator runs; it is handed to the simulator as {"script": text}.
 */
public class ScriptObj extends NamedMerlinObj implements IGetJson
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<ScriptObj> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(ScriptObj.class, null, NamedMerlinObj.PROPS);

	public static final DisplayProp<String> SCRIPT = DisplayProps.build("ScriptObj.SCRIPT", "", Intl.intl("Script"), Intl.intl("The text of the script."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ScriptObj::getScript, Stream.empty())
		.attrSetter(ScriptObj::setScript, (obj, text) -> obj.d_script = text)
		.attrFinish();

	/**
	 * Starts empty, like SCRIPT's default, so a new script is written as {"script":""}.
	 */
	private String d_script = "";

	public ScriptObj(String name)
	{
		super(name);
	}

	public String getScript()
	{
		return d_script;
	}

	public void setScript(String script)
	{
		if (d_script.equals(script)) return;
		d_script = script;
		changedEvt(SCRIPT);
	}

	@Override
	@SuppressWarnings("unchecked")
	public String getJson()
	{
		JSONObject json = new JSONObject();
		// json-simple escapes the text when writing, e.g. the text a"b is written as
		// {"script":"a\"b"}.
		json.put("script", d_script);
		return json.toJSONString();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
