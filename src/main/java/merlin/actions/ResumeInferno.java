/*
 * Lets the user resume a simulation of the loaded model from a saved snapshot. run checks that the
 * model has a file name. It then collects the snapshots from the output directory of every
 * scenario variation while holding the read lock, and asks the user to pick one in SnapshotDlg.
 * After the pick it opens a modeless RunSimDlg and starts a background thread that loads the
 * snapshot into an Engine and passes it to RunInferno.run. Log text and the final connect call go
 * back to the Swing event thread through invokeLater.
 */
package merlin.actions;

import inferno.io.SnapshotReader;
import inferno.io.SnapshotReader.SnapshotInfo;
import inferno.sim.Engine;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.RunSimDlg;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

public class ResumeInferno extends AMerlinOp
{
    /**
     * One instance is built when the class loads and is shared by every use of the hook, so run
     * keeps all of its per-run state in locals.
     */
    public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(), Intl.intl("Res&ume Simulation...,-,Resume Simulation"), null);
    
    private static final Logger LOGGER = Logger.getLogger(ResumeInferno.class.getName());

    @Override
    public void run(final MerlinApp app, final MerlinData md)
    {
        // The file name is read under the read lock. The scan below takes the read lock again and
        // works from this local copy of the name.
        String filename;
        try(MerlinData.ReadLock lock = md.lockRead())
        {
            filename = md.filename;
        }
        
        // Without a saved file name there is no output directory to search, so the op stops with
        // an error before any scanning.
        if (filename == null)
        {
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("An existing model must first be loaded."), Intl.intl("Model Not Loaded"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Snapshots from all scenarios and variations go into one list, in the order of the two
        // loops below. The dialog shows them in this order and preselects the last one.
        List<SnapshotInfo> snapshots = new ArrayList<>();
        
        try(MerlinData.ReadLock lock = md.lockRead())
        {
        Collection<Scenario> scenarios = md.scenarios.flatten(Scenario.class);
        for (Scenario scenario : scenarios)
        {
            int variationCount = ScenarioUtil.getVariationCount(md, scenario);
            for (int i = 0; i < variationCount; ++i)
            {
                try
                {
                	// The total scenario count and the variation count are passed along with this
                	// variation's index to resolve its output directory.
                	SimOutputDir outputDir = ScenarioUtil.getOutputDir(filename, scenario.getName(), scenarios.size(), i, variationCount);
                	File snapshotFile = outputDir.current.getSnapshotFile().toFile();
                	// A variation that has not written a snapshot file is skipped without being
                	// read.
                	if (!snapshotFile.exists() || !snapshotFile.isFile()) continue;
                    snapshots.addAll(SnapshotReader.getSnapshots(outputDir));
                }
                catch (IOException ex)
                {
                    // A variation whose directory cannot be resolved or read is logged and
                    // skipped, so one bad directory does not stop the scan of the others.
                    TeciLogging.log(LOGGER, ex);
                }
            }
        }
        }
        
        if (snapshots.isEmpty())
        {
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There are no snapshots for the current model."), Intl.intl("No Snapshots"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        JFrame parent = app.getActiveFrame();
        SnapshotDlg ssdlg = new SnapshotDlg(parent, snapshots);
        // Only result 1 continues; this is the same button that a double-click in the list
        // presses. Cancelling or closing the dialog ends the op here.
        if (ssdlg.doModal() != 1) return;
        
        SnapshotInfo snapshot = ssdlg.getSnapshot();
        
        RunSimDlg dlg = new RunSimDlg(parent);
        // The title comes from the chosen snapshot's own directory, scenario and variation, not
        // from the active scenario.
        dlg.setTitleFromPath(
        		snapshot.outDir.current.outputDir().toString(),
        		snapshot.outDir.scenarioName(),
        		snapshot.outDir.variationIndex(),
        		snapshot.outDir.variationCount(),
        		0, 1
        		);
        // The dialog is shown modeless so that run can return while the background thread keeps
        // writing to it.
        dlg.doModeless();
        
        // Opening the snapshot and starting the run happen off the event thread. The dialog's log
        // output and the connect call are posted back with invokeLater.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                dlg.beginWaitCursor();
                
                // Text produced on this thread is handed to the dialog's log on the event thread.
                Consumer<String> printToLog = (text) -> SwingUtilities.invokeLater(() -> dlg.printToLog(text));
                
                Engine engine;
                try
                {
                    printToLog.accept(Intl.intl("Opening simulation snapshot..."));
                    // The file path comes from the snapshot's output directory, and the
                    // SnapshotInfo picks which stored time in that file to load. One file can hold
                    // several times, because getSnapshots may return more than one entry per
                    // directory.
                    engine = SnapshotReader.openSnapshot(snapshot.outDir.current.getSnapshotFile().toFile(), snapshot, true);
                }
                catch (IOException e)
                {
                    // Uses the localized message, or the exception's simple class name when the
                    // message is null, so the log line always names a cause.
                    String msg = String.format(Intl.intl("Error: Could not open snapshot:%n%s"), (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.getClass().getSimpleName());
                    printToLog.accept(msg);
                    TeciLogging.log(LOGGER, e);
                    // After a failure the thread ends; the dialog stays open showing the error,
                    // and no run is started.
                    return;
                }
                finally
                {
                    // The wait cursor is ended on both the success and the failure path.
                    dlg.endWaitCursor();
                }
                
                // The engine already exists, so the factory lambda ignores its argument and
                // returns it, and the last callback does nothing.
                RunInferno.InfernoData infernoData = new RunInferno.InfernoData(snapshot.outDir, (ignored) -> engine, () -> {});
                
                // Opening the results and visualization files of the snapshot's directory is
                // handed to connect rather than done here.
                Runnable showResults = () -> Behemoth.runBehemoth(app, snapshot.outDir.current.getResultsFile().toString(),
                		snapshot.outDir.current.visualizationFile().toString());
                
                // A one-element list is passed because only the chosen snapshot's variation is
                // resumed.
                RunInferno.IRunApi api = RunInferno.run(dlg, dlg.prepareRunCallback(), app.getPrefs(), List.of(infernoData), null);
                
                // connect works on the dialog, so it is posted to the event thread like the log
                // output.
                SwingUtilities.invokeLater(() -> dlg.connect(api, false, showResults));
            }
        }).start();
    }
    
    /**
     * Modal chooser that lists each snapshot as its scenario and variation followed by its time.
     * Validation rejects an empty choice and asks for confirmation before resuming from any entry
     * but the last.
     */
    private static class SnapshotDlg extends guiDialog
    {
        private static final long serialVersionUID = 1L;
        
        private final JList<SnapshotInfo> d_list;
        
        public SnapshotDlg(Window owner, List<SnapshotInfo> snapshots)
        {
            super(owner, Intl.intl("Choose Snapshot"), 9);
            
            d_list = new JList<>(theUtil.toArray(snapshots, SnapshotInfo.class));
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_list.setCellRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    SnapshotInfo snapshot = (SnapshotInfo) value;
                    // Each row shows the scenario and variation label, then the snapshot time t
                    // formatted in seconds.
                    String text = String.format("%1$s %2$s", ScenarioUtil.formatScenarioAndVariation(snapshot.outDir.scenarioName(),
                    		snapshot.outDir.variationIndex(), snapshot.outDir.variationCount()), Global.format(snapshot.t, SI.SECOND));
                    setText(text);
                    return c;
                }
            });
            d_list.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
                    {
                        getButton(1).doClick();  // double-click chooses the selected time and closes the dialog
                    }
                }
            });
            JScrollPane listsp = new JScrollPane(d_list);
            
            if (!snapshots.isEmpty())
            {
                // select (and scroll to) the last time
                int lastix = snapshots.size()-1;
                // Preselecting the last entry makes the default choice the one that passes
                // validation without the overwrite prompt.
                d_list.setSelectedIndex(lastix);
                d_list.scrollRectToVisible(d_list.getCellBounds(lastix, lastix));
            }
            
            guiPanel panel = getDialogPane();
            panel.setLayout(new MigLayout("insets 0, gap 6, fill"));
            panel.add(new guiLabel(Intl.intl("Choose the snapshot to resume from:")), "grow 0, wrap");
            panel.add(listsp, "grow, push, wrap");
            
            setResizable(true);
        }
        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify)) return false;
            
            int selIndex = d_list.getSelectedIndex();
            
            // With nothing selected the choice is rejected, and a message is shown only when
            // showWarn is set.
            if (selIndex < 0)
            {
                if (showWarn)
                {
                    JOptionPane.showMessageDialog(this, Intl.intl("You must choose a time from the list."), Intl.intl("Choose a Time"), JOptionPane.ERROR_MESSAGE);
                }

                return false;
            }
            
            // warn when there will be data loss
            if ((selIndex < d_list.getModel().getSize()-1) && showWarn)
            {
                SnapshotInfo snapshot = getSnapshot();
                
                int option = JOptionPane.showConfirmDialog(this, String.format(Intl.intl("Snapshots after t=%s will be overwritten.\nAre you sure you want to resume here?"),
                    Global.format(snapshot.t, SI.SECOND)), Intl.intl("Resume Snapshot?"), JOptionPane.YES_NO_OPTION);
                
                // Any answer but Yes, including closing the prompt, keeps the dialog open.
                if (option != JOptionPane.YES_OPTION) return false;
            }
            
            return true;
        }
        
        public SnapshotInfo getSnapshot()
        {
            // Returns null when nothing is selected; run calls this only after the dialog returned
            // 1.
            return d_list.getSelectedValue();
        }
    }
}
