/*
 * Checks that preferences saved by one Application are read by the next one with the same name.
 * user.home points at a temporary directory while the test runs so the preference files go there,
 * and the finally block restores the old value.
 */
package thunderheadeng.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

class ApplicationTest {

	@Test
	void preferencesSavedByOneRunAreReadByTheNext(@TempDir Path home) throws IOException {
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			TypedProp<Integer> version = TypedProps.newProp("Test.version", 0);
			// Before anything is saved, loadPreferences throws IOException, while readPreferences
			// on an Application still yields the default 0 below.
			assertThrows(IOException.class, () -> Application.loadPreferences("PrefsTest"));

			Application first = new Application("PrefsTest", null, null);
			assertSame(first, Application.getApp());
			first.readPreferences();
			assertEquals(0, first.getPrefs().get(version));
			first.getPrefs().set(version, 5);
			first.savePrefsToDisk();

			// A fresh Application with the same name reads the 5 that the first one saved.
			Application second = new Application("PrefsTest", null, null);
			second.readPreferences();
			assertEquals(5, second.getPrefs().get(version));
			assertEquals(5, Application.loadPreferences("PrefsTest").get(version));
		}
		finally {
			System.setProperty("user.home", oldHome);
		}
	}
}
