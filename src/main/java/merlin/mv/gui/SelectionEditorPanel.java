/*
 * Builds the property editor for whatever is selected in a MerlinData model. Every section panel
 * is created once, and on each selection-related event the code picks the sections that fit the
 * selected objects, binds them and rebuilds the Swing layout on the event queue. Each section is
 * an EditorPanel holding IPropConnection objects; a connection pairs one control with one
 * property, reads the shared value of the bound objects in initFromProp and writes edits back in
 * setProp inside an Undo.begin/Undo.end block. Most writes go through runCommitOp, which holds the
 * connection's update semaphore while it dispatches a MerlinOpImpl that takes the data write lock.
 * Data events reach update(), which may rebuild the section list and then forwards the events to
 * the active sections so their controls re-read values; the required order is release the old
 * sections, compute the new ones, bind them, then lay them out.
 */
package merlin.mv.gui;

import static merlin.gui.guiUtil.encodeToHtmlLabel;
import static merlin.gui.guiUtil.encodeToHtmlLabels;
import static merlin.gui.guiUtil.newCombo;
import static merlin.gui.guiUtil.newEnumCombo;
import static merlin.util.MerlinUtil.flatten;
import static thunderheadeng.util.Predicates.alwaysTrue;
import static thunderheadeng.util.Predicates.and;

import common.data.ClientAwareness;
import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import common.data.WaitMode;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.CompElementActions.MappedProp;
import merlin.actions.CompElementActions;
import merlin.actions.CreateElevator;
import merlin.actions.Delete;
import merlin.actions.EnableAction;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewGroup;
import merlin.actions.RenameAction;
import merlin.actions.SetWorkingGroup;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.views.ResetSectionBoxOp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.CompositePropertyUtil;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Opacity;
import merlin.data.PredefTags;
import merlin.data.Proxy;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressCorridor.DoorInfo;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.AbandonOccTargets.Which;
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
import merlin.data.egress.scripting.GotoOcc.TagLogic;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget.DistancePref;
import merlin.data.egress.scripting.GotoOccTarget.PriorityPref;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.attractors.Attractor.Awareness;
import merlin.data.egress.scripting.attractors.Attractor.InfluenceFrom;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.IAttractorTime;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.material.Material;
import merlin.data.property.Function1dProp;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.IFunction1d;
import merlin.data.views.SectionBox;
import merlin.data.views.Viewpoint;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;
import merlin.gui.AttractorBehaviorChooser;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.DiscreteChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.ExitChooser;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.NewElevatorDlg;
import merlin.gui.NodeComboBox;
import merlin.gui.NodeComboModel;
import merlin.gui.OccTargetsChooser;
import merlin.gui.OccupancyPanel;
import merlin.gui.PriorityChooser;
import merlin.gui.QueueChooser;
import merlin.gui.RoomChooser;
import merlin.gui.ScenarioSetupEditor;
import merlin.gui.SetChooser;
import merlin.gui.StrTagsField;
import merlin.gui.TagsEditor;
import merlin.gui.UnitUpdator;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.labels.DefaultLabelGenerator;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.gui.labels.ScenarioComp;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.mv.ModelView;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import merlin.mv.gui.queues.QueueObjectPanel;
import merlin.mv.tools.IPointPickListener;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.OccAreaListCellRenderer;
import net.miginfocom.swing.MigLayout;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.PopupValEditor.Mode;
import thunderheadeng.gui.value.PopupValEditor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.SemaphoreLock;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theMath;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.IVariant;

/**
 * Holds one instance of every section, built in the constructor, and shows only those listed in
 * d_activePanels. Sections are reused across selections, so each must drop its objects in
 * release() and take new ones in bind().
 */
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

    /** panel widget containing widgets used to control selected objects. */
    private OccEditorPanel      d_occSect;

	private BoundsSect d_boundsSect;
	private RegionInfoSect d_regionInfoSect;
	private EditorPanel d_blockageSect, d_blockageVisSect,

			// elevators
			d_elevatorPropSect, d_elevatorLevelSect, d_elevatorExtraSect, d_elevatorTypeSect,

			// camera equipment
			d_cameraControlSect, d_cameraOrientSect, d_cameraLimitsSect, d_sceneGeomSect;

	/**
	 * Supplies two panels through getPanels() rather than being added itself.
	 */
	private OccGroupPnl d_occGroupSect;

	private ChangeBehaviorSect d_changeBehaviorSect;
	private ChangeProfileSect d_changeProfileSect;
	private ChangeProfilePropSect d_changeProfilePropSect;
	private RevertProfilePropSect d_revertProfilePropSect;
	private CreateAttractorSect d_createAttractorSect;
	private DestroyAttractorSect d_destroyAttractorSect;

	private final NewCompGroupPnl d_newCompGroupPnl;

	private final FloorSortPnl d_floorSortPnl;
	/**
	 * The first runs the global model-generation hook and is shown for an empty selection; the
	 * second runs the context hook and is shown when imported geometry is selected.
	 */
	private final EditorPanel d_generateModelFromBIM, d_generateModelFromBIMSel;
	private final ProxySect d_proxySect;
	/**
	 * Contributes several panels through getPanels() when the selection holds only occupant
	 * sources.
	 */
	private OccSourcePanel d_occSourcePanel;

	/**
	 * Queue editing is split over several sub-panels, which getActivePanels picks by the exact
	 * queue types selected.
	 */
	private QueueObjectPanel d_queuePanel;

    /** widget defining section box contents. */
    private SectionBoxPanel     d_sectionBoxSect;

	/**
	 * One chooser serves every rebuild. Each rebuild wraps it in a fresh ProfileFilterConn, and
	 * only the bound connection listens to it.
	 */
	private final SetChooser<OccProfile> d_profileChooser;
	private static final long serialVersionUID = 9219945208404511010L;
	/**
	 * Public typed property keyed "BEHAVIOR_TOOL" with default value false.
	 */
	public static final IPropertySet.Prop<Boolean> PROP_BEHAVIOR_ACTION_TERMINAL = new IPropertySet.Prop<>("BEHAVIOR_TOOL",
			false);


    /** 
     * Merlin data for which this panel edits properties.
     */
    private MerlinData  d_md;

	/**
	 * Sections bound to the current selection, in display order. Starting with an empty list lets
	 * the first updatePanels run its release loop without a null check.
	 */
	private List<EditorPanel> d_activePanels;

	/**
	 * Creates every section once so that later selection changes only rebind them. The two action
	 * arrays feed the add-action drop-down and the queue element panel.
	 */
	public SelectionEditorPanel(MerlinData md, guiAction[] newBehaviorActionActions, guiAction[] newQueueElemActions) {
		super();
		d_md = md;

		d_activePanels = Collections.emptyList();

		// From here on, MerlinData events reach update(), which decides whether the section list
		// must be rebuilt.
		d_md.getEvents().addObserver(this);
		d_newCompGroupPnl = new NewCompGroupPnl(md);
		d_floorSortPnl = new FloorSortPnl(md);
		d_generateModelFromBIM = new GenerateModelSect(true);
		d_generateModelFromBIMSel = new GenerateModelSect(false);

		// The profile chooser lists md.profiles with an always-true filter.
		// addComponentRestrictionsProfileFilter places it in the trailing property panel when the
		// selection qualifies.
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

		// The first call picks and binds sections for whatever is already selected; updateLayout
		// then queues the Swing rebuild.
		updatePanels();
		updateLayout();
	}


	/**
	 * Contract every section and binding follows. bind gives the objects to edit, update
	 * (inherited from IEventObserver) re-reads values after data events, commit pushes pending
	 * edits, and release drops the objects when the section is switched out. EditorPanel
	 * implements it and forwards each call to its own connections.
	 */
	public interface IPropConnection extends IEventObserver {
		/**
		 * Binds the provided object set to this composite.
		 * 
		 * @param objs
		 *     The properties of these objects will be edited by this composite and
		 *     committed back to these objects.
		 */
		public void bind (Collection<? extends IMerlinObj> objs);
		
		/** Releases binding data */
		public void release ();
		
		/** Commit any pending modifications to the components in the panel */
		public void commit ();
	}

	/**
	 * Only the active sections are bound, so only they can hold pending edits.
	 */
	@Override
	public void commit() {
		for (EditorPanel commit : d_activePanels) {
			commit.commit();
		}
	}

/**
 * Fallback for wait actions that match none of the more specific wait sections in
 * addBehaviorPanels; it holds only the wait mode row.
 */
private static class BasicWaitSect extends EditorPanel
{
    public BasicWaitSect()
    {
        GridBagHelper gb=new GridBagHelper(this);
        addWaitActionMode(this,gb);
    }
    private static final long serialVersionUID=1;
}

	/**
	 * Read-only display of the summed XY area of the selected measurement regions.
	 */
	private static class RegionInfoSect extends EditorPanel {

		private MerlinUDF d_regionArea = new MerlinUDF(4);

		private static final long serialVersionUID = 1L;

		public RegionInfoSect() {
			d_regionArea.setEditable(false);
			// MsrRegionAreaProp ignores writes and the field is not editable, so this connection
			// only displays the value.
			addConnection(new UDPropConnection(new MsrRegionAreaProp(), d_regionArea));

			guiPanel p = new guiPanel(new GridBagLayout());

			GridBagUtil.add(p, new guiLabel(MeasurementRegionObj.MSR_AREA.getNameWithColon()), 0, 0, 1, 1, 0, 6, 0, 0, 0,
					0.0, 0.0, 17);
			GridBagUtil.add(p, d_regionArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}

	}

	/**
	 * Section that holds additional controls for proxy objects.
	 */
	private static class ProxySect extends EditorPanel
	{
		/**
		 * Builds the button that selects the referenced objects.
		 */
		public ProxySect()
		{
			// The only control is a button whose label and click action come from
			// SelectProxyObjConn.
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;

			HTMLBtn button = new HTMLBtn(Intl.intl("Select Objects"));
			gb.addRow(new Object[] { button, 0 });
			addConnection(new SelectProxyObjConn(button));
		}

		/**
		 * Tests for properties that this component will display and edit
		 *
		 * @param props The properties to test.
		 */
		public static boolean testProps(Set<TypedProp<?>> props)
		{
			// getActivePanels passes the intersection set, so this section shows only when every
			// selected object supports Proxy.OBJ.
			return props.contains(Proxy.OBJ);
		}
	}

	// Collects property rows into panels, starting a new panel once a group would exceed three rows
	private static class PropBuilder {

		private final List<EditorPanel> activePanels;
		private GridBagHelper propgb;

		/**
		 * Filled panels are appended to the caller's list, so they land between the sections
		 * getActivePanels adds directly, in the order the calls are made.
		 */
		public PropBuilder(List<EditorPanel> activePanels) {
			this.activePanels = activePanels;
			propgb = newHelper(new EditorPanel());
		}

		/**
		 * Connections are added to this current panel, so callers call prepareNewRowGroup first;
		 * otherwise a connection could stay on a panel that is flushed while its rows go to the
		 * next one.
		 */
		public EditorPanel getPanel() {
			return (EditorPanel) propgb.getPanel();
		}

		public void addConnection(IPropConnection conn) {
			getPanel().addConnection(conn);
		}

		/**
		 * Starts a new panel when the rows about to be added would take the current one past three
		 * rows. Example: at row 2 a group of 2 gives 4 > 3, so the panel is flushed and the group
		 * starts a fresh one; a group of 1 gives 3 and stays. Passing the size of a whole group
		 * keeps related rows together.
		 */
		public GridBagHelper prepareNewRowGroup(int rowsToAdd) {
			if (propgb.getCurrentRow() + rowsToAdd > 3) {
				activePanels.add((EditorPanel) propgb.getPanel());
				propgb = newHelper(new EditorPanel());
			}
			return propgb;
		}

		/**
		 * Ends the current group, but flushes only a panel that has rows, so repeated calls do not
		 * add empty panels.
		 */
		public GridBagHelper commitForNextRowGroup() {
			if (propgb.getCurrentRow() > 0) {
				activePanels.add((EditorPanel) propgb.getPanel());
				propgb = newHelper(new EditorPanel());
			}

			return propgb;
		}

		/**
		 * Flushes a non-empty last panel without starting another, so the builder is finished
		 * after this; getActivePanels makes a new builder for the trailing rows.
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
			// Offers md.behaviors as choices; the last argument maps the data to a set holding the
			// behaviors' NO_CHANGE entry, which is handed to the editor alongside the choices.
			DistributionEditor<Behavior> behaviorDistEd = new DistributionEditor<>(
					md,
					Intl.intl("Behaviors"),
					md.behaviors,
					Behavior.class,
					null,
					(data) -> Set.of(data.behaviors.NO_CHANGE)
			);
			// DistributionConn commits on every value change of the editor and labels the undo
			// step with the given text.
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
			// Same layout as the behavior section, over md.profiles and the profiles' NO_CHANGE
			// entry.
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
			// The combo comes from the revert panel's factory. The raw DefProp lets one connection
			// handle the property whatever its value type.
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
			WrappedComp<guiLabel> attractorsLbl = lblOverride(this, DestroyAttractor.PROP_ATTRACTORS);

			// Only attractor templates are offered, taken from md.attractorTemplates.
			SetChooser<Attractor> attractorChooser = SetChooser.fromRoot(md, Intl.intl("Triggers"), "",
					0, md.attractorTemplates, Attractor.class, Attractor::isTemplate);


			addConnection(new SetPropConnection<>(DestroyAttractor.PROP_ATTRACTORS, attractorChooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(attractorsLbl, attractorChooser);

		}

	}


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
        public NamePropConnection(guiTextField control) {
            this(control, NamedMerlinObj.NAME);
        }
        @Override
        public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, String newText) {
            // Renames go through RenameAction instead of a plain property write, and it reports
            // whether every object took the new name. When one did not, the field is re-read so it
            // shows the actual names rather than the rejected text.
            final boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs, newText);
            if (!updatedAll) {
                initFromProp(prop, objs, getControl());
            }
        }
    }   // end NamePropConnection class


    /** compute the active panels from the current selection. */
    private List<EditorPanel> getActivePanels(Set<IMerlinObj> objs) {
        // Built from scratch on each call; the order of the adds below is the order in which the
        // sections appear.
        List<EditorPanel> activePanels = new ArrayList<>();

        final MerlinSelectionModel sel = d_md.selection;
        // With nothing selected, only the floor sorting, new-component group and global
        // model-generation panels appear, and the rest of the method is skipped.
        if (objs.isEmpty()) {
            activePanels.add(d_floorSortPnl);
            activePanels.add(d_newCompGroupPnl);
            activePanels.add(d_generateModelFromBIM);
            return activePanels;
        }
        boolean hasSpecialNamePanel = false;
        // The queue info panel carries its own name control, so hasSpecialNamePanel keeps the
        // generic name row from being added as well.
        if (sel.isExclusive(QueueObject.class, IQueueElement.class)) {
            activePanels.add(d_queuePanel.getQueueInfoPnl());
            hasSpecialNamePanel = true;
        }
        // Behaviors and behavior actions get their own set of sections and return early, skipping
        // every generic property row below.
        if (sel.isExclusive(Behavior.class, IBehaviorAction.class)) {
            addBehaviorPanels(sel, activePanels);
            return activePanels;
        }
        // propTypes holds the properties every selected object supports (intersection), and
        // unshared holds those supported by at least one object (union). Editing rows mostly test
        // propTypes; the union tests show sections that apply to part of a mixed selection.
        final Set<TypedProp<?>> propTypes = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION, objs);
        final Set<TypedProp<?>> unshared = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.UNION, objs);
        PropBuilder propgb = new PropBuilder(activePanels);
        // The name row is editable only when every object's entry point allows renaming it.
        if (!hasSpecialNamePanel && propTypes.contains(NamedMerlinObj.NAME)) {
            addNameProp(NamedMerlinObj.NAME, propTypes, propgb,
                    objs.stream().allMatch(obj->EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj)));
        }

        // Tags, scenario setup and movement group rows fill the first property panel or panels
        // through propgb.
        addTagsProp(propTypes, unshared, propgb, sel, objs);
        addScenarioProp(propTypes, propgb, sel, objs, d_md.scenarios);        
        addMovementGroupProp(propTypes, propgb, sel, objs);

        // Closing the first group here makes the visibility and enabled rows start on a fresh
        // panel.
        propgb.commitForNextRowGroup();
        // Rows are counted before they are added so that prepareNewRowGroup can keep each group on
        // one panel. Example: 2 boolean rows fit the fresh panel (0+2 ≤ 3); 3 color rows then give
        // 2+3 = 5 > 3 and move on, while 1 boolean row and 2 color rows all share one panel.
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
        // The add methods below repeat these tests, so the counts match the rows actually added.
        propgb.prepareNewRowGroup(activeColorProps);
        addMaterialProp(propTypes, unshared, propgb);
        addColorProp(propTypes, propgb, sel);
        addOpacityProp(propTypes, propgb);
        // Flushes the last generic panel so the specialised sections below come after it.
        propgb.finalizePropPnl();
        if (sel.isExclusive(SectionBox.class)) {
            activePanels.add(d_sectionBoxSect);
        }
        // Bounds appear when any selected geometry source's entry point asks for them, even in a
        // mixed selection.
        if (objs.stream().anyMatch(ice->(ice instanceof IMerlinGeomSrc) && EntryPointFactory.get(ice).getShowBounds(d_md, ice))) {
            activePanels.add(d_boundsSect);
        }
        if (propTypes.contains(MeasurementRegionObj.MSR_AREA)) {
            activePanels.add(d_regionInfoSect);
        }
        // The floor section needs all three Z properties on every selected object.
        if (propTypes.contains(Floor.WORKING_Z) && propTypes.contains(Floor.ZMIN_FILTER) && propTypes.contains(Floor.ZMAX_FILTER)) {
            activePanels.add(d_floorSect);
        }

        // Occupant count shows for selections made only of agent composites, or when every object
        // supports a flow rate.
        if (sel.isExclusive(EgressAgentComp.class) || propTypes.contains(OccSourceObj.PROP_FLOW_RATE)) {
            activePanels.add(d_occCountSect);
        }
        if (sel.isExclusive(OccTargetComp.class)) {
            activePanels.add(d_occTargetCountSect);
        }
        // Occupant editing needs both the parent profile and the behavior property on every
        // object.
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
        // Room info starts from the union test, so it shows if any object reports both area and
        // occupant count. Stairs and ramps force it on below, and corridors turn it off.
        boolean includeRoom = unshared.contains(IEgressOccupiable.AREA) && unshared.contains(IEgressOccupiable.OCC_COUNT);
        if (propTypes.contains(EgressStair.TREAD_RISE) && propTypes.contains(EgressStair.TREAD_RUN)) {
            activePanels.add(d_stairSect);
            includeRoom = true;
        }
        // A ramp is a corridor slope without a shared tread rise, so a stair selection does not
        // also get the ramp section.
        if (propTypes.contains(EgressCorridor.SLOPE) && !propTypes.contains(EgressStair.TREAD_RISE)) {
            activePanels.add(d_rampSect);
            includeRoom = true;
        }
        // Corridors show bounds and room info in their Additional Info dialog (ViewMoreProp), so
        // the bounds section added earlier is removed and includeRoom is cleared.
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
        // Added after the door, corridor and blockage sections so the room totals appear below
        // them.
        if (includeRoom) {
            activePanels.add(d_roomInfoSect);
        }
        // Room properties need a shared speed modifier and at least one EgressRoom somewhere in
        // the selection, nested members included.
        if (propTypes.contains(IEgressOccupiable.SPEED_MODIFIER) && !sel.isDeepEmpty(EgressRoom.class)) {
            activePanels.add(d_roomPropSect);
        }
        // The elevator sections test the union, so they appear when any selected object is or
        // holds an elevator; ElevatorPnl.bind narrows the bound objects to elevators.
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
        // Camera sections need MerlinApp.isFP() as well as a shared security property.
        if (MerlinApp.isFP() && propTypes.contains(Viewpoint.PROP_SECURITY)) {
            activePanels.add(d_cameraControlSect);
            activePanels.add(d_cameraOrientSect);
            activePanels.add(d_cameraLimitsSect);
        }
        // Group editing is left out when the selection contains an occupant group type object.
        if (propTypes.contains(OccGroupObj.PROP_REQUIRES_GROUP_LEADER) && !sel.contains(OccGroupTypeObj.class)) {
            activePanels.addAll(d_occGroupSect.getPanels());
        }
        if (propTypes.contains(ImportedGeom.PROP_OBJECT_TYPE) && propTypes.contains(ImportedGeom.PROP_IMPORTED_TYPE)) {
            activePanels.add(d_sceneGeomSect);
            activePanels.add(d_generateModelFromBIMSel);
        }

        // Each queue sub-panel needs a selection made only of its type; the add-element panel
        // appears for any queue selection.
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
            activePanels.add(d_queuePanel.getAddQueueElemPnl());
        }
        // Each attractor section requires its own set of shared properties, checked by its static
        // testProps.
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

        // A new builder places the custom occupant tag and profile filter rows after every
        // specialised section.
        propgb = new PropBuilder(activePanels);
        addCustomOccTagProps(propTypes, propgb);
        addComponentRestrictionsProfileFilter(d_md, sel, propgb, propTypes);
        propgb.finalizePropPnl();        
        return activePanels;
    }


    /**
     * Shared factory so that every property panel uses the same row spacing of 1.
     */
    private static GridBagHelper newHelper(EditorPanel pnl) {
        final GridBagHelper propgb = new GridBagHelper(pnl);
        propgb.rowSpace = 1;
        return propgb;
    }


    /** add special panels for occupant behavior script editing. */
    private void addBehaviorPanels(MerlinSelectionModel sel, List<EditorPanel> activePanels) {
        activePanels.add(d_behaviorSect);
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
        // sel.get keeps the selected actions whose mustBeLast() is true; any such action hides the
        // add-action section.
        if (terminalActions.isEmpty()) {
            activePanels.add(d_behaviorActSect);
        }
    }   // addBehaviorPanels


    private static void addNameProp(TypedProp<String> namePropKey, Set<TypedProp<?>> propTypes,
            PropBuilder builder, boolean editable) {

        if (propTypes.contains(namePropKey)) {
            final GridBagHelper propgb = builder.prepareNewRowGroup(1);
            final guiTextField fldName = new guiTextField();
            final Dimension d = fldName.getPreferredSize();
            // Widens the field to 1.5 times its preferred width, e.g. 100 px becomes 150 px, and
            // keeps its height.
            fldName.setPreferredSize(new Dimension((int)(1.5d * d.width), d.height));
            fldName.setEditable(editable);
            builder.addConnection(new NamePropConnection(fldName, namePropKey));
            // The label text comes from NamedMerlinObj.NAME whatever key the field edits.
            propgb.addRow(new Object[] {
                newCommonLabel(NamedMerlinObj.NAME.getNameWithColon(), null), fldName, 0, 1.0d
            });
        }
    }   // addNameProp

	/**
	 * Property holding the value of either null or white.  The value is the
	 * value of a default property on the local data of the objects to process.
	 * If all values are default then null is used, otherwise white is used.
	 */
	private static class ColorDefProp extends MappedProp<IMerlinObj, Boolean, Color> 
	{
		public ColorDefProp()
		{
			// Reading turns any non-null color into true. Writing true stores Color.WHITE, and
			// false or null stores null, so unchecking clears the color and checking again starts
			// from white rather than from the earlier color.
			super(new DefProp<Color>(MerlinData.COLOR),
				(obj, color) -> color != null,
				(obj, enabled) -> (enabled == null || !enabled) ? null
						: Color.WHITE);
		}
	}

	private static class VisPropConnection
			extends BoolPropConnection
	{
		public VisPropConnection(guiMultiStateCheckBox control)
		{
			// set is overridden so that visibility changes go through Visibility.setVisibility
			// instead of a plain property write.
			super(new CompElementActions.DefProp<Boolean>(MerlinData.VISIBILITY)
			{
				@Override
				public void set(MerlinData md, Collection<? extends IMerlinObj> objs, Boolean newVal)
				{
					Collection<?> toShow   = Collections.EMPTY_LIST;
					Collection<?> toHide   = Collections.EMPTY_LIST;

					// Checked puts every object in the show list, unchecked puts them in the hide
					// list; the other list stays empty.
					if (newVal)
					{
						toShow = objs;
					}
					else
					{
						toHide = objs;
					}

					Visibility.setVisibility(MerlinApp.getApp().getData(), toShow, toHide, true);
				}
			}, control);
		}
	}

	private static void addMovementGroupProp(Set<TypedProp<?>> propTypes, PropBuilder builder, MerlinSelectionModel sel, Set<IMerlinObj> objs) {
		// The row is left out for selections made only of occupant groups, and below when the
		// shared group value is empty or null.
		if(propTypes.contains(EgressAgent.MOVEMENT_GROUP) && !sel.isExclusive(OccGroupObj.class)) {
			PropValue<OccGroupObj> val = CompositePropertyUtil.getValue(EgressAgent.MOVEMENT_GROUP, objs);
			if(val.isEmptyOrNull()) {
				return;
			}
			
			// Reserves two rows, label and button, so both land on one panel.
			GridBagHelper propgb = builder.prepareNewRowGroup(2);
			HTMLBtn grpBtn = new HTMLBtn("");
			// The button shows the group's name and selects the group when clicked; see
			// SelectNamedPropConnection.
			builder.addConnection(new SelectNamedPropConnection(EgressAgent.MOVEMENT_GROUP, grpBtn));
	        
			propgb.addRow(new Object[] { 
									guiUtil.lbl(Intl.intl("Movement Group:"),
												Intl.intl("The movement group to which this occupant belongs.")),
									0					});
			propgb.addRow(new Object[] { grpBtn, 0, 1.0	});
		}
	}

	private static void addTagsProp(Set<TypedProp<?>> sharedProps, Set<TypedProp<?>> unionProps, PropBuilder builder, MerlinSelectionModel sel, Set<IMerlinObj> objs) {
		// Tags may live on the object itself (MerlinData.TAGS) or on an agent's profile, wrapped
		// here as an agent property; the row shows when any object supports either one.
		EgressAgent.AgentOccProp<Set<Tag>, Set<Tag>, ProfileProps.UnaryProp<Set<Tag>>> agentTags = EgressAgent.asAgentOccProp(MerlinData.TAGS);
		Set<TypedProp<? extends Object>> tagProps = Set.of( MerlinData.TAGS, agentTags );
		if(!tagProps.stream().anyMatch(unionProps::contains))
			return;
			
		GridBagHelper propgb = builder.prepareNewRowGroup(1);
		
		TagControls ctrls = getTagControls(c -> builder.addConnection(c), () -> objs);
		
		// For agents the label is a checkbox telling whether tags are set locally rather than
		// taken from the profile; it enables or disables the field and both buttons.
		if(unionProps.contains(agentTags)) {
			WrappedComp<guiMultiStateCheckBox> overrideCb = checkBoxOverride(builder.getPanel(), OccProfile.PROP_TAGS, false);
			builder.addConnection(new BoolPropConnection(new OccEditorPanel.IsLocalProp(OccProfile.PROP_TAGS), overrideCb.comp));
			overrideCb.setToolTipText(OccProfile.PROP_TAGS.getDisplayDesc());
			guiUtil.link(overrideCb.comp, new Component[] { ctrls.field, ctrls.add, ctrls.remove });
			propgb.add(new Object[] { overrideCb });
		}
		else {
			propgb.add(new Object[] { lblOverride(builder.getPanel(), MerlinData.TAGS) });
		}

        // The field takes the spare width; the add button gets a column space of 2 and the remove
        // button 1 before the row is closed.
        propgb.add(new Object[]{ ctrls.field, 1.0 });
        propgb.colSpace = 2;
		propgb.add(new Object[]{ ctrls.add });
        propgb.colSpace = 1;
        propgb.add(new Object[]{ ctrls.remove } );
		propgb.nextRow();
		
	}

	/**
	 * Field and the two buttons returned together so that callers can lay them out and link them.
	 */
	private record TagControls(StrTagsField field, JButton add, JButton remove) {}

	/**
	 * Connections go to the consumer, so the caller decides which panel owns them. getObjs is read
	 * only when a button is clicked, so the buttons act on whatever objects are bound at that
	 * moment.
	 */
	private static TagControls getTagControls(Consumer<? super IPropConnection> connections, Supplier<? extends Collection<? extends IMerlinObj>> getObjs) {
		StrTagsField tagEditor = new StrTagsField();
		tagEditor.setRequestFocusOnFailedValidate(false);
		//Give the editor a usable minimum width
		tagEditor.setColumns(10);
        // The field edits MerlinData.TAGS as a whole set; the buttons below add or remove tags and
        // keep the others.
        connections.accept(new TagsPropConnection(MerlinData.TAGS, tagEditor));

        JButton addTagBtn = newModifyTagsBtn(getObjs,
        									 "+",
        									 Intl.intl("Add Tags"),
        									 Intl.intl("Adds tags to the selected objects. Tags are specified in a separate window."),
        									 (md,strTags) -> TagsUtil.getOrCreateTags(strTags, md),
        									 (oldTags,modTags) -> {
        											// Add merge: with no current tags the new set is
        											// used as is; if every new tag is already present,
        											// the old set object comes back unchanged, which
        											// newModifyTagsBtn treats as no change; otherwise a
        											// copy gains the new tags. Example: {a, b} plus {b,
        											// c} gives {a, b, c}.
        											if(oldTags.isEmpty())
        												return modTags;
        											if(oldTags.containsAll(modTags))
        												return oldTags;
        	        								LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
        	        								result.addAll(modTags);
        	        								return result;
        										}
        									 );

        // Removal only looks up existing tags, so unknown names create nothing.
        JButton remTagBtn = newModifyTagsBtn(getObjs,
					        				 "-", Intl.intl("Remove Tags"),
					        				 Intl.intl("Removes tags from the selected objects. Tags are specified in a separate window."),
					        				 (md,strTags) -> TagsUtil.getExistingTags(strTags, md, t -> {}),
					        				 (oldTags,modTags) -> {
					        							// Remove merge: with no overlap the old set object
					        							// stays in place; otherwise a copy drops the given
					        							// tags, and an empty result becomes
					        							// Collections.emptySet(). Example: {a, b} minus {b,
					        							// x} gives {a}.
					        							if(oldTags.isEmpty() || modTags.stream().noneMatch(oldTags::contains))
					        								return oldTags;
					        	        				LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
					        	        				result.removeAll(modTags);
					        	        				return result.isEmpty() ? Collections.emptySet() : result;
					        							}
        									 );

        // Both buttons get the larger width and the larger height of the two, so + and - match in
        // size.
        Dimension btnSize = new Dimension(Math.max(addTagBtn.getPreferredSize().width, remTagBtn.getPreferredSize().width),
        								  Math.max(addTagBtn.getPreferredSize().height, remTagBtn.getPreferredSize().height)
        								  );
        addTagBtn.setPreferredSize(btnSize);
        remTagBtn.setPreferredSize(btnSize);
		
        return new TagControls(tagEditor, addTagBtn, remTagBtn);
	}

	/**
	 * Builds a + or - button that asks for tag names in a dialog and applies them to the objects
	 * from getObjs in one undoable operation. convertModTags turns the strings into Tag objects,
	 * and modifyTags merges them into each object's current set.
	 */
	private static JButton newModifyTagsBtn(Supplier<? extends Collection<? extends IMerlinObj>> getObjs,
											String name,
											String title,
											String tooltip,
											BiFunction<MerlinData, Set<String>, Set<Tag>> convertModTags,
											BiFunction<Set<Tag>, Set<Tag>, Set<Tag>> modifyTags) {
        //Construct the button
        JButton btn = new JButton(name);
        btn.setToolTipText(tooltip);
        //Try to make it regular-button sized
        btn.setMargin(new Insets(0,0,0,0));
        btn.addActionListener((e) -> {
        	MerlinApp app = MerlinApp.getApp();
        	ModifyTagsDlg dlg = new ModifyTagsDlg(app.getActiveFrame(), title);
        	//1: the dialog was confirmed
        	if(dlg.doModal() == 1) {
        		@SuppressWarnings("unchecked")
        		Set<String> strTags = (Set<String>) dlg.tags.getValue();
        		//Create an operation which will apply any tags from the dialog to the selected objects
        		MerlinOp op = new MerlinOpImpl((a,md) -> {
            		// The operation runs under the data write lock inside a single undo step named
            		// by title.
            		try(MerlinData.WriteLock lock = md.lockWrite()) {
	                	Map<Set<Tag>,Set<Tag>> tagsCache = new HashMap<>();
	        			Undo.begin(title);
                		Set<Tag> modTags = convertModTags.apply(md, strTags);
                		// Nothing is applied when no tags resolved, e.g. when removing names that
                		// do not exist.
                		if(!modTags.isEmpty()) {
		        			Collection<? extends IMerlinObj> objs = getObjs.get();
		        			// Only objects that define TAGS locally are changed.
		        			List<IMerlinObj> modObjs = CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, objs);
                			List<Pair<IMerlinObj,Set<Tag>>> modifications = new ArrayList<>(modObjs.size());
	        				for(IMerlinObj obj : modObjs) {
	        					// Objects without a tag value are treated as having an empty set.
	        					@SuppressWarnings("unchecked")
								Set<Tag> oldTags = obj.getWithDetails(MerlinData.TAGS).asOption().orElse(Collections.emptySet());
	                			Set<Tag> newTags = modifyTags.apply(oldTags, modTags);
	                			// The merge returns the same set object when nothing changes, so
	                			// this identity test skips untouched objects.
	                			if(oldTags == newTags)
	        						continue;
	                			//Share equal tag sets between objects
                				Set<Tag> replTags = tagsCache.computeIfAbsent(newTags, t -> t);
                				// computeIfAbsent matches by set equality, so objects that end up
                				// with equal tags hold one shared set object.
                				modifications.add(new Pair<>(obj, replTags));
	        				}
	        				if(!modifications.isEmpty()) {
	        					// The undo entry restores TAGS on exactly the changed objects and
	        					// is recorded before any of them is written.
	        					Undo.insertUndoEntry_propRestore(md,
	        												 	 modifications.stream().map(p->p.v1).toList(),
	        													 MerlinData.TAGS);
	        					for(Pair<IMerlinObj,Set<Tag>> entry : modifications)
	        						entry.v1.set(MerlinData.TAGS, entry.v2);
	        				}
	        			}
                		Undo.end(md);
            		}
        		});
        		// The operation name includes the button text, so add and remove runs are told
        		// apart.
        		UIHook.run(MerlinApp.getApp().getActiveFrame(), "SelectionEditorPanel.addTagsProp.newAddRemBtn:" + name, op, 0);
        	}
        });
        
        return btn;
	}
	
	/**
	 * Dialog which prompts to select tags, existing or not
	 *
	 */
	private static class ModifyTagsDlg extends guiDialog {
		private static final long serialVersionUID = 1L;
		/**
		 * Read by the button's listener through dlg.tags after the dialog closes.
		 */
		private final StrTagsField tags  = new StrTagsField();
		
		public ModifyTagsDlg(Window owner, String title) {
			super(owner, title, 9);
			
			//Only allow non-empty, non-null tags
			tags.setEmptyAllowed(false);
			tags.setNullAllowed(false);
			
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addRow(new Object[] {
						Intl.intl("Tags:"),
						tags,
						1.0, 0
					});
			gb.finalizeRows();
			
			//Enable expansion in both directions
			setResizable(true);
		}
	}

	/**
	 * Each test*Prop is used twice, by getActivePanels to count rows in advance and by the
	 * matching add*Prop, so the two agree.
	 */
	private static boolean testVisibilityProp(Set<TypedProp<?>> supportedProps) {
		return supportedProps.contains(MerlinData.VISIBILITY);
	}
	private static void addVisibilityProp(Set<TypedProp<?>> supportedProps, PropBuilder builder) {
		if(testVisibilityProp(supportedProps)) {
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
	
			// The visibility checkbox doubles as the row label and carries the scenario override
			// state.
			WrappedComp<guiMultiStateCheckBox> ckVisible = checkBoxOverride(builder.getPanel(), MerlinData.VISIBILITY, false);
	        builder.addConnection(new VisPropConnection(ckVisible.comp));
			propgb.addRow(new Object[] { ckVisible, 0 });
		}
	}
	/**
	 * Unlike the other checkbox bindings, this one does not write the property itself. A click
	 * runs the enable or disable UI hook, and the checkbox is then re-read so it reflects what the
	 * hook did.
	 */
	private static class EnabledPropConnection implements IPropConnection {
		private final guiMultiStateCheckBox d_control;
		private Collection<? extends IMerlinObj> d_objs = Collections.emptyList();
		private final CompElementActions.DefProp<Boolean> d_prop = new CompElementActions.DefProp<>(MerlinData.ENABLED);
		public EnabledPropConnection(guiMultiStateCheckBox control) {
			d_control = control;
			// The hook runs later on the event queue, and the re-read is queued after it, so the
			// re-read sees the hook's result.
			control.addActionListener( e -> SwingUtilities.invokeLater(()->{
				if(control.isSelected())
					EnableAction.UI_ENABLE_HOOK.run(control);
				else
					EnableAction.UI_DISABLE_HOOK.run(control);

				//Resync the control display in case selection is
				//not supported (i.e. checkbox action does not succeed)
				SwingUtilities.invokeLater( ()->initFromProp() );
			}));
		}

		/**
		 * Data events re-read the state; the bound objects live in d_objs.
		 */
		@Override public void update(Events events) {
			initFromProp();
		}
		@Override
		public void bind(Collection<? extends IMerlinObj> objs) {
			d_objs = objs;
		}

		@Override
		public void release() {
			d_objs = Collections.emptyList();
		}

		private void initFromProp() {
			// While unbound, the control keeps its current state.
			if(d_objs.isEmpty())
				return;
			
			PropValue<Boolean> val = d_prop.get(MerlinApp.getAppData(), d_objs);
			// A shared value sets the box; without one the box goes to state 2, the indeterminate
			// state.
			if(val.isPresentAndNonNull())
				d_control.setSelected( val.get().booleanValue() );
			else
				d_control.setState(2);
		}
		/**
		 * Empty because every change is applied at click time.
		 */
		@Override
		public void commit() {
		}
	}
	private static void addEnabledProp(Set<TypedProp<?>> supportedProps, PropBuilder builder) {
		if(testEnabledProp(supportedProps)) {
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			WrappedComp<guiMultiStateCheckBox> ckEnabled = checkBoxOverride(builder.getPanel(), MerlinData.ENABLED, false);
	        builder.addConnection(new EnabledPropConnection(ckEnabled.comp));
			propgb.addRow(new Object[] { ckEnabled, 0 });
		}
	}

	private static boolean testEnabledProp(Set<TypedProp<?>> supportedProps) {
		return supportedProps.contains(MerlinData.ENABLED);
	}

	/**
	 * Depends only on every selected object supporting scenarios; the property set and selection
	 * arguments are not consulted.
	 */
	private static boolean testScenarioProp(Set<TypedProp<?>> supportedProps, MerlinSelectionModel sel, Set<IMerlinObj> objs) {
		return objs.stream().allMatch( ScenarioUtil::getScenariosSupported );
	}
	
	private static void addScenarioProp(Set<TypedProp<?>> supportedProps,
										  PropBuilder builder,
										  MerlinSelectionModel sel,
										  Set<IMerlinObj> objs,
										  ScenarioRoot wrappedComp) {
		if(testScenarioProp(supportedProps, sel, objs)) {
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			Component label = newScenarioSetupLabel();
			// The supplier is evaluated when the editor asks for it, using the objects captured at
			// build time.
			ScenarioSetupEditor chooser = new ScenarioSetupEditor(()->ScenarioUtil.getSupportedScenarioProps(objs, PropertyDefs.ScenarioProps.DISPLAY));
			chooser.setBorder( new EmptyBorder(0, 6, 0, 6) );
			// wrappedComp is the scenario root; the connection applies override changes to its
			// active scenario.
			builder.addConnection(new ScenarioOverridePropConn(wrappedComp, chooser));
			propgb.addRow(new Object[] { label, chooser, 0, 1.0 });
		}
	}
	
	/**
	 * Determine if the material prop should be shown for the current selection. The
	 * material is shown in one of the following cases:
	 * <ul>
	 * <li>The MATERIAL property exists for the selection,</li>
	 * <li>The COLOR exists for the selection and the MATERIAL exists for part of it.</li>
	 * </ul>
	 */
	private static boolean testMaterialProp(Set<TypedProp<?>> propTypes, Set<TypedProp<?>> propTypesUnion) {
		return propTypes.contains(MerlinData.MATERIAL) 
					||
					(testColorProp(propTypes) && propTypesUnion.contains(MerlinData.MATERIAL));
	}

	private static void addMaterialProp(Set<TypedProp<?>> supportedProps, Set<TypedProp<?>> supportedProps2, PropBuilder builder) {
		if(testMaterialProp(supportedProps, supportedProps2)) {
			MaterialBtn btn = new MaterialBtn(true);
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			builder.addConnection(new MaterialConn(btn));
			propgb.addRow(new Object[] { lblOverride(builder.getPanel(), MerlinData.MATERIAL), btn, 1.0, 0 });			
		}
	}

	private static boolean testColorProp(Set<TypedProp<?>> supportedProps) {
		return supportedProps.contains(MerlinData.COLOR);
	}
	
	private static void addColorProp(Set<TypedProp<?>> supportedProps, PropBuilder builder, MerlinSelectionModel sel) {
		if(testColorProp(supportedProps)) {
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			
			// One ColorConn reads and writes the color; the checkbox below, when present, controls
			// only whether any color is set.
			ColorButton cb = newColorButton();      
			builder.addConnection(new ColorConn(cb));

			JComponent lblComp;
			
			//Without imported geometry the color can be switched off with a checkbox
			if(sel.isDeepEmpty(ImportedGeom.class)) { 
				WrappedComp<guiMultiStateCheckBox> colorCB = checkBoxOverride(builder.getPanel(), MerlinData.COLOR, false);
				LinkStatus.link(colorCB.comp, new Component[] { cb });
		        // ColorDefProp maps the checkbox to null or white, and LinkStatus ties the
		        // button's enabled state to the box.
		        builder.addConnection(new BoolPropConnection(new ColorDefProp(), colorCB.comp));
		        lblComp = colorCB;
			}
			else {
				lblComp = lblOverride(builder.getPanel(), MerlinData.COLOR);
			}
			
			
			propgb.addRow(new Object[] { lblComp, cb, 1.0, 0 });
		}
		
	}
	
	private static boolean testOpacityProp(Set<TypedProp<?>> supportedProps) {
		return supportedProps.contains( MerlinData.OPACITY );
		
	}

	private static void addOpacityProp(Set<TypedProp<?>> supportedProps, PropBuilder builder) {
		if(testOpacityProp(supportedProps)) {
			//Opacity is shown as a percentage
			final MerlinUDF opacityFld = new MerlinUDF(NonSI.PERCENT);
	
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			// OpacityConn limits the field to 0–100 percent and converts to and from the stored
			// opacity.
			builder.addConnection(new OpacityConn(opacityFld));
			propgb.addRow(new Object[] { lblOverride(builder.getPanel(), MerlinData.OPACITY), opacityFld, 1.0 });
		}
	}
	
	private static ColorButton newColorButton() {
		ColorButton cb = new ColorButton(1);
        cb.setText(Intl.intl("<multiple>"));
        //Try to make it regular-button sized
        Insets margin = cb.getMargin();
        // Keeps the vertical margins and narrows both side margins to 3 pixels.
        cb.setMargin(new Insets(margin.top,3,
        						margin.bottom,3));
        return cb;
	}

	/**
	 * Releases the old sections before computing new ones, so no stale connection keeps objects,
	 * then binds every chosen section to the same selected set. The layout is not touched here;
	 * callers follow with updateLayout.
	 */
	public void updatePanels() {
		MerlinSelectionModel sel = d_md.selection;
		for(EditorPanel panel : d_activePanels)
			panel.release();
		
		// The same set drives both the choice of sections and their binding.
		Set<IMerlinObj> objs = sel.getSelected(IMerlinObj.class);
		d_activePanels = getActivePanels(objs);
		
		for(EditorPanel pp : d_activePanels)
			pp.bind(objs);
	}
	
	/**
	 * Deferred to the event queue, so it lays out whatever d_activePanels holds when it runs. Each
	 * section is preceded by a separator, which EditorPanel.setVisible can hide together with the
	 * section.
	 */
	private void updateLayout() {
		EventQueue.invokeLater( ()->{
			removeAll();
			for(EditorPanel panel : d_activePanels) {
				addSeparator();
				addSection(panel);
			}
			// Refreshes the look of the whole rebuilt tree.
			SwingUtilities.updateComponentTreeUI(SelectionEditorPanel.this);
		});
	}

	/**
	 * Rebuilds sections when the selection changed, children were added or removed, or a selected
	 * object's supported properties changed; one match is enough, hence the break. The events are
	 * then forwarded to the active sections, including any just bound.
	 */
	@Override
	public void update(Events events) {
		for(EventChannel<?> channel : events.getChannels()) {
			if(		channel.containsChange(MerlinData.SELECTION_CHANGED) ||
					channel.containsChange(MerlinData.CHILD_ADDED) ||
					channel.containsChange(MerlinData.CHILD_REMOVED) ||
					channel.getChangedObjs(MerlinData.SUPPORTED_PROPS_CHANGED).stream().anyMatch(o -> d_md.selection.isSelected(o))	) {
				updatePanels();
				updateLayout();
				break;
			}
		}

		//Only update active panels
		for(EditorPanel panel : d_activePanels)
			panel.update(events);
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
			// Updates are paused while the property is written and resumed afterwards; the control
			// is then marked unmodified.
			MerlinData md = MerlinApp.getApp().getData();
			md.pauseUpdates();
			setProp(d_prop, d_data, d_control);
			md.resumeUpdates();
			setModified(d_control, false);
		}

		@Override
		protected void initFromProp()
		{
			// Runs only if the update lock can be taken; while a commit holds it, the refresh is
			// skipped, so the control is not overwritten during the commit.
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

public static class UDPropConnection extends NumberPropConn<UnitDouble>
{
    public UDPropConnection(IObjectProp<IMerlinObj,UnitDouble> prop, guiUnitDoubleField control)
    {
        // The field is passed as its guiValueField type, which NumberPropConn expects.
        super(prop,(guiValueField)control,UnitDouble.class);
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
			// The field may be empty, accepts 0 to 100 percent and is 5 columns wide.
			super(new OpacityUDProp(), fld);
			fld.setEmptyAllowed(true);
			fld.setValueRange(UnitDoubleVR.between(0, 100, NonSI.PERCENT, true, true));
			fld.setColumns(5);
		}
		private static class OpacityUDProp implements IObjectProp<IMerlinObj, UnitDouble>
		{
			/**
			 * Stored opacity, read and written through the plain default property.
			 */
			private final IObjectProp<IMerlinObj, IOpacity> d_opacity = new DefProp<>(MerlinData.OPACITY);

			@Override
			public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs)
			{
				return d_opacity.filterObjs(objs);
			}
			@Override
			public PropValue<UnitDouble> get(MerlinData md, Collection<? extends IMerlinObj> objs)
			{
				// Converts the stored fraction to a whole percent: 0.456 becomes Math.round(45.6)
				// = 46 %. A null opacity stays null.
				PropValue<IOpacity> val = d_opacity.get(md, objs);
				return val.map(ival -> 
				{
					if (ival == null)
						return null;
					double cval = ival.getValue();
					return new UnitDouble(Math.round(cval*100), NonSI.PERCENT);
				});
			}
			@Override
			public void set(MerlinData md, Collection<? extends IMerlinObj> objs, UnitDouble newVal)
			{
				UnitDouble udval = newVal;
				// Back to a fraction: 46 % gives 0.46f. Only a committed edit writes, so a stored
				// 0.456 is not rounded just by being shown.
				IOpacity opacityVal = new Opacity((float)(udval.getValue(NonSI.PERCENT)*.01));
				d_opacity.set(md, objs, opacityVal);
			}
		}
	}
	
	/**
	 * Modified when either the optional checkbox or the color button is modified. BehaviorPropSect
	 * passes a null checkbox.
	 */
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
			return checkBox != null && checkBox.isModified() || btn.isModified();
		}
		
		@Override
		public void setModified(boolean modified) {
			if (checkBox != null) checkBox.setModified(modified);
			btn.setModified(modified);
		}
		
	}

	private static class ColorConn extends ASinglePropConnection<IObjectProp<IMerlinObj, Color>, ColorButton>
			implements Observer
	{
		public ColorConn(ColorButton cb)
		{
			// Defaults to MerlinData.COLOR; OccGroupPnl passes the group color property instead.
			this(cb, MerlinData.COLOR);
		}
		public ColorConn(ColorButton cb, TypedProp<Color> prop)
		{
			super(new DefProp<>(prop), cb);
			// ColorButton notifies as a java.util.Observable, and any notification counts as a
			// control change.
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
			// A null color shows as white; when there is no shared value the button gets null.
			comp.setColor(val.map(color -> color != null ? color : Color.WHITE).orElse(null));
			comp.setModified(false);
		}
		@Override
		public void setProp(IObjectProp<IMerlinObj, Color> prop,
				Collection<? extends IMerlinObj> objs, ColorButton comp)
		{
			Color color = comp.getColor();
			// With no chosen color the objects are left untouched.
			if (color == null)
				return;
			setPropRecursive(Intl.intl("Set Color"), prop, objs, color);
		}
	}

	private static class MaterialConn extends ASinglePropConnection<IObjectProp<IMerlinObj, IMaterial>, MaterialBtn> implements IObserver
	{
		public MaterialConn(MaterialBtn btn)
		{
			super(new MaterialProp(), btn);
			// Button notifications trigger a commit through onControlChanged.
			btn.addObserver(this, true);
		}

		@Override
		public void update(IObservable o, Object arg)
		{ onControlChanged(); }
		@Override
		public void setProp(IObjectProp<IMerlinObj, IMaterial> prop, Collection<? extends IMerlinObj> objs, MaterialBtn comp)
		{
			Material mat = (Material)comp.getMaterial();
			setPropRecursive(Intl.intl("Set Material"), prop, objs, mat);
		}
		@Override
		public void initFromProp(IObjectProp<IMerlinObj, IMaterial> prop,
				Collection<? extends IMerlinObj> objs, MaterialBtn comp)
		{
			MerlinData md = MerlinApp.getApp().getData();
			PropValue<IMaterial> val = prop.get(md, objs);
			// A shared value, possibly null, goes into the button; otherwise it shows as multiple.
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
			// Width goes through DoorWidthProp so its undo entry restores whole objects.
			final guiUnitDoubleField fldWid = new MerlinUDF(6);
			IPropConnection connWid = new UDPropConnection(new DoorWidthProp(EgressDoor.WIDTH), fldWid);
			addConnection(connWid);

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			gb.rowSpace = 2;
			gb.addRow(new Object[] { lblOverride(this, Intl.intl("Width:"), EgressDoor.WIDTH.desc, EgressDoor.WIDTH), fldWid, 0, 1. });

			// Flow rate and door state rows follow the width in the same grid.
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
			
			// Wait time is a distribution edited in a compact panel; CurveConn commits when the
			// editor reports a valid value.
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

		/**
		 * Undo restores the complete state of every locally defined object rather than only the
		 * width property.
		 */
		@Override
		protected void saveState(final MerlinData md, final TypedProp<UnitDouble> prop,
			Collection<? extends IMerlinObj> objs, final UnitDouble newVal)
		{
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
			// A Z min equal to Floor.CURR_FLOOR shows as the CURR_FLOOR text and a Z max equal to
			// Floor.NEXT_FLOOR as NEXT_FLOOR, instead of a number.
			zminFld.aliasValue(Floor.CURR_FLOOR, new String[] { Intl.intl("CURR_FLOOR"), "" });
			final MerlinUDF zmaxFld = new MerlinUDF(0);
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
			// global selects the hook for the whole model (empty selection) or the one for the
			// selected imported geometry.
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
			occCountFld.setEditable(false);

			// Read-only: the anonymous property ignores writes and filters nothing, and its get
			// only counts.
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
		 * Counts recursively: each agent adds 1, each source adds countOccupants, and each
		 * composite adds the count of its members. Example: a group holding two agents and a
		 * source yielding 5 gives 7.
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
	 * Maximum occupant count the source's flow rate function yields for the source's seed over
	 * SimParams.RUNTIME_MAX.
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
			// Used for occupant targets; the shown count is the size of MerlinUtil.flatten(objs,
			// type).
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
			// Corridor width goes through CorridorDoorWidthProp so its undo entry restores whole
			// objects.
			IPropConnection connWidth = new UDPropConnection(new CorridorDoorWidthProp(), fldWidth);
			addConnection(connWidth);

			// Each door action is both the button's listener and a connection, so it receives the
			// bound corridors.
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
			List<IMerlinObj> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			Undo.insertUndoEntry_restore(md, modObjs);
		}
	}
	/**
	 * Connection for opening a door dialog.
	 */
	private static class CorridorDoorAction implements IPropConnection, ActionListener
	{
		private final Component d_parent;
		private final String d_dlgTitle;
		private final TypedProp<DoorInfo> d_doorProp;
		/**
		 * Set by bind and cleared by release; a click while unbound does nothing.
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
			if (d_objs == null)
				return;
			// The dialog edits copies: CorridorDoorPnl binds to door info taken from cloned
			// corridors, so cancelling leaves the model untouched.
			final CorridorDoorPnl pnl = new CorridorDoorPnl(d_doorProp);
			pnl.bind(d_objs);

			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), d_dlgTitle, 9);
			guiPanel mainPanel = dlg.getDialogPane();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(pnl);

			// Result 1 confirms; only then are the copies written back.
			if (dlg.doModal() == 1)
			{
				AMerlinOp op = new AMerlinOp()
				{
					@Override
					public void run(MerlinApp app, MerlinData md)
					{
						// Saving runs under the write lock in one Edit Door undo step.
						try (MerlinData.WriteLock lock = md.lockWrite()) {
							Undo.begin( Intl.intl("Edit Door") );
							pnl.save(md, d_objs);
							Undo.end(md);
						}
					}
				};
				// Dispatched after the dialog has closed and the click handling has finished.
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
			// Refuge checkbox, speed modifier and capacity rows in one grid.
			addRefugeCheckbox(this, gb, IEgressOccupiable.REFUGE_AREA, PredefTags.SAFE.name);
			addSpeedModifier(this, gb);
			addCapacityEditor(this, gb);
		}
	}

	public static class DoublePropConn extends NumberPropConn<Double> {		
		public DoublePropConn (CompElementActions.IObjectProp<IMerlinObj, Double> prop, guiDoubleField control) {
			super(prop, control, Double.class);
		}
	}
		
	private static class CorridorDoorPnl extends EditorPanel {
		private static final long serialVersionUID = 2279557250990357514L;
		private final TypedProp<EgressCorridor.DoorInfo> d_doorProp;
		private List<EgressCorridor.DoorInfo> d_boundDoors;
		
		public CorridorDoorPnl (TypedProp<EgressCorridor.DoorInfo> doorProp) {
			d_doorProp = doorProp;
						
			{	guiUnitDoubleField topWid = new MerlinUDF(6);
				// A width equal to EgressCorridor.DOOR_STAIR_WIDTH shows as the STAIR_WIDTH text.
				topWid.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, Intl.intl("STAIR_WIDTH"));
				// These connections edit the DoorInfo copies bound in bind(), not the corridors
				// themselves.
				IPropConnection topWidConn = new UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.DoorInfo.WIDTH),  topWid);
				addConnection(topWidConn);

				GridBagHelper gb = new GridBagHelper(this);
				gb.addRow(EgressCorridor.DoorInfo.WIDTH.getNameWithColon(), topWid, 0, 1d);
				addFlowrate(this, gb);
				addCorridorDoorState(this, gb);
				gb.finalizeRows();
			}			
		}
		
		// Binds clones of the corridors' door info so edits stay pending until saved
		@Override public void bind (Collection<? extends IMerlinObj> objs) {
			// One entry per corridor, in the order theUtil.filter returns them; save relies on
			// that order.
			d_boundDoors = new ArrayList<>();
			for (EgressCorridor corr : theUtil.filter(objs, EgressCorridor.class)) {
				corr = (EgressCorridor) corr.clone();
				// An identity test against TOP_DOOR picks the top door; any other property means
				// the bottom door.
				EgressCorridor.DoorInfo di = d_doorProp == EgressCorridor.TOP_DOOR ? corr.getTopDoor() : corr.getBottomDoor();
				d_boundDoors.add(di);
			}
			super.bind(d_boundDoors);
		}
		
		/**
		 * Writes each edited copy back to the corridor at the same position, after an undo entry
		 * for the door property. It is called with the same objects given to bind.
		 */
		public void save (MerlinData md, Collection<? extends IMerlinObj> objs) {
			if (d_boundDoors == null) return;
			Collection<EgressCorridor> corridors = theUtil.filter(objs, EgressCorridor.class);
			Undo.insertUndoEntry_propRestore(md, corridors, d_doorProp);
			// bind and save filter the same collection, so the counts match and index ix pairs
			// each corridor with its copy.
			assert corridors.size() == d_boundDoors.size();
			int ix = 0;
			for (EgressCorridor corr : corridors) {
				corr.set(d_doorProp, d_boundDoors.get(ix++));
			}
		}
		
		/**
		 * Drops the copies so that a save without a new bind does nothing.
		 */
		@Override public void release () {
			super.release();
			d_boundDoors = null;
		}
	}

	/**
	 * Binds a wait-until source editor; stored values are checked against the editor's value type.
	 */
	private static class WaitConn<T extends IWaitUntilSrc> extends ASinglePropConnection<TypedProp<T>, JComponent> {
		private final IValEditor<T> d_editor;
		
		public WaitConn (TypedProp<T> prop, IValEditor<T> editor) {
			super(prop, editor.getComponent());
			d_editor = editor;
			// Commits only when the editor component, if it validates, accepts the value.
			d_editor.addValueListener(e -> {
				if (!(editor.getComponent() instanceof Validateable) || ((Validateable)editor.getComponent()).validateData(true, true))
					onControlChanged();
			});
			// Also observes data events directly, not only through its section.
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override public void initFromProp (TypedProp<T> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
			PropValue<T> waitObj = CompositePropertyUtil.getValue(prop, objs);
			// A value of another type, e.g. when the objects share none, shows as null.
			T waitSrc = d_editor.getType().isInstance(waitObj.orElse(null)) ? d_editor.getType().cast(waitObj.orElse(null)) : null;
			d_editor.setValue(waitSrc);
			if (comp instanceof Modifiable) ((Modifiable)comp).setModified(false);
		}
		
		@Override public void setProp (TypedProp<T> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
			setProp(prop, objs, d_editor.getValue());
		}
		
		public void setProp (TypedProp<T> prop, Collection<? extends IMerlinObj> objs, T val) {
			// Null means nothing to apply; otherwise one undo step restores the property on the
			// objects.
			if (val != null) {
				Undo.begin(Intl.intl("Edit Property"));
				Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
				CompositePropertyUtil.setValue(prop, val, objs);
				Undo.end(MerlinApp.getApp().getData());
			}
		}
	}

	public static class CurveConn<T extends IDistributedVal<UnitDouble>> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, T>, JComponent> {
		private final Class<T> d_valType;
		private final IValEditor<? super T> d_editor;
		private final CompElementActions.IObjectProp<IMerlinObj, T> d_prop;
		
		public CurveConn (TypedProp<T> prop, IValEditor<? super T> editor) {
			// The value class comes from the property's declared type.
			this(prop.type, new CompElementActions.DefProp<>(prop), editor);
		}

		public CurveConn (Class<T> valType, CompElementActions.IObjectProp<IMerlinObj, T> prop, IValEditor<? super T> editor) {
			super(prop, editor.getComponent());
			d_valType = valType;
			d_prop = prop;
			d_editor = editor;
			PropertyChangeListener listener = e -> {
				if (!(editor.getComponent() instanceof Validateable) || ((Validateable)editor.getComponent()).validateData(true, true))
					onControlChanged();
			};
			editor.addValueListener(listener);
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override public void initFromProp (CompElementActions.IObjectProp<IMerlinObj, T> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
			PropValue<T> curveObj = d_prop.get(MerlinApp.getAppData(), objs);
			T curve = d_valType.isInstance(curveObj.orElse(null)) ? d_valType.cast(curveObj.orElse(null)) : null;
			d_editor.setValue(curve);
			if (comp instanceof Modifiable) ((Modifiable)comp).setModified(false);
		}
		
		@Override public void setProp (CompElementActions.IObjectProp<IMerlinObj, T> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
			setProp(prop, objs, (Object) d_editor.getValue());
		}
		
		@SuppressWarnings("unchecked")
		public void setProp (CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, Object val) {
			if (val != null && d_editor.getType().isInstance(val)) {
				Undo.begin(Intl.intl("Edit Property"));
				d_prop.set(MerlinApp.getAppData(), objs, (T) val);
				Undo.end(MerlinApp.getApp().getData());
			}
		}
	}
		
	/**
	 * Adds the occupant tags row only when every selected object supports CUSTOM_OCC_TAGS.
	 */
	private static void addCustomOccTagProps (Set<TypedProp<?>> props, PropBuilder builder) {
		if (!props.contains(IEgressComp.CUSTOM_OCC_TAGS)) return;
		
		StrTagsField tagsEd = new StrTagsField();
		tagsEd.setRequestFocusOnFailedValidate(false);
		// Null is allowed so the field can show mixed or unset values.
		tagsEd.setNullAllowed(true);
		tagsEd.setColumns(10);
		builder.addConnection(new TagsPropConnection(IEgressComp.CUSTOM_OCC_TAGS,  tagsEd));
		
		GridBagHelper gb = builder.prepareNewRowGroup(1);
		gb.addRow(lblOverride(builder.getPanel(), Intl.intl("Occupant Tags:"), 
				"<html>" + Intl.intl("Tags that are applied to occupants when they use the component.<br>" + 
				"For doors, the tags are applied when the occupant crosses the door. For <br>other components, the tags are applied when the occupant enters the space<br>" + 
				"and removed when the occupant exits the space."),
				IEgressComp.CUSTOM_OCC_TAGS),  tagsEd);
	}
	
	private static class CorridorExtraPnl2 extends EditorPanel {
		private static final long serialVersionUID = 5678849257367198406L;
		
		public CorridorExtraPnl2 () {
			HTMLBtn extraInfoBtn = new HTMLBtn(Intl.intl("Additional Info"));
			ViewMoreProp vmProp = new ViewMoreProp(extraInfoBtn);
			addConnection(vmProp);
			
			// Travel direction combo; OnewayProp also resets moving walkways when ALL is chosen.
			OnewayComboBox ocb = new OnewayComboBox();
			addConnection(new ComboPropConn<EgressDoorDir, OnewayComboBox>(new OnewayProp(), ocb));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			WrappedComp<guiLabel> oneWayLbl = lblOverride(this, IEgressConnector.TRAVEL_DIR);
			gb.addRow(oneWayLbl, ocb, 0);
			gb.addRow(extraInfoBtn, 0);
		}
		
		/** Opens a dialog with the bounds and occupancy sections for the bound objects */
		private static class ViewMoreProp implements IPropConnection, ActionListener {
			private final Component d_parent;
			private Collection<? extends IMerlinObj> d_objs;
			
			public ViewMoreProp (HTMLBtn btn) {
				d_parent = btn;
				btn.addActionListener(this);
			}
			
			/**
			 * Builds fresh bounds and room info panels on each click, lays them out under titled
			 * separators, then binds them so their updaters fill the fields. The dialog is modal
			 * and writes nothing back.
			 */
			@Override public void actionPerformed (ActionEvent e) {
				BoundsSect bounds = new BoundsSect();
				RoomInfoSect roomInfo = new RoomInfoSect();
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), Intl.intl("Stair and Ramp Information"), 16);
				guiPanel mainPnl = dlg.getDialogPane();
				GridBagHelper gb = new GridBagHelper(mainPnl);
				gb.addFilledRow(new TitleSeparator(Intl.intl("Bounds")));
				gb.indent();
					bounds.addToLayout(gb);
				gb.unindent();

				gb.addFilledRow(new TitleSeparator(Intl.intl("Occupancy")));
				gb.indent();
					roomInfo.addToLayout(gb);
				gb.finalizeRows();

				// Binding after layout starts each panel's background updater for the fields just
				// shown.
				bounds.bind(d_objs);
				roomInfo.bind(d_objs);
				
				dlg.setResizable(true);
				dlg.doModal();
			}

			@Override public void bind (Collection<? extends IMerlinObj> objs) { d_objs = objs; }
			@Override public void release () { d_objs = null; }

			@Override public void commit () { }

			@Override public void update (Events events) { /* nothing needed */ }
			
		}
	}
	
	private static class CameraControlSect extends EditorPanel {		
		private static final long serialVersionUID = 735559975360379055L;

		public CameraControlSect () {
			// The checkbox label also serves as its scenario override indicator.
			WrappedComp<guiMultiStateCheckBox> controllableCB = checkBoxOverride(this, Viewpoint.PROP_SECURITY, false);
			addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(Viewpoint.PROP_SECURITY), controllableCB.comp));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(controllableCB);
		}
	}

	private static class CameraOrientSect extends EditorPanel {
		private static final long serialVersionUID = 6159519025359868412L;

		public CameraOrientSect () {
			// Each axis field edits one component of the pan-tilt-zoom orientation vector.
			int numCols = 5;
			guiDoubleField xfld = new guiDoubleField();
			xfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Viewpoint.PROP_PTZ_ORIENT, 0), xfld));
			
			guiDoubleField yfld = new guiDoubleField();
			yfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Viewpoint.PROP_PTZ_ORIENT, 1), yfld));

			guiDoubleField zfld = new guiDoubleField();
			zfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Viewpoint.PROP_PTZ_ORIENT, 2), zfld));

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (X):"), "", Viewpoint.PROP_PTZ_ORIENT), xfld, 0);
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (Y):"), "", Viewpoint.PROP_PTZ_ORIENT), yfld, 0);
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (Z):"), "", Viewpoint.PROP_PTZ_ORIENT), zfld, 0);
		}
	}
	
	/** Maps one component (0 = x, 1 = y, otherwise z) of a vector property */
	private static class VectorProp extends CompElementActions.MappedProp<IMerlinObj, Double, Vector3d> {
		public VectorProp (TypedProp<Vector3d> prop, int ix) {
			super(
					new CompElementActions.DefProp<>(prop),
					(obj, vec) -> { 
						// A missing vector reads as null.
						if (vec == null) return null;
						Double d;
						switch (ix) {
							case 0:  d = vec.x; break;
							case 1:  d = vec.y; break;
							default: d = vec.z; break;
						}
						return d;
			}, (obj, v) -> {
				// Writes copy the object's current vector and replace one component: (1, 2, 3)
				// with ix 1 and value 5 gives (1, 5, 3).
				Vector3d vec = obj.get(prop);
				Vector3d newVec = new Vector3d(vec);
				switch (ix) {
					case 0: newVec.x = v; break;
					case 1: newVec.y = v; break;
					default: newVec.z = v; break;
				}
				return newVec;
			});
		}
	}
	
	private static class CameraLimitsSect extends EditorPanel {
		private static final long serialVersionUID = -8095722618467231604L;
		private Collection<? extends IMerlinObj> d_boundObjs = Collections.emptyList();

		public CameraLimitsSect () {
			GridBagHelper gb = new GridBagHelper(this, false);
			gb.rowSpace = 1;

			// Pan range is unbounded, tilt is limited to -90..90 degrees, zoom to values above 1,
			// and every max speed to values above 0; values are stored in radians, radians per
			// second or plain factors.
			addPTZSpec(gb, Intl.intl("Pan"),  Viewpoint.PROP_PAN_INFO,  7, SI.RADIAN, UnitDoubleVR.UNBOUNDED,								          14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0, SI.RADIAN.divide(SI.SECOND), true));
			addPTZSpec(gb, Intl.intl("Tilt"), Viewpoint.PROP_TILT_INFO, 7, SI.RADIAN, UnitDoubleVR.between(-90, 90, NonSI.DEGREE_ANGLE, true, true), 14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0, SI.RADIAN.divide(SI.SECOND), true));
			addPTZSpec(gb, Intl.intl("Zoom"), Viewpoint.PROP_ZOOM_INFO, 10, Unit.ONE, UnitDoubleVR.above(1d, Unit.ONE, true), 15, Unit.ONE.divide(SI.SECOND), UnitDoubleVR.above(0, Unit.ONE.divide(SI.SECOND), true));
		}
		
		/**
		 * Adds min, max and max speed fields for one spec, mapped to entries 0, 1 and 2 by
		 * CameraRangeProp, and lays them out on one row after a bold name.
		 */
		private void addPTZSpec (GridBagHelper gb, String name, TypedProp<Viewpoint.PTZSpec> prop, int rangeUnitType, Unit rangeStoreUnit, UnitDoubleVR rangeRange, int speedUnitType, Unit speedStoreUnit, UnitDoubleVR speedRange) {
			guiUnitDoubleField minFld = newField(rangeUnitType, rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 0), minFld));

			guiUnitDoubleField maxFld = newField(rangeUnitType, rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 1), maxFld));

			guiUnitDoubleField speedFld = newField(speedUnitType, speedRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, speedStoreUnit, 2), speedFld));
			
			gb.addRow(getBoldLbl(name), Intl.intl("Min:"), minFld, Intl.intl("Max:"), maxFld, Intl.intl("Max Speed:"), speedFld);
		}

		private static guiUnitDoubleField newField (int unitType, UnitDoubleVR range) {
			guiUnitDoubleField fld = new MerlinUDF(unitType, range);
			fld.setColumns(7);
			return fld;
		}
		
		private static guiLabel getBoldLbl (String text) {
			return new guiLabel("<html><b>" + text + "</b></html>");
		}
		
		@Override public void bind (Collection<? extends IMerlinObj> objs) {
			// Only viewpoints are bound, and the list is kept so that updateEnabled can test them.
			objs = new ArrayList<>(MerlinUtil.flatten(objs, Viewpoint.class));
			super.bind(objs);
			d_boundObjs = objs;
			updateEnabled();
		}
		@Override public void release () {
			super.release();
			d_boundObjs = Collections.emptyList();
		}
		
		@Override public void update (Events events) {
			super.update(events);
			updateEnabled();
		}
		
		// Limits are editable only when some bound viewpoint is controllable
		private void updateEnabled () {
			PropValue<Boolean> oval = CompositePropertyUtil.getValue(Viewpoint.PROP_SECURITY, d_boundObjs);
			// Enabled when the shared security flag is true or when it differs between viewpoints;
			// false or absent disables the limits.
			setEnabled(oval.asOption().orElse(false) || oval.isNonUniform());
		}
	}
	
	/** Maps one entry (0 = min, 1 = max, 2 = max speed) of a PTZ spec property */
	private static class CameraRangeProp extends CompElementActions.MappedProp<IMerlinObj, UnitDouble, Viewpoint.PTZSpec> {
		public CameraRangeProp (TypedProp<Viewpoint.PTZSpec> prop, Unit storeUnit, int ix) {
			super(
					new CompElementActions.DefProp<>(prop),
					(obj, ptz) -> { 
						// A missing spec reads as null; otherwise the chosen entry is returned in
						// storeUnit.
						if (ptz == null) return null;
						return new UnitDouble(asList(ptz)[ix], storeUnit);
					}, (obj, val) -> {
						// Writes rebuild the spec with one entry replaced: (0, 3.14, 1) with ix 1
						// and 2 rad gives (0, 2, 1). A null value returns null.
						if (val == null) return null;
						Viewpoint.PTZSpec spec = obj.get(prop);
						double[] newSpecList = asList(spec);
						newSpecList[ix] = val.getValue(storeUnit);
						return newSpec(newSpecList);
			});
		}
		
		private static double[] asList (Viewpoint.PTZSpec range) { return new double[] { range.rangeMin, range.rangeMax, range.maxSpeed }; }
		private static Viewpoint.PTZSpec newSpec (double[] list) { return new Viewpoint.PTZSpec(list[0], list[1], list[2]); }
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
			// Actions are kept separately; the section's connections are bound to behaviors.
			d_actions = theUtil.filter(objs, IBehaviorAction.class);
			
			Set<Behavior> behaviors = new LinkedIdentityHashSet<>(theUtil.filter(objs, Behavior.class)); //behaviors explicitly currently selected
			
			//objects corresponding to the behaviors of the selected actions
			for (IBehaviorAction action : theUtil.filter(objs, IBehaviorAction.class))
				behaviors.add((Behavior)MerlinApp.getApp().getData().hierarchy.getParent(action));
			
			// Identity set, so two actions of one behavior add it only once.
			this.d_behaviors = behaviors;
			
			// Connections are bound to the behaviors; subclasses rebind some of them to other
			// objects in updateBinding, which runs afterwards.
			super.bind(d_behaviors);
			
			updateBinding(objs);
		}
		
		/**
		 * First behavior in insertion order, or null when there is none.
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
		
		/**
		 * Rows for the behavior name, the action name with arrow buttons, and the scenario setup.
		 */
		public BehaviorSect(ScenarioRoot wrappedComp) {
			d_behaviorFld = new guiTextField();
			Dimension dim = new Dimension(150, d_behaviorFld.getPreferredSize().height);
			d_behaviorFld.setPreferredSize(dim);
			d_behaviorConn = new NamePropConnection(d_behaviorFld);
			addConnection(d_behaviorConn);
			
			d_actionFld = new guiTextField();
			d_actionFld.setPreferredSize(dim);
			d_actionFld.setEditable(false);
			// The action name is shown but not edited here.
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
			// Supported scenario properties are computed from d_allObjects, which updateBinding
			// sets to the whole selection.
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
				// Example: with the action at index 2 of 4, the left arrow goes to 1; an
				// out-of-range index does nothing.
				int currix = getActionIndex();
				int nextix = currix+direction;
				if (nextix < 0 || nextix >= getBehavior().getMembers().size()) return; //don't do anything if the new index is out of bounds
				
				IBehaviorAction nextAction = getAction(nextix);
				if (nextAction != null) {
					MerlinData md = MerlinApp.getApp().getData();
					// Moving to another action is a selection change recorded as its own undo
					// step.
					Undo.begin(Intl.intl("Select Next Action"));
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(nextAction);
					Undo.end(md);
				}
			}
			
		}
		
		@Override
		protected void updateBinding(Collection<? extends IMerlinObj> objs) {
			// super.bind bound every connection to the behaviors; these lines rebind the action
			// name to the actions and the scenario setup to the whole selection.
			super.updateBinding(objs);
			d_allObjects = objs;
			d_actionConn.bind(d_actions);
			d_behaviorConn.bind(d_behaviors);
			d_overrideConn.bind(objs);
			
			//show or hide components based on what behaviors/actions are allowed to be scrolled through
			d_behaviorFld.setEditable(d_actions.isEmpty());
			d_actionFld.setVisible(!d_actions.isEmpty());
			d_actionLbl.setVisible(!d_actions.isEmpty());
			
			// Arrows show only for exactly one behavior, exactly one selected action and more than
			// one member to step through.
			boolean scrollEnabled = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1 && d_actions.size() == 1;
			d_leftBtn.setVisible(scrollEnabled);
			d_rightBtn.setVisible(scrollEnabled);
			if (scrollEnabled) {
				int actionix = getActionIndex();
				// A selected action not found in the behavior leaves the arrow states as they
				// were.
				if (actionix >= 0) {
					d_leftBtn.setEnabled(actionix > 0);
					d_rightBtn.setEnabled(actionix < getBehavior().getMembers().size()-1);
				}
			}
			
		}
		
		/** @return the index of the action in the behavior that is shown by the actionFld, or -1 if it is not present in the behavior **/
		private int getActionIndex() {
			// Position among the behavior's IBehaviorAction members, matched by identity; -1 when
			// absent.
			int ix = 0;
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class)) {
				if (action == getAction()) return ix;
				ix++;
			}
			return -1;
		}
		
		/**
		 * Member at position ix in the same order, or null past the end.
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
			// Initial delay, color and tag rows; the color button has no override checkbox.
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactDistributedValPnl(Intl.intl("Initial Delay"), 1);
			addConnection(new CurveConn<>(Behavior.PROP_INI_DELAY, delayPnl));
			
			ColorComp color = new ColorComp(null, new ColorButton());
			addConnection(new ColorConn(color.btn));
			
			// The tag buttons act on getObjects(), which for this section are the bound behaviors.
			TagControls tagCtrls = SelectionEditorPanel.getTagControls(this::addConnection, this::getObjects);
			
			GridBagHelper bg = new GridBagHelper(this);
			bg.rowSpace = 1;
			bg.addRow(new Object[] {lblOverride(this, Behavior.PROP_INI_DELAY), delayPnl, 1., 0});
			bg.addRow(new Object[] {lblOverride(this, MerlinData.COLOR), color.btn, 1., 0});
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
			// The chooser reports changes through its communicator, and each counts as a control
			// change.
			control.getComm().addObserver((o,arg) -> onControlChanged());
		}
		
		@Override
		public void setProp(TypedProp<T> prop, Collection<? extends IMerlinObj> objs, DiscreteChooser<T> comp) {
			T selection = comp.getObj();
			// Nothing is applied when no object is chosen.
			if (selection == null) return;
			
			MerlinData md = MerlinApp.getApp().getData();
			assert md != null;
			
			Undo.begin(Intl.intl("Edit Property"));
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			CompositePropertyUtil.setValue(prop, selection, objs);
			Undo.end(md);
		}
		
		@Override
		public void initFromProp(TypedProp<T>prop, Collection<? extends IMerlinObj> objs, DiscreteChooser<T> comp) {
			PropValue<T> choice = CompositePropertyUtil.getValue(prop, objs);
			T shownT = choice.orElse(null);
				
			// Shared value, or null when mixed or unset.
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
			// An inverted connection shows the stored set as the unselected objects.
			if (d_inverted) comp.setUnselectedObjs(objSet);
			else comp.setValue(objSet);
			comp.setModified(false);
		}
		
		@Override
		public void setProp(CompElementActions.DefProp<Set<T>> prop, Collection<? extends IMerlinObj> objs, SetChooser<T> comp) {
			Set<T> objSet = d_inverted ? comp.getUnselectedObjs() : comp.getObjs();
			// A null set means nothing usable, and nothing is written.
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
			// Null entries stay in the drop-down array but are left out of the tracked list.
			d_availActions = theUtil.filter(Arrays.asList(actions), a -> a != null);
			
			d_button = new DropDownButton(actions);
			
			d_shortDescs = new HashMap<>(d_availActions.size());
			// Short descriptions are saved once here and restored on every enable.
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
			
			// When enabled, every tracked action is enabled and gets its saved description back.
			if (isEnabled()) d_availActions.stream().forEach(a -> {
				a.setEnabled(true);
				a.putValue(Action.SHORT_DESCRIPTION, d_shortDescs.get(a));
			});
			
			// The label tooltip says whether a new action is added or inserted after the current
			// one.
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
			
			// Choosing elevators narrows the floor combo through updateFloorElevators.
			ElevatorChooser elevator = new ElevatorChooser(MerlinApp.getApp().getData(), updateFloorElevators);
			addConnection(new SetPropConnection<>(GotoElevators.PROP_ELEVATORS, elevator));
			
			addConnection(new ComboPropConn<>(new CompElementActions.DefProp<>(GotoElevators.PROP_FLOOR), floor));
			
			elevator.addValueListener(e -> updateFloorElevators.accept(elevator.getElevators()));
			// Starting an edit of the elevator set also refreshes the floor list.
			elevator.addPropertyChangeListener("edit", (e) -> { //dynamically update available floors when user starts editing elevators for the call
					if ((Boolean)e.getNewValue()) updateFloorElevators.accept(elevator.getElevators());
				});

			// MigLayout puts the elevator label and chooser on the first line and the floor label
			// and combo on the next.
			setLayout(new MigLayout("al center center, insets 0, gap 6"));
			add(lblOverride(this, GotoElevators.PROP_ELEVATORS));
			add(elevator);
			add(lblOverride(this, GotoElevators.PROP_FLOOR), "newline");
			add(floor, "growx");
		}
	}

private static class GotoQueueSect extends EditorPanel
{
    public GotoQueueSect()
    {
        MerlinData md=MerlinApp.getApp().getData();
        QueueChooser chooser=new QueueChooser(md);
        addConnection(new SetPropConnection<>(GotoQueue.PROP_QUEUE_DESTINATIONS,chooser));
        GridBagHelper gbh=new GridBagHelper(this);
        gbh.addRow(lblOverride(this,GotoQueue.PROP_QUEUE_DESTINATIONS),chooser);
    }
    private static final long serialVersionUID=-3147657023720063829L;
}
private static class GotoRoomsSect extends EditorPanel
{
    public GotoRoomsSect()
    {
        RoomChooser chooser=new RoomChooser(MerlinApp.getApp().getData());
        addConnection(new GotoRoomsPropConn(chooser));
        GridBagHelper gb=new GridBagHelper(this);
        gb.addRow(
            lblOverride(this,GotoRooms.PROP_ROOMS),
            chooser
        );
    }
    private static final long serialVersionUID=-6920240952279377180L;
}
private static class GotoRoomsPropConn extends SetPropConnection<IEgressOccupiable>
{
    public GotoRoomsPropConn(RoomChooser chooser)
    {
        super(GotoRooms.PROP_ROOMS,chooser);
    }
    @Override
    public void initFromProp(DefProp<Set<IEgressOccupiable>> prop, Collection<? extends IMerlinObj> objs, SetChooser<IEgressOccupiable> comp)
    {
        // After the rooms are shown, the chooser's filter becomes the AND of every bound GotoRooms
        // action's filter, starting from always-true. With filters f1 and f2, only rooms that pass
        // both are offered.
        super.initFromProp(prop,objs,comp);
        RoomChooser roomChooser=(RoomChooser)comp;
        Predicate<IEgressOccupiable> filter=alwaysTrue();
        for(GotoRooms room:flatten(objs,GotoRooms.class))
            filter=and(filter,room.getFilter());
        MerlinData md=MerlinApp.getAppData();
        assert(md!=null);
        roomChooser.setFilter(md,filter);
        // Whether any room is allowed follows from the combined filter.
        roomChooser.setAnyAllowed(GotoRooms.getAnyAllowed(filter));
    }
}
private static class GotoOccTargetsSect extends EditorPanel
{
    public GotoOccTargetsSect()
    {
        OccTargetsChooser chooser=new OccTargetsChooser(MerlinApp.getApp().getData());
        
        // A null entry, used for mixed values, renders as <mixed>.
        guiComboBox<DistancePref> choices=newCombo(pref->(pref==null ? 
            new Pair<>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabel(pref.name,pref.desc)),DistancePref.values());
        guiComboBox<PriorityPref> prefs=newCombo(pref->(pref==null ? 
            new Pair<>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabel(pref.name,pref.desc)),PriorityPref.values());
        
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOccTarget.PROP_DIST_PREF),choices));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOccTarget.PROP_PRIORITY_PREF),prefs));
        addConnection(new SetPropConnection<>(GotoOccTarget.PROP_TARGETS,chooser));
        
        GridBagHelper gb=new GridBagHelper(this);
        gb.rowSpace=1;
        gb.addRow(lblOverride(this,GotoOccTarget.PROP_TARGETS),chooser);
        gb.addRow(lblOverride(this,GotoOccTarget.PROP_PRIORITY_PREF),prefs,1.0);
        gb.addRow(lblOverride(this,GotoOccTarget.PROP_DIST_PREF),choices,1.0);
    }
    private static final long serialVersionUID=1;
}
private static class GotoOccSect1 extends EditorPanel
{
    public GotoOccSect1()
    {
        // Tag logic and tag field edit two properties but sit on one row.
        guiComboBox<TagLogic> tagLogicCombo=newCombo(
            o->((o!=null) ? encodeToHtmlLabel(o.name,o.desc) : new Pair<>(Intl.intl("<mixed>"),null)),
            TagLogic.values()
        );
        StrTagsField tagsFld=new StrTagsField();
        tagsFld.setRequestFocusOnFailedValidate(false);
        // Both empty and null tags are accepted.
        tagsFld.setEmptyAllowed(true);
        tagsFld.setNullAllowed(true);
        tagsFld.setColumns(10);
        guiComboBox<GotoOcc.DistancePref> distPrefCombo=newEnumCombo(GotoOcc.DistancePref.class);
        guiComboBox<GotoOcc.Tracking> trackingCombo=newEnumCombo(GotoOcc.Tracking.class);
        
        {//Tag logic and tags field share one row in a sub-panel
            guiPanel tagsComponents=new guiPanel();
            {
                GridBagHelper gb=new GridBagHelper(tagsComponents);
                gb.addRow(tagLogicCombo,tagsFld,1.0);
            }
            GridBagHelper gb=newHelper(this);
            gb.addRow(lblOverride(this,GotoOcc.PROP_GOTO_TAGS),tagsComponents,1.0);
            gb.addRow(lblOverride(this,GotoOcc.PROP_DIST_PREF),distPrefCombo,1.0);
            gb.addRow(lblOverride(this,GotoOcc.PROP_TRACKING),trackingCombo,1.0);
        }
        
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOcc.PROP_TAG_LOGIC),tagLogicCombo));
        addConnection(new TagsPropConnection(GotoOcc.PROP_GOTO_TAGS,tagsFld));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOcc.PROP_DIST_PREF),distPrefCombo));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOcc.PROP_TRACKING),trackingCombo));
    }
    private static final long serialVersionUID=1;
}
private static class GotoOccSect2 extends EditorPanel
{
    public GotoOccSect2()
    {
        // Arrival radius field accepts values above 0, in meters.
        ValueField<UnitDouble> arrivalRadiusFld=MerlinValueFields.udFld(0,DoubleVR.above(0,true),SI.METER,0);
        guiComboBox<GotoOcc.TargetNotFound> noOccs=newEnumCombo(GotoOcc.TargetNotFound.class);
        guiComboBox<GotoOcc.TargetUnreachable> unreachable=newEnumCombo(GotoOcc.TargetUnreachable.class);
        
        GridBagHelper gb=newHelper(this);
        gb.addRow(lblOverride(this,GotoOcc.PROP_ARRIVAL_RADIUS),arrivalRadiusFld,1.0);
        gb.addRow(lblOverride(this,GotoOcc.PROP_NO_OCCUPANTS),noOccs,1.0);
        gb.addRow(lblOverride(this,GotoOcc.PROP_UNREACHABLE),unreachable,1.0);
        
        // Committed through ValueFieldPropConn, which writes only valid, non-null input.
        addConnection(new ValueFieldPropConn<>(
            new DefProp<>(GotoOcc.PROP_ARRIVAL_RADIUS),
            arrivalRadiusFld,UnitDouble.class
        ));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOcc.PROP_NO_OCCUPANTS),noOccs));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOcc.PROP_UNREACHABLE),unreachable));
    }
    private static final long serialVersionUID=1;
}
private static class GotoCurrentAttractorSect extends EditorPanel
{
    public GotoCurrentAttractorSect()
    {
        guiComboBox<GotoCurrentAttractor.Tracking> trackingCombo=newEnumCombo(GotoCurrentAttractor.Tracking.class);
        ValueField<UnitDouble> arrivalRadiusFld=MerlinValueFields.udFld(0,DoubleVR.above(0,true),SI.METER,0);
        guiComboBox<GotoCurrentAttractor.TargetUnreachable> unreachableCombo=newEnumCombo(GotoCurrentAttractor.TargetUnreachable.class);
        
        GridBagHelper gb=newHelper(this);
        gb.addRow(lblOverride(this,GotoCurrentAttractor.PROP_TRACKING),trackingCombo,1.0);
        gb.addRow(lblOverride(this,GotoCurrentAttractor.PROP_ARRIVAL_RADIUS),arrivalRadiusFld,1.0);
        gb.addRow(lblOverride(this,GotoCurrentAttractor.PROP_UNREACHABLE),unreachableCombo,1.0);
        
        addConnection(new ComboPropConn<>(new DefProp<>(GotoCurrentAttractor.PROP_TRACKING),trackingCombo));
        addConnection(new ValueFieldPropConn<>(
            new DefProp<>(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS),
            arrivalRadiusFld,UnitDouble.class
        ));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoCurrentAttractor.PROP_UNREACHABLE),unreachableCombo));
    }
    private static final long serialVersionUID=1;
}
private static class AbandonOccTargetsSect extends EditorPanel
{
    public AbandonOccTargetsSect()
    {
        // Each choice shows its short and long descriptions.
        guiComboBox<Which> whichCB=newCombo(
            which->encodeToHtmlLabels(which.shortDesc,which.longDesc),
            Which.values()
        );
        
        addConnection(new ComboPropConn<>(new DefProp<>(AbandonOccTargets.WHICH),whichCB));
        
        GridBagHelper gb=new GridBagHelper(this);
        gb.addRow(lblOverride(this,AbandonOccTargets.WHICH),whichCB);
    }
    private static final long serialVersionUID=1;
}
private static class GotoExitsSect extends EditorPanel
{
    public GotoExitsSect()
    {
        ExitChooser chooser=new ExitChooser(MerlinApp.getApp().getData());
        addConnection(new SetPropConnection<>(GotoExits.PROP_EXITS,chooser));
        
        GridBagHelper gb=new GridBagHelper(this);
        gb.addRow(lblOverride(this,GotoExits.PROP_EXITS),chooser);
    }
    private static final long serialVersionUID=-3751225364472811879L;
}
/**
 * Adds the wait mode row; each wait section calls it first so the mode appears on top.
 */
private static void addWaitActionMode(EditorPanel pnl, GridBagHelper gb)
{
    // Null, used for mixed values, renders as <mixed>.
    guiComboBox<WaitMode> modeCombo=guiUtil.newCombo(
        m->(m==null ? 
            new Pair<>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabels(m.name,m.desc)),
        WaitMode.values()
    );
    pnl.addConnection(new ComboPropConn<>(new DefProp<>(IWaitAction.MODE),modeCombo));
    
    gb.addRow(lblOverride(pnl,IWaitAction.MODE),modeCombo,0);
}
private static class WaitSect extends EditorPanel
{
    public WaitSect()
    {
        IValEditor<IDistributedVal<UnitDouble>> delayPnl=
            new CompactDistributedValPnl(Intl.intl("Wait Time:"),1);
        addConnection(new CurveConn<>(Wait.TIME,delayPnl));
        
        GridBagHelper gb=new GridBagHelper(this);
        addWaitActionMode(this,gb);
        gb.addRow(
            lblOverride(this,Wait.TIME),
            delayPnl,
            1.0, 0
        );
    }
    private static final long serialVersionUID=905883487856915979L;
}
private static class WaitUntilSect extends EditorPanel
{
    public WaitUntilSect()
    {
        // The wait-until source editor is committed through WaitConn.
        IValEditor<IWaitUntilSrc> waitPnl=new WaitUntilSrcPnl(Intl.intl("Wait Until Time:"));
        addConnection(new WaitConn<>(WaitUntil.TIME_SOURCE,waitPnl));
        
        GridBagHelper gb=new GridBagHelper(this);
        addWaitActionMode(this,gb);
        gb.addRow(lblOverride(this,WaitUntil.TIME_SOURCE),waitPnl);
    }
    private static final long serialVersionUID=-9111400939967609919L;
}
private static class WaitForAssistanceSect extends EditorPanel
{
    public WaitForAssistanceSect()
    {
        AETeamsChooser chooser=new AETeamsChooser(MerlinApp.getApp().getData());
        addConnection(new SetPropConnection<>(WaitForAssistance.TEAMS,chooser));
        
        GridBagHelper gb=new GridBagHelper(this);
        addWaitActionMode(this,gb);
        WrappedComp<guiLabel> lbl=lblOverride(this,WaitForAssistance.TEAMS);
        gb.addRow(lbl,chooser,1.0,0);
    }
    private static final long serialVersionUID=-8230874143773137125L;
}
private static class AssistSect extends EditorPanel
{
    public AssistSect(MerlinData md)
    {
        //Team chooser:-----------------------
        guiComboBox<AssistedEvacTeam> teamChooser=new MerlinComboBox<>(MerlinApp.getApp().getData(),AssistedEvacTeam.class,new AssistedEvacTeam[0]);
        addConnection(new ComboPropConn<>(new DefProp<>(AssistOccupants.TEAM),teamChooser));
        
        guiComboBox<ClientAwareness> awarenessCB=newCombo(
            awareness->(awareness==null ? 
                new Pair<>(Intl.intl("<mixed>"),null) :
                new Pair<>(guiUtil.encodeToHtmlLabel(awareness.name),guiUtil.encodeToHtmlLabel(awareness.desc))
            ),
            ClientAwareness.values()
        );
        // Awareness uses a restore property, so its undo entry restores whole objects.
        addConnection(new ComboPropConn<>(newRestoreProp(AssistOccupants.CLIENT_AWARENESS),awarenessCB));
        
        //Further setup (must be done after components are initialized)
        WrappedComp<guiLabel> roomsLbl=lblOverride(this,AssistOccupants.ROOMS);
        RoomChooser roomsChooser=new RoomChooser(md);
        addConnection(new SetPropConnection<>(AssistOccupants.ROOMS,roomsChooser));
        WrappedComp<guiLabel> radiusLbl=lblOverride(this,AssistOccupants.AWARENESS_RADIUS);
        MerlinUDF radiusFld=new MerlinUDF(0,UnitDoubleVR.above(0,SI.METER,false));
        // The special disabled text stands for an infinite radius in meters.
        radiusFld.addSpecialValue(AssistOccupants.AWARENESS_RADIUS_DISABLED_STR,new UnitDouble(Double.POSITIVE_INFINITY,SI.METER));
        addConnection(new UDPropConnection(new DefProp<>(AssistOccupants.AWARENESS_RADIUS),radiusFld));
        
        //Corollary: Show/hide rooms and line-of-sight sections as appropriate (must be done after all components are initialized)
        addConnection(new ASinglePropConnection<DefProp<ClientAwareness>,guiComboBox<ClientAwareness>>(
            new DefProp<>(AssistOccupants.CLIENT_AWARENESS),awarenessCB
        )
        {
            @Override
            public void setProp(DefProp<ClientAwareness> prop, Collection<? extends IMerlinObj> objs, guiComboBox<ClientAwareness> comp){}
            @Override
            protected void initFromProp(DefProp<ClientAwareness> prop, Collection<? extends IMerlinObj> objs, guiComboBox<ClientAwareness> comp)
            {
                // This second connection on the awareness combo writes nothing. On each bind and
                // data event it shows the rooms chooser only for ROOMS awareness and the radius
                // only for LINE_OF_SIGHT; mixed values hide both.
                PropValue<ClientAwareness> val=prop.get(MerlinApp.getApp().getData(),objs);
                boolean roomVisible=(val.orElse(null)==ClientAwareness.ROOMS);
                roomsLbl.setVisible(roomVisible);
                roomsChooser.setVisible(roomVisible);
                boolean radiusVisible=(val.orElse(null)==ClientAwareness.LINE_OF_SIGHT);
                radiusLbl.setVisible(radiusVisible);
                radiusFld.setVisible(radiusVisible);
            }
        });
        
        
        //Layout:-----------------------------
        GridBagHelper gb=new GridBagHelper(this);
        gb.rowSpace=1;
        gb.addRow(lblOverride(this,AssistOccupants.TEAM),teamChooser,1.0,0);
        gb.addRow(lblOverride(this,AssistOccupants.CLIENT_AWARENESS),awarenessCB,1.0);
        gb.addRow(roomsLbl,roomsChooser,1.0);
        gb.addRow(radiusLbl,radiusFld,1.0);
    }
    private static final long serialVersionUID=-1495855788866897224L;
}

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

    private static class ChangeTagsSect extends EditorPanel {
        private static final long serialVersionUID = 1;

        @SuppressWarnings("unchecked")
        public ChangeTagsSect(MerlinData md) {
            // Operation combo; null renders as <mixed>.
            guiComboBox<ChangeTags.Operation> opCombo = guiUtil.newCombo(op -> {
                return op == null
                        ? new Pair<>(Intl.intl("<mixed>"), null)
                        : guiUtil.encodeToHtmlLabel(op.name, op.description);
            }, ChangeTags.Operation.values());
            addConnection(new ComboPropConn<>(new DefProp<>(ChangeTags.OPERATION), opCombo));

            StrTagsField tagsEd = new StrTagsField();
            tagsEd.setRequestFocusOnFailedValidate(false);
            // Starts out refusing empty tags; the helper below resets this from the bound
            // operations.
            tagsEd.setEmptyAllowed(false);
            tagsEd.setNullAllowed(true);
            addConnection(new TagsPropConnection(ChangeTags.TAGS, tagsEd));

            // empty tags are allowed only if every defined operation accepts them
            Runnable updateTagsFld = () -> {
                // Example: if one bound action's operation has tagsCanBeEmpty false, empty input
                // is refused. With no locally defined operation, allMatch over nothing gives true.
                boolean emptyAllowed = CompElementActions.flattenToLocallyDefined(ChangeTags.OPERATION, getObjects()).stream()
                        .map(c -> c.get(ChangeTags.OPERATION)).filter(Objects::nonNull)
                        .allMatch(op -> op.tagsCanBeEmpty);
                tagsEd.setEmptyAllowed(emptyAllowed);
            };
            // Runs once at construction, when no objects are bound.
            updateTagsFld.run();
            // Helper connection with no control, used only to re-run the check on bind and on data
            // events.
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

    private static class LookAtSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public LookAtSect() {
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

            // Tag logic and tags share one row through a nested panel, as in GotoOccSect1.
            guiPanel tagsComponents = new guiPanel();
            GridBagHelper gb = new GridBagHelper(tagsComponents);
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

    private static class OccTargetsSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public OccTargetsSect(MerlinData md) {
            WrappedComp<guiLabel> orientLbl = lblOverride(this, OccTarget.ORIENT);
            // Orientation is limited to -360..360 degrees.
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
         * RADIUS is required as well, though this section edits only orientation and priority.
         */
        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(OccTarget.RADIUS) &&
                    props.contains(OccTarget.ORIENT) &&
                    props.contains(OccTarget.PRIORITY);
        }
    }

    private static class AttractorGenSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        @SuppressWarnings({"unchecked", "rawtypes"})
        public AttractorGenSect(MerlinData md) {

            // ALLOWED OCCUPANTS
            Supplier<IValEditor<ObjsFilter<Tag>>> getEditor = () -> new ObjsFilterEditor<Tag>(
                    new ObjsFilterEditorComponents<>(null, Tag.class,
                            new TagsEditor(true)));
            // The popup opens an objects-filter editor over tags; its closed form shows the filter
            // through format(30).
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
            // Value editors add their own cells to the grid after the label; nextRow closes the
            // row.
            allowedOccTagsEd.add(gb);
            gb.nextRow();
            gb.add(lblOverride(this, Attractor.OCC_REACT_TIME));
            usageTime.add(gb);
            gb.nextRow();
            gb.addRow(rememberOutsideCb, 0);
        }

        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Attractor.OCC_REACT_TIME) &&
                    props.contains(Attractor.REMEMBER_OUTSIDE_AWARENESS);
        }
    }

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
            // The radius accepts values above 0 meters.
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

            // Awareness criteria get an inline value editor supplied by the property itself.
            addValueEditor(this, md, gb, (IDisplayProp) Attractor.AWARENESS_CRITERIA, true);
        }

        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Attractor.INFLUENCE_RADIUS) &&
                    props.contains(Attractor.AWARENESS) &&
                    props.contains(Attractor.ROOMS);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void addValueEditor(EditorPanel panel, MerlinData md, GridBagHelper gb, IDisplayProp<T> prop,
            boolean inline) {
        // Asks the property for an editor; without one nothing is added, and the assert reports it
        // when assertions are enabled.
        Optional<IValEditor<T>> editor = prop.newValueEditor(md, inline);
        assert editor.isPresent();
        if (!editor.isPresent()) {
            return;
        }
        // A raw DefProp over the property's plain form binds the editor.
        panel.addConnection(new ValEditorConn<>(new DefProp(prop.asProp()), editor.get()));
        gb.add(lblOverride(panel, prop));
        editor.get().add(gb);
        gb.nextRow();
    }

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
            // Influence is a variant in percent; the field starts at 100 and accepts values above
            // 0.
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

        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Attractor.ATTR_INFLUENCE) &&
                    props.contains(Attractor.ATTR_INFLUENCE_FROM) &&
                    props.contains(Attractor.IGNORE_OCC_SUSC);
        }
    }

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

        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Attractor.BEHAVIOR) &&
                    props.contains(Attractor.REQUIRES_COMPLETION) &&
                    props.contains(Attractor.RANK);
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
            // The radius must be above 0.
            MerlinUDF radiusFld = new MerlinUDF(0, DoubleVR.above(0.0, false));
            addConnection(new UDPropConnection(new CompElementActions.DefProp(Attractor.WAIT_RADIUS), radiusFld));
            WrappedComp<guiLabel> radiusLbl = lblOverride(this, Attractor.WAIT_RADIUS);
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(radiusLbl, radiusFld, 1.0);
            gb.addRow(waitTimeLbl, waitTimePnl, 1.0);
        }
        
        public static boolean testProps(Set<TypedProp<?>> props) {
            return props.contains(Attractor.WAIT_TIME) &&
                    props.contains(Attractor.WAIT_RADIUS);
        }
        
        /**
         * Visible only when the shared behavior is the wait-at-attractor behavior; mixed or other
         * behaviors hide the section.
         */
        private void updateState(Collection<? extends IMerlinObj> objs) {
            PropValue<Behavior> val = (new CompElementActions.DefProp<>(Attractor.BEHAVIOR)).get(d_md, objs);
            setVisible(val.orElse(null) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        }
        
        @Override
        public void bind(Collection<? extends IMerlinObj> objs) {
            super.bind(objs);
            // Checked again on bind and on every data event, so a behavior change shows or hides
            // it.
            updateState(objs);
            
        }
        
        @Override
        public void update(Events events) {
            super.update(events);
            updateState(getObjects());
        }
        
        
    }
    
    private static class ChangeProfilePropSect extends EditorPanel {

        private static final long serialVersionUID = 1L;
        
        private final MerlinData d_md;
        private final guiComboBox<Object> d_combo;
        private ValueConnection<?> d_valueConn;
        
        public ChangeProfilePropSect(MerlinData md) {
            d_md = md;
            // The combo shows which profile property the actions change but stays disabled; the
            // property behind it ignores writes.
            d_combo = NewChangeProfilePropPnl.createPropCombo(true);
            d_combo.setEnabled(false);
            CompElementActions.IObjectProp<IMerlinObj, Object> propProp = new CompElementActions.IObjectProp<>() {
                @Override
                public PropValue<Object> get(MerlinData md, Collection<? extends IMerlinObj> sel) {
                    // Reads the shared PROFILE_PROP; map widens the value to Object for the combo.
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
            // The value editor depends on the bound property, so it is rebuilt after bind.
            updateCompsLater();
        }
        
        
        
        @Override
        public void release() {
            // EditorPanel.release has already released the value connection, since it is in the
            // connection list; here it is also removed from that list.
            super.release();
            if (d_valueConn != null) {
                removeConnection(d_valueConn);
                d_valueConn = null;
            }
        }
        
        @Override
        public void update(Events events) {
            super.update(events);
            // Rebuilds only when a ChangeProfileProp event changed PROFILE_PROP on a bound object;
            // value edits alone keep the current editor.
            IEventRecord<ChangeProfileProp<?>> cppEvents = events.getEvents(theUtil.makeGeneric(ChangeProfileProp.class));
            if (cppEvents.isModified() && getObjects().stream().anyMatch((IMerlinObj obj) -> events.isChanged(obj, ChangeProfileProp.PROFILE_PROP))) {
                updateCompsLater();
            }
        }
        
        private void updateCompsLater() {
            // Deferred so it runs after the current bind or event pass and uses the objects bound
            // at that time.
            SwingUtilities.invokeLater(() -> updateComps(getObjects()));
        }
        
        
        /**
         * Replaces the value editor: drops the old connection, makes a new one only when the bound
         * actions share one profile property, rebuilds the grid, and binds the new connection last
         * so it reads into the editor already laid out.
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
            // Mixed properties get a text cell instead of an editor.
            if (d_valueConn == null) {
                gb.add(lbl, Intl.intl("<mixed property types>"), 0, 1.0);
            } else {
                gb.add(lblOverride(this, lbl, null, profileProp.get().asProp()));
                d_valueConn.valEditor.add(gb);
            }
            gb.nextRow();
            // Lays out the rebuilt children before the new connection is bound.
            validate();
            if (d_valueConn != null) {
                addConnection(d_valueConn);
                d_valueConn.bind(objs);
            }
        }
        
        
        /**
         * Binds the editor of one profile property. Its control is the section panel itself, which
         * carries the modified flag.
         */
        private class ValueConnection<ValT> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, ValT>, guiPanel> {
            private final IValEditor<ValT> valEditor;
            /**
             * Commits through runCommitOp with this connection's update lock, and only while
             * objects are bound.
             */
            private final PropertyChangeListener commitListener = (var e) ->
                    SelectionEditorPanel.runCommitOp(getClass(), "propertyChange", !isDataEmpty(), getUpdateLock(), (MerlinApp app, MerlinData lambdaLocalData) -> {
                        forceCommit();
                    });
            private final IProfileProp<?, ValT> d_prop;

            public ValueConnection(MerlinData md, IProfileProp<?, ValT> prop) {
                super(new CompElementActions.DefProp(prop.asProp()), ChangeProfilePropSect.this);
                d_prop = prop;
                // Editor supplied by the property itself, in its non-inline form.
                valEditor = (IValEditor<ValT>)prop.newValueEditor(md, false).get();
            }
            
            @Override
            public void bind(Collection<? extends IMerlinObj> objs) {
                super.bind(objs);
                if (valEditor != null) {
                    // The listener is attached only while the connection is bound.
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
                // The value comes from the editor's commit; null gives an empty result, which ends
                // the undo step without a change.
                Function<MerlinData, Optional<Nullable<ValT>>> computeValue = (MerlinData lambdaLocalData) -> {
                    ValT val = (ValT) valEditor.commit(lambdaLocalData);
                    if (val == null) {
                        return Optional.empty();
                    }
                    return Optional.of(Nullable.of(val));
                };
                setComputedPropRecursive(Intl.intl("Set Value"), (new CompElementActions.DefProp(d_prop.asProp())),
                        objs, computeValue);
                ChangeProfilePropSect.this.setModified(false);
            }
            @Override
            public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, ValT> prop, Collection<? extends IMerlinObj> objs, guiPanel comp) {
                // Guard: if the bound actions no longer share this property, nothing is read.
                if (CompositePropertyUtil.getValue((TypedProp<IProfileProp<?, ?>>)ChangeProfileProp.PROFILE_PROP, objs).orElse(null) != d_prop) {
                    assert false :
                            String.format(
                                    "Trying to initialize a %s value connection for the wrong property. This probably indicates we're not disconnecting at the appropriate times.",
                                    ChangeProfileProp.class.getSimpleName());
                    return;
                }
                PropValue<ValT> propVal = CompositePropertyUtil.getValue((TypedProp) d_prop, objs);
                ValT val = null;
                // A stored value of another type leaves the editor at null.
                if (!d_prop.asProp().type.isInstance(propVal.orElse(null))) {
                    // The stored value doesn't match the property's type
                    assert false;
                } else {
                    val = d_prop.asProp().type.cast(propVal.orElse(null));
                }
                // The listener is removed while the value is set, so loading a value does not look
                // like a user edit and commit it back.
                valEditor.removeValueListener(commitListener);
                valEditor.setValue(val);
                ChangeProfilePropSect.this.setModified(false);
                valEditor.addValueListener(commitListener);
            }
            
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
            // Custom setProp so that switching the location mode also adjusts the fixed location
            // in the same undo step.
            addConnection(new ComboPropConn<CreateAttractor.LocationMode, guiComboBox<CreateAttractor.LocationMode>>(new CompElementActions.DefProp(CreateAttractor.PROP_LOCATION),
                    locationCombo) {
                private final CompElementActions.IObjectProp<IMerlinObj, Point3d> d_fixedLocationProp =
                        new CompElementActions.DefProp<>(CreateAttractor.PROP_FIXED_LOCATION);
                @Override
                public void setProp(CompElementActions.IObjectProp<IMerlinObj, CreateAttractor.LocationMode> prop,
                        Collection<? extends IMerlinObj> objs, guiComboBox<CreateAttractor.LocationMode> comp) {
                    // With nothing selected in a non-editable combo there is nothing to apply.
                    if (!comp.isEditable() && comp.getSelectedIndex() < 0) {
                        return;
                    }
                    CompElementActions.IObjectProp<IMerlinObj, CreateAttractor.LocationMode> locationModeProp = prop;
                    Undo.begin(Intl.intl("Set Property"));
                    MerlinData md = MerlinApp.getApp().getData();
                    // Switching to FIXED_LOCATION gives each locally defined object without a
                    // point one at the origin (new Point3d()), after an undo entry; any other mode
                    // clears the fixed location.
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
                        d_fixedLocationProp.set(md, objs, null);
                    }
                    // The mode is written last, then the combo is re-read.
                    locationModeProp.set(md, objs, (CreateAttractor.LocationMode) comp.getSelectedItem());
                    Undo.end(MerlinApp.getApp().getData());
                    initFromProp(prop, objs, comp);
                }
            });
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(attractorsLbl, attractorChooser);
            gb.addRow(locationLbl, locationCombo);
        }
    }
    
    private static class SectionBoxPanel extends EditorPanel {
        
        private static final long serialVersionUID = 1L;
        
        public SectionBoxPanel(MerlinData md) {
            AABoxBoundsPnl boundsPnl = new AABoxBoundsPnl();
            JButton resetBtn = new JButton(Intl.intl("Reset to Model..."));
            // Reset runs ResetSectionBoxOp through UIHook.
            resetBtn.addActionListener((var e) -> {
                AMerlinOp op = new ResetSectionBoxOp();
                UIHook.run(this, "SelectionEditorPanel.SectionBoxPanel.resetSectionBoxOp", op, 0);
            });
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.rowSpace = 1;
            gbh.add(boundsPnl);
            // The six field connections join this section, so they are bound and released with it.
            addConnections(boundsPnl.generateConnections());
            gbh.add(resetBtn);
        }
    }
    
    
    /**
     * Display text for one flow rate: null is empty, density-based and infinite-limit rates get
     * fixed texts, and any other Limited rate is printed by flowFld in its display units. The
     * field's value changes as a side effect, so a scratch field is passed.
     */
    private static String format(IEgressFlowrate value, guiUnitDoubleField flowFld) {
        if (value == null) {
            return "";
        }
        if (value instanceof IEgressFlowrate.FromDensity) {
            return Intl.intl("<from density>");
        }
        IEgressFlowrate.Limited limited = (IEgressFlowrate.Limited) value;
        if (Double.isInfinite(limited.maxVal.getValueNoUnit())) {
            return Intl.intl("<unlimited>");
        }
        // Use the field to format the value in its display units
        flowFld.setValue(limited.maxVal);
        return flowFld.getText();
    }
    
    
    private static class FlowrateOverrideProp
            extends CompElementActions.MappedProp<IMerlinObj, Boolean, IEgressFlowrate> {
        public FlowrateOverrideProp() {
            // The checkbox reads true when a flow rate value is present; writing false stores
            // null, and writing true picks a value through getNewFlowrate.
            super(new CompElementActions.DefProp<>(IEgressConnector.FLOWRATE), (obj, flowrate) -> flowrate != null,
                    (obj, enabled) -> enabled != null ? getNewFlowrate(obj, enabled.booleanValue()) : null);
        }
        
        /**
         * Checking keeps an existing flow rate; otherwise the sim-param default for the door width
         * is used, and a density-based default is replaced by a Limited rate.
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
            if (flowrate instanceof IEgressFlowrate.FromDensity) {
                // A density-based default can't be overridden directly, so start from a fixed specific flowrate
                UnitDouble sflowrate = SIUS.newud(1.32, 12);
                return new IEgressFlowrate.Limited(DoorUtil.getFlowrate(sflowrate,
                        md.simParams.get(SimParams.DOOR_BOUNDARY_LAYER), doorWidth));
            }
            return flowrate;
        }
    }

	private static class FlowrateProp extends CompElementActions.DefProp<IEgressFlowrate> {
		public FlowrateProp() {
			super(IEgressConnector.FLOWRATE);
		}
		@Override
		protected PropValue<IEgressFlowrate> get(MerlinData md, TypedProp<IEgressFlowrate> prop, IMerlinObj obj) {
			// A null flow rate reads as the sim-param default for the door's width, so the combo
			// shows the effective value.
			PropValue<IEgressFlowrate> val = obj.getWithDetails(prop);
			return val.map(flowrate -> {
				if (flowrate == null) {
					assert (md != null);
					SimParams sp = md.simParams;
					return DoorUtil.getFlowrate(sp, getDoorWidth(obj));
				}
				return flowrate;
			});
		}
	}

	/**
	 * A missing width reads as 0 m.
	 */
	private static UnitDouble getDoorWidth(IMerlinObj obj) {
		return obj.getWithDetails(EgressDoor.WIDTH).asOption()
				.orElse(new UnitDouble(0, SI.METER));
	}

	private static void addFlowrate(final EditorPanel panel, GridBagHelper gb) {
		
		// create flow rate editors
		guiUnitDoubleField tempFld = new MerlinUDF(13);
		// tempFld is a scratch field used only by format. These two sentinel values are shown as
		// text by the editor field, and getItem recognises them by reference.
		final UnitDouble UD_UNLIMITED = SIUS.newud(Double.POSITIVE_INFINITY,13);
		final UnitDouble UD_FROM_DENSITY = SIUS.newud(0,13);
		// The model holds only UNLIMITED; other values arrive by typing into the editor.
		guiComboBox<IEgressFlowrate> flowrateCB = new guiComboBox<IEgressFlowrate>(new IEgressFlowrate[] { IEgressFlowrate.UNLIMITED }) {
			private static final long serialVersionUID = -1471184688536134285L;
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				// Beyond the combo's own check, an enabled editable combo also needs its editor
				// field to validate.
				if (!super.validateData(showWarn, allowModify)) {
					return false;
				}
				if (!this.isEnabled()) {
					return true;
				}
				if (this.isEditable()) {
					Component c = this.getEditor().getEditorComponent();
					if (c instanceof Validateable) {
						Validateable v = (Validateable)c;
						if (!v.validateData(showWarn, allowModify)) {
							return false;
						}
					}
				}
				return true;
			}
		};
		flowrateCB.setRenderer(new DefaultListCellRenderer(){
			private static final long serialVersionUID = 1684955252114518199L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Cells show format()'s text instead of the object's toString.
				setText(format((IEgressFlowrate)value,tempFld));
				return this;
			}
		});
		flowrateCB.setEditable(true);
		// The editor is a unit field with null and the sentinels aliased to display texts.
		flowrateCB.setEditor(new BasicComboBoxEditor(){
			@Override
			protected JTextField createEditorComponent() {
				guiUnitDoubleField flowFld = new MerlinUDF(13);
				flowFld.setBorder(null);
				flowFld.aliasValue(null, "");
				flowFld.aliasValue(UD_UNLIMITED, format(IEgressFlowrate.UNLIMITED,tempFld));
				flowFld.aliasValue(UD_FROM_DENSITY, format(IEgressFlowrate.FROM_DENSITY,tempFld));
				return flowFld;
			}
			@Override
			public Object getItem() {
				guiUnitDoubleField flowFld = getField();
				if (!getField().validateData(true, true)) {
					return null;
				}
				UnitDouble val = (UnitDouble)flowFld.getValue();
				if (val == null) {
					return null;
				} else if (val == UD_UNLIMITED) {
					return IEgressFlowrate.UNLIMITED;
				} else if (val == UD_FROM_DENSITY) {
					return IEgressFlowrate.FROM_DENSITY;
				} else {
					return new IEgressFlowrate.Limited(val);
				}
			}
			@Override
			public void setItem(Object anObject) {
				guiUnitDoubleField flowFld = getField();
				UnitDouble val;
				if (anObject == null) {
					val = null;
				} else if (anObject instanceof IEgressFlowrate.FromDensity) {
					val = UD_FROM_DENSITY;
				} else {
					val = ((IEgressFlowrate.Limited)anObject).maxVal;
				}
				flowFld.setValue(val);
			}
			private guiUnitDoubleField getField() {
				return (guiUnitDoubleField)getEditorComponent();
			}
		});
		
		final ComboPropConn<IEgressFlowrate, guiComboBox<IEgressFlowrate>>
		comboProp = new ComboPropConn<>(new FlowrateProp(), flowrateCB);
		panel.addConnection(comboProp);
		
		// override checkbox
		WrappedComp<guiMultiStateCheckBox> overrideParentCB =
				checkBoxOverride(panel, IEgressConnector.FLOWRATE, true);
		String overrideTT = "<html>" + Intl.intl("If checked, sets a custom flow rate limit for selected doors." +
				"<br>" + "If unchecked, uses the default flow rate limit set in the <b>Simulation Parameters</b>.") + "</html>";
		overrideParentCB.setToolTipText(overrideTT);
		// After the override is applied, the combo is re-read so it shows the new effective rate
		// at once.
		panel.addConnection(new BoolPropConnection(new FlowrateOverrideProp(), overrideParentCB.comp) {
			@Override
			public void apply(
					CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
					Collection<? extends IMerlinObj> objs, Boolean val) {
				super.apply(prop, objs, val);
				comboProp.initFromProp();
			};
		});
		// The checkbox controls whether the combo is enabled.
		LinkStatus.link(overrideParentCB.comp, new Component[] { flowrateCB });
		gb.addRow(new Object[] { overrideParentCB, flowrateCB, 0, 1.0 });
		
	}
	
	private static void addRefugeCheckbox(final EditorPanel panel, GridBagHelper gb,
			DisplayProp<Boolean> tagBool, String tag) {
		
		WrappedComp<guiMultiStateCheckBox> refugeCB = checkBoxOverride(panel, tagBool, false);
		CompElementActions.IObjectProp<IMerlinObj,Boolean> prop;
		prop = new CompElementActions.DefProp<Boolean>(tagBool) {
			@Override
			protected PropValue<Boolean> get(MerlinData md, TypedProp<Boolean> prop, IMerlinObj obj) {
                // Reads the object's own value with details instead of the default DefProp lookup.
                return obj.getWithDetails(prop);
			}
			@Override
			public void set(MerlinData md, Collection<? extends IMerlinObj> objs, Boolean newVal) {
                // if the property is set to false, we may also need to modify GotoRooms behaviors.
                if (newVal != null && !newVal) {
                    // Unmarking refuge: every GotoRooms action using RefugeFilter that references
                    // these rooms in the active scenario has the rooms removed from its room list.
                    Collection<IEgressOccupiable> rooms = MerlinUtil.flatten(objs, IEgressOccupiable.class);
                    // Reuses the flattened collection when it is already a Set, otherwise wraps it
                    // in an identity set.
                    Set<IEgressOccupiable> roomsSet = rooms instanceof Set ? (Set<IEgressOccupiable>)rooms : new IdentityHashSet<>(rooms);
                    Set<GotoRooms> gotoRooms = new LinkedIdentityHashSet<>();
                    Predicate<GotoRooms> roomTest = gr -> gr.getFilter().equals(RefugeFilter.INSTANCE);
                    Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO,
                            md.behaviors.flatten(GotoRooms.class, roomTest),
                            IEgressOccupiable.class,
                            Filters.accept(roomsSet, IMerlinObj.class),
                            (obj, link, target) -> {
                                if (obj instanceof GotoRooms && roomTest.test((GotoRooms)obj)) {
                                    gotoRooms.add((GotoRooms)obj);
                                }
                            });
                    if (!gotoRooms.isEmpty()) {
                    	// One undo entry covers the room lists of all affected actions.
                    	Undo.insertUndoEntry_propRestore(md, gotoRooms, GotoRooms.PROP_ROOMS);
                    	for (GotoRooms gr : gotoRooms) {
                    		// identity set, so rooms are removed by reference equality
                            Set<IEgressOccupiable> grrooms = new LinkedIdentityHashSet<>(gr.getRooms());
                            grrooms.removeAll(roomsSet);
                            gr.setRooms(grrooms);
                    	}
                    }
                }
	            // The property itself is written last, for true and false alike.
	            super.set(md, objs, newVal);
			}
		};
		panel.addConnection(new BoolPropConnection(prop, refugeCB.comp));
		gb.addRow(new Object[] { refugeCB, 0 });
		
	}

	private static void addSpeedModifier(final EditorPanel panel, GridBagHelper gb) {
		
		// One card per speed modifier type, switched by the type combo.
		final CardLayout cardLayout = new CardLayout();
		final guiPanel cardPnl = new guiPanel(cardLayout);
		for (final SpeedModifier.Type type : SpeedModifier.Type.values()) {
			final ValueField<UnitDouble> fld = MerlinValueFields.udFld(type.valueUnitType);
			// Aliases let special values show as text, and their descriptions are listed in the
			// editor.
			for (SpeedModifier.ValueAlias alias : type.valueAliases) {
				fld.alias(alias.value, alias.alias);
			}
			UDVarEditor velEditor = new UDVarEditor(fld);
			for (SpeedModifier.ValueAlias alias : type.valueAliases) {
				velEditor.addAdditionalMessage(alias.description);
			}
			VariantButton<UnitDouble> btn =
					new VariantButton<UnitDouble>(type.name, velEditor);
			// Each card's button edits the value only while the modifier has that card's type.
			panel.addConnection(new VariantProp<>(new SpeedModifierValProp(type), btn));
			cardPnl.add(btn, type.name());
		}
		
		// Type combo with a scenario override label; null renders as empty text.
		WrappedComp<guiComboBox<SpeedModifier.Type>> typesCB =
				SelectionEditorPanel.<SpeedModifier.Type>comboBoxOverride(panel,
				type -> { return type == null ? new Pair<>("", "") : new Pair<>(type.name, type.shortDesc); },
				Arrays.<SpeedModifier.Type>asList(SpeedModifier.Type.values()), SelectionEditorPanel.getSelectionOverrideCallback(),
				EgressRoom.SPEED_MODIFIER);
		ComboPropConn<SpeedModifier.Type,guiComboBox<SpeedModifier.Type>> typeConn =
				new ComboPropConn<SpeedModifier.Type, guiComboBox<SpeedModifier.Type>>(
						new SpeedModifierTypeProp(), typesCB.comp) {
					@Override
					public void initFromProp(
							CompElementActions.IObjectProp<IMerlinObj, SpeedModifier.Type> prop,
							Collection<? extends IMerlinObj> objs,
							guiComboBox<SpeedModifier.Type> comp) {
						// After the normal read, the item list is rebuilt to leave out types that
						// any object's type filter rejects.
						super.initFromProp(prop, objs, comp);
						EnumSet<SpeedModifier.Type> disallowedTypes = EnumSet.noneOf(SpeedModifier.Type.class);
						// Example: one object rejects A and another rejects B, so the list holds
						// all types but A and B. The loop stops once every type has been rejected.
						for (IMerlinObj obj : MerlinUtil.flatten(objs, IMerlinObj.class)) {
							Optional<Predicate<SpeedModifier.Type>> tfilter = obj.getWithDetails(SpeedModifier.PROP_TYPE_FILTER).asOption();
							tfilter.ifPresent(filter -> {
								for (SpeedModifier.Type type : SpeedModifier.Type.values()) {
									if (!disallowedTypes.contains(type)) {
										if (!filter.test(type)) {
											disallowedTypes.add(type);
										}
									}
								}
							});
							if (disallowedTypes.size() == SpeedModifier.Type.values().length) {
								break;
							}
						}
						SpeedModifier.Type newSel = (SpeedModifier.Type)comp.getSelectedItem();
						// Listeners are stripped while items are replaced, so the rebuild does not
						// commit.
						IListenerStripper prevListeners = guiUtil.stripListeners(comp);
						comp.removeAllItems();
						for (SpeedModifier.Type type : SpeedModifier.Type.values()) {
							if (!disallowedTypes.contains(type)) {
								comp.addItem(type);
							}
						}
						// A rejected or missing current type leaves no selection and disables the
						// cards.
						if (!disallowedTypes.contains(newSel)) {
							comp.setSelectedItem(newSel);
						} else {
							newSel = null;
						}
						comp.setModified(false);
						prevListeners.restore();
						if (newSel != null) {
							cardPnl.setEnabled(true);
							cardLayout.show(cardPnl, newSel.name());
						} else {
							cardPnl.setEnabled(false);
						}
					}
				};
		panel.addConnection(typeConn);
		
		gb.addRow(new Object[] { typesCB, cardPnl });
		
	}
	
	private static class SpeedModifierTypeProp
	extends CompElementActions.MappedProp<IMerlinObj, SpeedModifier.Type, SpeedModifier> {
		public SpeedModifierTypeProp() {
			// Reading gives the modifier's type. Writing keeps the existing modifier when the type
			// is unchanged and otherwise builds a new one with the type's default value, so
			// switching types resets the value.
			super(new CompElementActions.DefProp<>(IEgressOccupiable.SPEED_MODIFIER),
					(obj,base) -> {
						return base != null ? base.type : null;
					},
					(obj,type) -> {
						if (type == null) {
							return null;
						}
						SpeedModifier existing = obj.get(IEgressOccupiable.SPEED_MODIFIER);
						return existing != null && existing.type == type ? existing : new SpeedModifier(type, SpeedModifier.newValForType(type));
					});
		}
	}

	private static class SpeedModifierValProp
	extends CompElementActions.MappedProp<IMerlinObj, IVariant<UnitDouble>, SpeedModifier> {
		public SpeedModifierValProp(final SpeedModifier.Type type) {
			// Reading returns the value only when the modifier has this card's type; writing
			// builds a modifier of this type, and null clears it.
			super(new CompElementActions.DefProp<>(IEgressOccupiable.SPEED_MODIFIER),
					(obj,base) -> {
						return (base != null && base.type == type) ? base.value : null;
					},
					(obj,variant) -> {
						return variant != null ? new SpeedModifier(type, variant) : null;
					});
		}
	}

	private static class RampSect extends EditorPanel {
		
		private static final long serialVersionUID = 8041411753500460637L;
		
		public RampSect() {
			
			// slope
			guiDoubleField fldSlope = new guiDoubleField();
			// All three ramp fields are read-only.
			fldSlope.setEditable(false);
			addConnection(new DoublePropConn(new CompElementActions.DefProp<Double>(EgressCorridor.SLOPE),
					fldSlope));
			// slope angle
			guiUnitDoubleField fldSlopeAngle = new MerlinUDF(7);
			fldSlopeAngle.setEditable(false);
			addConnection(new SlopeAngleConn(fldSlopeAngle));
			// length
			guiUnitDoubleField fldLen = new MerlinUDF(0);
			fldLen.setEditable(false);
			addConnection(new UDPropConnection(new CompElementActions.DefProp<UnitDouble>(EgressCorridor.LENGTH),
					fldLen));

			// layout panel
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { Intl.intl("Incline Angle:"), fldSlopeAngle });
			gb.addRow(new Object[] { Intl.intl("Incline (rise/run):"), fldSlope });
			gb.addRow(new Object[] { EgressCorridor.LENGTH.getNameWithColon(), fldLen });
			
		}
		
		private static class SlopeAngleConn extends UDPropConnection {
			public SlopeAngleConn(guiUnitDoubleField field) {
				// The angle is derived from the stored slope; the setter asserts and is not meant
				// to be called.
				super(new CompElementActions.MappedProp<>(new CompElementActions.DefProp<>(EgressCorridor.SLOPE),
						(obj,dblSlope) -> getSlopeAngle(dblSlope),
						(obj,udSlope) -> { assert(false); // shouldn't be calling this
							return 0.0; }),
						field);
			}
			/**
			 * Angle in radians from rise over run: 0.5 gives atan(0.5) ≈ 0.4636 rad, about 26.6°.
			 * NaN stays NaN.
			 */
			public static UnitDouble getSlopeAngle(double slope) {
				if (Double.isNaN(slope)) {
					return new UnitDouble(slope, SI.RADIAN);
				} else {
					double slopeAngle = Math.atan(slope);
					return new UnitDouble(slopeAngle, SI.RADIAN);
				}
			}
		}

	}
	
	private static class StairSect extends EditorPanel {
		
		private static final long serialVersionUID = -5785590882396541290L;
		
		public StairSect() {
			
			guiUnitDoubleField fldRiser = new MerlinUDF(6);
			IPropConnection connRiser = new UDPropConnection(
					new CompElementActions.DefProp<UnitDouble>(EgressStair.TREAD_RISE), fldRiser);
			addConnection(connRiser);
			guiUnitDoubleField fldTread = new MerlinUDF(6);
			IPropConnection connTread = new UDPropConnection(
					new CompElementActions.DefProp<UnitDouble>(EgressStair.TREAD_RUN), fldTread);
			addConnection(connTread);
			guiUnitDoubleField fldLen = new MerlinUDF(0);
			// Length is read-only; rise and run can be edited.
			fldLen.setEditable(false);
			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<UnitDouble>(EgressCorridor.LENGTH), fldLen));

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { lblOverride(this, EgressStair.TREAD_RISE), fldRiser });
			gb.addRow(new Object[] { lblOverride(this, EgressStair.TREAD_RUN), fldTread });
			gb.addRow(new Object[] { EgressCorridor.LENGTH.getNameWithColon(), fldLen });
			
		}
		
	}
	

	/**
	 * Capacity button plus a checkbox for PROP_CAPACITY_ENABLED. After the checkbox is applied,
	 * the capacity button is re-read, and the checkbox enables or disables the button.
	 */
	private static void addCapacityEditor(EditorPanel panel, GridBagHelper gb) {
		CapacityEditor editor = new CapacityEditor();
		
		// Raw DefProp so the connection can type the value as IOccCount.
		CompElementActions.DefProp prop = new CompElementActions.DefProp<>(IEgressOccupiable.PROP_CAPACITY);
		ValEditorConn<IOccCount, ?> connection = new ValEditorConn<>(prop, editor);
		panel.addConnection(connection);
		
		WrappedComp<guiMultiStateCheckBox> enableCapacityCb = checkBoxOverride(panel, IEgressOccupiable.PROP_CAPACITY, true);
		panel.addConnection(new BoolPropConnection(new CompElementActions.DefProp(IEgressOccupiable.PROP_CAPACITY_ENABLED), enableCapacityCb.comp) {
			@Override
			public void apply(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, Boolean val) {
				super.apply(prop, objs, val);
				connection.initFromProp();
			}
		});
		LinkStatus.link(enableCapacityCb.comp, new Component[] { editor });
		
		gb.addRow(new Object[] { enableCapacityCb, editor, 0, 1.0 });
	}
	
	
	/**
	 * A panel that displays the total area, occupant count and density of the selected objects.
	 */
	private static class RoomInfoSect extends EditorPanel {
		
		private static final long serialVersionUID = -7471856652914712994L;
		
		private guiUnitDoubleField d_fldArea;
		private guiIntField d_fldOccs;
		private guiUnitDoubleField d_fldDens;
		
		/**
		 * Reference to the last updater thread created by this panel. Might be null.
		 * Used to check if a new updater has been created and terminate soon.
		 */
		private volatile Thread d_lastUpdaterThread = null;
		
		/**
		 * Three read-only fields for total area, occupant count and density, filled by a
		 * background thread.
		 */
		public RoomInfoSect() {
			d_labArea = new guiLabel(IEgressOccupiable.AREA.getNameWithColon());
			
			d_fldArea = new MerlinUDF(4);
			d_fldArea.setEditable(false);
			
			d_labOccs = new guiLabel(IEgressOccupiable.OCC_COUNT.getNameWithColon());
			
			d_fldOccs = new guiIntField(0);
			d_fldOccs.setEditable(false);
			
			d_labDens = new guiLabel(Intl.intl("Density:"));
			
			d_fldDens = new MerlinUDF(3);
			d_fldDens.setEditable(false);
			
			Dimension preferredSize = d_fldArea.getPreferredSize();
			// Fields are widened by 15 %, e.g. 80 px becomes 92 px.
			preferredSize.width *= 1.15;
			
			d_fldArea.setPreferredSize(preferredSize);
			d_fldOccs.setPreferredSize(preferredSize);
			d_fldDens.setPreferredSize(preferredSize);
			
			guiPanel p = new guiPanel(new GridBagLayout());
			GridBagUtil.add(p, d_labArea, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p, d_fldArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);
			
			GridBagUtil.add(p, d_labOccs, 0, 1, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p, d_fldOccs, 1, 1, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);
			
			GridBagUtil.add(p, d_labDens, 0, 2, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p, d_fldDens, 1, 2, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);
			
			
			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
			
			// The updater connection starts a computation on every bind and data event.
			addConnection(new Updater());
		}
		
		
		/**
		 * Lays the same labels and fields into another grid; used by the corridor Additional Info
		 * dialog.
		 */
		public void addToLayout(GridBagHelper gb) {
			gb.pushSpacing(gb.colSpace, 3);
			gb.addRow(new Object[] { d_labArea, d_fldArea, 1.0, 0 });
			gb.addRow(new Object[] { d_labOccs, d_fldOccs, 1.0, 0 });
			gb.addRow(new Object[] { d_labDens, d_fldDens, 1.0, 0 });
			gb.popSpacing();
		}
		
		private class PropUpdater implements Runnable {
			private final Collection<? extends IMerlinObj> d_elements;
			
			public PropUpdater(Collection<? extends IMerlinObj> elements) {
				d_elements = elements;
			}
			
			
			@Override
			public void run() {
				MerlinData md = MerlinApp.getAppData();
				// Runs off the event queue while holding the data read lock.
				try (MerlinData.ReadLock lock = md.lockRead()) {
					// first, gather properties of interest
					UnitSystem us = MerlinApp.getApp().getUnitSystem();
					Unit areaUnit = us.getUnit(4);
					
					// Sums area in the display area unit and occupant counts over the flattened
					// leaves.
					UnitDouble area = accumulateUD(IEgressOccupiable.AREA, d_elements, areaUnit);
					
					int occs = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);
					
					// A newer updater has started, so this one stops. The check must come before
					// area is used, because the sum returns null when it was abandoned.
					if (d_lastUpdaterThread != Thread.currentThread()) { 
						return; 
					}
					
					double areaValue = area.getValue(areaUnit);
					// Occupants per area: 30 over an area of 60 gives 0.5; zero area gives
					// infinity or NaN.
					UnitDouble dens = new UnitDouble(occs / areaValue, us.getUnit(3));
					
					//send the property values to the GUI through the event queue
					EventQueue.invokeLater(() -> {
						d_fldArea.setValue(area);
						d_fldOccs.setValue(occs);
						d_fldDens.setValue(dens);
					});
				}
			}
		}
		
		/**
		 * Sums one unit property over the leaves; the first value's unit carries the sum. Returns
		 * null once superseded and 0 in defUnit when no leaf had a value.
		 */
		private UnitDouble accumulateUD(TypedProp<UnitDouble> prop, Collection<? extends IMerlinObj> objs, Unit defUnit) {
			UnitDouble udSum = null;
			
			Collection<IMerlinObj> dColl = MerlinUtil.flattenComposites(objs);
			
			for (IMerlinObj leaf : dColl) {
				if (d_lastUpdaterThread != Thread.currentThread()) { 
					return null;
				}
				PropValue<UnitDouble> property = leaf.getWithDetails(prop);

				if (property.isPresentAndNonNull()) {
					UnitDouble ud = property.get();
					if (udSum == null) {
						udSum = ud;
					} else {
						udSum = udSum.add(ud);
					}
				}
			}
			
			if (udSum == null) {
				// empty area
				udSum = new UnitDouble(0.0, defUnit);
			}
			
			return udSum;
		}
		
		/**
		 * Integer version; returns 0 once superseded.
		 */
		private int accumulateInt(TypedProp<Integer> prop, Collection<? extends IMerlinObj> objs) {
			int sum = 0;
			
			Collection<IMerlinObj> dColl = MerlinUtil.flattenComposites(objs);
			
			for (IMerlinObj leaf : dColl) {
				if (d_lastUpdaterThread != Thread.currentThread()) { 
					return 0;
				}
				
				PropValue<Integer> property = leaf.getWithDetails(prop);

				if (property.isPresentAndNonNull()) {
					int i = property.get();
					sum += i;
				}
			}
			
			return sum;
		}
		
		private class Updater implements IPropConnection {
			private Collection<? extends IMerlinObj> d_objs;
			
			@Override
			public void bind(Collection<? extends IMerlinObj> objs) {
				// Binding starts a computation at once; update ignores its events argument.
				d_objs = objs;
				update(null);
			}
			
			@Override
			public void commit() {
			}
			
			@Override
			public void release() {
				d_objs = Collections.<IMerlinObj>emptyList();
				// Clearing the thread reference makes a running updater stop at its next check.
				d_lastUpdaterThread = null;
			}
			
			@Override
			public void update(Events events) {
				// Each call starts a new thread that supersedes the previous one.
				d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
				d_lastUpdaterThread.start();
			}
		}
		
		private guiLabel d_labArea;
		private guiLabel d_labOccs;
		private guiLabel d_labDens;
	}
	
	
	private static class BoundsSect extends EditorPanel {
		public BoundsSect() {
			// Read-only text fields for the X, Y and Z extents of the selection.
			setPreferredSize(new Dimension(150, 70));
			d_xBoundsFld = new guiTextField();
			d_yBoundsFld = new guiTextField();
			d_zBoundsFld = new guiTextField();
			d_xBoundsFld.setEditable(false);
			d_yBoundsFld.setEditable(false);
			d_zBoundsFld.setEditable(false);
			Dimension preferredSize = d_xBoundsFld.getPreferredSize();
			
			// Fields are 30 % wider than their default.
			preferredSize.width *= 1.3;
			d_xBoundsFld.setPreferredSize(preferredSize);
			d_yBoundsFld.setPreferredSize(preferredSize);
			d_zBoundsFld.setPreferredSize(preferredSize);

			// only display if and when location is set
			Set<Object> boundsOverridingProps = Set.of((Object) EgressAgent.LOC);
			
			WrappedComp<guiLabel> boundsXLbl = lblOverride(this, Intl.intl("X Bounds:"), "", boundsOverridingProps);
			WrappedComp<guiLabel> boundsYLbl = lblOverride(this, Intl.intl("Y Bounds:"), "", boundsOverridingProps);
			WrappedComp<guiLabel> boundsZLbl = lblOverride(this, Intl.intl("Z Bounds:"), "", boundsOverridingProps);

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			gb.addRow(new Object[] { boundsXLbl, d_xBoundsFld, 1.0, 0 });
			gb.addRow(new Object[] { boundsYLbl, d_yBoundsFld, 1.0, 0 });
			gb.addRow(new Object[] { boundsZLbl, d_zBoundsFld, 1.0, 0 });
			
			addConnection(new Updater());
		}

		/**
		 * Copy of the rows for the corridor Additional Info dialog, with plain labels.
		 */
		public void addToLayout(GridBagHelper gb) {
			gb.pushSpacing(gb.colSpace, 3);
			gb.addRow(new Object[] { Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0 });
			gb.addRow(new Object[] { Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0 });
			gb.addRow(new Object[] { Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0 });
			gb.popSpacing();
		}
		
		/**
		 * Merges the bounds of all geometry sources, then writes each axis as min and max
		 * converted from the geometry length unit to the display length unit.
		 */
		private void updateMinMax(Set<IMerlinObj> objs) {
			AABox bb = new AABox();
			if (objs != null) {
				for (IMerlinObj ice : objs) {
					if (ice instanceof IMerlinGeomSrc) {
						AABox box = ((IMerlinGeomSrc) ice).getBounds();
						bb.add(box);
					}
				}
			}

			Unit u = Geometry.LENGTH_UNIT;
			Point3d boundsMin = bb.getMin();
			Point3d boundsMax = bb.getMax();
			UnitSystem us = MerlinApp.getApp().getUnitSystem();
			Unit length = us.getLength();
			
			BiFunction<Double, Double, String> formatBounds = (min, max) -> {
				// An empty box has min above max and shows <unknown>; a span of at least
				// Double.MAX_VALUE shows <infinite>; otherwise both values are printed with two
				// decimals, each followed by the unit.
				if (min > max) {
					return Intl.intl("<unknown>");
				}
				
				if (max - min >= Double.MAX_VALUE) {
					return Intl.intl("<infinite>");
				}
				return String.format("%1.2f %s, %1.2f %s", UnitDouble.convert(min, u, length), length, UnitDouble.convert(max, u, length), length);
			};

			TriConsumer<guiTextField, Double, Double> updateFld = (fld, min, max) -> {
				String boundsStr = formatBounds.apply(min, max);
				fld.setText(boundsStr);
				fld.setToolTipText(boundsStr);
				// Caret at 0 so the start of long text stays visible.
				fld.setCaretPosition(0);
			};
			
			updateFld.accept(d_xBoundsFld, boundsMin.x, boundsMax.x);
			updateFld.accept(d_yBoundsFld, boundsMin.y, boundsMax.y);
			updateFld.accept(d_zBoundsFld, boundsMin.z, boundsMax.z);
			
			// The section hides when no valid bounds were found.
			setVisible(bb.isValid());
		}
		
		private class PropUpdater implements Runnable {
			public PropUpdater() {}
			
			@Override
			public void run() {
				// Stale updaters stop; the current one reads the live selection on the event
				// queue, not the bound objects.
				if (d_lastUpdaterThread != Thread.currentThread()) { 
					return; 
				}
				
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
						Set<IMerlinObj> objs = sel.getSelected(IMerlinObj.class);
						updateMinMax(objs);
					}
				});
			}
		}
		
		private class Updater implements IPropConnection {
			@Override
			public void bind(Collection<? extends IMerlinObj> objs) {
				// Bounds come from the live selection, so bind ignores its objects.
				update(null);
			}
			
			@Override
			public void commit() {
			}
			
			@Override
			public void release() {
				d_lastUpdaterThread = null;
			}
			
			@Override
			public void update(Events events) {
				d_lastUpdaterThread = new Thread(new PropUpdater());
				d_lastUpdaterThread.start();
			}
		}
		
		private guiTextField d_xBoundsFld;
		private guiTextField d_yBoundsFld;
		private guiTextField d_zBoundsFld;
		
		/**
		 * Reference to the last updater thread created by this panel. Might be null.
		 */
		private volatile Thread d_lastUpdaterThread = null;
		
		private static final long serialVersionUID = -6736958249381526284L;
	}
	
	
	/*
	 * Button that shows an occupancy capacity and edits it in a dialog
	 */
	public static class CapacityEditor extends HTMLBtn implements Modifiable, IValEditor<IOccCount>, UnitUpdatableComponent {
		private static final long serialVersionUID = -8981797637304025722L;
		private IOccCount d_count;
		private boolean d_modified = false;
		private guiPanel d_pnl;
		
		public CapacityEditor() {
			// Shows the capacity as button text; clicking edits it in a dialog.
			super("");
			// Registered so that update(Unit) refreshes the text after the unit system changes.
			UnitUpdator.addComp(this);
			
			this.addActionListener(e -> {
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Capacity"), 9);
				
				MerlinApp app = MerlinApp.getApp();
				MerlinData md = app.getData();

				OccupancyPanel occupancyPnl = new OccupancyPanel(app, md);
				occupancyPnl.set(d_count, md);
				
				d_pnl = occupancyPnl.getCountPanel();
				dlg.getDialogPane().add(d_pnl);
				

				int dlgResult = dlg.doModal();
				// Result 1 confirms. A different count is stored, marked modified after setValue
				// (which clears the flag), and announced as a "value" property change.
				if (dlgResult == 1) {
					IOccCount newCount = occupancyPnl.getCount();
					
					if (!Objects.equals(newCount, d_count)) {
						IOccCount oldVal = d_count;
						setValue(newCount);
						setModified(true);
						firePropertyChange("value", oldVal, newCount);
					}
				}
			});
			
			// Initial text, shown while there is no value.
			update();
		}
		
		@Override
		public boolean isLive() {
			return true;
		}
		
		@Override
		public String formatNonLiveValue() {
			return "";
		}
		
		@Override
		public <DomainT extends Mediator> IOccCount commit(DomainT domain) {
			// Committing clears the modified flag and returns the shown count.
			setModified(false);	
			return getValue();
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(new Object[] { this, 1.0 });
		}

		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public Class<IOccCount> getType() {
			return IOccCount.class;
		}
		
		@Override
		public boolean isModified() {
			return d_modified;
		}
		
		@Override
		public void setModified(boolean modified) {
			d_modified = modified;	
		}
		
		@Override
		public void setValue(IOccCount count) {
			// Equal values are ignored; a change updates the text and clears the modified flag.
			if (Objects.equals(count, d_count)) {
				return;
			}
			d_count = count;
			update();
			setModified(false);
		}
		
		@Override
		public IOccCount getValue() {
			return d_count;
		}
		
		public void update() {
			// Null shows <mixed>, escaped because the button renders HTML.
			setText(d_count != null ? format(d_count) : Intl.intl("&lt;mixed&gt;"));
		}
		
		public static String format(IOccCount count) {
			// Constant counts show as a number of persons, area-based counts through the occupancy
			// area renderer, anything else through toString.
			if (count instanceof ConstOccCount) {
				return String.format(Intl.intl("%d pers"), ((ConstOccCount) count).count);
			} else if (count instanceof IOccArea){
				return OccAreaListCellRenderer.getOccAreaString(((IOccArea) count), MerlinApp.getApp().getUnitSystem());
			} else  {
				return count.toString();
			}
		}

		@Override
		public void update(Unit newUnit) {
			update();
		}
		
		@Override
		public Unit getDisplayUnit() {
			return SI.METER;
		}
	}

	private static class RoomPropSect extends EditorPanel {
		
		public RoomPropSect() {
			// Same rows as the corridor extra panel: refuge, speed modifier and capacity.
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			
			addRefugeCheckbox(this, gb, IEgressOccupiable.REFUGE_AREA, PredefTags.SAFE.name);
			addSpeedModifier(this, gb);
			addCapacityEditor(this, gb);
		}
		
		private static final long serialVersionUID = -7690179246229293050L;
	}

	private static class MsrRegionAreaProp implements CompElementActions.IObjectProp<IMerlinObj, UnitDouble> {
		@Override
		public PropValue<UnitDouble> get(MerlinData md, Collection<? extends IMerlinObj> objs) {
			// Unsupported when no measurement region is among the objects; otherwise the regions'
			// XY areas are summed from 0 in the geometry area unit.
			Collection<MeasurementRegionObj> regions = MerlinUtil.flatten(objs, MeasurementRegionObj.class);
			if (regions.isEmpty()) {
				return PropValue.unsupported();
			}
			UnitDouble totArea = new UnitDouble(0.0, Geometry.AREA_UNIT);
			for (MeasurementRegionObj obj : regions) {
				totArea = totArea.add(obj.getXYArea());
			}
			
			return PropValue.of(totArea);
		}

		@Override
		public void set(MerlinData md, Collection<? extends IMerlinObj> objs, UnitDouble newVal) {
			// nothing to do
		}
		
		@Override
		public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs) {
			return objs;
		}
	}

    public static class ValEditorConn<T, CompT extends JComponent> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj,T>, JComponent> implements Observer {
        private final IValEditor<T> d_editor;

        public ValEditorConn(CompElementActions.IObjectProp<IMerlinObj,T> prop, IValEditor<T> editor) {
            this(prop, editor, true);
        }

        public ValEditorConn(CompElementActions.IObjectProp<IMerlinObj,T> prop, IValEditor<T> editor, boolean overrideEnter) {
            // overrideEnter is passed on as the commit-on-Enter flag.
            super(prop, editor.getComponent(), overrideEnter);
            d_editor = editor;
            // Any editor value change counts as a control change.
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
                // The value comes from the editor's commit; null means no change, and the undo
                // step closes without one.
                T val = (T)d_editor.commit(md);
                if (val == null)
                    return Optional.empty();
                return Optional.of(Nullable.of(val));
            });
        }
    }

    private static void addCorridorDoorState(EditorPanel pnl, GridBagHelper gb) {
        // Door state offers two choices: Open (ALL) and Closed (NONE).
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
            // The speed modifier row goes into the inner grid.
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
            // Display type uses a restore property so undo brings back whole objects.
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
                boolean imported = val.orElse(null) == EgressBlockage.DisplayType.CAD_GEOM;
                linkSearchGeom.setVisible(imported);
                importLbl.setVisible(imported);
                pickImportBtn.setVisible(imported);
            };
        }

        @Override
        public void update(Events events) {
            super.update(events);
            // Visibility is refreshed on data events, after the connections have re-read.
            d_updateControls.run();
        }

        /**
         * Lets the user click imported geometry in the model view and copies it into the bound
         * obstacles, after up to three questions: overwrite, move and delete the source.
         */
        public void pickImportGeom() {
            ModelView mv = MerlinApp.getApp().getModelView();
            if (mv == null)
                return;
            // The obstacle list is taken when picking starts.
            List<EgressBlockage> blockages = new ArrayList<>(MerlinUtil.flatten(getObjects(), EgressBlockage.class));
            mv.startChoosingPoints(new IPointPickListener() {
                @Override
                public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
                    // Picking snaps only to imported geometry.
                    return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(new Class[]{ImportedGeom.class}));
                }

                @Override
                public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
                    // Clicks on anything other than imported geometry are ignored.
                    if (!(source instanceof ImportedGeom ig))
                        return;
                    MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                        try {
                            List<Pair<EgressBlockage, DisplayGeom>> newBlkgGeoms = new ArrayList<>();
                            Runnable deleteSource = () -> {};
                            boolean moveToObjs = false;
                            boolean overwriteExisting = false;
                            // An obstacle counts as having imported geometry only with that
                            // display type and a non-empty node.
                            Predicate<EgressBlockage> testHasCadGeom = o -> o.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM
                                && !o.get(EgressBlockage.CAD_GEOM).node.isGeomEmpty(false);
                            // anything but yes or no cancels the operation
                            IntPredicate testYesNoResult = option1 -> option1 == JOptionPane.YES_OPTION || option1 == JOptionPane.NO_OPTION;

                            if (blockages.stream().anyMatch(testHasCadGeom)) {
                                // Asked only when some obstacle already has geometry; NO keeps the
                                // existing ones.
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

                            if (blockages.stream().anyMatch(testHasValidSearchGeom)) {
                                // Asked only when some obstacle has usable search bounds to move
                                // to.
                                int option = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                    Intl.intl("Would you like to move the imported geometry to the selected obstacle's location?"),
                                    Intl.intl("Move Imported Geometry?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                                if (!testYesNoResult.test(option))
                                    return;
                                moveToObjs = option == JOptionPane.YES_OPTION;
                            }

                            int deleteOption = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                String.format(Intl.intl("Do you want to delete the source object, \"%s\"?"), ig.getName()),
                                Intl.intl("Delete Imported Object?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                            if (!testYesNoResult.test(deleteOption))
                                return;
                            boolean delSource = deleteOption == JOptionPane.YES_OPTION;
                            if (delSource) {
                                // Deletion is prepared now, but its runnable runs later inside the
                                // same undo step; a cancelled delete stops everything.
                                Pair<Deletion.DelStatus, Runnable> delResult = Delete.startUiDelete(app, md, Collections.singleton(ig), false);
                                if (delResult.v1 == Deletion.DelStatus.CANCELLED)
                                    return;
                                deleteSource = delResult.v2;
                            }

                            // reference point of the imported geometry: bottom center of its bounds
                            AABox igBounds = moveToObjs ? ig.getBounds() : new AABox();
                            Point3d igCenter = new Point3d(igBounds.getCenter());
                            igCenter.z = igBounds.getMinZ();

                            for (EgressBlockage blkg : blockages) {
                                if (!overwriteExisting && testHasCadGeom.test(blkg))
                                    continue;
                                if (moveToObjs && testHasValidSearchGeom.test(blkg)) {
                                    // Destination: bottom center of the obstacle's current linked
                                    // imported geometry if its bounds are valid, else the center
                                    // of its search bounds.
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
                                    // Moves the geometry by the vector from its own bottom center
                                    // to the destination.
                                    ITransform xform = TransformUtil.translate(Util3D.vector(igCenter, moveDest));
                                    IGeomNode blkgCad = ig.getGeom().quickTransform(xform.getInfo());
                                    newBlkgGeoms.add(new Pair<>(blkg, new DisplayGeom(blkgCad, ig.getDisplayProps())));
                                    continue;
                                }
                                // Without moving, obstacles share the source's display geometry.
                                newBlkgGeoms.add(new Pair<>(blkg, ig.getDisplayGeom()));
                            }

                            // All writes and the source deletion happen under the write lock in
                            // one undo step.
                            try (MerlinData.WriteLock lock = md.lockWrite()) {
                                Undo.begin(Intl.intl("Set obstacle imported geometry"));
                                Undo.insertUndoEntry_restore(md, newBlkgGeoms.stream().map(e -> e.v1).collect(Collectors.toList()));
                                for (Pair<EgressBlockage, DisplayGeom> entry : newBlkgGeoms)
                                    entry.v1.set(EgressBlockage.CAD_GEOM, entry.v2);
                                deleteSource.run();
                                Undo.end(md);
                            }
                        } finally {
                            // Picking stops on every path the operation takes, early returns
                            // included.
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

    /**
     * Binds a variant button; the connection keeps its own modified flag because HTMLBtn has none.
     */
    public static class VariantProp<ValType> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>>, HTMLBtn> {
        private final VariantButton<ValType> d_varEditor;
        private boolean d_modified;
        public VariantProp(CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>> prop, VariantButton<ValType> varEditor) {
            super(prop, varEditor);     
            d_varEditor = varEditor;
            d_modified = false;

            // listen for the editor's value changing
            varEditor.addPropertyChangeListener("value", e -> { // handle control interaction now
                // Marks the edit, commits it, then re-reads the stored value.
                d_modified = true;
                onControlChanged();
                initFromProp();
            });
        }

        @Override
        protected boolean isModified(HTMLBtn comp) { return d_modified; }

        @Override
        protected void setModified(HTMLBtn comp, boolean val) { d_modified = val; }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
            // The undo label names the edited property.
            SelectionEditorPanel.setPropRecursive(String.format(Intl.intl("Edit %s"), d_varEditor.getPropDescription()), prop, objs, d_varEditor.getValue_2());
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
            MerlinData data = MerlinApp.getApp().getData();
            PropValue<IVariant<ValType>> value = prop.get(data, objs);
            IVariant<ValType> d_currVal = value.orElse(null);
            d_varEditor.setValue(d_currVal);
            setModified(comp, false);
        }
    }

    /**
     * Height becomes the dummy label's preferred height minus 2.
     */
    private static void adjustHeight(JComponent comp) {
        comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height - 2));
    }

    private static class NewCompGroupPnl extends EditorPanel {
        private static final long serialVersionUID = 5997508668479008215L;
        private final MerlinData d_md;
        private final NodeComboBox<?> d_nodeCB;
        private final guiLabel d_nodeLbl;

        public NewCompGroupPnl(MerlinData md) {
            // Node combo for the group that new components go into; a preferred width under 300
            // becomes 120 (e.g. 250 becomes 120), wider ones are kept.
            d_md = md;
            EgressNodeComboModel nodeModel = new EgressNodeComboModel(md);
            d_nodeCB = new NodeComboBox<>(nodeModel);
            Dimension d = d_nodeCB.getPreferredSize();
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
            // The group can be chosen only when components are not sorted into floors
            // automatically.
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
            // Only FloorSort events matter; this section has no connections.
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
                List<IMerlinObj> ls = CompElementActions.flattenToLocallyDefined(prop, objs);
                Undo.insertUndoEntry_restore(md, ls);
            }
        };
    }

    /**
     * Reference component for adjustHeight.
     */
    private static final guiLabel s_dmyLbl = new guiLabel("blah");

	private static class EgressNodeComboModel extends NodeComboModel<GeomComposite>
	{
		private static final long serialVersionUID = -5915100069213541260L;
		/**
		 * Compared by reference in setSelectedItem.
		 */
		private static final String NEW_GROUP_ITEM = Intl.intl("<Add New...>");
		private final MerlinData d_data;
		private final ListDataListener d_listener;
		private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite>
		{
			@Override
			public Collection<? extends GeomComposite<?>> getRoots(MerlinData md)
			{
				// Groups are listed under the active floor, which is itself included as a root.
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
					// Any content change sets the active floor's working group to the selected
					// node in one undo step.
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
			md.getEvents().addObserver(this);
		}
		@Override
		protected Collection<?> getObjects()
		{
			Collection<?> superObjs = super.getObjects();
			// The add-new item and a separator come before the groups.
			ArrayList<Object> objs = new ArrayList<>(superObjs.size() + 2);
			objs.add(NEW_GROUP_ITEM);
			objs.add(new JSeparator(JSeparator.HORIZONTAL));
			objs.addAll(superObjs);
			return (objs);
		}

		@Override
		public void setSelectedItem(Object anObject)
		{
			if (anObject == NEW_GROUP_ITEM) { // reference comparison is OK
				// Choosing the add-new item creates a group on the active floor instead of
				// selecting an item.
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
			// The listener is detached during the refresh so updating the model does not change
			// the working group; it is attached at the end of each update.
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
			// On active floor or working group changes, the selection follows the active floor's
			// working group.
			if (update) {
				setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
			}
			addListDataListener(d_listener);
		}
	}

	private static class ElevatorPnl extends EditorPanel
	{
		private static final long serialVersionUID = 2178416092442683841L;

		@Override
		public void bind(Collection<? extends IMerlinObj> objs)
		{
			// Elevator sections bind only the elevators in the objects, including those inside
			// composites.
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
			priorityChooser.setSorter(new Comparator<Floor>() { // top-down
				@Override
				public int compare(Floor o1, Floor o2)
				{
					// Descending working Z: floors at 0, 3 and 6 are listed 6, 3, 0.
					return o2.getWorkingZ().compareTo(o1.getWorkingZ());
				}
			});
			addConnection(new ElevatorPriorityConn(Elevator.PROP_FLOOR_PRIORITY, priorityChooser));
			addConnection(new ElevatorPriorityTypeConn(Elevator.PROP_TYPE, priorityChooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(lblOverride(this, Elevator.PROP_DISCHARGE_FLOOR), dischargeCB);
			gb.addRow(lblOverride(this, Elevator.PROP_FLOOR_PRIORITY), priorityChooser);
			gb.addRow(lblOverride(this, String.format(Intl.intl("%s:"), Elevator.PROP_LEVEL_DATA.getDisplayName()),
					Elevator.PROP_LEVEL_DATA.getDisplayDesc(), Set.of(Elevator.PROP_LEVEL_DATA, Elevator.PROP_TIMING_MODEL)), levelBtn);
		}
		@Override
		public void bind(Collection<? extends IMerlinObj> objs)
		{
			// Priority editing applies only when no bound elevator is SCAN; the type connection
			// also sets applicability when it reads, which happens after this.
			d_objs = getElevators(objs);
			boolean includePriority = (getElevators(d_objs)
					.stream()
					.noneMatch(e -> e.getType().equals(ElevatorType.SCAN)));
			priorityChooser.setApplicable(includePriority);
			super.bind(objs);
		}
		@Override
		public void release()
		{
			d_objs = Collections.emptySet();
			super.release();
		}
		private class LevelActionListener implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Merges per-floor data across the selected elevators: a floor keeps its value
				// only when all agree, otherwise it holds null.
				MerlinData md = MerlinApp.getApp().getData();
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
						// it after rounding with theMath.round(..., 5). A mismatch stores null for
						// the floor, and a null entry stays null.
						if (!levelDistsMap.containsKey(floor)) {
							levelDistsMap.put(floor, dist);
						} else {
							final Double d1 = levelDistsMap.get(floor);
							if (d1 != null && theMath.round(d1, 5) != theMath.round(dist, 5)) {
								levelDistsMap.put(floor, null); // distances differ
							}
						}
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
						// Differing level data marks the floor null.
						if (!Objects.equals(existing, ld)) {
							// not same value for all elevators
							levelData.put(floor, null);
						}
					}
				}
				ElevatorLevelDlg dlg = new ElevatorLevelDlg(MerlinApp.getApp().getActiveFrame(), getSelectionOverrideCallback(),
						d_objs, levelData, levelDistsMap, timingModel.orElse(null));
				// Anything but confirm is treated as cancel.
				if (dlg.doModal() != 1) {
					return; // canceled
				}
				Map<Floor, Elevator.LevelData> newLevelData = dlg.getLevelData();
				IElevatorTimingModel newTimingModel = dlg.getTimingModel();
				// Nothing to do when the dialog changed neither level data nor timing.
				if (newLevelData.isEmpty() && (newTimingModel == null)) {
					return; // noop, no data changed
				}
				MerlinOp op = new MerlinOpImpl((app, mdd) -> {
					try (MerlinData.WriteLock lock = mdd.lockWrite()) {
						Undo.begin(Intl.intl("Edit Elevator Levels"));
						// Level data and timing are written in one undo step, each only when
						// changed.
						if (!newLevelData.isEmpty()) {
							Undo.insertUndoEntry_propRestore(md, d_objs, Elevator.PROP_LEVEL_DATA);
							for (Elevator elevator : d_objs) {
								elevator.setLevelData(newLevelData, false);
							}
						}
						if (newTimingModel != null) {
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
			MerlinUDF callDistFld = new MerlinUDF(0, DoubleVR.above(0d, true));
			// The call distance field is resized to match the initial floor combo's width.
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
		// Only when every selected object is an acceptable type for profile restrictions.
		if (!OccProfile.CompRestrictions.allAcceptableTypes(sel)) {
			return;
		}
		// A new connection wraps the shared chooser on every rebuild.
		builder.addConnection(new ProfileFilterConn(d_profileChooser, md));
		GridBagHelper gb = builder.prepareNewRowGroup(1);
		gb.addRow(lblOverride(builder.getPanel(), Intl.intl("Accepted Profiles:"), "", OccProfile.PROP_RESTRICTED_COMPONENTS), d_profileChooser);
	}

	private static class SceneGeomPnl extends EditorPanel
	{
		private static final long serialVersionUID = 7501610581410197415L;

		public SceneGeomPnl()
		{
			guiTextField objType = new guiTextField();
			addConnection(new TextPropConnection(ImportedGeom.PROP_OBJECT_TYPE, objType));
			// Object type is shown but disabled.
			objType.setEnabled(false);
			guiComboBox<ImportType> importTypes = guiUtil.newCombo(type -> {
				if (type == null) {
					return (new Pair<>("", null));
				}
				return (new Pair<>(type.name, type.desc));
			}, Stream.of(ImportType.values())
					.sorted((t1, t2) -> {
							// IGNORED comes first, then names ignoring case: {Wall, IGNORED, door}
							// sorts as IGNORED, door, Wall.
							if (t1 == t2) return (0);
							if (t1 == ImportType.IGNORED) return (-1);
							if (t2 == ImportType.IGNORED) return (1);
							return (t1.name.compareToIgnoreCase(t2.name));
						}).collect(Collectors.toList()));
			addConnection(new ComboPropConn(new CompElementActions.DefProp(ImportedGeom.PROP_IMPORTED_TYPE), importTypes));
			// Results visibility is a two-choice variant: Visible or Hidden.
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

    private static class ProfileFilterConn extends ASinglePropConnection<
        TypedProp<CompRestrictions>, SetChooser<OccProfile>>
    {
        private final MerlinData md;
        private final Observer d_observer;

        public ProfileFilterConn(SetChooser<OccProfile> control, MerlinData md) {
            super(OccProfile.PROP_RESTRICTED_COMPONENTS, control);
            this.md = md;
            // Chooser notifications commit through runCommitOp, which skips unmodified controls.
            d_observer = (o,arg) -> runCommitOp("update");
        }

        @Override public void bind(Collection<? extends IMerlinObj> objs) {
            // The observer is attached only while bound, so earlier connections on the shared
            // chooser stay silent.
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
            // One undo entry restores the restrictions of every profile.
            Undo.insertUndoEntry_propRestore(md, md.profiles.flatten(OccProfile.class),
                    OccProfile.PROP_RESTRICTED_COMPONENTS);
            // Selected profiles accept the acceptable-type objects and unselected ones reject
            // them.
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
        @Override public void initFromProp(TypedProp<CompRestrictions> prop, Collection<? extends IMerlinObj> objs,
                SetChooser<OccProfile> comp) {
            // this is really complicated because all objs combined (as a group) qualify for a single profile IF not
            // one but all of their restrictions match
            Set<OccProfile> selectedProfs = new LinkedHashSet<>();
            // The first object decides the candidate set, and every later object must agree for
            // every profile. Example: obj1 is accepted by P1 and P2, obj2 by P1 only; P2
            // disagrees, so the chooser is set to null (mixed).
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
        // Identity-deduplicated, in encounter order.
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
            // Intersects servable floors: if A serves {1, 2, 3} and B serves {2, 3, 4}, the combo
            // offers {2, 3}.
            for (Elevator elevator : getElevators(objs)) {
                Collection<Floor> serveFloors = elevator.getServableFloors();
                if (allServableFloors == null)
                    allServableFloors = new IdentityHashSet(serveFloors);
                else
                    allServableFloors.retainAll(serveFloors);
            }

            final Set<Floor> availFloors = allServableFloors;
            // Listeners are stripped while the filter changes, so narrowing the list does not
            // commit.
            IListenerStripper ls = guiUtil.stripListeners(comp);
            comp.setFilter(MerlinApp.getAppData(), Filters.accept(availFloors));
            ls.restore();

            // force other controls connected to this combo box to have the same width
            int cbWdith = comp.getPreferredSize().width;
            for (Component c : sameWidthComps) {
                Dimension d = c.getPreferredSize();
                c.setPreferredSize(new Dimension(cbWdith, d.height));
            }

            // The value is read last, after the list has been filtered.
            super.initFromProp(prop, objs, comp);
        }

        @Override public void setProp(CompElementActions.IObjectProp<IMerlinObj, Floor> prop,
                                      Collection<? extends IMerlinObj> objs, BasicFloorComboBox comp) {
            if (comp.getSelectedIndex() < 0)
                return; // don't apply if floor not defined
            if (!isDischargeConn) {
                super.setProp(prop, objs, comp);
                return;
            }

            // special case - we are changing the discharge floor AND the elevator uses the legacy DistModel timing
            // ask user if they want to update the timing model
            MerlinData md = MerlinApp.getApp().getData();
            List<IMerlinObj> newTimingModelObjs = CompElementActions.flattenToLocallyDefined(Elevator.PROP_TIMING_MODEL, objs)
                    .stream().filter(c -> c.get(Elevator.PROP_TIMING_MODEL) instanceof IElevatorTimingModel.DistModel)
                    .collect(Collectors.toList());
            IElevatorTimingModel newTimingModel = null;
            if (!newTimingModelObjs.isEmpty()) {
                try {
                    // Legacy DistModel timing: YES opens a timing dialog seeded with the last used
                    // model, NO keeps the timing, and cancel aborts.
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
                    // Cancelling at either step resets the combo to the stored floor.
                    initFromProp(prop, objs, comp);
                    return;
                }
            }

            // The floor and any new timing model are written in one undo step.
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

        @Override public void setProp(TypedProp<ElevatorType> prop, Collection<? extends IMerlinObj> objs,
                PriorityChooser<Floor> comp) {
            // Applicable only when the bound elevators share the EVAC type; setProp and
            // initFromProp do the same.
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
            getControl().getComm().addObserver(new Observer() {
                @Override public void update(Observable o, Object arg) {
                    onControlChanged();
                }
            });
        }

        @Override public void initFromProp(TypedProp<List<Floor>> prop, Collection<? extends IMerlinObj> objs,
                PriorityChooser<Floor> comp) {

            // Only floors all bound elevators can serve are offered; with no shared set none are.
            PropValue<Collection<Floor>> availFloorsObj = CompositePropertyUtil.getValue(Elevator.PROP_SERVABLE_FLOORS,
                    getObjs());
            Collection<Floor> availFloors = availFloorsObj.asOption().orElse(Collections.emptySet());
            comp.setFilter(new Predicate<Floor>() {
                public boolean test(Floor o) { return availFloors.contains(o); }
            });

            PropValue<List<Floor>> priority = CompositePropertyUtil.getValue(prop, objs);
            PropValue<ElevatorType> type = CompositePropertyUtil.getValue(Elevator.PROP_TYPE, objs);
            // Mixed elevator types show no priority.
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
            // Example by working Z: [0, 6, 3] steps up at index 0, so defaultIndex is 1 and the
            // list is cut to its first floor; [6, 3, 0] never steps up and becomes empty; [3, 0,
            // 6] gives defaultIndex 2, which equals size-1, so the list is kept whole.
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
            initFromProp(prop, objs, comp); // reload chooser with stripped priority
        }
        /**
         * Writes the list in one undo step with a property restore entry.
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
            super(new EgressDoorDir[] {
                EgressDoorDir.ALL,
                EgressDoorDir.EAST,
                EgressDoorDir.WEST,
                EgressDoorDir.NORTH,
                EgressDoorDir.SOUTH,
            });
            // Directions show as axis labels: EAST +X, WEST -X, NORTH +Y, SOUTH -Y; any other
            // value, such as ALL, shows as <disabled>.
            setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = -3213510783145668673L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus)
                {
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected,
                            cellHasFocus);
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
            // Choosing ALL also resets moving-walkway corridors to SpeedModifier.DEFAULT, with its
            // own undo entry.
            super.set(md, objs, dir);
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
            // Listens for selection changes itself.
            control.addItemListener(this);
            // A MerlinComboBox's update lock is shared with this connection.
            if (control instanceof MerlinComboBox)
                setUpdateLock(((MerlinComboBox)control).getUpdateLock());
        }

        @Override public void itemStateChanged(ItemEvent e) {
            // Only selections count; they are ignored while locked and otherwise committed after
            // the event finishes.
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
            // Listeners are stripped while the selection is set, so reading does not commit.
            IListenerStripper ls = guiUtil.stripListeners(comp);
            PropValue<T> val = prop.get(MerlinApp.getApp().getData(), objs);
            comp.setSelectedItem(val.orElse(null));
            comp.setModified(false);
            ls.restore();
        }

        @Override public void setProp(CompElementActions.IObjectProp<IMerlinObj, T> prop,
                                      Collection<? extends IMerlinObj> objs, ComboType comp) {
            if (!comp.isEditable() && comp.getSelectedIndex() < 0)
                return; // don't apply if nothing is selected (unless editable)
            setPropRecursive(d_actionName, prop, objs, comp.getSelectedItem());
            // Re-read after writing so the combo shows what was stored.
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
            // State 2, the indeterminate state, writes nothing.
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


	private static class OccGroupPnl extends EditorPanel {
		private static final long serialVersionUID = 1328596925645869644L;

		public OccGroupPnl(MerlinData md) {
			
			// d_editPanel1 and d_editPanel2 are field initializers, which run before this
			// constructor body, so they already exist here.
			WrappedComp<guiMultiStateCheckBox> cbFollowLeader = checkBoxOverride(d_editPanel1, OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
			WrappedComp<guiMultiStateCheckBox> cbRespectSocialDist = checkBoxOverride(d_editPanel2, OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, false);

			MerlinComboBox<EgressAgent> leaderCb = new MerlinComboBox<EgressAgent>(md, EgressAgent.class, new EgressAgent[0]);
			// The follow-leader checkbox controls the leader combo.
			LinkStatus.link2(cbFollowLeader.comp, leaderCb);

			MerlinUDF maxDistanceFld = new MerlinUDF(0, DoubleVR.above(0.0, true));
			MerlinUDF slowdownTimeFld = new MerlinUDF(SI.SECOND, UnitDoubleVR.above(0.0, SI.SECOND, true));

			WrappedComp<guiLabel> lMaxDist = lblOverride(d_editPanel1, OccGroupObj.PROP_MAX_DISTANCE);

			ColorButton colorBtn = newColorButton();
			// The color button is 70 px wide at its preferred height.
			int height = (int)colorBtn.getPreferredSize().getHeight();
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
		 * Both sub-panels are shown as separate sections.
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
			// Items are cleared first; only a single occupant group gets its proxies' targets as
			// items and a read. Any other selection leaves the combo empty.
			comp.setItems();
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


	private static class FloorSortPnl extends EditorPanel {
		private static final long serialVersionUID = -1767295841240590359L;
		
		public FloorSortPnl(MerlinData md) {
			
			// Edits md.floorSortOptions instead of the selected objects.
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
			Dimension udfSz = new Dimension(d_autoFloorDistFld.getPreferredSize().width, sz.height-2);
			d_autoFloorDistFld.setPreferredSize(udfSz);
			// Auto-create controls the distance; auto-sort controls auto-create and the distance.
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
		 * Property adapter over the floor sort options; the objects passed in are ignored.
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
				// Each write is its own undo step restoring the whole options object.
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
			// Only FloorSort events refresh it.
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
			// A temporary focus loss does not commit.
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

	public static abstract class APropConnection<T extends JComponent> extends APropEditorListener implements IPropConnection {

		protected APropConnection(T control) {
			this(control, true);
		}

		protected APropConnection(T control, boolean commitOnEnter) {
			d_control = control;
			d_live = true;
			// Each connection gets its own lock unless setUpdateLock replaces it.
			d_lock = new Semaphore(1);

			d_listenerAction = new AbstractAction() {
				private static final long serialVersionUID = 3563125676559170424L;
				@Override
				public void actionPerformed(ActionEvent evt) {
					onControlChanged();
				}
			};

			// Enter in the control commits through onControlChanged.
			if (commitOnEnter) {
				KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
				d_control.getInputMap().put(enter,    "enter");
				d_control.getActionMap().put("enter", d_listenerAction);
			}
		}

		public T getControl() {
			return d_control;
		}

		public void setUpdateLock(Semaphore lock) {
			d_lock = lock;
		}

		public Semaphore getUpdateLock() {
			return d_lock;
		}

		protected boolean isLocked() {
			// Locked means the single permit is taken.
			return d_lock.availablePermits() == 0;
		}

		public Collection<? extends IMerlinObj> getObjs() {
			return d_data;
		}

		protected boolean isDataEmpty() {
			return d_data == null || d_data.isEmpty();
		}

		protected boolean isModified(T comp) {
			// Controls that are not Modifiable always count as modified.
			return !(d_control instanceof Modifiable) || ((Modifiable)d_control).isModified();
		}

		protected void setModified(T comp, boolean modified) {
			if (comp instanceof Modifiable)
				((Modifiable)comp).setModified(modified);
		}

		@Override
		public void update(Events events) {
			// Unbound connections ignore events.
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
			// Connections that are not live ignore control changes.
			if (d_live)
				runCommitOp("onControlChanged");
		}

		protected void runCommitOp(String methodName) {
			// Queues the commit as an operation; runCommitOp does nothing unless data is bound and
			// the control is modified.
			SelectionEditorPanel.runCommitOp(getClass(), methodName, isModified(), d_lock, (app, md) -> forceCommit() );
		}


		@Override
		public final void commit() {
			// Synchronous commit, skipped when unmodified or when the lock is held.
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
			d_data = Collections.emptyList();
		}


		@Override
		public void bind(Collection<? extends IMerlinObj> objs) {
			// The read is queued on the event queue after binding and is skipped if the connection
			// was released by then.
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

			// Writes all properties while updates are paused.
			setProps(d_props, d_data, d_control);

			md.resumeUpdates();
			setModified(d_control, false);
		}

		@Override
		protected void initFromProp() {
			// Reads each property in turn while holding the lock.
			runWhileLocked(() -> {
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
			// Collapses uniform arrays to one entry: [A, A] becomes [A].
			return obj.getWithDetails(prop).map( mats ->  {
				if (mats == null)
					return null;
				if (mats.length > 1 && MerlinUtil.isUniform(mats))
					return new IMaterial[] { mats[0] };
				return mats;
			});
		}
		
		protected PropValue<IMaterial> get(MerlinData md, TypedProp<IMaterial[]> prop, IMerlinObj obj) {
			PropValue<IMaterial[]> matPropVal = getMats(obj, prop);
			// Missing or null arrays map to a null material with the same presence.
			if(matPropVal.isEmptyOrNull())
				return matPropVal.map(val -> (IMaterial)null);
			
			IMaterial[] mats = matPropVal.get();
			// Empty reads as null, one entry as itself, and more than one distinct entry as
			// non-uniform: [A, B] is non-uniform.
			if(mats.length == 0)
				return PropValue.of(null);
			if(mats.length == 1)
				return PropValue.of(mats[0]);
			return PropValue.nonUniform();
		}
		

		@Override
		public PropValue<IMaterial> get(MerlinData md, Collection<? extends IMerlinObj> objs) {
			Collection<? extends IMerlinObj> finalObjs = filterObjs(objs);
			// Combines the per-object values of the locally defined objects.
			return CompositePropertyUtil.getValue(finalObjs, obj -> get(md, MerlinData.MATERIAL, obj));
		}

		@Override
		public void set(MerlinData md, Collection<? extends IMerlinObj> objs, IMaterial newVal) {
			Collection<? extends IMerlinObj> finalObjs = filterObjs(objs);
			// Undo state is saved before any object is written.
			saveState(md, finalObjs, newVal);
			for(IMerlinObj obj : finalObjs) {
				set(md, MerlinData.MATERIAL, obj, newVal);
			}
		}

		@Override
		public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs) {
			return CompElementActions.flattenToLocallyDefined(MerlinData.MATERIAL, objs);
		}
		
		protected void set(MerlinData md, TypedProp<IMaterial[]> prop, IMerlinObj obj, IMaterial newVal) {
			PropValue<IMaterial[]> oldMats = getMats(obj, prop);
			// Skips objects that already hold just this material.
			if(oldMats.isPresentAndNonNull() && oldMats.get().length == 1 && oldMats.get()[0] == newVal)
				return;
			
			// Imported geometry gets texture coordinates finalized for whether the new material
			// has a texture.
			if(obj.isSupportedLocallyCurrently(ImportedGeom.PROP_GEOM)) {
				IGeomNode newGeom = (IGeomNode)obj.get(ImportedGeom.PROP_GEOM);
				newGeom = GeomUtil.finalizeTexCoords(newGeom, needsTexCoords(newVal));
				obj.set(ImportedGeom.PROP_GEOM, newGeom);
			}
			obj.set(prop, new IMaterial[] { newVal });
		}
		private static boolean needsTexCoords(IMaterial mat) {
			// No material needs no texture coordinates.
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

    public static class TextPropConnection extends ASinglePropConnection<TypedProp<String>, guiTextField> {
        public TextPropConnection(TypedProp<String> prop, guiTextField control) {
            super(prop, control);
            // Commits on focus loss and on Enter.
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override
        public void initFromProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, guiTextField comp) {
            PropValue<String> val = CompositePropertyUtil.getValue(prop, objs);
            // A shared string is shown with the caret at its start; mixed or null clears the
            // field.
            if (val.isPresentAndNonNull()) {
                String s = (String) val.get();
                comp.setValue(s);
                comp.setCaretPosition(0);
            } else {
                comp.setText("");
            }
            comp.setModified(false);
        }

        @Override
        public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, guiTextField comp) {
            // Writes only non-empty, modified, valid text, and selects the text afterwards.
            if (!comp.getText().isEmpty() && comp.isModified() && comp.validateData(false, true)) {
                MerlinData md = MerlinApp.getApp().getData();
                assert (md != null);
                setProp(prop, objs, comp.getValue());
                comp.setModified(false);
            }
            comp.selectAll();
        }

        public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, String newText) {
            MerlinData md = MerlinApp.getApp().getData();
            Undo.begin(Intl.intl("Set Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            CompositePropertyUtil.setValue(prop, newText, objs);
            Undo.end(md);
        }
    }

    /*
     * Edits a set of tags through a field of tag strings.
     */
    private static class TagsPropConnection
            extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, Set<Tag>>, StrTagsField> {
        public TagsPropConnection(TypedProp<Set<Tag>> prop, StrTagsField control) {
            super(new CompElementActions.DefProp<>(prop), control);
            // The Enter binding installed by the base class is removed; the field's value-commit
            // event triggers the commit instead.
            KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            control.getInputMap().remove(enter);
            control.addValueCommitListener(evt -> super.onControlChanged());
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, Set<Tag>> prop,
                Collection<? extends IMerlinObj> objs, StrTagsField comp) {
            @SuppressWarnings("unchecked")
            Set<String> tagStrings = (Set<String>) comp.getValue();
            Undo.begin(Intl.intl("Set Tags"));
            MerlinData md = MerlinApp.getApp().getData();
            // Missing tags are created while the strings are converted.
            Set<Tag> tagsToAssign = TagsUtil.getOrCreateTags(tagStrings, md);

            prop.set(md, objs, tagsToAssign);
            Undo.end(md);
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Set<Tag>> prop,
                Collection<? extends IMerlinObj> objs, StrTagsField comp) {
            PropValue<Set<Tag>> val = prop.get(MerlinApp.getApp().getData(), objs);
            if (val.isPresentAndNonNull()) {
                final Set<Tag> tagSet = val.get();
                comp.setTypedValue(TagsUtil.tagsAsStrings(tagSet));
            } else {
                comp.setValue(null);
            }
            comp.setModified(false);
        }
    }

    public static class ValueFieldPropConn<T> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj,T>, guiFormattedFld<T>> {
        final private Class<T> d_type;
        public ValueFieldPropConn(CompElementActions.IObjectProp<IMerlinObj,T> prop, guiFormattedFld<T> control, Class<T> type) {
            // No commit on Enter; the field's value-change event commits.
            super(prop, control, false);
            d_type = type;
            control.setNullAllowed(true);
            control.addValueChangeListener(e -> onControlChanged());
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, guiFormattedFld<T> comp) {
            PropValue<T> val = prop.get(MerlinApp.getApp().getData(), objs);
            initFromVal(val, comp);
        }

        public void initFromVal(PropValue<T> val, guiFormattedFld<T> comp) {
            // A value of another type, or none, shows as null.
            if (d_type.isInstance(val.orElse(null))) {
                comp.setValue(d_type.cast(val.orElse(null)));
            } else {
                comp.setValue(null);
            }
            comp.setModified(false);
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, guiFormattedFld<T> comp) {
            // Check valid - if not, must revert
            if (comp.validateData(false, true)) {
                if (comp.getValue() != null) {
                    apply(prop, objs, comp.getValue());
                    initFromProp(prop, objs, comp);
                }
            } else {
                comp.setValue(comp.getValue()); // clear invalid field value
            }
            comp.selectAll();
        }

        protected void apply(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, T val) {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }
    }

    public static class NumberPropConn<NT> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, NT>, guiValueField<NT>> {
        final private Class<NT> d_type;

        public NumberPropConn(CompElementActions.IObjectProp<IMerlinObj, NT> prop, guiValueField<NT> control, Class<NT> type) {
            super(prop, control);
            d_type = type;
            // Empty allowed so mixed values can show blank.
            control.setEmptyAllowed(true);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, NT> prop, Collection<? extends IMerlinObj> objs, guiValueField<NT> comp) {
            PropValue<NT> val = prop.get(MerlinApp.getApp().getData(), objs);
            initFromVal(val, comp);
        }

        public void initFromVal(PropValue<NT> val, guiValueField<NT> comp) {
            if (d_type.isInstance(val.orElse(null))) {
                comp.setValue(d_type.cast(val.orElse(null)));
            } else {
                comp.setValue(null);
            }
            comp.setModified(false);
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, NT> prop, Collection<? extends IMerlinObj> objs, guiValueField<NT> comp) {
            // Check valid - if not, must revert
            if (comp.validateData(false, true)) {
                if (comp.getValue() != null) {
                    apply(prop, objs, comp.getValue());
                    initFromProp(prop, objs, comp);
                }
            } else {
                comp.setValue(comp.getValue()); // clear invalid field value
            }
            comp.selectAll();
        }

        protected void apply(CompElementActions.IObjectProp<IMerlinObj, NT> prop, Collection<? extends IMerlinObj> objs, NT val) {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }
    }

    public static class DistributionConn<T> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, IUrn<T>>, AValEditor<IUrn<T>>> {
        private final String setPropMsg;

        public DistributionConn(CompElementActions.IObjectProp<IMerlinObj, IUrn<T>> prop, AValEditor<IUrn<T>> comp, String setPropMsg) {
            super(prop, comp);
            this.setPropMsg = setPropMsg;
            // Each editor value change commits.
            comp.addValueListener(e -> onControlChanged());
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, IUrn<T>> prop, Collection<? extends IMerlinObj> objs, AValEditor<IUrn<T>> comp) {
            IUrn<?> dist = comp.getValue();
            setPropRecursive(setPropMsg, (Object) prop, objs, dist);
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, IUrn<T>> prop, Collection<? extends IMerlinObj> objs, AValEditor<IUrn<T>> comp) {
            PropValue<IUrn<T>> val = prop.get(MerlinApp.getApp().getData(), objs);
            comp.setValue(val.orElse(null));
            comp.setModified(false);
        }
    }

    public static class SelectNamedPropConnection extends ASinglePropConnection<TypedProp<? extends IMerlinObj>, HTMLBtn> {
        public SelectNamedPropConnection(TypedProp<? extends IMerlinObj> prop, HTMLBtn control) {
            super(prop, control);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override
        public void setProp(TypedProp<? extends IMerlinObj> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
        }

        @Override
        public void initFromProp(TypedProp<? extends IMerlinObj> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
            // The button shows only for a single shared non-null target: its name as text and an
            // action that selects it. Old select actions are removed first so only one remains
            // attached.
            PropValue<? extends IMerlinObj> val = CompositePropertyUtil.getValue(prop, objs);
            comp.setText("");
            comp.setVisible(false);
            for (ActionListener al : comp.getActionListeners()) {
                if (al instanceof SelectNamedAction)
                    comp.removeActionListener(al);
            }
            if (val.isPresentAndNonNull()) {
                IMerlinObj named = (IMerlinObj) val.get();
                comp.setText(named.getName());
                comp.setVisible(true);
                comp.addActionListener(new SelectNamedAction(named));
            }
        }

        private static class SelectNamedAction extends AMerlinOp implements ActionListener {
            static private IMerlinObj d_named;

            public SelectNamedAction(IMerlinObj named) { d_named = named; }

            @Override
            public void actionPerformed(ActionEvent e) {
                UIHook.run(UIHook.getComponent(e), "SelectNamedAction", this, 0);
            }

            @Override
            public void run(MerlinApp app, MerlinData md) {
                // Selection change as an undo step restoring the previous selection.
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("Select Object"));
                    Undo.insertUndoEntry_restoreSelection(md);
                    md.selection.set(d_named);
                    Undo.end(md);
                }

            }
        }
    }

    /**
     * Binds a boolean property of one or more objects to a multistate
     * checkbox.
     */
    public static class BoolPropConnection extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, Boolean>, guiMultiStateCheckBox> {
        public BoolPropConnection(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, guiMultiStateCheckBox control) {
            this(prop, control, false);
        }

        public BoolPropConnection(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, guiMultiStateCheckBox control, boolean delayResponse) {
            super(prop, control);
            // delayResponse defers the commit until the item event has finished.
            if (delayResponse) {
                control.addItemListener(e -> {
                    SwingUtilities.invokeLater(() -> onControlChanged());
                });
            } else
                control.addItemListener(this);
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, guiMultiStateCheckBox comp) {
            // state 2 is the indeterminate state
            if (comp.getState() != 2) {
                Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;
                apply(prop, objs, newval);
            }
        }

        public void apply(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, Boolean val) {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }

        /**
         * Shows the shared value if there is one, otherwise switches the checkbox
         * to its indeterminate state and notifies its item listeners.
         */
        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, guiMultiStateCheckBox comp) {
            PropValue<Boolean> val = prop.get(MerlinApp.getApp().getData(), objs);
            if (val.isPresentAndNonNull()) {
                comp.setMode(0);
                Boolean b = (Boolean) val.get();
                comp.setSelected(b);
            } else {
                comp.setMode(1);
                // Mixed: state 2, and the item listeners are told about a deselection so dependent
                // controls update.
                comp.setState(2);
                ItemEvent evt = new ItemEvent(comp.getModel(), 2000, comp.getModel(), ItemEvent.DESELECTED);

                for (ItemListener il : comp.getItemListeners()) {
                    il.itemStateChanged(evt);
                }
            }
            comp.setModified(false);
        }
    }

	public static class AABoxBoundsPnl extends guiPanel
	{
		private final MerlinUDF d_minX;
		private final MerlinUDF d_minY;
		private final MerlinUDF d_minZ;
		private final MerlinUDF d_maxX;
		private final MerlinUDF d_maxY;
		private final MerlinUDF d_maxZ;

		private final guiLabel x1Lab = new guiLabel(Intl.intl("Min X:"));
		private final guiLabel y1Lab = new guiLabel(Intl.intl("Min Y:"));
		private final guiLabel z1Lab = new guiLabel(Intl.intl("Min Z:"));

		private final guiLabel x2Lab = new guiLabel(Intl.intl("Max X:"));
		private final guiLabel y2Lab = new guiLabel(Intl.intl("Max Y:"));
		private final guiLabel z2Lab = new guiLabel(Intl.intl("Max Z:"));

		public AABoxBoundsPnl()
		{
			d_minX = new MerlinUDF(Geometry.LENGTH_UNIT);
			d_minY = new MerlinUDF(Geometry.LENGTH_UNIT);
			d_minZ = new MerlinUDF(Geometry.LENGTH_UNIT);
			d_maxX = new MerlinUDF(Geometry.LENGTH_UNIT);
			d_maxY = new MerlinUDF(Geometry.LENGTH_UNIT);
			d_maxZ = new MerlinUDF(Geometry.LENGTH_UNIT);

			// Empty allowed so unbound or mixed boxes show blank.
			d_minX.setEmptyAllowed(true);
			d_minY.setEmptyAllowed(true);
			d_minZ.setEmptyAllowed(true);
			d_maxX.setEmptyAllowed(true);
			d_maxY.setEmptyAllowed(true);
			d_maxZ.setEmptyAllowed(true);

			setLayout(new MigLayout("insets 6, gap 0"));

			add(x1Lab, "gapleft 0, gapbottom 6, gapright 6");
			add(d_minX, "gapleft 0, gapbottom 6, gapright 6");
			add(y1Lab, "gapleft 0, gapbottom 6, gapright 6");
			add(d_minY, "gapleft 0, gapbottom 6, gapright 6");
			add(z1Lab, "gapleft 0, gapbottom 6, gapright 6");
			add(d_minZ, "gapleft 0, gapbottom 6, gapright 0, wrap");

			add(x2Lab, "gapleft 0, gapbottom 0, gapright 6");
			add(d_maxX, "gapleft 0, gapbottom 0, gapright 6");
			add(y2Lab, "gapleft 0, gapbottom 0, gapright 6");
			add(d_maxY, "gapleft 0, gapbottom 0, gapright 6");
			add(z2Lab, "gapleft 0, gapbottom 0, gapright 6");
			add(d_maxZ, "gapleft 0, gapbottom 0, gapright 0, wrap");
		}

		public Collection<IPropConnection> generateConnections()
		{
			// One connection per field; each setter changes one face and clamps it against the
			// opposite one. With x from 0 to 10, typing 12 as min X gives 10, and -5 as max X
			// gives 0.
			return List.of(
							new AABoxDoubleFldPropConn(d_minX, SectionBox.BOUNDS,
																								 box -> box.getMinX(),
																								 (oldBox, minx) -> new AABox(new Point3d(Math
																																								 .min(minx.doubleValue(),
																																											oldBox.getMaxX()),
																																										oldBox.getMinY(),
																																										oldBox.getMinZ()),
																																										 oldBox.getMax())),
							new AABoxDoubleFldPropConn(d_maxX, SectionBox.BOUNDS,
																								 box -> box.getMaxX(),
																								 (oldBox, maxx) -> new AABox(oldBox.getMin(), new Point3d(Math
																																													.max(oldBox.getMinX(),
																																															 maxx.doubleValue()),
																																																			 oldBox.getMaxY(),
																																																			 oldBox.getMaxZ()))),
							new AABoxDoubleFldPropConn(d_minY, SectionBox.BOUNDS,
																								 box -> box.getMinY(),
																								 (oldBox, miny) -> new AABox(new Point3d(oldBox.getMinX(),
																																												 Math.min(miny.doubleValue(),
																																																	oldBox.getMaxY()),
																																																			 oldBox.getMinZ()),
																																																			oldBox.getMax())),
							new AABoxDoubleFldPropConn(d_maxY, SectionBox.BOUNDS,
																								 box -> box.getMaxY(),
																								 (oldBox, maxy) -> new AABox(oldBox.getMin(), new Point3d(oldBox.getMaxX(),
																																																				 Math.max(oldBox.getMinY(),
																																																									maxy.doubleValue()),
																																																			 oldBox.getMaxZ()))),
							new AABoxDoubleFldPropConn(d_minZ, SectionBox.BOUNDS,
																								 box -> box.getMinZ(),
																								 (oldBox, minz) -> new AABox(new Point3d(oldBox
																																												 .getMinX(), oldBox.getMinY(),
																																																			 Math.min(minz.doubleValue(),
																																																								oldBox.getMaxZ())),
																																																				oldBox.getMax())),
							new AABoxDoubleFldPropConn(d_maxZ, SectionBox.BOUNDS,
																								 box -> box.getMaxZ(),
																								 (oldBox, maxz) -> new AABox(oldBox.getMin(), new Point3d(oldBox
																																													.getMaxX(), oldBox.getMaxY(),
																																																			Math.max(oldBox.getMinZ(),
																																																							 maxz.doubleValue()))))
									);
		}

	}

	public static class AABoxDoubleFldPropConn
			extends UDPropConnection
	{
		AABoxBoundsPnl d_boundsPnl;

		public AABoxDoubleFldPropConn(guiUnitDoubleField field, TypedProp<AABox> boxProp,
																	ToDoubleFunction<AABox> getVal, BiFunction<AABox, Double, AABox> setVal)
		{
			// Reads the box face as a length-unit value; writes pass the number to setVal along
			// with the object's current box.
			super(new CompElementActions.MappedProp<>(new CompElementActions.DefProp<>(boxProp),
														 (obj, box) -> new UnitDouble(getVal.applyAsDouble(box), Geometry.LENGTH_UNIT),
														 (obj, val) -> setVal.apply(obj.get(boxProp),
																																val.getValue(Geometry.LENGTH_UNIT))),
						field);
		}
	}

	public static <ObjT extends IMerlinObj, PropT> void setPropRecursive(String actionName,
																																			 CompElementActions.IObjectProp<ObjT, PropT> prop,
																																			 Collection<? extends ObjT> objs,
																																			 PropT newVal)
	{
		// A fixed value wrapped as a computed one that always produces it.
		Function<MerlinData, Optional<Nullable<PropT>>> getVal = md -> Optional.of(Nullable.of(newVal));
		setComputedPropRecursive(actionName, prop, objs, getVal);
	}

	public static <ObjT extends IMerlinObj, PropT> void setComputedPropRecursive(String actionName,
																																								 CompElementActions.IObjectProp<ObjT, PropT> prop,
																																								 Collection<? extends ObjT> objs,
																																								 Function<MerlinData, Optional<Nullable<PropT>>> getNewVal)
	{
		// committed stays false when no value was produced or set threw, and is passed to
		// Undo.end.
		MerlinData md = MerlinApp.getApp().getData();
		Undo.begin(actionName);
		boolean committed = false;
		try
		{
			Optional<Nullable<PropT>> val = getNewVal.apply(md);

			if (val.isEmpty())
				return;

			prop.set(md, objs, val.get().val);
			committed = true;
		}
		finally
		{
			Undo.end(md, committed);
		}
	}

	public static <ObjT extends IMerlinObj, PropT> void setPropRecursive(String actionName,
																																			 Object prop,
																																			 Collection<? extends ObjT> objs,
																																			 PropT newVal)
	{
		// Unchecked cast for callers that hold the property as Object.
		setPropRecursive(actionName, (CompElementActions.IObjectProp<ObjT, PropT>)prop, objs, newVal);
	}

	/**
	 * Runs a task derived from user input inside a GUI commit operation. If #isModified is false, this action is a no-op.
	 * @param invokingClass The class which invoked this operation; used to name the operation.
	 * @param isModified Is the user-input modified? <code>true</code> if so.
	 * @param optLock An optional semaphore to lock (this will be exclusively locked for the duration of the task and then released.)
	 * @param task The task to run in a commit context.
	 */
	public static void runCommitOp(Class invokingClass, String methodName, boolean isModified,
																 Semaphore optLock, BiConsumer<MerlinApp, MerlinData> task)
	{
		if (!isModified)
			return;

		// The lock is held around dispatching the operation; inside it, the task runs under the
		// data write lock.
		SemaphoreLock.whileHeld(optLock,
														() ->
														{
															MerlinOpImpl op = new MerlinOpImpl((app, md) ->
															{
																try (MerlinData.WriteLock wlock = md.lockWrite())
																{
																	task.accept(app, md);
																}
															});
															UIHook.run(MerlinApp.getApp().getActiveFrame(),
																				 String.format("%s.%s",
																											 invokingClass.getName(),
																											 methodName),
																				 op,
																				 20);
														});
	}

	public static class ScenarioOverridePropConn extends APropConnection<ScenarioSetupEditor>
	{
		private final ScenarioRoot d_wrappedComp;

		public ScenarioOverridePropConn(ScenarioRoot scenarios, ScenarioSetupEditor comp)
		{
			super(comp, true);
			d_wrappedComp = scenarios;
			comp.addValueListener(e -> onControlChanged());
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.APropConnection#forceCommit()
		 */
		@Override
		protected void forceCommit()
		{
			// The default scenario takes no override changes.
			if (!d_wrappedComp.getActive().isDefault())
				ScenarioUtil.applyScenarioOverrideState(MerlinApp.getAppData(),
																								d_wrappedComp.getActive(),
																								getObjs(),
																								(ScenarioUtil.MixedOverrideState)d_control.getValue());

			setModified(d_control, false);
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.APropConnection#initFromProp()
		 */
		@Override
		protected void initFromProp()
		{
			runWhileLocked(() ->
						{
							// Refreshes the editor's available choices, then shows the override
							// state of the bound objects for the active scenario.
							ScenarioUtil.MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(d_wrappedComp.getActive(),
									getObjs());
							d_control.updateAvailable();
							d_control.setValue(state);
							d_control.setModified(false);
						});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void update(Events events)
		{
			super.update(events);
			// Editing is enabled only for a non-default active scenario.
			d_control.setEnabled(!d_wrappedComp.getActive().isDefault());
		}
	}

	/**
	 * Simple property connection that auto updates "Select Proxy Objects" label.
	 */
	private static class SelectProxyObjConn
			extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, IMerlinObj>, HTMLBtn>
	{
		/**
		 * Add listener on control.
		 *
		 * @param control The _control_, to manipulate.
		 */
		public SelectProxyObjConn(HTMLBtn control)
		{
			super(new CompElementActions.DefProp(Proxy.OBJ), control);
			control.addActionListener(e -> UIHook
									                               .run(control,
									                              	 "SelectProxyObjConn.action",
									                              	 new MerlinOpImpl((app, md) ->
									                                   {
									                              	 // Selects every proxy target in one undo step that
									                              	 // restores the old selection.
									                              	 Undo.begin(Intl.intl("Select Objects"));
									                              	 List<IMerlinObj> proxyTargets = streamProxyTargets(getObjs())
									                              			                              .toList();
									                              	 Undo.insertUndoEntry_restoreSelection(md);
									                              	 md.selection.set(proxyTargets);
									                              	 Undo.end(md);
									                                   }),
									                              	 0));
		}

		/**
		 * D.n.a. - action handler.
		 */
		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, IMerlinObj> prop,
												Collection<? extends IMerlinObj> selObjs, HTMLBtn comp)
		{
		}

		/**
		 * Helper that extracts proxy references.
		 *
		 * @param selObjs The _selObjs_, to examine.
		 *
		 * @return A stream over the proxy targets, if any.
		 */
		private Stream<IMerlinObj> streamProxyTargets(Collection<? extends IMerlinObj> selObjs)
		{
			// Targets of the locally defined proxies, with null ones dropped.
			return CompElementActions.flattenToLocallyDefined(Proxy.OBJ, selObjs).stream()
							.map(obj -> (IMerlinObj)obj.getWithDetails(Proxy.OBJ).orElse(null))
							.filter(refObj -> refObj != null);
		}

		/**
		 * Connection method that constructs "Select <type>" text.
		 */
		@Override
		protected void initFromProp(CompElementActions.IObjectProp<IMerlinObj, IMerlinObj> prop,
																Collection<? extends IMerlinObj> selObjs, HTMLBtn comp)
		{
			MerlinData md = MerlinApp.getAppData();
			Function<IMerlinObj, String> getCategoryName = obj -> EntryPointFactory.get(obj).getCategoryName(md, obj);

			// With nothing bound or no targets, the text is left as it was.
			if (selObjs.isEmpty())
				return;

			Set<IMerlinObj> targets = streamProxyTargets(selObjs).collect(Collectors.toSet());

			if (targets.isEmpty())
				return;

			String text = null;

			// One target gives its category name; several give their count.
			if (targets.size() == 1)
			{
				IMerlinObj first = targets.iterator().next();
				String     type  = getCategoryName.apply(first);
				text = String.format(Intl.intl("Select referenced %s"), guiUtil.escapeHTML(type));
			}
			else
				text = String.format(Intl.intl("Select %d referenced objects"), targets.size());

			comp.setText(text);
		}
	}

	public static class EditorPanel extends guiPanel implements IPropConnection
	{
		private static final long            serialVersionUID = 475979557780107511L;
		/**
		 * Connections in insertion order; bind, update, commit and release visit them in this
		 * order.
		 */
		private List<IPropConnection>        d_conns = new LinkedList<>();
		private Collection<? extends IMerlinObj>             d_objs = Collections.EMPTY_LIST;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setVisible(boolean visible)
		{
			super.setVisible(visible);
			Container parent = getParent();
			// The separator before this section in the parent is hidden or shown with it.
			if (parent instanceof APropEditPanel)
				((APropEditPanel)parent).setPriorSeparatorVisible(this, visible);
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#update(thunderheadeng.util.Events)
		 */
		@Override
		public void update(Events events)
		{
			for (IPropConnection conn : d_conns)
				conn.update(events);
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#commit()
		 */
		@Override
		public void commit()
		{
			for (IPropConnection conn : d_conns)
				conn.commit();
		}

		protected void addConnection(IPropConnection conn)
		{
			d_conns.add(conn);
		}

		public void addConnections(Collection<IPropConnection> connections)
		{
			d_conns.addAll(connections);
		}

		protected void removeConnection(IPropConnection conn)
		{
			d_conns.remove(conn);
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#bind(java.util.Collection)
		 */
		@Override
		public void bind(Collection<? extends IMerlinObj> objs)
		{
			// Stores the objects before binding the connections, so getObjects is valid in their
			// callbacks.
			d_objs = objs;
			for (IPropConnection conn : d_conns)
				conn.bind(objs);
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#release()
		 */
		@Override
		public void release()
		{
			for (IPropConnection conn : d_conns)
				conn.release();
			// Reset after the connections are released.
			d_objs = Collections.EMPTY_LIST;
		}

		public Collection<? extends IMerlinObj> getObjects()
		{
			return d_objs;
		}
	}

	public static class LabelGenerator implements IScenarioLabelGenerator
	{
		private final MerlinData d_md;

		public LabelGenerator(MerlinData md)
		{
			d_md = md;
		}

		/* (non-Javadoc)
		 * @see merlin.gui.labels.ILabelGenerator#getSelection()
		 */
		@Override
		public Collection<? extends IMerlinObj> getSelection()
		{
			return d_md.selection.getSelected(IMerlinObj.class);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Boolean getState(Collection<Object> props)
		{
			// No properties gives false.
			if (props == null)
				return false;

			var selected = d_md.selection.getSelected(IMerlinObj.class);
			var state    = ScenarioUtil.getScenarioOverrideState(d_md.scenarios.getActive(), selected);

			// Mixed overrides give null; otherwise the result is whether the overrides are active.
			if (ScenarioUtil.isMixedOverrides(state, props))
				return null;
			else
				return (Boolean)ScenarioUtil.isLabelActiveOverride(d_md, selected, props);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized)
		{
			if (props == null)
				return;

			var sel   = getSelection();
			var state = ScenarioUtil.getScenarioOverrideState(d_md.scenarios.getActive(), sel);
			// The properties leave the mixed set and are added to or removed from the overrides,
			// then the state is applied to the selection.
			state.mixed().removeAll(props);

			if (setCustomized)
				state.overrides().addAll(props);
			else
				state.overrides().removeAll(props);
			ScenarioUtil.applyScenarioOverrideState(d_md, d_md.scenarios.getActive(), sel, state);
		}
	}

	public static ILabelGenerator getSelectionOverrideCallback()
	{
		// A new generator on each call, over the current application data.
		return new LabelGenerator(MerlinApp.getAppData());
	}

	public static WrappedComp<guiLabel> lblOverride(
																									EditorPanel pnl, IDisplayProp<?> prop)
	{
		return getSelectionOverrideCallback().lbl(prop);
	}

	public static WrappedComp<guiLabel> lblOverride(
																									EditorPanel pnl, String text, String tooltip, Object prop)
	{
		return getSelectionOverrideCallback().lbl(prop, text, tooltip);
	}

	public static WrappedComp<guiLabel> lblOverride(EditorPanel pnl, String text,
																									String tooltip, Set<Object> props)
	{
		return getSelectionOverrideCallback().lbl(text, tooltip, props);
	}

	public static WrappedComp<guiMultiStateCheckBox> checkBoxOverride(
																																		EditorPanel pnl, IDisplayProp<?> prop,
																																		boolean asPropLabel)
	{
		return getSelectionOverrideCallback().checkbox(prop, asPropLabel);
	}

	public static WrappedComp<guiMultiStateCheckBox> checkBoxOverride(String text,
																																		String tooltip, IDisplayProp<?> prop)
	{
		return getSelectionOverrideCallback().checkbox(prop, text, tooltip);
	}

	public static <T> WrappedComp<guiComboBox<T>> comboBoxOverride(
																																 EditorPanel pnl,
																																 Function<T, Pair<String, String>> formatter, Collection<T> items,
																																 ILabelGenerator labels, Object prop)
	{
		// Uses the generator passed in rather than the selection default.
		return labels.combo(formatter, items, Set.of(prop));
	}

	public static boolean isActiveScenarioOverride(EditorPanel pnl, Set<Object> props)
	{
		// Whether the panel's bound objects have an active scenario override for the given
		// properties.
		return ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), pnl.getObjects(), props);
	}

	public static boolean isActiveScenarioOverride(EditorPanel pnl, Object prop)
	{
		return isActiveScenarioOverride(pnl, Set.of(prop));
	}
}
