/*
 * Replacement of the maker's library class thunderheadeng.gui.ALibraryDlg, written from the
 * project's calls (merlin.gui.LibraryDlg extends it).
 */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import javafx.stage.FileChooser;

import thunderheadeng.Intl;
import thunderheadeng.util.TypedProp;

/**
 * Dialog that copies objects between the open model (left list) and a library file (right list).
 * The subclass reads and writes the library files and copies the objects; this class keeps the
 * current library, offers the libraries found in the program's folders, and asks to save an
 * unsaved library before it closes.
 */
public abstract class ALibraryDlg<T> extends JDialog {
	private static final long serialVersionUID = 1L;

	private final Application d_app;
	private final String d_ext;
	private final JLabel d_libLabel = new JLabel();
	private final JComboBox<File> d_predefined = new JComboBox<>();
	private TypedProp<String> d_lastLibPref;
	private TypedProp<String> d_openDirPref;
	private Class<T> d_type;
	private boolean d_unsaved;

	/** The model's objects. */
	protected final JList<T> d_modelObjs = new JList<>();
	/** The current library's objects. */
	protected final JList<T> d_libObjs = new JList<>();
	/** Path of the current library file (a new library's file doesn't exist yet). */
	protected String d_currentLib;

	/** Renderer of both lists; the subclass decorates its cells. */
	protected class ManagerRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			decorateCells(this, list, value, index, isSelected, cellHasFocus);
			return this;
		}
	}

	public ALibraryDlg(JFrame owner, Application app, String title, String ext) {
		super(owner, title, true);
		d_app = app;
		d_ext = ext;
		d_currentLib = "Untitled." + ext;
		d_modelObjs.setCellRenderer(new ManagerRenderer());
		d_libObjs.setCellRenderer(new ManagerRenderer());

		JButton toLib = new JButton(Intl.intl("Copy to Library >>"));
		toLib.addActionListener(e -> saveToLibrary());
		JButton toModel = new JButton(Intl.intl("<< Copy to Model"));
		toModel.addActionListener(e -> loadFromLibrary());
		JPanel middle = new JPanel();
		middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
		middle.add(Box.createVerticalGlue());
		middle.add(toLib);
		middle.add(Box.createVerticalStrut(6));
		middle.add(toModel);
		middle.add(Box.createVerticalGlue());

		JButton delModel = new JButton(Intl.intl("Delete"));
		delModel.addActionListener(e -> deleteModObjs());
		JPanel model = listPanel(Intl.intl("Model"), d_modelObjs, delModel);

		JButton newLib = new JButton(Intl.intl("New"));
		newLib.addActionListener(e -> {
			if (confirmDiscard()) {
				resetLibModel();
				d_currentLib = "Untitled." + d_ext;
				showLibrary();
			}
		});
		JButton open = new JButton(Intl.intl("Open..."));
		open.addActionListener(e -> {
			guiJFXFileChooser chooser = new guiJFXFileChooser(null, dir(), this, false, false, false, getFileFilter());
			List<File> files = chooser.showOpenMultipleDialog();
			if ((files != null) && !files.isEmpty()) {
				openLibrary(files.get(0).getPath(), true);
			}
		});
		JButton save = new JButton(Intl.intl("Save"));
		save.addActionListener(e -> saveLibrary(!d_currentLib.endsWith("." + d_ext)));
		JButton saveAs = new JButton(Intl.intl("Save As..."));
		saveAs.addActionListener(e -> saveLibrary(true));
		d_predefined.addActionListener(e -> {
			File f = (File)d_predefined.getSelectedItem();
			if ((f != null) && !f.getPath().equals(d_currentLib) && confirmDiscard()) {
				openLibrary(f.getPath(), true);
			}
		});
		JPanel libButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		libButtons.add(newLib);
		libButtons.add(open);
		libButtons.add(save);
		libButtons.add(saveAs);
		JButton delLib = new JButton(Intl.intl("Delete"));
		delLib.addActionListener(e -> deleteLibObjs());
		JPanel lib = listPanel(Intl.intl("Library"), d_libObjs, delLib);
		JPanel libNorth = new JPanel(new GridLayout(0, 1));
		libNorth.add(d_predefined);
		libNorth.add(d_libLabel);
		libNorth.add(libButtons);
		lib.add(libNorth, BorderLayout.NORTH);

		JButton close = new JButton(Intl.intl("Close"));
		close.addActionListener(e -> closeDlg());
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeDlg();
			}
		});
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(close);

		JPanel center = new JPanel(new BorderLayout(6, 6));
		center.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
		center.add(model, BorderLayout.WEST);
		center.add(middle, BorderLayout.CENTER);
		center.add(lib, BorderLayout.EAST);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
	}

	private static JPanel listPanel(String title, JList<?> list, JButton delete) {
		JPanel p = new JPanel(new BorderLayout(4, 4));
		p.setBorder(BorderFactory.createTitledBorder(title));
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new java.awt.Dimension(220, 300));
		p.add(sp, BorderLayout.CENTER);
		p.add(delete, BorderLayout.SOUTH);
		return p;
	}

	/** Writes the objects to the current library file (or one the user chooses); null when nothing was written. */
	protected abstract File serialize(List<T> objs, boolean prompt);

	/** Reads the objects of a library file; null when it can't be read. */
	protected abstract List<T> deserialize(String filename, boolean showWarnings);

	/** Copies the selected model objects to the library. */
	protected abstract void saveToLibrary();

	/** Copies the selected library objects to the model. */
	protected abstract void loadFromLibrary();

	protected abstract void decorateCells(ManagerRenderer r, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus);

	protected abstract void deleteModObjs();

	protected abstract void deleteLibObjs();

	protected abstract List<T> getLibModel();

	protected abstract void resetLibModel();

	protected abstract FileChooser.ExtensionFilter[] getFileFilter();

	/** Folder of the libraries installed with the program. */
	protected abstract String getPredefinedPath();

	/** Folder of the user's own libraries. */
	protected abstract String getAppDataPath();

	/** Shows the objects of the type in the list. */
	protected void loadList(List<T> objs, JList<T> list, Class<T> type) {
		DefaultListModel<T> model = new DefaultListModel<>();
		for (T o : objs) {
			if (type.isInstance(o)) {
				model.addElement(o);
			}
		}
		list.setModel(model);
	}

	/** Opens the library used last (kept in the first preference); the second keeps the folder of the library files. */
	protected void init(TypedProp<String> lastLibPref, TypedProp<String> openDirPref, Class<T> type) {
		d_lastLibPref = lastLibPref;
		d_openDirPref = openDirPref;
		d_type = type;
		DefaultComboBoxModel<File> predefined = new DefaultComboBoxModel<>();
		for (String dir : new String[] {getPredefinedPath(), getAppDataPath()}) {
			File[] files = new File(dir).listFiles((d, name) -> name.endsWith("." + d_ext));
			if (files != null) {
				for (File f : files) {
					predefined.addElement(f);
				}
			}
		}
		predefined.setSelectedItem(null);
		d_predefined.setModel(predefined);
		String last = d_app.getPrefs().get(lastLibPref);
		if ((last != null) && new File(last).isFile()) {
			openLibrary(last, false);
		}
		else {
			showLibrary();
		}
		pack();
		setLocationRelativeTo(getOwner());
	}

	protected void setUnsaved(boolean unsaved) {
		d_unsaved = unsaved;
		showLibrary();
	}

	private String dir() {
		return (d_openDirPref != null) ? d_app.getPrefs().get(d_openDirPref) : null;
	}

	private void openLibrary(String path, boolean showWarnings) {
		List<T> objs = deserialize(path, showWarnings);
		if (objs != null) {
			d_currentLib = path;
			d_unsaved = false;
			if (d_openDirPref != null) {
				d_app.getPrefs().set(d_openDirPref, new File(path).getAbsoluteFile().getParent());
			}
		}
		showLibrary();
	}

	private void saveLibrary(boolean prompt) {
		File f = serialize(getLibModel(), prompt);
		if (f != null) {
			d_currentLib = f.getPath();
			setUnsaved(false);
		}
	}

	private void showLibrary() {
		loadList(getLibModel(), d_libObjs, d_type);
		d_libLabel.setText((d_unsaved ? "*" : "") + new File(d_currentLib).getName());
		d_libLabel.setToolTipText(d_currentLib);
	}

	/** Asks whether to save an unsaved library; false when the user cancels. */
	private boolean confirmDiscard() {
		if (!d_unsaved) {
			return true;
		}
		int opt = JOptionPane.showConfirmDialog(this, Intl.intl("Save changes to the library?"), getTitle(), JOptionPane.YES_NO_CANCEL_OPTION);
		if (opt == JOptionPane.YES_OPTION) {
			saveLibrary(!d_currentLib.endsWith("." + d_ext));
			return !d_unsaved;
		}
		return opt == JOptionPane.NO_OPTION;
	}

	private void closeDlg() {
		if (confirmDiscard()) {
			if ((d_lastLibPref != null) && new File(d_currentLib).isFile()) {
				d_app.getPrefs().set(d_lastLibPref, d_currentLib);
			}
			dispose();
		}
	}
}
