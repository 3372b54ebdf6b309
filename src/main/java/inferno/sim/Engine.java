package inferno.sim;

import common.Flags;

import inferno.data2.PredefTag;
import inferno.sim.profiling.TimeAccum;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TeciProps;

/**
 * Runs a simulation on its own thread: steps the knowledge base by the time step until every
 * occupant is done (or the end time), writes the outputs at their cadences and snapshots, and can
 * be paused, resumed and cancelled. Observers are told the engine's state (an IPropertySet with
 * META_STATE, META_TIME and META_REMAINING).
 */
@SuppressWarnings("deprecation")
public class Engine extends Observable {
	private static final Logger LOGGER = Logger.getLogger(Engine.class.getName());

	public static enum State { READY, RUNNING, PAUSED, FINISHED, CANCELED }

	public static final IPropertySet.Prop<State> META_STATE = new IPropertySet.Prop<>("Engine.STATE", State.READY);
	/** The simulated time (s). */
	public static final IPropertySet.Prop<Double> META_TIME = new IPropertySet.Prop<>("Engine.TIME", 0.0);
	/** Occupants not out: all that entered the simulation (emitted ones too) less those that exited, as the outputs count them. */
	public static final IPropertySet.Prop<Integer> META_REMAINING = new IPropertySet.Prop<>("Engine.REMAINING", 0);

	private final KB d_kb;
	private final Param d_params;
	private final TimeAccum d_timeAccum;
	private final Output d_output;
	private final Object d_lock = new Object();
	private final CountDownLatch d_done = new CountDownLatch(1);
	private final List<Object[]> d_callbacks = new ArrayList<>();
	private volatile State d_state = State.READY;
	private volatile boolean d_paused;
	private volatile boolean d_canceled;
	private volatile boolean d_snapshotRequested;
	private volatile boolean d_finished;
	private volatile Throwable d_exception;
	private double d_nextSnapshot;

	/** The number of threads to use: the nthreads option, or one per processor. */
	public static int getNumProcThreads() {
		int n = Flags.NTHREADS.getValue();
		return n > 0 ? n : Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Readies the simulation of the (initialized) knowledge base and opens its outputs, or takes up
	 * the outputs a snapshot's knowledge base carries.
	 */
	public Engine(KB kb, Param params, TimeAccum timeAccum) throws FileNotFoundException {
		d_kb = kb;
		d_params = params;
		d_timeAccum = timeAccum != null ? timeAccum : new TimeAccum();
		d_timeAccum.start("STARTUP");
		if (!kb.isInitialized())
			kb.init(thunderheadeng.util.EmptyTaskProgress.INSTANCE);
		if (kb.getOutput() == null) {
			kb.setOutput(new Output(kb));
			new File(getSnapshotFile(params)).delete(); // a new run takes its own snapshots
		} else
			kb.getOutput().reopen();
		d_output = kb.getOutput();
		d_nextSnapshot = kb.getCurrentSimTime() + params.dt_snapshot;
		d_timeAccum.stop("STARTUP");
	}

	public KB getKB() {
		return d_kb;
	}

	/** Calls the callback on the engine's thread every interval of simulated time. */
	public void setTimedCallback(double interval, Runnable callback) {
		synchronized (d_callbacks) {
			d_callbacks.add(new Object[] { interval, d_kb.getCurrentSimTime() + interval, callback });
		}
	}

	/** Starts the simulation on its own thread. */
	public void run(TeciProps prefs) {
		Thread t = new Thread(this::loop, "Simulation");
		t.setDaemon(true);
		t.start();
	}

	public void pause() {
		d_paused = true;
		if (d_state == State.RUNNING)
			setState(State.PAUSED);
	}

	public void resume() {
		synchronized (d_lock) {
			d_paused = false;
			d_lock.notifyAll();
		}
		if (d_state == State.PAUSED)
			setState(State.RUNNING);
	}

	public void cancel() {
		synchronized (d_lock) {
			d_canceled = true;
			d_lock.notifyAll();
		}
	}

	/** Has a snapshot written at the end of the current time step. */
	public void scheduleSnapshot() {
		d_snapshotRequested = true;
	}

	/** The visual debugger belongs to the native renderer, which is not part of this build. */
	public void showVis() {
		LOGGER.info("The simulation debug view is not available.");
	}

	public boolean isFinished() {
		return d_finished;
	}

	public boolean wasCanceled() {
		return d_canceled;
	}

	/** Waits until the run ends, checking every interval (ms); rethrows what ended it abnormally. */
	public void waitUntilFinished(long intervalMs) throws FileNotFoundException, ExecutionException {
		try {
			while (!d_done.await(intervalMs, TimeUnit.MILLISECONDS)) {
				// keep waiting
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		throwCaughtExceptionIfPresent();
	}

	public void throwCaughtExceptionIfPresent() throws FileNotFoundException, ExecutionException {
		Throwable t = d_exception;
		if (t instanceof FileNotFoundException f)
			throw f;
		if (t != null)
			throw new ExecutionException(t);
	}

	private void setState(State state) {
		d_state = state;
		PropertySet meta = new PropertySet();
		meta.set(META_STATE, state);
		meta.set(META_TIME, d_kb.getCurrentSimTime());
		meta.set(META_REMAINING, d_kb.getAllAgentsEver().size() - d_kb.getPredefTag(PredefTag.EXITED).getTaggedCount());
		setChanged();
		notifyObservers(meta);
	}

	private void loop() {
		d_timeAccum.start("SIMULATION");
		try {
			setState(d_paused ? State.PAUSED : State.RUNNING);
			double dt = d_params.dt_init;
			long lastNotify = System.currentTimeMillis();
			d_output.start(d_kb.getCurrentSimTime());
			while (true) {
				synchronized (d_lock) {
					while (d_paused && !d_canceled)
						d_lock.wait();
				}
				if (d_snapshotRequested) {
					d_snapshotRequested = false;
					writeSnapshot();
				}
				if (d_canceled || isDone())
					break;
				d_kb.step(dt);
				double t = d_kb.getCurrentSimTime();
				d_output.afterStep(t);
				runCallbacks(t);
				if (d_params.dt_snapshot > 0 && t >= d_nextSnapshot - 1e-9) { // 0: no periodic snapshots
					writeSnapshot();
					d_nextSnapshot += d_params.dt_snapshot;
				}
				if (System.currentTimeMillis() - lastNotify >= d_params.dt_wall_meta * 1000) {
					lastNotify = System.currentTimeMillis();
					setState(d_state);
				}
				if (d_params.realtime || d_params.slower > 0)
					Thread.sleep((long)(dt * 1000 * Math.max(1, d_params.slower)));
			}
			d_timeAccum.stop("SIMULATION");
			d_output.finish(d_kb.getCurrentSimTime(), d_timeAccum);
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, "The simulation failed: " + t, t);
			d_exception = t;
		} finally {
			d_timeAccum.stop("SIMULATION");
			d_finished = true;
			setState(d_canceled ? State.CANCELED : State.FINISHED);
			d_done.countDown();
		}
	}

	/** Whether the run is over: the end time is reached, or every occupant is done (when an empty model shuts down). */
	private boolean isDone() {
		double t = d_kb.getCurrentSimTime();
		if (d_params.max_time > 0 && t >= d_params.max_time - 1e-9)
			return true;
		return (d_params.shutdown_empty || d_params.max_time <= 0) && d_kb.isEvacuationDone();
	}

	private void runCallbacks(double t) {
		synchronized (d_callbacks) {
			for (Object[] cb : d_callbacks) {
				if (t >= (Double)cb[1] - 1e-9) {
					cb[1] = (Double)cb[1] + (Double)cb[0];
					((Runnable)cb[2]).run();
				}
			}
		}
	}

	/**
	 * Appends a snapshot of the run to the snapshot file: the time, then the length and bytes of the
	 * serialized knowledge base (with its outputs).
	 */
	private void writeSnapshot() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
				oos.writeObject(d_kb);
			}
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getSnapshotFile(d_params), true))) {
				out.writeDouble(d_kb.getCurrentSimTime());
				out.writeInt(bytes.size());
				bytes.writeTo(out);
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Could not write a snapshot: " + e, e);
		}
	}

	/** The file the snapshots of a run go to. */
	public static String getSnapshotFile(Param params) {
		return params.out_snapshot_base + ".snapshots";
	}
}
