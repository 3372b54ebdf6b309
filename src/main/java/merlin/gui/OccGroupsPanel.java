/*
 * Edits one movement group template inside ObjectsDlg. init copies the object's properties into
 * the fields and builds one table row per model profile; commit turns the fields and rows back
 * into properties inside one undoable operation. The rows live in two parallel lists, where each
 * double[] holds a profile's preferred and minimum member counts. Checkbox changes call
 * updateEnabled, while color and table edits set the modified flag that the dialog checks before
 * prompting.
 */
package merlin.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.stat.VerboseCurveEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * Editor of a movement group template: how its groups are made (number of members, in total or
 * per profile, and the leader's profile) and how they move together.
 */
public class OccGroupsPanel extends guiPanel implements IEditor<OccGroupTypeObj> {
	private static final long serialVersionUID = 1L;

	/** The error of a template whose groups could have no member. */
	public static final String MIN_WARNING = Intl.intl("The minimum number of members of a movement group must be at least 1.");

	private final guiTextField d_name = new guiTextField();
	private final ColorButton d_color = new ColorButton();
	private final guiCheckBox d_followLeader = new guiCheckBox(OccGroupObj.PROP_REQUIRES_GROUP_LEADER.getDisplayName());
	private final MerlinUDF d_maxDist = new MerlinUDF(0, UnitDoubleVR.above(0.0, org.jscience.physics.units.SI.METER, true));
	private final MerlinUDF d_slowdown = new MerlinUDF(1, UnitDoubleVR.above(0.0, org.jscience.physics.units.SI.SECOND, true));
	private final guiCheckBox d_socialDist = new guiCheckBox(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP.getDisplayName());
	private final guiCheckBox d_perProfile = new guiCheckBox(OccGroupTypeObj.PROP_SPECIFY_PROFILES.getDisplayName());
	private final VerboseCurveEditor d_members = new VerboseCurveEditor(11, false);
	private final guiCheckBox d_allowSmaller = new guiCheckBox(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS.getDisplayName());
	private final VerboseCurveEditor d_minMembers = new VerboseCurveEditor(11, false);
	private final MerlinComboBox<OccProfile> d_leader;
	/**
	 * Index i of d_profiles and d_profCounts describes the same table row; init clears and refills
	 * both lists together.
	 */
	private final List<OccProfile> d_profiles = new ArrayList<>();
	private final List<double[]> d_profCounts = new ArrayList<>();
	private final AbstractTableModel d_profModel;

	public OccGroupsPanel() {
		MerlinData md = MerlinApp.getAppData();
		d_name.setEditable(false);
		d_leader = new MerlinComboBox<>(md, ObjSources.getProfiles(md, Intl.intl("[any]"), false));
		d_profModel = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;
			private final String[] d_cols = { Intl.intl("Profile"), Intl.intl("Members"), Intl.intl("Min Members") };

			@Override
			public int getRowCount() {
				return d_profiles.size();
			}

			@Override
			public int getColumnCount() {
				return 3;
			}

			@Override
			public String getColumnName(int col) {
				return d_cols[col];
			}

			@Override
			public Class<?> getColumnClass(int col) {
				return (col == 0) ? String.class : Double.class;
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				return col > 0;
			}

			@Override
			public Object getValueAt(int row, int col) {
				// Column 0 shows the profile name; columns 1 and 2 map to index 0 and 1 of the
				// row's count array.
				return (col == 0) ? d_profiles.get(row).getName() : d_profCounts.get(row)[col - 1];
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				// A null is stored as 0 and a negative count is clamped, so entering -3 keeps 0.
				d_profCounts.get(row)[col - 1] = (value != null) ? Math.max(0, ((Number)value).doubleValue()) : 0;
				// Marks the panel modified, so the dialog's check for an unapplied entry sees
				// table edits.
				setModified(true);
			}
		};
		JTable table = new JTable(d_profModel);
		// The table shows about five rows before it scrolls.
		table.setPreferredScrollableViewportSize(new java.awt.Dimension(260, 5 * table.getRowHeight()));
		d_color.addObserver((o, arg) -> setModified(true));
		d_perProfile.addItemListener(e -> updateEnabled());
		d_allowSmaller.addItemListener(e -> updateEnabled());
		d_followLeader.addItemListener(e -> updateEnabled());
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(Intl.intl("Name:"), d_name, 1.0, 0);
		gb.addRow(OccGroupObj.PROP_TEMPLATE_COLOR.getDisplayName() + ":", d_color, 0);
		gb.addRow(d_followLeader, 0);
		gb.addRow(OccGroupObj.PROP_MAX_DISTANCE.getDisplayName() + ":", d_maxDist, 1.0, 0);
		gb.addRow(OccGroupObj.PROP_SLOWDOWN_TIME.getDisplayName() + ":", d_slowdown, 1.0, 0);
		gb.addRow(d_socialDist, 0);
		gb.addRow(d_perProfile, 0);
		gb.add(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS.getDisplayName() + ":");
		d_members.add(gb);
		gb.nextRow();
		gb.addRow(d_allowSmaller, 0);
		gb.add(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS.getDisplayName() + ":");
		d_minMembers.add(gb);
		gb.nextRow();
		gb.addRow(OccGroupTypeObj.PROP_PROFILE_DATA.getDisplayName() + ":", new JScrollPane(table), 1.0, 0);
		gb.addRow(OccGroupTypeObj.PROP_LEADER_PROFILE.getDisplayName() + ":", d_leader, 1.0, 0);
		gb.finalizeRows();
	}

	private void updateEnabled() {
		boolean perProfile = d_perProfile.isSelected();
		// Per-profile counts take the place of the overall counts, so the overall fields turn off;
		// the leader combo is used only per profile and only when a leader is required.
		d_members.setEnabled(!perProfile);
		d_allowSmaller.setEnabled(!perProfile);
		d_minMembers.setEnabled(!perProfile && d_allowSmaller.isSelected());
		d_leader.setEnabled(perProfile && d_followLeader.isSelected());
	}

	private static double count(ICurve c) {
		// A curve's average is read as a plain number; a missing curve counts as 0.
		return (c != null) ? ((UnitDouble)c.getAvg()).getValue(Unit.ONE) : 0;
	}

	private static ICurve curve(double n) {
		// Wraps the count as a constant dimensionless curve, the reverse of count.
		return new ConstantCurve<>(new UnitDouble(n, Unit.ONE));
	}

	@Override
	public void init(OccGroupTypeObj obj) {
		if (obj != null) {
			d_name.setText(obj.getName());
			d_color.setColor(obj.get(OccGroupObj.PROP_TEMPLATE_COLOR));
			d_followLeader.setSelected(obj.get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER));
			d_maxDist.setValue(obj.get(OccGroupObj.PROP_MAX_DISTANCE));
			d_slowdown.setValue(obj.get(OccGroupObj.PROP_SLOWDOWN_TIME));
			d_socialDist.setSelected(obj.get(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP));
			d_perProfile.setSelected(obj.get(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
			d_members.setValue(obj.get(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS));
			d_allowSmaller.setSelected(obj.get(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS));
			d_minMembers.setValue(obj.get(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS));
			d_leader.setValue(obj.get(OccGroupTypeObj.PROP_LEADER_PROFILE));
			Map<OccProfile, GroupCreationDataObj> data = obj.get(OccGroupTypeObj.PROP_PROFILE_DATA);
			d_profiles.clear();
			d_profCounts.clear();
			// Every profile of the model gets a row, whether or not the template's data lists it;
			// a profile without data shows 0 and 0.
			for (OccProfile p : MerlinApp.getAppData().profiles.flatten(OccProfile.class)) {
				GroupCreationDataObj d = data.get(p);
				d_profiles.add(p);
				// The minimum shows only when smaller groups are allowed: data with a preferred
				// average of 3 and smaller groups off gives the row {3, 0}.
				d_profCounts.add(new double[] { (d != null) ? count(d.prefNumberOfMembers) : 0,
						((d != null) && d.allowSmallerGroups) ? count(d.minNumberOfMembers) : 0 });
			}
			d_profModel.fireTableDataChanged();
			updateEnabled();
		}
		// With no object, the fields keep their last contents but are disabled.
		setEnabled(obj != null);
		setModified(false);
	}

	@Override
	public OccGroupTypeObj preview(OccGroupTypeObj obj) {
		return obj;
	}

	@Override
	public OccGroupTypeObj commit(OccGroupTypeObj obj) {
		Color color = d_color.getColor();
		// Rows become data before the operation runs. A row {4, 2} becomes constant curves 4 and 2
		// with smaller groups allowed, and {4, 0} turns smaller groups off. A row {0, 2} is left
		// out, because only rows with a positive preferred count are kept.
		Map<OccProfile, GroupCreationDataObj> data = new LinkedIdentityHashMap<>();
		for (int i = 0; i < d_profiles.size(); i++) {
			double[] c = d_profCounts.get(i);
			if (c[0] > 0) {
				data.put(d_profiles.get(i), new GroupCreationDataObj(curve(c[0]), c[1] > 0, curve(c[1])));
			}
		}
		// All the property sets run inside commitOp, so they form one undo step that restores the
		// template's prior state.
		ObjectsDlg.commitOp(this, Intl.intl("Edit Movement Group Template"), obj, md -> {
			obj.set(OccGroupObj.PROP_TEMPLATE_COLOR, color);
			obj.set(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, d_followLeader.isSelected());
			obj.set(OccGroupObj.PROP_MAX_DISTANCE, d_maxDist.getValue());
			obj.set(OccGroupObj.PROP_SLOWDOWN_TIME, d_slowdown.getValue());
			obj.set(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, d_socialDist.isSelected());
			obj.set(OccGroupTypeObj.PROP_SPECIFY_PROFILES, d_perProfile.isSelected());
			obj.set(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS, d_members.getValue());
			obj.set(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS, d_allowSmaller.isSelected());
			obj.set(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS, d_minMembers.getValue());
			obj.set(OccGroupTypeObj.PROP_PROFILE_DATA, data);
			obj.set(OccGroupTypeObj.PROP_LEADER_PROFILE, d_leader.getValue());
		});
		// Cleared after the commit so the dialog sees no unapplied entry.
		setModified(false);
		return obj;
	}

	@Override
	public guiPanel getEditorPanel() {
		// The panel is its own editor panel, so ObjectsDlg reads this panel's modified flag.
		return this;
	}
}
