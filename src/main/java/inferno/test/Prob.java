/*
 * Runs one regression case from start to finish. It resolves the input file, loads it into a KB
 * and starts an Engine, which runs on its own thread. It then polls until the engine finishes or
 * the wall-clock limit passes, and records a STATUS_* code and an explanation. Interval tests are
 * checked through a timed callback with a 0.1 interval during the run and once more at the end,
 * followed by the final tests. The most recently evaluated test is remembered, so a failing test's
 * explain() text becomes the result. The tests must be set before run(), and run() empties them
 * again when it ends.
 */
package inferno.test;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.tests.IFinalTest;
import inferno.test.tests.IIntervalTest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import merlin.MerlinApp;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theUtil;

public class Prob implements Runnable {
	/**
	 * Default root for input files, used when the SOURCE_DIR environment entry is absent or empty;
	 * joined with a backslash, then File.separator and the relative input name.
	 */
	public static final String INPUT_FILE_ROOT = System.getenv("EXTLIBS") + "\\pth-nightly-test-input-files";
	
	/**
	 * Result codes kept in d_status and written as the first CSV column by WriteFile.
	 */
	public static final int STATUS_PASS = 0;
	public static final int STATUS_FAILINTERVALTEST = 1;
	public static final int STATUS_FAILFINALTEST = 2;
	public static final int STATUS_NOSTART = 3;
	public static final int STATUS_FAIL_RUNTIME = 4;
	public static final int STATUS_FAILINT = 5;
	public static final int STATUS_FAIL_SIMTIME = 6;

	private final static Logger LOGGER = Logger.getLogger(Prob.class.getName());
	

	/** Unique, readable name for the test case. Does not need to be equal to input file name. */
	private final String d_name;
	
	/** Merlin application preferences */
	private TeciProps d_prefs;
	
	/** Name of input file */
	private String d_inputFile;
	
	/** Results of test  */
	private String d_expl;
	
	/** Time limit in seconds */
	private long d_timeLimit;
	
	/** STATUS_* constant */
	private int d_status;
	
	/**
	 * Most recently evaluated tests; after a failure each holds the failing test, whose explain()
	 * text updateExplanation reports.
	 */
	private IIntervalTest d_lastIntervalTest;
	private IFinalTest d_lastFinalTest;
	
	/** Actual time elapsed in KB engine run */
	private long d_runTime;
	
	/**
	 * Sim time reached when the engine finishes naturally; stays 0 if the case fails on time
	 * limits, on an interval test during the run, or while loading.
	 */
	private double d_simTime;

	/**
	 * Passed to the parsers when the input is loaded, and appended to the case name.
	 */
	private Tweaks.ITweak d_tweaks;

	private IIntervalTest[] d_intervalTests;

	private IFinalTest[] d_finalTests;

	/**
	 * The name is the first part returned by FilenameManager.splitFilename; loadKB treats the
	 * second part as the file type.
	 */
	public Prob(final String inputFile, final long timeLimitSeconds, final Tweaks.ITweak tweaks) {
		this(getNameFromFile(inputFile), inputFile, timeLimitSeconds, tweaks);
	}

	/**
	 * Each case loads its own preferences. Test arrays start empty, so a case with no tests passes
	 * whenever the engine finishes naturally.
	 */
	public Prob(final String name, final String inputFile, final long timeLimitSeconds, final Tweaks.ITweak tweaks) {
		d_name = getName(name, tweaks);
		
		// Fall back to default preferences when none can be loaded
		try { d_prefs = MerlinApp.loadAppPreferences(); }
		catch (IOException e) {
			LOGGER.log(Level.INFO, "Application preferences not found, using defaults.");
			d_prefs = new TeciProps();
		}
		
		d_inputFile = inputFile;
		d_timeLimit = timeLimitSeconds;
		
		// -1 matches no STATUS_* constant and marks a case that has not been run yet.
		d_status = -1;
		d_lastIntervalTest = null;
		d_lastFinalTest = null;
		
		d_intervalTests = new IIntervalTest[0];
		d_finalTests = new IFinalTest[0];
		d_tweaks = tweaks;
		setExpl("");
	}
	

	
	public long getTimeLimit() { return d_timeLimit; }
	public TeciProps getPrefs() { return d_prefs; }
	public String getName() { return d_name; }
	
	private static String getNameFromFile(String inputFile) {
		
		return FilenameManager.splitFilename(inputFile)[0];
	}
	
	/**
	 * Appends an underscore unless the name already ends in a space, then the tweak's toString().
	 * For example, "fire" with a tweak printing "T1" becomes "fire_T1", while "fire " becomes
	 * "fire T1".
	 */
	private static String getName(String name, Tweaks.ITweak tweaks) {
		if (!name.endsWith(" ")) { name += "_"; }
		name += tweaks.toString();
		return name;
	}

	
	public void setPrefs(final TeciProps prefs) {
		d_prefs = prefs;
	}
	
	public int getStatus() { return d_status; }
	
	private IIntervalTest getLastIntervalTest() { return d_lastIntervalTest; }
	private IFinalTest getLastFinalTest() { return d_lastFinalTest; }
	
	/**
	 * Both setters return this so calls can be chained after construction; cleanup() replaces the
	 * arrays with empty ones after run().
	 */
	public Prob setIntervalTests(IIntervalTest... tests) {
		d_intervalTests = tests;
		return this;
	}
	
	public Prob setFinalTests(IFinalTest... tests) {
		d_finalTests = tests;
		return this;
	}
	
	@Override
	public void run() {
		  // The default uncaught-exception handler is process-wide, so it is installed only when
		  // none exists. It keeps only the first exception, so the wait loop in runImpl can cancel
		  // the engine and rethrow it.
		  boolean uncaughtExceptionHandlerSet = false;

	        // capture uncaught exceptions in KB threads
	        final AtomicReference<Throwable> caughtException = new AtomicReference<Throwable>();

	        if (Thread.getDefaultUncaughtExceptionHandler() == null) {

	            uncaughtExceptionHandlerSet = true;

	            Thread.setDefaultUncaughtExceptionHandler((t, exception) -> caughtException.compareAndSet(null, exception));
	        }

	        try {
	        	LOGGER.info(String.format("running %s", d_name));
	            runImpl(caughtException);
	        }
	        catch (Throwable e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
				
				d_status = STATUS_FAILINT;
				setExpl(String.format("exception thrown - %s: %s", e.getClass().getSimpleName(), e.getLocalizedMessage()));
	        }
	        finally {

	            // Removed only if this call installed it, so a handler set elsewhere stays in
	            // place.
	            if (uncaughtExceptionHandlerSet) {
	                Thread.setDefaultUncaughtExceptionHandler(null);
	            }

	            // Order matters: the explanation must be final before printStatus logs it, and
	            // cleanup runs last because updateExplanation reads the last evaluated tests.
	            updateExplanation();
	            
	            printStatus();
	            
	            cleanup();
	        }
	}
	
	/**
	 * Logs SUCCESS or FAILURE with the name; on failure the explanation follows on a tab-indented
	 * line.
	 */
	private void printStatus() {
		String testStatus = (d_status == STATUS_PASS) ? "SUCCESS" : "FAILURE";
		
		LOGGER.log(Level.INFO, String.format("%s -- %s", testStatus, getName()));
		if (d_status != STATUS_PASS) {
			LOGGER.log(Level.INFO, String.format("\t%s", getExpl()));
		}
	}
	
	/**
	 * Turns d_status into the final text. Failing tests supply their own explain(), NOSTART and
	 * FAILINT keep the earlier message behind a prefix, and both time-limit codes replace it with
	 * a fixed message.
	 */
	private void updateExplanation() {
		switch (getStatus()) {
        	case STATUS_PASS:			
           		setExpl("");
           		break;
        	case STATUS_FAILINTERVALTEST:
        		setExpl(getLastIntervalTest().explain());
        		break;
        	case STATUS_FAILFINALTEST:	setExpl(getLastFinalTest().explain());
        		break;
        	case STATUS_NOSTART:		setExpl("[Unable to start test] " + getExpl());
        		break;
        	case STATUS_FAIL_RUNTIME:	setExpl("Run time exceeded");
        		break;
        	case STATUS_FAILINT:		setExpl("[Test interrupted] " + getExpl());
        		break;
        	case STATUS_FAIL_SIMTIME:	setExpl("Sim time exceeded");
        		break;
        	default:					setExpl("Unknown error");		
        		break;
        }
	}
	
	/**
	 * After this, a second run() of the same object would run with no tests at all.
	 */
	private void cleanup() {
		d_intervalTests = new IIntervalTest[0];
		d_lastIntervalTest = null;
		d_finalTests = new IFinalTest[0];
		d_lastFinalTest = null;
	}
	
	/**
	 * Resolves the input under INPUT_FILE_ROOT when SOURCE_DIR is absent or empty, otherwise under
	 * the directory EnvUtil returns for it. A URL conversion failure becomes a RuntimeException
	 * wrapping FileNotFoundException, which run() reports as STATUS_FAILINT.
	 */
	private URL getInputFileURL() {
		String srcProp = System.getenv().getOrDefault(TestPrefs.SOURCE_DIR.key, "");
		if (srcProp.isEmpty()) {
			File f = new File(INPUT_FILE_ROOT + File.separator + d_inputFile);
			try { return f.toURI().toURL(); }
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
				throw new RuntimeException(new FileNotFoundException(f.getPath()));
			}
		}
		else {
			File srcDir = EnvUtil.getDir(TestPrefs.SOURCE_DIR);
			File inputFile = new File(srcDir, d_inputFile);
			try { return inputFile.toURI().toURL(); }
			catch (Exception e) {
				throw new RuntimeException(new FileNotFoundException(inputFile.getAbsolutePath()));
			}
		}
	}
	
	/**
	 * Returns early with STATUS_NOSTART when loading or engine construction throws. Otherwise it
	 * ends with PASS, FAILINTERVALTEST, FAILFINALTEST, FAIL_RUNTIME or FAIL_SIMTIME, or it throws
	 * to run().
	 */
	private void runImpl(AtomicReference<Throwable> caughtException) throws Throwable {
		final URL urlInputFile = getInputFileURL();
		
		final KB kb;
		try { kb = loadKB(urlInputFile, d_tweaks, d_name); }
		catch (Throwable t) {
			LOGGER.log(Level.SEVERE, "error loading: " + d_inputFile);
			LOGGER.log(Level.SEVERE, t.toString(), t);
			d_status = STATUS_NOSTART;
			setExpl("error loading " + d_inputFile + " - " + t.getMessage());
			return;
		}
		
		final Param p = kb.getParams();
		
		// The native library is loaded only when the loaded parameters enable visualization.
		if (p.show_vis) {
			System.loadLibrary("Pathfinder_jni");
		}
		
		final Engine e;
		try { e = new Engine(kb, p, new TimeAccum()); }
		catch (FileNotFoundException ex) {
			LOGGER.log(Level.SEVERE, ex.toString(), ex);
			d_status = STATUS_NOSTART;
			setExpl("error loading " + d_inputFile + " - " + ex.getClass().getName() + ": " + ex.getMessage());
			return;
		}
		
		// Set inside the timed callback and read by this thread after the wait loop, hence atomic.
		final AtomicBoolean intervalTestFail = new AtomicBoolean(false);
		
		// Set a timed callback to check interval tests
		e.setTimedCallback(0.1, new Runnable() { public void run() { synchronized(this) {
			// Skips checking once the engine is done. A failing interval test cancels the engine,
			// so the wait loop below ends before the time limit.
			if (e.isFinished()) return;
			if (!runIntervalTests(kb, d_intervalTests)) { 
				e.cancel();
				intervalTestFail.set(true);
			}
		}}});
		
		// Run
		e.run(d_prefs); //note this launches the engine in a new thread so we still need to wait here.
		
		// Wait till the engine is finished or the time limit is exceeded
		final long tStart = System.currentTimeMillis();
		final long tMax = tStart + (d_timeLimit*1000);
		// Polls every 100 ms; with a limit of 60 seconds, tMax is tStart plus 60000 ms. An
		// exception captured by the default handler cancels the engine and is rethrown to run().
		while (!e.isFinished() && System.currentTimeMillis() < tMax) {
	        if (caughtException.get() != null) {
	            e.cancel();
	            throw caughtException.get();
	        }
			// An interrupt is only logged; the loop goes on waiting.
			try { Thread.sleep(100); }
			catch (InterruptedException ex) {
				LOGGER.log(Level.SEVERE, ex.toString(), ex);
			}
		}
		// Anything this throws reaches run() and becomes STATUS_FAILINT.
		e.throwCaughtExceptionIfPresent();

		// If a interval test failed, well return
		if (intervalTestFail.get()) return;
		
		// At the end measure run and sim time
		d_runTime = System.currentTimeMillis() - tStart;
		
		// Ensure the engine terminated "naturally"
		if (e.isFinished() && (theUtil.le( kb.getCurrentSimTime(), kb.getParams().max_time,
		                           1e-6 + kb.getParams().dt_init) || kb.getParams().max_time == 0.)) {
			// Engine finished
			d_simTime = kb.getCurrentSimTime();
			
			// Run interval and final tests
			if (runIntervalTests(kb, d_intervalTests) && runFinalTests(kb, d_finalTests)) {
				// Interval tests run once more on the end state, and final tests run only if they
				// all pass; a failing test has already set d_status itself.
				d_status = STATUS_PASS;
			}
		}
		else {
			// Reached when the engine is not finished or its sim time is past max_time plus the
			// 1e-6 + dt_init tolerance. Below max_time, or with max_time 0, the wall-clock limit
			// is blamed; otherwise the sim time is.
			if (kb.getCurrentSimTime() < kb.getParams().max_time || kb.getParams().max_time == 0.) {
				// Time limit exceeded
				e.cancel();
				d_status = STATUS_FAIL_RUNTIME;
			}
			else {
				e.cancel();
				d_status = STATUS_FAIL_SIMTIME;
			}
		}
	}

	/**
	 * Picks how to open the input by its extension, and the comparison with "zip" is
	 * case-sensitive. A zip must hold exactly one entry, which is read and typed by the entry's
	 * own name; any other file is streamed directly. Try-with-resources closes the streams and the
	 * zip once the KB is built.
	 */
	private static KB loadKB(final URL urlInputFile, final Tweaks.ITweak tweaks, final String outName) throws Throwable {
	    LOGGER.fine(String.format("loadKB() urlInputFile=%s tweaks=%s outName=%s", urlInputFile, tweaks, outName));
		String fileType = FilenameManager.splitFilename(urlInputFile.getFile())[1].trim();
		if (fileType.equals("zip")) {
	        try (final ZipFile zfile = new ZipFile(Paths.get(urlInputFile.toURI()).toFile())) {
	            if (zfile.size() != 1) { throw new IOException(String.format("Expected \"%s\" to have exactly one entry; found %d entries.", urlInputFile.toString(), zfile.size())); }
	            final ZipEntry entry = zfile.entries().nextElement();
	            try (final InputStream in = zfile.getInputStream(entry)) {
	                return loadKB(in, urlInputFile, entry.getName(), outName, tweaks);
	            }
	        }
	    }
	    else {
	        try (final InputStream in = urlInputFile.openStream()) {
	            return loadKB(in, urlInputFile, urlInputFile.getPath(), outName, tweaks);
	        }
	    }
	}

	/**
	 * Dispatches on the extension of inName: "txt" goes through ParseTxt, "pth" through ParsePth
	 * and kb.init, and any other extension returns null.
	 */
	private static KB loadKB(final InputStream inStream, final URL urlInputFile, final String inName, final String outName, final Tweaks.ITweak tweaks) throws Throwable {
	    String fileType = FilenameManager.splitFilename(inName)[1].trim();
	    switch (fileType) {
	        case "txt": {
	        	ParseTxt parser = null;
	        	try {
	        		parser = new ParseTxt(
		        		inStream,
		        		new File(urlInputFile.getPath()).getParentFile(),
		        		inName,
		        		tweaks
		        	);
	        		parser.run();
	        		return parser.getKB();
	        	}
	        	catch (Throwable t) {
	        		// A failure after the parser exists is replaced by an IOException naming the
	        		// last line number and text read; a failure in the constructor propagates
	        		// unchanged.
	        		if (parser != null) throw new IOException("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine());
	        		else throw t;
	        	}
	        }

	        case "pth": {
	        	// Outputs go under STORE_LOCATION in a "results" subfolder, or in a subfolder
	        	// named by a fixed literal when STORE_INCLUDE_VERSION is on.
	        	File outDir = EnvUtil.getDir(TestPrefs.STORE_LOCATION);
                String resultsName = "results";
                if (EnvUtil.get(TestPrefs.STORE_INCLUDE_VERSION)) {
                    resultsName = "2026.2.0715";
                }
                outDir = new File(outDir, resultsName);
	        	final Path path = Paths.get(urlInputFile.toURI());
	        	
	            // Copies the input into the parent folder of outName under outDir, replacing an
	            // earlier copy and keeping its attributes; a copy error is only logged and loading
	            // continues.
	            if (EnvUtil.get(TestPrefs.COPY_INPUT_FILE)) {
	                final File parentDir = new File(outDir, outName).getParentFile();
	                if (parentDir != null) {
	                    parentDir.mkdirs();
	                    try {
	                        final Path srcPath = path;
	                        final Path dstPath = parentDir.toPath().resolve(srcPath.getFileName());
	                        Files.copy(srcPath, dstPath, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
	                    }
	                    catch (Exception e) {
							LOGGER.log(Level.SEVERE, e.toString(), e);
	                    }
	                }
	            }
	            
	            // IGNORE_ERRORS is always set; MAKE_VIS_FILES is OR-ed in as a bit flag when the
	            // environment asks for it.
	            int options = ParsePth.IGNORE_ERRORS;
	            if (EnvUtil.get(TestPrefs.MAKE_VIS_FILES)) {
	                options |= ParsePth.MAKE_VIS_FILES;
	            }
	            final KB kb = ParsePth.load(inStream, outDir, outName, null, tweaks, options);
	            // The pth KB is initialised here with a progress reporter that does nothing,
	            // before it is returned.
	            kb.init(EmptyTaskProgress.INSTANCE);
	            return kb;
	        }

	        default: return null;
	    }
	}
	
	/**
	 * Stops at the first failing test and sets FAILINTERVALTEST, and d_lastIntervalTest keeps that
	 * test; an empty array passes. Called from the timed callback during the run and once after
	 * it.
	 */
	private boolean runIntervalTests(KB kb, IIntervalTest[] tests) {
		for (IIntervalTest test : tests) {
			d_lastIntervalTest = test;
			if (!test.evalInterval(kb)) {
				d_status = STATUS_FAILINTERVALTEST;
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same pattern as the interval tests: the first failure sets FAILFINALTEST and stops, and an
	 * empty array passes.
	 */
	private boolean runFinalTests(KB kb, IFinalTest[] tests) {
		for (IFinalTest test : tests) {
			d_lastFinalTest = test;
			if (!test.evalFinal(kb)) {
				d_status = STATUS_FAILFINALTEST;
				return false;
			}
		}
		return true;
	}

	public void setExpl(String d_expl) {
		this.d_expl = d_expl;
	}

	public String getExpl() {
		return d_expl;
	}

	public double getSimTime() {
		return d_simTime;
	}

	/**
	 * Returns seconds; a FAIL_RUNTIME case reports exactly the limit. For example, d_runTime of
	 * 12345 ms gives 12.345.
	 */
	public double getRunTime() {
		if (d_status == STATUS_FAIL_RUNTIME) return d_timeLimit;
		else return d_runTime / 1000.;
	}
	
	@Override
	public String toString() {
		return String.format("Prob[name=%s]", getName());
	}

}
