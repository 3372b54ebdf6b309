/*
 * Writes a CSV time history of room occupancy. The constructor gathers the rooms to report, sorts
 * them by name once, and wraps each ordinary node on its own and each elevator as a composite over
 * its level pickup nodes. After open, writeHeader emits the column headers and each writeFrame
 * call adds one row of time, remaining and exited totals, and per-room occupant counts. Header and
 * rows both walk the same sorted list, so the columns stay aligned.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.ANode;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.IdentityHashSet;

/** Room-use details for plotting / analysis. 
 */
public class RoomUsageWriter implements Serializable, Closeable
{
	static final long serialVersionUID = 1L;

	/**
	 * Common view over a single node or an elevator's group of nodes. It supplies the name,
	 * results id, occupant count and exit count that the header and frame rows read.
	 */
	public static interface IUsageElement
	{
		public abstract String getName();
		public abstract Long getResultsId();
		public abstract int getNumOccupants();
		public abstract int getExitedVia();
	}
	
	/** Wrapper for an {@link ANode}. */
	public static class NodeUsage implements IUsageElement, Serializable
	{
		static final long serialVersionUID = 1L;
		
		public final ANode node;
		
		/** If a node represents an {@link ElevatorRoom}, exclude the delegate node as that will be 
		 * represented in the {@linkplain CompositeNodeUsage} usages. */ 
		public NodeUsage(ANode node) { this.node = node; }
		
		@Override public String getName() { return node.annotatedName; }
		@Override public Long getResultsId() { return node.getResultsID(); }
		@Override public int getNumOccupants() { return node.getNumOccupants(); }
		@Override public int getExitedVia() { return node.getExitedVia(); }
	}
	
	/** Wrapper for an {@link ElevatorRoom}. */
	public static class CompositeNodeUsage implements IUsageElement, Serializable
	{
		static final long serialVersionUID = 1L;
		
		/** The room providing the results id and the exit count. */
		public ANode primary;
		public List<ANode> nodes; // per convention, at least one element.
		
		public CompositeNodeUsage(ANode primary, Collection<ANode> nodes)
		{
			this.primary = primary;
			this.nodes = new ArrayList<>(nodes);
		}
		
		@Override public String getName()
		{
			// The name comes from the first pickup node, so an empty list would throw here; this
			// is why at least one node is expected.
			return nodes.get(0).annotatedName;
		}
		
		@Override
		public Long getResultsId()
		{
			return primary.getResultsID();
		}
		
		@Override public int getNumOccupants()
		{
			// Sums occupants over every pickup node, so one elevator column counts the people on
			// all of its levels.
			int count = 0;
			for (ANode node : nodes)
				count += node.getNumOccupants();
			return count;
		}
		
		@Override public int getExitedVia()
		{
			// Exits come from the primary node only, so each elevator adds its traveling node's
			// exit count once to the frame total.
			return primary.getExitedVia();
		}
	}
	
	public static enum Header implements IColHeader
	{
		VERSION(intl("TeciVersion=1")),
		TIME(intl("Time"), intl("Time"), intl("s")),
		REMAINING_TOTAL(intl("Remaining (Total)"), intl("Occupants")),
		EXITED_TOTAL(intl("Exited (Total)"), intl("Occupants")),
		OCCUPANT_COUNT(intl("Occupant Count"), intl("Occupants")), // Name is the room.
		;
		public final ColHeaderString desc, quantity, unit;
		/**
		 * VERSION passes only a description; the shorter constructors fill quantity and unit with
		 * empty strings.
		 */
		private Header(ColHeaderString desc) { this(desc, new ColHeaderString("")); }
		private Header(ColHeaderString desc, ColHeaderString unitlessQuantity) { this(desc, unitlessQuantity, new ColHeaderString("")); }
		private Header(ColHeaderString desc, ColHeaderString quantity, ColHeaderString unit) { this.desc = desc; this.quantity = quantity; this.unit = unit; }
		@Override public String toString() { return desc.toString(); }
		@Override public final ColHeaderString desc() { return this.desc; }
		@Override public ColHeaderString quantity() { return quantity; }
		@Override public ColHeaderString unit() { return unit; }
	}
	
	private final List<IUsageElement> d_sortedNodes;
	private int d_initialOccupants;
	private KB d_kb;
	
	private final SerializedOutputStream d_roomUsageStream;
	private CSVWriter d_out;
	
	public RoomUsageWriter(KB kb)
	{
		d_kb = kb;
		
		List<IUsageElement> nodes = new ArrayList<>(kb.getNodes().size());
		// The set is identity-based, so exclusion matches these exact node objects. Door nodes and
		// elevator rooms get no column of their own, and elevators are added as composites below.
		Set<ANode> excludeNodes = new IdentityHashSet<>(kb.getDoorNodes());
		excludeNodes.addAll(kb.getElevatorModel().getAllElevatorRooms());
		
		for (ANode node : kb.getNodes())
		{
			if (excludeNodes.contains(node))
				continue;
			nodes.add(new NodeUsage(node));
		}
		
		// Add the elevators. The elevators are CompositeNodeUsage, where the
		// primary node is the elevator's travelingNode. 
		for (Elevator elevator : kb.getElevatorModel().getElevators())
		{
			ANode dischargeNode = elevator.getTravelingNode();
			List<ANode> elevatorNodes = new ArrayList<>(elevator.getLevels().size());
			for (ElevatorLevel level : elevator.getLevels())
				elevatorNodes.add(level.pickupNode);
			CompositeNodeUsage usage = new CompositeNodeUsage(dischargeNode, elevatorNodes);
			nodes.add(usage);
		}
		
		// Case-insensitive name order puts "lobby" before "Office". Names that are equal ignoring
		// case keep their relative order, since Collections.sort is stable.
		Collections.sort(nodes, new Comparator<IUsageElement>(){
			@Override
			public int compare(IUsageElement o1, IUsageElement o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		d_sortedNodes = nodes;
		
		d_initialOccupants = kb.getAgents().size();
		
		d_roomUsageStream = new SerializedOutputStream(kb.getParams().out_room_usage);
		d_out = new CSVWriter();
	}
	
	public void open(Param params)
			throws FileNotFoundException
	{
		// Must run before writeHeader or writeFrame, because d_out only has a destination once it
		// wraps the text stream opened here.
		d_out.open(Output.openTxtStream(d_roomUsageStream));
	}
	
	@Override public void close()
			throws IOException
	{
		d_out.close();
	}
	
	/** Writes the header rows and flushes them to disk. */
	public void writeHeader()
	{
		HeaderWriterFiveRow headerWriter = new HeaderWriterFiveRow(d_sortedNodes.size() + 3);
		
		headerWriter.addCol(Header.VERSION);
		headerWriter.addCol(Header.TIME);
		headerWriter.addCol(Header.REMAINING_TOTAL);
		headerWriter.addCol(Header.EXITED_TOTAL);
		
		// Adds one occupant-count column per element, labelled with its results id and name, in
		// the same sorted order that writeFrame uses.
		for (IUsageElement n : d_sortedNodes)
			headerWriter.addCol(Header.OCCUPANT_COUNT, n.getResultsId(), n.getName());
		
		headerWriter.flushTo(d_out);
		d_out.flush();
	}

	public void writeFrame(double t)
	{
		// Only exits reported by the listed elements are summed into the total.
		int exitCount = 0;
		for (IUsageElement n : d_sortedNodes)
		{
			exitCount += n.getExitedVia();
		}
		
		// The blank cell sits under the VERSION column and keeps the row aligned with the header.
		d_out.addEmpty();
		d_out.add(t, 2);
		// Remaining is every agent ever created minus the summed exits; for example, 10 agents
		// with 3 exits gives 7.
		d_out.add(d_kb.getAllAgentsEver().size() - exitCount);
		d_out.add(exitCount);
		
		for (IUsageElement n : d_sortedNodes)
			d_out.add(n.getNumOccupants());
		
		d_out.nextRow();
		// Flushing each row keeps the file current while the run is still going.
		d_out.flush();
	}
}
