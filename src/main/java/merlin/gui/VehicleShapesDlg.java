/*
 * Edits the model's vehicle shapes in an ObjectsDlg whose editor panel loads one VehicleShape into
 * fields on init and writes them back inside ObjectsDlg.commitOp on commit. PointsTable holds the
 * body outline and the attached occupant positions as x, y rows in the current unit system's
 * length unit, converting to and from Geometry.LENGTH_UNIT on load and save. Table edits and 3D
 * model changes mark the editor modified; init and commit clear that flag, so its value reflects
 * only changes since the last load or commit.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/** The dialog that edits the model's vehicle shapes. */
public class VehicleShapesDlg extends ObjectsDlg<VehicleShape> {
	private static final long serialVersionUID = 1L;

	public VehicleShapesDlg(JFrame owner, MerlinData md, UnitSystem units) {
		super(owner, Intl.intl("Edit Vehicle Shapes"));
		setEditor(new Editor());
	}

	/** A table of points (x, y in the length unit of the model, as in the model's units). */
	private static class PointsTable extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Declaring Double for both columns makes JTable use its numeric renderer and editor for
		 * the cells.
		 */
		private final DefaultTableModel d_model = new DefaultTableModel(new Object[] { "X", "Y" }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int col) {
				return Double.class;
			}
		};
		private final JTable d_table = new JTable(d_model);

		PointsTable(guiPanel owner, int minRows) {
			super(new BorderLayout());
			// Rows added by load also fire this, which is why Editor.init clears the modified flag
			// after loading.
			d_model.addTableModelListener(e -> owner.setModified(true));
			d_table.setPreferredScrollableViewportSize(new java.awt.Dimension(200, 5 * d_table.getRowHeight()));
			JButton add = new JButton(Intl.intl("Add"));
			add.addActionListener(e -> d_model.addRow(new Object[] { 0.0, 0.0 }));
			JButton remove = new JButton(Intl.intl("Remove"));
			remove.addActionListener(e -> {
				int row = d_table.getSelectedRow();
				// Remove never goes below minRows, e.g. 3 for the body outline; load and Add are
				// not limited by it.
				if ((row >= 0) && (d_model.getRowCount() > minRows)) {
					d_model.removeRow(row);
				}
			});
			JPanel buttons = new JPanel();
			buttons.add(add);
			buttons.add(remove);
			add(new JScrollPane(d_table), BorderLayout.CENTER);
			add(buttons, BorderLayout.SOUTH);
		}

		void load(Point3d[] pts) {
			d_model.setRowCount(0);
			for (Point3d p : pts) {
				// Example: with a display unit of feet, a stored x of 1.0 in the geometry unit (if
				// that is metres) shows as about 3.28. The z coordinate is not shown and is
				// dropped.
				d_model.addRow(new Object[] { UnitDouble.convert(p.x, Geometry.LENGTH_UNIT, UnitSystem.current().getLength()),
						UnitDouble.convert(p.y, Geometry.LENGTH_UNIT, UnitSystem.current().getLength()) });
			}
		}

		Point3d[] save() {
			// A cell still being edited holds its text in the editor, not the model, so editing is
			// stopped first to have it read below.
			if (d_table.isEditing()) {
				d_table.getCellEditor().stopCellEditing();
			}
			List<Point3d> pts = new ArrayList<>();
			for (int i = 0; i < d_model.getRowCount(); i++) {
				// Each row becomes a point with z = 0; num turns a cell that is not a number, such
				// as null, into 0.
				pts.add(new Point3d(UnitDouble.convert(num(d_model.getValueAt(i, 0)), UnitSystem.current().getLength(), Geometry.LENGTH_UNIT),
						UnitDouble.convert(num(d_model.getValueAt(i, 1)), UnitSystem.current().getLength(), Geometry.LENGTH_UNIT), 0));
			}
			return pts.toArray(new Point3d[0]);
		}

		private static double num(Object v) {
			return (v instanceof Number) ? ((Number)v).doubleValue() : 0;
		}
	}

	/** Editor of a vehicle shape. */
	private static class Editor extends guiPanel implements IEditor<VehicleShape> {
		private static final long serialVersionUID = 1L;

		private final guiTextField d_name = new guiTextField();
		private final PointsTable d_points = new PointsTable(this, 3);
		private final MerlinUDF d_pivotX = new MerlinUDF(0);
		private final MerlinUDF d_pivotY = new MerlinUDF(0);
		/**
		 * The height field accepts only values above 0 in the geometry length unit.
		 */
		private final MerlinUDF d_height = new MerlinUDF(0, UnitDoubleVR.above(0.0, Geometry.LENGTH_UNIT, false));
		private final AvatarEditor d_model = new AvatarEditor(2, ResourceAvatar.Type.VEHICLE);
		private final StrTagsField d_animTags = new StrTagsField();
		private final guiCheckBox d_lateral = new guiCheckBox(Intl.intl("Lateral movement"));
		private final PointsTable d_attached = new PointsTable(this, 0);
		private final MerlinUDF[] d_offset = { new MerlinUDF(0), new MerlinUDF(0), new MerlinUDF(0) };

		Editor() {
			d_name.setEditable(false);
			d_model.addValueListener(e -> setModified(true));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Name:"), d_name, 1.0, 0);
			gb.addRow(Intl.intl("Shape:"), d_points, 1.0, 0);
			gb.addRow(Intl.intl("Pivot X:"), d_pivotX, Intl.intl("Y:"), d_pivotY);
			gb.addRow(Intl.intl("Height:"), d_height, 1.0, 0);
			gb.addRow(Intl.intl("3D Model:"), d_model, 1.0, 0);
			gb.addRow(Intl.intl("Animation Tags:"), d_animTags, 1.0, 0);
			gb.addRow(d_lateral, 0);
			gb.addRow(Intl.intl("Attached Occupant Positions:"), d_attached, 1.0, 0);
			gb.addRow(Intl.intl("Occupant Model Offset X:"), d_offset[0], Intl.intl("Y:"), d_offset[1], Intl.intl("Z:"), d_offset[2]);
			gb.finalizeRows();
		}

		@Override
		public void init(VehicleShape shape) {
			// With a null shape the fields keep their last contents, but the panel is disabled
			// below.
			if (shape != null) {
				d_name.setText(shape.getName());
				d_points.load(shape.getBodyPoints());
				Point3d pivot = shape.get(VehicleShape.PROP_PIVOT);
				d_pivotX.setValue(new UnitDouble(pivot.x, Geometry.LENGTH_UNIT));
				d_pivotY.setValue(new UnitDouble(pivot.y, Geometry.LENGTH_UNIT));
				d_height.setValue(shape.get(VehicleShape.PROP_HEIGHT));
				d_model.setValue(PropValue.of(new Urn<>(shape.get(VehicleShape.PROP_MODEL))));
				d_animTags.setTypedValue(shape.get(VehicleShape.PROP_ANIM_TAGS));
				d_lateral.setSelected(shape.get(VehicleShape.PROP_ALLOW_LATERAL));
				d_attached.load(shape.get(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS));
				// The offset is read as a point in the geometry length unit and split into three
				// fields carrying that unit.
				Point3d off = shape.get(VehicleShape.PROP_OCCAVATAR_OFFSET).getPoint3dValue(Geometry.LENGTH_UNIT);
				d_offset[0].setValue(new UnitDouble(off.x, Geometry.LENGTH_UNIT));
				d_offset[1].setValue(new UnitDouble(off.y, Geometry.LENGTH_UNIT));
				d_offset[2].setValue(new UnitDouble(off.z, Geometry.LENGTH_UNIT));
			}
			setEnabled(shape != null);
			setModified(false);
		}

		@Override
		public VehicleShape preview(VehicleShape shape) {
			return shape;
		}

		/**
		 * An empty field counts as 0 in the geometry length unit.
		 */
		private static double len(MerlinUDF f) {
			return (f.getValue() != null) ? f.getValue().getValue(Geometry.LENGTH_UNIT) : 0;
		}

		@Override
		public VehicleShape commit(VehicleShape shape) {
			// All values are read from the fields before commitOp, and the lambda uses these
			// captured copies.
			Point3d[] points = d_points.save();
			Point3d[] attached = d_attached.save();
			IUrn<IAvatar> model = d_model.getValue().isPresent() ? d_model.getValue().get() : null;
			ObjectsDlg.commitOp(this, Intl.intl("Edit Vehicle Shape"), shape, md -> {
				shape.set(VehicleShape.PROP_POINTS, PolyUtil.newPoly(points));
				shape.set(VehicleShape.PROP_PIVOT, new Point3d(len(d_pivotX), len(d_pivotY), 0));
				shape.set(VehicleShape.PROP_HEIGHT, d_height.getValue());
				// With no 3D model chosen, the shape's model property is left as it was rather
				// than cleared.
				if (model != null) {
					shape.set(VehicleShape.PROP_MODEL, UrnUtil.getDominant(model));
				}
				shape.set(VehicleShape.PROP_ANIM_TAGS, d_animTags.getValue());
				shape.set(VehicleShape.PROP_ALLOW_LATERAL, d_lateral.isSelected());
				shape.set(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, attached);
				shape.set(VehicleShape.PROP_OCCAVATAR_OFFSET,
						new UnitPoint3D(len(d_offset[0]), len(d_offset[1]), len(d_offset[2]), Geometry.LENGTH_UNIT));
			});
			// The shape now matches the fields, so the editor counts as unmodified until the next
			// edit.
			setModified(false);
			return shape;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}
}
