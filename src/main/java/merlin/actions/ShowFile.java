/*
 * Shows one text output file of a simulation run in a window. Each instance differs only in the
 * file suffix it looks for. run refuses a model with no file name. Otherwise it asks for a
 * scenario variation, with the active scenario as the default choice, and finds that variation's
 * output directory. It lets ResultsUtil.promptLegacyFile pick the file, mapping an output layout
 * to the path of the suffix. It reads the file as UTF-8 into a read-only monospaced text area
 * inside a modeless dialog. A failed read is reported as a file error.
 */
package merlin.actions;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import common.io.FileUtil;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Nullable;

/**
 * Results, Show Summary (and, for development, Show Performance): shows a text output file of a
 * run of the model, chosen by scenario and variation, in a window.
 */
public class ShowFile extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook SHOW_SUMMARY_HOOK = new UIHook(new ShowFile(FileUtil.SUFFIX_SUMMARY),
			Intl.intl("Show &Summary File...,-,Show the summary of the simulation results"));
	public static final UIHook SHOW_PERFORMANCE_HOOK = new UIHook(new ShowFile(FileUtil.SUFFIX_PERFORMANCE),
			Intl.intl("Show &Performance File...,-,Show the performance report of the simulation"));

	/**
	 * Resolved against an output layout through Path.of to name the file to show.
	 */
	private final String d_suffix;

	public ShowFile(String suffix)
	{
		d_suffix = suffix;
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// An unsaved model gets an error message and the command stops.
		if (md.filename == null)
		{
			app.error(Intl.intl("No Results"), Intl.intl("The model has no results: save it and run the simulation first."));
			return;
		}
		try
		{
			ScenarioUtil.ScenarioVariationKey key = ResultsUtil.pickScenario(md, app.getActiveFrame(), ScenarioUtil.streamVariations(md).toList(),
					ScenarioUtil.ScenarioVariationKey::toString, new ScenarioUtil.ScenarioVariationKey(md.scenarios.getActive(), 0, 1), Intl.intl("Show results of:"));
			// A null key means the pick was cancelled; nothing is shown.
			if (key == null)
				return;
			SimOutputDir dir = ScenarioUtil.getOutputDir(md, key.scenario(), key.variationIndex());
			Optional<Nullable<File>> file = ResultsUtil.promptLegacyFile(app.getActiveFrame(), dir, layout -> layout.getFilePath(Path.of(d_suffix)).toFile());
			// An empty Optional and an empty Nullable both end the command without a message.
			if (file.isEmpty() || file.get().val == null)
				return;
			// The whole file is read into memory at once; a read failure reaches the IOException
			// handler below.
			JTextArea text = new JTextArea(Files.readString(file.get().val.toPath(), StandardCharsets.UTF_8));
			text.setEditable(false);
			text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			JScrollPane scroll = new JScrollPane(text);
			scroll.setPreferredSize(new Dimension(720, 520));
			guiDialog dlg = new guiDialog(app.getActiveFrame(), file.get().val.getName(), 0x10);
			dlg.getDialogPane().add(scroll);
			// doModeless leaves the user free to keep working while the text is open.
			dlg.doModeless();
		}
		catch (IOException e)
		{
			// Only IOException is caught here; other exceptions leave run.
			guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Could not read the results file."), e);
		}
	}
}
