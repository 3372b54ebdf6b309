/*
 * Shows the progress of a simulation run and turns its buttons into calls on the run. Reports
 * arrive through the IRunCallback from prepareRunCallback, and log records through the Handler
 * from createLogHandler; each user-interface change goes through onEdt, so either may be called
 * from any thread. Until connect supplies the IRunApi, only Close is enabled. After that,
 * updateButtons enables the controls from d_api, the last RunState and whether the run has
 * finished. Closing the window asks before cancelling an unfinished run.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import inferno.sim.Engine;

import merlin.Intl;
import merlin.actions.RunInferno;
import merlin.actions.RunInferno.IRunApi;
import merlin.actions.RunInferno.RunState;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.IPropertySet;

/**
 * The progress and log of a run of simulations: which simulation runs, its simulated time and
 * the occupants remaining, the log messages, and buttons that pause or resume the run, stop it
 * (saving a snapshot), cancel it, and show the results.
 */
public class RunSimDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final JLabel d_simLbl = new JLabel(" ");
	private final JLabel d_statusLbl = new JLabel(" ");
	private final JLabel d_remainingLbl = new JLabel(" ");
	private final JProgressBar d_progress = new JProgressBar(0, 1000);
	private final JTextArea d_log = new JTextArea(16, 60);
	private final JButton d_pauseBtn = new JButton(Intl.intl("Pause"));
	private final JButton d_stopBtn = new JButton(Intl.intl("Stop"));
	private final JButton d_cancelBtn = new JButton(Intl.intl("Cancel"));
	private final JButton d_resultsBtn = new JButton(Intl.intl("Show Results"));
	private final JButton d_closeBtn = new JButton(Intl.intl("Close"));
	/**
	 * Null until connect; the pause, stop, cancel and results buttons stay disabled while it is
	 * null.
	 */
	private IRunApi d_api;
	private Runnable d_showResults;
	private boolean d_closeWhenDone;
	/**
	 * The last state reported; it sets the pause button's text and decides whether pausing is
	 * possible.
	 */
	private RunState d_state = RunState.SIM_PRE;
	/**
	 * The agent count at the start of the current simulation, the base of the progress fraction.
	 */
	private int d_initialOccs;
	/**
	 * Once set by a SIM_FINISHED state it stays set, and the run counts as over for the buttons
	 * and for close.
	 */
	private boolean d_finished;

	public RunSimDlg(Window owner) {
		super(owner, Intl.intl("Running Simulation"), 0);
		// The window's close button is routed to close() by the listener below, so closing can be
		// refused while a run goes on.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		d_log.setEditable(false);
		d_progress.setStringPainted(true);
		JPanel top = new JPanel(new GridLayout(0, 1, 2, 2));
		top.add(d_simLbl);
		top.add(d_remainingLbl);
		top.add(d_statusLbl);
		top.add(d_progress);
		getDialogPane().setLayout(new BorderLayout(6, 6));
		getDialogPane().add(top, BorderLayout.NORTH);
		getDialogPane().add(new JScrollPane(d_log), BorderLayout.CENTER);
		for (JButton b : new JButton[] { d_pauseBtn, d_stopBtn, d_cancelBtn, d_resultsBtn, d_closeBtn }) {
			getActionPanel().add(b);
		}
		d_pauseBtn.setToolTipText(Intl.intl("Pause or resume the simulation."));
		d_stopBtn.setToolTipText(Intl.intl("Save a snapshot and stop the simulations."));
		d_cancelBtn.setToolTipText(Intl.intl("Cancel the simulations."));
		// One button toggles: it resumes when the last state is paused and pauses otherwise, while
		// updateButtons switches its text.
		d_pauseBtn.addActionListener(e -> {
			if (d_state == RunState.SIM_PAUSED) {
				d_api.resume();
			}
			else {
				d_api.pause();
			}
		});
		d_stopBtn.addActionListener(e -> {
			d_api.clearQueue();
			d_api.stop();
		});
		d_cancelBtn.addActionListener(e -> {
			d_api.clearQueue();
			d_api.cancel();
		});
		d_resultsBtn.addActionListener(e -> d_showResults.run());
		d_closeBtn.addActionListener(e -> close());
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				close();
			}
		});
		updateButtons();
	}

	/** Closes the dialog; a run still going is cancelled when the user agrees. */
	private void close() {
		// Nothing to confirm when no run is connected or it has finished; answering No keeps the
		// dialog open and the run going.
		if ((d_api != null) && !d_finished) {
			if (JOptionPane.showConfirmDialog(this, Intl.intl("Cancel the running simulations?"), getTitle(),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			d_api.clearQueue();
			d_api.cancel();
		}
		dispose();
	}

	private void updateButtons() {
		// Pause works only while a simulation is running or paused; Show Results stays enabled
		// after the run ends, once connect has been called.
		boolean running = (d_api != null) && !d_finished;
		d_pauseBtn.setEnabled(running && ((d_state == RunState.SIM_RUNNING) || (d_state == RunState.SIM_PAUSED)));
		d_pauseBtn.setText((d_state == RunState.SIM_PAUSED) ? Intl.intl("Resume") : Intl.intl("Pause"));
		d_stopBtn.setEnabled(running);
		d_cancelBtn.setEnabled(running);
		d_resultsBtn.setEnabled(d_api != null);
	}

	/**
	 * Runs the task at once on the event thread and queues it there otherwise, so callers on any
	 * thread can update the components.
	 */
	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		}
		else {
			SwingUtilities.invokeLater(r);
		}
	}

	public void beginWaitCursor() {
		onEdt(() -> setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
	}

	public void endWaitCursor() {
		onEdt(() -> setCursor(Cursor.getDefaultCursor()));
	}

	/** Adds a line to the log. */
	public void printToLog(String text) {
		onEdt(() -> {
			d_log.append(text + "\n");
			d_log.setCaretPosition(d_log.getDocument().getLength());
		});
	}

	/** A log handler that writes the messages it is given to the log. */
	public Handler createLogHandler() {
		SimpleFormatter formatter = new SimpleFormatter();
		return new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (isLoggable(record)) {
					// formatMessage fills in the record's parameters but adds no date or level, so
					// the log holds only the message text.
					printToLog(formatter.formatMessage(record));
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
	}

	/** Names the simulation: its scenario and variation, its results file, and which of the run's simulations it is. */
	public void setTitleFromPath(String path, String scenario, int variationIndex, int variationCount, int current, int total) {
		// With no scenario, the title uses the file name of path, while the label shows the full
		// path; current is zero-based, so 0 of 3 shows as "Simulation 1 of 3".
		String name = (scenario != null) ? ScenarioUtil.formatScenarioAndVariation(scenario, variationIndex, variationCount) : new File(path).getName();
		onEdt(() -> {
			setTitle(String.format(Intl.intl("Simulation %1$d of %2$d: %3$s"), current + 1, total, name));
			d_simLbl.setText(path);
		});
	}

	/** The callback through which the run reports its progress to this dialog. */
	public RunInferno.IRunCallback prepareRunCallback() {
		return new RunInferno.IRunCallback() {
			@Override
			public void setSimulationsRemaining(int remaining, int sameScenarioRemaining) {
				onEdt(() -> d_remainingLbl.setText(String.format(Intl.intl("Simulations remaining: %d"), remaining)));
			}

			@Override
			public void nextSim(String newName, int current, int total, int variationIndex, int variationCount, Engine engine) {
				// Read before the queued UI work, so update can compute the share of agents gone
				// in this simulation.
				d_initialOccs = engine.getKB().getAgents().size();
				setTitleFromPath(newName, null, variationIndex, variationCount, current, total);
				onEdt(() -> d_progress.setValue(0));
			}

			@Override
			public void setState(RunState state) {
				onEdt(() -> {
					// The state is stored on the event thread, where the buttons read it.
					d_state = state;
					if (state == RunState.SIM_FINISHED) {
						d_finished = true;
						d_progress.setValue(d_progress.getMaximum());
						// With closeWhenDone the dialog disposes itself on SIM_FINISHED without
						// asking.
						if (d_closeWhenDone) {
							dispose();
						}
					}
					updateButtons();
				});
			}

			@Override
			public void update(IPropertySet meta) {
				double t = meta.get(Engine.META_TIME);
				int remaining = meta.get(Engine.META_REMAINING);
				onEdt(() -> {
					d_statusLbl.setText(String.format(Intl.intl("Time: %.1f s, occupants remaining: %d"), t, remaining));
					// Progress is the share of starting occupants who have left, on the bar's 0 to
					// 1000 scale: 200 starting and 50 remaining gives round(1000 × 0.75) = 750.
					// With no starting occupants the bar is left as it is.
					if (d_initialOccs > 0) {
						d_progress.setValue((int)Math.round(d_progress.getMaximum() * (1.0 - (double)remaining / d_initialOccs)));
					}
				});
			}

			@Override
			public void report(Throwable t) {
				printToLog(Intl.intl("Error:") + " " + t);
				// String.valueOf shows the text null when the error has no message.
				onEdt(() -> JOptionPane.showMessageDialog(RunSimDlg.this, String.valueOf(t.getMessage()), Intl.intl("Simulation Error"),
						JOptionPane.ERROR_MESSAGE));
			}

			@Override
			public void completed() {
				printToLog(Intl.intl("Simulation completed."));
			}

			@Override
			public void finished() {
				printToLog(Intl.intl("All simulations finished."));
			}
		};
	}

	/**
	 * Lets the buttons control the run; showResults shows its results. With closeWhenDone the
	 * dialog closes when the run ends.
	 */
	public void connect(IRunApi api, boolean closeWhenDone, Runnable showResults) {
		// Until this is called, the callbacks can still update the labels and the log.
		d_api = api;
		d_closeWhenDone = closeWhenDone;
		d_showResults = showResults;
		updateButtons();
	}
}
