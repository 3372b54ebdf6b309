/*
 * Keeps the latest log messages of the session in memory and writes them to a text file on
 * request. A handler added to the root logger when the class loads formats each record of INFO or
 * above and appends it to a shared deque capped at MAX_RECORDS. run joins a snapshot of the deque
 * and writes it as UTF-8 to the chosen file. Records logged before the class loads are not
 * captured.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.stage.FileChooser;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiJFXFileChooser;

/**
 * Help, Save Output Log: writes the program's log of this session (its latest messages) to a
 * text file, e.g. to send with a problem report.
 */
public class SaveOutputLogAction extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	/** Messages kept. */
	private static final int MAX_RECORDS = 20000;

	/**
	 * Shared between logging threads and the UI thread; every access synchronizes on it.
	 */
	private static final Deque<String> s_log = new ArrayDeque<>();

	static
	{
		Handler keeper = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				if (!isLoggable(record))
					return;
				synchronized (s_log)
				{
					s_log.addLast(getFormatter().format(record));
					// The oldest message is dropped once the cap is passed, so memory stays
					// bounded: the 20001st record evicts the first.
					if (s_log.size() > MAX_RECORDS)
						s_log.removeFirst();
				}
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		// With its default format, SimpleFormatter ends each record with a line separator, which
		// is why run joins the records with an empty separator.
		keeper.setFormatter(new SimpleFormatter());
		keeper.setLevel(Level.INFO);
		Logger.getLogger("").addHandler(keeper);
	}

	public static final UIHook UI_HOOK = new UIHook(new SaveOutputLogAction(), Intl.intl("Save Output &Log...,-,Save the program's log to a file"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		guiJFXFileChooser chooser = new guiJFXFileChooser("output_log.txt", MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), app.getActiveFrame(), false, false, false,
				new FileChooser.ExtensionFilter[] { new FileChooser.ExtensionFilter(Intl.intl("Text Files"), "*.txt") });
		File f = chooser.showSaveDialog();
		if (f == null)
			return;
		String text;
		synchronized (s_log)
		{
			// The snapshot is taken under the lock, so logging can go on while the file is
			// written.
			text = String.join("", s_log);
		}
		try
		{
			Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f), e);
		}
	}
}
