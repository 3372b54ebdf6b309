package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.IMerlinObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.Proxy;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.gui.SetChooser;
import merlin.gui.labels.WrappedComp;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.mv.gui.queues.QueueObjectPanel;
import merlin.util.MerlinProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	// Sections
	private EditorPanel d_floorSect,
			// Room props
			d_occCountSect, d_occTargetCountSect,
			// Room info
			d_roomInfoSect, d_roomPropSect,
			// Door Props
			d_doorSect1, d_doorSect2,

			// Corridor Props
			d_corrSect, d_stairSect, d_rampSect, d_extraCorrInfoSect1, d_extraCorrInfoSect2,

			// behaviors
			d_behaviorSect, d_behaviorPropSect, d_behaviorActSect,

			// Goto waypoint Props
			d_gotoWaypointSect, d_gotoElevatorsSect, d_gotoRoomsSect, d_gotoOccTargetsSect, d_gotoOccSect1, d_gotoOccSect2,
			d_gotoCurrentAttractorSect, d_gotoExitsSect, d_abandonOccTargetsSect, d_gotoQueueSect,

			// Wait for assistance props
			d_waitForAssistSect,
			// assist props
			d_assistSect,
			// join occ group props
			d_joinOccGroupSect,
			// change occ tags
			d_changeTagsSect, d_waitSect, d_waitUntilSect, d_basicWaitSect,

			// wait at attractor sects
			d_attractorGenSect, d_attractorBehaviorSect, d_attractorWaitAtAttrSect, d_attractorAwarenessSect,
			d_attractorInfluenceSect,

			// look at sect
			d_lookAtSect,

			// occ targets sect
			d_occTargetsSect;
	// Occ Editor
	private OccEditorPanel d_occSect;
	private BoundsSect d_boundsSect;
	private RegionInfoSect d_regionInfoSect;
	private EditorPanel d_blockageSect, d_blockageVisSect,

			// elevators
			d_elevatorPropSect, d_elevatorLevelSect, d_elevatorExtraSect, d_elevatorTypeSect,

			// camera equipment
			d_cameraControlSect, d_cameraOrientSect, d_cameraLimitsSect, d_sceneGeomSect;

	private OccGroupPnl d_occGroupSect;

	private ChangeBehaviorSect d_changeBehaviorSect;
	private ChangeProfileSect d_changeProfileSect;
	private ChangeProfilePropSect d_changeProfilePropSect;
	private RevertProfilePropSect d_revertProfilePropSect;
	private CreateAttractorSect d_createAttractorSect;
	private DestroyAttractorSect d_destroyAttractorSect;

	private final NewCompGroupPnl d_newCompGroupPnl;

	private final FloorSortPnl d_floorSortPnl;
	private final EditorPanel d_generateModelFromBIM, d_generateModelFromBIMSel;
	private final ProxySect d_proxySect;
	private OccSourcePanel d_occSourcePanel;

	private QueueObjectPanel d_queuePanel;

	private SectionBoxPanel d_sectionBoxSect;

	private final SetChooser<OccProfile> d_profileChooser;
	private static final long serialVersionUID = 9219945208404511010L;
	/**
	 * Defaults to false when the property is not set.
	 */
	public static final IPropertySet.Prop<Boolean> PROP_BEHAVIOR_ACTION_TERMINAL = new IPropertySet.Prop<>("BEHAVIOR_TOOL",
			false);

	private MerlinData d_md;

	private List<EditorPanel> d_activePanels;

	/**
	 * The two action arrays go to the behavior action and queue sections.
	 */
	public SelectionEditorPanel(MerlinData md, guiAction[] newBehaviorActionActions, guiAction[] newQueueElemActions) {
		super();
		d_md = md;

		// Starts empty so a commit before any selection has nothing to walk.
		d_activePanels = Collections.emptyList();

		// The panel registers with the data's events for its whole lifetime; nothing here removes
		// it.
		d_md.getEvents().addObserver(this);
		d_newCompGroupPnl = new NewCompGroupPnl(md);
		d_floorSortPnl = new FloorSortPnl(md);
		d_generateModelFromBIM = new GenerateModelSect(true);
		d_generateModelFromBIMSel = new GenerateModelSect(false);

		// Offers every profile under the data's profile root, since the filter accepts all.
		d_profileChooser = SetChooser.fromRoot(md, Intl.intl("Accepted Profiles"), Intl.intl("none"), 0, md.profiles,
				OccProfile.class, Predicates.alwaysTrue());

		d_floorSect = new FloorSect();
		d_occCountSect = new OccCountSect(md);
		d_occTargetCountSect = new CountSect<>(md, Intl.intl("Occ. Target Count:"), OccTarget.class);
		d_roomInfoSect = new RoomInfoSect();
		d_roomPropSect = new RoomPropSect();
		d_occSect = new OccEditorPanel(md);
		d_doorSect1 = new DoorSect1();
		d_doorSect2 = new DoorSect2();
		d_corrSect = new CorridorSect();
		d_extraCorrInfoSect1 = new CorridorExtraPnl1();
		d_extraCorrInfoSect2 = new CorridorExtraPnl2();
		d_stairSect = new StairSect();
		d_rampSect = new RampSect();
		d_boundsSect = new BoundsSect();
		d_regionInfoSect = new RegionInfoSect();
		d_blockageSect = new BlockageSect();
		d_blockageVisSect = new BlockageVisSect();
		d_cameraControlSect = new CameraControlSect();
		d_cameraOrientSect = new CameraOrientSect();
		d_cameraLimitsSect = new CameraLimitsSect();
		d_sceneGeomSect = new SceneGeomPnl();
		d_behaviorSect = new BehaviorSect(md.scenarios);
		d_behaviorPropSect = new BehaviorPropSect();
		d_behaviorActSect = new BehaviorActionSect(newBehaviorActionActions);
		d_waitSect = new WaitSect();
		d_waitUntilSect = new WaitUntilSect();
		d_basicWaitSect = new BasicWaitSect();
		d_attractorAwarenessSect = new AttractorAwarenessSect(md);
		d_attractorInfluenceSect = new AttractorInfluenceSect(md);
		d_attractorGenSect = new AttractorGenSect(md);
		d_attractorBehaviorSect = new AttractorBehaviorSect(md);
		d_attractorWaitAtAttrSect = new AttractorWaitAtAttractorSect(md);
		d_occTargetsSect = new OccTargetsSect(md);
		d_gotoWaypointSect = new GotoWaypointSect();
		d_gotoElevatorsSect = new GotoElevatorsSect();
		d_gotoExitsSect = new GotoExitsSect();
		d_gotoRoomsSect = new GotoRoomsSect();
		d_gotoOccTargetsSect = new GotoOccTargetsSect();
		d_gotoOccSect1 = new GotoOccSect1();
		d_gotoOccSect2 = new GotoOccSect2();
		d_gotoCurrentAttractorSect = new GotoCurrentAttractorSect();
		d_abandonOccTargetsSect = new AbandonOccTargetsSect();
		d_gotoQueueSect = new GotoQueueSect();
		d_waitForAssistSect = new WaitForAssistanceSect();
		d_assistSect = new AssistSect(md);
		d_joinOccGroupSect = new JoinOccGroupSect();
		d_changeTagsSect = new ChangeTagsSect(md);
		d_lookAtSect = new LookAtSect();
		d_proxySect = new ProxySect();
		d_elevatorPropSect = new ElevatorDataPnl();
		d_elevatorLevelSect = new ElevatorLevelPnl();
		d_elevatorExtraSect = new ElevatorExtraPnl();
		d_elevatorTypeSect = new ElevatorTypePnl();

		d_occSourcePanel = new OccSourcePanel(md);
		d_occGroupSect = new OccGroupPnl(md);

		d_queuePanel = new QueueObjectPanel(md, newQueueElemActions);
		d_sectionBoxSect = new SectionBoxPanel(md);

		d_changeBehaviorSect = new ChangeBehaviorSect(md);
		d_changeProfileSect = new ChangeProfileSect(md);
		d_changeProfilePropSect = new ChangeProfilePropSect(md);
		d_revertProfilePropSect = new RevertProfilePropSect();
		d_createAttractorSect = new CreateAttractorSect(md);
		d_destroyAttractorSect = new DestroyAttractorSect(md);

		// Runs only after every section field above is assigned, so the first panel choice and
		// layout see fully built sections.
		updatePanels();
		updateLayout();
	}

	public interface IPropConnection extends IEventObserver {
		public void bind(Collection<? extends IMerlinObj> merlinObjs);

		public void release();

		public void commit();
	}

	/**
	 * Only the sections currently on screen are committed; hidden sections keep their edits
	 * uncommitted.
	 */
	@Override
	public void commit() {
		for (EditorPanel commit : d_activePanels) {
			commit.commit();
		}
	}

	private static class BasicWaitSect extends EditorPanel {
		private static final long serialVersionUID = 1L;

		public BasicWaitSect() {
			GridBagHelper gb = new GridBagHelper(this);
			addWaitActionMode(this, gb);
		}
	}

	private static class RegionInfoSect extends EditorPanel {

		private MerlinUDF d_regionArea = new MerlinUDF(4);

		private static final long serialVersionUID = 1L;

		public RegionInfoSect() {
			// The area is shown read-only; it is filled from the connection, not typed in.
			d_regionArea.setEditable(false);
			addConnection(new UDPropConnection(new MsrRegionAreaProp(), d_regionArea));

			guiPanel p = new guiPanel(new GridBagLayout());

			GridBagUtil.add(p, new guiLabel(MeasurementRegionObj.MSR_AREA.getNameWithColon()), 0, 0, 1, 1, 0, 6, 0, 0, 0,
					0.0, 0.0, 17);
			GridBagUtil.add(p, d_regionArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}

	}

	private static class ProxySect extends EditorPanel {
		public ProxySect() {
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			HTMLBtn button = new HTMLBtn(Intl.intl("Select Objects"));
			gb.addRow(button, 0);

			// The button and the connection are tied together, so the button acts on the bound
			// proxies.
			addConnection(new SelectProxyObjConn(button));
		}

		/**
		 * The proxy section applies only when the selection's property set includes the proxy
		 * object property.
		 */
		public static boolean testProps(Set<TypedProp<?>> props) {
			return props.contains(Proxy.OBJ);
		}
	}

	// Collects property rows into panels, starting a new panel once a group would exceed three rows
	private static class PropBuilder {

		private final List<EditorPanel> activePanels;
		private GridBagHelper propgb;

		/**
		 * The given list is appended to as panels fill, so it must be modifiable.
		 */
		public PropBuilder(List<EditorPanel> activePanels) {
			this.activePanels = activePanels;
			propgb = newHelper(new EditorPanel());
		}

		public EditorPanel getPanel() {
			return (EditorPanel) propgb.getPanel();
		}

		public void addConnection(IPropConnection conn) {
			getPanel().addConnection(conn);
		}

		/**
		 * Flushes the current panel first when the new group would run past row 3, so a group of
		 * rows is never split across two panels. With two rows already used, a two-row group gives
		 * 2 + 2 = 4 > 3 and starts a fresh panel; a one-row group gives 3 and stays.
		 */
		public GridBagHelper prepareNewRowGroup(int rowsToAdd) {
			if (propgb.getCurrentRow() + rowsToAdd > 3) {
				activePanels.add((EditorPanel) propgb.getPanel());
				propgb = newHelper(new EditorPanel());
			}
			return propgb;
		}

		/**
		 * Closes the current panel so the next group starts on its own panel. An empty panel is
		 * kept for reuse instead of being added.
		 */
		public GridBagHelper commitForNextRowGroup() {
			if (propgb.getCurrentRow() > 0) {
				activePanels.add((EditorPanel) propgb.getPanel());
				propgb = newHelper(new EditorPanel());
			}

			return propgb;
		}

		/**
		 * Adds the last panel only if it holds rows. The helper is not reset, so a second call
		 * would add the same panel again; call it once, after the last group.
		 */
		public void finalizePropPnl() {
			if (propgb.getCurrentRow() > 0) {
				activePanels.add((EditorPanel) propgb.getPanel());
			}
		}
	}

	private static class ChangeBehaviorSect extends EditorPanel {
		private static final long serialVersionUID = 6525339523451997905L;

		public ChangeBehaviorSect(MerlinData md) {
			// The extra choice set is built from the data passed in, so it always holds that
			// data's behavior NO_CHANGE entry.
			DistributionEditor<Behavior> behaviorDistEd = new DistributionEditor<>(
					md,
					Intl.intl("Behaviors"),
					md.behaviors,
					Behavior.class,
					null,
					(data) -> Set.of(data.behaviors.NO_CHANGE)
			);
			addConnection(
					new DistributionConn<>(
							new CompElementActions.DefProp<>(ChangeBehavior.PROP_BEHAVIOR_DIST),
							behaviorDistEd,
							Intl.intl("Set Behavior Distribution")
					)
			);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(lblOverride(this, ChangeBehavior.PROP_BEHAVIOR_DIST), behaviorDistEd);
		}
	}

	private static class ChangeProfileSect extends EditorPanel {
		private static final long serialVersionUID = 2981898247839210467L;

		public ChangeProfileSect(MerlinData md) {
			// The extra choice set is built from the data passed in, so it always holds that
			// data's profile NO_CHANGE entry.
			DistributionEditor<OccProfile> profileDistEd = new DistributionEditor<>(
					md,
					Intl.intl("Profiles"),
					md.profiles,
					OccProfile.class,
					null,
					(data) -> Set.of(data.profiles.NO_CHANGE)
			);
			addConnection(
					new DistributionConn<>(
							new CompElementActions.DefProp<>(ChangeProfile.PROP_PROFILE_DIST),
							profileDistEd,
							Intl.intl("Set Profile Distribution")
					)
			);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(lblOverride(this, ChangeProfile.PROP_PROFILE_DIST), profileDistEd);
		}
	}

	private static class RevertProfilePropSect extends EditorPanel {
		private static final long serialVersionUID = 1L;

		public RevertProfilePropSect() {
			// The combo is built by the same helper the new revert profile property panel uses, so
			// both list the same properties.
			guiComboBox<Object> combo = NewRevertProfilePropPnl.createPropCombo(true);
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(lblOverride(this, RevertProfileProp.PROFILE_PROP), combo, 1.0);
			addConnection(new ComboPropConn<>(new CompElementActions.DefProp(RevertProfileProp.PROFILE_PROP), combo));
		}
	}

	private static class DestroyAttractorSect extends EditorPanel {
		private static final long serialVersionUID = 1L;

		public DestroyAttractorSect(MerlinData md) {
			// The label is created with this section as owner so the property's override state
			// shows beside the chooser.
			WrappedComp<guiLabel> attractorsLbl = lblOverride(this, DestroyAttractor.PROP_ATTRACTORS);

			// Only attractors whose isTemplate is true can be chosen.
			SetChooser<Attractor> attractorChooser = SetChooser.fromRoot(md, Intl.intl("Triggers"), "",
					0, md.attractorTemplates, Attractor.class, Attractor::isTemplate);


			addConnection(new SetPropConnection<>(DestroyAttractor.PROP_ATTRACTORS, attractorChooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(attractorsLbl, attractorChooser);

		}

	}
}
