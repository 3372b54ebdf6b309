/*
 * Shows the current OccShape as the text of a button and edits it in a modal dialog built from a
 * ShapePnl. A changed dialog result replaces the held shape, refreshes the text, sets the modified
 * flag and fires a "value" property change. commit hands back the shape and clears the flag. In
 * ShapePnl, choosing a vehicle shape instead of the cylinder disables the width fields, and save
 * builds a new OccShape from the fields.
 */
package merlin.gui.agents;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.guiUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.stat.VerboseCurveEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ICurve;

/**
 * Editor of an occupant's shape (a cylinder of a shoulder width and height, or a vehicle shape):
 * a button that shows the shape and edits it in a dialog.
 */
public class ShapeEditor extends HTMLBtn implements IValEditor<OccShape>, Modifiable {
	private static final long serialVersionUID = 1L;

	private final MerlinData d_md;
	private final int d_columns;
	private final ILabelGenerator d_labels;
	/**
	 * Null stands for a mixed value and is shown as "<mixed>".
	 */
	private OccShape d_shape;
	private boolean d_modified;

	public ShapeEditor(MerlinData md, int columns, ILabelGenerator labels) {
		super("");
		d_md = md;
		d_columns = columns;
		d_labels = labels;
		addActionListener(e -> edit());
		showValue();
	}

	private void edit() {
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Shape"), 9);
		// A fresh panel is built for each edit, so canceling leaves nothing behind.
		ShapePnl pnl = new ShapePnl(d_md, d_labels, d_columns);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		// The rows are added before load, because load's updateEnabled acts only on the components
		// that add collected.
		pnl.add(d_md, d_labels, gb, dlg.getDialogPane());
		// With no shape held, the fields keep their initial contents.
		if (d_shape != null) {
			pnl.load(d_shape);
		}
		// Only an OK whose saved shape differs from the held one counts. The shape is then saved
		// again from the same fields to become the held value.
		if ((dlg.doModal() == 1) && !Objects.equals(pnl.save(), d_shape)) {
			OccShape old = d_shape;
			d_shape = pnl.save();
			showValue();
			setModified(true);
			// Listeners of the "value" property get the old and the new shape.
			firePropertyChange("value", old, d_shape);
		}
	}

	private void showValue() {
		// The text is escaped, so characters in the shape's format or in "<mixed>" are shown
		// literally on the HTML button.
		setText(guiUtil.escapeHTML((d_shape != null) ? d_shape.format() : Intl.intl("<mixed>")));
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}

	@Override
	public <M extends Mediator> OccShape commit(M domain) {
		// The domain is not used; the held shape is returned and the modified flag cleared.
		setModified(false);
		return d_shape;
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public Class<OccShape> getType() {
		return OccShape.class;
	}

	@Override
	public OccShape getValue() {
		return d_shape;
	}

	@Override
	public void setValue(OccShape value) {
		d_shape = value;
		showValue();
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}

	/** The fields of a shape, laid out in the rows of a panel. */
	public static class ShapePnl {
		private final MerlinData d_md;
		private final guiComboBox<VehicleShape> d_type;
		private final VerboseCurveEditor d_width;
		private final VerboseCurveEditor d_height;
		/**
		 * The geometry shoulder width must be above 0 meters. The constructor also lets it stay
		 * empty.
		 */
		private final MerlinUDF d_geomWidth = new MerlinUDF(6, UnitDoubleVR.above(0.0, org.jscience.physics.units.SI.METER, false));
		/**
		 * The reduction factor is limited to 0 through 1, both ends included.
		 */
		private final ValueField<Double> d_squeeze = MerlinValueFields.dblFld(DoubleVR.between(0.0, 1.0, true, true));
		/**
		 * Filled by add; until add runs, updateEnabled enables or disables nothing.
		 */
		private final List<Component> d_cylinderComps = new ArrayList<>();

		public ShapePnl(MerlinData md, ILabelGenerator labels, int columns) {
			d_md = md;
			// A null entry is labeled Cylinder.
			d_type = guiUtil.newCombo(v -> new Pair<>((v != null) ? v.getName() : Intl.intl("Cylinder"), null), shapes(md));
			// The width and height editors use at most 6 columns, whatever the caller asks for.
			d_width = new VerboseCurveEditor(6, false, Math.min(columns, 6), UnitDoubleVR.above(0.0, org.jscience.physics.units.SI.METER, false));
			d_height = new VerboseCurveEditor(0, false, Math.min(columns, 6), UnitDoubleVR.above(0.0, org.jscience.physics.units.SI.METER, false));
			d_geomWidth.setEmptyAllowed(true);
			d_squeeze.setColumns(6);
			d_type.addActionListener(e -> updateEnabled());
		}

		private static VehicleShape[] shapes(MerlinData md) {
			List<VehicleShape> list = new ArrayList<>();
			list.add(VehicleShape.NONE);
			// The list starts with VehicleShape.NONE, followed by every vehicle shape in the
			// model.
			list.addAll(md.vehicleShapes.flatten(VehicleShape.class));
			return list.toArray(new VehicleShape[0]);
		}

		private void updateEnabled() {
			// Only an empty selection counts as the cylinder.
			boolean cylinder = (d_type.getSelectedItem() == null);
			d_cylinderComps.forEach(c -> c.setEnabled(cylinder));
		}

		/** Adds the rows of the fields to the panel's layout. */
		public void add(MerlinData md, ILabelGenerator labels, GridBagHelper gb, guiPanel panel) {
			gb.nextRow();
			gb.addRow(labels.lbl(OccProfile.PROP_SHAPE, Intl.intl("Shape:"), null), d_type, 1.0);
			Component wl = labels.lbl(OccProfile.PROP_DIAMETER, Intl.intl("Shoulder Width:"), null);
			gb.add(wl);
			d_width.add(gb);
			gb.nextRow();
			Component gl = labels.lbl(OccProfile.PROP_GEOM_DIAMETER, Intl.intl("Geometry Shoulder Width:"), OccProfile.PROP_GEOM_DIAMETER.getDisplayDesc());
			gb.addRow(gl, d_geomWidth, 1.0);
			Component hl = labels.lbl(OccProfile.PROP_HEIGHT, Intl.intl("Height:"), null);
			gb.add(hl);
			d_height.add(gb);
			gb.nextRow();
			gb.addRow(labels.lbl(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, Intl.intl("Reduction Factor:"), OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.getDisplayDesc()),
					d_squeeze, 1.0);
			// Height and reduction factor are not in this list, so they stay enabled for every
			// shape.
			d_cylinderComps.addAll(List.of(wl, d_width, gl, d_geomWidth));
			updateEnabled();
		}

		public void load(OccShape shape) {
			// The list is reloaded from the model first, so shapes added since the panel was built
			// can be selected.
			d_type.setItems(shapes(d_md));
			d_type.setSelectedItem(shape.vehicleShape);
			d_width.setValue(shape.shoulderWidth);
			d_height.setValue(shape.height);
			d_geomWidth.setValue(shape.geomShoulderWidth);
			d_squeeze.setValue(shape.minSqueezeFactor);
			updateEnabled();
		}

		public OccShape save() {
			ICurve width = d_width.getValue();
			// An empty width falls back to the default of PROP_DIAMETER. The other fields are
			// passed as read, null when empty.
			return new OccShape((VehicleShape)d_type.getSelectedItem(), (width != null) ? width : OccProfile.PROP_DIAMETER.defVal,
					d_geomWidth.getValue(), d_height.getValue(), d_squeeze.getValue());
		}

		public boolean validateData(boolean showWarn, boolean allowModify) {
			// The checks short-circuit and stop at the first invalid field, so only that field's
			// warning is shown.
			return d_width.validateData(showWarn, allowModify) && d_height.validateData(showWarn, allowModify)
					&& d_geomWidth.validateData(showWarn, allowModify) && d_squeeze.validateData(showWarn, allowModify);
		}
	}
}
