/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Loads and saves the user's keyboard accelerators (hot keys) of the program's actions, as a
 * properties file: action name = key stroke, e.g. "Save = ctrl pressed S"; an empty value
 * removes the action's accelerator.
 */
public final class KeyboardAcceleratorIO
{
	private static final Logger LOGGER = Logger.getLogger(KeyboardAcceleratorIO.class.getName());

	/** What the program provides: where the hot keys are kept and which actions they are for. */
	public interface IHelper
	{
		File getHotKeyFile();

		/** The actions whose accelerators can be set, by a name that stays the same between runs. */
		Map<String, Action> getActions();
	}

	private KeyboardAcceleratorIO() {}

	/** Sets the accelerators stored in the helper's file, if there is one. */
	public static void loadHotKeys(IHelper helper)
	{
		File file = helper.getHotKeyFile();
		if (!file.isFile()) return;
		Properties keys = new Properties();
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			keys.load(in);
		} catch (IOException e) {
			TeciLogging.log(LOGGER, e);
			return;
		}
		helper.getActions().forEach((name, action) -> {
			String stroke = keys.getProperty(name);
			if (stroke != null) action.putValue(Action.ACCELERATOR_KEY, stroke.isBlank() ? null : KeyStroke.getKeyStroke(stroke));
		});
	}

	/** Writes the current accelerator of each action to the helper's file. */
	public static void exportHotKeys(IHelper helper)
	{
		Properties keys = new Properties();
		helper.getActions().forEach((name, action) -> {
			Object stroke = action.getValue(Action.ACCELERATOR_KEY);
			keys.setProperty(name, stroke instanceof KeyStroke ? stroke.toString() : "");
		});
		File file = helper.getHotKeyFile();
		try {
			if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
			try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				keys.store(out, "Keyboard accelerators");
			}
		} catch (IOException e) {
			TeciLogging.log(LOGGER, e);
		}
	}
}
