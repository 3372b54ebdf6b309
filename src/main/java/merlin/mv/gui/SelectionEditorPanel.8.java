package merlin.mv.gui;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import javax.swing.JComponent;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CompElementActions.DefProp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.LookAt.TagLogic;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.Attractor.Awareness;
import merlin.data.egress.scripting.attractors.Attractor.InfluenceFrom;
import merlin.data.egress.scripting.attractors.IAttractorTime;
import merlin.data.tag.Tag;
import merlin.gui.APropEditPanel;
import merlin.gui.AttractorBehaviorChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.StrTagsField;
import merlin.gui.TagsEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.PopupValEditor;
import thunderheadeng.gui.value.PopupValEditor.Mode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/** Shows properties of currently selected items. */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    /**
     * Lifecycle: bind attaches to a selection and refreshes the display, update reacts to events
     * while bound, commit writes the GUI value back, and release ends use.
     */
    public interface IPropConnection extends IEventObserver {
        /** bind to new objects, update to display properties. */
        void bind(Collection<? extends IMerlinObj> objs);
        /** call when object is not being used anymore. */
        void release();
        /** commit GUI value to object properties. */
        void commit();
    }

    /**
     * Connects one property to one control. Subclasses supply how the value is read into the
     * control and how it is written to the objects.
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
            MerlinData md = MerlinApp.getApp().getData();
            // Updates are paused so that writing the property to every bound object counts as one
            // batch, then resumed. Clearing the modified flag afterwards marks the control as
            // matching the stored value.
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control, false);
        }

        @Override
        protected void initFromProp() {
            // The control is filled from the property inside runWhileLocked; overriding
            // implementations should keep their work within initFromProp(prop, objs, control) so
            // it stays under this guard.
            runWhileLocked(() -> {
                initFromProp(d_prop, d_data, d_control);
            });
        }

        /**
         * Writes the control's value to every object in objs.
         */
        public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT control);

        /**
         * Reads the property across objs and shows it in the control.
         */
        protected abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT control);
    }

    /**
     * The value class passed up is what ties each field type to its property type.
     */
    public static class UDPropConnection extends NumberPropConn<UnitDouble> {
        public UDPropConnection(CompElementActions.IObjectProp<IMerlinObj, UnitDouble> prop, guiUnitDoubleField control) {
            super(prop, control, UnitDouble.class);
        }
    }

    public static class DoublePropConn extends NumberPropConn<Double> {
        public DoublePropConn(CompElementActions.IObjectProp<IMerlinObj, Double> prop, guiDoubleField control) {
            super(prop, control, Double.class);
        }
    }

    public static class IntPropConn extends NumberPropConn<Integer> {
        public IntPropConn(CompElementActions.IObjectProp<IMerlinObj, Integer> prop, guiIntField control) {
            super(prop, control, Integer.class);
        }
    }

    /**
     * Edits the occupant group that a JoinOccGroup action joins.
     */
    private static class JoinOccGroupSect extends EditorPanel {
        private static final long serialVersionUID = 7643305048030384490L;

        public JoinOccGroupSect() {
            guiComboBox<OccGroupObj> groupChooser = new MerlinComboBox<OccGroupObj>(MerlinApp.getApp().getData(),
                    OccGroupObj.class);
            addConnection(new ComboPropConn<OccGroupObj, guiComboBox<OccGroupObj>>(
                    new DefProp<>(JoinOccGroup.PROP_GROUP), groupChooser));

            GridBagHelper gb = new GridBagHelper(this);
            WrappedComp<guiLabel> lbl = lblOverride(
                    this, Intl.intl("Group:"), Intl.intl("The group that the occupant will join."), JoinOccGroup.PROP_GROUP);
            gb.addRow(lbl, groupChooser, 1.0, 0);
        }
    }

    /**
     * Edits a tag change operation and its tags. Whether the tags may be empty follows from the
     * selected operations.
     */
    private static class ChangeTagsSect extends EditorPanel {
        private static final long serialVersionUID = 1;

        @SuppressWarnings("unchecked")
        public ChangeTagsSect(MerlinData md) {
            // A null operation is rendered as "<mixed>". Other operations get an HTML label built
            // from their name and description.
            guiComboBox<ChangeTags.Operation> opCombo = guiUtil.newCombo(op -> {
                return op == null
                        ? new Pair<>(Intl.intl("<mixed>"), null)
                        : guiUtil.encodeToHtmlLabel(op.name, op.description);
            }, ChangeTags.Operation.values());
            addConnection(new ComboPropConn<>(new DefProp<>(ChangeTags.OPERATION), opCombo));

            StrTagsField tagsEd = new StrTagsField();
            tagsEd.setRequestFocusOnFailedValidate(false);
            // Empty tags start out forbidden while null stays accepted; updateTagsFld may then
            // lift the empty rule depending on the selected operations.
            tagsEd.setEmptyAllowed(false);
            tagsEd.setNullAllowed(true);
            addConnection(new TagsPropConnection(ChangeTags.TAGS, tagsEd));

            // empty tags are allowed only if every defined operation accepts them
            Runnable updateTagsFld = () -> {
                // allMatch on an empty stream is true, so empty tags are allowed when no selected
                // object defines an operation locally or every defined one is null. A single
                // operation with tagsCanBeEmpty false is enough to forbid empty tags for the whole
                // selection.
                boolean emptyAllowed = CompElementActions.flattenToLocallyDefined(ChangeTags.OPERATION, getObjects()).stream()
                        .map(c -> c.get(ChangeTags.OPERATION)).filter(Objects::nonNull)
                        .allMatch(op -> op.tagsCanBeEmpty);
                tagsEd.setEmptyAllowed(emptyAllowed);
            };
            // The field is set once here so it is already correct before the first bind. The
            // connection below repeats the check on every bind and every update event, so changing
            // the operation re-validates the tags.
            updateTagsFld.run();
            // This connection holds no value of its own; it exists only to hook bind and update
            // events. That is why release and commit do nothing.
            addConnection(new IPropConnection() {
                @Override
                public void bind(Collection<? extends IMerlinObj> objs) {
                    updateTagsFld.run();
                }

                @Override
                public void update(Events events) {
                    updateTagsFld.run();
                }

                @Override
                public void release() {
                }

                @Override
                public void commit() {
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, ChangeTags.OPERATION), opCombo, 1.0);
            gb.addRow(lblOverride(this, ChangeTags.TAGS), tagsEd, 1.0);
        }
    }

    /**
     * Edits look-at tags with their matching logic and a distance preference.
     */
    private static class LookAtSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public LookAtSect() {
            // A null logic value is rendered as "<mixed>". Otherwise the label is built from the
            // name and description.
            guiComboBox<TagLogic> tagLogicCombo = guiUtil.newCombo(o -> {
                return (o != null
                        ? guiUtil.encodeToHtmlLabel(o.name, o.desc)
                        : new Pair<String, String>(Intl.intl("<mixed>"), null));
            }, TagLogic.values());
            StrTagsField tagsFld = new StrTagsField();
            tagsFld.setRequestFocusOnFailedValidate(false);
            tagsFld.setNullAllowed(true);
            addConnection(new TagsPropConnection(LookAt.PROP_TAGS, tagsFld));
            tagsFld.setColumns(10);

            guiComboBox<LookAt.DistancePref> distPrefCombo = guiUtil.newEnumCombo(LookAt.DistancePref.class);

            guiPanel tagsComponents = new guiPanel();
            GridBagHelper gb = new GridBagHelper(tagsComponents);
            // The tag logic combo and tags field share one row inside a nested panel, so a single
            // Tags label covers both.
            gb.addRow(tagLogicCombo, tagsFld, 1.0);

            GridBagHelper rowsGb = newHelper(this);
            rowsGb.addRow(lblOverride(this, LookAt.PROP_TAGS), tagsComponents, 1.0);
            rowsGb.addRow(lblOverride(this, LookAt.PROP_DIST_PREF), distPrefCombo, 1.0);

            addConnection(new ComboPropConn<TagLogic, guiComboBox<TagLogic>>(
                    new DefProp<>(LookAt.PROP_TAG_LOGIC), tagLogicCombo));
            addConnection(new ComboPropConn<LookAt.DistancePref, guiComboBox<LookAt.DistancePref>>(
                    new DefProp<>(LookAt.PROP_DIST_PREF), distPrefCombo));
        }
    }

    /**
     * Edits orientation and priority for occupant targets.
     */
    private static class OccTargetsSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public OccTargetsSect(MerlinData md) {
            WrappedComp<guiLabel> orientLbl = lblOverride(this, OccTarget.ORIENT);
            // Orientation is limited to -360 through 360 degrees.
            MerlinUDF orientFld = new MerlinUDF(7,
                    UnitDoubleVR.between(-360.0, 360.0, NonSI.DEGREE_ANGLE, true, true));
            addConnection(new UDPropConnection(new DefProp<UnitDouble>(OccTarget.ORIENT), orientFld));

            WrappedComp<guiLabel> priorityLbl = lblOverride(this, OccTarget.PRIORITY);
            guiDoubleField priorityFld = new guiDoubleField(0.0);
            addConnection(new DoublePropConn(new DefProp<Double>(OccTarget.PRIORITY), priorityFld));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(orientLbl, orientFld, 1.0);
            gb.addRow(priorityLbl, priorityFld, 1.0);
        }

        /**
         * The section is shown only when the property set holds all three properties. RADIUS is
         * part of the test even though this section has no field for it.
         */
        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(OccTarget.RADIUS) &&
                    props.contains(OccTarget.ORIENT) &&
                    props.contains(OccTarget.PRIORITY);
        }
    }

    /**
     * Edits which occupants an attractor allows, its reaction time and the remember-outside flag.
     */
    private static class AttractorGenSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        @SuppressWarnings({"unchecked", "rawtypes"})
        public AttractorGenSect(MerlinData md) {

            // ALLOWED OCCUPANTS
            Supplier<IValEditor<ObjsFilter<Tag>>> getEditor = () -> new ObjsFilterEditor<Tag>(
                    new ObjsFilterEditorComponents<>(null, Tag.class,
                            new TagsEditor(true)));
            IValEditor<ObjsFilter<Tag>> allowedOccTagsEd = new PopupValEditor(
                    Mode.HTML, ObjsFilter.class, Intl.intl("Allow Occupants with Tags"), getEditor,
                    (v) -> ((ObjsFilter<Tag>) v).format(30));
            addConnection(new ValEditorConn<>(
                    new DefProp(Attractor.OCC_TAG_FILTER),
                    allowedOccTagsEd));

            // USAGE TIME
            IValEditor<IAttractorTime> usageTime = IAttractorTime.newEditor(md, true);
            addConnection(new ValEditorConn<>(new DefProp<IAttractorTime>(Attractor.OCC_REACT_TIME), usageTime));
            WrappedComp<guiMultiStateCheckBox> rememberOutsideCb = checkBoxOverride(
                    this, Attractor.REMEMBER_OUTSIDE_AWARENESS, false);
            addConnection(new BoolPropConnection(
                    new DefProp<Boolean>(Attractor.REMEMBER_OUTSIDE_AWARENESS), rememberOutsideCb.comp));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.add(lblOverride(this, Attractor.OCC_TAG_FILTER));
            // The popup editor places its own components into the current row. The explicit
            // nextRow afterwards starts the next label on a fresh line.
            allowedOccTagsEd.add(gb);
            gb.nextRow();
            gb.add(lblOverride(this, Attractor.OCC_REACT_TIME));
            usageTime.add(gb);
            gb.nextRow();
            gb.addRow(rememberOutsideCb, 0);
        }

        /**
         * Only the reaction time and remember-outside properties are required. OCC_TAG_FILTER does
         * not take part in the test.
         */
        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Attractor.OCC_REACT_TIME) &&
                    props.contains(Attractor.REMEMBER_OUTSIDE_AWARENESS);
        }
    }

    /**
     * Edits the attractor's awareness mode along with the radius or rooms that mode uses.
     */
    private static class AttractorAwarenessSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        @SuppressWarnings({"unchecked", "rawtypes"})
        public AttractorAwarenessSect(MerlinData md) {

            // AWARENESS MODE
            guiComboBox<Awareness> awarenessCB = guiUtil.newCombo((awareness) -> {
                return awareness == null
                        ? new Pair<String, String>(Intl.intl("<mixed>"), null)
                                : new Pair<String, String>(guiUtil.encodeToHtmlLabel(awareness.name),
                                        guiUtil.encodeToHtmlLabel(awareness.desc));
            }, Awareness.values());
            addConnection(new ComboPropConn<Awareness, guiComboBox<Awareness>>(new DefProp<Awareness>(Attractor.AWARENESS), awarenessCB));

            // INFLUENCE RADIUS
            WrappedComp<guiLabel> radiusLbl = lblOverride(this, Attractor.INFLUENCE_RADIUS);
            // The influence radius must be above 0 metres.
            MerlinUDF radiusFld = new MerlinUDF(0, UnitDoubleVR.above(0.0, SI.METER, false));
            addConnection(new UDPropConnection(new DefProp<UnitDouble>(Attractor.INFLUENCE_RADIUS), radiusFld));
            // ROOMS
            WrappedComp<guiLabel> roomsLbl = lblOverride(this, Attractor.ROOMS);
            RoomChooser roomsChooser = new RoomChooser(md);
            addConnection(new SetPropConnection<>(Attractor.ROOMS, roomsChooser));

            // shows the radius or rooms editor depending on the awareness mode
            addConnection(new ASinglePropConnection<DefProp<Awareness>, guiComboBox<Awareness>>(new DefProp<Awareness>(Attractor.AWARENESS), awarenessCB) {
                @Override
                public void setProp(DefProp<Awareness> obj, Collection<? extends IMerlinObj> objectsCol, guiComboBox<Awareness> comp) {
                }
                @Override
                protected void initFromProp(DefProp<Awareness> prop, Collection<? extends IMerlinObj> objectsCol, guiComboBox<Awareness> comp) {
                    PropValue<Awareness> val = prop.get(MerlinApp.getApp().getData(), objectsCol);
                    // A mixed selection or missing value gives null here, which matches neither
                    // mode, so both the radius and rooms rows are hidden. The radius row shows
                    // only for LINE_OF_SIGHT and the rooms row only for ROOMS.
                    boolean radVisible = val.orElse(null) == Awareness.LINE_OF_SIGHT;
                    radiusLbl.setVisible(radVisible);
                    radiusFld.setVisible(radVisible);
                    boolean roomVisible = val.orElse(null) == Awareness.ROOMS;
                    roomsLbl.setVisible(roomVisible);
                    roomsChooser.setVisible(roomVisible);
                }
            });
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, Attractor.AWARENESS), awarenessCB, 1.0);
            gb.addRow(radiusLbl, radiusFld, 1.0);
            gb.addRow(roomsLbl, roomsChooser, 1.0);

            // Added last, so the awareness criteria editor lands below the awareness, radius and
            // rooms rows in the same grid.
            addValueEditor(this, md, gb, (IDisplayProp) Attractor.AWARENESS_CRITERIA, true);
        }

        /**
         * All three properties must be present, since the section edits the awareness mode and
         * toggles between the radius and rooms editors.
         */
        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Attractor.INFLUENCE_RADIUS) &&
                    props.contains(Attractor.AWARENESS) &&
                    props.contains(Attractor.ROOMS);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void addValueEditor(EditorPanel panel, MerlinData md, GridBagHelper gb, IDisplayProp<T> prop,
            boolean inline) {
        Optional<IValEditor<T>> editor = prop.newValueEditor(md, inline);
        // With assertions enabled, a property without a value editor fails here. With them
        // disabled, the method returns and no row or connection is added.
        assert editor.isPresent();
        if (!editor.isPresent()) {
            return;
        }
        // The connection is added before the editor is placed. nextRow is needed because neither
        // the label nor editor.add advances the row.
        panel.addConnection(new ValEditorConn<>(new DefProp(prop.asProp()), editor.get()));
        gb.add(lblOverride(panel, prop));
        editor.get().add(gb);
        gb.nextRow();
    }

    /**
     * Edits attractor influence, its source and whether occupant susceptibility is ignored.
     */
    private static class AttractorInfluenceSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public AttractorInfluenceSect(MerlinData md) {

            // INFLUENCE FROM
            guiComboBox<InfluenceFrom> influenceFromCB = guiUtil.newCombo((influenceFrom) -> {
                return influenceFrom == null
                        ? new Pair<String, String>(Intl.intl("<mixed>"), null)
                                : new Pair<String, String>(guiUtil.encodeToHtmlLabel(influenceFrom.name),
                                        guiUtil.encodeToHtmlLabel(influenceFrom.desc));
            }, InfluenceFrom.values());
            addConnection(new ComboPropConn<InfluenceFrom, guiComboBox<InfluenceFrom>>(
                    new DefProp<InfluenceFrom>(Attractor.ATTR_INFLUENCE_FROM), influenceFromCB));

            // INFLUENCE
            VariantButton<UnitDouble> influence = new VariantButton<>(Intl.intl("Influence"),
                    new UDVarEditor(ValueFields.udFld(100.0, DoubleVR.above(0.0, true),
                            NonSI.PERCENT, UnitSystem.getType(10, true))));
            addConnection(new VariantProp<>(new DefProp<>(Attractor.ATTR_INFLUENCE), influence));

            // IGNORE SUSCEPTIBILITY
            WrappedComp<guiMultiStateCheckBox> ignoreSusc = checkBoxOverride(this,
                    Attractor.IGNORE_OCC_SUSC, false);
            addConnection(new BoolPropConnection(new DefProp<Boolean>(Attractor.IGNORE_OCC_SUSC),
                    ignoreSusc.comp));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, Attractor.ATTR_INFLUENCE), influence, 1.0);
            gb.addRow(lblOverride(this, Attractor.ATTR_INFLUENCE_FROM), influenceFromCB);
            gb.addRow(ignoreSusc, 0);
        }

        /**
         * All three edited properties must be present for this section to apply.
         */
        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Attractor.ATTR_INFLUENCE) &&
                    props.contains(Attractor.ATTR_INFLUENCE_FROM) &&
                    props.contains(Attractor.IGNORE_OCC_SUSC);
        }
    }

    /**
     * Edits attractor behavior, rank and whether it requires completion.
     */
    private static class AttractorBehaviorSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public AttractorBehaviorSect(MerlinData md) {

            // BEHAVIOR
            MerlinComboBox<Behavior> behaviorChooser = new AttractorBehaviorChooser(md);
            addConnection(new ComboPropConn<Behavior, MerlinComboBox<Behavior>>(new DefProp<Behavior>(Attractor.BEHAVIOR), behaviorChooser));

            // RANK
            guiIntField rankFld = new guiIntField();
            addConnection(new IntPropConn(new DefProp<Integer>(Attractor.RANK), rankFld));

            // REQUIRES COMPLETION
            WrappedComp<guiMultiStateCheckBox> requiresCompletion = checkBoxOverride(this,
                    Attractor.REQUIRES_COMPLETION, false);
            addConnection(new BoolPropConnection(new DefProp<Boolean>(Attractor.REQUIRES_COMPLETION),
                    requiresCompletion.comp));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, Attractor.RANK), rankFld, 1.0);
            gb.addRow(lblOverride(this, Attractor.BEHAVIOR), behaviorChooser, 1.0);
            gb.addRow(requiresCompletion, 0);
        }

        /**
         * Behavior, completion and rank must all be present for this section to apply.
         */
        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Attractor.BEHAVIOR) &&
                    props.contains(Attractor.REQUIRES_COMPLETION) &&
                    props.contains(Attractor.RANK);
        }
    }
}
