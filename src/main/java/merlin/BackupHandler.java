package merlin;

import java.io.File;
import java.io.IOException;

import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.ModelBackup;

/**
 * Writes the program's current model to the backup (autosave) file that the backup asks for.
 */
public class BackupHandler implements ModelBackup.IHandler
{
	@Override
	public void writeBackup(File file) throws IOException
	{
		MerlinApp app = MerlinApp.getApp();
		MerlinData md = app == null ? null : app.getData();
		if (md == null) return;
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			MerlinIO.writeModel(file.getPath(), md);
		}
	}
}
