/*
 * Produces the doors CSV from usage snapshots gathered once from the door nodes and sorted by
 * name, ignoring case, which fixes the column order for the run. Output goes through a
 * SerializedOutputStream, so open can run again after a snapshot is read back. Its owner calls
 * writeHeader once, then writeFrame per frame.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.ANode;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.DoorUsageSnapshot;
import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;
import inferno.sim.output.WriterIntl.IColHeader;
import inferno.sim.output.json.DoorUsageWriterJson;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Door use for plotting (the doors CSV): per frame the exited and remaining totals, then the
 * number of crossings so far of each door, in each direction of a two-sided door and in all.
 */
public class DoorUsageWriter implements Serializable, Closeable
{
	static final long serialVersionUID = 1L;

	/** XP..YN label the direction a door is crossed in, by the axis it mostly points along. */
	public static enum Header implements IColHeader
	{
		VERSION(intl("TeciVersion=1")),
		TIME(intl("Time"), intl("Time"), intl("s")),
		EXITED_TOTAL(intl("Exited (Total)"), intl("Occupants")),
		REMAINING_TOTAL(intl("Remaining (Total)"), intl("Occupants")),
		USAGE(intl("Door Usage"), intl("Occupants")), // Name is the door and direction.
		XP(intl("+X")),
		XN(intl("-X")),
		YP(intl("+Y")),
		YN(intl("-Y")),
		;
		public final ColHeaderString desc, quantity, unit;
		/**
		 * The shorter constructors fill quantity and unit with empty strings, so each column has
		 * text in all five header rows.
		 */
		private Header(ColHeaderString desc) { this(desc, new ColHeaderString("")); }
		private Header(ColHeaderString desc, ColHeaderString unitlessQuantity) { this(desc, unitlessQuantity, new ColHeaderString("")); }
		private Header(ColHeaderString desc, ColHeaderString quantity, ColHeaderString unit) { this.desc = desc; this.quantity = quantity; this.unit = unit; }
		@Override public String toString() { return desc.toString(); }
		@Override public ColHeaderString desc() { return desc; }
		@Override public ColHeaderString quantity() { return quantity; }
		@Override public ColHeaderString unit() { return unit; }
	}

	private final KB d_kb;
	private final List<DoorUsageSnapshot> d_snapshots;
	private final SerializedOutputStream d_stream;
	private final CSVWriter d_out;

	public DoorUsageWriter(KB kb)
	{
		d_kb = kb;
		List<DoorUsageSnapshot> snapshots = new ArrayList<>();
		for (ANode node : kb.getDoorNodes())
			DoorUsageWriterJson.getSnapshots(node, snapshots);
		snapshots.sort((s1, s2) -> s1.name.compareToIgnoreCase(s2.name));
		d_snapshots = snapshots;
		d_stream = new SerializedOutputStream(kb.getParams().out_door_usage);
		d_out = new CSVWriter();
	}

	public void open(Param params) throws FileNotFoundException
	{
		d_out.open(Output.openTxtStream(d_stream));
	}

	@Override
	public void close() throws IOException
	{
		d_out.close();
	}

	public void writeHeader()
	{
		// The capacity counts the four fixed columns (version, time, exited, remaining) plus one
		// per snapshot. Each snapshot column carries its node's results id and the snapshot's
		// name.
		HeaderWriterFiveRow headerWriter = new HeaderWriterFiveRow(d_snapshots.size() + 4);
		headerWriter.addCol(Header.VERSION);
		headerWriter.addCol(Header.TIME);
		headerWriter.addCol(Header.EXITED_TOTAL);
		headerWriter.addCol(Header.REMAINING_TOTAL);
		for (DoorUsageSnapshot s : d_snapshots)
			headerWriter.addCol(Header.USAGE, s.node.getResultsID(), s.name);
		headerWriter.flushTo(d_out);
		d_out.flush();
	}

	public void writeFrame(double t)
	{
		int exitCount = 0;
		// Exited is summed over the door nodes each frame, and remaining is every occupant ever
		// created minus that: 50 created and 12 exited gives 38.
		for (ANode n : d_kb.getDoorNodes())
			exitCount += n.getExitedVia();
		// The empty cell fills the version column, so the data lines up under the header.
		d_out.addEmpty();
		d_out.add(t, 2);
		d_out.add(exitCount);
		d_out.add(d_kb.getAllAgentsEver().size() - exitCount);
		// Snapshots are read in the header's sorted order, so each value lands under its door's
		// column.
		for (DoorUsageSnapshot s : d_snapshots)
			d_out.add(s.updateUsage());
		d_out.nextRow();
		// Flushing each row keeps the file complete up to the last frame.
		d_out.flush();
	}
}
