/*
 * Reads a comma-separated time history into named series and draws the selected ones as line
 * charts. read splits each line with split, keeps leading non-numeric rows as headers and the rest
 * as data rows, and then builds a Series for each column from the third on, all sharing one time
 * array taken from the second column. A change to the list selection or the mode only triggers a
 * repaint, and PlotPanel recomputes everything on each paint: it applies the chosen IMode, fits
 * the axes with tickStep, and draws the lines and a legend. open and the Open button both end in
 * load, which shows any read failure in an error dialog.
 */
package merlin.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * A window that plots the time history of a results file of comma-separated values (room usage,
 * door usage): the series chosen in the list, over time, as counts or as flow rates (the change
 * of a count per second). The file has header rows (what each column holds, its quantity, unit,
 * object id and object name, or a single row of names) and then a row for each time: an empty
 * first cell, the time, and one value per series.
 */
public class Plot2dDlg extends JFrame {
	private static final long serialVersionUID = 1L;

	/** How the series' values are plotted. */
	public interface IMode {
		String getName();

		/** The label of the plot's vertical axis. */
		String getAxisLabel();

		/** The values plotted at the times t of the series values y. */
		double[] apply(double[] t, double[] y);
	}

	/** A column of the file: its name and its value at each time. */
	record Series(String name, double[] t, double[] y) {
	}

	private static final IMode COUNT_MODE = new IMode() {
		@Override
		public String getName() {
			return Intl.intl("Count");
		}

		@Override
		public String getAxisLabel() {
			return Intl.intl("Occupants");
		}

		@Override
		public double[] apply(double[] t, double[] y) {
			// Returns a copy, so the plotted values never share the series' own array.
			return y.clone();
		}

		@Override
		public String toString() {
			return getName();
		}
	};

	private static final IMode FLOW_RATE_MODE = new IMode() {
		@Override
		public String getName() {
			return Intl.intl("Flow Rate");
		}

		@Override
		public String getAxisLabel() {
			return Intl.intl("Occupants/s");
		}

		@Override
		public double[] apply(double[] t, double[] y) {
			// The first rate stays 0, having no previous sample, and a step with no time advance
			// repeats the previous rate; t = {0, 10, 10, 20}, y = {0, 5, 7, 12} gives {0, 0.5,
			// 0.5, 0.5}.
			double[] r = new double[y.length];
			for (int i = 1; i < y.length; i++) {
				double dt = t[i] - t[i - 1];
				r[i] = (dt > 0) ? (y[i] - y[i - 1]) / dt : r[i - 1];
			}
			return r;
		}

		@Override
		public String toString() {
			return getName();
		}
	};

	/**
	 * Given to the selected series in list order, repeating after the eighth.
	 */
	private static final Color[] COLORS = { new Color(0x1f77b4), new Color(0xd62728), new Color(0x2ca02c), new Color(0xff7f0e),
			new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x17becf) };

	/**
	 * Asked for each file in read; an empty result falls back to ISO-8859-1.
	 */
	private final Function<File, Optional<Charset>> d_charsets;
	/**
	 * Replaced as a whole by read; its indices match the entries of d_list.
	 */
	final List<Series> d_series = new ArrayList<>();
	private final JList<String> d_list = new JList<>();
	private final JComboBox<IMode> d_mode = new JComboBox<>(new IMode[] { COUNT_MODE, FLOW_RATE_MODE });
	private final PlotPanel d_plot = new PlotPanel();
	/**
	 * The last file read; the Open button starts its chooser in that file's folder.
	 */
	private File d_file;

	/** charsets gives the character set of a file (empty: the legacy one). */
	public Plot2dDlg(Function<File, Optional<Charset>> charsets) {
		super(Intl.intl("Time History Plot"));
		d_charsets = charsets;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		d_list.addListSelectionListener(e -> d_plot.repaint());
		d_mode.addActionListener(e -> d_plot.repaint());
		JButton open = new JButton(Intl.intl("Open..."));
		open.addActionListener(e -> chooseFile(d_file));
		JPanel top = new JPanel();
		top.add(open);
		top.add(d_mode);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(d_list), d_plot);
		split.setDividerLocation(200);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		setSize(800, 600);
	}

	public IMode getCountMode() {
		return COUNT_MODE;
	}

	public IMode getFlowRateMode() {
		return FLOW_RATE_MODE;
	}

	/** Plots the series in the mode. */
	public void setMode(IMode mode) {
		d_mode.setSelectedItem(mode);
	}

	/** Plots the file, or (when there is none) one the user chooses. */
	public void open(MerlinApp app, MerlinData md, File file) {
		// An existing file is read at once; otherwise the chooser opens near the given path, or
		// near the model's file when no path is given.
		if ((file != null) && file.isFile()) {
			load(file);
		}
		else {
			chooseFile((file != null) ? file : ((md != null) && (md.filename != null) ? new File(md.filename) : null));
		}
	}

	private void chooseFile(File near) {
		JFileChooser chooser = new JFileChooser((near != null) ? near.getAbsoluteFile().getParentFile() : null);
		chooser.setFileFilter(new FileNameExtensionFilter(Intl.intl("Results (*.csv)"), "csv"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			load(chooser.getSelectedFile());
		}
	}

	private void load(File file) {
		try {
			read(file);
		}
		catch (IOException | RuntimeException e) {
			guiUtil.showError(this, Intl.intl("File Error"), String.format(Intl.intl("Could not read file: %s"), file), e);
		}
	}

	/** Reads the series of the file. */
	void read(File file) throws IOException {
		Charset cs = d_charsets.apply(file).orElse(StandardCharsets.ISO_8859_1);
		List<String[]> header = new ArrayList<>();
		List<double[]> rows = new ArrayList<>();
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), cs)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Blank lines are skipped anywhere, so they neither end the header nor add a row.
				if (line.isBlank()) {
					continue;
				}
				String[] cells = split(line);
				// Rows count as header until the first row whose second cell parses as a number;
				// after that, every non-blank line is data, even one holding text.
				if (rows.isEmpty() && ((cells.length < 2) || !isNumber(cells[1]))) {
					header.add(cells);
					continue;
				}
				// Index 0 stays 0 because the first cell is not read; cells that don't parse
				// become NaN, which leaves gaps in the plot.
				double[] row = new double[cells.length];
				for (int i = 1; i < cells.length; i++) {
					row[i] = isNumber(cells[i]) ? Double.parseDouble(cells[i].trim()) : Double.NaN;
				}
				rows.add(row);
			}
		}
		// Only the first header row sets the column count; columns 0 and 1 are skipped below, so a
		// header of two cells or fewer gives no series.
		int cols = header.isEmpty() ? 0 : header.get(0).length;
		double[] t = rows.stream().mapToDouble(r -> r[1]).toArray();
		List<Series> series = new ArrayList<>();
		for (int c = 2; c < cols; c++) {
			double[] y = new double[rows.size()];
			for (int i = 0; i < y.length; i++) {
				// A row shorter than the header gives NaN for its missing columns.
				y[i] = (c < rows.get(i).length) ? rows.get(i)[c] : Double.NaN;
			}
			String desc = cell(header.get(0), c);
			// With five or more header rows, the fifth holds object names joined to the first
			// row's text, as in "Usage: Room 1"; otherwise the first row's text alone names the
			// series.
			String name = (header.size() >= 5) ? cell(header.get(4), c) : "";
			series.add(new Series(name.isEmpty() ? desc : desc + ": " + name, t, y));
		}
		// The old series are replaced only after the whole file has parsed, so a failed read
		// leaves the previous plot as it was.
		d_series.clear();
		d_series.addAll(series);
		d_file = file;
		setTitle(Intl.intl("Time History Plot") + " - " + file.getName());
		d_list.setListData(series.stream().map(Series::name).toArray(String[]::new));
		if (!series.isEmpty()) {
			d_list.setSelectedIndex(0);
		}
		d_plot.repaint();
	}

	private static String cell(String[] row, int c) {
		return (c < row.length) ? row[c] : "";
	}

	private static boolean isNumber(String s) {
		try {
			Double.parseDouble(s.trim());
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	/** The cells of a line of comma-separated values (cells in quotes may hold commas; "" is a quote). */
	private static String[] split(String line) {
		// A quote switches quoting on or off and is not kept, while a doubled quote inside quotes
		// adds one quote: a,"b,""c""",d gives a | b,"c" | d. A trailing comma yields a last empty
		// cell.
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (quoted) {
				if ((ch == '"') && (i + 1 < line.length()) && (line.charAt(i + 1) == '"')) {
					cell.append('"');
					i++;
				}
				else if (ch == '"') {
					quoted = false;
				}
				else {
					cell.append(ch);
				}
			}
			else if (ch == '"') {
				quoted = true;
			}
			else if (ch == ',') {
				cells.add(cell.toString());
				cell.setLength(0);
			}
			else {
				cell.append(ch);
			}
		}
		cells.add(cell.toString());
		return cells.toArray(new String[0]);
	}

	/** A step of about a fifth of the range: 1, 2 or 5 times a power of ten. */
	private static double tickStep(double range) {
		// A fifth of the range is scaled to a mantissa f in [1, 10) and rounded to 1, 2, 5 or 10
		// at the cut points 1.5, 3.5 and 7.5: range 340 gives raw 68, pow 10, f 6.8, so the step
		// is 50. The 1e-9 floor keeps log10 finite.
		double raw = Math.max(range, 1e-9) / 5;
		double pow = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / pow;
		return pow * ((f < 1.5) ? 1 : (f < 3.5) ? 2 : (f < 7.5) ? 5 : 10);
	}

	/** Draws the chosen series with their axes and legend. */
	private class PlotPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		PlotPanel() {
			setBackground(Color.WHITE);
			setPreferredSize(new Dimension(560, 420));
		}

		@Override
		protected void paintComponent(Graphics g0) {
			super.paintComponent(g0);
			Graphics2D g = (Graphics2D)g0;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			IMode mode = (IMode)d_mode.getSelectedItem();
			List<Series> shown = new ArrayList<>();
			List<double[]> values = new ArrayList<>();
			for (int i : d_list.getSelectedIndices()) {
				Series s = d_series.get(i);
				shown.add(s);
				values.add(mode.apply(s.t(), s.y()));
			}
			// Both axes always cover 0 to 1; x grows to the latest time that has a value, and y
			// stretches to fit every non-NaN value, including negative rates.
			double x0 = 0, x1 = 1, y0 = 0, y1 = 1;
			for (int k = 0; k < shown.size(); k++) {
				for (int i = 0; i < values.get(k).length; i++) {
					if (!Double.isNaN(values.get(k)[i])) {
						x1 = Math.max(x1, shown.get(k).t()[i]);
						y0 = Math.min(y0, values.get(k)[i]);
						y1 = Math.max(y1, values.get(k)[i]);
					}
				}
			}
			FontMetrics fm = g.getFontMetrics();
			// A panel too small for the plot area shows only its background.
			int left = 60, right = getWidth() - 20, top = fm.getHeight() + 8, bottom = getHeight() - 45;
			if ((right <= left) || (bottom <= top)) {
				return;
			}
			// Pixels per unit; both ranges are at least 1 wide, so these divisions are finite.
			double sx = (right - left) / (x1 - x0), sy = (bottom - top) / (y1 - y0);
			g.setColor(Color.LIGHT_GRAY);
			double xs = tickStep(x1 - x0), ys = tickStep(y1 - y0);
			// The 1e-9 slack keeps a last tick that lands on x1 despite rounding in the repeated
			// sums.
			for (double x = 0; x <= x1 + 1e-9; x += xs) {
				int px = left + (int)Math.round((x - x0) * sx);
				g.setColor(Color.LIGHT_GRAY);
				g.drawLine(px, top, px, bottom);
				g.setColor(Color.BLACK);
				String lbl = thunderheadeng.util.Global.format(x);
				g.drawString(lbl, px - fm.stringWidth(lbl) / 2, bottom + fm.getAscent() + 2);
			}
			// The grid starts at the first multiple of the step at or above y0, so with negative
			// values it still runs through 0.
			for (double y = Math.ceil(y0 / ys) * ys; y <= y1 + 1e-9; y += ys) {
				int py = bottom - (int)Math.round((y - y0) * sy);
				g.setColor(Color.LIGHT_GRAY);
				g.drawLine(left, py, right, py);
				g.setColor(Color.BLACK);
				String lbl = thunderheadeng.util.Global.format(y);
				g.drawString(lbl, left - fm.stringWidth(lbl) - 4, py + fm.getAscent() / 2);
			}
			g.setColor(Color.BLACK);
			g.drawRect(left, top, right - left, bottom - top);
			String xl = Intl.intl("Time (s)");
			g.drawString(xl, (left + right - fm.stringWidth(xl)) / 2, getHeight() - 6);
			g.drawString(mode.getAxisLabel(), 4, fm.getAscent() + 2);
			g.setStroke(new BasicStroke(1.5f));
			for (int k = 0; k < shown.size(); k++) {
				g.setColor(COLORS[k % COLORS.length]);
				double[] t = shown.get(k).t(), v = values.get(k);
				for (int i = 1; i < v.length; i++) {
					// A segment is drawn only between neighbouring samples that are both numbers,
					// so a NaN breaks the line.
					if (!Double.isNaN(v[i - 1]) && !Double.isNaN(v[i])) {
						g.drawLine(left + (int)Math.round((t[i - 1] - x0) * sx), bottom - (int)Math.round((v[i - 1] - y0) * sy),
								left + (int)Math.round((t[i] - x0) * sx), bottom - (int)Math.round((v[i] - y0) * sy));
					}
				}
				// Legend names are right-aligned near the top right, one line each, in the colour
				// of their line.
				g.drawString(shown.get(k).name(), right - 8 - fm.stringWidth(shown.get(k).name()), top + (k + 1) * (fm.getHeight()));
			}
		}
	}
}
