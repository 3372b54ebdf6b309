package merlin.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import merlin.util.MerlinProps;

import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;

/**
 * Base of the panels that edit the settings (props) of a tool or manipulator. The panel shows
 * the settings (updateFromProps) when it is given them and whenever they change in one of the
 * ways it listens for (any way when none is given); an entry the user makes in one of its
 * fields or buttons is written to them (updateToProps). A panel may be made of sections, each
 * such a panel on the same settings, stacked from the top with separators between them.
 */
public class APropEditPanel<P extends MerlinProps> extends guiPanel implements Observer {
	private static final long serialVersionUID = 1L;

	private final Object[] d_events;
	private P d_props;
	private boolean d_updating;
	private int d_rows;
	private final Component d_filler = Box.createGlue();

	public APropEditPanel(Object... events) {
		super(new GridBagLayout());
		d_events = events;
	}

	/** The settings edited. */
	public P props() {
		return d_props;
	}

	/** Edits the settings (in all sections too) and shows them. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setProps(P props) {
		if (d_props != null) {
			d_props.deleteObserver(this);
		}
		d_props = props;
		if (props != null) {
			props.addObserver(this);
		}
		for (Component c : getComponents()) {
			if (c instanceof APropEditPanel) {
				((APropEditPanel)c).setProps(props);
			}
		}
		refresh();
	}

	/** Shows the settings. */
	protected void updateFromProps(P props) {
	}

	/** Writes the entry to the settings. */
	protected void updateToProps(P props) {
	}

	private void refresh() {
		if (d_props == null) {
			return;
		}
		d_updating = true;
		try {
			updateFromProps(d_props);
		}
		finally {
			d_updating = false;
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		if ((d_events.length == 0) || d_props.aPropChanged(d_events)) {
			if (SwingUtilities.isEventDispatchThread()) {
				refresh();
			}
			else {
				SwingUtilities.invokeLater(this::refresh);
			}
		}
	}

	/** Writes a pending entry to the settings. */
	public void commit() {
		commit(true);
	}

	/** Writes the entry to the settings, if it is valid (showing why not when hardValidate). */
	private void commit(boolean hardValidate) {
		if (!d_updating && (d_props != null) && validateData(hardValidate, hardValidate)) {
			updateToProps(d_props);
		}
	}

	/** Makes the button write the entry to the settings when pressed. */
	protected <B extends AbstractButton> B initButton(B btn) {
		btn.addActionListener(e -> commit(true));
		return btn;
	}

	/** Makes the button run the command when pressed. */
	protected <B extends AbstractButton> B initButton(B btn, IPropEditCommand cmd) {
		btn.addActionListener(e -> {
			if (!d_updating) {
				cmd.updateProp(btn, true);
			}
		});
		return btn;
	}

	/** Makes an entry confirmed in the field be written to the settings. */
	protected <F extends guiFormattedFld<?>> F initValueField(F fld) {
		return initValueField(fld, false);
	}

	/** As initValueField(fld), showing why an invalid entry is refused when hardValidate. */
	protected <F extends guiFormattedFld<?>> F initValueField(F fld, boolean hardValidate) {
		fld.addValueChangeListener(e -> commit(hardValidate));
		return fld;
	}

	/** Adds a section below the others. */
	public void addSection(Component section) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = d_rows++;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		remove(d_filler);
		add(section, gbc);
		GridBagConstraints fill = new GridBagConstraints();
		fill.gridx = 0;
		fill.gridy = 1000;
		fill.weighty = 1.0;
		add(d_filler, fill);
	}

	/** Adds a separator below the sections (before the next one). */
	public void addSeparator() {
		if (d_rows > 0) {
			addSection(new JSeparator());
		}
	}

	/** Shows or hides the separator before the section. */
	public void setPriorSeparatorVisible(Component section, boolean visible) {
		Component[] comps = getComponents();
		for (int i = 1; i < comps.length; i++) {
			if ((comps[i] == section) && (comps[i - 1] instanceof JSeparator)) {
				comps[i - 1].setVisible(visible);
			}
		}
	}

	@Override
	public void removeAll() {
		super.removeAll();
		d_rows = 0;
	}
}
