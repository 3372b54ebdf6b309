package merlin.mv.gui;
import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.JSeparator;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewGroup;
import merlin.actions.SetWorkingGroup;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.gui.APropEditPanel;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.MerlinUDF;
import merlin.gui.NodeComboModel;
import merlin.gui.PriorityChooser;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.VariantButton;
import merlin.util.MerlinProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theMath;

/**
 * Property panel for the current selection. Nested panels each bind one group of properties.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
	private final SetChooser<OccProfile> d_profileChooser;
	/**
	 * Binds a UnitDouble property to a unit field for the current selection.
	 */
	public static class UDPropConnection extends NumberPropConn<UnitDouble>
	{
		public UDPropConnection(CompElementActions.IObjectProp<IMerlinObj, UnitDouble> prop, guiUnitDoubleField control)
		{
			super (prop, control, UnitDouble.class);
		}
	}

	/**
	 * Working-group chooser: an add-new entry, a separator, then the active floor's groups.
	 * Picking a group queues a working-group change on the data.
	 */
	private static class EgressNodeComboModel extends NodeComboModel<GeomComposite>
	{
		private static final long serialVersionUID = -5915100069213541260L;
		private static final String NEW_GROUP_ITEM = Intl.intl("<Add New...>");
		private final MerlinData d_data;
		private final ListDataListener d_listener;
		private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite>
		{
			@Override
			public Collection<? extends GeomComposite<?>> getRoots(MerlinData md)
			{
				// The combo lists only the active floor's tree. includeRoot makes the floor itself
				// selectable.
				return Arrays.asList(md.activeFloor());
			}

			@Override
			public boolean includeRoot() {return (true);}
			@Override
			public Predicate<? super GeomComposite> getFilter(MerlinData md) {return (Predicates.alwaysTrue());}
		}
		public EgressNodeComboModel(MerlinData md)
		{
			super(md, GeomComposite.class, new EgressNodeComboModel.RootFinder());
			d_data = md;
			d_listener = new ListDataListener() {
				@Override
				public void intervalRemoved(ListDataEvent e)
				{
				}
				@Override
				public void intervalAdded(ListDataEvent e)
				{
				}
				@Override
				public void contentsChanged(ListDataEvent e)
				{
					AMerlinOp op = new AMerlinOp() {
						public void run(MerlinApp app, MerlinData md)
						{
							try (MerlinData.WriteLock lock = md.lockWrite()) {
								Undo.begin(Intl.intl("Change Working Group"));
								@SuppressWarnings("unchecked")
								NodeComboModel<GeomComposite> model = (NodeComboModel<GeomComposite>)e.getSource();
								SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), model.getSelectedNode());
								Undo.end(md);
							}
						}
					};
					UIHook.run(UIHook.getComponent(e), "SelectionEditorPane.EgressNodeComboModel.ListDataListener.contentsChanged", op, 20);
				}
			};
			// The list listener is not attached here; it is first attached at the end of update,
			// so no working-group change can be queued before the first refresh.
			md.getEvents().addObserver(this);
		}
		@Override
		protected Collection<?> getObjects()
		{
			Collection<?> superObjs = super.getObjects();
			// Room for the two leading entries, the add-new sentinel and the separator.
			ArrayList<Object> objs = new ArrayList<>(superObjs.size() + 2);
			objs.add(NEW_GROUP_ITEM);
			objs.add(new JSeparator(JSeparator.HORIZONTAL));
			objs.addAll(superObjs);
			return (objs);
		}

		@Override
		public void setSelectedItem(Object anObject)
		{
			// NEW_GROUP_ITEM is a unique sentinel instance, so identity picks out only the menu
			// entry. Choosing it creates a group instead of changing the selection.
			if (anObject == NEW_GROUP_ITEM) { // reference comparison is OK
				AMerlinOp op = new AMerlinOp() {
					public void run(MerlinApp app, MerlinData md)
					{
						Floor activeFloor = md.floors.getActive();
						NewGroup.addNewGroup(MerlinApp.getApp(), md, Arrays.asList(activeFloor), activeFloor);
					}
				};
				UIHook.run(null, "SelectionEditorPanel.EgressNodeComboModel.setSelectedItem", op, 20);
			} else {
				super.setSelectedItem(anObject);
			}
		}
		@Override
		public void update(Events events)
		{
			// Detach the listener while refreshing from model events, so that selection changes
			// made here do not queue a working-group change and an undo step. It is attached again
			// at the end of this method.
			removeListDataListener(d_listener);
			super.update(events);
			boolean update = false;
			for (EventChannel<? extends FloorComposite> channel : events.getAffectedChannels(FloorComposite.class)) {
				if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR)) {
					/* Reset the selected group to the working group if the active floor changes.
					 */
					update = true;
					break;
				}
			}
			for (EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class)) {
				if (channel.hasChangedObjs(Floor.WORKING_GROUP)) {
					/* Update the selected group if a floor's working group changes
					 */
					update = true;
					break;
				}
			}
			if (update) {
				// Show the working group of the active floor after either change.
				setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
			}
			addListDataListener(d_listener);
		}
	}

	/**
	 * Base for elevator panels: whatever selection is bound, only its elevators reach the
	 * connections.
	 */
	private static class ElevatorPnl extends EditorPanel
	{
		private static final long serialVersionUID = 2178416092442683841L;

		@Override
		public void bind(Collection<? extends IMerlinObj> objs)
		{
			super.bind(getElevators(objs));
		}

	}
	private static class ElevatorDataPnl extends ElevatorPnl
	{
		private static final long serialVersionUID = 8065547898578052044L;

		public ElevatorDataPnl()
		{
			MerlinUDF sepFld = new MerlinUDF(9);
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_NOMINAL_LOAD), sepFld));
			MerlinUDF openDelayFld = new MerlinUDF(1);
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_OPEN_DELAY), openDelayFld));
			MerlinUDF closeDelayFld = new MerlinUDF(1);
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_CLOSE_DELAY), closeDelayFld));
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(lblOverride(this, Elevator.PROP_NOMINAL_LOAD), sepFld);
			gb.addRow(lblOverride(this, Elevator.PROP_OPEN_DELAY), openDelayFld);
			gb.addRow(lblOverride(this, Elevator.PROP_CLOSE_DELAY), closeDelayFld);
		}
	}

	private static class ElevatorLevelPnl extends ElevatorPnl
	{
		private static final long serialVersionUID = -5390926138045470372L;
		private Set<Elevator> d_objs;
		private PriorityChooser<Floor> priorityChooser;
		public ElevatorLevelPnl()
		{
			BasicFloorComboBox dischargeCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
			addConnection(new ElevatorFloorConn(new CompElementActions.DefProp<>(Elevator.PROP_DISCHARGE_FLOOR), dischargeCB, true));
			HTMLBtn levelBtn = new HTMLBtn(Intl.intl("Edit"));
			levelBtn.addActionListener(new LevelActionListener());
			MerlinData md = MerlinApp.getApp().getData();
			priorityChooser = new PriorityChooser<>(md, Intl.intl("Floor Priority"), Intl.intl("top-down"),
					Intl.intl("none"), md.floors, Floor.class, null);
			// Highest working Z first, matching the "top-down" label.
			priorityChooser.setSorter(new Comparator<Floor>() { // top-down
				@Override
				public int compare(Floor o1, Floor o2)
				{
					return o2.getWorkingZ().compareTo(o1.getWorkingZ());
				}
			});
			addConnection(new ElevatorPriorityConn(Elevator.PROP_FLOOR_PRIORITY, priorityChooser));
			addConnection(new ElevatorPriorityTypeConn(Elevator.PROP_TYPE, priorityChooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(lblOverride(this, Elevator.PROP_DISCHARGE_FLOOR), dischargeCB);
			gb.addRow(lblOverride(this, Elevator.PROP_FLOOR_PRIORITY), priorityChooser);
			// One label row covers both level data and timing model overrides, since the Edit
			// dialog changes both.
			gb.addRow(lblOverride(this, String.format(Intl.intl("%s:"), Elevator.PROP_LEVEL_DATA.getDisplayName()),
					Elevator.PROP_LEVEL_DATA.getDisplayDesc(), Set.of(Elevator.PROP_LEVEL_DATA, Elevator.PROP_TIMING_MODEL)), levelBtn);
		}
		@Override
		public void bind(Collection<? extends IMerlinObj> objs)
		{
			d_objs = getElevators(objs);
			// Floor priority applies only when no selected elevator is of type SCAN.
			boolean includePriority = (getElevators(d_objs)
					.stream()
					.noneMatch(e -> e.getType().equals(ElevatorType.SCAN)));
			priorityChooser.setApplicable(includePriority);
			// d_objs must be set before binding so the level button sees this selection.
			// ElevatorPnl.bind filters to elevators again.
			super.bind(objs);
		}
		@Override
		public void release()
		{
			// Empty after release, so a later button press loops over nothing.
			d_objs = Collections.emptySet();
			super.release();
		}
		private class LevelActionListener implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MerlinData md = MerlinApp.getApp().getData();
				// Keyed by Floor identity. A floor mapped to null means the selected elevators
				// hold different level data; a missing key means no elevator has data for that
				// floor yet.
				Map<Floor, Elevator.LevelData> levelData = new IdentityHashMap<>();
				Map<Floor, Double> levelDistsMap = new IdentityHashMap<>();
				final CompElementActions.TypedDefProp<Elevator, IElevatorTimingModel> timingProp =
						new CompElementActions.TypedDefProp<>(Elevator.PROP_TIMING_MODEL, Elevator.class, false);
				PropValue<IElevatorTimingModel> timingModel = timingProp.get(md, d_objs);

				for (Elevator elevator : d_objs) {
					ElevatorRoom discharge = elevator.getDischargeRoom();
					Map<Floor, ElevatorRoom> levelMap = elevator.getFloorLevelMap();
					for (Map.Entry<Floor, ElevatorRoom> entry : levelMap.entrySet()) {
						final Floor floor = entry.getKey();
						final double dist = elevator.getDist(discharge, entry.getValue());
						// A floor's distance is kept only while each elevator's distance matches
						// it after rounding with theMath.round(..., 5). A mismatch makes the merge
						// yield null.
						levelDistsMap.merge(floor, dist, (d1, d2) -> {
							if (d1 == null || d2 == null) {
								return (null);
							}
							return (theMath.round(d1, 5) == theMath.round(d2, 5) ? d1 /* keep old value */ : null /* distances differ */);
						});
					}
					Map<Floor, Elevator.LevelData> eLevelData = elevator.getFloorLevelData();
					for (Map.Entry<Floor, Elevator.LevelData> entry : eLevelData.entrySet()) {
						final Floor floor = entry.getKey();
						final Elevator.LevelData ld = entry.getValue();
						if (!levelData.containsKey(floor)) { // floor previously not set
							levelData.put(floor, ld); // add initial level data value for this floor
							continue;
						}
						Elevator.LevelData existing = levelData.get(floor);
						// Once a floor is null it stays null, since null never equals a later
						// non-null value.
						if (!Objects.equals(existing, ld)) {
							// not same value for all elevators
							levelData.put(floor, null);
						}
					}
				}
				ElevatorLevelDlg dlg = new ElevatorLevelDlg(MerlinApp.getApp().getActiveFrame(), getSelectionOverrideCallback(),
						d_objs, levelData, levelDistsMap, timingModel.orElse(null));
				// Any result other than 1 is treated as cancel.
				if (dlg.doModal() != 1) {
					return; // canceled
				}
				Map<Floor, Elevator.LevelData> newLevelData = dlg.getLevelData();
				IElevatorTimingModel newTimingModel = dlg.getTimingModel();
				// An empty map and a null timing model mean the dialog changed nothing, so no undo
				// step is recorded.
				if (newLevelData.isEmpty() && (newTimingModel == null)) {
					return; // noop, no data changed
				}
				MerlinOp op = new MerlinOpImpl((app, mdd) -> {
					try (MerlinData.WriteLock lock = mdd.lockWrite()) {
						Undo.begin(Intl.intl("Edit Elevator Levels"));
						if (!newLevelData.isEmpty()) {
							// Record the previous level data before the elevators are changed, so
							// undo can restore it.
							Undo.insertUndoEntry_propRestore(md, d_objs, Elevator.PROP_LEVEL_DATA);
							for (Elevator elevator : d_objs) {
								elevator.setLevelData(newLevelData, false);
							}
						}
						if (newTimingModel != null) {
							// The one timing model is applied to every selected elevator.
							timingProp.set(md, d_objs, newTimingModel);
						}
						Undo.end(md);
					}
				});
				UIHook.run(MerlinApp.getApp().getActiveFrame(), "SelectionEditorPanel.LevelActionListener.actionPerformed", op, 0);
			}
		}
	}

	private static class ElevatorTypePnl extends ElevatorPnl
	{
		private static final long serialVersionUID = -5390926138045470372L;
		public ElevatorTypePnl()
		{
			guiComboBox<ElevatorType> typeChooser = guiUtil.newEnumCombo(ElevatorType.class);
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(lblOverride(this, Elevator.PROP_TYPE), typeChooser);
			addConnection(new ComboPropConn(new CompElementActions.DefProp(Elevator.PROP_TYPE), typeChooser));
		}
		@Override
		public void bind(Collection<? extends IMerlinObj> objs)
		{
			super.bind(objs);
		}
		@Override
		public void release()
		{
			super.release();
		}
	}

	private static class ElevatorExtraPnl extends ElevatorPnl
	{
		private static final long serialVersionUID = 6230900399034401889L;

		public ElevatorExtraPnl()
		{
			BasicFloorComboBox initFloorCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
			// Call distance is checked with DoubleVR.above(0, true). The same field is also handed
			// to the initial-floor connection.
			MerlinUDF callDistFld = new MerlinUDF(0, DoubleVR.above(0d, true));
			addConnection(new ElevatorFloorConn(new CompElementActions.DefProp<>(Elevator.PROP_INIT_FLOOR), initFloorCB, false, callDistFld));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_CALL_DISTANCE), callDistFld));
			WrappedComp<guiMultiStateCheckBox> doubleDeckCb = checkBoxOverride(this, Elevator.PROP_DOUBLE_DECK, false);
			addConnection(new BoolPropConnection(new CompElementActions.DefProp(Elevator.PROP_DOUBLE_DECK), doubleDeckCb.comp));
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(lblOverride(this, Elevator.PROP_INIT_FLOOR),initFloorCB);
			gb.addRow(lblOverride(this, Elevator.PROP_CALL_DISTANCE), callDistFld);
			gb.addRow(doubleDeckCb);
		}
	}

	private void addComponentRestrictionsProfileFilter(MerlinData md, MerlinSelectionModel sel, PropBuilder builder, Set<TypedProp<?>> props)
	{
		// Add the accepted-profiles row only when OccProfile.CompRestrictions.allAcceptableTypes
		// accepts the selection.
		if (!OccProfile.CompRestrictions.allAcceptableTypes(sel)) {
			return;
		}
		builder.addConnection(new ProfileFilterConn(d_profileChooser, md));
		GridBagHelper gb = builder.prepareNewRowGroup(1);
		gb.add(lblOverride(builder.getPanel(), Intl.intl("Accepted Profiles:"), "", OccProfile.PROP_RESTRICTED_COMPONENTS), d_profileChooser);
	}

	private static class SceneGeomPnl extends EditorPanel
	{
		private static final long serialVersionUID = 7501610581410197415L;

		public SceneGeomPnl()
		{
			guiTextField objType = new guiTextField();
			addConnection(new TextPropConnection(ImportedGeom.PROP_OBJECT_TYPE, objType));
			// The object type is shown for reference only and cannot be edited.
			objType.setEnabled(false);
			guiComboBox<ImportType> importTypes = guiUtil.newCombo(type -> {
				// A null entry shows an empty name and no description.
				if (type == null) {
					return (new Pair<>("", null));
				}
				return (new Pair<>(type.name, type.desc));
			}, Stream.of(ImportType.values())
					.sorted((t1, t2) -> {
							if (t1 == t2) return (0);
							if (t1 == ImportType.IGNORED) return (-1);
							if (t2 == ImportType.IGNORED) return (1);
							return (t1.name.compareToIgnoreCase(t2.name));
						}).collect(Collectors.toList()));
			addConnection(new ComboPropConn(new CompElementActions.DefProp(ImportedGeom.PROP_IMPORTED_TYPE), importTypes));
			VariantButton<Boolean> resultsVisBtn = new VariantButton<>(Intl.intl("Results Visibility"),
					new DiscreteVarEditor<>(true, Intl.intl("Visible"), false, Intl.intl("Hidden")));
			addConnection(new VariantProp<>(new CompElementActions.DefProp<>(ImportedGeom.PROP_RESULTS_VISIBILITY), resultsVisBtn));

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			WrappedComp<guiLabel> typelbl = lblOverride(this, ImportedGeom.PROP_OBJECT_TYPE);
			WrappedComp<guiLabel> itypelbl = lblOverride(this, ImportedGeom.PROP_IMPORTED_TYPE);
			gb.addRow(typelbl, objType, 1d, 0);
			gb.addRow(itypelbl, importTypes, 1d, 0);
			gb.addRow(lblOverride(this, ImportedGeom.PROP_RESULTS_VISIBILITY), resultsVisBtn, 1d, 0);
		}

	}

}
