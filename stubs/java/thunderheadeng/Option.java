/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng;

import java.util.function.Function;
import java.util.logging.Logger;

/**
 * A run-time option read from a Java system property or, failing that, an environment variable,
 * else its default. The text is turned into a value by the given parser.
 */
public class Option<T>
{
	private static final Logger LOGGER = Logger.getLogger(Option.class.getName());

	private final String d_prop;
	private final String d_env;
	private final String d_name;
	private final T d_default;
	private final Function<String, T> d_parser;

	/**
	 * @param prop the system property, e.g. "inferno.engine.nthreads"
	 * @param env the environment variable, e.g. "PTH_ENGINE_NTHREADS"
	 * @param name the option's short name, used in messages
	 */
	public Option(String prop, String env, String name, T def, Function<String, T> parser)
	{
		d_prop = prop;
		d_env = env;
		d_name = name;
		d_default = def;
		d_parser = parser;
	}

	/** The value set outside the program, else the default; a parser's exception passes on. */
	public T getValue()
	{
		String text = System.getProperty(d_prop);
		if (text == null) text = System.getenv(d_env);
		if (text == null) return d_default;
		T val = d_parser.apply(text.trim());
		LOGGER.config(d_name + " = " + val);
		return val;
	}
}
