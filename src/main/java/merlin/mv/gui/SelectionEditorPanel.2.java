package merlin.mv.gui;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.RenameAction;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.views.SectionBox;
import merlin.data.views.Viewpoint;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.mv.gui.queues.QueueObjectPanel;
import merlin.util.MerlinProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.TypedProp;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps>
        implements IEventObserver {

    /** 
     * Merlin data for which this panel edits properties.
     */
    private MerlinData  d_md;

    /** panel widget containing widgets used to control selected objects. */
    private OccEditorPanel      d_occSect;
    private EditorPanel         d_floorSect;
    private EditorPanel         d_occCountSect;
    private EditorPanel         d_occTargetCountSect;
    private EditorPanel         d_roomInfoSect;
    private EditorPanel         d_roomPropSect;
    private EditorPanel         d_doorSect1;
    private EditorPanel         d_doorSect2;
    private EditorPanel         d_corrSect;
    private EditorPanel         d_stairSect;
    private EditorPanel         d_rampSect;
    private EditorPanel         d_extraCorrInfoSect1;
    private EditorPanel         d_extraCorrInfoSect2;
    private EditorPanel         d_behaviorSect;
    private EditorPanel         d_behaviorPropSect;
    private EditorPanel         d_behaviorActSect;
    private EditorPanel         d_gotoWaypointSect;
    private EditorPanel         d_gotoElevatorsSect;
    private EditorPanel         d_gotoRoomsSect;
    private EditorPanel         d_gotoOccTargetsSect;
    private EditorPanel         d_gotoOccSect1;
    private EditorPanel         d_gotoOccSect2;
    private EditorPanel         d_gotoCurrentAttractorSect;
    private EditorPanel         d_gotoExitsSect;
    private EditorPanel         d_abandonOccTargetsSect;
    private EditorPanel         d_gotoQueueSect;
    private EditorPanel         d_waitForAssistSect;
    private EditorPanel         d_assistSect;
    private EditorPanel         d_joinOccGroupSect;
    private EditorPanel         d_changeTagsSect;
    private EditorPanel         d_lookAtSect;
    private EditorPanel         d_elevatorPropSect;
    private EditorPanel         d_elevatorLevelSect;
    private EditorPanel         d_elevatorExtraSect;
    private EditorPanel         d_elevatorTypeSect;
    private EditorPanel         d_waitSect;
    private EditorPanel         d_waitUntilSect;
    private EditorPanel         d_basicWaitSect;
    private EditorPanel         d_attractorGenSect;
    private EditorPanel         d_attractorBehaviorSect;
    private EditorPanel         d_attractorWaitAtAttrSect;
    private EditorPanel         d_attractorAwarenessSect;
    private EditorPanel         d_attractorInfluenceSect;
    private EditorPanel         d_occTargetsSect;
    private BoundsSect          d_boundsSect;
    private RegionInfoSect      d_regionInfoSect;
    private EditorPanel         d_blockageSect;
    private EditorPanel         d_blockageVisSect;
    private EditorPanel         d_cameraControlSect;
    private EditorPanel         d_cameraOrientSect;
    private EditorPanel         d_cameraLimitsSect;
    private EditorPanel         d_sceneGeomSect;
    private OccGroupPnl         d_occGroupSect;
    private ChangeBehaviorSect  d_changeBehaviorSect;
    private ChangeProfileSect   d_changeProfileSect;
    private ChangeProfilePropSect   d_changeProfilePropSect;
    private RevertProfilePropSect   d_revertProfilePropSect;
    private CreateAttractorSect     d_createAttractorSect;
    private DestroyAttractorSect    d_destroyAttractorSect;

    private final NewCompGroupPnl   d_newCompGroupPnl;
    private final FloorSortPnl      d_floorSortPnl;
    private final EditorPanel       d_generateModelFromBIM;
    private final EditorPanel       d_generateModelFromBIMSel;

    private final ProxySect         d_proxySect;

    private OccSourcePanel      d_occSourcePanel;
    private QueueObjectPanel    d_queuePanel;

    /** widget defining section box contents. */
    private SectionBoxPanel     d_sectionBoxSect;


    /**
     * PropConnection for object name property.
     */
    public static class NamePropConnection extends TextPropConnection {
        /**
         * New name prop setter constructor.
         *
         * @param   control     text field editing the name
         */
        public NamePropConnection(guiTextField control, TypedProp<String> namePropKey) {
            super(namePropKey, control);
        }
        /**
         * Uses NamedMerlinObj.NAME as the edited property.
         */
        public NamePropConnection(guiTextField control) {
            this(control, NamedMerlinObj.NAME);
        }
        @Override
        public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, String newText) {
            // RenameAction.rename reports whether every object took the new name; when some did
            // not, the field is reloaded from the objects so it shows the names they really have
            // rather than the rejected text.
            final boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs, newText);
            if (!updatedAll) {
                initFromProp(prop, objs, getControl());
            }
        }
    }   // end NamePropConnection class


    /** Section for viewing proxy object. */
    private static class ProxySect extends EditorPanel {
        /**
         * One button row; SelectProxyObjConn wires the button to the proxy's objects.
         */
        public ProxySect() {
            final GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            final HTMLBtn button = new HTMLBtn(Intl.intl("Select Objects"));
            gb.addRow(new Object[] {
                button, 0
            });
            addConnection(new SelectProxyObjConn(button));
        }
        /**
         * ProxySect is shown only when every selected object supports Proxy.OBJ.
         */
        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Proxy.OBJ);
        }
    }   // class ProxySect


    /** compute the active panels from the current selection. */
    private List<EditorPanel> getActivePanels(Set<IMerlinObj> objs) {
        List<EditorPanel> activePanels = new ArrayList<>();

        final MerlinSelectionModel sel = d_md.selection;
        if (objs.isEmpty()) {
            activePanels.add(d_floorSortPnl);
            activePanels.add(d_newCompGroupPnl);
            activePanels.add(d_generateModelFromBIM);
            return activePanels;
        }
        boolean hasSpecialNamePanel = false;
        // The queue info panel carries its own name field, so this flag stops the generic name row
        // from being added as well.
        if (sel.isExclusive(QueueObject.class, IQueueElement.class)) {
            activePanels.add(d_queuePanel.getQueueInfoPnl());
            hasSpecialNamePanel = true;
        }
        // A behavior or behavior-action selection gets only the script panels and returns here,
        // skipping all generic property rows and section panels below.
        if (sel.isExclusive(Behavior.class, IBehaviorAction.class)) {
            addBehaviorPanels(sel, activePanels);
            return activePanels;
        }
        // Props that every selected object supports; only these get shared editors.
        final Set<TypedProp<?>> propTypes = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION, objs);
        // Props that at least one selected object supports, so a panel keyed on this set appears
        // in a mixed selection that holds one matching object.
        final Set<TypedProp<?>> unshared = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.UNION, objs);
        PropBuilder propgb = new PropBuilder(activePanels);
        // The name row appears only when all objects have a name, and it is editable only if every
        // one of them can be renamed.
        if (!hasSpecialNamePanel && propTypes.contains(NamedMerlinObj.NAME)) {
            addNameProp(NamedMerlinObj.NAME, propTypes, propgb,
                    objs.stream().allMatch(obj->EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj)));
        }

        addTagsProp(propTypes, unshared, propgb, sel, objs);
        addScenarioProp(propTypes, propgb, sel, objs, d_md.scenarios);        
        addMovementGroupProp(propTypes, propgb, sel, objs);

        propgb.commitForNextRowGroup();
        // Each count passed to prepareNewRowGroup must equal the number of rows the following add
        // calls really create, so each add is paired with the test of the same name run first.
        int activeBoolProps = 0;
        if (testVisibilityProp(propTypes)) {
            activeBoolProps++;
        }
        if (testEnabledProp(propTypes)) {
            activeBoolProps++;
        }
        propgb.prepareNewRowGroup(activeBoolProps);
        addVisibilityProp(propTypes, propgb);
        addEnabledProp(propTypes, propgb);
        int activeColorProps = 0;
        if (testMaterialProp(propTypes, unshared)) {
            activeColorProps++;
        }
        if (testColorProp(propTypes)) {
            activeColorProps++;
        }
        if (testOpacityProp(propTypes)) {
            activeColorProps++;
        }
        propgb.prepareNewRowGroup(activeColorProps);
        addMaterialProp(propTypes, unshared, propgb);
        addColorProp(propTypes, propgb, sel);
        addOpacityProp(propTypes, propgb);
        propgb.finalizePropPnl();
        if (sel.isExclusive(SectionBox.class)) {
            activePanels.add(d_sectionBoxSect);
        }
        // Bounds are shown if any single geometry source asks for them, not all.
        if (objs.stream().anyMatch(ice->(ice instanceof IMerlinGeomSrc) && EntryPointFactory.get(ice).getShowBounds(d_md, ice))) {
            activePanels.add(d_boundsSect);
        }
        if (propTypes.contains(MeasurementRegionObj.MSR_AREA)) {
            activePanels.add(d_regionInfoSect);
        }
        if (propTypes.contains(Floor.WORKING_Z) && propTypes.contains(Floor.ZMIN_FILTER) && propTypes.contains(Floor.ZMAX_FILTER)) {
            activePanels.add(d_floorSect);
        }

        if (sel.isExclusive(EgressAgentComp.class) || propTypes.contains(OccSourceObj.PROP_FLOW_RATE)) {
            activePanels.add(d_occCountSect);
        }
        if (sel.isExclusive(OccTargetComp.class)) {
            activePanels.add(d_occTargetCountSect);
        }
        if (propTypes.contains(EgressAgent.PARENT_PROFILE) && propTypes.contains(EgressAgent.BEHAVIOR)) {
            activePanels.addAll(d_occSect.getPanels());
        }
        if (sel.isExclusive(OccSourceObj.class)) {
            activePanels.addAll(d_occSourcePanel.getPanels());
        }
        if (propTypes.contains(EgressDoor.WIDTH)) {
            activePanels.add(d_doorSect1);
            activePanels.add(d_doorSect2);
        }
        // Room info starts from the union, so a mixed selection with any occupiable object shows
        // it; the stair, ramp and corridor checks below may then override it.
        boolean includeRoom = unshared.contains(IEgressOccupiable.AREA) && unshared.contains(IEgressOccupiable.OCC_COUNT);
        if (propTypes.contains(EgressStair.TREAD_RISE) && propTypes.contains(EgressStair.TREAD_RUN)) {
            activePanels.add(d_stairSect);
            includeRoom = true;
        }
        // Objects with a tread rise get the stair panel instead, so the ramp panel is kept for
        // sloped corridors that are not stairs.
        if (propTypes.contains(EgressCorridor.SLOPE) && !propTypes.contains(EgressStair.TREAD_RISE)) {
            activePanels.add(d_rampSect);
            includeRoom = true;
        }
        // This runs after the stair and ramp checks and after bounds were added; it removes the
        // bounds panel and clears includeRoom set above, so moving it earlier would let those
        // panels reappear.
        if (propTypes.contains(EgressCorridor.BOTTOM_DOOR) && propTypes.contains(EgressCorridor.TOP_DOOR)
                && propTypes.contains(EgressCorridor.LENGTH) && propTypes.contains(EgressCorridor.WIDTH)) {
            activePanels.remove(d_boundsSect);
            activePanels.add(d_corrSect);
            activePanels.add(d_extraCorrInfoSect1);
            activePanels.add(d_extraCorrInfoSect2);
            includeRoom = false;
        }
        if (propTypes.contains(EgressBlockage.DISPLAY_TYPE)) {
            activePanels.add(d_blockageVisSect);
            activePanels.add(d_blockageSect);
        }
        // Decided only here, after the corridor check has had its chance to clear it.
        if (includeRoom) {
            activePanels.add(d_roomInfoSect);
        }
        // The speed modifier panel needs at least one EgressRoom somewhere in the selection, not
        // just the shared prop.
        if (propTypes.contains(IEgressOccupiable.SPEED_MODIFIER) && !sel.isDeepEmpty(EgressRoom.class)) {
            activePanels.add(d_roomPropSect);
        }
        // The elevator panels use the union, so they appear when any selected object is an
        // elevator.
        if (unshared.contains(Elevator.PROP_TYPE)) {
            activePanels.add(d_elevatorTypeSect);
        }
        if (unshared.contains(Elevator.PROP_OPEN_DELAY)) {
            activePanels.add(d_elevatorPropSect);
        }
        if (unshared.contains(Elevator.PROP_DISCHARGE_FLOOR)) {
            activePanels.add(d_elevatorLevelSect);
            activePanels.add(d_elevatorExtraSect);
        }
        // Camera panels are offered only when MerlinApp.isFP() is true.
        if (MerlinApp.isFP() && propTypes.contains(Viewpoint.PROP_SECURITY)) {
            activePanels.add(d_cameraControlSect);
            activePanels.add(d_cameraOrientSect);
            activePanels.add(d_cameraLimitsSect);
        }
        // If any OccGroupTypeObj is selected, the group panels are left out even when the prop is
        // shared.
        if (propTypes.contains(OccGroupObj.PROP_REQUIRES_GROUP_LEADER) && !sel.contains(OccGroupTypeObj.class)) {
            activePanels.addAll(d_occGroupSect.getPanels());
        }
        if (propTypes.contains(ImportedGeom.PROP_OBJECT_TYPE) && propTypes.contains(ImportedGeom.PROP_IMPORTED_TYPE)) {
            activePanels.add(d_sceneGeomSect);
            activePanels.add(d_generateModelFromBIMSel);
        }

        // The queue edit panels follow all other sections, while the queue info panel was put
        // first above.
        if (sel.isExclusive(QueueObject.class, IQueueElement.class)) {
            if (sel.isExclusive(QueueService.class)) {
                activePanels.add(d_queuePanel.getQueueServiceEditPnl());
            }
            if (sel.isExclusive(QueuePath.class)) {
                activePanels.add(d_queuePanel.getQueuePathEditPnl());
            }
            if (sel.isExclusive(QueueObject.class)) {
                activePanels.add(d_queuePanel.getQueuePropPnl());
            }
            // The add-element panel is shown for any queue-only selection, whatever the mix of
            // queue types.
            activePanels.add(d_queuePanel.getAddQueueElemPnl());
        }
        if (AttractorBehaviorSect.testProps(propTypes)) {
            activePanels.add(d_attractorBehaviorSect);
        }
        if (AttractorWaitAtAttractorSect.testProps(propTypes)) {
            activePanels.add(d_attractorWaitAtAttrSect);
        }
        if (AttractorGenSect.testProps(propTypes)) {
            activePanels.add(d_attractorGenSect);
        }
        if (AttractorAwarenessSect.testProps(propTypes)) {
            activePanels.add(d_attractorAwarenessSect);
        }
        if (AttractorInfluenceSect.testProps(propTypes)) {
            activePanels.add(d_attractorInfluenceSect);
        }
        if (OccTargetsSect.testProps(propTypes)) {
            activePanels.add(d_occTargetsSect);
        }
        if (ProxySect.testProps(propTypes)) {
            activePanels.add(d_proxySect);
        }

        // A second builder starts a separate property block placed after every section panel added
        // so far.
        propgb = new PropBuilder(activePanels);
        addCustomOccTagProps(propTypes, propgb);
        addComponentRestrictionsProfileFilter(d_md, sel, propgb, propTypes);
        propgb.finalizePropPnl();        
        return activePanels;
    }


    private static GridBagHelper newHelper(EditorPanel pnl) {
        final GridBagHelper propgb = new GridBagHelper(pnl);
        propgb.rowSpace = 1;
        return propgb;
    }


    /** add special panels for occupant behavior script editing. */
    private void addBehaviorPanels(MerlinSelectionModel sel, List<EditorPanel> activePanels) {
        // The behavior section is always shown; at most one type-specific panel follows it.
        activePanels.add(d_behaviorSect);
        // Only the first matching branch adds a panel, and a selection mixing action types matches
        // none, so it gets no type-specific panel.
        if (sel.isExclusive(Behavior.class)) {
            activePanels.add(d_behaviorPropSect);
        } else if (sel.isExclusive(GotoWaypoint.class)) {
            activePanels.add(d_gotoWaypointSect);
        } else if (sel.isExclusive(GotoExits.class)) {
            activePanels.add(d_gotoExitsSect);
        } else if (sel.isExclusive(GotoElevators.class)) {
            activePanels.add(d_gotoElevatorsSect);
        } else if (sel.isExclusive(GotoRooms.class)) {
            activePanels.add(d_gotoRoomsSect);
        } else if (sel.isExclusive(GotoOccTarget.class)) {
            activePanels.add(d_gotoOccTargetsSect);
        } else if (sel.isExclusive(GotoOcc.class)) {
            activePanels.add(d_gotoOccSect1);
            activePanels.add(d_gotoOccSect2);
        } else if (sel.isExclusive(GotoCurrentAttractor.class)) {
            activePanels.add(d_gotoCurrentAttractorSect);
        } else if (sel.isExclusive(AbandonOccTargets.class)) {
            activePanels.add(d_abandonOccTargetsSect);
        } else if (sel.isExclusive(GotoQueue.class)) {
            activePanels.add(d_gotoQueueSect);
        } else if (sel.isExclusive(Wait.class)) {
            activePanels.add(d_waitSect);
        } else if (sel.isExclusive(WaitUntil.class)) {
            activePanels.add(d_waitUntilSect);
        } else if (sel.isExclusive(WaitForAssistance.class)) {
            activePanels.add(d_waitForAssistSect);
        } else if (sel.isExclusive(IWaitAction.class)) {
            activePanels.add(d_basicWaitSect);
        } else if (sel.isExclusive(AssistOccupants.class)) {
            activePanels.add(d_assistSect);
        } else if (sel.isExclusive(JoinOccGroup.class)) {
            activePanels.add(d_joinOccGroupSect);
        } else if (sel.isExclusive(ChangeTags.class)) {
            activePanels.add(d_changeTagsSect);
        } else if (sel.isExclusive(LookAt.class)) {
            activePanels.add(d_lookAtSect);
        } else if (sel.isExclusive(ChangeBehavior.class)) {
            activePanels.add(d_changeBehaviorSect);
        } else if (sel.isExclusive(ChangeProfile.class)) {
            activePanels.add(d_changeProfileSect);
        } else if (sel.isExclusive(ChangeProfileProp.class)) {
            activePanels.add(d_changeProfilePropSect);
        } else if (sel.isExclusive(RevertProfileProp.class)) {
            activePanels.add(d_revertProfilePropSect);
        } else if (sel.isExclusive(CreateAttractor.class)) {
            activePanels.add(d_createAttractorSect);
        } else if (sel.isExclusive(DestroyAttractor.class)) {
            activePanels.add(d_destroyAttractorSect);
        }
        // don't add behavior action panel when selected behavior action must be last for one or more behaviors.
        final IFilteredCollection<IBehaviorAction> terminalActions = sel.get(IBehaviorAction.class, ba->ba.mustBeLast());
        // One selected action that must be last is enough to hide the action panel for the whole
        // selection.
        if (terminalActions.isEmpty()) {
            activePanels.add(d_behaviorActSect);
        }
    }   // addBehaviorPanels


    /**
     * Adds a one-row group with a name field when the name prop is shared; a field that is not
     * editable still shows the current name.
     */
    private static void addNameProp(TypedProp<String> namePropKey, Set<TypedProp<?>> propTypes,
            PropBuilder builder, boolean editable) {

        if (propTypes.contains(namePropKey)) {
            final GridBagHelper propgb = builder.prepareNewRowGroup(1);
            final guiTextField fldName = new guiTextField();
            final Dimension d = fldName.getPreferredSize();
            // Widens the field to 1.5 times its preferred width, e.g. 120 px becomes 180 px; the
            // height is kept.
            fldName.setPreferredSize(new Dimension((int)(1.5d * d.width), d.height));
            fldName.setEditable(editable);
            builder.addConnection(new NamePropConnection(fldName, namePropKey));
            propgb.addRow(new Object[] {
                newCommonLabel(NamedMerlinObj.NAME.getNameWithColon(), null), fldName, 0, 1.0d
            });
        }
    }   // addNameProp


}   // end SelectionEditorPanel class
