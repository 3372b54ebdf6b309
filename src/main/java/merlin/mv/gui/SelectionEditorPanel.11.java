package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.IMerlinObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.PredefTags;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.OccupancyPanel;
import merlin.gui.UnitUpdator;
import merlin.gui.labels.WrappedComp;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.OccAreaListCellRenderer;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	
	/**
	 * A section's link to the selection. bind attaches objects and refreshes, release detaches
	 * them, and commit writes pending edits. The display-only sections here leave commit empty.
	 */
	public interface IPropConnection extends IEventObserver {
		
		void bind(Collection<? extends IMerlinObj> objs);
		
		void release();
		
		void commit();
		
	}
	

	private static void addCapacityEditor(EditorPanel panel, GridBagHelper gb) {
		CapacityEditor editor = new CapacityEditor();
		
		CompElementActions.DefProp prop = new CompElementActions.DefProp<>(IEgressOccupiable.PROP_CAPACITY);
		ValEditorConn<IOccCount, ?> connection = new ValEditorConn<>(prop, editor);
		panel.addConnection(connection);
		
		WrappedComp<guiMultiStateCheckBox> enableCapacityCb = checkBoxOverride(panel, IEgressOccupiable.PROP_CAPACITY, true);
		panel.addConnection(new BoolPropConnection(new CompElementActions.DefProp(IEgressOccupiable.PROP_CAPACITY_ENABLED), enableCapacityCb.comp) {
			@Override
			public void apply(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, Boolean val) {
				super.apply(prop, objs, val);
				// Re-read the capacity after the enabled flag changes so the editor shows the
				// resulting value.
				connection.initFromProp();
			}
		});
		LinkStatus.link(enableCapacityCb.comp, new Component[] { editor });
		
		gb.addRow(new Object[] { enableCapacityCb, editor, 0, 1.0 });
	}
	
	
	/**
	 * A panel that displays the total area, occupant count and density of the selected objects.
	 */
	private static class RoomInfoSect extends EditorPanel {
		
		private static final long serialVersionUID = -7471856652914712994L;
		
		private guiUnitDoubleField d_fldArea;
		private guiIntField d_fldOccs;
		private guiUnitDoubleField d_fldDens;
		
		/**
		 * Reference to the last updater thread created by this panel. Might be null.
		 * Used to check if a new updater has been created and terminate soon.
		 */
		private volatile Thread d_lastUpdaterThread = null;
		
		public RoomInfoSect() {
			d_labArea = new guiLabel(IEgressOccupiable.AREA.getNameWithColon());
			
			d_fldArea = new MerlinUDF(4);
			d_fldArea.setEditable(false);
			
			d_labOccs = new guiLabel(IEgressOccupiable.OCC_COUNT.getNameWithColon());
			
			d_fldOccs = new guiIntField(0);
			d_fldOccs.setEditable(false);
			
			d_labDens = new guiLabel(Intl.intl("Density:"));
			
			d_fldDens = new MerlinUDF(3);
			d_fldDens.setEditable(false);
			
			Dimension preferredSize = d_fldArea.getPreferredSize();
			// The int width is scaled by compound assignment, which truncates, e.g. 100 becomes
			// 114.
			preferredSize.width *= 1.15;
			
			d_fldArea.setPreferredSize(preferredSize);
			d_fldOccs.setPreferredSize(preferredSize);
			d_fldDens.setPreferredSize(preferredSize);
			
			guiPanel p = new guiPanel(new GridBagLayout());
			GridBagUtil.add(p, d_labArea, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p, d_fldArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);
			
			GridBagUtil.add(p, d_labOccs, 0, 1, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p, d_fldOccs, 1, 1, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);
			
			GridBagUtil.add(p, d_labDens, 0, 2, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p, d_fldDens, 1, 2, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);
			
			
			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
			
			addConnection(new Updater());
		}
		
		
		public void addToLayout(GridBagHelper gb) {
			gb.pushSpacing(gb.colSpace, 3);
			gb.addRow(new Object[] { d_labArea, d_fldArea, 1.0, 0 });
			gb.addRow(new Object[] { d_labOccs, d_fldOccs, 1.0, 0 });
			gb.addRow(new Object[] { d_labDens, d_fldDens, 1.0, 0 });
			gb.popSpacing();
		}
		
		private class PropUpdater implements Runnable {
			private final Collection<? extends IMerlinObj> d_elements;
			
			public PropUpdater(Collection<? extends IMerlinObj> elements) {
				d_elements = elements;
			}
			
			
			@Override
			public void run() {
				MerlinData md = MerlinApp.getAppData();
				// The read lock is held while properties are read from the model, and released
				// before the GUI task runs.
				try (MerlinData.ReadLock lock = md.lockRead()) {
					// first, gather properties of interest
					UnitSystem us = MerlinApp.getApp().getUnitSystem();
					Unit areaUnit = us.getUnit(4);
					
					UnitDouble area = accumulateUD(IEgressOccupiable.AREA, d_elements, areaUnit);
					
					int occs = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);
					
					// A later update() replaces d_lastUpdaterThread, so a superseded thread stops
					// here and never posts stale values. This check must come before area is used,
					// because accumulateUD returns null when it gives up early.
					if (d_lastUpdaterThread != Thread.currentThread()) { 
						return; 
					}
					
					double areaValue = area.getValue(areaUnit);
					// Density is occupants per area, e.g. 10 occupants over 20.0 gives 0.5. With
					// an empty selection the area is 0.0, so the result is NaN (0/0.0) or
					// infinite.
					UnitDouble dens = new UnitDouble(occs / areaValue, us.getUnit(3));
					
					//send the property values to the GUI through the event queue
					EventQueue.invokeLater(() -> {
						d_fldArea.setValue(area);
						d_fldOccs.setValue(occs);
						d_fldDens.setValue(dens);
					});
				}
			}
		}
		
		private UnitDouble accumulateUD(TypedProp<UnitDouble> prop, Collection<? extends IMerlinObj> objs, Unit defUnit) {
			UnitDouble udSum = null;
			
			Collection<IMerlinObj> dColl = MerlinUtil.flattenComposites(objs);
			
			for (IMerlinObj leaf : dColl) {
				// Bail out as soon as a newer updater exists. The null returned here is never
				// shown, since run() checks again before touching the fields.
				if (d_lastUpdaterThread != Thread.currentThread()) { 
					return null;
				}
				PropValue<UnitDouble> property = leaf.getWithDetails(prop);

				if (property.isPresentAndNonNull()) {
					UnitDouble ud = property.get();
					if (udSum == null) {
						udSum = ud;
					} else {
						udSum = udSum.add(ud);
					}
				}
			}
			
			// No leaf had an area, so return zero in the display unit instead of null.
			if (udSum == null) {
				// empty area
				udSum = new UnitDouble(0.0, defUnit);
			}
			
			return udSum;
		}
		
		private int accumulateInt(TypedProp<Integer> prop, Collection<? extends IMerlinObj> objs) {
			int sum = 0;
			
			Collection<IMerlinObj> dColl = MerlinUtil.flattenComposites(objs);
			
			for (IMerlinObj leaf : dColl) {
				// Same early exit as accumulateUD. The 0 returned here is discarded by run()'s own
				// check.
				if (d_lastUpdaterThread != Thread.currentThread()) { 
					return 0;
				}
				
				PropValue<Integer> property = leaf.getWithDetails(prop);

				if (property.isPresentAndNonNull()) {
					int i = property.get();
					sum += i;
				}
			}
			
			return sum;
		}
		
		private class Updater implements IPropConnection {
			private Collection<? extends IMerlinObj> d_objs;
			
			@Override
			public void bind(Collection<? extends IMerlinObj> objs) {
				d_objs = objs;
				update(null);
			}
			
			@Override
			public void commit() {
			}
			
			@Override
			public void release() {
				// Clearing the thread reference makes any running updater discard its results
				// after release.
				d_objs = Collections.<IMerlinObj>emptyList();
				d_lastUpdaterThread = null;
			}
			
			@Override
			public void update(Events events) {
				// Every update starts a fresh thread and makes it the latest. Any thread still
				// running from an earlier update then discards its own results.
				d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
				d_lastUpdaterThread.start();
			}
		}
		
		private guiLabel d_labArea;
		private guiLabel d_labOccs;
		private guiLabel d_labDens;
	}
	
	
	private static class BoundsSect extends EditorPanel {
		public BoundsSect() {
			setPreferredSize(new Dimension(150, 70));
			d_xBoundsFld = new guiTextField();
			d_yBoundsFld = new guiTextField();
			d_zBoundsFld = new guiTextField();
			d_xBoundsFld.setEditable(false);
			d_yBoundsFld.setEditable(false);
			d_zBoundsFld.setEditable(false);
			Dimension preferredSize = d_xBoundsFld.getPreferredSize();
			
			// Same truncating scale, e.g. 100 becomes 130.
			preferredSize.width *= 1.3;
			d_xBoundsFld.setPreferredSize(preferredSize);
			d_yBoundsFld.setPreferredSize(preferredSize);
			d_zBoundsFld.setPreferredSize(preferredSize);

			// only display if and when location is set
			Set<Object> boundsOverridingProps = Set.of((Object) EgressAgent.LOC);
			
			WrappedComp<guiLabel> boundsXLbl = lblOverride(this, Intl.intl("X Bounds:"), "", boundsOverridingProps);
			WrappedComp<guiLabel> boundsYLbl = lblOverride(this, Intl.intl("Y Bounds:"), "", boundsOverridingProps);
			WrappedComp<guiLabel> boundsZLbl = lblOverride(this, Intl.intl("Z Bounds:"), "", boundsOverridingProps);

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			gb.addRow(new Object[] { boundsXLbl, d_xBoundsFld, 1.0, 0 });
			gb.addRow(new Object[] { boundsYLbl, d_yBoundsFld, 1.0, 0 });
			gb.addRow(new Object[] { boundsZLbl, d_zBoundsFld, 1.0, 0 });
			
			addConnection(new Updater());
		}

		public void addToLayout(GridBagHelper gb) {
			gb.pushSpacing(gb.colSpace, 3);
			gb.addRow(new Object[] { Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0 });
			gb.addRow(new Object[] { Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0 });
			gb.addRow(new Object[] { Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0 });
			gb.popSpacing();
		}
		
		/**
		 * Only IMerlinGeomSrc objects add to the box. A null set leaves the box empty.
		 */
		private void updateMinMax(Set<IMerlinObj> objs) {
			AABox bb = new AABox();
			if (objs != null) {
				for (IMerlinObj ice : objs) {
					if (ice instanceof IMerlinGeomSrc) {
						AABox box = ((IMerlinGeomSrc) ice).getBounds();
						bb.add(box);
					}
				}
			}

			Unit u = Geometry.LENGTH_UNIT;
			Point3d boundsMin = bb.getMin();
			Point3d boundsMax = bb.getMax();
			UnitSystem us = MerlinApp.getApp().getUnitSystem();
			Unit length = us.getLength();
			
			BiFunction<Double, Double, String> formatBounds = (min, max) -> {
				// Min greater than max on an axis is shown as unknown rather than as numbers.
				if (min > max) {
					return Intl.intl("<unknown>");
				}
				
				// A span at or beyond Double.MAX_VALUE, including one that overflows to infinity
				// in the subtraction, is shown as infinite.
				if (max - min >= Double.MAX_VALUE) {
					return Intl.intl("<infinite>");
				}
				// Bounds are stored in Geometry.LENGTH_UNIT and converted to the user's length
				// unit for display.
				return String.format("%1.2f %s, %1.2f %s", UnitDouble.convert(min, u, length), length, UnitDouble.convert(max, u, length), length);
			};

			TriConsumer<guiTextField, Double, Double> updateFld = (fld, min, max) -> {
				String boundsStr = formatBounds.apply(min, max);
				fld.setText(boundsStr);
				fld.setToolTipText(boundsStr);
				// Moving the caret to 0 keeps the start of a text that is wider than the field in
				// view.
				fld.setCaretPosition(0);
			};
			
			updateFld.accept(d_xBoundsFld, boundsMin.x, boundsMax.x);
			updateFld.accept(d_yBoundsFld, boundsMin.y, boundsMax.y);
			updateFld.accept(d_zBoundsFld, boundsMin.z, boundsMax.z);
			
			// The section is hidden whenever the combined box is not valid.
			setVisible(bb.isValid());
		}
		
		private class PropUpdater implements Runnable {
			public PropUpdater() {}
			
			@Override
			public void run() {
				// The selection is read on the event dispatch thread when the posted task runs.
				// The bound collection is never used, and bind ignores it as well.
				if (d_lastUpdaterThread != Thread.currentThread()) { 
					return; 
				}
				
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
						Set<IMerlinObj> objs = sel.getSelected(IMerlinObj.class);
						updateMinMax(objs);
					}
				});
			}
		}
		
		private class Updater implements IPropConnection {
			@Override
			public void bind(Collection<? extends IMerlinObj> objs) {
				// Bounds always come from the current app selection, so the objects passed in are
				// ignored.
				update(null);
			}
			
			@Override
			public void commit() {
			}
			
			@Override
			public void release() {
				d_lastUpdaterThread = null;
			}
			
			@Override
			public void update(Events events) {
				d_lastUpdaterThread = new Thread(new PropUpdater());
				d_lastUpdaterThread.start();
			}
		}
		
		private guiTextField d_xBoundsFld;
		private guiTextField d_yBoundsFld;
		private guiTextField d_zBoundsFld;
		
		/**
		 * Reference to the last updater thread created by this panel. Might be null.
		 */
		private volatile Thread d_lastUpdaterThread = null;
		
		private static final long serialVersionUID = -6736958249381526284L;
	}
	
	
	/*
	 * Button that shows an occupancy capacity and edits it in a dialog
	 */
	public static class CapacityEditor extends HTMLBtn implements Modifiable, IValEditor<IOccCount>, UnitUpdatableComponent {
		private static final long serialVersionUID = -8981797637304025722L;
		private IOccCount d_count;
		private boolean d_modified = false;
		private guiPanel d_pnl;
		
		public CapacityEditor() {
			super("");
			UnitUpdator.addComp(this);
			
			this.addActionListener(e -> {
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Capacity"), 9);
				
				MerlinApp app = MerlinApp.getApp();
				MerlinData md = app.getData();

				OccupancyPanel occupancyPnl = new OccupancyPanel(app, md);
				occupancyPnl.set(d_count, md);
				
				d_pnl = occupancyPnl.getCountPanel();
				dlg.getDialogPane().add(d_pnl);
				

				int dlgResult = dlg.doModal();
				// Any other dialog result leaves the value unchanged.
				if (dlgResult == 1) {
					IOccCount newCount = occupancyPnl.getCount();
					
					// setValue clears the modified flag, so setModified(true) must come after it.
					// oldVal is taken first because setValue overwrites d_count before the change
					// event fires.
					if (!Objects.equals(newCount, d_count)) {
						IOccCount oldVal = d_count;
						setValue(newCount);
						setModified(true);
						firePropertyChange("value", oldVal, newCount);
					}
				}
			});
			
			update();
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
		public <DomainT extends Mediator> IOccCount commit(DomainT domain) {
			// Committing clears the modified flag and hands back the current value, which may be
			// null.
			setModified(false);	
			return getValue();
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(new Object[] { this, 1.0 });
		}

		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public Class<IOccCount> getType() {
			return IOccCount.class;
		}
		
		@Override
		public boolean isModified() {
			return d_modified;
		}
		
		@Override
		public void setModified(boolean modified) {
			d_modified = modified;	
		}
		
		@Override
		public void setValue(IOccCount count) {
			// An equal value returns early and leaves both the text and the modified flag
			// untouched.
			if (Objects.equals(count, d_count)) {
				return;
			}
			d_count = count;
			update();
			setModified(false);
		}
		
		@Override
		public IOccCount getValue() {
			return d_count;
		}
		
		public void update() {
			// A null count is shown as the mixed marker. The constructor's first update() always
			// shows it, because d_count starts null.
			setText(d_count != null ? format(d_count) : Intl.intl("&lt;mixed&gt;"));
		}
		
		/**
		 * Callers must pass a non-null count. A null skips both instanceof branches and reaches
		 * count.toString(), which throws NullPointerException.
		 */
		public static String format(IOccCount count) {
			if (count instanceof ConstOccCount) {
				return String.format(Intl.intl("%d pers"), ((ConstOccCount) count).count);
			} else if (count instanceof IOccArea){
				return OccAreaListCellRenderer.getOccAreaString(((IOccArea) count), MerlinApp.getApp().getUnitSystem());
			} else  {
				return count.toString();
			}
		}

		@Override
		public void update(Unit newUnit) {
			update();
		}
		
		@Override
		public Unit getDisplayUnit() {
			return SI.METER;
		}
	}

	private static class RoomPropSect extends EditorPanel {
		
		public RoomPropSect() {
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			
			addRefugeCheckbox(this, gb, IEgressOccupiable.REFUGE_AREA, PredefTags.SAFE.name);
			addSpeedModifier(this, gb);
			addCapacityEditor(this, gb);
		}
		
		private static final long serialVersionUID = -7690179246229293050L;
	}


	private static class RegionInfoSect extends EditorPanel {
		public RegionInfoSect() {
			d_regionArea = new MerlinUDF(4);
			d_regionArea.setEditable(false);
			
			addConnection(new UDPropConnection(new MsrRegionAreaProp(), d_regionArea));
			
			guiPanel p = new guiPanel(new GridBagLayout());
			GridBagUtil.add(p, new guiLabel(MeasurementRegionObj.MSR_AREA.getNameWithColon()), 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p, d_regionArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);
			
			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
		
		private MerlinUDF d_regionArea;
		
		private static final long serialVersionUID = 1L;
	}

	private static class MsrRegionAreaProp implements CompElementActions.IObjectProp<IMerlinObj, UnitDouble> {
		@Override
		public PropValue<UnitDouble> get(MerlinData md, Collection<? extends IMerlinObj> objs) {
			Collection<MeasurementRegionObj> regions = MerlinUtil.flatten(objs, MeasurementRegionObj.class);
			// With no measurement regions the property is unsupported rather than a zero area.
			if (regions.isEmpty()) {
				return PropValue.unsupported();
			}
			// The sum starts at zero in Geometry.AREA_UNIT, and each region's XY area is added to
			// it.
			UnitDouble totArea = new UnitDouble(0.0, Geometry.AREA_UNIT);
			for (MeasurementRegionObj obj : regions) {
				totArea = totArea.add(obj.getXYArea());
			}
			
			return PropValue.of(totArea);
		}

		@Override
		public void set(MerlinData md, Collection<? extends IMerlinObj> objs, UnitDouble newVal) {
			// nothing to do
		}
		
		@Override
		public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs) {
			return objs;
		}
	}
	
	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection(CompElementActions.IObjectProp<IMerlinObj, UnitDouble> prop, guiUnitDoubleField control) {
			super(prop, (guiValueField) control, UnitDouble.class);
		}
	}

}
