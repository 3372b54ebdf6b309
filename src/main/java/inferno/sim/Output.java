/*
 * Keeps a run's results files open across its steps. The constructor opens the room and door CSVs,
 * the queue CSVs and JSON writers that are enabled, and the animation file when a path is given,
 * then writes the PFR file. start and afterStep go through writeDue, which writes frames as their
 * due times pass. finish writes the last frame, closes the per-frame files and writes the
 * end-of-run outputs. After deserialization, reopen must run before any further frame.
 */
package inferno.sim;

import common.io.pfr.PFRFile;

import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.output.DoorUsageWriter;
import inferno.sim.output.OccDataCumulativeWriter;
import inferno.sim.output.OccVisWriter;
import inferno.sim.output.QueuePathWriter;
import inferno.sim.output.QueueServiceWriter;
import inferno.sim.output.QueueWriter;
import inferno.sim.output.RoomUsageWriter;
import inferno.sim.output.SummaryWriter;
import inferno.sim.output.json.AJsonInfoWriter;
import inferno.sim.output.json.CombinedOutputWriterJson;
import inferno.sim.output.json.DoorUsageWriterJson;
import inferno.sim.output.json.OccDataCumulativeWriterJson;
import inferno.sim.output.json.OccDataWriterMultipleJson;
import inferno.sim.output.json.OccParamsWriterJson;
import inferno.sim.output.json.QueuePathWriterJson;
import inferno.sim.output.json.QueueServiceWriterJson;
import inferno.sim.output.json.QueueWriterJson;
import inferno.sim.output.json.RoomUsageWriterJson;
import inferno.sim.output.json.SocialDistanceAccumulatedWriterJson;
import inferno.sim.profiling.TimeAccum;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The outputs of a run: opens the writers, has them write a frame at the cadences the parameters
 * give, and at the end writes the occupant, summary, performance and combined outputs. It lives in
 * the knowledge base, so a snapshot carries the writers' state.
 */
public class Output implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(Output.class.getName());

	private final KB d_kb;
	private final RoomUsageWriter d_rooms;
	private final DoorUsageWriter d_doors;
	private final QueueWriter d_queues;
	private final QueuePathWriter d_queuePaths;
	private final QueueServiceWriter d_queueServices;
	private final OccVisWriter d_vis;
	private final List<AJsonInfoWriter> d_json = new ArrayList<>();
	private final SocialDistanceAccumulatedWriterJson d_sd;
	/**
	 * These are the next times a CSV/JSON frame and an animation frame fall due. Each starts at
	 * the simulation time at construction and grows by dt_csv_data or dt_vis per frame written.
	 */
	private double d_nextCsv;
	private double d_nextVis;
	/**
	 * These are the times of the last frames written, so finish can skip a second frame at the
	 * same time. NaN compares unequal to everything, so the first frame is never skipped.
	 */
	private double d_lastCsv = Double.NaN;
	private double d_lastVis = Double.NaN;
	/**
	 * Completed time steps. The count goes to the performance file and lets start tell a fresh run
	 * from one resumed after steps had run.
	 */
	private int d_steps;

	/** Text output to the file (UTF-8), making its folder if needed. */
	public static PrintStream openTxtStream(String path) throws FileNotFoundException {
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		return new PrintStream(new FileOutputStream(f), false, StandardCharsets.UTF_8);
	}

	/** Text output to a stream that survives snapshots. */
	public static PrintStream openTxtStream(SerializedOutputStream stream) throws FileNotFoundException {
		return new PrintStream(stream, false, StandardCharsets.UTF_8);
	}

	Output(KB kb) throws FileNotFoundException {
		d_kb = kb;
		Param p = kb.getParams();
		// getAbsoluteFile gives even a bare file name a parent folder to create.
		new File(p.out_room_usage).getAbsoluteFile().getParentFile().mkdirs();
		d_rooms = new RoomUsageWriter(kb);
		d_rooms.open(p);
		d_rooms.writeHeader();
		d_doors = new DoorUsageWriter(kb);
		d_doors.open(p);
		d_doors.writeHeader();
		// Each queue writer exists only when its isEnabled check passes. A null field means that
		// output is off, and every later use checks for null first.
		d_queues = QueueWriter.isEnabled(kb) ? new QueueWriter(kb) : null;
		d_queuePaths = QueuePathWriter.isEnabled(kb) ? new QueuePathWriter(kb) : null;
		d_queueServices = QueueServiceWriter.isEnabled(kb) ? new QueueServiceWriter(kb) : null;
		if (d_queues != null) {
			d_queues.open(p);
			d_queues.writeHeader(kb);
		}
		if (d_queuePaths != null) {
			d_queuePaths.open(p);
			d_queuePaths.writeHeader(kb);
		}
		if (d_queueServices != null) {
			d_queueServices.open(p);
			d_queueServices.writeHeader(kb);
		}
		// No animation file when the caller asked for none
		d_vis = p.out_occ_time_history != null ? new OccVisWriter(kb) : null;
		// If the animation file cannot be opened, the CSV writers already open are closed and the
		// error is rethrown as the one checked exception the constructor declares.
		try {
			if (d_vis != null)
				d_vis.open(p);
		} catch (IOException e) {
			closeQuietly(d_rooms, d_doors, d_queues, d_queuePaths, d_queueServices);
			throw asFileNotFound(e);
		}
		SocialDistanceAccumulatedWriterJson sd = null;
		if (p.enable_json_output) {
			if (DoorUsageWriterJson.isWriterEnabled(kb))
				d_json.add(new DoorUsageWriterJson(kb));
			if (RoomUsageWriterJson.isWriterEnabled(kb))
				d_json.add(new RoomUsageWriterJson(kb));
			if (OccDataCumulativeWriterJson.isWriterEnabled(kb))
				d_json.add(new OccDataCumulativeWriterJson(kb));
			if (QueueWriterJson.isWriterEnabled(kb))
				d_json.add(new QueueWriterJson(kb));
			if (QueuePathWriterJson.isWriterEnabled(kb))
				d_json.add(new QueuePathWriterJson(kb));
			if (QueueServiceWriterJson.isWriterEnabled(kb))
				d_json.add(new QueueServiceWriterJson(kb));
			if (OccParamsWriterJson.isWriterEnabled(kb))
				d_json.add(new OccParamsWriterJson(kb));
			if (!p.occ_csv_file_as_one)
				d_json.add(new OccDataWriterMultipleJson(kb));
			if (SocialDistanceAccumulatedWriterJson.isWriterEnabled(kb))
				d_json.add(sd = new SocialDistanceAccumulatedWriterJson(kb, p.social_distance_value));
			// Each JSON writer is opened at the current simulation time, which is also where the
			// first frame falls.
			for (AJsonInfoWriter w : d_json) {
				try {
					w.open(kb.getCurrentSimTime(), p);
				} catch (IOException e) {
					closeQuietly(d_rooms, d_doors, d_queues, d_queuePaths, d_queueServices, d_vis);
					throw asFileNotFound(e);
				}
			}
		}
		d_sd = sd;
		// Setting both due times to now makes the check in start write a frame at once.
		d_nextCsv = kb.getCurrentSimTime();
		d_nextVis = kb.getCurrentSimTime();
		try {
			PFRFile.write(kb);
		} catch (IOException e) {
			closeQuietly(d_rooms, d_doors, d_queues, d_queuePaths, d_queueServices, d_vis);
			throw asFileNotFound(e);
		}
	}

	/** Opens the files again after the outputs were read back from a snapshot; they go on after its last frame. */
	void reopen() throws FileNotFoundException {
		Param p = d_kb.getParams();
		try {
			d_rooms.open(p);
			d_doors.open(p);
			if (d_queues != null)
				d_queues.open(p);
			if (d_queuePaths != null)
				d_queuePaths.open(p);
			if (d_queueServices != null)
				d_queueServices.open(p);
			if (d_vis != null)
				d_vis.open(p);
			for (AJsonInfoWriter w : d_json)
				w.open(d_kb.getCurrentSimTime(), p);
		} catch (IOException e) {
			closeQuietly(d_rooms, d_doors, d_queues, d_queuePaths, d_queueServices, d_vis);
			throw asFileNotFound(e);
		}
	}

	/**
	 * Closes each non-null argument and logs a failure instead of throwing, so the rest still get
	 * closed. A null stands for a disabled writer.
	 */
	private static void closeQuietly(Closeable... cs) {
		for (Closeable c : cs) {
			try {
				if (c != null)
					c.close();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Keeps the original error as the cause, so methods that declare only FileNotFoundException
	 * can pass on any IOException.
	 */
	private static FileNotFoundException asFileNotFound(IOException e) {
		FileNotFoundException f = new FileNotFoundException(e.getMessage());
		f.initCause(e);
		return f;
	}

	/** Writes the first frames when the run starts (not again when a snapshot resumes). */
	void start(double t) throws IOException {
		// d_steps is above zero once afterStep has run, so a run resumed from such a snapshot does
		// not repeat frames at the resume time.
		if (d_steps == 0)
			writeDue(t);
	}

	/** Called after each time step: writes the frames that are due. */
	void afterStep(double t) throws IOException {
		d_steps++;
		writeDue(t);
	}

	/**
	 * A frame is due once t reaches its due time less 1e-9, which absorbs rounding in sums of
	 * steps, so ten steps of 0.1 summing to 0.9999999999 still write the frame due at 1. Each call
	 * writes at most one frame of each kind and moves its due time on by one interval: with start
	 * 0, interval 1 and steps of 0.5, frames fall at 0, 1, 2.
	 */
	private void writeDue(double t) throws IOException {
		if (d_sd != null)
			d_sd.update(false);
		if (t >= d_nextCsv - 1e-9) {
			writeFrames(t);
			d_nextCsv += d_kb.getParams().dt_csv_data;
		}
		if (d_vis != null && t >= d_nextVis - 1e-9) {
			d_vis.writeFrame(d_lastVis = t);
			d_nextVis += d_kb.getParams().dt_vis;
		}
	}

	private void writeFrames(double t) {
		if (t == d_lastCsv) // the run ended on a step that wrote its frames
			return;
		d_lastCsv = t;
		d_rooms.writeFrame(t);
		d_doors.writeFrame(t);
		if (d_queues != null)
			d_queues.writeFrame(d_kb, t);
		if (d_queuePaths != null)
			d_queuePaths.writeFrame(d_kb, t);
		if (d_queueServices != null)
			d_queueServices.writeFrame(d_kb, t);
		for (AJsonInfoWriter w : d_json)
			w.writeFrame(t);
	}

	/** Writes the last frame and the end-of-run outputs, and closes the files. */
	void finish(double t, TimeAccum timeAccum) throws FileNotFoundException {
		Param p = d_kb.getParams();
		// The final social-distance update comes before the last frame is written.
		if (d_sd != null)
			d_sd.update(true);
		writeFrames(t);
		// A failed last animation frame is only logged, so the end-of-run outputs are still
		// written.
		try {
			if (d_vis != null && t != d_lastVis) // not when the run ended on a step that wrote its frame
				d_vis.writeFrame(t);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
		}
		// Only the CSV and animation files close here; the JSON writers are still used by
		// consolidate below.
		closeQuietly(d_rooms, d_doors, d_queues, d_queuePaths, d_queueServices, d_vis);
		CSVWriter occs = OccDataCumulativeWriter.open(p);
		OccDataCumulativeWriter.write(occs, d_kb, d_kb.getOccStats());
		OccDataCumulativeWriter.close(occs);
		SummaryWriter.printSummary(d_kb, timeAccum);
		try (PrintStream perf = openTxtStream(p.out_performance)) {
			perf.printf("Startup time (s):    %.3f%n", timeAccum.getTime("STARTUP"));
			perf.printf("Simulation time (s): %.3f%n", timeAccum.getTime("SIMULATION"));
			perf.printf("Simulated time (s):  %.3f%n", t);
			perf.printf("Time steps:          %d%n", d_steps);
			perf.printf("Occupants:           %d%n", d_kb.getAllAgentsEver().size());
		}
		try {
			// Each JSON writer consolidates its own output, then the combined writer runs one
			// open, frame and consolidate cycle at the final time.
			if (p.enable_json_output) {
				for (AJsonInfoWriter w : d_json)
					w.consolidate();
				CombinedOutputWriterJson combined = new CombinedOutputWriterJson(d_kb);
				combined.open(t, p);
				combined.writeFrame(t);
				combined.consolidate();
				SummaryWriter.printSummaryJson(d_kb, timeAccum);
			}
			// Errors from the JSON outputs and the final PFR write reach the caller, unlike the
			// logged animation-frame error above.
			PFRFile.write(d_kb);
		} catch (IOException e) {
			throw asFileNotFound(e);
		}
	}
}
