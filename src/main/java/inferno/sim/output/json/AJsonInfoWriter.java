package inferno.sim.output.json;

import inferno.io.JSONWriter;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jscience.physics.units.Unit;

/**
 * A JSON output of the simulation. The engine opens it, gives it a frame at each output time and
 * at the end calls consolidate, which turns the frames collected (when written as an array) into
 * the file's final form, usually field to time to value.
 */
public abstract class AJsonInfoWriter implements Serializable
{
	static final long serialVersionUID = 1L;

	private final KB d_kb;
	private final JSONWriter d_writer;

	/** asArray: frames are collected and read back by consolidate; else each frame is the file. */
	public AJsonInfoWriter(KB kb, boolean asArray)
	{
		d_kb = kb;
		d_writer = new JSONWriter(asArray);
	}

	public KB getKb()
	{
		return d_kb;
	}

	public JSONWriter getWriter()
	{
		return d_writer;
	}

	public abstract void open(double t, Param params) throws IOException;

	public abstract void writeFrame(double t);

	public abstract void consolidate();

	/** The value rounded to the given decimals, e.g. 1.23456 with 3 gives 1.235; NaN stays NaN. */
	public static Double formatDouble(double val, int decimals)
	{
		if (!Double.isFinite(val))
			return val;
		double scale = Math.pow(10, decimals);
		return Math.round(val * scale) / scale;
	}

	/** {"value": value, "unit": unit}, e.g. {"value": 2.0, "unit": "m"}. */
	public static Map<String, Object> convertToMapWithUnits(Unit unit, Object value)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("value", value);
		map.put("unit", unit.toString());
		return map;
	}
}
