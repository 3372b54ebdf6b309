package inferno.test;

import java.io.File;
import java.util.Locale;
import java.util.function.Function;

/**
 * The settings of the test-suite runner, read from environment variables (see EnvUtil): key is
 * the variable's name.
 */
public class TestPrefs<T>
{
	/** Folder of the test problems' input files (the suite shipped is in src/main/resources/inferno/test/suite). */
	public static final TestPrefs<File> SOURCE_DIR = new TestPrefs<>("TEST_SOURCE_DIR", null, File::new);
	/** Whether a CSV of the results is written. */
	public static final TestPrefs<Boolean> STORE = new TestPrefs<>("TEST_STORE", false, Boolean::valueOf);
	/** Folder of the results CSV and of the outputs of model (.pth) problems. */
	public static final TestPrefs<File> STORE_LOCATION = new TestPrefs<>("TEST_STORE_LOCATION", new File("test-results"), File::new);
	/** Whether model problems write their outputs to a folder named after this version instead of "results". */
	public static final TestPrefs<Boolean> STORE_INCLUDE_VERSION = new TestPrefs<>("TEST_STORE_INCLUDE_VERSION", false, Boolean::valueOf);
	/** Whether a model problem's input file is copied beside its outputs. */
	public static final TestPrefs<Boolean> COPY_INPUT_FILE = new TestPrefs<>("TEST_COPY_INPUT_FILE", false, Boolean::valueOf);
	/** Whether model problems write the animation files. */
	public static final TestPrefs<Boolean> MAKE_VIS_FILES = new TestPrefs<>("TEST_MAKE_VIS_FILES", false, Boolean::valueOf);
	/** The suite to run, by name. */
	public static final TestPrefs<TestSuite> TESTSUITE = new TestPrefs<>("TEST_SUITE", TestSuite.BASIC,
			s -> TestSuite.valueOf(s.trim().toUpperCase(Locale.ROOT)));

	public final String key;
	final T d_default;
	final Function<String, T> d_parse;

	private TestPrefs(String key, T def, Function<String, T> parse)
	{
		this.key = key;
		d_default = def;
		d_parse = parse;
	}
}
