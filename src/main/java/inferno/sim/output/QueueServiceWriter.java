/*
 * Writes a time series CSV of queue service points: one header block, then one row per writeFrame
 * call giving, for every service point of every base queue, whether an occupant is being serviced,
 * how many have visited, the average completion time and the names and IDs of the occupant or
 * group being serviced. Service points are gathered once in the constructor and ordered by
 * case-insensitive annotated name, which fixes the column order for both the header and the
 * frames. The expected call order is constructor, open, writeHeader once, writeFrame per sample,
 * then close.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.QServicePoint;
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
import java.util.Optional;
import java.util.stream.Collectors;

public class QueueServiceWriter implements Serializable, Closeable {
    static final long serialVersionUID = 1L;
	
    /**
     * False when there are no base queues or when none of them has a service point.
     */
    public static boolean isEnabled(KB kb) {
    	return kb.getBaseQueues().stream().anyMatch(
    			bq -> !bq.getServicePoints().isEmpty());
    }
    
    /* ------------
	 * Data Structures
	 * -----------*/
    
    public static enum Header implements IColHeader {
    	VERSION(
    		intl("TeciVersion=1")
    	),
    	TIME(
    		intl("Time"),
    		intl("Time"),
    		intl("s")
    	),
    	IN_USE(
    		intl("In Use"),
    		intl("In Use")
    	),
    	TOTAL_COUNT(
    		intl("Count (Total)"),
    		intl("Occupants")
    	),
    	AVG_WAIT_TIME(
    		intl("Average Wait Time"),
    		intl("Time"),
    		intl("s")
    	),
    	OCC(
    		intl("Occupant Name(s)")
    	),
    	OCC_ID(
    		intl("Occupant ID(s)")
    	)
	;
    	public final ColHeaderString desc;
		public final ColHeaderString quantity;
		public final ColHeaderString unit;
		
    	/**
    	 * Chains to the three-argument constructor, so quantity and unit are never null, only
    	 * empty.
    	 */
    	private Header(ColHeaderString desc) {
    		this(desc, new ColHeaderString(""), new ColHeaderString(""));
    	}
		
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
    private final List<QServicePoint> d_sortedServices;
    
	/* ------------
	 * Constructor & Initialization
	 * -----------*/
    
	public QueueServiceWriter(KB kb) {
		d_kb = kb;
		
		d_out = new CSVWriter();
		d_stream = new SerializedOutputStream(
				kb.getParams().out_queue_service_info);
		
		// Collects every base queue's service points into one mutable list, which is sorted in
		// place just below.
		ArrayList<QServicePoint> services = d_kb.getBaseQueues().stream(
				).flatMap(bq -> bq.getServicePoints().stream()
				).collect(Collectors.toCollection(ArrayList::new));
		
		// The comparison ignores case and is lexical, not numeric, so "desk 10" sorts before "Desk
		// 2"; equal names keep their gathered order because the sort is stable.
		Collections.sort(services, new Comparator<QServicePoint>() {
			@Override
			public int compare(QServicePoint o1, QServicePoint o2) {
				return o1.getAnnotatedName().compareToIgnoreCase(
						o2.getAnnotatedName());
			}
		});
        d_sortedServices = services;
	}
	
	/** Opens the queue service CSV writer.
	 * @throws FileNotFoundException */
	public void open(Param params) throws FileNotFoundException {
	    d_out.open(Output.openTxtStream(d_stream));
	}
	
	/** Closes the queue service CSV writer. */
	@Override public void close() throws IOException {
        d_out.close();
	}
    
	/* ------------
	 * Main Methods
	 * -----------*/

	public void writeHeader(KB kb) {
		HeaderWriterFiveRow headerWriter = new HeaderWriterFiveRow(
				d_sortedServices.size() + 3);
		// The first two columns reuse QueuePathWriter's VERSION and TIME constants, whose text
		// matches this class's own VERSION and TIME.
		headerWriter.addCol(QueuePathWriter.Header.VERSION);
		headerWriter.addCol(QueuePathWriter.Header.TIME);
		// Five columns per service point, matching the order of the five cells written per point
		// in writeFrame.
		for(QServicePoint service : d_sortedServices) {
			headerWriter.addCol(Header.IN_USE, service.getResultsID(), 
					service.getAnnotatedName());
			headerWriter.addCol(Header.TOTAL_COUNT, service.getResultsID(), 
					service.getAnnotatedName());
			headerWriter.addCol(Header.AVG_WAIT_TIME, service.getResultsID(), 
					service.getAnnotatedName());
			headerWriter.addCol(Header.OCC, service.getResultsID(), 
					service.getAnnotatedName());
			headerWriter.addCol(Header.OCC_ID, service.getResultsID(), 
					service.getAnnotatedName());
		}
		
		headerWriter.flushTo(d_out);
        d_out.flush();
	}

	public void writeFrame(KB kb, double t) {
		d_out.addEmpty(); //version column
		d_out.add(t);
		for(QServicePoint service : d_sortedServices) {
			// ofNullable turns a null servicing occupant into an empty Optional; both text cells
			// then become the empty string, unlike the "[]" that QueuePathWriter writes when no
			// occupants wait.
			Optional<OccAgent> curOcc = Optional.ofNullable(service.
					getServicingOcc());
			// Whether an occupant is currently being serviced at this point, written as a boolean.
			d_out.add(service.getIsOccupantServicing());
			d_out.add(service.getVisitedOccCount());
			d_out.add(service.getAverageCompletionTime());
			
			//a grouped occupant reports all group members, otherwise just itself
			String names = curOcc.map(occ -> occ.getGroup().isPresent() ?
					Arrays.toString(occ.getGroup().get().getMembers().stream(
							).map(agent -> agent.getName()).toArray()) :
						Arrays.toString(List.of(occ.getName()).toArray())
					).orElse(""); 
			// Holds, for example, "[A, B]" for a two-member group, "[A]" for a lone occupant, or
			// "" when nobody is being serviced.
			d_out.add(names);
			
			// Built with the same group test and member list as the names, so each ID sits at the
			// same position as its name.
			String ids = curOcc.map(occ -> occ.getGroup().isPresent() ?
					Arrays.toString(occ.getGroup().get().getMembers().stream(
							).map(agent -> agent.getId()).toArray()) :
						Arrays.toString(List.of(occ.getId()).toArray())
					).orElse(""); 
			d_out.add(ids);
		}

		d_out.nextRow();
		d_out.flush();
	}
}
