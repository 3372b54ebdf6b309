package merlin.mv.gui;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.views.ResetSectionBoxOp;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
    
    
    /**
     * Binds exactly one property object to one Swing control. Subclasses supply how the control's
     * value is written to the selection and read back from it.
     */
    public abstract static class ASinglePropConnection<PropT, CompT extends JComponent> extends APropConnection<CompT> {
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
            // Data updates are paused while the property is written to the selection, then
            // resumed. After that the control is marked unmodified.
            MerlinData md = MerlinApp.getApp().getData();
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control, false);
        }
        
        @Override
        protected void initFromProp() {
            // Initialization runs inside runWhileLocked rather than directly.
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }
        
        public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);
        
        protected abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);
    }
    
    
    public static class UDPropConnection extends NumberPropConn<UnitDouble> {
        public UDPropConnection(CompElementActions.IObjectProp<IMerlinObj, UnitDouble> prop, guiUnitDoubleField control) {
            super(prop, control, UnitDouble.class);
        }
    }
    
    
    private static class AttractorWaitAtAttractorSect extends EditorPanel {

        private static final long serialVersionUID = 1L;
        
        private final MerlinData d_md;
        
        public AttractorWaitAtAttractorSect(MerlinData md) {
            d_md = md;
            CompactDistributedValPnl waitTimePnl = new CompactDistributedValPnl(Attractor.WAIT_TIME.getNameWithColon(), 1);
            addConnection(new CurveConn<>(Attractor.WAIT_TIME, waitTimePnl));
            WrappedComp<guiLabel> waitTimeLbl = lblOverride(this, Attractor.WAIT_TIME);
            // The radius field's valid range is bounded below by zero.
            MerlinUDF radiusFld = new MerlinUDF(0, DoubleVR.above(0.0, false));
            addConnection(new UDPropConnection(new CompElementActions.DefProp(Attractor.WAIT_RADIUS), radiusFld));
            WrappedComp<guiLabel> radiusLbl = lblOverride(this, Attractor.WAIT_RADIUS);
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(radiusLbl, radiusFld, 1.0);
            gb.addRow(waitTimeLbl, waitTimePnl, 1.0);
        }
        
        /**
         * The section applies only when the selection carries both the wait time and the wait
         * radius.
         */
        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Attractor.WAIT_TIME) &&
                    props.contains(Attractor.WAIT_RADIUS);
        }
        
        /**
         * Visibility is recomputed on every bind and update, so it follows behavior changes made
         * elsewhere.
         */
        private void updateState(Collection<? extends IMerlinObj> objs) {
            PropValue<Behavior> val = (new CompElementActions.DefProp<>(Attractor.BEHAVIOR)).get(d_md, objs);
            // A mixed or absent behavior yields null, which hides the section. It is shown only
            // when every selected object waits at its attractor.
            setVisible(val.orElse(null) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        }
        
        @Override
        public void bind(Collection<? extends IMerlinObj> objs) {
            super.bind(objs);
            updateState(objs);
            
        }
        
        @Override
        public void update(Events events) {
            super.update(events);
            updateState(getObjects());
        }
        
        
    }
    
    
    private static class ChangeBehaviorSect extends EditorPanel {
        
        private static final long serialVersionUID = 6525339523451997905L;
        
        public ChangeBehaviorSect(MerlinData md) {
            DistributionEditor<Behavior> behaviorDistEd = new DistributionEditor<>(md,
                    Intl.intl("Behaviors"), md.behaviors, Behavior.class, null,
                    (MerlinData data) -> Set.of(data.behaviors.NO_CHANGE));
            addConnection(new DistributionConn<>(new CompElementActions.DefProp(ChangeBehavior.PROP_BEHAVIOR_DIST),
                    behaviorDistEd, Intl.intl("Set Behavior Distribution")));
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(lblOverride(this, ChangeBehavior.PROP_BEHAVIOR_DIST), behaviorDistEd);
        }
    }
    
    
    private static class ChangeProfileSect extends EditorPanel {
        
        private static final long serialVersionUID = 2981898247839210467L;
        
        public ChangeProfileSect(MerlinData md) {
            DistributionEditor<OccProfile> profileDistEd = new DistributionEditor<>(md,
                    Intl.intl("Profiles"), md.profiles, OccProfile.class, null,
                    (MerlinData data) -> Set.of(data.profiles.NO_CHANGE));
            addConnection(new DistributionConn<>(new CompElementActions.DefProp(ChangeProfile.PROP_PROFILE_DIST),
                    profileDistEd, Intl.intl("Set Profile Distribution")));
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(lblOverride(this, ChangeProfile.PROP_PROFILE_DIST), profileDistEd);
        }
    }
    
    private static class ChangeProfilePropSect extends EditorPanel {

        private static final long serialVersionUID = 1L;
        
        private final MerlinData d_md;
        private final guiComboBox<Object> d_combo;
        private ValueConnection<?> d_valueConn;
        
        public ChangeProfilePropSect(MerlinData md) {
            d_md = md;
            d_combo = NewChangeProfilePropPnl.createPropCombo(true);
            d_combo.setEnabled(false);
            // The property choice is display-only here. Its combo is disabled and set is a no-op,
            // and the value itself is edited through ValueConnection.
            CompElementActions.IObjectProp<IMerlinObj, Object> propProp = new CompElementActions.IObjectProp<>() {
                @Override
                public PropValue<Object> get(MerlinData md, Collection<? extends IMerlinObj> sel) {
                    return CompositePropertyUtil.getValue((TypedProp<IProfileProp<?,?>>)ChangeProfileProp.PROFILE_PROP, sel).map((IProfileProp<?,?> val) -> val);
                }
                @Override
                public void set(MerlinData md, Collection<? extends IMerlinObj> sel, Object newVal) {
                    // Read-only: setting is ignored
                }
                @Override
                public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> sel) {
                    return sel;
                }
            };
            addConnection(new ComboPropConn<>(propProp, d_combo));
        }
        
        @Override
        public void bind(Collection<? extends IMerlinObj> objs) {
            super.bind(objs);
            updateCompsLater();
        }
        
        
        
        /**
         * The value connection is dropped on release, so the next bind starts without one until
         * updateComps creates it.
         */
        @Override
        public void release() {
            super.release();
            if (d_valueConn != null) {
                removeConnection(d_valueConn);
                d_valueConn = null;
            }
        }
        
        @Override
        public void update(Events events) {
            super.update(events);
            IEventRecord<ChangeProfileProp<?>> cppEvents = events.getEvents(theUtil.makeGeneric(ChangeProfileProp.class));
            // The section is rebuilt only when a bound object's PROFILE_PROP changed. Edits to
            // other properties keep the current editor and its connection.
            if (cppEvents.isModified() && getObjects().stream().anyMatch((IMerlinObj obj) -> events.isChanged(obj, ChangeProfileProp.PROFILE_PROP))) {
                updateCompsLater();
            }
        }
        
        /**
         * This is deferred to the Swing event queue, so the rebuild runs after the current bind or
         * update returns. It reads getObjects() when it runs, not when it is scheduled.
         */
        private void updateCompsLater() {
            SwingUtilities.invokeLater(() -> updateComps(getObjects()));
        }
        
        
        /**
         * The old value connection is released and removed first, because its editor belongs to
         * the previous property and may take a different value type. The whole section layout is
         * then rebuilt around the new editor.
         */
        private void updateComps(Collection<? extends IMerlinObj> objs) {
            if (d_valueConn != null) {
                d_valueConn.release();
                removeConnection(d_valueConn);
                d_valueConn = null;
            }
            PropValue<IProfileProp<?, ?>> profileProp = CompositePropertyUtil.getValue((TypedProp<IProfileProp<?, ?>>)ChangeProfileProp.PROFILE_PROP, objs);
            if (profileProp.isPresent()) {
                d_valueConn = new ValueConnection<>(d_md, (IProfileProp) profileProp.get());
            }
            removeAll();
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, ChangeProfileProp.PROFILE_PROP), d_combo, 0, 1.0);
            String lbl = Intl.intl("Property Value:");
            if (d_valueConn == null) {
                gb.add(lbl, Intl.intl("<mixed property types>"), 0, 1.0);
            } else {
                gb.add(lblOverride(this, lbl, null, profileProp.get().asProp()));
                d_valueConn.valEditor.add(gb);
            }
            gb.nextRow();
            validate();
            // The value connection is added and bound only after its editor's components are
            // placed in the layout and validated.
            if (d_valueConn != null) {
                addConnection(d_valueConn);
                d_valueConn.bind(objs);
            }
        }
        
        
        private class ValueConnection<ValT> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, ValT>, guiPanel> {
            private final IValEditor<ValT> valEditor;
            /**
             * Commits are run only while the bound data is not empty.
             */
            private final PropertyChangeListener commitListener = (var e) ->
                    runCommitOp(getClass(), "propertyChange", !isDataEmpty(), getUpdateLock(), (MerlinApp app, MerlinData lambdaLocalData) -> {
                        forceCommit();
                    });
            private final IProfileProp<?, ValT> d_prop;

            public ValueConnection(MerlinData md, IProfileProp<?, ValT> prop) {
                super(new CompElementActions.DefProp(prop.asProp()), ChangeProfilePropSect.this);
                d_prop = prop;
                valEditor = (IValEditor<ValT>)prop.newValueEditor(md, false).get();
            }
            
            @Override
            public void bind(Collection<? extends IMerlinObj> objs) {
                super.bind(objs);
                if (valEditor != null) {
                    valEditor.addValueListener(commitListener);
                }
            }
            
            @Override
            public void release() {
                if (valEditor != null) {
                    valEditor.removeValueListener(commitListener);
                }
                super.release();
            }

            @Override
            public void setProp(CompElementActions.IObjectProp<IMerlinObj, ValT> prop, Collection<? extends IMerlinObj> objs, guiPanel comp) {
                assert valEditor != null;
                // If the editor commits null, the result is an empty Optional rather than a
                // wrapped null.
                Function<MerlinData, Optional<Nullable<ValT>>> computeValue = (MerlinData lambdaLocalData) -> {
                    ValT val = (ValT) valEditor.commit(lambdaLocalData);
                    if (val == null) {
                        return Optional.empty();
                    }
                    return Optional.of(Nullable.of(val));
                };
                setComputedPropRecursive(Intl.intl("Set Value"), (new CompElementActions.DefProp(d_prop.asProp())),
                        objs, computeValue);
                // The section's modified flag is cleared after the value is written, matching what
                // initFromProp does after a load.
                ChangeProfilePropSect.this.setModified(false);
            }
            @Override
            public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, ValT> prop, Collection<? extends IMerlinObj> objs, guiPanel comp) {
                // The connection is tied to the single IProfileProp it was built for. If the
                // selection now holds a different one, the connection is stale, and it returns
                // without touching the editor.
                if (CompositePropertyUtil.getValue((TypedProp<IProfileProp<?, ?>>)ChangeProfileProp.PROFILE_PROP, objs).orElse(null) != d_prop) {
                    assert false :
                            String.format(
                                    "Trying to initialize a %s value connection for the wrong property. This probably indicates we're not disconnecting at the appropriate times.",
                                    ChangeProfileProp.class.getSimpleName());
                    return;
                }
                PropValue<ValT> propVal = CompositePropertyUtil.getValue((TypedProp) d_prop, objs);
                ValT val = null;
                // Class.isInstance is false for null, so a missing or mixed value also lands here.
                // The editor is then set to null and not left at its previous value.
                if (!d_prop.asProp().type.isInstance(propVal.orElse(null))) {
                    // The stored value doesn't match the property's type
                    assert false;
                } else {
                    val = d_prop.asProp().type.cast(propVal.orElse(null));
                }
                // The commit listener is detached while the editor is filled from the data, so
                // loading a value never commits it back as a new "Set Value" edit. It is
                // reattached only after the modified flag is cleared.
                valEditor.removeValueListener(commitListener);
                valEditor.setValue(val);
                ChangeProfilePropSect.this.setModified(false);
                valEditor.addValueListener(commitListener);
            }
            
        }
    }
    
    
    private static class RevertProfilePropSect extends EditorPanel {

        private static final long serialVersionUID = 1L;
        
        public RevertProfilePropSect() {
            guiComboBox<Object> combo = NewRevertProfilePropPnl.createPropCombo(true);
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, RevertProfileProp.PROFILE_PROP), combo, 1.0);
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(RevertProfileProp.PROFILE_PROP), combo));
        }
        
    }
    
    
    private static class CreateAttractorSect extends EditorPanel {

        private static final long serialVersionUID = 1L;
        
        public CreateAttractorSect(MerlinData md) {
            WrappedComp<guiLabel> attractorsLbl = lblOverride(this, CreateAttractor.PROP_ATTRACTORS);
            SetChooser<Attractor> attractorChooser = SetChooser.fromRoot(md, Intl.intl("Triggers"), "", 0,
                    md.attractorTemplates, Attractor.class, Attractor::isTemplate);
            addConnection(new SetPropConnection<>(CreateAttractor.PROP_ATTRACTORS, attractorChooser));
            
            WrappedComp<guiLabel> locationLbl = lblOverride(this, CreateAttractor.PROP_LOCATION);
            guiComboBox<CreateAttractor.LocationMode> locationCombo = guiUtil.newCombo(
                    (CreateAttractor.LocationMode location) -> location == null ?
                            new Pair<>(Intl.intl("<mixed>"), null) :
                            new Pair<>(location.name, location.desc),
                    CreateAttractor.LocationMode.values());
            addConnection(new ComboPropConn<CreateAttractor.LocationMode, guiComboBox<CreateAttractor.LocationMode>>(new CompElementActions.DefProp(CreateAttractor.PROP_LOCATION),
                    locationCombo) {
                private final CompElementActions.IObjectProp<IMerlinObj, Point3d> d_fixedLocationProp =
                        new CompElementActions.DefProp<>(CreateAttractor.PROP_FIXED_LOCATION);
                @Override
                public void setProp(CompElementActions.IObjectProp<IMerlinObj, CreateAttractor.LocationMode> prop,
                        Collection<? extends IMerlinObj> objs, guiComboBox<CreateAttractor.LocationMode> comp) {
                    // With a non-editable combo showing no selection, such as a mixed value,
                    // nothing is written and no undo step is opened.
                    if (!comp.isEditable() && comp.getSelectedIndex() < 0) {
                        return;
                    }
                    CompElementActions.IObjectProp<IMerlinObj, CreateAttractor.LocationMode> locationModeProp = prop;
                    Undo.begin(Intl.intl("Set Property"));
                    MerlinData md = MerlinApp.getApp().getData();
                    // Switching to a fixed location records an undo entry for PROP_FIXED_LOCATION
                    // first. Any object without a location then gets a zero Point3d, so the mode
                    // always has a point to use. The begin/end pair makes the location and mode
                    // changes one undo step.
                    if (comp.getSelectedItem() == CreateAttractor.LocationMode.FIXED_LOCATION) {
                        List<IMerlinObj> modObjs =
                                CompElementActions.flattenToLocallyDefined(CreateAttractor.PROP_FIXED_LOCATION, objs);
                        Undo.insertUndoEntry_propRestore(md, modObjs, CreateAttractor.PROP_FIXED_LOCATION);
                        for (IMerlinObj obj : modObjs) {
                            if (obj.get(CreateAttractor.PROP_FIXED_LOCATION) == null) {
                                obj.set(CreateAttractor.PROP_FIXED_LOCATION, new Point3d());
                            }
                        }
                    } else {
                        // Every other mode clears the fixed location on all selected objects.
                        d_fixedLocationProp.set(md, objs, null);
                    }
                    locationModeProp.set(md, objs, (CreateAttractor.LocationMode) comp.getSelectedItem());
                    Undo.end(MerlinApp.getApp().getData());
                    // The combo is reloaded from the data after the commit.
                    initFromProp(prop, objs, comp);
                }
            });
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(attractorsLbl, attractorChooser);
            gb.addRow(locationLbl, locationCombo);
        }
    }
    
    private static class DestroyAttractorSect extends EditorPanel {

        private static final long serialVersionUID = 1L;
        
        public DestroyAttractorSect(MerlinData md) {
            WrappedComp<guiLabel> attractorsLbl = lblOverride(this, DestroyAttractor.PROP_ATTRACTORS);
            SetChooser<Attractor> attractorChooser = SetChooser.fromRoot(md, Intl.intl("Triggers"), "", 0,
                    md.attractorTemplates, Attractor.class, Attractor::isTemplate);
            addConnection(new SetPropConnection<>(DestroyAttractor.PROP_ATTRACTORS, attractorChooser));
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(attractorsLbl, attractorChooser);
        }
    }
    
    private static class SectionBoxPanel extends EditorPanel {
        
        private static final long serialVersionUID = 1L;
        
        public SectionBoxPanel(MerlinData md) {
            AABoxBoundsPnl boundsPnl = new AABoxBoundsPnl();
            JButton resetBtn = new JButton(Intl.intl("Reset to Model..."));
            // Resetting the section box runs as a ResetSectionBoxOp through UIHook instead of
            // editing the bounds fields directly.
            resetBtn.addActionListener((var e) -> {
                AMerlinOp op = new ResetSectionBoxOp();
                UIHook.run(this, "SelectionEditorPanel.SectionBoxPanel.resetSectionBoxOp", op, 0);
            });
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.rowSpace = 1;
            gbh.add(boundsPnl);
            // The bounds panel builds its own connections, and they are registered with this
            // section.
            addConnections(boundsPnl.generateConnections());
            gbh.add(resetBtn);
        }
    }
    
    
    private static String format(IEgressFlowrate value, guiUnitDoubleField flowFld) {
        // A null flowrate shows as an empty string, and an infinite maximum shows as
        // "<unlimited>".
        if (value == null) {
            return "";
        }
        if (value instanceof IEgressFlowrate.FromDensity) {
            return Intl.intl("<from density>");
        }
        // Any flowrate that is neither null nor FromDensity is assumed to be Limited. Another
        // implementation would fail this cast.
        IEgressFlowrate.Limited limited = (IEgressFlowrate.Limited) value;
        if (Double.isInfinite(limited.maxVal.getValueNoUnit())) {
            return Intl.intl("<unlimited>");
        }
        // Use the field to format the value in its display units
        flowFld.setValue(limited.maxVal);
        return flowFld.getText();
    }
    
    
    /**
     * Maps a connector's FLOWRATE to a Boolean override flag, which is true whenever a flowrate is
     * set. Setting false or null clears the flowrate. Setting true keeps an existing flowrate, or
     * else derives a default from the door width.
     */
    private static class FlowrateOverrideProp
            extends CompElementActions.MappedProp<IMerlinObj, Boolean, IEgressFlowrate> {
        public FlowrateOverrideProp() {
            super(new CompElementActions.DefProp<>(IEgressConnector.FLOWRATE), (obj, flowrate) -> flowrate != null,
                    (obj, enabled) -> enabled != null ? getNewFlowrate(obj, enabled.booleanValue()) : null);
        }
        
        /**
         * If this is called with false, it returns null even when a flowrate exists.
         */
        private static IEgressFlowrate getNewFlowrate(IMerlinObj obj, boolean newVal) {
            if (!newVal) {
                return null;
            }
            IEgressFlowrate currFlowrate = (IEgressFlowrate) obj.getWithDetails(IEgressConnector.FLOWRATE).orElse(null);
            if (currFlowrate != null) {
                return currFlowrate;
            }
            MerlinData md = MerlinApp.getAppData();
            assert md != null;
            UnitDouble doorWidth = getDoorWidth(obj);
            IEgressFlowrate flowrate = DoorUtil.getFlowrate(md.simParams, doorWidth);
            // A FromDensity default is replaced by a Limited flowrate built from a fixed specific
            // flowrate of 1.32, the door boundary layer and the door width. This gives the
            // override a concrete maximum to edit.
            if (flowrate instanceof IEgressFlowrate.FromDensity) {
                // A density-based default can't be overridden directly, so start from a fixed specific flowrate
                UnitDouble sflowrate = SIUS.newud(1.32, 12);
                return new IEgressFlowrate.Limited(DoorUtil.getFlowrate(sflowrate,
                        md.simParams.get(SimParams.DOOR_BOUNDARY_LAYER), doorWidth));
            }
            return flowrate;
        }
    }
    
}
