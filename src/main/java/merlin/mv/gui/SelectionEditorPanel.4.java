package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.CompElementActions.MappedProp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.Opacity;
import merlin.data.PredefTags;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor.DoorInfo;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;
import merlin.gui.APropEditPanel;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinUDF;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Property editor for the current selection, built from section panels whose connections load
 * controls from the selected objects and write edits back to them.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
	/**
	 * A connection that allows a value to be displayed and changed based on
	 * selection.
	 */
	public static interface IPropConnection extends IEventObserver
	{
		/**
		 * Attaches the connection to the selected objects and loads its control from them.
		 */
		public void bind(Collection<? extends IMerlinObj> objs);
		/**
		 * Detaches the connection from any selection.
		 */
		public void release();
		/**
		 * Writes pending edits in the control to the bound objects.
		 */
		public void commit();
	}

	/**
	 * A connection that maps a property to a single value in a component.
	 * @param <PropT> The type of the property
	 * @param <CompT> The type of the component
	 */
	public static abstract class ASinglePropConnection<PropT, CompT extends JComponent> extends APropConnection<CompT>
	{
		private PropT d_prop;

		/**
		 * Creates a connection.  The component will initially be disabled until
		 * data is bound.  If return is hit in the component commit() will be called.
		 * @param prop The property associated with the component.
		 * @param control The component to map to the property.
		 */
		public ASinglePropConnection(PropT prop, CompT control)
		{
			this(prop, control, true);
		}

		/**
		 * Creates a connection.  The component will initially be disabled until
		 * data is bound.
		 * @param prop The property associated with the component.
		 * @param control The component to map to the property.
		 * @param commitOnEnter If true then commit() will be called if return is
		 * hit in the component.  If this parameter is false applications are
		 * required to call commit(), canceling the connection will lose any pending
		 * edits.
		 */
		public ASinglePropConnection(PropT prop, CompT control, boolean commitOnEnter)
		{
			super(control, commitOnEnter);
			d_prop = prop;
		}

		@Override
		protected void forceCommit()
		{
			MerlinData md = MerlinApp.getApp().getData();
			// Updates are paused for the whole write, so a change to many selected objects goes
			// through as one batch and is resumed only after every object is set.
			md.pauseUpdates();
			setProp(d_prop, d_data, d_control);
			md.resumeUpdates();
			// Cleared only after the write, so the control stops reporting pending edits once they
			// have been applied.
			setModified(d_control, false);
		}

		@Override
		protected void initFromProp()
		{
			runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
		}

		/**
		 * Sets the value of the property based on comp.
		 * @param prop The property
		 * @param objs The selected objects
		 * @param comp Component to get the property from
		 */
		public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);
		/**
		 * Initializes comp from the associated property
		 * @param prop The property
		 * @param objs The selected objects
		 * @param comp Component to set
		 */
		protected abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp); 
	}

	/**
	 * Connects a {@code UnitDouble} property to a {@code guiUnitDoubleField}.
	 */
	public static class UDPropConnection extends NumberPropConn<UnitDouble>
	{
		public UDPropConnection(IObjectProp<IMerlinObj, UnitDouble> prop, guiUnitDoubleField control)
		{
			super(prop, control, UnitDouble.class);
		}
	}

	/**
	 * Connects an {@code Integer} property to a {@code guiIntField}.
	 */
	public static class IntPropConn extends NumberPropConn<Integer>
	{
		public IntPropConn(IObjectProp<IMerlinObj, Integer> prop, guiIntField control)
		{
			super(prop, control, Integer.class);
		}
	}

	/**
	 * A {@code UnitDouble} editing component which restricts the value to 0-100% and
	 * maps an opacity property to the component.
	 *
	 */
	private static class OpacityConn extends UDPropConnection
	{
		public OpacityConn(guiUnitDoubleField fld)
		{
			super(new OpacityUDProp(), fld);
			// Empty is allowed so a selection without one common opacity can show a blank field.
			fld.setEmptyAllowed(true);
			// Limits entries to 0 to 100 percent, matching the fraction range used by the
			// property.
			fld.setValueRange(UnitDoubleVR.between(0, 100, NonSI.PERCENT, true, true));
			fld.setColumns(5);
		}
		private static class OpacityUDProp implements IObjectProp<IMerlinObj, UnitDouble>
		{
			private final IObjectProp<IMerlinObj, IOpacity> d_opacity = new DefProp<>(MerlinData.OPACITY);

			@Override
			public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs)
			{
				return d_opacity.filterObjs(objs);
			}
			@Override
			public PropValue<UnitDouble> get(MerlinData md, Collection<? extends IMerlinObj> objs)
			{
				PropValue<IOpacity> val = d_opacity.get(md, objs);
				return val.map(ival -> 
				{
					if (ival == null)
						return null;
					double cval = ival.getValue();
					// Opacity is stored as a fraction and shown as a whole percent, for example
					// 0.374 shows as 37 and 0.375 as 38. A null opacity maps to null, which leaves
					// the field empty.
					return new UnitDouble(Math.round(cval*100), NonSI.PERCENT);
				});
			}
			@Override
			public void set(MerlinData md, Collection<? extends IMerlinObj> objs, UnitDouble newVal)
			{
				UnitDouble udval = newVal;
				// The reverse mapping, for example 37 % is stored as 0.37 as a float.
				IOpacity opacityVal = new Opacity((float)(udval.getValue(NonSI.PERCENT)*.01));
				d_opacity.set(md, objs, opacityVal);
			}
		}
	}
	/**
	 * A component for setting a color value.
	 */
	private static class ColorComp extends JPanel implements Modifiable
	{
		private static final long serialVersionUID = 6756524331734409410L;

		public final guiMultiStateCheckBox checkBox;
		public final ColorButton btn;

		/**
		 * Creates a ColorComp.
		 * @param colorCB The check box, may be null
		 * @param cb The color button
		 */
		public ColorComp(guiMultiStateCheckBox colorCB, ColorButton cb)
		{
			this.checkBox = colorCB;
			this.btn = cb;
		}

		@Override
		public boolean isModified() { return checkBox != null && checkBox.isModified() || btn.isModified(); }

		@Override
		public void setModified(boolean flag)
		{
			if (checkBox != null)
				checkBox.setModified(flag);
			btn.setModified(flag);
		}
	}
	private static class ColorConn extends ASinglePropConnection<IObjectProp<IMerlinObj, Color>, ColorButton>
			implements Observer
	{
		public ColorConn(ColorButton cb)
		{
			this(cb, MerlinData.COLOR);
		}
		public ColorConn(ColorButton cb, TypedProp<Color> prop)
		{
			super(new DefProp<>(prop), cb);
			// Every change in the button is passed on as a control change.
			cb.addObserver(this);
		}
		@Override
		public void update(Observable o, Object arg)
		{ onControlChanged(); }
		@Override
		public void initFromProp(IObjectProp<IMerlinObj, Color> prop,
				Collection<? extends IMerlinObj> objs, ColorButton comp)
		{
			MerlinData md = MerlinApp.getApp().getData();
			PropValue<Color> val = prop.get(md, objs);
			// An object without a color shows as white. If the selected objects disagree, no value
			// is present and the button is given null.
			comp.setColor(val.map(color -> color != null ? color : Color.WHITE).orElse(null));
			comp.setModified(false);
		}
		@Override
		public void setProp(IObjectProp<IMerlinObj, Color> prop,
				Collection<? extends IMerlinObj> objs, ColorButton comp)
		{
			Color color = comp.getColor();
			// With no color in the button nothing is written, so untouched objects keep their
			// colors.
			if (color == null)
				return;
			setPropRecursive(Intl.intl("Set Color"), prop, objs, color);
		}
	}

	/**
	 * Property holding the value of either null or white.  The value is the
	 * value of a default property on the local data of the objects to process.
	 * If all values are default then null is used, otherwise white is used.
	 */
	private static class ColorDefProp extends MappedProp<IMerlinObj, Boolean, Color> 
	{
		public ColorDefProp()
		{
			// Reads true when a color is set. Writing true sets white, while false or null clears
			// the color.
			super(new DefProp<Color>(MerlinData.COLOR),
				(obj, color) -> color != null,
				(obj, enabled) -> (enabled == null || !enabled) ? null
						: Color.WHITE);
		}
	}

	private static class MaterialConn extends ASinglePropConnection<IObjectProp<IMerlinObj, IMaterial>, MaterialBtn> implements IObserver
	{
		public MaterialConn(MaterialBtn btn)
		{
			super(new MaterialProp(), btn);
			btn.addObserver(this, true);
		}

		@Override
		public void update(IObservable o, Object arg)
		{ onControlChanged(); }
		@Override
		public void setProp(IObjectProp<IMerlinObj, IMaterial> prop, Collection<? extends IMerlinObj> objs, MaterialBtn comp)
		{
			// The button's material is cast to Material, so it must hold that type.
			Material mat = (Material)comp.getMaterial();
			setPropRecursive(Intl.intl("Set Material"), prop, objs, mat);
		}
		@Override
		public void initFromProp(IObjectProp<IMerlinObj, IMaterial> prop,
				Collection<? extends IMerlinObj> objs, MaterialBtn comp)
		{
			MerlinData md = MerlinApp.getApp().getData();
			PropValue<IMaterial> val = prop.get(md, objs);
			// No single value means the selection holds differing materials, so the button shows
			// the multiple state.
			if (val.isPresent())
				comp.setMaterial((Material)val.orElse(null));
			else
				comp.setMultiple();
			comp.setModified(false);
		}
	}

	/**
	 * First right side section panel for a door.
	 */
	private static class DoorSect1 extends EditorPanel
	{
		private static final long serialVersionUID = -7130843676944061083L;

		/**
		 * Creates the section panel.
		 */
		public DoorSect1()
		{
			final guiUnitDoubleField fldWid = new MerlinUDF(6);
			IPropConnection connWid = new UDPropConnection(new DoorWidthProp(EgressDoor.WIDTH), fldWid);
			addConnection(connWid);

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			gb.rowSpace = 2;
			gb.addRow(new Object[] { lblOverride(this, Intl.intl("Width:"), EgressDoor.WIDTH.desc, EgressDoor.WIDTH), fldWid, 0, 1. });

			addFlowrate(this, gb);
			addConnectorState(this, gb);

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
	}

	/**
	 * Second right side section panel for a door.
	 */
	private static class DoorSect2 extends EditorPanel
	{
		private static final long serialVersionUID = -4387473523708437562L;

		/**
		 * Creates the second door section panel.
		 */
		public DoorSect2()
		{
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactDistributedValPnl(Intl.intl("Wait Time"),
					1);
			
			addConnection(new CurveConn<IDistributedVal<UnitDouble>>(EgressDoor.WAIT_TIME, delayPnl));

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			gb.rowSpace = 2;
			gb.addRow(new Object[] { lblOverride(this, EgressDoor.WAIT_TIME), delayPnl });

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
	}

	/**
	 * Property to control the width of a door.
	 */
	private static class DoorWidthProp extends DefProp<UnitDouble>
	{
		public DoorWidthProp(TypedProp<UnitDouble> prop) { super(prop); }

		@Override
		protected void saveState(final MerlinData md, final TypedProp<UnitDouble> prop,
			Collection<? extends IMerlinObj> objs, final UnitDouble newVal)
		{
			// The undo entry restores only the objects returned for this property by
			// flattenToLocallyDefined, not the raw selection. It is recorded before the new width
			// is set.
			List<IMerlinObj> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			Undo.insertUndoEntry_restore(md, modObjs);
		}
	}

	/**
	 * Floor section panel
	 */
	private static class FloorSect extends EditorPanel
	{
		private static final long serialVersionUID = 5269600870831455532L;

		/**
		 * Creates the panel.
		 */
		public FloorSect()
		{
			final MerlinUDF workingZFld = new MerlinUDF(0);
			final MerlinUDF zminFld = new MerlinUDF(0);
			// Floor.CURR_FLOOR is shown as its localized label, and that label and the empty
			// string are both listed as aliases of it.
			zminFld.aliasValue(Floor.CURR_FLOOR, new String[] { Intl.intl("CURR_FLOOR"), "" });
			final MerlinUDF zmaxFld = new MerlinUDF(0);
			// Same for Floor.NEXT_FLOOR on the upper filter.
			zmaxFld.aliasValue(Floor.NEXT_FLOOR, new String[] { Intl.intl("NEXT_FLOOR"), "" });
			
			addConnection( new UDPropConnection(new DefProp<UnitDouble>(Floor.WORKING_Z), workingZFld) );
			addConnection(new UDPropConnection(new DefProp<UnitDouble>(Floor.ZMIN_FILTER), zminFld));
			addConnection(new UDPropConnection(new DefProp<UnitDouble>(Floor.ZMAX_FILTER), zmaxFld));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			gb.addRow(Floor.WORKING_Z.getNameWithColon(), workingZFld, 1., 0);
			gb.addRow(Floor.ZMIN_FILTER.getNameWithColon(), zminFld, 1., 0);
			gb.addRow(Floor.ZMAX_FILTER.getNameWithColon(), zmaxFld, 1., 0);
		}
	}

	private static class GenerateModelSect extends EditorPanel
	{
		private static final long serialVersionUID = -4666497424727293639L;
		public GenerateModelSect(boolean global)
		{
			final JButton btn;
			// The global hook or the context hook is used depending on where the section is shown.
			if (global)
				btn = new JButton(GenerateModelFromBIM.UI_HOOK_GLOBAL);
			else
				btn = new JButton(GenerateModelFromBIM.UI_HOOK_CONTEXT);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(btn, 1., 0);
		}
	}

	/**
	 * Panel for displaying number of occupants.
	 */
	private static class OccCountSect extends EditorPanel
	{
		private static final long serialVersionUID = 554407319421097453L;

		private final guiIntField occCountFld;
		private final MerlinData d_md;

		/**
		 * Creates the panel.
		 * @param md The data
		 */
		public OccCountSect(MerlinData md)
		{
			d_md = md;
			occCountFld = new guiIntField(0);
			// The count is computed from the selection and cannot be edited, so the property's set
			// does nothing.
			occCountFld.setEditable(false);

			addConnection( new IntPropConn(new IObjectProp<IMerlinObj, Integer>()
			{
				@Override
				public void set(MerlinData md, Collection<? extends IMerlinObj> objs, Integer newVal) {}
				@Override
				public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs) { return objs; }
				@Override
				public PropValue<Integer> get(MerlinData md, Collection<? extends IMerlinObj> objs)
				{ return PropValue.of( numEgressAgents(objs) ); }
			}, occCountFld) );

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			gb.addRow(new Object[] { Intl.intl("Occupant Count: ") });
			gb.addRow(new Object[] { occCountFld, 1. });
		}
		/**
		 * Counts occupants recursively. Each agent counts as one, an occupant source adds the most
		 * occupants it can produce, a composite adds the count of its members, and other objects
		 * add nothing. For example, two agents plus a composite of three agents gives 5. An empty
		 * selection gives 0.
		 */
		public int numEgressAgents(Collection<? extends IMerlinObj> iCompElements)
		{
			int result = 0;
			for (IMerlinObj iCompElement : iCompElements)
				if (iCompElement instanceof EgressAgent)
					result++;
				else if (iCompElement instanceof OccSourceObj)
					result += countOccupants(d_md, (OccSourceObj)iCompElement);
				else if (iCompElement instanceof Composite)
					result += numEgressAgents( ((Composite)iCompElement).getMembers() );
			return result;
		}
	}

	/**
	 * Maximum occupants the source's flow rate yields for its seed up to the simulation's maximum
	 * run time.
	 */
	private static int countOccupants(MerlinData md, OccSourceObj source)
	{
		Function1dProp fprop = OccSourceObj.PROP_FLOW_RATE;
		IFunction1d fr = source.get(fprop);
		return fr.getMaxNumOccs(source.getSeed(), md.simParams.get(SimParams.RUNTIME_MAX) );
	}

	private static class CountSect<T> extends EditorPanel
	{
		private static final long serialVersionUID = 554407319421097453L;

		private final guiIntField occCountFld;
		private final Class<T> d_type;

		/**
		 * Creates the panel.
		 * @param md The data
		 * @param label The label shown above the count
		 * @param type The type of objects to count
		 */
		public CountSect(MerlinData md, String label, Class<T> type)
		{
			d_type = type;
			occCountFld = new guiIntField(0);
			occCountFld.setEditable(false);

			addConnection( new IntPropConn(new IObjectProp<IMerlinObj, Integer>()
			{
				@Override
				public void set(MerlinData md, Collection<? extends IMerlinObj> objs, Integer newVal) {}
				@Override
				public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs) { return objs; }
				@Override
				public PropValue<Integer> get(MerlinData md, Collection<? extends IMerlinObj> objs)
				{ return PropValue.of( getNumObjs(objs) ); }
			}, occCountFld) );

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			gb.addRow(new Object[] { label });
			gb.addRow(new Object[] { occCountFld, 1. });
		}
		public int getNumObjs(Collection<? extends IMerlinObj> iCompElements)
		{ return MerlinUtil.flatten(iCompElements, d_type).size(); }
	}

	/**
	 * Corridor section panel.
	 */
	private static class CorridorSect extends EditorPanel
	{
		private static final long serialVersionUID = 4575635054810992752L;

		/**
		 * Creates the panel.
		 */
		public CorridorSect()
		{
			final guiUnitDoubleField fldWidth = new MerlinUDF(6);
			IPropConnection connWidth = new UDPropConnection(new CorridorDoorWidthProp(), fldWidth);
			addConnection(connWidth);

			CorridorDoorAction topDoorAction = new CorridorDoorAction(this,
				Intl.intl("Top Door Properties"), EgressCorridor.TOP_DOOR);
			HTMLBtn topDoorBtn = new HTMLBtn(Intl.intl("Edit"));
			topDoorBtn.addActionListener(topDoorAction);
			addConnection(topDoorAction);
			CorridorDoorAction bottomDoorAction = new CorridorDoorAction(this,
				Intl.intl("Bottom Door Properties"), EgressCorridor.BOTTOM_DOOR);
			HTMLBtn bottomDoorBtn = new HTMLBtn(Intl.intl("Edit"));
			bottomDoorBtn.addActionListener(bottomDoorAction);
			addConnection(bottomDoorAction);


			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { lblOverride(this, Intl.intl("Width:"), EgressCorridor.WIDTH.desc, EgressCorridor.WIDTH), fldWidth });
			gb.addRow(new Object[] { lblOverride(this, EgressCorridor.TOP_DOOR), topDoorBtn, 0 });
			gb.addRow(new Object[] { lblOverride(this, EgressCorridor.BOTTOM_DOOR), bottomDoorBtn, 0 });
		}
	}
	/**
	 * Property to control the door width of a corridor.
	 */
	private static class CorridorDoorWidthProp extends DefProp<UnitDouble>
	{
		public CorridorDoorWidthProp() { super(EgressCorridor.WIDTH); }

		@Override
		protected void saveState(final MerlinData md, final TypedProp<UnitDouble> prop,
			Collection<? extends IMerlinObj> objs, final UnitDouble newVal)
		{
			// Same undo handling as the door width, applied to corridor width.
			List<IMerlinObj> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			Undo.insertUndoEntry_restore(md, modObjs);
		}
	}
	/**
	 * Connection for opening a door dialog.
	 */
	private static class CorridorDoorAction implements IPropConnection, ActionListener
	{
		/**
		 * Used to find the window that owns the modal dialog.
		 */
		private final Component d_parent;
		private final String d_dlgTitle;
		private final TypedProp<DoorInfo> d_doorProp;
		/**
		 * The selection while bound, otherwise null.
		 */
		private Collection<? extends IMerlinObj> d_objs;

		/**
		 * Creates a connection for a door.
		 * @param parent The parent component of the dialog.  It will be used to obtain
		 * the window to make the dialog modal.
		 * @param dialogTitle The title of the dialog.
		 * @param doorProp The property corresponding to the door.
		 */
		public CorridorDoorAction(Component parent, String dialogTitle, TypedProp<DoorInfo> doorProp)
		{
			d_parent = parent;
			d_dlgTitle = dialogTitle;
			d_doorProp = doorProp;
		}
		
		/**
		 * Door values are edited only through the dialog, so data events and commit have nothing
		 * to update here.
		 */
		@Override
		public void update(Events events)
		{}
		@Override
		public void bind(Collection<? extends IMerlinObj> objs)
		{ d_objs = objs; }
		@Override
		public void release()
		{  d_objs = null;}
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Clicking before a selection is bound, or after release, does nothing.
			if (d_objs == null)
				return;
			// The dialog panel is loaded from the selection bound at the time of the click.
			final CorridorDoorPnl pnl = new CorridorDoorPnl(d_doorProp);
			pnl.bind(d_objs);

			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), d_dlgTitle, 9);
			guiPanel mainPanel = dlg.getDialogPane();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(pnl);

			// Only a dialog result of 1 saves anything. Any other result discards the dialog's
			// edits.
			if (dlg.doModal() == 1)
			{
				AMerlinOp op = new AMerlinOp()
				{
					@Override
					public void run(MerlinApp app, MerlinData md)
					{
						// The write lock covers the whole undo group, so every door save lands in
						// the single "Edit Door" undo step, and the lock is released when the
						// block exits.
						try (MerlinData.WriteLock lock = md.lockWrite()) {
							Undo.begin( Intl.intl("Edit Door") );
							pnl.save(md, d_objs);
							Undo.end(md);
						}
					}
				};
				// The save runs after the current event handling has finished.
				SwingUtilities.invokeLater( () ->
				{
					UIHook.run(UIHook.getComponent(e),
							"SelectionEditorPane.CorridorDoorAction.actionPerformed", op,
							16);
				});
			}
		}
		@Override
		public void commit()
		{}
	}
	private static class CorridorExtraPnl1 extends EditorPanel
	{
		private static final long serialVersionUID = -1516979897630973821L;

		public CorridorExtraPnl1()
		{
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			addRefugeCheckbox(this, gb, IEgressOccupiable.REFUGE_AREA, PredefTags.SAFE.name);
			addSpeedModifier(this, gb);
			addCapacityEditor(this, gb);
		}
	}
}
