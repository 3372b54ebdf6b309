package merlin.mv.gui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicArrowButton;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.RenameAction;
import merlin.actions.Undo;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.APropEditPanel;
import merlin.gui.DiscreteChooser;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.ScenarioSetupEditor;
import merlin.gui.SetChooser;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;
import merlin.gui.labels.DefaultLabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.gui.labels.ScenarioComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.util.MerlinProps;

import net.miginfocom.swing.MigLayout;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	
	private record TagControls(StrTagsField field, JButton add, JButton remove) {}
	
	private static class ColorComp extends JPanel implements Modifiable {
		private static final long serialVersionUID = 6756524331734409410L;
		public final guiMultiStateCheckBox checkBox;
		public final ColorButton btn;
		
		public ColorComp(guiMultiStateCheckBox colorCB, ColorButton cb) {
			checkBox = colorCB;
			btn = cb;
		}
		
		@Override
		public boolean isModified() {
			// The check box is optional (the behavior section passes null), so only the color
			// button is checked then. Because && binds tighter than ||, a modified button counts
			// as a change either way.
			return checkBox != null && checkBox.isModified() || btn.isModified();
		}
		
		@Override
		public void setModified(boolean modified) {
			if (checkBox != null) checkBox.setModified(modified);
			btn.setModified(modified);
		}
		
	}
	
	public static abstract class ASinglePropConnection<PropT,CompT extends JComponent> extends APropConnection<CompT> {
			
		private PropT d_prop;
		
		public ASinglePropConnection(PropT prop, CompT control) {
			this(prop, control, true);
		}
		
		public ASinglePropConnection(PropT prop, CompT control, boolean commitOnEnter) {
			super(control, commitOnEnter);
			d_prop = prop;
		}
		
		@Override
		protected void forceCommit() {
			// Updates are paused while the property is written, so observers get the change as one
			// batch rather than per object. The control is marked unmodified only after updates
			// resume.
			MerlinData md = MerlinApp.getApp().getData();
			md.pauseUpdates();
			setProp(d_prop, d_data, d_control);
			md.resumeUpdates();
			setModified(d_control, false);
		}
		
		@Override
		protected void initFromProp() {
			runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
		}
		
		public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT control);
		
		protected abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT control);
		
	}
	
	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
	
		public UDPropConnection(CompElementActions.IObjectProp<IMerlinObj,UnitDouble> prop, guiUnitDoubleField control) {
			super(prop, control, UnitDouble.class);
		}
	
	}
	
	public static class NamePropConnection extends TextPropConnection {

		public NamePropConnection(guiTextField control, TypedProp<String> namePropKey) {
			super(namePropKey, control);
		}
		
		public NamePropConnection(guiTextField control) {
			this(control, NamedMerlinObj.NAME);
		}
		
		@Override
		public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, String text) {
			boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs, text);
			
			//if any of the objects couldn't be renamed to the new name then restore the text field to match the property
			if (!updatedAll) initFromProp(prop, objs, getControl());
		}
		
	}
		
	/**
	 * A panel containing the shared info about the behavior(s)
	 */
	private static abstract class ABehaviorSect extends EditorPanel  {
		private static final long serialVersionUID = 7515542689067740366L;
		
		protected Collection<Behavior> d_behaviors;
		protected Collection<IBehaviorAction> d_actions;
		
		@Override
		public void bind(Collection<? extends IMerlinObj> objs) {
			d_actions = theUtil.filter(objs, IBehaviorAction.class);
			
			// The identity-based linked set keeps selection order and drops duplicates, so a
			// behavior selected together with one of its own actions appears only once.
			Set<Behavior> behaviors = new LinkedIdentityHashSet<>(theUtil.filter(objs, Behavior.class)); //behaviors explicitly currently selected
			
			//objects corresponding to the behaviors of the selected actions
			for (IBehaviorAction action : theUtil.filter(objs, IBehaviorAction.class))
				behaviors.add((Behavior)MerlinApp.getApp().getData().hierarchy.getParent(action));
			
			this.d_behaviors = behaviors;
			
			// The base binding sees only the behaviors, while updateBinding below still receives
			// the full selection, actions included.
			super.bind(d_behaviors);
			
			updateBinding(objs);
		}
		
		/**
		 * Returns the first behavior in selection order, or null when none is bound.
		 */
		protected Behavior getBehavior() { return d_behaviors.isEmpty() ? null : d_behaviors.iterator().next(); }
		
		protected IBehaviorAction getAction() { return d_actions.isEmpty() ? null : d_actions.iterator().next(); }
		
		protected void updateBinding(Collection<? extends IMerlinObj> objs) {}
		
	}
	
	private static Component newCommonLabel(String text, String tooltip) {
		return new ScenarioComp<>(guiUtil.lbl(text, tooltip), new DefaultLabelGenerator(), null);
	}
	
	private static Component newScenarioSetupLabel() {
		//fake IScenarioLabelGenerator that prevents any label modifications by the user but just has a label which points to the scenario setup buttons and allows for a tooltip to be shown detailing the meaning of these property overrides
		IScenarioLabelGenerator dummyColorConfig = new IScenarioLabelGenerator() {
			
			@Override
			public boolean getInteractable() { return false; }
			
			@Override
			public Collection<? extends IMerlinObj> getSelection() { return Collections.emptySet(); }
			
			@Override
			public Boolean getState(Collection<Object> props) { return !MerlinApp.getAppData().scenarios.getActive().isDefault(); }
			
			@Override
			public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean newState) {}
			
		};
		return new ScenarioComp<>(guiUtil.lbl(Intl.intl("Scenario Setup:"), Intl.intl("Specifies the object properties customized for the active scenario.")),
				dummyColorConfig, false, null);
	}
	
	private static class BehaviorSect extends ABehaviorSect {
		private static final long serialVersionUID = 59958309108072690L;
		private final Component d_actionLbl;
		private final guiTextField d_behaviorFld, d_actionFld;
		private final JButton d_leftBtn, d_rightBtn;
		private final NamePropConnection d_behaviorConn, d_actionConn;
		private final Component d_overridesLbl;
		private final ScenarioSetupEditor d_overrideChooser;
		private final ScenarioOverridePropConn d_overrideConn;
		
		private Collection<? extends IMerlinObj> d_allObjects = List.of();
		
		public BehaviorSect(ScenarioRoot wrappedComp) {
			d_behaviorFld = new guiTextField();
			// Both name fields share this 150-pixel width so they line up, and they keep the text
			// field's natural height.
			Dimension dim = new Dimension(150, d_behaviorFld.getPreferredSize().height);
			d_behaviorFld.setPreferredSize(dim);
			d_behaviorConn = new NamePropConnection(d_behaviorFld);
			addConnection(d_behaviorConn);
			
			d_actionFld = new guiTextField();
			d_actionFld.setPreferredSize(dim);
			// The action name is display-only, while the behavior name is editable only when no
			// action is selected (see updateBinding).
			d_actionFld.setEditable(false);
			d_actionConn = new NamePropConnection(d_actionFld);
			addConnection(d_actionConn);
			
			d_actionLbl = newCommonLabel(Intl.intl("Action:"), null);
			
			d_leftBtn = new BasicArrowButton(SwingConstants.WEST);
			d_rightBtn = new BasicArrowButton(SwingConstants.EAST);
			guiPanel btnPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
			btnPnl.add(d_leftBtn);
			btnPnl.add(d_rightBtn);
			
			d_leftBtn.addActionListener(new ChangeAction(-1));
			d_rightBtn.addActionListener(new ChangeAction(1));
			
			d_overridesLbl = newScenarioSetupLabel();
			d_overrideChooser = new ScenarioSetupEditor(() -> ScenarioUtil.getSupportedScenarioProps(d_allObjects, PropertyDefs.ScenarioProps.DISPLAY));
			d_overrideChooser.setBorder(new EmptyBorder(0, 6, 0, 6));
			d_overrideConn = new ScenarioOverridePropConn(wrappedComp, d_overrideChooser);
			addConnection(d_overrideConn);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			
			gb.addRow(new Object[] {newCommonLabel(Intl.intl("Behavior:"), null), d_behaviorFld, 2});
			gb.addRow(new Object[] {d_actionLbl, d_actionFld, btnPnl});
			gb.addRow(new Object[] {d_overridesLbl, d_overrideChooser, 2});
		}
		
		private class ChangeAction implements ActionListener {
			private final int direction;
			
			public ChangeAction(int direction) {
				this.direction = direction;
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int currix = getActionIndex();
				int nextix = currix+direction;
				// When the current action is not found (index -1), the right arrow moves to index
				// 0 and the left arrow is ignored.
				if (nextix < 0 || nextix >= getBehavior().getMembers().size()) return; //don't do anything if the new index is out of bounds
				
				IBehaviorAction nextAction = getAction(nextix);
				if (nextAction != null) {
					MerlinData md = MerlinApp.getApp().getData();
					// The prior selection is recorded inside the undo group, so undoing returns to
					// the action shown before the arrow was pressed.
					Undo.begin(Intl.intl("Select Next Action"));
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(nextAction);
					Undo.end(md);
				}
			}
			
		}
		
		@Override
		protected void updateBinding(Collection<? extends IMerlinObj> objs) {
			super.updateBinding(objs);
			// Must be stored before the override connection is bound, because the override
			// chooser's supplier reads d_allObjects when it lists the supported scenario
			// properties.
			d_allObjects = objs;
			d_actionConn.bind(d_actions);
			d_behaviorConn.bind(d_behaviors);
			d_overrideConn.bind(objs);
			
			//show or hide components based on what behaviors/actions are allowed to be scrolled through
			d_behaviorFld.setEditable(d_actions.isEmpty());
			d_actionFld.setVisible(!d_actions.isEmpty());
			d_actionLbl.setVisible(!d_actions.isEmpty());
			
			// Scrolling needs exactly one behavior and exactly one action, and the behavior must
			// hold more than one member. For example, one behavior with 3 members and one selected
			// action shows both arrows.
			boolean scrollEnabled = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1 && d_actions.size() == 1;
			d_leftBtn.setVisible(scrollEnabled);
			d_rightBtn.setVisible(scrollEnabled);
			if (scrollEnabled) {
				int actionix = getActionIndex();
				// If the action is not found in the behavior, the arrows keep their previous
				// enabled state.
				if (actionix >= 0) {
					d_leftBtn.setEnabled(actionix > 0);
					// With 3 members, index 0 disables left and index 2 disables right.
					d_rightBtn.setEnabled(actionix < getBehavior().getMembers().size()-1);
				}
			}
			
		}
		
		/** @return the index of the action in the behavior that is shown by the actionFld, or -1 if it is not present in the behavior **/
		private int getActionIndex() {
			int ix = 0;
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class)) {
				// Identity comparison: an equal but different action instance does not match.
				if (action == getAction()) return ix;
				ix++;
			}
			return -1;
		}
		
		/**
		 * Counts only IBehaviorAction members and returns null when ix is past the last one.
		 */
		private IBehaviorAction getAction(int ix) {
			int m = 0;
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class)) {
				if (m == ix) return action;
				m++;
			}
			return null;
		}
		
	}
	
	/** A panel containing the behavior properties that can all potentially be shared among behaviors/actions **/
	private static class BehaviorPropSect extends ABehaviorSect {	
		private static final long serialVersionUID = -7681869862008053558L;
	
		public BehaviorPropSect() {
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactDistributedValPnl(Intl.intl("Initial Delay"), 1);
			addConnection(new CurveConn<>(Behavior.PROP_INI_DELAY, delayPnl));
			
			// Passing no check box means only the button's modified state is tracked.
			ColorComp color = new ColorComp(null, new ColorButton());
			addConnection(new ColorConn(color.btn));
			
			// The tag controls register their connections on this panel and read its currently
			// bound objects on demand.
			TagControls tagCtrls = SelectionEditorPanel.getTagControls(this::addConnection, this::getObjects);
			
			GridBagHelper bg = new GridBagHelper(this);
			bg.rowSpace = 1;
			bg.addRow(new Object[] {lblOverride(this, Behavior.PROP_INI_DELAY), delayPnl, 1., 0});
			bg.addRow(new Object[] {lblOverride(this, MerlinData.COLOR), color.btn, 1., 0});
			// add places the cell without ending the row, so the add and remove buttons share the
			// tags row, and nextRow closes it.
			bg.add(new Object[] {lblOverride(this, MerlinData.TAGS), tagCtrls.field, 1.});
				bg.colSpace = 2; bg.add(new Object[]{tagCtrls.add});
				bg.colSpace = 1; bg.add(new Object[]{tagCtrls.remove});
				bg.nextRow();
		}
		
		@Override
		protected void updateBinding(Collection<? extends IMerlinObj> objs) {
			super.updateBinding(objs);
			setEnabled(d_actions.isEmpty()); //disable all behavior property fields if an action is selected (since these are actually properties only for Behaviors themselves)
		}
	}
	
	private static class DiscretePropConnection<T extends IMerlinObj> extends ASinglePropConnection<TypedProp<T>, DiscreteChooser<T>> {
	
		public DiscretePropConnection(TypedProp<T> prop, DiscreteChooser<T> control) {
			super(prop, control);
			// Any change in the chooser is reported as a control edit.
			control.getComm().addObserver((o,arg) -> onControlChanged());
		}
		
		@Override
		public void setProp(TypedProp<T> prop, Collection<? extends IMerlinObj> objs, DiscreteChooser<T> comp) {
			T selection = comp.getObj();
			// With nothing chosen the property is left unchanged and no undo entry is created.
			if (selection == null) return;
			
			MerlinData md = MerlinApp.getApp().getData();
			assert md != null;
			
			Undo.begin(Intl.intl("Edit Property"));
			// Old values are captured before the new one is written, so undo restores each
			// object's own previous value.
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			CompositePropertyUtil.setValue(prop, selection, objs);
			Undo.end(md);
		}
		
		@Override
		public void initFromProp(TypedProp<T>prop, Collection<? extends IMerlinObj> objs, DiscreteChooser<T> comp) {
			PropValue<T> choice = CompositePropertyUtil.getValue(prop, objs);
			// When the objects yield no value, null is shown.
			T shownT = choice.orElse(null);
				
			comp.setObj(PropValue.of(shownT));
			comp.setModified(false);
		}
	
	}
	
	public static class SetPropConnection<T extends IMerlinObj> extends ASinglePropConnection<CompElementActions.DefProp<Set<T>>, SetChooser<T>> {
		private final boolean d_inverted; //false if setting and reporting the objects in the set, true if set and report the objects not in the set
		
		public SetPropConnection(TypedProp<Set<T>> prop, SetChooser<T> control) {
			this(prop, control, false);
		}
		
		public SetPropConnection(TypedProp<Set<T>> prop, SetChooser<T> control, boolean invert) {
			super(new CompElementActions.DefProp<>(prop), control);
			d_inverted = invert;
			control.addValueListener(e -> onControlChanged());
		}
		
		@Override
		public void initFromProp(CompElementActions.DefProp<Set<T>> prop, Collection<? extends IMerlinObj> objs, SetChooser<T> comp) {
			MerlinData md = MerlinApp.getAppData();
			assert md != null;
			PropValue<Set<T>> choice = prop.get(md, objs);
			Set<T> objSet = choice.orElse(null);
			// Inverted mode shows the stored set as the unselected objects; normal mode shows it
			// as the selection.
			if (d_inverted) comp.setUnselectedObjs(objSet);
			else comp.setValue(objSet);
			comp.setModified(false);
		}
		
		@Override
		public void setProp(CompElementActions.DefProp<Set<T>> prop, Collection<? extends IMerlinObj> objs, SetChooser<T> comp) {
			Set<T> objSet = d_inverted ? comp.getUnselectedObjs() : comp.getObjs();
			// A null set leaves the property unchanged and opens no undo group.
			if (objSet == null) return;
			
			MerlinData md = MerlinApp.getAppData();
			assert md != null;
			
			Undo.begin(Intl.intl("Edit Property"));
			prop.set(md, objs, objSet);
			Undo.end(md);
		}
		
	}
	
	private static class BehaviorActionSect extends ABehaviorSect {
		private static final long serialVersionUID = 6028576008727991985L;
		private final Collection<guiAction> d_availActions;
		private final DropDownButton d_button;
		private final guiLabel d_addLbl;
		private final Map<guiAction,String> d_shortDescs;
		
		public BehaviorActionSect(guiAction... actions) {
			// Null entries are dropped from the tracked actions, but the drop-down is given the
			// array as passed, nulls included.
			d_availActions = theUtil.filter(Arrays.asList(actions), a -> a != null);
			
			d_button = new DropDownButton(actions);
			
			d_shortDescs = new HashMap<>(d_availActions.size());
			// The original short descriptions are captured here so they can be put back each time
			// the section is enabled.
			for (guiAction action : d_availActions) d_shortDescs.put(action, (String)action.getValue(Action.SHORT_DESCRIPTION));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			
			d_addLbl = new guiLabel(Intl.intl("Add Action:"));
			gb.addRow(new Object[] {d_addLbl, d_button});
		}
		
		@Override
		protected void updateBinding(Collection<? extends IMerlinObj> objs) {
			super.updateBinding(objs);
			setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1); //only allow above/below insertion when only one behavior is selected, and at most one action in that behavior
			
			// When the section is disabled the actions are left as they are; enabling resets each
			// one and restores its captured description.
			if (isEnabled()) d_availActions.stream().forEach(a -> {
				a.setEnabled(true);
				a.putValue(Action.SHORT_DESCRIPTION, d_shortDescs.get(a));
			});
			
			// With no action selected a new action is added; otherwise it is inserted after the
			// selected one.
			if (d_actions.isEmpty()) d_addLbl.setToolTipText(Intl.intl("Add a new action."));
			else d_addLbl.setToolTipText(Intl.intl("Insert a new action immediately after the current action."));
			
		}
		
	}
	
	private static class GotoWaypointSect extends EditorPanel {
		private static final long serialVersionUID = -8858082683244902555L;
		
		public GotoWaypointSect() {
			MerlinUDF arriveRadFld = new MerlinUDF(0);
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(GotoWaypoint.PROP_ARRIVE_RADIUS), arriveRadFld));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] {lblOverride(this, GotoWaypoint.PROP_ARRIVE_RADIUS), arriveRadFld});
		}
		
	}
	
	private static class GotoElevatorsSect extends EditorPanel {
		private static final long serialVersionUID = -780951003436714775L;
		
		@SuppressWarnings("unchecked")
		public GotoElevatorsSect() {
			MerlinData md = MerlinApp.getApp().getData();
			
			Collection<Elevator> allElevators = md.elevators.flatten(Elevator.class);
			HashSet<Floor> allFloors = new HashSet<>();
			for (Elevator e : allElevators) allFloors.addAll(e.getFloorLevelMap().keySet());
			
			ElevatorFloorComboBox floor = new ElevatorFloorComboBox(md);
			
			//when the user chooses a set of elevators, filter the elevator floor combo box to only have floors of the selected elevators
			Consumer<Collection<Elevator>> updateFloorElevators = 
					elevators  -> {
						//with no elevators chosen, offer the floors of all elevators
						if (elevators == null || elevators.isEmpty()) floor.setElevators(md, md.elevators.flatten(Elevator.class));
						else floor.setElevators(md, elevators);
					};
			
			ElevatorChooser elevator = new ElevatorChooser(MerlinApp.getApp().getData(), updateFloorElevators);
			addConnection(new SetPropConnection<>(GotoElevators.PROP_ELEVATORS, elevator));
			
			addConnection(new ComboPropConn<>(new CompElementActions.DefProp<>(GotoElevators.PROP_FLOOR), floor));
			
			// Floors are refreshed both when the chosen elevators change and when editing starts,
			// so the floor list always matches the current elevator choice.
			elevator.addValueListener(e -> updateFloorElevators.accept(elevator.getElevators()));
			elevator.addPropertyChangeListener("edit", (e) -> { //dynamically update available floors when user starts editing elevators for the call
					if ((Boolean)e.getNewValue()) updateFloorElevators.accept(elevator.getElevators());
				});

			// Two rows, each holding a label and an editor; "newline" starts the floor row, and
			// the floor box takes any extra width.
			setLayout(new MigLayout("al center center, insets 0, gap 6"));
			add(lblOverride(this, GotoElevators.PROP_ELEVATORS));
			add(elevator);
			add(lblOverride(this, GotoElevators.PROP_FLOOR), "newline");
			add(floor, "growx");
		}
	}
	
}
