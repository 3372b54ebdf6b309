package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Delete;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.FloorSort;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.NodeComboBox;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.VariantButton;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.IVariant;

/**
 * Contains the editing GUIs that deal with the currently selected object(s).
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    /**
     * Connection between a single property and a single control.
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
            // Updates are paused while the value is written to every bound object and resumed
            // afterwards. The control is then marked unmodified so the same edit is not committed
            // again.
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control, false);
        }

        @Override
        protected void initFromProp() {
            // Setting the control's value fires the same listeners as a user edit, so loading is
            // done inside runWhileLocked.
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }

        public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT control);

        protected abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT control);
    }

    /**
     * Connects an IValEditor to an object property and rechecks the control on every data event.
     */
    public static class ValEditorConn<T, CompT extends JComponent> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj,T>, JComponent> implements Observer {
        private final IValEditor<T> d_editor;

        public ValEditorConn(CompElementActions.IObjectProp<IMerlinObj,T> prop, IValEditor<T> editor) {
            this(prop, editor, true);
        }

        public ValEditorConn(CompElementActions.IObjectProp<IMerlinObj,T> prop, IValEditor<T> editor, boolean overrideEnter) {
            super(prop, editor.getComponent(), overrideEnter);
            d_editor = editor;
            // Any value change in the editor goes through onControlChanged, the same path as a
            // data event.
            d_editor.addValueListener(e -> onControlChanged());
            // re-check the control whenever the data changes
            MerlinApp.getApp().getData().getEvents().addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            onControlChanged();
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
            PropValue<T> obj = prop.get(MerlinApp.getApp().getData(), objs);
            Class<T> type = getType();
            // values of another type (e.g. mixed values) show as empty
            setEditorValue(type.isInstance(obj.orElse(null)) ? type.cast(obj.orElse(null)) : null);
            if (comp instanceof Modifiable)
                ((Modifiable)comp).setModified(false);
        }

        protected void setEditorValue(T value) {
            d_editor.setValue(value);
        }

        protected Class<T> getType() {
            return d_editor.getType();
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
            SelectionEditorPanel.setComputedPropRecursive(Intl.intl("Edit Property"), prop, objs, md -> {
                // A null commit becomes an empty Optional, never a Nullable holding null.
                T val = (T)d_editor.commit(md);
                if (val == null)
                    return Optional.empty();
                return Optional.of(Nullable.of(val));
            });
        }
    }

    private static void addCorridorDoorState(EditorPanel pnl, GridBagHelper gb) {
        VariantButton<EgressDoorDir> stateBtn = new VariantButton<>(Intl.intl("Door State"),
            new DiscreteVarEditor<>(EgressDoorDir.ALL, Intl.intl("Open"), EgressDoorDir.NONE, Intl.intl("Closed")));
        pnl.addConnection(new VariantProp<>(new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn));
        gb.addRow(lblOverride(pnl, IEgressConnector.STATE), stateBtn, 1.0, 0);
    }

    private static void addConnectorState(EditorPanel pnl, GridBagHelper gb) {
        VariantButton<EgressDoorDir> stateBtn = new VariantButton<>(Intl.intl("Door State"),
            new DiscreteVarEditor<>(EgressDoorDir.getMap(Predicates.alwaysTrue())));
        pnl.addConnection(new VariantProp<>(new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn));
        gb.addRow(lblOverride(pnl, IEgressConnector.STATE), stateBtn, 1.0, 0);
    }

    private static class BlockageSect extends EditorPanel {
        private static final long serialVersionUID = -5590512196812592313L;

        public BlockageSect() {
            guiPanel p = new guiPanel(new GridBagLayout());
            GridBagHelper gb = new GridBagHelper(p);
            gb.rowSpace = 1;
            SelectionEditorPanel.addSpeedModifier(this, gb);

            WrappedComp<guiMultiStateCheckBox> preventOccBox = SelectionEditorPanel.checkBoxOverride(this, EgressBlockage.PREVENT_OCC_PLACEMENT, false);
            addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(EgressBlockage.PREVENT_OCC_PLACEMENT), preventOccBox.comp));
            gb.addRow(preventOccBox, 0);

            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);
        }
    }

    private static class BlockageVisSect extends EditorPanel {
        private static final long serialVersionUID = -1690783360723324239L;
        private final Runnable d_updateControls;

        public BlockageVisSect() {
            guiComboBox<EgressBlockage.DisplayType> displayType = guiUtil.newCombo(
                type -> type == null ? new Pair<>(Intl.intl("<mixed>"), "") : new Pair<>(type.name, type.desc),
                EgressBlockage.DisplayType.values());
            // Undo for the display type restores the objects on which the property is locally
            // defined.
            CompElementActions.DefProp<EgressBlockage.DisplayType> dtProp = SelectionEditorPanel.newRestoreProp(EgressBlockage.DISPLAY_TYPE);
            addConnection(new ComboPropConn<>(dtProp, displayType));

            WrappedComp<guiLabel> importLbl = SelectionEditorPanel.lblOverride(this, EgressBlockage.CAD_GEOM);
            JButton pickImportBtn = new JButton(Intl.intl("Pick"));
            pickImportBtn.setToolTipText(Intl.intl("Picks the imported geometry from the scene."));
            pickImportBtn.addActionListener(e -> pickImportGeom());

            WrappedComp<guiMultiStateCheckBox> linkSearchGeom = SelectionEditorPanel.checkBoxOverride(this, EgressBlockage.LINK_CAD_GEOM_TO_SEARCH, false);
            addConnection(new BoolPropConnection(SelectionEditorPanel.newRestoreProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH), linkSearchGeom.comp));

            GridBagHelper gb = new GridBagHelper(this); {
                gb.rowSpace = 1;
                gb.addRow(SelectionEditorPanel.lblOverride(this, EgressBlockage.DISPLAY_TYPE), displayType);
                gb.addRow(importLbl, pickImportBtn, 1.0);
                gb.addRow(linkSearchGeom, 0);
                gb.addRow();
            }

            // the imported geometry controls only apply to the imported display type
            d_updateControls = () -> {
                PropValue<EgressBlockage.DisplayType> val = dtProp.get(MerlinApp.getApp().getData(), getObjects());
                // A mixed selection gives null, which hides the imported geometry controls.
                boolean imported = val.orElse(null) == EgressBlockage.DisplayType.CAD_GEOM;
                linkSearchGeom.setVisible(imported);
                importLbl.setVisible(imported);
                pickImportBtn.setVisible(imported);
            };
        }

        @Override
        public void update(Events events) {
            // Control visibility is re-evaluated on every event, after the base panel has
            // refreshed.
            super.update(events);
            d_updateControls.run();
        }

        public void pickImportGeom() {
            ModelView mv = MerlinApp.getApp().getModelView();
            if (mv == null)
                return;
            // The list is taken when picking starts, so the targets stay fixed even if the
            // selection changes before a point is picked.
            List<EgressBlockage> blockages = new ArrayList<>(MerlinUtil.flatten(getObjects(), EgressBlockage.class));
            mv.startChoosingPoints(new IPointPickListener() {
                @Override
                public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
                    // Only hits on ImportedGeom are offered, and pointPicked also ignores any
                    // other source.
                    return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(new Class[]{ImportedGeom.class}));
                }

                @Override
                public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
                    if (!(source instanceof ImportedGeom ig))
                        return;
                    MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                        try {
                            List<Pair<EgressBlockage, DisplayGeom>> newBlkgGeoms = new ArrayList<>();
                            // A no-op until the user agrees to delete the source, so the later
                            // call is always safe to make.
                            Runnable deleteSource = () -> {};
                            boolean moveToObjs = false;
                            boolean overwriteExisting = false;
                            // Counts only obstacles that display imported geometry and whose
                            // geometry is not empty.
                            Predicate<EgressBlockage> testHasCadGeom = o -> o.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM
                                && !o.get(EgressBlockage.CAD_GEOM).node.isGeomEmpty(false);
                            // anything but yes or no cancels the operation
                            IntPredicate testYesNoResult = option1 -> option1 == JOptionPane.YES_OPTION || option1 == JOptionPane.NO_OPTION;

                            // The overwrite question is asked only if some obstacle already shows
                            // imported geometry.
                            if (blockages.stream().anyMatch(testHasCadGeom)) {
                                int option = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                    Intl.intl("Do you want to overwrite the existing imported geometry in the selected obstacles?"),
                                    Intl.intl("Overwrite Existing Imported Geometry?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                                if (!testYesNoResult.test(option))
                                    return;
                                overwriteExisting = option == JOptionPane.YES_OPTION;
                                // nothing left to change if every obstacle already has imported geometry
                                if (!overwriteExisting && theUtil.filter(blockages, testHasCadGeom).isExclusive())
                                    return;
                            }

                            // falls back to the set search geometry when the current one has no valid bounds
                            Function<EgressBlockage, AABox> getUsefulSearchBounds = blkg1 -> {
                                AABox bounds = blkg1.getSearchGeom().getBoundingBox(new AABox());
                                if (bounds.isValid())
                                    return bounds;
                                if (blkg1.getSetSearchGeom() != blkg1.getSearchGeom())
                                    bounds = blkg1.getSetSearchGeom().getBoundingBox(new AABox());
                                return bounds;
                            };
                            Predicate<EgressBlockage> testHasValidSearchGeom = o -> getUsefulSearchBounds.apply(o).isValid();

                            // The move question is asked only if at least one obstacle has usable
                            // search bounds. Otherwise moveToObjs stays false and nothing is
                            // translated.
                            if (blockages.stream().anyMatch(testHasValidSearchGeom)) {
                                int option = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                    Intl.intl("Would you like to move the imported geometry to the selected obstacle's location?"),
                                    Intl.intl("Move Imported Geometry?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                                if (!testYesNoResult.test(option))
                                    return;
                                moveToObjs = option == JOptionPane.YES_OPTION;
                            }

                            // The delete question is always asked, and a cancel here still aborts
                            // everything.
                            int deleteOption = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                String.format(Intl.intl("Do you want to delete the source object, \"%s\"?"), ig.getName()),
                                Intl.intl("Delete Imported Object?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                            if (!testYesNoResult.test(deleteOption))
                                return;
                            boolean delSource = deleteOption == JOptionPane.YES_OPTION;
                            if (delSource) {
                                Pair<Deletion.DelStatus, Runnable> delResult = Delete.startUiDelete(app, md, Collections.singleton(ig), false);
                                if (delResult.v1 == Deletion.DelStatus.CANCELLED)
                                    return;
                                // The deletion is only prepared here. Its runnable is kept and run
                                // later under the write lock, after the new geometry is in place.
                                // A cancelled delete dialog aborts the whole operation.
                                deleteSource = delResult.v2;
                            }

                            // reference point of the imported geometry: bottom center of its bounds
                            AABox igBounds = moveToObjs ? ig.getBounds() : new AABox();
                            Point3d igCenter = new Point3d(igBounds.getCenter());
                            igCenter.z = igBounds.getMinZ();

                            for (EgressBlockage blkg : blockages) {
                                // When the user chose not to overwrite, obstacles that already
                                // show non-empty imported geometry are left alone.
                                if (!overwriteExisting && testHasCadGeom.test(blkg))
                                    continue;
                                if (moveToObjs && testHasValidSearchGeom.test(blkg)) {
                                    // For a CAD obstacle linked to its search geometry, the target
                                    // is the bottom center of its current imported geometry, so
                                    // the replacement sits where the old one stood. Otherwise it
                                    // is the full center of the search bounds, z included.
                                    Supplier<Point3d> getMoveDest = () -> {
                                        if (blkg.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM
                                                && blkg.get(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH)) {
                                            DisplayGeom dg = blkg.get(EgressBlockage.CAD_GEOM);
                                            AABox bounds = dg.node.getBoundingBox(new AABox());
                                            if (bounds.isValid()) {
                                                Point3d center = bounds.getCenter();
                                                center.z = bounds.getMinZ();
                                                return center;
                                            }
                                        }
                                        return getUsefulSearchBounds.apply(blkg).getCenter();
                                    };
                                    Point3d moveDest = getMoveDest.get();
                                    // The translation is moveDest minus igCenter. Example: an
                                    // igCenter of (1,2,0) and a moveDest of (10,10,0) give a shift
                                    // of (9,8,0).
                                    ITransform xform = TransformUtil.translate(Util3D.vector(igCenter, moveDest));
                                    IGeomNode blkgCad = ig.getGeom().quickTransform(xform.getInfo());
                                    newBlkgGeoms.add(new Pair<>(blkg, new DisplayGeom(blkgCad, ig.getDisplayProps())));
                                    continue;
                                }
                                // Obstacles that are not moved take the source's display geometry
                                // unchanged.
                                newBlkgGeoms.add(new Pair<>(blkg, ig.getDisplayGeom()));
                            }

                            // The restore entry is recorded for every obstacle that will change
                            // before any CAD_GEOM is set, so undo brings back their old geometry.
                            // The source deletion runs inside the same Undo.begin/Undo.end group,
                            // so one undo reverts both.
                            try (MerlinData.WriteLock lock = md.lockWrite()) {
                                Undo.begin(Intl.intl("Set obstacle imported geometry"));
                                Undo.insertUndoEntry_restore(md, newBlkgGeoms.stream().map(e -> e.v1).collect(Collectors.toList()));
                                for (Pair<EgressBlockage, DisplayGeom> entry : newBlkgGeoms)
                                    entry.v1.set(EgressBlockage.CAD_GEOM, entry.v2);
                                deleteSource.run();
                                Undo.end(md);
                            }
                        } finally {
                            mv.stopChoosingPoints();
                            stopPicking();
                        }
                    });
                    UIHook.run(MerlinApp.getApp().getActiveFrame(), "Set obstacle imported geometry", op, 4);
                }

                @Override
                public void stopPicking() {
                }
            });
        }
    }

    public static class VariantProp<ValType> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>>, HTMLBtn> {
        private final VariantButton<ValType> d_varEditor;
        private boolean d_modified;
        public VariantProp(CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>> prop, VariantButton<ValType> varEditor) {
            super(prop, varEditor);     
            d_varEditor = varEditor;
            d_modified = false;

            // listen for the editor's value changing
            varEditor.addPropertyChangeListener("value", e -> { // handle control interaction now
                d_modified = true;
                onControlChanged();
                initFromProp();
            });
        }

        /**
         * The modified state is kept in d_modified rather than read from the button.
         */
        @Override
        protected boolean isModified(HTMLBtn comp) { return d_modified; }

        @Override
        protected void setModified(HTMLBtn comp, boolean val) { d_modified = val; }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
            SelectionEditorPanel.setPropRecursive(String.format(Intl.intl("Edit %s"), d_varEditor.getPropDescription()), prop, objs, d_varEditor.getValue_2());
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
            MerlinData data = MerlinApp.getApp().getData();
            PropValue<IVariant<ValType>> value = prop.get(data, objs);
            // A missing or mixed value reaches the editor as null.
            IVariant<ValType> d_currVal = value.orElse(null);
            d_varEditor.setValue(d_currVal);
            setModified(comp, false);
        }
    }

    private static void adjustHeight(JComponent comp) {
        // Makes the control two pixels shorter than a plain label. Example: a label 16 high gives
        // a height of 14. The width is kept.
        comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height - 2));
    }

    private static class NewCompGroupPnl extends EditorPanel {
        private static final long serialVersionUID = 5997508668479008215L;
        private final MerlinData d_md;
        private final NodeComboBox<?> d_nodeCB;
        private final guiLabel d_nodeLbl;

        public NewCompGroupPnl(MerlinData md) {
            d_md = md;
            EgressNodeComboModel nodeModel = new EgressNodeComboModel(md);
            d_nodeCB = new NodeComboBox<>(nodeModel);
            Dimension d = d_nodeCB.getPreferredSize();
            // A preferred width under 300 is replaced by 120, and wider ones keep their size.
            // Example: 250 becomes 120, 80 becomes 120, 320 stays.
            if (d.width < 300) {
                d.width = 120;
                d_nodeCB.setPreferredSize(d);
            }
            adjustHeight(d_nodeCB);
            d_nodeLbl = new guiLabel(Intl.intl("Group:"));

            guiLabel lbl = new guiLabel(Intl.intl("New Egress Components"));
            lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));

            GridBagHelper gb = new GridBagHelper(this, false); {
                gb.rowSpace = 1;
                gb.addRow(lbl, GridBagHelper.REMAINING);
                gb.addIdentRow(d_nodeLbl, d_nodeCB);
                gb.finalizeRows();
            }
        }

        private void updateEnabledStatus() {
            // The group chooser is disabled while the floor is picked automatically.
            boolean nodeEnabled = !d_md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
            d_nodeLbl.setEnabled(nodeEnabled);
            d_nodeCB.setEnabled(nodeEnabled);
        }

        @Override
        public void bind(Collection<? extends IMerlinObj> newObjs) {
            super.bind(newObjs);
            updateEnabledStatus();
        }

        @Override
        public void update(Events events) {
            // Only FloorSort changes can flip the enabled state.
            if (events.isAffected(FloorSort.class))
                updateEnabledStatus();
        }
    }

    /**
     * Creates a property whose undo entry restores the locally defined objects.
     */
    private static <PropT> CompElementActions.DefProp<PropT> newRestoreProp(TypedProp<PropT> prop) {
        return new CompElementActions.DefProp<PropT>(prop) {
            @Override
            protected void saveState(MerlinData md, TypedProp<PropT> prop, Collection<? extends IMerlinObj> objs, PropT newVal) {
                // Undo covers the objects where the property is defined locally, flattened from
                // the selection.
                List<IMerlinObj> ls = CompElementActions.flattenToLocallyDefined(prop, objs);
                Undo.insertUndoEntry_restore(md, ls);
            }
        };
    }

    /**
     * Used only to measure a label's preferred height. Its text does not matter.
     */
    private static final guiLabel s_dmyLbl = new guiLabel("blah");
}
