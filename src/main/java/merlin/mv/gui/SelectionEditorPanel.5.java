package merlin.mv.gui;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.views.Viewpoint;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.StrTagsField;
import merlin.gui.labels.WrappedComp;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

	/**
	 * A connection is bound to the selected objects, commits edits back to them, and is released
	 * when the selection goes.
	 */
	public interface IPropConnection extends IEventObserver {
		/**
		 * Binds the provided object set to this composite.
		 * 
		 * @param objs
		 *     The properties of these objects will be edited by this composite and
		 *     committed back to these objects.
		 */
		public void bind (Collection<? extends IMerlinObj> objs);
		
		/** Releases binding data */
		public void release ();
		
		/** Commit any pending modifications to the components in the panel */
		public void commit ();
	}
	
	/**
	 * Connects one property to one control. Commit writes the control's value to all bound
	 * objects.
	 */
	public static abstract class ASinglePropConnection<PropT, CompT extends JComponent> extends APropConnection<CompT> {
		private PropT d_prop;
		
		public ASinglePropConnection (PropT prop, CompT control) { this(prop, control, true); }
	
		public ASinglePropConnection (PropT prop, CompT control, boolean commitOnEnter) {
			super(control, commitOnEnter);
			d_prop = prop;
		}
		
		@Override protected void forceCommit () {
			MerlinData md = MerlinApp.getApp().getData();
			// Updates are paused while the property is written, so observers see the change as one
			// batch.
			md.pauseUpdates();
			setProp(d_prop, d_data, d_control);
			md.resumeUpdates();
			// Cleared only after the write, so the control stays marked modified until its value
			// has been applied.
			setModified(d_control, false);
		}

		@Override protected void initFromProp () { 
			runWhileLocked(() -> {
				initFromProp(d_prop, d_data, d_control);
			});
		}
		
		public abstract void setProp (PropT prop, Collection<? extends IMerlinObj> objs, CompT control);

		protected abstract void initFromProp (PropT prop, Collection<? extends IMerlinObj> objs, CompT control);
	}

	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection (CompElementActions.IObjectProp<IMerlinObj, UnitDouble> prop, guiUnitDoubleField control) {
			super(prop, control, UnitDouble.class);
		}		
	}

	public static class DoublePropConn extends NumberPropConn<Double> {		
		public DoublePropConn (CompElementActions.IObjectProp<IMerlinObj, Double> prop, guiDoubleField control) {
			super(prop, control, Double.class);
		}
	}
		
	/**
	 * Edits the width, flow rate and state of one door (top or bottom) of the bound corridors.
	 */
	private static class CorridorDoorPnl extends EditorPanel {
		private static final long serialVersionUID = 2279557250990357514L;
		private final TypedProp<EgressCorridor.DoorInfo> d_doorProp;
		private List<EgressCorridor.DoorInfo> d_boundDoors;
		
		public CorridorDoorPnl (TypedProp<EgressCorridor.DoorInfo> doorProp) {
			d_doorProp = doorProp;
						
			{	guiUnitDoubleField topWid = new MerlinUDF(6);
				topWid.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, Intl.intl("STAIR_WIDTH"));
				IPropConnection topWidConn = new UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.DoorInfo.WIDTH),  topWid);
				addConnection(topWidConn);

				GridBagHelper gb = new GridBagHelper(this);
				gb.addRow(EgressCorridor.DoorInfo.WIDTH.getNameWithColon(), topWid, 0, 1d);
				addFlowrate(this, gb);
				addCorridorDoorState(this, gb);
				// Rows must all be added before this call.
				gb.finalizeRows();
			}			
		}
		
		// Binds clones of the corridors' door info so edits stay pending until saved
		@Override public void bind (Collection<? extends IMerlinObj> objs) {
			d_boundDoors = new ArrayList<>();
			for (EgressCorridor corr : theUtil.filter(objs, EgressCorridor.class)) {
				corr = (EgressCorridor) corr.clone();
				// Any property other than TOP_DOOR is read as the bottom door, and the door comes
				// from the clone, so edits never reach the live corridor before save.
				EgressCorridor.DoorInfo di = d_doorProp == EgressCorridor.TOP_DOOR ? corr.getTopDoor() : corr.getBottomDoor();
				d_boundDoors.add(di);
			}
			super.bind(d_boundDoors);
		}
		
		public void save (MerlinData md, Collection<? extends IMerlinObj> objs) {
			// Does nothing before bind or after release.
			if (d_boundDoors == null) return;
			Collection<EgressCorridor> corridors = theUtil.filter(objs, EgressCorridor.class);
			// The restore entry is recorded before the doors are replaced, so undo brings back the
			// previous door info.
			Undo.insertUndoEntry_propRestore(md, corridors, d_doorProp);
			// Doors are paired with corridors by position, so the filter must give the corridors
			// in the same order as it did in bind.
			assert corridors.size() == d_boundDoors.size();
			int ix = 0;
			for (EgressCorridor corr : corridors) {
				corr.set(d_doorProp, d_boundDoors.get(ix++));
			}
		}
		
		@Override public void release () {
			super.release();
			d_boundDoors = null;
		}
	}

	/**
	 * Connects a wait-until source property to a value editor.
	 */
	private static class WaitConn<T extends IWaitUntilSrc> extends ASinglePropConnection<TypedProp<T>, JComponent> {
		private final IValEditor<T> d_editor;
		
		public WaitConn (TypedProp<T> prop, IValEditor<T> editor) {
			super(prop, editor.getComponent());
			d_editor = editor;
			d_editor.addValueListener(e -> {
				// Invalid input in a validating component is not reported as a change, so it is
				// never committed.
				if (!(editor.getComponent() instanceof Validateable) || ((Validateable)editor.getComponent()).validateData(true, true))
					onControlChanged();
			});
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override public void initFromProp (TypedProp<T> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
			PropValue<T> waitObj = CompositePropertyUtil.getValue(prop, objs);
			// A value not of the editor's type, or an absent one, is shown as empty.
			T waitSrc = d_editor.getType().isInstance(waitObj.orElse(null)) ? d_editor.getType().cast(waitObj.orElse(null)) : null;
			d_editor.setValue(waitSrc);
			// Loading from the objects is not an edit, so the modified flag is reset.
			if (comp instanceof Modifiable) ((Modifiable)comp).setModified(false);
		}
		
		@Override public void setProp (TypedProp<T> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
			setProp(prop, objs, d_editor.getValue());
		}
		
		public void setProp (TypedProp<T> prop, Collection<? extends IMerlinObj> objs, T val) {
			// A null value is never written, so clearing the editor leaves the property as it was.
			if (val != null) {
				// The restore entry and the change are grouped into one undo step.
				Undo.begin(Intl.intl("Edit Property"));
				Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
				CompositePropertyUtil.setValue(prop, val, objs);
				Undo.end(MerlinApp.getApp().getData());
			}
		}
	}

	/**
	 * Connects a distributed-value property to a value editor.
	 */
	public static class CurveConn<T extends IDistributedVal<UnitDouble>> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, T>, JComponent> {
		private final Class<T> d_valType;
		private final IValEditor<? super T> d_editor;
		private final CompElementActions.IObjectProp<IMerlinObj, T> d_prop;
		
		public CurveConn (TypedProp<T> prop, IValEditor<? super T> editor) {
			// The value class is taken from the property's declared type.
			this(prop.type, new CompElementActions.DefProp<>(prop), editor);
		}

		public CurveConn (Class<T> valType, CompElementActions.IObjectProp<IMerlinObj, T> prop, IValEditor<? super T> editor) {
			super(prop, editor.getComponent());
			d_valType = valType;
			d_prop = prop;
			d_editor = editor;
			PropertyChangeListener listener = e -> {
				if (!(editor.getComponent() instanceof Validateable) || ((Validateable)editor.getComponent()).validateData(true, true))
					onControlChanged();
			};
			editor.addValueListener(listener);
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override public void initFromProp (CompElementActions.IObjectProp<IMerlinObj, T> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
			// d_prop is the object given to super, so it is the same as prop.
			PropValue<T> curveObj = d_prop.get(MerlinApp.getAppData(), objs);
			T curve = d_valType.isInstance(curveObj.orElse(null)) ? d_valType.cast(curveObj.orElse(null)) : null;
			d_editor.setValue(curve);
			if (comp instanceof Modifiable) ((Modifiable)comp).setModified(false);
		}
		
		@Override public void setProp (CompElementActions.IObjectProp<IMerlinObj, T> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
			// The cast selects the Object overload, since the editor's value is only known as a
			// supertype of T.
			setProp(prop, objs, (Object) d_editor.getValue());
		}
		
		@SuppressWarnings("unchecked")
		public void setProp (CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, Object val) {
			// Null values and values not of the editor's type are dropped without an undo entry.
			if (val != null && d_editor.getType().isInstance(val)) {
				Undo.begin(Intl.intl("Edit Property"));
				d_prop.set(MerlinApp.getAppData(), objs, (T) val);
				Undo.end(MerlinApp.getApp().getData());
			}
		}
	}
		
	private static void addCustomOccTagProps (Set<TypedProp<?>> props, PropBuilder builder) {
		// The tag row is added only when the selection offers custom occupant tags.
		if (!props.contains(IEgressComp.CUSTOM_OCC_TAGS)) return;
		
		StrTagsField tagsEd = new StrTagsField();
		// A failed validation does not pull focus into the tags field.
		tagsEd.setRequestFocusOnFailedValidate(false);
		// Null is accepted, so an empty field is valid input.
		tagsEd.setNullAllowed(true);
		tagsEd.setColumns(10);
		builder.addConnection(new TagsPropConnection(IEgressComp.CUSTOM_OCC_TAGS,  tagsEd));
		
		GridBagHelper gb = builder.prepareNewRowGroup(1);
		gb.addRow(lblOverride(builder.getPanel(), Intl.intl("Occupant Tags:"), 
				"<html>" + Intl.intl("Tags that are applied to occupants when they use the component.<br>" + 
				"For doors, the tags are applied when the occupant crosses the door. For <br>other components, the tags are applied when the occupant enters the space<br>" + 
				"and removed when the occupant exits the space."),
				IEgressComp.CUSTOM_OCC_TAGS),  tagsEd);
	}
	
	private static class CorridorExtraPnl2 extends EditorPanel {
		private static final long serialVersionUID = 5678849257367198406L;
		
		public CorridorExtraPnl2 () {
			HTMLBtn extraInfoBtn = new HTMLBtn(Intl.intl("Additional Info"));
			ViewMoreProp vmProp = new ViewMoreProp(extraInfoBtn);
			addConnection(vmProp);
			
			OnewayComboBox ocb = new OnewayComboBox();
			addConnection(new ComboPropConn<EgressDoorDir, OnewayComboBox>(new OnewayProp(), ocb));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			WrappedComp<guiLabel> oneWayLbl = lblOverride(this, IEgressConnector.TRAVEL_DIR);
			gb.addRow(oneWayLbl, ocb, 0);
			gb.addRow(extraInfoBtn, 0);
		}
		
		/** Opens a dialog with the bounds and occupancy sections for the bound objects */
		private static class ViewMoreProp implements IPropConnection, ActionListener {
			private final Component d_parent;
			private Collection<? extends IMerlinObj> d_objs;
			
			public ViewMoreProp (HTMLBtn btn) {
				// The button is kept only to find the window that owns the dialog.
				d_parent = btn;
				btn.addActionListener(this);
			}
			
			@Override public void actionPerformed (ActionEvent e) {
				BoundsSect bounds = new BoundsSect();
				RoomInfoSect roomInfo = new RoomInfoSect();
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), Intl.intl("Stair and Ramp Information"), 16);
				guiPanel mainPnl = dlg.getDialogPane();
				GridBagHelper gb = new GridBagHelper(mainPnl);
				gb.addFilledRow(new TitleSeparator(Intl.intl("Bounds")));
				gb.indent();
					bounds.addToLayout(gb);
				gb.unindent();

				gb.addFilledRow(new TitleSeparator(Intl.intl("Occupancy")));
				gb.indent();
					roomInfo.addToLayout(gb);
				gb.finalizeRows();

				// Sections are bound at each click, so the dialog shows the objects bound at that
				// moment.
				bounds.bind(d_objs);
				roomInfo.bind(d_objs);
				
				dlg.setResizable(true);
				dlg.doModal();
			}

			@Override public void bind (Collection<? extends IMerlinObj> objs) { d_objs = objs; }
			@Override public void release () { d_objs = null; }

			/**
			 * Nothing is pending here; the button holds no value.
			 */
			@Override public void commit () { }

			@Override public void update (Events events) { /* nothing needed */ }
			
		}
	}
	
	private static class CameraControlSect extends EditorPanel {		
		private static final long serialVersionUID = 735559975360379055L;

		public CameraControlSect () {
			WrappedComp<guiMultiStateCheckBox> controllableCB = checkBoxOverride(this, Viewpoint.PROP_SECURITY, false);
			addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(Viewpoint.PROP_SECURITY), controllableCB.comp));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(controllableCB);
		}
	}

	private static class CameraOrientSect extends EditorPanel {
		private static final long serialVersionUID = 6159519025359868412L;

		public CameraOrientSect () {
			// Three fields edit the x, y and z parts of one orientation vector.
			int numCols = 5;
			guiDoubleField xfld = new guiDoubleField();
			xfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Viewpoint.PROP_PTZ_ORIENT, 0), xfld));
			
			guiDoubleField yfld = new guiDoubleField();
			yfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Viewpoint.PROP_PTZ_ORIENT, 1), yfld));

			guiDoubleField zfld = new guiDoubleField();
			zfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Viewpoint.PROP_PTZ_ORIENT, 2), zfld));

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (X):"), "", Viewpoint.PROP_PTZ_ORIENT), xfld, 0);
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (Y):"), "", Viewpoint.PROP_PTZ_ORIENT), yfld, 0);
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (Z):"), "", Viewpoint.PROP_PTZ_ORIENT), zfld, 0);
		}
	}
	
	/** Maps one component (0 = x, 1 = y, otherwise z) of a vector property */
	private static class VectorProp extends CompElementActions.MappedProp<IMerlinObj, Double, Vector3d> {
		public VectorProp (TypedProp<Vector3d> prop, int ix) {
			super(
					new CompElementActions.DefProp<>(prop),
					(obj, vec) -> { 
						// A missing vector shows as no value rather than zero.
						if (vec == null) return null;
						Double d;
						switch (ix) {
							case 0:  d = vec.x; break;
							case 1:  d = vec.y; break;
							default: d = vec.z; break;
						}
						return d;
			}, (obj, v) -> {
				Vector3d vec = obj.get(prop);
				// Copies the stored vector before changing one component, so the stored object
				// isn't changed in place. For example, ix = 1, (1, 2, 3) and 5 give (1, 5, 3).
				Vector3d newVec = new Vector3d(vec);
				switch (ix) {
					case 0: newVec.x = v; break;
					case 1: newVec.y = v; break;
					default: newVec.z = v; break;
				}
				return newVec;
			});
		}
	}
	
	private static class CameraLimitsSect extends EditorPanel {
		private static final long serialVersionUID = -8095722618467231604L;
		private Collection<? extends IMerlinObj> d_boundObjs = Collections.emptyList();

		public CameraLimitsSect () {
			GridBagHelper gb = new GridBagHelper(this, false);
			gb.rowSpace = 1;

			addPTZSpec(gb, Intl.intl("Pan"),  Viewpoint.PROP_PAN_INFO,  7, SI.RADIAN, UnitDoubleVR.UNBOUNDED,								          14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0, SI.RADIAN.divide(SI.SECOND), true));
			// Tilt is limited to -90..90 degrees inclusive but stored in radians. Pan range is
			// unbounded, zoom is at least 1, and every speed must be above 0.
			addPTZSpec(gb, Intl.intl("Tilt"), Viewpoint.PROP_TILT_INFO, 7, SI.RADIAN, UnitDoubleVR.between(-90, 90, NonSI.DEGREE_ANGLE, true, true), 14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0, SI.RADIAN.divide(SI.SECOND), true));
			addPTZSpec(gb, Intl.intl("Zoom"), Viewpoint.PROP_ZOOM_INFO, 10, Unit.ONE, UnitDoubleVR.above(1d, Unit.ONE, true), 15, Unit.ONE.divide(SI.SECOND), UnitDoubleVR.above(0, Unit.ONE.divide(SI.SECOND), true));
		}
		
		/**
		 * Adds one row with min, max and max speed fields for a PTZ spec property.
		 */
		private void addPTZSpec (GridBagHelper gb, String name, TypedProp<Viewpoint.PTZSpec> prop, int rangeUnitType, Unit rangeStoreUnit, UnitDoubleVR rangeRange, int speedUnitType, Unit speedStoreUnit, UnitDoubleVR speedRange) {
			guiUnitDoubleField minFld = newField(rangeUnitType, rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 0), minFld));

			guiUnitDoubleField maxFld = newField(rangeUnitType, rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 1), maxFld));

			guiUnitDoubleField speedFld = newField(speedUnitType, speedRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, speedStoreUnit, 2), speedFld));
			
			gb.addRow(getBoldLbl(name), Intl.intl("Min:"), minFld, Intl.intl("Max:"), maxFld, Intl.intl("Max Speed:"), speedFld);
		}

		private static guiUnitDoubleField newField (int unitType, UnitDoubleVR range) {
			guiUnitDoubleField fld = new MerlinUDF(unitType, range);
			fld.setColumns(7);
			return fld;
		}
		
		private static guiLabel getBoldLbl (String text) {
			return new guiLabel("<html><b>" + text + "</b></html>");
		}
		
		@Override public void bind (Collection<? extends IMerlinObj> objs) {
			// Flattens to the viewpoints only and copies them into a list that is kept after the
			// call.
			objs = new ArrayList<>(MerlinUtil.flatten(objs, Viewpoint.class));
			super.bind(objs);
			// Stored before updateEnabled so the enabled state reflects the new set.
			d_boundObjs = objs;
			updateEnabled();
		}
		@Override public void release () {
			super.release();
			// An empty list rather than null, so a later update can still call updateEnabled.
			d_boundObjs = Collections.emptyList();
		}
		
		@Override public void update (Events events) {
			// Re-checked on every event, so toggling the controllable flag elsewhere enables or
			// disables the limits.
			super.update(events);
			updateEnabled();
		}
		
		// Limits are editable only when some bound viewpoint is controllable
		private void updateEnabled () {
			PropValue<Boolean> oval = CompositePropertyUtil.getValue(Viewpoint.PROP_SECURITY, d_boundObjs);
			// Enabled when every bound viewpoint is controllable or they differ. All false, or no
			// value, disables the limits.
			setEnabled(oval.asOption().orElse(false) || oval.isNonUniform());
		}
	}
	
	/** Maps one entry (0 = min, 1 = max, 2 = max speed) of a PTZ spec property */
	private static class CameraRangeProp extends CompElementActions.MappedProp<IMerlinObj, UnitDouble, Viewpoint.PTZSpec> {
		public CameraRangeProp (TypedProp<Viewpoint.PTZSpec> prop, Unit storeUnit, int ix) {
			super(
					new CompElementActions.DefProp<>(prop),
					(obj, ptz) -> { 
						if (ptz == null) return null;
						// Values are stored in storeUnit. For example, a tilt of 90 degrees is
						// held as about 1.5708 rad.
						return new UnitDouble(asList(ptz)[ix], storeUnit);
					}, (obj, val) -> {
						if (val == null) return null;
						Viewpoint.PTZSpec spec = obj.get(prop);
						// A fresh array holds the current three entries, so changing one keeps the
						// other two. For example, spec (-1, 1, 0.5) with ix = 2 and 1 rad/s gives
						// (-1, 1, 1.0).
						double[] newSpecList = asList(spec);
						newSpecList[ix] = val.getValue(storeUnit);
						return newSpec(newSpecList);
			});
		}
		
		/**
		 * The index order (min, max, speed) must match in asList and newSpec.
		 */
		private static double[] asList (Viewpoint.PTZSpec range) { return new double[] { range.rangeMin, range.rangeMax, range.maxSpeed }; }
		private static Viewpoint.PTZSpec newSpec (double[] list) { return new Viewpoint.PTZSpec(list[0], list[1], list[2]); }
	}
}
