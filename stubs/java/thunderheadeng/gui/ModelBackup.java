/*
 * Replacement for the maker's library, written from the project's calls: keeps backups of the
 * model file. When the model is opened, the file is copied to a backup; while the model has
 * unsaved changes, the handler writes it to an autosave file every period. Backups go beside the
 * model file, or to the custom folder when one is in use, or to the program's data folder for a
 * model never saved.
 */
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class ModelBackup
{
	private static final Logger LOGGER = Logger.getLogger(ModelBackup.class.getSimpleName());

	public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10, NonSI.MINUTE);

	/** Writes the current model to a file. */
	public interface IHandler
	{
		void writeBackup(File file) throws IOException;
	}

	private final String d_appName;
	private final String d_ext;
	private final IHandler d_handler;
	private final Timer d_timer;
	private String d_filename;
	private boolean d_modified;
	private boolean d_autosave;
	private boolean d_backupOnOpen;
	private boolean d_useCustomDir;
	private String d_customDir;

	public ModelBackup(String appName, String ext, IHandler handler)
	{
		d_appName = appName;
		d_ext = ext;
		d_handler = handler;
		d_timer = new Timer(periodMillis(DEF_AUTOSAVE_PERIOD), e -> autosave());
		d_timer.setRepeats(true);
	}

	public void setAutosavePeriod(UnitDouble period)
	{
		d_timer.setDelay(periodMillis(period));
		d_timer.setInitialDelay(periodMillis(period));
	}

	public void setAutosaveEnabled(boolean enabled)
	{
		d_autosave = enabled;
		updateTimer();
	}

	public void setBackupEnabled(boolean enabled)
	{
		d_backupOnOpen = enabled;
	}

	public void setUseCustomBackupDir(boolean use)
	{
		d_useCustomDir = use;
	}

	public void setCustomBackupDir(String dir)
	{
		d_customDir = dir;
	}

	/** The model now stands in this file; a new file is copied to a backup when that is enabled. */
	public void setFilename(String filename)
	{
		boolean opened = filename != null && !filename.equals(d_filename);
		d_filename = filename;
		if (opened && d_backupOnOpen && new File(filename).isFile())
		{
			try
			{
				Files.copy(new File(filename).toPath(), backupFile("_backup").toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				LOGGER.log(Level.WARNING, "Could not back up " + filename, e);
			}
		}
	}

	/** Whether the model has changes not saved to its file. */
	public void setModified(boolean modified)
	{
		d_modified = modified;
		updateTimer();
	}

	private void updateTimer()
	{
		if (d_autosave && d_modified)
		{
			if (!d_timer.isRunning())
				d_timer.start();
		}
		else
			d_timer.stop();
	}

	private void autosave()
	{
		try
		{
			d_handler.writeBackup(backupFile("_autosave"));
		}
		catch (IOException | RuntimeException e)
		{
			LOGGER.log(Level.WARNING, "Autosave failed", e);
		}
	}

	private File backupFile(String suffix)
	{
		String base = d_filename == null ? d_appName : new File(d_filename).getName().replaceFirst("\\.[^.]*$", "");
		File dir;
		if (d_useCustomDir && d_customDir != null && !d_customDir.isEmpty())
			dir = new File(d_customDir);
		else if (d_filename != null && new File(d_filename).getAbsoluteFile().getParentFile() != null)
			dir = new File(d_filename).getAbsoluteFile().getParentFile();
		else
			dir = new File(Application.getAppDataDir(d_appName));
		dir.mkdirs();
		return new File(dir, base + suffix + "." + d_ext);
	}

	private static int periodMillis(UnitDouble period)
	{
		return (int)Math.max(1000, Math.min(Integer.MAX_VALUE, period.getValue(SI.SECOND) * 1000));
	}
}
