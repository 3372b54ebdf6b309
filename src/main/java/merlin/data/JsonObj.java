/*
 * Keeps a hand-written JSON text as a named model object. getJson hands the text out unchanged,
 * and setJson stores new text and raises a change event for the JSON property.
 */
package merlin.data;

import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;

/**
 * A JSON object of simulator settings, written by hand and passed to the simulator as is.
 */
public class JsonObj extends NamedMerlinObj implements IGetJson
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<JsonObj> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(JsonObj.class, null, NamedMerlinObj.PROPS);

	/**
	 * The second setter lambda writes the field directly, without the equality check or the change
	 * event that setJson adds.
	 */
	public static final DisplayProp<String> JSON = DisplayProps.build("JsonObj.JSON", "{}", Intl.intl("JSON"), Intl.intl("The JSON object given to the simulator."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(JsonObj::getJson, Stream.empty())
		.attrSetter(JsonObj::setJson, (obj, json) -> obj.d_json = json)
		.attrFinish();

	private String d_json = "{}";

	public JsonObj(String name)
	{
		super(name);
	}

	@Override
	public String getJson()
	{
		return d_json;
	}

	public void setJson(String json)
	{
		// Equal text is a no-op, so listeners see no event for it.
		if (d_json.equals(json)) return;
		d_json = json;
		changedEvt(JSON);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
