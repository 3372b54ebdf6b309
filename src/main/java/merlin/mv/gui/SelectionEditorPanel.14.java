package merlin.mv.gui;
import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CreateElevator;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.gui.APropEditPanel;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.MerlinComboBox;
import merlin.gui.NewElevatorDlg;
import merlin.gui.PriorityChooser;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
    public static abstract class ASinglePropConnection<PropT, CompT extends JComponent> extends APropConnection<CompT>
    {
        private PropT d_prop;

        public ASinglePropConnection(PropT prop, CompT control) {
            this(prop, control, true);
        }

        public ASinglePropConnection(PropT prop, CompT control, boolean commitOnEnter) {
            super(control, commitOnEnter);
            d_prop = prop;
        }

        /**
         * The property is written between pauseUpdates and resumeUpdates. The control is marked
         * unmodified only after the write.
         */
        @Override protected void forceCommit() {
            MerlinData md = MerlinApp.getApp().getData();
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control, false);
        }

        /**
         * Loading runs inside runWhileLocked, and ComboPropConn ignores selection events while
         * isLocked() is true.
         */
        @Override protected void initFromProp() {
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }

        public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);
        protected abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);
    }

    private static class ProfileFilterConn extends ASinglePropConnection<
        TypedProp<CompRestrictions>, SetChooser<OccProfile>>
    {
        private final MerlinData md;
        private final Observer d_observer;

        public ProfileFilterConn(SetChooser<OccProfile> control, MerlinData md) {
            super(OccProfile.PROP_RESTRICTED_COMPONENTS, control);
            this.md = md;
            // Any change in the chooser commits at once. The observer is attached only between
            // bind and release.
            d_observer = (o,arg) -> runCommitOp("update");
        }

        @Override public void bind(Collection<? extends IMerlinObj> objs) {
            getControl().addObserver(d_observer);
            super.bind(objs);
        }
        @Override public void release() {
            super.release();
            getControl().removeObserver(d_observer);
        }

        @Override public void setProp(TypedProp<CompRestrictions> prop, Collection<? extends IMerlinObj> objs, SetChooser<OccProfile> comp) {
            Set<OccProfile> selectedProfiles = comp.getObjs();
            Set<OccProfile> unSelectedProfiles = comp.getUnselectedObjs();
            Undo.begin(Intl.intl("Edit Restricted Profiles"));
            // The undo entry covers this property on every profile, so one undo restores all
            // profiles touched below.
            Undo.insertUndoEntry_propRestore(md, md.profiles.flatten(OccProfile.class),
                    OccProfile.PROP_RESTRICTED_COMPONENTS);
            // Selected profiles accept the objects and unselected ones reject them. Only objects
            // whose class passes isAcceptableType are passed, so other objects leave the
            // restrictions unchanged.
            for (OccProfile prof : selectedProfiles) {
                CompRestrictions restrictedComps = prof.get(OccProfile.PROP_RESTRICTED_COMPONENTS);
                List<? extends IMerlinObj> acceptObjs = objs.stream().filter(obj ->
                    CompRestrictions.isAcceptableType(obj.getClass())).toList();
                restrictedComps = restrictedComps.accept(acceptObjs);
                prof.set(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
            }
            for (OccProfile prof : unSelectedProfiles) {
                CompRestrictions restrictedComps = prof.get(OccProfile.PROP_RESTRICTED_COMPONENTS);
                List<? extends IMerlinObj> rejectObjs = objs.stream().filter(obj ->
                    CompRestrictions.isAcceptableType(obj.getClass())).toList();
                restrictedComps = restrictedComps.reject(rejectObjs);
                prof.set(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
            }
            Undo.end(md);
        }
        /**
         * A profile shows as selected only when every object gives the same answer for it. The
         * first object seeds the set, and any later object that disagrees on any profile makes the
         * group mixed, so the chooser is cleared to null. Example: profile P accepts A but not B,
         * so selecting A and B clears it. No objects leaves nothing selected.
         */
        @Override public void initFromProp(TypedProp<CompRestrictions> prop, Collection<? extends IMerlinObj> objs,
                SetChooser<OccProfile> comp) {
            // this is really complicated because all objs combined (as a group) qualify for a single profile IF not
            // one but all of their restrictions match
            Set<OccProfile> selectedProfs = new LinkedHashSet<>();
            boolean firstObj = true;
            for (IMerlinObj obj : objs) {
                for (OccProfile prof : MerlinApp.getApp().getData().profiles.flatten(OccProfile.class)) {
                    CompRestrictions restrictedComps = prof.get(OccProfile.PROP_RESTRICTED_COMPONENTS);
                    if (firstObj && restrictedComps.isAccepted(obj)) selectedProfs.add(prof);
                    if (!firstObj && ((restrictedComps.isAccepted(obj) && !selectedProfs.contains(prof))
                            || (!restrictedComps.isAccepted(obj) && selectedProfs.contains(prof)))) {
                        comp.setObjs(null);
                        return;
                    }
                }
                firstObj = false;
            }
            comp.setObjs(selectedProfs);
        }
    }

    private static Set<Elevator> getElevators(Collection<? extends IMerlinObj> objs) {
        // The identity-based linked set keeps first-seen order and counts an elevator once, even
        // if it is reached both directly and through a composite.
        Set<Elevator> elevators = new LinkedIdentityHashSet();
        for (IMerlinObj obj : objs) {
            if (obj instanceof Elevator)
                elevators.add((Elevator)obj);
            else if (obj instanceof Composite)
                elevators.addAll(((Composite)obj).getDeepMembers(Elevator.class));
        }
        return elevators;
    }

    /** Combo box connection that enforces servable floor restrictions */
    private static class ElevatorFloorConn extends ComboPropConn<Floor, BasicFloorComboBox> {
        private final boolean isDischargeConn;
        private Component[] sameWidthComps; // extra components to enforce width equality

        public ElevatorFloorConn(CompElementActions.IObjectProp<IMerlinObj, Floor> prop, BasicFloorComboBox control,
                boolean isDischargeConn, Component... sameWidthComps) {
            super(prop, control);
            this.isDischargeConn = isDischargeConn;
            this.sameWidthComps = sameWidthComps;
        }

        @Override public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Floor> prop,
                Collection<? extends IMerlinObj> objs, BasicFloorComboBox comp) {
            // restrict floors based on servable floors of current elevators
            Set<Floor> allServableFloors = null;
            // The offered floors are the ones every selected elevator can serve. Example: {1,2,3}
            // and {2,3,4} give {2,3}. Composites add their nested elevators.
            for (Elevator elevator : getElevators(objs)) {
                Collection<Floor> serveFloors = elevator.getServableFloors();
                if (allServableFloors == null)
                    allServableFloors = new IdentityHashSet(serveFloors);
                else
                    allServableFloors.retainAll(serveFloors);
            }

            final Set<Floor> availFloors = allServableFloors;
            // Listeners are stripped so that changing the filter, which can change the selection,
            // is not taken as a user edit.
            IListenerStripper ls = guiUtil.stripListeners(comp);
            comp.setFilter(MerlinApp.getAppData(), Filters.accept(availFloors));
            ls.restore();

            // force other controls connected to this combo box to have the same width
            int cbWdith = comp.getPreferredSize().width;
            for (Component c : sameWidthComps) {
                Dimension d = c.getPreferredSize();
                c.setPreferredSize(new Dimension(cbWdith, d.height));
            }

            // The base class selects the stored value only after the new filter is in place.
            super.initFromProp(prop, objs, comp);
        }

        @Override public void setProp(CompElementActions.IObjectProp<IMerlinObj, Floor> prop,
                                      Collection<? extends IMerlinObj> objs, BasicFloorComboBox comp) {
            // A negative index means no floor is selected, so nothing is written.
            if (comp.getSelectedIndex() < 0)
                return; // don't apply if floor not defined
            if (!isDischargeConn) {
                super.setProp(prop, objs, comp);
                return;
            }

            // special case - we are changing the discharge floor AND the elevator uses the legacy DistModel timing
            // ask user if they want to update the timing model
            MerlinData md = MerlinApp.getApp().getData();
            // Only objects that hold the timing model locally and use DistModel are offered the
            // update. Answering Yes opens the timing dialog. No changes only the floor. Cancel,
            // closing the prompt, or leaving the dialog with any result but 1 reloads the combo
            // from the stored floor and writes nothing.
            List<IMerlinObj> newTimingModelObjs = CompElementActions.flattenToLocallyDefined(Elevator.PROP_TIMING_MODEL, objs)
                    .stream().filter(c -> c.get(Elevator.PROP_TIMING_MODEL) instanceof IElevatorTimingModel.DistModel)
                    .collect(Collectors.toList());
            IElevatorTimingModel newTimingModel = null;
            if (!newTimingModelObjs.isEmpty()) {
                try {
                    int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
                            "<html>"+String.format(Intl.intl(
                                    "%d selected elevators use a legacy timing model that might report incorrect<br>"+
                                    "floor pickup/discharge times if the discharge floor is changed. Would you like<br>"+
                                    "to update the timing models to work with any discharge floor?"
                            ), newTimingModelObjs.size()),
                            Intl.intl("Update Floor Timing Model?"), JOptionPane.YES_NO_CANCEL_OPTION);
                    if (option == JOptionPane.YES_OPTION) {
                        guiDialog timingDlg = new guiDialog(MerlinApp.getApp().getActiveFrame(),
                                Intl.intl("Elevator Timing"), 9);
                        NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl(objs, getSelectionOverrideCallback());
                        timingDlg.getDialogPane().add(timingPnl);

                        // set the timing panel to the last used timing model
                        timingPnl.load(CreateElevator.getLastTimingModel(md));
                        if (timingDlg.doModal() != 1)
                            throw new CancellationException();
                        newTimingModel = timingPnl.save();
                    }
                    else if (option != JOptionPane.NO_OPTION)
                        throw new CancellationException();
                }
                catch (CancellationException e) {
                    initFromProp(prop, objs, comp);
                    return;
                }
            }

            // The floor and any new timing model go into one undo step, and the reload happens
            // before it closes.
            Undo.begin(Intl.intl("Set Discharge Floor"));
            prop.set(md, objs, (Floor) comp.getSelectedItem());
            if (newTimingModel != null)
                new CompElementActions.DefProp<>(Elevator.PROP_TIMING_MODEL).set(md, newTimingModelObjs, newTimingModel);
            initFromProp(prop, objs, comp);
            Undo.end(md);
        }
    }

    private static class ElevatorPriorityTypeConn extends ASinglePropConnection<
            TypedProp<ElevatorType>, PriorityChooser<Floor>> {

        public ElevatorPriorityTypeConn(TypedProp<ElevatorType> prop, PriorityChooser<Floor> control) {
            super(prop, control);
        }

        /**
         * Neither method writes the elevator type. Both only enable the priority chooser, and only
         * when every object has type EVAC. A mixed or missing type disables it.
         */
        @Override public void setProp(TypedProp<ElevatorType> prop, Collection<? extends IMerlinObj> objs,
                PriorityChooser<Floor> comp) {
            PropValue<ElevatorType> type = CompositePropertyUtil.getValue(Elevator.PROP_TYPE, getObjs());
            comp.setApplicable(Objects.equals(type.orElse(null), ElevatorType.EVAC));
        }

        @Override public void initFromProp(TypedProp<ElevatorType> prop, Collection<? extends IMerlinObj> objs,
                PriorityChooser<Floor> comp) {
            PropValue<ElevatorType> type = CompositePropertyUtil.getValue(Elevator.PROP_TYPE, getObjs());
            comp.setApplicable(Objects.equals(type.orElse(null), ElevatorType.EVAC));
        }
    }

    private static class ElevatorPriorityConn extends ASinglePropConnection<
            TypedProp<List<Floor>>, PriorityChooser<Floor>> {

        public ElevatorPriorityConn(TypedProp<List<Floor>> prop, PriorityChooser<Floor> chooser) {
            super(prop, chooser);
            // Any change reported by the chooser's comm object starts a commit.
            getControl().getComm().addObserver(new Observer() {
                @Override public void update(Observable o, Object arg) {
                    onControlChanged();
                }
            });
        }

        @Override public void initFromProp(TypedProp<List<Floor>> prop, Collection<? extends IMerlinObj> objs,
                PriorityChooser<Floor> comp) {

            PropValue<Collection<Floor>> availFloorsObj = CompositePropertyUtil.getValue(Elevator.PROP_SERVABLE_FLOORS,
                    getObjs());
            // With no single servable-floor value across the objects, the filter falls back to an
            // empty set and accepts no floor.
            Collection<Floor> availFloors = availFloorsObj.asOption().orElse(Collections.emptySet());
            comp.setFilter(new Predicate<Floor>() {
                public boolean test(Floor o) { return availFloors.contains(o); }
            });

            PropValue<List<Floor>> priority = CompositePropertyUtil.getValue(prop, objs);
            PropValue<ElevatorType> type = CompositePropertyUtil.getValue(Elevator.PROP_TYPE, objs);
            // Mixed elevator types show no priority, and setProp then skips writing.
            if (type.isNonUniform())
                comp.setPriority(null);
            else
                comp.setPriority(priority.orElse(null));
            comp.setModified(false);
        }

        @Override public void setProp(TypedProp<List<Floor>> prop, Collection<? extends IMerlinObj> objs,
                PriorityChooser<Floor> comp) {
            List<Floor> floorPriority = comp.getPriority();
            if (floorPriority == null)
                return; // don't apply to non-uniform objs

            // keep the stored priority list minimal by stripping trailing floors that follow the last
            // step up in z-height
            int defaultIndex = 0; // default - just set to empty priority list
            // defaultIndex ends one past the last step up in working Z. Example: heights 10, 5,
            // 20, 15, 12 give defaultIndex 2, so only the first two floors are stored. A list that
            // never rises, such as 30, 20, 10, or one with fewer than two floors, is stored as
            // empty.
            for (int m = 0; m < floorPriority.size()-1; ++m) {
                Floor f1 = floorPriority.get(m);
                Floor f2 = floorPriority.get(m+1);
                if (f1.getWorkingZ().compareTo(f2.getWorkingZ()) < 0)
                    defaultIndex = m+1; // next floor is higher
            }
            if (defaultIndex == 0)
                floorPriority = Collections.emptyList();
            else if (defaultIndex < floorPriority.size()-1)
                floorPriority = floorPriority.subList(0, defaultIndex); // strip trailing floors

            setProp(prop, objs, floorPriority);
            // The chooser is reloaded so it shows the stored list, which may be shorter than what
            // the user arranged.
            initFromProp(prop, objs, comp); // reload chooser with stripped priority
        }
        /**
         * The old values are recorded first, so one undo restores every object's priority list.
         */
        public void setProp(TypedProp<List<Floor>> prop, Collection<? extends IMerlinObj> objs, List<Floor> val) {
            MerlinData md = MerlinApp.getApp().getData();
            Undo.begin(Intl.intl("Edit Floor Priority"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            CompositePropertyUtil.setValue(prop, val, objs);
            Undo.end(md);
        }
    }

    private static class OnewayComboBox extends guiComboBox<EgressDoorDir>
    {
        private static final long serialVersionUID = 7458733946367811681L;
        public OnewayComboBox() {
            // The array order sets the order of the entries in the list.
            super(new EgressDoorDir[] {
                EgressDoorDir.ALL,
                EgressDoorDir.EAST,
                EgressDoorDir.WEST,
                EgressDoorDir.NORTH,
                EgressDoorDir.SOUTH,
            });
            setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = -3213510783145668673L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus)
                {
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected,
                            cellHasFocus);
                    // Null renders as blank text. ALL, and any value not listed, shows
                    // "<disabled>".
                    String name = "";
                    if (value != null) {
                        switch ((EgressDoorDir)value) {
                        case EAST: name = Intl.intl("+X"); break;
                        case WEST: name = Intl.intl("-X"); break;
                        case NORTH: name = Intl.intl("+Y"); break;
                        case SOUTH: name = Intl.intl("-Y"); break;
                        default: name = Intl.intl("<disabled>"); break;
                        }
                    }
                    // The text is set after the default renderer runs, so it replaces the enum's
                    // own text.
                    setText(name);
                    return c;
                }
            });
        }
    }

    private static class OnewayProp extends CompElementActions.DefProp<EgressDoorDir> {
        public OnewayProp() {
            super(IEgressConnector.TRAVEL_DIR);
        }

        @Override
        public void set(MerlinData md, Collection<? extends IMerlinObj> objs, EgressDoorDir dir) {
            super.set(md, objs, dir);
            // Making the travel direction ALL resets every moving-walkway corridor among the
            // objects, including ones inside composites, to SpeedModifier.DEFAULT. The undo entry
            // covers only those corridors.
            if (dir == EgressDoorDir.ALL) {
                Collection<EgressCorridor> corridors = MerlinUtil.flatten(objs, EgressCorridor.class);
                List<EgressCorridor> escalators = new ArrayList<>();
                for (EgressCorridor corridor : corridors) {
                    SpeedModifier mod = corridor.getSpeedModifier();
                    if (mod.isMovingWalkway())
                        escalators.add(corridor);
                }
                if (!escalators.isEmpty()) {
                    SpeedModifier newMod = SpeedModifier.DEFAULT;
                    Undo.insertUndoEntry_propRestore(md, escalators, IEgressOccupiable.SPEED_MODIFIER);
                    CompositePropertyUtil.setValue(IEgressOccupiable.SPEED_MODIFIER, newMod, escalators);
                }
            }
        }
    }

    public static class ComboPropConn<T, ComboType extends guiComboBox<T>>
            extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, T>, ComboType>
    {
        private final String d_actionName;

        public ComboPropConn(CompElementActions.IObjectProp<IMerlinObj, T> prop, ComboType control) {
            this(Intl.intl("Set Property"), prop, control);
        }

        public ComboPropConn(String actionName,
                             CompElementActions.IObjectProp<IMerlinObj, T> prop, ComboType control) {
            super(prop, control);
            d_actionName = actionName;
            // The connection listens to its own combo. A MerlinComboBox also shares its update
            // lock, so loads through either side lock both.
            control.addItemListener(this);
            if (control instanceof MerlinComboBox)
                setUpdateLock(((MerlinComboBox)control).getUpdateLock());
        }

        @Override public void itemStateChanged(ItemEvent e) {
            // A change of selection also fires a DESELECTED event, so only SELECTED commits, once
            // per change. The commit is deferred with invokeLater so it runs after the combo has
            // finished handling the event.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (isLocked()) return;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        onControlChanged();
                    }
                });
            }
        }

        @Override public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, T> prop,
                                           Collection<? extends IMerlinObj> objs, ComboType comp) {
            // Listeners are stripped so that setting the selection is not read back as an edit. A
            // mixed value selects null.
            IListenerStripper ls = guiUtil.stripListeners(comp);
            PropValue<T> val = prop.get(MerlinApp.getApp().getData(), objs);
            comp.setSelectedItem(val.orElse(null));
            comp.setModified(false);
            ls.restore();
        }

        @Override public void setProp(CompElementActions.IObjectProp<IMerlinObj, T> prop,
                                      Collection<? extends IMerlinObj> objs, ComboType comp) {
            // An editable combo can commit a typed value with no list index. A non-editable one
            // with nothing selected writes nothing.
            if (!comp.isEditable() && comp.getSelectedIndex() < 0)
                return; // don't apply if nothing is selected (unless editable)
            setPropRecursive(d_actionName, prop, objs, comp.getSelectedItem());
            // The combo is reloaded so it shows the value actually stored.
            initFromProp(prop, objs, comp);
        }
    }
    //static group leader follower
    public static class FollowGroupLeaderPropConn extends BoolPropConnection {
        private CompElementActions.IObjectProp<IMerlinObj, EgressAgent> leaderProp;
        private MerlinData md;
        public FollowGroupLeaderPropConn(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
                CompElementActions.IObjectProp<IMerlinObj, EgressAgent> leaderProp, guiMultiStateCheckBox control, MerlinData md) {
            super(prop, control);
            this.leaderProp = leaderProp;
            this.md = md;
        }

        @Override public void setProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs,
                guiMultiStateCheckBox comp) {
            // In state 2 nothing is written.
            if (comp.getState() == 2) return;
            Boolean newval = (comp.isSelected() ? Boolean.TRUE : Boolean.FALSE);
            //if the "follow static group leader" checkbox is being unchecked
            if (!newval) {
                Undo.begin(Intl.intl("Set Follow Movement Group Leader"));
                setPropRecursive(Intl.intl("Set Movement Group Leader"), leaderProp, objs, null);
                super.setProp(prop, objs, comp);
                Undo.end(md);
            } else {
                super.setProp(prop, objs, comp);
            }
        }
    }
}
