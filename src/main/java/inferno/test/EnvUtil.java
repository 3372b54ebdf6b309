package inferno.test;

import java.io.File;

/** Reads the test-suite runner's settings (TestPrefs) from the environment. */
public class EnvUtil
{
	/** The variable's value, or the setting's default when it is unset or empty. */
	public static <T> T get(TestPrefs<T> pref)
	{
		String val = System.getenv(pref.key);
		return val == null || val.isEmpty() ? pref.d_default : pref.d_parse.apply(val);
	}

	/** A folder setting as an absolute path. */
	public static File getDir(TestPrefs<File> pref)
	{
		return get(pref).getAbsoluteFile();
	}
}
