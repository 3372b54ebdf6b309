/*
 * Writes a time series CSV of queue-level statistics: a header block, then one row per writeFrame
 * call with eight values for each queue, covering current, completed, servicing, on-path and
 * traveling-to-path occupant counts and the average complete, service and path times. The queues
 * come from the KB's non-phantom recursive queue list and are sorted once in the constructor by
 * case-insensitive lineage name, which fixes the column order. Call open before writeHeader,
 * writeHeader once before any writeFrame, and close when done.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.QMetaQueue;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;
import inferno.sim.output.WriterIntl.IColHeader;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QueueWriter implements Serializable, Closeable {
    static final long serialVersionUID = 1L;

	/* ------------
	 * Static Methods
	 * -----------*/
    public static boolean isEnabled(KB kb) {
    	// Enabled whenever at least one base queue exists, unlike the path and service writers,
    	// which also require a path or a service point.
    	return !kb.getBaseQueues().isEmpty();
    }
    
    /* ------------
	 * Data Structures
	 * -----------*/
    
    public static enum Header implements IColHeader {
    	/**
    	 * One-argument constructor, so its quantity and unit are empty header strings; writeFrame
    	 * leaves this column blank.
    	 */
    	VERSION(
    		intl("TeciVersion=1")
    	),
    	TIME(
    		intl("Time"),
    		intl("Time"),
    		intl("s")
    	),
        CURR_COUNT(
        		intl("Current Count"),
            intl("Occupants")
        ),
        TOTAL_COMPLETED(
        		intl("Total Completed Count"),
            intl("Occupants")
        ),
        AVG_COMPLETE_TIME(
        		intl("Average Complete Time"),
            intl("Time"),
            intl("s")
        ),
        AVG_SERVICE_TIME(
        		intl("Average Service Time"),
            intl("Time"),
            intl("s")
        ),
        AVG_PATH_TIME(
        		intl("Average Path Time"),
            intl("Time"),
            intl("s")
        ),
        CURR_SERVICE_COUNT(
        		intl("Current Service Count"),
            intl("Occupants")
        ),
        CURR_PATH_COUNT(
        		intl("Current Path Count"),
            intl("Occupants")
        ),
        CURR_PATH_TRAVELING_COUNT(
        		intl("Current Traveling to Path Count"),
            intl("Occupants")
        )
    	;
    	public final ColHeaderString desc;
		public final ColHeaderString quantity;
		public final ColHeaderString unit;
    	
    	/**
    	 * Chains to the three-argument constructor with empty quantity and unit, so those fields
    	 * are never null.
    	 */
    	private Header(ColHeaderString desc) {
    		this(desc, new ColHeaderString(""), new ColHeaderString(""));
    	}
    	
		/**
		 * For counts that have a quantity but no unit, such as Occupants.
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
        
    /** Sorted by lineage names */
    private final List<QMetaQueue> d_sortedQueues;
    
	/* ------------
	 * Constructor & Initialization
	 * -----------*/
    
	public QueueWriter(KB kb) {
		d_kb = kb;
		
		d_out = new CSVWriter();
		// Only records the output target from the parameters; the file is opened later by open.
		d_stream = new SerializedOutputStream(kb.getParams().out_queues_info);
		
		// This list object is reordered by the sort below.
		ArrayList<QMetaQueue> queues = d_kb.getNonPhantomRecursiveQueueList();
		
		// Lineage names order the columns; the comparison ignores case and is lexical, so "Q10"
		// comes before "q2", and equal names keep their order because the sort is stable.
		Collections.sort(queues, new Comparator<QMetaQueue>() {
			@Override
			public int compare(QMetaQueue o1, QMetaQueue o2) {
				return o1.getLineageName().compareToIgnoreCase(
						o2.getLineageName());
			}
		});
        d_sortedQueues = queues;
	}
	
	/** Opens the queue CSV writer.
	 * @throws FileNotFoundException */
	public void open(Param params) throws FileNotFoundException {
	    d_out.open(Output.openTxtStream(d_stream));
	}
	
	/** Closes the queue CSV writer. */
	@Override public void close() throws IOException {
        d_out.close();
	}
    
	/* ------------
	 * Main Methods
	 * -----------*/

	public void writeHeader(KB kb) {
		HeaderWriterFiveRow headerWriter = new HeaderWriterFiveRow(
				d_sortedQueues.size() + 3);
		headerWriter.addCol(Header.VERSION);
		headerWriter.addCol(Header.TIME);
		// Eight columns per queue, in the exact order writeFrame emits its eight values; the two
		// loops must change together or every later column shifts.
		for(QMetaQueue q : d_sortedQueues) {
			headerWriter.addCol(Header.CURR_COUNT, q.getResultsID(), 
					q.getLineageName());
			headerWriter.addCol(Header.TOTAL_COMPLETED, q.getResultsID(), 
					q.getLineageName());
			headerWriter.addCol(Header.AVG_COMPLETE_TIME, q.getResultsID(), 
					q.getLineageName());
			headerWriter.addCol(Header.AVG_SERVICE_TIME, q.getResultsID(), 
					q.getLineageName());
			headerWriter.addCol(Header.AVG_PATH_TIME, q.getResultsID(), 
					q.getLineageName());
			headerWriter.addCol(Header.CURR_SERVICE_COUNT, q.getResultsID(), 
					q.getLineageName());
			headerWriter.addCol(Header.CURR_PATH_COUNT, q.getResultsID(), 
					q.getLineageName());
			headerWriter.addCol(Header.CURR_PATH_TRAVELING_COUNT, 
					q.getResultsID(), q.getLineageName());
		}
		
		headerWriter.flushTo(d_out);
        d_out.flush();
	}

	public void writeFrame(KB kb, double t) {
		d_out.addEmpty(); //version column
		// The frame time fills the TIME column, and each queue's eight values follow it from
		// column 2 onward.
		d_out.add(t);
		for(QMetaQueue q : d_sortedQueues) {
			d_out.add(q.getCurrentOccCount());
			d_out.add(q.getCompletedOccCount());
			d_out.add(q.getAverageCompleteTime());
			d_out.add(q.getAverageServiceTime());
			d_out.add(q.getAveragePathTime());
			d_out.add(q.getCurrServicingOccCount());
			d_out.add(q.getCurrPathOccCount());
			// The last of the eight per-queue cells, matching the CURR_PATH_TRAVELING_COUNT header
			// column.
			d_out.add(q.getCurOccTravelingCount());
		}

		// Ends the row so the next frame starts on a new line with its own blank version cell.
		d_out.nextRow();
		d_out.flush();
	}
}
