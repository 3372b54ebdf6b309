package inferno.parse2;

import inferno.sim.KB;

import java.io.IOException;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads a JSON object that the model hands to the simulator: each key names a simulator parameter
 * (a Param field) and its value is the setting, e.g. {"dt_init": 0.05, "shutdown_empty": false}.
 */
public class SimpleParser
{
	public static void parseJSON(KB kb, String json) throws IOException
	{
		JSONObject obj;
		try
		{
			obj = (JSONObject)new JSONParser().parse(json);
		}
		catch (ParseException | ClassCastException e)
		{
			throw new IOException("Not a JSON object: " + e, e);
		}
		for (Object o : obj.entrySet())
		{
			Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
			Object val = e.getValue();
			// Param reads booleans as 0 or 1.
			if (val instanceof Boolean b)
				val = b ? 1 : 0;
			kb.getParams().set(String.valueOf(e.getKey()), String.valueOf(val));
		}
	}
}
