package merlin.mv.gui;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.EgressAgent;
import merlin.geom.GeomUtil;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.SemaphoreLock;
import thunderheadeng.util.TypedProp;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

	private static class OccGroupPnl extends EditorPanel {
		private static final long serialVersionUID = 1328596925645869644L;

		public OccGroupPnl(MerlinData md) {
			
			WrappedComp<guiMultiStateCheckBox> cbFollowLeader = checkBoxOverride(d_editPanel1, OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
			WrappedComp<guiMultiStateCheckBox> cbRespectSocialDist = checkBoxOverride(d_editPanel2, OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, false);

			MerlinComboBox<EgressAgent> leaderCb = new MerlinComboBox<EgressAgent>(md, EgressAgent.class, new EgressAgent[0]);
			LinkStatus.link2(cbFollowLeader.comp, leaderCb);

			MerlinUDF maxDistanceFld = new MerlinUDF(0, DoubleVR.above(0.0, true));
			MerlinUDF slowdownTimeFld = new MerlinUDF(SI.SECOND, UnitDoubleVR.above(0.0, SI.SECOND, true));

			WrappedComp<guiLabel> lMaxDist = lblOverride(d_editPanel1, OccGroupObj.PROP_MAX_DISTANCE);

			ColorButton colorBtn = newColorButton();
			int height = (int)colorBtn.getPreferredSize().getHeight();
			// Fixed width of 70 with the button's natural height.
			colorBtn.setPreferredSize(new Dimension(70, height));

			GridBagHelper gb = new GridBagHelper(d_editPanel1);
			gb.rowSpace = 2;
			gb.addRow(lMaxDist, maxDistanceFld, 1.0, GridBagHelper.REMAINING);
			
			WrappedComp<guiLabel> lSlowDown = lblOverride(d_editPanel1, OccGroupObj.PROP_SLOWDOWN_TIME);
			gb.addRow(lSlowDown, slowdownTimeFld, 1.0, GridBagHelper.REMAINING);
			gb.addRow(cbFollowLeader, leaderCb, 1.0, GridBagHelper.REMAINING);
			
			gb = new GridBagHelper(d_editPanel2);
			gb.rowSpace = 2;
			gb.addRow(cbRespectSocialDist, 1.0, GridBagHelper.REMAINING);
			gb.addRow(lblOverride(d_editPanel2, OccGroupObj.PROP_COLOR), colorBtn);

			// One property instance is shared by the follow-leader checkbox connection and the
			// leader combo connection, so both act on the same value.
			CompElementActions.DefProp<EgressAgent> leaderProp = new CompElementActions.DefProp<EgressAgent>(OccGroupObj.PROP_GROUP_LEADER);

			d_editPanel1.addConnection(new FollowGroupLeaderPropConn(new CompElementActions.DefProp<>(OccGroupObj.PROP_REQUIRES_GROUP_LEADER),
					                                                 leaderProp, cbFollowLeader.comp, md));
			d_editPanel1.addConnection(new GroupLeaderPropConn<EgressAgent>(leaderProp, leaderCb));
			d_editPanel1.addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(OccGroupObj.PROP_MAX_DISTANCE), maxDistanceFld));
			d_editPanel1.addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(OccGroupObj.PROP_SLOWDOWN_TIME), slowdownTimeFld));

			d_editPanel2.addConnection(new BoolPropConnection(
					new CompElementActions.DefProp<>(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP), cbRespectSocialDist.comp));

			d_editPanel2.addConnection(new ColorConn(colorBtn, OccGroupObj.PROP_COLOR));
		}
		
		private EditorPanel d_editPanel1 = new EditorPanel();
		private EditorPanel d_editPanel2 = new EditorPanel();

		/**
		 * Returned in the order they are filled: distance, slowdown and leader first, then social
		 * distancing and color.
		 */
		public List<EditorPanel> getPanels() {
			return Arrays.asList(d_editPanel1, d_editPanel2);
		}

	}
	
	public static class GroupLeaderPropConn<T extends IMerlinObj> extends ComboPropConn<T, guiComboBox<T>> {

		public GroupLeaderPropConn(CompElementActions.IObjectProp<IMerlinObj, T> prop, guiComboBox<T> control) {
			super(Intl.intl("Set Movement Group Leader"), prop, control);
		}
		
		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, T> prop, Collection<? extends IMerlinObj> objs, guiComboBox<T> comp) {
			// Called with no items, so the list holds only this group's members.
			comp.setItems();
			// Leader choices exist only for exactly one selected OccGroupObj; otherwise the combo
			// keeps no items and is not loaded from the property.
			if(objs.size() == 1) {
				Object obj = objs.iterator().next();
				if(obj instanceof OccGroupObj) {
					Collection<Proxy> proxies = ((OccGroupObj)obj).flatten(Proxy.class);
					for(Proxy p : proxies)
						comp.add((T)p.getObj());
					super.initFromProp(prop, objs, comp);
				}
			}
		}
	}


	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection(CompElementActions.IObjectProp<IMerlinObj, UnitDouble> prop, guiUnitDoubleField control) {
			super(prop, control, UnitDouble.class);
		}
	}


	private static class FloorSortPnl extends EditorPanel {
		private static final long serialVersionUID = -1767295841240590359L;
		
		public FloorSortPnl(MerlinData md) {
			
			d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0.0, false));
			
			guiLabel distLbl = new guiLabel(Intl.intl("Floor height:"));
			distLbl.setToolTipText(Intl.intl("The minimum distance between floors to automatically create a new floor."));
			
			guiUtil.setLongTooltip(d_autoCreateFloorsCB,
					Intl.intl("Automatically create new floors when adding/modifying egress\n" +
						 "components if they are outside the <b>Floor height</b> of the previous floor."));
			
			d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort egress components"));
			guiUtil.setLongTooltip(d_autoSortCompsCB,
					Intl.intl("Automatically sort new and modified egress components (rooms, doors, etc.)\n" +
						 "into appropriate floors."));
			
			Dimension sz = d_autoCreateFloorsCB.getPreferredSize();
			// The field keeps its own width and is 2 pixels shorter than the checkbox, e.g. a
			// 22-pixel checkbox gives a 20-pixel field.
			Dimension udfSz = new Dimension(d_autoFloorDistFld.getPreferredSize().width, sz.height-2);
			d_autoFloorDistFld.setPreferredSize(udfSz);
			LinkStatus.link2(d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld);
			LinkStatus.link2(d_autoSortCompsCB, d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld);

			addConnection(new BoolConn(FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
			addConnection(new UDConn(FloorSort.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld));
			addConnection(new BoolConn(FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));

			guiLabel title = new guiLabel(Intl.intl("Floor Creation/Sorting"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(title, 2);
			
			gb.indent();
			gb.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
			gb.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
			gb.indent();
			gb.addRow(distLbl, d_autoFloorDistFld);
			gb.finalizeRows();
		}

		private final guiMultiStateCheckBox d_autoCreateFloorsCB = new guiMultiStateCheckBox(Intl.intl("Automatically create floors"));
		private final guiUnitDoubleField d_autoFloorDistFld;
		private final guiMultiStateCheckBox d_autoSortCompsCB;
		
		/**
		 * Floor-sort options belong to the model, not the selection; the objects are passed
		 * through and never read.
		 */
		private static class FloorProp<ValT> implements CompElementActions.IObjectProp<IMerlinObj, ValT> {
			private final TypedProp<ValT> d_floorProp;
			public FloorProp(TypedProp<ValT> floorProp) {
				d_floorProp = floorProp;
			}

			@Override
			public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs) {
				return objs;
			}

			@Override
			public PropValue<ValT> get(MerlinData md, Collection<? extends IMerlinObj> objs) {
				return md.floorSortOptions.getWithDetails(d_floorProp);
			}

			@Override
			public void set(MerlinData md, Collection<? extends IMerlinObj> ignored, ValT newVal) {
				// The whole floorSortOptions object is snapshotted for undo before the single
				// option changes.
				Undo.begin(Intl.intl("Set Property"));
				Undo.insertUndoEntry_restore(md, md.floorSortOptions);
				md.floorSortOptions.set(d_floorProp, newVal);
				Undo.end(md);
			}
		}

		private class UDConn extends UDPropConnection {
			public UDConn(TypedProp<UnitDouble> prop, guiUnitDoubleField fld) {
				super(new FloorProp<>(prop), fld);
			}

			@Override
			protected boolean isDataEmpty() {
				return false;
			}
		}

		private class BoolConn extends BoolPropConnection {
			public BoolConn(TypedProp<Boolean> prop, guiMultiStateCheckBox cb) {
				super(new FloorProp<>(prop), cb);
			}

			@Override
			protected boolean isDataEmpty() {
				return false;
			}
		}
		
		@Override
		public void update(Events events) {
			// Reloads only when a FloorSort change is among the events.
			if(!events.isAffected(FloorSort.class))
				return;
			super.update(events);
		}
		
	}

	// Listens for changes in a control and reports them through onControlChanged().
	public static abstract class APropEditorListener implements ItemListener, FocusListener, KeyListener, ActionListener, IEventObserver {

		public abstract void onControlChanged();

		@Override
		public void itemStateChanged(ItemEvent e) {
			onControlChanged();
		}

		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			// Temporary focus loss, such as switching windows, does not commit; only a permanent
			// move of focus does.
			if (!e.isTemporary())
				onControlChanged();
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			onControlChanged();
		}
	}

	public static interface IPropConnection extends IEventObserver {
		void bind(Collection<? extends IMerlinObj> objs);
		void release();
		void commit();
	}

	public static abstract class APropConnection<T extends JComponent> extends APropEditorListener implements IPropConnection {

		protected APropConnection(T control) {
			this(control, true);
		}

		protected APropConnection(T control, boolean commitOnEnter) {
			d_control = control;
			d_live = true;
			d_lock = new Semaphore(1);

			d_listenerAction = new AbstractAction() {
				private static final long serialVersionUID = 3563125676559170424L;
				@Override
				public void actionPerformed(ActionEvent evt) {
					onControlChanged();
				}
			};

			// Enter in the focused control runs onControlChanged, committing without leaving the
			// field.
			if (commitOnEnter) {
				KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
				d_control.getInputMap().put(enter,    "enter");
				d_control.getActionMap().put("enter", d_listenerAction);
			}
		}

		public T getControl() {
			return d_control;
		}

		/**
		 * Connections given the same semaphore exclude each other's loads and commits.
		 */
		public void setUpdateLock(Semaphore lock) {
			d_lock = lock;
		}

		public Semaphore getUpdateLock() {
			return d_lock;
		}

		protected boolean isLocked() {
			// True while the single permit is taken, e.g. while initFromProp is filling the
			// control.
			return d_lock.availablePermits() == 0;
		}

		public Collection<? extends IMerlinObj> getObjs() {
			return d_data;
		}

		protected boolean isDataEmpty() {
			return d_data == null || d_data.isEmpty();
		}

		/**
		 * Controls that do not implement Modifiable always count as changed.
		 */
		protected boolean isModified(T comp) {
			return !(d_control instanceof Modifiable) || ((Modifiable)d_control).isModified();
		}

		protected void setModified(T comp, boolean modified) {
			if (comp instanceof Modifiable)
				((Modifiable)comp).setModified(modified);
		}

		@Override
		public void update(Events events) {
			// Data events are ignored until objects are bound.
			if (isDataEmpty())
				return;
			initFromProp();
		}

		@Override
		public void keyPressed(KeyEvent evt) {
		}

		public void setLive(boolean live) {
			d_live = live;
		}

		public boolean isLive() {
			return d_live;
		}

		@Override
		public void onControlChanged() {
			if (d_live)
				runCommitOp("onControlChanged");
		}

		protected void runCommitOp(String methodName) {
			SelectionEditorPanel.runCommitOp(getClass(), methodName, isModified(), d_lock, (app, md) -> forceCommit() );
		}


		@Override
		public final void commit() {
			// Nothing is written when nothing is bound or the control is unchanged.
			if (!isModified())
				return;
			runWhileLocked(() -> {
				forceCommit();
			});
		}

		protected boolean isModified() {
			return !isDataEmpty() && isModified(d_control);
		}

		protected abstract void forceCommit();

		
		@Override
		public void release() {
			// An empty list rather than null; a bind runnable still pending then sees empty data
			// and returns.
			d_data = Collections.emptyList();
		}


		@Override
		public void bind(Collection<? extends IMerlinObj> objs) {
			// The data is stored at once, but the control is filled on a later event-dispatch
			// pass, after the current event finishes.
			d_data = objs;
			Runnable r = () -> {
				if(isDataEmpty())
					return;
				initFromProp();
			};
			SwingUtilities.invokeLater(r);
		}

		protected SemaphoreLock tryLock() {
			return new SemaphoreLock(d_lock);
		}


		/**
		 * The work runs only when the lock was obtained; otherwise it is skipped, not queued.
		 */
		protected void runWhileLocked(Runnable whileLocked) {
			try(SemaphoreLock lock = tryLock()) {
				if(lock.isValid())
					whileLocked.run();
			}
		}


		protected abstract void initFromProp();

		

		// state
		protected T d_control;
		protected Collection<? extends IMerlinObj> d_data;
		private   Action d_listenerAction;
		protected Semaphore  d_lock;
		protected boolean d_live;
	}

	public static abstract class ASinglePropConnection<PropT, CompT extends JComponent> extends APropConnection<CompT> {

		public ASinglePropConnection(PropT prop, CompT control) {
			this(prop, control, true);
		}

		public ASinglePropConnection(PropT prop, CompT control, boolean commitOnEnter) {
			super(control, commitOnEnter);
			d_prop = prop;
		}

		@Override
		protected void forceCommit() {
			MerlinData md = MerlinApp.getApp().getData();
			// Updates are paused around the write so observers see the change in one batch; the
			// modified flag is cleared only afterwards.
			md.pauseUpdates();

			setProp(d_prop, d_data, d_control);

			md.resumeUpdates();
			setModified(d_control, false);
		}

		@Override
		protected void initFromProp() {
			runWhileLocked(() -> {
				initFromProp(d_prop, d_data, d_control);
			});
		}
		

		public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT control);
		protected abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT control);

		// state
		private PropT d_prop;
	}

	public static abstract class AMultiPropConnection<T extends JComponent> extends APropConnection<T> {

		public AMultiPropConnection(Collection<Object> props, T control) {
			this(props, control, true);
		}

		public AMultiPropConnection(Collection<Object> props, T control, boolean commitOnEnter) {
			super(control, commitOnEnter);
			d_props = props;
		}

		@Override
		protected void forceCommit() {
			MerlinData md = MerlinApp.getApp().getData();
			md.pauseUpdates();

			setProps(d_props, d_data, d_control);

			md.resumeUpdates();
			setModified(d_control, false);
		}

		@Override
		protected void initFromProp() {
			runWhileLocked(() -> {
				// Each property is loaded into the same control in collection order, so a later
				// property can override what an earlier one set.
				for (Object prop : d_props) {
					initFromProp(prop, d_data, d_control);
				}
			});
		}

		public abstract void setProps(Collection<Object> props, Collection<? extends IMerlinObj> objs, T control);
		public abstract void initFromProp(Object prop, Collection<? extends IMerlinObj> objs, T control);

		// state
		private Collection<Object> d_props;
	}

	private static class MaterialProp implements CompElementActions.IObjectProp<IMerlinObj, IMaterial> {

		public MaterialProp() {
		}
		
		private PropValue<IMaterial[]> getMats(IMerlinObj obj, TypedProp<IMaterial[]> prop) {
			return obj.getWithDetails(prop).map( mats ->  {
				if (mats == null)
					return null;
				// A uniform array of several entries collapses to its first entry, so get()
				// reports one material instead of a non-uniform value.
				if (mats.length > 1 && MerlinUtil.isUniform(mats))
					return new IMaterial[] { mats[0] };
				return mats;
			});
		}
		
		protected PropValue<IMaterial> get(MerlinData md, TypedProp<IMaterial[]> prop, IMerlinObj obj) {
			PropValue<IMaterial[]> matPropVal = getMats(obj, prop);
			// Empty or null results keep their state and are only retyped; an empty array reads as
			// null, and several distinct materials read as non-uniform.
			if(matPropVal.isEmptyOrNull())
				return matPropVal.map(val -> (IMaterial)null);
			
			IMaterial[] mats = matPropVal.get();
			if(mats.length == 0)
				return PropValue.of(null);
			if(mats.length == 1)
				return PropValue.of(mats[0]);
			return PropValue.nonUniform();
		}
		

		@Override
		public PropValue<IMaterial> get(MerlinData md, Collection<? extends IMerlinObj> objs) {
			Collection<? extends IMerlinObj> finalObjs = filterObjs(objs);
			return CompositePropertyUtil.getValue(finalObjs, obj -> get(md, MerlinData.MATERIAL, obj));
		}

		@Override
		public void set(MerlinData md, Collection<? extends IMerlinObj> objs, IMaterial newVal) {
			Collection<? extends IMerlinObj> finalObjs = filterObjs(objs);
			// Undo state is recorded before any object is changed, so the snapshot holds the old
			// materials and geometry.
			saveState(md, finalObjs, newVal);
			for(IMerlinObj obj : finalObjs) {
				set(md, MerlinData.MATERIAL, obj, newVal);
			}
		}

		@Override
		public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs) {
			// Reads and writes go to the objects that define MATERIAL locally, not to the objects
			// as selected.
			return CompElementActions.flattenToLocallyDefined(MerlinData.MATERIAL, objs);
		}
		
		protected void set(MerlinData md, TypedProp<IMaterial[]> prop, IMerlinObj obj, IMaterial newVal) {
			PropValue<IMaterial[]> oldMats = getMats(obj, prop);
			// Reference equality with the current single material skips the write, so reselecting
			// the same material neither re-finalizes the geometry nor rewrites MATERIAL.
			if(oldMats.isPresentAndNonNull() && oldMats.get().length == 1 && oldMats.get()[0] == newVal)
				return;
			
			// Imported geometry gets its texture coordinates finalized for the new material first;
			// a null or untextured material asks for none.
			if(obj.isSupportedLocallyCurrently(ImportedGeom.PROP_GEOM)) {
				IGeomNode newGeom = (IGeomNode)obj.get(ImportedGeom.PROP_GEOM);
				newGeom = GeomUtil.finalizeTexCoords(newGeom, needsTexCoords(newVal));
				obj.set(ImportedGeom.PROP_GEOM, newGeom);
			}
			// Always stores a one-element array, so a previously mixed per-face assignment becomes
			// uniform.
			obj.set(prop, new IMaterial[] { newVal });
		}
		private static boolean needsTexCoords(IMaterial mat) {
			if(mat == null)
				return false;
			return mat.getAttributes().hasTexture();
		}
		
		// Records the undo state for a material change. Setting the material may also
		// change the geometry (MATERIAL affects MATERIAL, GEOM), and only the objects
		// in objs are used for grabbing the undo state.
		protected void saveState(MerlinData md, Collection<? extends IMerlinObj> objs, IMaterial newVal) {
			Undo.insertUndoEntry_propRestore(md, objs, MerlinData.MATERIAL);
			// Unless GEOM is considered in the what-is-actually-affected part,
			// then undo-ing the mat membership change (from uniform to non-uniform material) doesn't change 
			// the GEOM (mutations to the geom aren't undone necessarily).
			if(CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.UNION, objs).contains(ImportedGeom.PROP_GEOM)) {
				List<IMerlinObj> geomObjs = CompElementActions.flattenToLocallyDefined(ImportedGeom.PROP_GEOM, objs);
				Undo.insertUndoEntry_propRestore(md, geomObjs, ImportedGeom.PROP_GEOM);
			}
		}

	}

	
}
