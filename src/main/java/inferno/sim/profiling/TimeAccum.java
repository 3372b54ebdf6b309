package inferno.sim.profiling;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Wall-clock time spent in named phases of a run (e.g. "STARTUP", "SIMULATION"), in seconds. */
public class TimeAccum implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Double> d_total = new HashMap<>();
	private final Map<String, Long> d_started = new HashMap<>();

	public synchronized void start(String name) {
		d_started.put(name, System.nanoTime());
	}

	public synchronized void stop(String name) {
		Long t0 = d_started.remove(name);
		if (t0 != null)
			d_total.merge(name, (System.nanoTime() - t0) / 1e9, Double::sum);
	}

	/** The time spent in the phase, including a phase still running. */
	public synchronized double getTime(String name) {
		double t = d_total.getOrDefault(name, 0.0);
		Long t0 = d_started.get(name);
		return t0 != null ? t + (System.nanoTime() - t0) / 1e9 : t;
	}
}
