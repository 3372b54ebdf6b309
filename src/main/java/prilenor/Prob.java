/*
 * Loads one simulation input file and starts an engine for it, all inside the constructor through
 * init. The file's extension picks the loader: ".txt" goes through ParseTxt, ".pth" through
 * ParsePth, and any other extension loads nothing. On success an Engine and an OccTracker are
 * built over the loaded KB. On a load error the status becomes STATUS_NOSTART and both stay null.
 */
package prilenor;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccTracker;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;
import inferno.test.ParseTxt;
import inferno.test.Tweaks;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.TeciProps;

public class Prob extends Thread {
	/**
	 * Within this class d_status is only set to -1 at construction or to STATUS_NOSTART on a load
	 * error; the other codes are not assigned here.
	 */
	public static final int STATUS_PASS = 0;
	public static final int STATUS_FAILINTERVALTEST = 1;
	public static final int STATUS_FAILFINALTEST = 2;
	public static final int STATUS_NOSTART = 3;
	public static final int STATUS_FAILTIME = 4;
	public static final int STATUS_FAILINT = 5;
	
	
	private final TeciProps d_prefs;
	private File d_inputFile;														// input file (".txt" or ".pth")
	private int  d_status;															// STATUS_*
	private Engine d_engine;
	private Tweaks.ITweak d_tweaks;
	private OccTracker d_occTracker;
	
	
	public Prob(TeciProps prefs, String name, File inputFile, Tweaks.ITweak tweaks) throws FileNotFoundException {
		super(name);
		d_prefs = prefs;
		d_inputFile = inputFile;
		d_status = -1;
		d_engine = null;
		d_tweaks = tweaks;
		init();
	}
	
	
	private void init() throws FileNotFoundException {
		ParseTxt parser = null;
		KB kb;
		String fn = d_inputFile.getName();
		// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
		// is used: "lobby.pth" gives "pth", but "lobby" gives "lobby" and loads nothing.
		String fileType = fn.substring(fn.lastIndexOf(".") + 1);
		Param p = null;
		try {
			if (fileType.equals("txt")) {
				BufferedInputStream istrm = new BufferedInputStream(new FileInputStream(d_inputFile));
				parser = new ParseTxt(istrm, d_inputFile.getParentFile(), d_inputFile.getName(), d_tweaks);
	    		parser.run();
	    		kb = parser.getKB();
	    		p  = kb.getParams();
			}
			else if (fileType.equals("pth")) {
				int options = ParsePth.MAKE_VIS_FILES;
	    		kb = ParsePth.load(d_inputFile.getPath(),d_inputFile.getParentFile(),d_inputFile.getName(), d_tweaks, options);
	    		p  = kb.getParams();
	    		// Only the .pth branch calls kb.init here, with a progress reporter that does
	    		// nothing.
	    		kb.init(EmptyTaskProgress.INSTANCE);
	    	}
			else
				kb = null;
		}
        catch (Throwable t) {
        	System.err.println("error loading: " + d_inputFile);
        	// parser is set only on the .txt branch, so line details are printed only for text
        	// input.
        	if (parser != null) {
        		System.err.println("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine());
        	}
        	t.printStackTrace();
        	d_status = STATUS_NOSTART;
        	return;
        }
		
		// For an unknown extension kb and p are null. With assertions enabled this throws;
		// otherwise the checks below skip engine creation and the status stays -1.
		assert(p != null && kb != null);
		
		// load visualiser (as needed)
		if (p != null && p.show_vis) {
			System.loadLibrary("Pathfinder_jni");
		}
		
		// create engine and run
		if (p != null && kb != null) {
			d_engine = new Engine(kb,p,new TimeAccum());
			d_occTracker = new OccTracker(kb);
			// The engine is paused before run is called with the preferences.
			d_engine.pause();
			d_engine.run(d_prefs);
		}
	}
	
	
	public int getStatus() {
		return d_status;
	}
	
	
	public Engine getEngine() {
		return d_engine;
	}
	
	
	public OccTracker getOccTracker() {
		return d_occTracker;
	}
	
	
}
