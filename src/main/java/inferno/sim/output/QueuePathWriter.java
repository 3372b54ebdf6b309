/*
 * Writes a time series CSV of queue path activity: one header block, then one row per writeFrame
 * call with the current and total occupant counts, the average wait and the names and IDs of the
 * waiting occupants for every path of every base queue. The constructor gathers the paths once and
 * fixes their order by case-insensitive annotated name, so header columns and frame cells line up.
 * Callers construct the writer, call open, call writeHeader once, call writeFrame for each sampled
 * time, and finally call close; isEnabled tells whether any path exists to report.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.QPath;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;
import inferno.sim.output.WriterIntl.IColHeader;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class QueuePathWriter implements Serializable, Closeable {
    static final long serialVersionUID = 1L;
    
    /**
     * Returns true as soon as one base queue has a path; with no base queues the empty stream
     * yields false.
     */
    public static boolean isEnabled(KB kb) {
    	return kb.getBaseQueues().stream().anyMatch(
    			bq -> !bq.getPaths().isEmpty());
    }

    /* ------------
	 * Data Structures
	 * -----------*/
    
    public static enum Header implements IColHeader {
    	/**
    	 * Version marker column; the one-argument constructor gives it empty quantity and unit,
    	 * and writeFrame leaves its cells blank.
    	 */
    	VERSION(
    		intl("TeciVersion=1")
    	),
    	TIME(
    		intl("Time"),
    		intl("Time"),
    		intl("s")
    	),
    	CUR_COUNT(
    		intl("Count (Current)"),
    		intl("Occupants")
    	),
    	TOTAL_COUNT(
    		intl("Count (Total)"),
    		intl("Occupants")
    	),
    	AVG_WAIT_TIME(
    		intl("Average Wait"),
    		intl("Time"),
    		intl("s")
    	),
    	OCCS(
    		intl("Occupant Names")
    	),
    	OCC_IDS(
    		intl("Occupant IDs")
    	)
	;
    	public final ColHeaderString desc;
		public final ColHeaderString quantity;
		public final ColHeaderString unit;
		
		private Header(ColHeaderString desc) {
    		this(desc, new ColHeaderString(""), new ColHeaderString(""));
    	}
		
		/**
		 * Used for counts that have a quantity but no unit, such as Occupants.
		 */
		private Header(ColHeaderString desc, ColHeaderString unitlessQuantity) {
			this(desc, unitlessQuantity, new ColHeaderString(""));
		}
    	
    	private Header(ColHeaderString desc, ColHeaderString quantity, 
    			ColHeaderString unit) {
    		this.desc = desc; this.quantity = quantity; this.unit = unit;
    	}
    	
    	@Override public String toString() { return desc.toString(); }
    	
    	@Override public ColHeaderString desc() { return desc; }
		@Override public ColHeaderString quantity() { return quantity; }
		@Override public ColHeaderString unit() { return unit; }
    }
    
	/* ------------
	 * Members
	 * -----------*/
    private KB d_kb;
    private final CSVWriter d_out;
    private final SerializedOutputStream d_stream;
        
    /** Sorted by annotated names */
    private final List<QPath> d_sortedPaths;
    
	/* ------------
	 * Constructor & Initialization
	 * -----------*/
    
	public QueuePathWriter(KB kb) {
		d_kb = kb;
		
		d_out = new CSVWriter();
		d_stream = new SerializedOutputStream(
				kb.getParams().out_queue_paths_info);
		
		// Flattens the paths of every base queue into one mutable list so it can be sorted in
		// place below.
		ArrayList<QPath> paths = d_kb.getBaseQueues().stream(
				).flatMap(bq -> bq.getPaths().stream()
				).collect(Collectors.toCollection(ArrayList::new));
		
		// The comparison ignores case, so "exit a" comes before "Exit B"; Collections.sort is
		// stable, so paths with equal names keep the order the base queues gave them.
		Collections.sort(paths, new Comparator<QPath>() {
			@Override
			public int compare(QPath o1, QPath o2) {
				return o1.getAnnotatedName().compareToIgnoreCase(
						o2.getAnnotatedName());
			}
		});
        d_sortedPaths = paths;
	}
	
	/** Opens the queue path CSV writer.
	 * @throws FileNotFoundException */
	public void open(Param params) throws FileNotFoundException {
	    d_out.open(Output.openTxtStream(d_stream));
	}
	
	/** Closes the queue path CSV writer. */
	@Override public void close() throws IOException {
        d_out.close();
	}
    
	/* ------------
	 * Main Methods
	 * -----------*/

	public void writeHeader(KB kb) {
		HeaderWriterFiveRow headerWriter = new HeaderWriterFiveRow(
				d_sortedPaths.size() + 3);
		headerWriter.addCol(Header.VERSION);
		headerWriter.addCol(Header.TIME);
		// Five columns per path, in the same order writeFrame fills them; changing one loop
		// without the other shifts every later column.
		for(QPath path : d_sortedPaths) {
			headerWriter.addCol(Header.CUR_COUNT, path.getResultsID(), 
					path.getAnnotatedName());
			headerWriter.addCol(Header.TOTAL_COUNT, path.getResultsID(), 
					path.getAnnotatedName());
			headerWriter.addCol(Header.AVG_WAIT_TIME, path.getResultsID(), 
					path.getAnnotatedName());
			headerWriter.addCol(Header.OCCS, path.getResultsID(), 
					path.getAnnotatedName());
			headerWriter.addCol(Header.OCC_IDS, path.getResultsID(), 
					path.getAnnotatedName());
		}
		headerWriter.flushTo(d_out);
        d_out.flush();
	}

	public void writeFrame(KB kb, double t) {
		d_out.addEmpty(); //version column
		// The time goes in column 1, right after the blank version cell, and each path's five
		// cells follow it.
		d_out.add(t);
		for(QPath path : d_sortedPaths) {
			// Read once, so the count and both text cells describe the same set of waiting
			// occupants.
			List<OccAgent> curOccs = path.getWaitingOccupants();
			d_out.add(curOccs.size());
			d_out.add(path.getVisitedOccCount());
			d_out.add(path.getAverageCompletionTime());
			// Arrays.toString renders the names as "[a, b]", so a path with no waiting occupants
			// gives "[]".
			d_out.add(Arrays.toString(curOccs.stream().map(
					agent -> agent.getName()).toArray()));
			// Built from the same list in the same order as the names, so each ID sits at the same
			// position as its name.
			d_out.add(Arrays.toString(curOccs.stream().map(
					agent -> agent.getId()).toArray()));
		}
		d_out.nextRow();
		d_out.flush();
	}
}
