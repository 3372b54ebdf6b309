/*
 * Writes a small door-results CSV with five header rows, opens it in the plot dialog, and checks
 * the parsed series and both plot modes.
 */
package merlin.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plot window reads a results file into its series, and plots counts or flow rates. */
class Plot2dDlgTest
{
	@Test
	void readsResultsIntoSeries(@TempDir Path dir) throws Exception
	{
		File f = dir.resolve("model_doors.csv").toFile();
		// The quoted label keeps its comma inside one column, and the expected series name joins
		// the first row's column name with that label.
		Files.writeString(f.toPath(), String.join("\n",
				"TeciVersion=1,Time,Exited (Total),Door Usage,Door Usage",
				",Time,Occupants,Occupants,Occupants",
				",s,,,",
				",,,12,13",
				",,,\"Door, +X\",Door2",
				",0.00,0,0,0",
				",1.00,1,2,1",
				",2.00,5,6,1", ""), StandardCharsets.UTF_8);
		Plot2dDlg dlg = new Plot2dDlg(file -> Optional.of(StandardCharsets.UTF_8));
		dlg.open(null, null, f);
		assertEquals(3, dlg.d_series.size());
		assertEquals("Door Usage: Door, +X", dlg.d_series.get(1).name());
		assertArrayEquals(new double[] { 0, 1, 2 }, dlg.d_series.get(1).t());
		// Count mode gives the values as read, 0, 2, 6; flow rate gives the change per second, 2 /
		// 1 = 2 at t = 1 and (6 - 2) / (2 - 1) = 4 at t = 2.
		assertArrayEquals(new double[] { 0, 2, 6 }, dlg.getCountMode().apply(dlg.d_series.get(1).t(), dlg.d_series.get(1).y()));
		assertArrayEquals(new double[] { 0, 2, 4 }, dlg.getFlowRateMode().apply(dlg.d_series.get(1).t(), dlg.d_series.get(1).y()));
		dlg.dispose();
	}
}
