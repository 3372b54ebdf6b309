/*
 * Drives a simulation run from the GUI: the user picks scenarios, the model is checked for errors,
 * one engine input is prepared per scenario variation, and the engines then run one after another
 * on a background thread. run(MerlinApp, MerlinData) calls prepareEngines, which calls
 * quickCheckForErrors and thoroughCheckForErrors and builds a KB per variation, cached on disk
 * when more than one simulation is queued. The static run method drains a queue of InfernoData,
 * creating each Engine on the Swing event thread and reporting through IRunCallback, while a
 * Responder gives the dialog cancel, pause, stop and status lookups. COUNT tracks live run threads
 * for checkInProgress, and ActionProps, kept current by ScenarioRunObserver, remembers the
 * scenarios chosen last.
 */
package merlin.actions;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.vecmath.Point3d;

import merlin.ErrorAnalysis;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.OccSourceObj;
import merlin.data.RestorableProperties;
import merlin.data.SimParams;
import merlin.data.egress.ScenarioSimError;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.IUnreachable;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.montecarlo.SimulationInputList;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.RunSimDlg;
import merlin.mv.ModelView;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import montecarlo.ProcessResults;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.BooleanListDlg;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SmvParseUtil;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Show the simulation dialog and run the simulation
 */
public class RunInferno extends AMerlinOp {
   public static final Icon ICON = UIHook.loadIcon("merlin/icons/run16.png");
   /**
    * Both hooks use this same class; they differ only in the debug flag, which prepareEngines
    * passes on to InfernoUtil.mkInfernoParam for every variation it prepares.
    */
   public static final UIHook UI_HOOK_RUN = new UIHook(new RunInferno(false), Intl.intl("&Run Simulation...,-,Run Simulation"), ICON);
   public static final UIHook UI_HOOK_DEBUG = new UIHook(new RunInferno(true), Intl.intl("&Debug Simulation...,-,Debug Simulation"), null);
   
   private static final Logger LOGGER = Logger.getLogger(RunInferno.class.getName());

   /**
    * Number of run threads currently alive. A thread started by the static run increments it first
    * and decrements it in a finally block, so the count drops back even if a simulation throws.
    * checkInProgress refuses to prepare a new run while it is above zero.
    */
   public static final AtomicInteger COUNT = new AtomicInteger(0);
   
   /**
    * Per-model record of the scenarios chosen for the last run, stored under KEY in
    * md.actionProperties. run reads it to preselect rows in the chooser and writes the new choice
    * back. ScenarioRunObserver edits it when scenarios are added to or removed from the model.
    */
   public static class ActionProps extends RestorableProperties implements IDirectDependent<MerlinData> {
      private static final long serialVersionUID = 1L;

      private static final PropertyDefs<ActionProps> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(ActionProps.class,
            null,
            RestorableProperties.PROP_TYPES);

      public static final String KEY = "RunInferno.ActionProps";

      /**
       * Defaults to an empty set and declares a WEAK dependency on the Scenario objects it holds.
       * run still filters the stored set against the scenarios present in the model before using
       * it, so a deleted scenario is not preselected.
       */
      public static final TypedProp<Set<Scenario>> PROP_SCENARIOS = TypedProps
            .buildGeneric("RunInferno.SCENARIOS",
                  (Class<Set<Scenario>>) (Class) Set.class,
                  Set.of())
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrDependency(prop -> Dependencies.newDependencyInSet(prop,
                  DLink.WEAK,
                  Scenario.class,
                  null))
            .attrFinish();

      @Override
      public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
         return PROP_TYPES;
      }
   }
   
   /**
    * Set once by the hook that created this instance and handed to prepareEngines, so it reaches
    * every Param built for the run.
    */
   private final boolean d_debug;
   
   public RunInferno(boolean debug) {
      d_debug = debug;
   }

   /**
    * Picks scenarios, prepares engines while the RunSimDlg exists, then starts the background run
    * and hands control to the dialog. It returns early without running anything when the chooser
    * is dismissed, when prepareEngines yields no simulations or a null entry, or when any check or
    * prompt throws CancelledException.
    */
   @Override
   public void run(MerlinApp app, MerlinData md) {
      JFrame parentFrame = app.getActiveFrame();
      
      // Sorting with SCENARIO_SORTER gives the chooser and the fallback selection a stable order;
      // the run queue later follows this order too.
      List<Scenario> existingScenarios = new ArrayList<>(md.scenarios.flatten(Scenario.class));
      existingScenarios.sort(ScenarioUtil.SCENARIO_SORTER);
      
      // The first run of a model has no stored props, so all existing scenarios are preselected.
      // These new props reach the model only after the user confirms below.
      ActionProps props = (ActionProps) md.actionProperties.getActionProps(ActionProps.KEY);
      if (props == null) {
         props = new ActionProps();
         props.set(ActionProps.PROP_SCENARIOS, new IdentityHashSet<>(existingScenarios));
      }
      
      // Keeps only remembered scenarios that still exist. For example, if A and B were run last
      // time and B has since been deleted, only A is preselected.
      Set<Scenario> lastRunScenarios = props.get(ActionProps.PROP_SCENARIOS)
         .stream()
         .filter(scenario -> existingScenarios.contains(scenario))
         .collect(Collectors.toSet());
      Collection<Scenario> chosenScenarios;
      // The chooser appears only with at least two scenarios; with one or none, the whole existing
      // list is used without asking.
      if (existingScenarios.size() > 1) {
         BooleanListDlg<Scenario> dialog = newScenarioChooserDialog(parentFrame,
                  Intl.intl("Run Scenarios"), //title
                  Intl.intl("Scenarios"), //header
                  Intl.intl("Select the Scenarios to run:")); //description
         dialog.setAvailObjs(existingScenarios);
         dialog.setObjectSelectionState(lastRunScenarios, Collections.emptySet());
         // Any doModal result other than 1 counts as a dismissal, and nothing is saved or run.
         if (dialog.doModal() != 1) {
            return;
         }
         // Re-sorting puts the selection into the same SCENARIO_SORTER order as the list,
         // independent of the order the dialog returns it in.
         chosenScenarios = dialog.getSelectedObjs(Scenario.class)
               .stream()
               .sorted(ScenarioUtil.SCENARIO_SORTER)
               .toList();
      } else {
         chosenScenarios = existingScenarios;
      }
   
      
      // The choice is stored under a write lock before any checks run, so a run later cancelled by
      // validation still remembers which scenarios were picked.
      try (MerlinData.WriteLock lock = md.lockWrite()){
         props.set(ActionProps.PROP_SCENARIOS, new IdentityHashSet<>(chosenScenarios));
         md.actionProperties.setActionProps(ActionProps.KEY, props);
      }

      // The dialog is created here but shown only through showDlg, which prepareEngines runs after
      // the quick checks and the overwrite prompt succeed. The wait cursor covers the whole
      // preparation and is ended in the finally below.
      RunSimDlg dlg = new RunSimDlg(parentFrame);
      dlg.beginWaitCursor();

      Runnable showDlg = new Runnable() {
         @Override
         public void run() {
            dlg.doModeless();
         }
      };

      
      // Sends root-logger records at INFO and above into the dialog, so LOGGER messages from
      // preparation and from the run thread appear there. The handler is removed when the dialog
      // closes, on cancellation, and when the run thread ends; Logger.removeHandler ignores a
      // handler that is no longer attached, so repeated removal is harmless.
      Handler dlgHandler = dlg.createLogHandler();
      dlgHandler.setLevel(Level.INFO);
      Logger.getLogger("").addHandler(dlgHandler);
      Runnable removeDefaultLogger = () -> Logger.getLogger("").removeHandler(dlgHandler);
      dlg.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosed(WindowEvent e) {
            removeDefaultLogger.run();
         }
      });
      
      List<InfernoData> infernos;
      MultiSimulationOutputDir outDir;
      try {
         // test if an simulation is already in progress.
         checkInProgress(app);
         
         // check that directories are clean, and errors can be handled
         Pair<List<InfernoData>, MultiSimulationOutputDir> engines = prepareEngines(app,
               md,
               chosenScenarios,
               showDlg,
               d_debug
         );
         infernos = engines.v1;
         outDir = engines.v2;
         if (infernos.isEmpty()) {
            return;
         }
         for (InfernoData inferno : infernos) {
            if (inferno == null) {
               return;
            }
         }
      } catch (CancelledException e) {
         dlg.setVisible(false);
         removeDefaultLogger.run();
         return;
      } finally {
         dlg.endWaitCursor();
      }
   
      // start the thread
      IRunApi api = run(dlg, dlg.prepareRunCallback(), app.getPrefs(), infernos, outDir);
      // Only the output-dir keys are kept for the results picker. Clearing the local reference
      // drops this method's hold on the list, while the run queue keeps its own ArrayDeque copy.
      List<SimOutputDir> simKeys = infernos.stream()
            .map(data -> data.outputDir)
            .toList();
      infernos = null; //free inferno data
      // Passed to the dialog so the user can open results. Output dirs are matched to scenarios by
      // name in the current model, so dirs whose scenario was renamed or deleted after the run
      // started are left out of the picker.
      Runnable showResults = () -> {
         Map<String, Scenario> nameScenarioLookup = new HashMap<>();
         md.scenarios
         .flatten(Scenario.class)
         .forEach(s -> nameScenarioLookup.put(s.getName(), s));
         
         // Builds an insertion-ordered map from ScenarioVariationKey to output dir, with the key
         // rebuilt around the live Scenario object. If two dirs map to an equal key, the later one
         // replaces the earlier.
         LinkedHashMap<ScenarioUtil.ScenarioVariationKey, SimOutputDir> options = simKeys
               .stream()
               .filter(key -> nameScenarioLookup.containsKey(key.scenarioName()))
               .collect(Collectors.toMap(key -> new ScenarioUtil.ScenarioVariationKey(nameScenarioLookup.get(key
                        .scenarioName()),
                              key.variationIndex(),
                              key.variationCount()),
                     key -> key,
                     (v1, v2) -> v2,
                     LinkedHashMap::new));
         if (options.isEmpty()) {
            return;
         }
         
         // Default selection: the first simulation still in progress; otherwise the first
         // completed one; otherwise the last entry. For example, with three variations where the
         // first is completed and the second is in progress, the second is preselected.
         Map.Entry<ScenarioUtil.ScenarioVariationKey, SimOutputDir> recentlyRunning = options
               .entrySet()
               .stream()
               .filter(pair -> api.getStatus(pair.getValue()) == ScenarioStatus.IN_PROGRESS)
               .findFirst()
            .orElseGet(() -> options.entrySet()
                  .stream()
                  .filter(entry -> api.getStatus(entry.getValue()) == ScenarioStatus.COMPLETED)
                  .findFirst()
                  .orElseGet(() -> {
                     Map.Entry<ScenarioUtil.ScenarioVariationKey, SimOutputDir> last = null;
                     for (var it = options.entrySet().iterator(); it.hasNext();) {
                        last = it.next();
                     }
                     return last;
               }));
         ScenarioUtil.ScenarioVariationKey defaultOption =
               recentlyRunning.getKey();
         
         // Labels a picker row. A single key shows its scenario name and status; several keys, the
         // variations of one scenario, get one combined status plus a count of completed
         // variations.
         Function<Collection<ScenarioUtil.ScenarioVariationKey>, String> describeRun = variationKeys -> {
            if (variationKeys.isEmpty()) {
               assert false;
               return "";
            }
            if (variationKeys.size() == 1) {
               ScenarioUtil.ScenarioVariationKey key = variationKeys.iterator().next();
               return String.format(Intl.intl("%1$s [%2$s]"),
                     key.scenario().getName(),
                     api.getStatus(options.get(key)).desc
               );
            }
            Map<ScenarioStatus, Integer> statusCounts = new HashMap<>();
            for (var key : variationKeys) {
               ScenarioStatus status = api.getStatus(options.get(key));
               statusCounts.merge(status, 1, Integer::sum);
            }
            int numVariations = variationKeys.size();
            int completedVariations = statusCounts.getOrDefault(ScenarioStatus.COMPLETED, 0);
            ScenarioStatus status;
            // Combined status precedence: any in progress, then any error, then all completed,
            // then canceled when every variation is canceled or queued and at least one is
            // canceled, then incomplete when some completed and some canceled, else queued.
            // Example: 5 variations with 2 completed, 1 canceled and 2 queued fall through to
            // INCOMPLETE and show 2/5 completed.
            if (statusCounts.getOrDefault(ScenarioStatus.IN_PROGRESS, 0) > 0) {
               status = ScenarioStatus.IN_PROGRESS;
            } else if (statusCounts.getOrDefault(ScenarioStatus.ERROR, 0) > 0) {
               status = ScenarioStatus.ERROR;
            } else if (completedVariations == numVariations) {
               status = ScenarioStatus.COMPLETED;
            } else if (statusCounts.getOrDefault(ScenarioStatus.CANCELED, 0) > 0 &&
                  (statusCounts
                        .getOrDefault(ScenarioStatus.CANCELED,
                              0) + statusCounts.getOrDefault(ScenarioStatus.QUEUED,
                        0)) == numVariations) {
               status = ScenarioStatus.CANCELED;
            } else if (completedVariations > 0 && statusCounts.getOrDefault(ScenarioStatus.CANCELED, 0) > 0) {
               status = ScenarioStatus.INCOMPLETE;
            } else {
               status = ScenarioStatus.QUEUED;
            }
            return String.format(Intl.intl("%1$s [%2$s; %3$d/%4$d Variations Completed]"),
                  variationKeys.iterator().next().scenario().getName(),
                  status.desc,
                  completedVariations,
                  numVariations
            );
         };
   
         //show simulation list
         Behemoth.runScenarioPicker(
               app,
               dlg,
               options.keySet(),
               describeRun,
               options::get,
               defaultOption);
      };
      
      dlg.connect(api, false, showResults);
      
      // remove the dialog's log handler once the simulations are done
      new Thread(() -> {
         api.join(0);
         removeDefaultLogger.run();
      }).start();
   }
   
   
   /**
    * Clones the room's model and adds each face of bounds to the clone as a polygon tagged with
    * the group id in boxid. Faces touching the box's edges that carry a group other than the
    * box's, and whose interior point lies inside bounds within 1e-6, go to result. If any box face
    * cannot be added, nothing is reported. A CancellationException escapes so a consumer can stop
    * early; any other failure is printed and ends the search.
    */
   private static void getRoomFaces(AABox bounds, IEgressOccupiable room, Consumer<Face> result) {
      //copy and clip the room's geometry
      int[] boxid = new int[] { 0x9FA9F3 };
      IntPredicate gtest = g -> (g != boxid[0]); //ignore polys generated from the clip box
      try {
         Model model = room.getModel().clone();
      
         boolean allAdded = true;
         for (Point3d[] face : bounds.getFaces()) {
            Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
            if (plane == null ||
                  !model.addPolygonFace(plane,
                        new Point3d[][] { face },
                        boxid,
                        Collections.nCopies(4, boxid),
                        Collections.emptyList())) {
               allAdded = false;
               break;
            }
         }
         if (!allAdded) {
            return;
         }
         // A face shared by several box edges is tested only once, because add returns false on
         // the repeat.
         Set<Face> closedFaces = new IdentityHashSet<>();
         for (Edge edge : model.getEdges(boxid[0])) {
            for (Face eface : edge.faces) {
               if (!closedFaces.add(eface) || !NmtUtil.testGroups(eface.groups, gtest)) {
                  continue;
               }
               Point3d tp = model.findPointInFace(eface);
               if (tp != null && bounds.contains(tp, 1e-6)) {
                  result.accept(eface);
               }
            }
         }
      } catch (@SuppressWarnings("unused") CancellationException e) {
         throw e;
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }
   /**
    * Like getRoomFaces, but reports edges along the box's edges that carry a room group, for
    * bounds with no area. Here a box face that cannot be added is skipped instead of ending the
    * test; only if none could be added is nothing reported.
    */
   private static void getRoomLineSegs(AABox bounds, IEgressOccupiable room, Consumer<Edge> result) {
      //copy and clip the room's geometry
      int[] boxid = new int[] { 0x9FA9F3 };
      try {
         Model model = room.getModel().clone();
      
         boolean anyAdded = false;
         for (Point3d[] face : bounds.getFaces()) {
            Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
            anyAdded |= (plane != null &&
                  model.addPolygonFace(plane,
                        new Point3d[][] { face },
                        boxid,
                        Collections.nCopies(4, boxid),
                        Collections.emptyList()));
         }
         if (!anyAdded) {
            return;
         }
         IntPredicate gtest = g -> (g != boxid[0]); //ignore polys generated from the clip box
         for (Edge edge : model.getEdges(boxid[0])) {
            if (!NmtUtil.testGroups(edge.groups, gtest)) {
               continue;
            }
            result.accept(edge);
         }
      } catch (@SuppressWarnings("unused") CancellationException e) {
         throw e;
      } catch (Throwable t) {
         // something went wrong... bail
         t.printStackTrace();
      }
   }
   /**
    * A box counts as an area when both width and depth are non-zero within 1e-6; height is not
    * checked. A box that is 2 wide and 0 deep is therefore tested with edges rather than faces.
    */
   private static boolean isArea(AABox box) {
      return !theUtil.eq0(box.getWidth(), 1e-6) && !theUtil.eq0(box.getDepth(), 1e-6); 
   }
   /**
    * Stops getRoomFaces at its first reported face by throwing CancellationException from the
    * consumer, which getRoomFaces rethrows; the flag records that a face was found before the
    * throw.
    */
   private static boolean testAABoxPartiallyContainsRoom(AABox bounds, IEgressOccupiable room) {
      boolean[] result = { false };
      try {
         getRoomFaces(bounds, room, (f) -> {
            result[0] = true;
            throw new CancellationException();
         });
      } catch (@SuppressWarnings("unused") CancellationException e) {
      }
      return result[0];
   }

   /**
    * Same early exit as testAABoxPartiallyContainsRoom, but driven by clipped edges instead of
    * faces.
    */
   private static boolean testAABoxIntersectsRoom(AABox bounds, IEgressOccupiable room) {
      boolean[] result = { false };
      try {
         getRoomLineSegs(bounds, room, (e) -> {
            result[0] = true;
            throw new CancellationException();
         });
      } catch (@SuppressWarnings("unused") CancellationException e) {
      }
      return result[0];
   }
   
   /**
    * Behaviors are only examined when the model has no enabled exits, where connectors that are
    * not AEgressComp count as enabled. Then each agent's behavior and each occupant source's
    * behaviors are searched for a GotoExits that goes to any exit, and a critical error points at
    * the first one found.
    */
   private static void validateExits(MerlinData md,
         Consumer<SimError> addError,
         ITaskProgress progress) {
      // validate that valid exits exist (if using GotoExit behavior)
      Collection<IEgressConnector> exits = theUtil.filter(md.getAllExits(),
            (d) -> !(d instanceof AEgressComp) || ((AEgressComp) d).isEnabled());
      progress.setMessage(Intl.intl("Validating exits"));
      if (exits.isEmpty()) {
         Set<Behavior> closedBehaviors = new IdentityHashSet<>();
         // Returns null for a behavior seen before, so a behavior shared by many agents yields one
         // error. addError must accept null, which the consumer built in validate does by ignoring
         // it.
         Function<Behavior, SimError> getBehaviorError = behavior -> closedBehaviors.add(behavior) ? behavior
               .deepFlatten(GotoExits.class)
                     .stream()
                     .filter(GotoExits::isGotoAny)
                     .findFirst()
                     .map(badExit -> new SimError(SimError.Level.CRITICAL,
                           Intl.intl("Simulation requires at least one exit door."),
                           Intl.intl("Create at least one exit door."),
                           badExit))
                     .orElse(null) : null;
         for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
            progress.check();
            Behavior behavior = agent.getBehavior();
            SimError      error    = getBehaviorError.apply(behavior);
            addError.accept(error);
         }
         for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
            progress.check();
            List<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
            for (Behavior behavior : behaviors) {
               progress.check();
               SimError      error    = getBehaviorError.apply(behavior);
               addError.accept(error);
            }
         }
      }
   }
   
   /**
    * Runs only when the Param has force_separation set. Each agent whose profile uses a social
    * distance filter is blamed: the agent itself when the filter is set on its own profile,
    * otherwise the parent profile it inherits from. One moderate error lists all of them, in
    * first-seen order without duplicates.
    */
   private static void validateSocialDistance(MerlinData md,
         Consumer<SimError> addError,
         Param param,
         ITaskProgress progress) {
      if (param.force_separation) {
         progress.setMessage(Intl.intl("Validating social distance"));
         Set<IMerlinObj>            badObjs = new LinkedIdentityHashSet<>();
         for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
            progress.check();
            OccProfile occProfile = agent.getProfile();
            if (occProfile.get(OccProfile.PROP_SOCIAL_DIST_FILTER).mode != ObjsFilter.Mode.NONE) {
               if (occProfile.isDefinedLocally(OccProfile.PROP_SOCIAL_DIST_FILTER)) {
                  badObjs.add(agent);
               } else {
                  badObjs.add(occProfile.getProfParent());
               }
            }
         }
         if (!badObjs.isEmpty()) {
            addError.accept(new SimError(SimError.Level.MODERATE,
                  Intl.intl("Both Forced Separation and Social Distancing are enabled."),
                  Intl.intl("Disable Forced Separation in the Simulation Parameters, or disable Social Distancing on affected Occupants."),
                  badObjs));
         }
      }
   }
   
   /**
    * Collects every GotoQueue reachable from enabled agents and enabled occupant sources into a
    * set, so each is checked once. A GotoQueue with no queues gets a critical error, and every
    * listed queue then validates itself at critical level.
    */
   private static void validateQueues(MerlinData md,
         Consumer<SimError> addError,
         ITaskProgress progress) throws CancellationException {
      progress.setMessage(Intl.intl("Validating queues"));
      Set<GotoQueue> gotosToCheck = new HashSet<>();
      for (EgressAgent occ : MerlinUtil.getEnabledMembers(md, md.agents, EgressAgent.class, true)) {
         progress.check();
         gotosToCheck.addAll(occ.getBehavior().deepFlatten(GotoQueue.class));
      }
      for (OccSourceObj src : MerlinUtil.getEnabledMembers(md, md.occSources, OccSourceObj.class, true)) {
         progress.check();
         for (var behavior : src.getAllBehaviors()) {
            progress.check();
            gotosToCheck.addAll(behavior.deepFlatten(GotoQueue.class));
         }
      }
      for (GotoQueue gotoQ : gotosToCheck) {
         progress.check();
         if (gotoQ.getQueues().isEmpty()) {
            addError.accept(new SimError(SimError.Level.CRITICAL,
                  Intl.intl("No queues are selected."),
                  Intl.intl("Specify queues to go to."),
                  gotoQ));
         }
         Collection<QueueObject> needToTestQueues = gotoQ.getQueues();
         for (QueueObject qo : needToTestQueues) {
            progress.check();
            qo.validate(md, SimError.Level.CRITICAL, addError);
         }
      }
   }
   
   /**
    * Checks that each step of a behavior can be reached from the step before it, and that agents
    * and sources can reach their first destination. Tests run on a fixed pool sized by
    * Engine.getNumProcThreads; equal (component, destination) pairs share one Future, while each
    * requesting object keeps its own entry so its error can name it. Results are collected in
    * submission order, and the pool is shut down in finally.
    */
   private static void validateDestinations(MerlinApp app,
         MerlinData md,
         Consumer<SimError> addError,
         ITaskProgress progress) throws CancellationException {
      progress.setMessage(Intl.intl("Validating destinations"));
      //validate reachability of the destinations

      Collection<EgressAgent> agents = md.agents.getDeepMembers(EgressAgent.class);
      ExecutorService runner = Executors.newFixedThreadPool(Engine.getNumProcThreads());
      try {
         //build & submit all the tests to be done
         Map<Pair<IEgressComp, IDestination>, Future<IUnreachable>> uniqueFutures = new HashMap<>();
         List<Pair<IMerlinObj, Future<IUnreachable>>> futures = new ArrayList<>();
         
         Function<Pair<IEgressComp, IDestination>,
               Future<IUnreachable>> newFuture = p -> runner.submit(() -> p.v2.getUnreachable(p.v1));
         //create a single function that adds this test
         Consumer<Tuple3<IMerlinObj, IEgressComp, IDestination>> submitTest =
               d -> {
                  Pair<IEgressComp, IDestination> key = new Pair<>(d.v2, d.v3);
                  Future<IUnreachable> future = uniqueFutures.computeIfAbsent(key, newFuture);
                  futures.add(new Pair<>(d.v1, future));
               };
         
         //find all referenced behaviors / destinations
         //test that each link in the chain of destinations is reachable
         Map<Behavior, List<Pair<IDestinationAction, IDestination>>> behaviorDestMap = new LinkedIdentityHashMap<>();
         // Only behaviors referenced in the active scenario's dependency snapshot are checked.
         Set<Behavior> usedBehaviors =
               Dependencies.getObjReferences(md,
                     MerlinDepSnapshot.ACTIVE_SCENARIO,
                     Behavior.class,
                     Predicates.alwaysTrue());
         for (Behavior behavior : usedBehaviors) {
            progress.check();
            List<Pair<IDestinationAction, IDestination>> dests = new ArrayList<>();
            for (IDestinationAction destAction : behavior.getMembers(IDestinationAction.class)) {
               dests.add(new Pair<>(destAction, destAction.getDestination()));
            }
            // Pairs consecutive destinations: for steps m and m+1, every exit component of step m
            // is tested against step m+1. With three steps this gives tests for steps 0 to 1 and 1
            // to 2; the last step has no successor to test.
            for (int m = 0; m < dests.size() - 1; m++) {
               progress.check();
               Pair<IDestinationAction, IDestination> dest1 = dests.get(m);
               Collection<? extends IEgressComp> exitComps;
               try {
                  exitComps = dest1.v2.getExitComponents();
               } catch (Exception e) {
                  /* 
                   * An unsupported (or disabled) action is in the behavior.
                   * The action has nothing to validate,
                   * and further actions can't be validated either,
                   * because the end of the chain needs to link to those actions.
                   */
                  break;
               }
               // A step with no exit components is reported against the whole behavior, and no
               // test starts from it.
               if (exitComps.isEmpty()) {
                  addError.accept(new SimError(SimError.Level.CRITICAL,
                        Intl.intl("Invalid destination."),
                        "",
                        behavior));
               } else {
                  Pair<IDestinationAction, IDestination> dest2 = dests.get(m + 1);
                  for (IEgressComp exitComp : exitComps) {
                     // examine the actions in pairs
                     IMerlinObj source = dest1.v1 != null ? dest1.v1 : behavior;
                     submitTest.accept(new Tuple3<>(source, exitComp, dest2.v2));
                  }
               }
            }
            // The destination list is stored even when the pairing loop broke early, because only
            // its first entry is needed for the agent and source tests below.
            behaviorDestMap.put(behavior, dests);
         }
   
         // test that the occupants can reach their first destinations
         for (EgressAgent occ : agents) {
            progress.check();
            if (!occ.isEnabled()) {
               // skip disabled agents
               continue;
            }
            IEgressOccupiable room = occ.getRoom();
            List<Pair<IDestinationAction, IDestination>> dests = behaviorDestMap.get(occ.getBehavior());
            if (dests.isEmpty()) {
               // closed behavior
               continue;
            }
            IDestination firstDest = dests.get(0).v2;
            // The agent's room is the starting component for its first-destination test.
            submitTest.accept(new Tuple3<>(occ, room, firstDest));
         }
         // test that the occ sources can reach their first destinations
         TriConsumer<IMerlinObj, IEgressComp, Collection<Behavior>> addTests = (obj, comp, behaviors) -> {
            for (Behavior behavior : behaviors) {
               progress.check();
               List<Pair<IDestinationAction, IDestination>> dests = behaviorDestMap.get(behavior);
               if (dests.isEmpty()) {
                  // closed behavior
                  continue;
               }
               IDestination firstDest = dests.get(0).v2;
               submitTest.accept(new Tuple3<>(obj, comp, firstDest));
            }
         };
         for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
            progress.check();
            if (!os.isEnabled()) {
               // skip disabled sources
               continue;
            }
            // A source attached to a component is tested from that component only; otherwise the
            // rooms overlapping its bounding box are searched.
            IEgressComp comp = os.getComponent();
            List<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
            if (comp != null) {
               addTests.accept(os, comp, behaviors);
               continue;
            }
            
            //the source isn't placed in a room. test the destination against the overlapping rooms
            AABox bounds = os.getGeom().getBoundingBox(new AABox());
            // Called by the spatial locator for each candidate; objects that are not rooms, or
            // rooms that disallow occupants, are ignored. An area box counts a room if a clipped
            // room face lies inside the box; a flat box counts it if a clipped room edge exists.
            IResult<? super IDisplayableGeomSrc> searchResult = (obj, containment) -> {
               progress.check();
               if (!(obj instanceof IEgressOccupiable) || !((IEgressOccupiable) obj).getOccupantsAllowed()) {
                  return;
               }
               IEgressOccupiable room = (IEgressOccupiable) obj;
               boolean isArea = isArea(bounds);
               if (isArea && testAABoxPartiallyContainsRoom(bounds, room) ||
                     (!isArea && testAABoxIntersectsRoom(bounds, room))) {
                  addTests.accept(os, room, behaviors);
               }
            };
            md.geomLocation.getLocator().find(new AABoxTest(bounds, 1e-6), searchResult, 1);
         }
         
         //wait for testing to finish and collect results
         for (Pair<IMerlinObj, Future<IUnreachable>> entry : futures) {
            progress.check();
            try {
               IUnreachable result = entry.v2.get();
               if (result != null) {
                  //destination is unreachable. push into table
                  addError.accept(result.getError(entry.v1));
               }
            } catch (ExecutionException e) {
               throw new RuntimeException(e.getCause());
            } catch (@SuppressWarnings("unused") InterruptedException e) {
               // ignore and move on to the next result
            }
         }
         
         // collect the results of stage 1 validation.
         for (EgressAgent occ : agents) {
            progress.check();
            for (var err : app.getErrors().getErrors(occ)) {
               addError.accept(err);
            }
         }
      } finally {
         try {
            // shutdownNow interrupts tests still running, for example when progress.check throws
            // after cancellation; its own failures are only printed so they do not replace the
            // exception already in flight.
            runner.shutdownNow();
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }
   
   /**
    * Two checks: every enabled GotoExits must list only exits that are enabled in the model, and
    * every enabled agent's behavior must have a domain. Each failure is a critical error on the
    * offending object.
    */
   private static void validateBehaviors(MerlinData md, Consumer<SimError> addError, ITaskProgress progress) {
      //validate behavior exits and domains
      progress.setMessage(Intl.intl("Validating behaviors"));
      Set<IEgressConnector> exits =
            theUtil.filter(md.getAllExits(), (d) -> !(d instanceof AEgressComp) || ((AEgressComp) d).isEnabled());
      for (GotoExits b : MerlinUtil.getEnabledMembers(md, md.behaviors.flatten(), GotoExits.class)) {
         progress.check();
         if (!exits.containsAll(b.get(GotoExits.PROP_EXITS))) {
            addError.accept(new SimError(SimError.Level.CRITICAL,
                  Intl.intl("Invalid behavior detected in the model."),
                  Intl.intl("Check behavior's exits"),
                  b));
         }
      }
      for (EgressAgent agent : MerlinUtil.getEnabledMembers(md, md.agents.flatten(), EgressAgent.class)) {
         progress.check();
         Behavior behavior = agent.getBehavior();
         if (behavior.getDomain() == null) {
            addError.accept(new SimError(SimError.Level.CRITICAL,
                  Intl.intl("Invalid behavior detected in the model."),
                  Intl.intl("Reassign agent's behavior."),
                  agent));
         }
      }
   }
   
   /**
    * When SMV_DATA_ENABLE is on, counts enabled agents whose profile has a dominant
    * PROP_PRINT_EXTRA_OUTPUT of true. If none do, one moderate warning on md.agents says the
    * related plots will be missing.
    */
   private static void validateOccOutput(MerlinData md, Consumer<SimError> addError, ITaskProgress progress) {
      progress.setMessage(Intl.intl("Validating occupant output"));
      int nOccOutput = 0;
      if (md.simParams.get(SimParams.SMV_DATA_ENABLE)) {
         for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
            progress.check();
            if (!agent.isEnabled()) {
               continue;
            }
            IUrn<Boolean>       output = agent.getProfile().get(OccProfile.PROP_PRINT_EXTRA_OUTPUT);
            if (UrnUtil.getDominant(output)) {
               ++nOccOutput;
            }
         }
         if (nOccOutput == 0) {
            addError.accept(new SimError(SimError.Level.MODERATE,
                  Intl.intl("FDS integration is enabled with no detailed occupant output. Plots for FED, CO, etc. will not be available in results."),
                  Intl.intl("Enable detailed occupant output."),
                  md.agents));
         }
      }
   }
   
   /**
    * Runs the six validators for each scenario behind a progress dialog, activating each scenario
    * in turn and tagging every error with it. The Param for the social distance check is that of
    * variation 0, looked up with the model's current VARIATION_COUNT. Each scenario's share of
    * progress is split into six steps, one per validator.
    */
   private static List<ScenarioSimError> validate(Window parent, MerlinApp app, MerlinData md, Map<ScenarioUtil.ScenarioVariationKey, Param> params) throws CancellationException {
      TaskProgress progress = new TaskProgress();
      return MerlinUtil.execLongTaskNoThrow(parent, Intl.intl("Validating Model"), progress, () -> {
         Set<Scenario> scenarios =
               params
                     .keySet()
                     .stream()
                     .map(ScenarioUtil.ScenarioVariationKey::scenario)
                     .collect(Collectors.toCollection(LinkedIdentityHashSet::new));
         List<ScenarioSimError> errors = new ArrayList<>();
         try (SplitProgress scenariosProg = progress.split(scenarios.size())) {
            ScenarioUtil.forEachScenarioActivated(md, scenarios, true, (scenario, index, count, prevActive) -> {
               // Wraps each non-null SimError with the scenario being validated; validators pass
               // null to mean there is no error.
               Consumer<SimError> addError = e -> {
                  if (e != null) {
                     errors.add(new ScenarioSimError(scenario, e));
                  }
               };
               // The read lock spans all six checks, so the model structure cannot change between
               // them.
               try (MerlinData.ReadLock lock = md.lockRead(); //structure lock
                        SplitProgress checksProg = scenariosProg.split(6)) {
                  checksProg.setParentMessage((curr, max) -> String.format(Intl.intl(
                        "Validating scenario %1$d/%2$d"),
                        index + 1,
                        count));
                  scenariosProg.check();
   
                  validateExits(md, addError, checksProg);
                  checksProg.incrementParent();
                  validateSocialDistance(md,
                        addError,
                        params.get(new ScenarioUtil.ScenarioVariationKey(scenario, 0, md.monteCarlo.get(MonteCarlo.VARIATION_COUNT))),
                        checksProg);
                  checksProg.incrementParent();
                  validateDestinations(app, md, addError, checksProg);
                  checksProg.incrementParent();
                  validateQueues(md, addError, checksProg);
                  checksProg.incrementParent();
                  validateBehaviors(md, addError, checksProg);
                  checksProg.incrementParent();
                  validateOccOutput(md, addError, checksProg);
                  checksProg.incrementParent();
               }
               scenariosProg.incrementParent();
               return true;
            });
         }
         return errors;
      });
   }

   /**
    * Fast check before anything is written. Each chosen scenario is classed as critical or
    * moderate from its ErrorAnalysis, and the data file named by SMV_DATA_FILE_NAME is checked
    * when SMV_DATA_ENABLE is on. Critical errors end with an error dialog, moderate ones ask
    * whether to continue, and any data file problem is then shown as an error; each refusal throws
    * CancelledException.
    */
   public static void quickCheckForErrors(MerlinApp app,
         MerlinData md,
         Collection<Scenario> scenarios) throws CancelledException {
      List<Scenario> criticalScenarios = new ArrayList<>();
      List<Scenario> moderateScenarios = new ArrayList<>();
      Set<String>    missingSMVFiles  = new TreeSet<>();
      Set<String>    missingFDSResultsFiles  = new TreeSet<>();
      Set<String>    invalidSMVPaths  = new TreeSet<>();
      ScenarioUtil.forEachScenarioActivated(md, scenarios, true, (scenario, index, count, prevActive) -> {
         // When prevActive is true the app's current analysis is reused; otherwise a fresh
         // ErrorAnalysis is built for the activated scenario.
         ErrorAnalysis analysis = prevActive ? app.getErrors() : new ErrorAnalysis(md, false);
         // A scenario lands in at most one list: any critical error wins, and any remaining error
         // counts as moderate.
         if (analysis.streamDeepErrors(md).anyMatch(err -> err.level == SimError.Level.CRITICAL)) {
            // there is at least one critical error in this scenario
            criticalScenarios.add(scenario);
         } else if (analysis.streamDeepErrors(md).findAny().isPresent()) {
            // there is at least one moderate error in this scenario
            moderateScenarios.add(scenario);
         }
         
         //FDS error checking - presence of SMV and valid results files
         if (md.simParams.get(SimParams.SMV_DATA_ENABLE)) {
            String relSmv = md.simParams.get(SimParams.SMV_DATA_FILE_NAME);
            try {
               // A missing or unreadable file first gets a repair attempt next to the model file;
               // an existing file that fails isSmvValid is reported without repair. A path that
               // cannot be resolved is recorded in invalidSMVPaths.
               File f = MerlinUtil.resolveFile(md, relSmv).toFile();
               if (!(f.exists() && f.canRead())) {
                  /*
                   * FDS integration is enabled, but the SMV file doesn't exist.
                   * Try to repair the SMV path.
                   */
                  if (!retryCheckingForResultsFiles(f, md.filename, md)) {
                     missingSMVFiles.add(relSmv);
                  }
               } else if (!SmvParseUtil.isSmvValid(f)) {
                  /*
                   * SMV file did exist, but the results files are invalid (e.g., corrupt/incomplete)
                   * Don't try to automatically repair, because the data is just bad.
                   */
                  missingFDSResultsFiles.add(relSmv);
               }
            } catch (InvalidPathException e) {
               invalidSMVPaths.add(relSmv);
            }
         }
         return true;
      });
      // Critical errors block the run outright; the moderate prompt is shown only when no scenario
      // is critical.
      if (!criticalScenarios.isEmpty()) {
         String scenarioList = criticalScenarios.stream()
                                                .map(NamedMerlinObj::getName)
                                                .collect(Collectors.joining(", "));
         String msg = String.format(Intl.intl(
               "The model contains errors in scenarios: %s. Activate the scenarios and expand the tree on the left to identify the errors."),
               scenarioList);
         JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Model Errors"), JOptionPane.ERROR_MESSAGE);
         throw new CancelledException();
      } else if (!moderateScenarios.isEmpty()) {
         String scenarioList = moderateScenarios.stream()
                                                .map(NamedMerlinObj::getName)
                                                .collect(Collectors.joining(", "));
         String msg = String.format(Intl.intl(
               "The model contains warnings in scenarios: %s. Activate the scenarios and expand the tree on the left to identify the warnings.\nWould you like to ignore the warnings and continue?"),
               scenarioList);
         int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Model Problems"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
         // Closing the dialog or choosing No cancels. OK_OPTION and YES_OPTION share the same
         // value, so Yes continues.
         if (option != JOptionPane.OK_OPTION) {
            throw new CancelledException();
         }
      }

      Consumer<String> showSmvErr = message -> JOptionPane.showMessageDialog(app.getActiveFrame(),
            message,
            Intl.intl("Model Error"),
            JOptionPane.ERROR_MESSAGE);
      // Only the first non-empty data-file category is reported, in the order missing, invalid
      // results, invalid path. TreeSet keeps each list sorted and free of duplicates when several
      // scenarios share one file.
      if (!missingSMVFiles.isEmpty()) {
         String msg = String.format(Intl.intl(
               "FDS integration is enabled, but FDS output data not found:\n%s\n\nDisable FDS integration to continue."),
               String.join("\n", missingSMVFiles));
         showSmvErr.accept(msg);
         throw new CancelledException();
      } else if (!missingFDSResultsFiles.isEmpty()) {
         String msg = String.format(Intl.intl(
               "FDS integration is enabled, but FDS results files are missing:\n%s\n\nDisable FDS integration to continue."),
               String.join("\n", missingFDSResultsFiles));
         showSmvErr.accept(msg);
         throw new CancelledException();
      } else if (!invalidSMVPaths.isEmpty()) {
         String msg = String.format(Intl.intl(
               "FDS integration is enabled, but SMV paths are invalid:\n%s\n\nDisable FDS integration or fix paths to continue."),
               String.join("\n", invalidSMVPaths));
         showSmvErr.accept(msg);
         throw new CancelledException();
      }
      
   }
   
   /**
    * Guesses a new location: a folder beside the model file, named after the model file up to its
    * first dot with spaces replaced by underscores, holding a file with the same name. Example:
    * model C:/m/My Model.pth and run.smv give C:/m/My_Model/run.smv. On a valid hit,
    * SMV_DATA_FILE_NAME in the model is rewritten to that path.
    */
   private static boolean retryCheckingForResultsFiles(File smvFile, String pthFileName, MerlinData md) {
      File pthFile = new File(pthFileName);
      // check if smv is next to pth in a folder named after the model file
      if (!pthFile.getParentFile().exists()) {
         return false;
      }
      String smvFolderGuess = pthFile.getName().replace(" ", "_");
      int ix = smvFolderGuess.indexOf(".");
      if (ix == -1) {
         return false;
      }
      String smvPathGuess = pthFile.getParent() + File.separator + smvFolderGuess.substring(0, ix) + File.separator + smvFile.getName();
      System.out.println("smv path guess: " + smvPathGuess);
      File smvPathGuessFile = new File(smvPathGuess);
      if (SmvParseUtil.isSmvValid(smvPathGuessFile)) {
         LOGGER.warning(String.format("Original SMV file path invalid, replacing with %s", smvPathGuess));
         md.simParams.set(SimParams.SMV_DATA_FILE_NAME, smvPathGuess);
         return true;
      }
      return false;
      
   }

   
   /**
    * Runs the full validate pass and opens validateErrors only when something was found. A
    * CancellationException from the progress task becomes the checked CancelledException that
    * callers expect.
    */
   public static void thoroughCheckForErrors(Window parent,
         MerlinApp app,
         MerlinData md,
         Map<ScenarioUtil.ScenarioVariationKey, Param> params) throws CancelledException {
      try {
         List<ScenarioSimError> errors = validate(parent, app, md, params);
         if (errors.isEmpty()) {
            return;
         }
         validateErrors(app, md, errors);
      } catch (@SuppressWarnings("unused") CancellationException e) {
         throw new CancelledException(e);
      }
   }
   
   /**
    * Shows the critical errors or, when there are none, the moderate ones in a modeless
    * WarningDlg, then blocks in a secondary event loop until the dialog closes or Investigate is
    * pressed. It returns normally only with no critical errors, no investigation, and dialog
    * status 0x1, the button relabelled Ignore; every other outcome throws CancelledException.
    */
   private static void validateErrors(MerlinApp app, MerlinData md, Collection<? extends ScenarioSimError> errors) throws CancelledException {
      if (errors.isEmpty()) {
         return;
      }
      Collection<? extends ScenarioSimError> criticalErrors =
            theUtil.filter(errors, e -> e.error.level == SimError.Level.CRITICAL);
      Collection<? extends ScenarioSimError> moderateErrors =
            theUtil.filter(errors, e -> e.error.level == SimError.Level.MODERATE);
      Collection<? extends ScenarioSimError> showErrors =
            !criticalErrors.isEmpty() ? criticalErrors : moderateErrors;
      WarningReport<ScenarioSimError> report =
            new WarningReport<>(ScenarioSimError.class,
                  new int[]{3, 0, 1, 2},
                  new String[]{
                        Intl.intl("Scenario"),
                        Intl.intl("Message"),
                        Intl.intl("How to Fix"),
                        Intl.intl("Components")},
                  0);
      for (ScenarioSimError error : showErrors) {
         report.addWarning(error);
      }
      // investigateBtn is the dialog button relabelled Investigate below; the flags passed next
      // are the same ids later used with getButton, and critical errors get fewer of them.
      int investigateBtn = 0x2;
      WarningDlg<ScenarioSimError> dlg = new WarningDlg<>(app.getActiveFrame(),
            !criticalErrors.isEmpty() ? Intl.intl("Model Errors") : Intl.intl("Model Warnings"),
            !criticalErrors.isEmpty() ? Intl.intl("The following errors must be fixed before continuing.") :
                  Intl.intl("The following issues might cause problems with the simulation. What would you like to do?"),
            report,
            !criticalErrors.isEmpty() ? investigateBtn | 0x10 :
                  (investigateBtn | 0x1 |
                        0x8 |
                        0x10),
            !criticalErrors.isEmpty() ? WarningDlg.Severity.ERROR : WarningDlg.Severity.WARNING);
      JButton resetToSelectedBtn = new JButton(Intl.intl("Show Selected Objects"));
      resetToSelectedBtn.setToolTipText(Intl.intl("Reset the view to the objects that may have caused the problems."));

      // Selects the given objects through a small AMerlinOp run via UIHook, wrapped in an undo
      // entry that restores the previous selection, so the change can be undone.
      Consumer<List<IMerlinObj>> selectObjs = (objs) -> {
         MerlinOp selOp = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
               try (MerlinData.WriteLock lock = md.lockWrite()) {
                  Undo.begin(Intl.intl("Select Warning objects"));
                  Undo.insertUndoEntry_restoreSelection(md);
                  md.selection.set(objs);
                  Undo.end(md);
               }
            }
         };
         UIHook.run(resetToSelectedBtn, "Select Warning Objects", selOp, 0);
      };
      // Selects the cause objects of the chosen rows and resets the view to them, warning instead
      // when no row or no object is selected. The button stays hidden until Investigate is
      // pressed.
      resetToSelectedBtn.addActionListener(e -> {
         List<ScenarioSimError> warnings = dlg.getSelectedWarnings();
         if (warnings.isEmpty()) {
            JOptionPane.showMessageDialog(dlg,
                  Intl.intl("Select at least one row first."),
                  Intl.intl("Select a Row"),
                  JOptionPane.WARNING_MESSAGE);
            return;
         }
         List<IMerlinObj> objs =
               warnings.stream().flatMap(se -> se.error.causeObjs.stream()).collect(Collectors.toList());
         if (objs.isEmpty()) {
            JOptionPane.showMessageDialog(dlg,
                  Intl.intl("There are no objects associated with the selected rows."),
                  Intl.intl("No Objects"),
                  JOptionPane.WARNING_MESSAGE);
            return;
         }
         selectObjs.accept(objs);
         ModelView mv = app.getModelView();
         mv.getResetViewToSelOp().run(UIHook.getComponent(e));
      });
      dlg.getActionPanel().add(resetToSelectedBtn, 0);
      resetToSelectedBtn.setVisible(false);
      
      // Clearing the preferred size before changing the text lets the button resize to fit the new
      // label.
      BiConsumer<Integer, String> changeBtnText = (i, txt) -> {
         JButton btn = dlg.getButton(i);
         if (btn == null) {
            return;
         }
         btn.setPreferredSize(null);
         btn.setText(txt);
      };
      BiConsumer<Integer, Boolean> setBtnVisible = (i, vis) -> {
         JButton btn = dlg.getButton(i);
         if (btn != null) {
            btn.setVisible(vis);
         }
      };
      // Button 0x10 stays hidden until Investigate is pressed. For warnings only, button 0x1 is
      // relabelled Ignore and button 0x8 gets a cancel tooltip.
      setBtnVisible.accept(0x10, false);
      if (criticalErrors.isEmpty()) {
         dlg.getButton(0x1).setText(Intl.intl("Ignore"));
         dlg.getButton(0x1)
            .setToolTipText(Intl.intl("Ignore the errors and continue with the simulation."));
         
         dlg.getButton(0x8).setToolTipText(Intl.intl("Cancel the simulation."));
      }
      
      changeBtnText.accept(investigateBtn, Intl.intl("Investigate"));
      dlg.getButton(investigateBtn).setToolTipText(Intl.intl("Cancel the simulation and investigate errors."));
      
      // While the dialog is open, rows whose cause objects are deleted from the model are removed;
      // the observer is detached when the window closes.
      IEventObserver cancelObserver = events -> {
         IEventRecord<IMerlinObj> oevts = events.getEvents(IMerlinObj.class);
         if (oevts.hasRemovedObjs()) {
            Set<IMerlinObj> removed = oevts.getRemovedObjs();
            dlg.removeIf(err -> err.error.causeObjs.stream()
                 .anyMatch(removed::contains));
         }
      };
      md.getEvents().addObserver(cancelObserver);

      EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
      // The secondary loop keeps the event thread pumping while this method waits, so the modeless
      // dialog and the model stay usable. Both Investigate and closing the window call exit, which
      // lets enter below return.
      SecondaryLoop waitLoop = eq.createSecondaryLoop();
      boolean[] investigating = new boolean[]{ false };
      // For warnings the user must confirm first; for critical errors Investigate proceeds
      // directly. It swaps the visible buttons and, from then on, selecting table rows selects
      // their cause objects in the model.
      dlg.getButton(investigateBtn).addActionListener(e -> {
         if (criticalErrors.isEmpty()) {
            int opt = JOptionPane.showConfirmDialog(dlg,
                  Intl.intl("Are you sure you want to cancel the simulation and investigate errors?"),
                  Intl.intl("Cancel Simulation?"),
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.QUESTION_MESSAGE);
            if (opt != JOptionPane.YES_OPTION) {
               return;
            }
         }
         resetToSelectedBtn.setVisible(true);
         setBtnVisible.accept(0x10, true);
         setBtnVisible.accept(investigateBtn, false);
         setBtnVisible.accept(0x8, false);
         setBtnVisible.accept(0x1, false);
         dlg.setMessage(Intl.intl("Investigate the following errors:"));
         dlg.getTable().getSelectionModel().addListSelectionListener(le -> {
            if (le.getValueIsAdjusting()) {
               return;
            }
            List<IMerlinObj> objs = dlg.getSelectedWarnings().stream()
                  .flatMap(se -> se.error.causeObjs.stream())
                  .collect(Collectors.toList());
            if (objs.isEmpty()) {
               return;
            }
            selectObjs.accept(objs);
         });
         
         // give the user a chance to investigate the errors
         investigating[0] = true;
         waitLoop.exit();
      });
      dlg.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosed(WindowEvent e) {
            md.getEvents().removeObserver(cancelObserver);
            waitLoop.exit();
         }
      });
      dlg.doModeless();
      waitLoop.enter();
      int status = dlg.getStatus();
      // Once investigating is set the run is cancelled even though the dialog may stay open for
      // inspection.
      if (!investigating[0] && status == 0x1 && criticalErrors.isEmpty()) {
         // allow simulation to continue
      } else {
         throw new CancelledException();
      }
   }
   /**
    * Shows a modal notice on the main frame and cancels when COUNT reports a run thread still
    * alive.
    */
   public static void checkInProgress(MerlinApp app) throws CancelledException {
      if (COUNT.get() > 0) {
         guiDialog inProgressDlg = new guiDialog(app.getMainFrame(),
               Intl.intl("Simulation In Progress"),
               1);

         guiLabel errorIcon = new guiLabel(UIManager.getIcon("OptionPane.errorIcon"));
         guiPanel contents = new guiPanel(new MigLayout());
         contents.add(errorIcon);
         guiLabel messageLabel = new guiLabel(Intl.intl("A Pathfinder simulation is already in progress."));
         contents.add(messageLabel);

         inProgressDlg.add(contents);
         inProgressDlg.doModal();
         throw new CancelledException();
      }
   }
   /**
    * Prepares one InfernoData per scenario variation with model events paused. Order: quick
    * checks, save if untitled, variation counts, output dirs and the MultiSimulationOutputDir,
    * directory creation, Params, overwrite prompt, preCheckCompleted, thorough validation, then a
    * KB and input file per variation. Params need the output dirs and validation needs the Params,
    * so the steps cannot be reordered freely. Refusals throw CancelledException; KBs cached by
    * then are cleaned up first.
    */
   public static Pair<List<InfernoData>, MultiSimulationOutputDir> prepareEngines(MerlinApp app, MerlinData md, Collection<Scenario> scenarios, Runnable preCheckCompleted, boolean debug) throws CancelledException {
      // pause model events while preparing
      try (Events.EventPause pause = md.getEvents().openPause(false)) {
         theTimer timer = new theTimer();
         // Logs a step and restarts the timer; profileEnd then logs the elapsed seconds, for
         // example Done (1.25 s).
         Consumer<String> profileBegin = (message) -> {
            LOGGER.info(message);
            timer.reset();
         };
         Runnable profileEnd = () -> {
            LOGGER.info(String.format("Done (%.2f s)", timer.curr()));
            timer.reset();
         };
         
         profileBegin.accept(Intl.intl("Checking errors..."));
         quickCheckForErrors(app, md, scenarios);
         profileEnd.run();
         
         // request save file if unsaved
         if (md.filename == null) {
            profileBegin.accept(Intl.intl("Saving model..."));
            if (!Save.saveToFile(app, md, false)) {
               throw new CancelledException();
            }
            profileEnd.run();
         }

         // collect the variation count of each scenario
         List<Scenario> modelScenarios = new ArrayList<>(md
               .scenarios
               .flatten(Scenario.class));
         // A scenario with no stored VARIATION_COUNT gets one variation. Counts are taken for
         // every scenario in the model, not only the chosen ones.
         Map<Scenario, Integer> variationCounts = new IdentityHashMap<>();
         for (Scenario scenario : modelScenarios) {
            int count = md.scenarios
                  .getScenarioValue(scenario,
                        md.monteCarlo,
                        MonteCarlo.VARIATION_COUNT)
                  .orElseGet(() -> new ScenarioRoot.ScenarioValue<>(false, 1))
                  .value();
            variationCounts.put(scenario, count);
         }

         MultiSimulationOutputDir outDir = null;
         Map<ScenarioUtil.ScenarioVariationKey, SimOutputDir> outputDirs = new HashMap<>();
         // Repeats until output dirs are built: an IOException clears the map and forces Save As,
         // and declining that cancels. outputDirs covers all model scenarios, while the
         // SimulationInputList receives only the chosen ones.
         do {
            try {
               for (Scenario scenario : modelScenarios){
                  int variationCount = variationCounts.get(scenario);
                  for (int variationIndex = 0; variationIndex < variationCount ; ++variationIndex) {
                     outputDirs.put(new ScenarioUtil.ScenarioVariationKey(scenario, variationIndex, variationCount),
                           ScenarioUtil.getOutputDir(md, scenario, variationIndex));
                  }
               }
               // The root output folder sits next to the model file, named from
               // InfernoUtil.rootFn(md.filename); the simulation list file inside it is that name
               // followed by _simulations.json.
               Path outputBaseName = Path.of(InfernoUtil.rootFn(md.filename));
               Path outputRootDir = Path.of(md.filename).getParent().resolve(outputBaseName); 
               outDir = new MultiSimulationOutputDir(outputRootDir,
                     outputRootDir.resolve(outputBaseName + "_simulations.json"),
                     new SimulationInputList(md,
                           scenarios,
                           outputRootDir,
                           outputDirs));
            } catch (IOException e) {
               JOptionPane.showMessageDialog(app.getActiveFrame(),
                     Intl.intl("Could not determine output file path. Try saving the model in a different location."),
                     Intl.intl("Error Creating Outputs"),
                     JOptionPane.ERROR_MESSAGE);
               // clear in case we are repeating this loop
               outputDirs.clear();
               
               profileBegin.accept(Intl.intl("Saving model..."));
               // do "save as" rather than save, because it's always possible (pop up a filechooser)
               if (!Save.saveToFile(app, md, true)) {
                  throw new CancelledException();
               }
               profileEnd.run();
            }
         } while (outputDirs.isEmpty());
         profileBegin.accept(Intl.intl("Creating scenario output directories..."));
         // A path blocked by an existing file, or a directory that cannot be created, cancels the
         // run; directories that already exist are reused.
         for (SimOutputDir outputDir : outputDirs.values()) {
            File dir = outputDir.current.outputDir().toFile();
            if (dir.getParentFile().isFile() || dir.isFile()) {
               throw new CancelledException();
            } else if (!dir.isDirectory()) {
               if (!dir.mkdirs()) {
                  throw new CancelledException();
               }
            } else {
               // it's okay if dir already exists
            }
         }
         profileEnd.run();
         
         // Params keep insertion order, scenario activation order then variation index, and are
         // built only for the chosen scenarios, each with its variation's output dir and the
         // shared simulation list file.
         Map<ScenarioUtil.ScenarioVariationKey, Param> params = new LinkedHashMap<>();
         
         MultiSimulationOutputDir finalOutDir = outDir;
         ScenarioUtil.forEachScenarioActivated(md, scenarios, false, (scenario, index, count, prevActive) -> {
            int variationCount = variationCounts.get(scenario);
            for (int i = 0; i < variationCount; ++i) {
               SimOutputDir outputDir = outputDirs.get(new ScenarioUtil.ScenarioVariationKey(scenario, i, variationCount));
               params.put(new ScenarioUtil.ScenarioVariationKey(scenario, i, variationCount),
                     InfernoUtil.mkInfernoParam(app,
                           md,
                           outputDir.current.outputDir().toFile(),
                           outputDir.current.outputFileBasename().toString(),
                           outputDir.current.sharedOutputFileBasename().toString(),
                           finalOutDir.simulationListFile.toFile(),
                           variationCount,
                           debug));
            }
            return true;
         });
         // Collects every output file the Params report that already exists; one confirmation
         // covers all of them.
         List<File> efiles = getExistingFiles(params.values()
               .stream()
               .flatMap(p -> Arrays.stream(p.getOuputFiles()))
               .toList());         
         if (!efiles.isEmpty()) {
            // ask to overwrite
            String msg = Intl.intl("Existing output files will be overwritten.\nWould you like to continue?");
            int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
                  msg,
                  Intl.intl("Overwrite Files?"),
                  JOptionPane.YES_NO_OPTION);
            if (option != JOptionPane.YES_OPTION) {
               throw new CancelledException();
            }
         }
         
         // Shows the run dialog once the cheap checks and prompts have passed, before the slower
         // validation begins.
         if (preCheckCompleted != null) {
            preCheckCompleted.run();
         }
         
         //check for more errors
         profileBegin.accept(Intl.intl("Validating model..."));
         thoroughCheckForErrors(app.getActiveFrame(), app, md, params);
         profileEnd.run();
   
         profileBegin.accept(Intl.intl("Creating simulation data"));
         // KB-building errors are gathered per scenario. A failed input-file write is held in
         // inputFileError and shown after validation; a later failure replaces an earlier one.
         List<ScenarioSimError> errors = new ArrayList<>();
         AtomicReference<Exception> inputFileError = new AtomicReference<>();
         Map<ScenarioUtil.ScenarioVariationKey, KBSupplier> kbs = new LinkedHashMap<>();
         
         TaskProgress progress = new TaskProgress();
         try {
            MerlinUtil.execLongTaskNoThrow(app.getActiveFrame(), Intl.intl("Preparing Simulator"), progress, () -> {
               try (SplitProgress scenariosProg = progress.split(scenarios.size())) {
                  ScenarioUtil.forEachScenarioActivated(md, scenarios, true, (scenario, scenarioIndex, scenarioCount, prevActive) -> {
                     List<SimError> scenarioErrors = new ArrayList<>();
                     // Each scenario's share is split by the active scenario's VARIATION_COUNT,
                     // and each variation into two steps: build the KB, then write the input file.
                     try(SplitProgress variationsProg = scenariosProg.split(md.monteCarlo.get(MonteCarlo.VARIATION_COUNT))) {
                        variationsProg.check();
                        MonteCarloVariationGenerator.generateVariations(md, (variationIndex, variationCount, variationErrors) -> {
                           try (SplitProgress stepsProg = variationsProg.split(2)) {
                              stepsProg.setParentMessage((curr, max) -> String.format(Intl.intl(
                                     "Preparing scenario %1$d/%2$d; variation %3$d/%4$d"),
                                     scenarioIndex + 1,
                                     scenarioCount,
                                     variationIndex + 1,
                                     variationCount));
                              stepsProg.check();
                              
                              // The Param is looked up with the same key used when it was built;
                              // the KB build appends its problems to scenarioErrors.
                              InfernoUtil.KBInfo kbInfo = InfernoUtil.mkInfernoKB(md, params.get(new ScenarioUtil.ScenarioVariationKey(scenario, variationIndex, variationCount)), scenarioErrors, stepsProg);
                              KB kb = kbInfo.kb;
                              stepsProg.incrementParent();
                              
                              SimOutputDir outputDir = outputDirs.get(new ScenarioUtil.ScenarioVariationKey(scenario, variationIndex, variationCount));
                              
                              // With one scenario and one variation the KB stays in memory.
                              // Otherwise it is serialized to the variation's KB path, so only the
                              // KB being run is loaded later; the supplier deserializes it and
                              // returns null on failure, and cleanUp deletes the file and then its
                              // folder if that is empty.
                              if (scenarios.size() <= 1 && variationCount <= 1) {
                                 // no need to do memory-saving trick - keep only one in memory
                                 kbs.put(new ScenarioUtil.ScenarioVariationKey(scenario, variationIndex, variationCount),
                                       new KBSupplier(() -> kb, () -> {}));
                              } else {
                                 Path kbPath = outputDir.current.getKBPath();
                                 kbPath.getParent().toFile().mkdirs();
                                 File kbFile = kbPath.toFile();
                                 // write the KB to disk to save memory
                                 try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(kbFile)))) {
                                    oos.writeObject(kb);
                                    kbs.put(new ScenarioUtil.ScenarioVariationKey(scenario, variationIndex, variationCount),
                                          new KBSupplier(() -> {
                                             try {
                                                try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(kbFile)))) {
                                                   return (KB) ois.readObject();
                                                }
                                             } catch (Exception e) {
                                                // fail gracefully
                                                LOGGER.log(Level.WARNING, e.getMessage(), e);
                                                return null;
                                             }
                                          }, () -> {
                                             try {
                                                kbFile.delete();
                                                File parentDir = kbFile.getParentFile();
                                                try (Stream<Path> entries = Files.list(parentDir.toPath())) {
                                                   if (entries.findFirst().isEmpty()) {
                                                      parentDir.delete();
                                                   }
                                                }
                                             } catch (Exception e) {
                                                LOGGER.log(Level.WARNING, e.getMessage(), e);
                                             }
                                          }));
                                 } catch (IOException e) {
                                    // If serialization fails the partial file is deleted and the
                                    // in-memory KB is used instead.
                                    try {
                                       // try to avoid having a borked file
                                       kbFile.delete();
                                    } catch (Exception e2) {
                                       LOGGER.log(Level.WARNING, e2.getMessage(), e2);
                                    }
                                    kbs.put(new ScenarioUtil.ScenarioVariationKey(scenario, variationIndex, variationCount),
                                          new KBSupplier(() -> kb, () -> {}));
                                 }
                              }
                              
                              try {
                                 // A null KB goes through the IOException path, so it is reported
                                 // as an input-file error.
                                 if (kb == null) {
                                    throw new IOException();
                                 }
                                 // variationIndex == 0 marks the scenario's first variation for
                                 // WriteMesh.writeInputFile.
                                 WriteMesh.writeInputFile(md,
                                       outputDir.current.outputDir().toFile(),
                                       outputDir.current.outputFileBasename().toString(),
                                       kbInfo,
                                       params.get(new ScenarioUtil.ScenarioVariationKey(scenario, variationIndex, variationCount)),
                                       variationIndex == 0,
                                       stepsProg);
                              } catch (IOException e) {
                                 inputFileError.set(e);
                              }
                              stepsProg.incrementParent();
                           }
                           scenarioErrors.addAll(variationErrors);
                           variationsProg.incrementParent();
                           return true;
                        });
                      }
                     errors.addAll(scenarioErrors.stream().map(error -> new ScenarioSimError(scenario, error)).toList());
                     scenariosProg.incrementParent();
                     return true;
                  });
               }
               return null;
            });
         } catch (CancellationException e) {
            // On cancellation every KB cached so far is cleaned up, so serialized files are not
            // left on disk.
            kbs.values().forEach(kb -> kb.cleanUp.run());
            throw new CancelledException(e);
         }
         profileEnd.run();
         
         try {
            // KB-building errors get the same WarningDlg flow as validation; refusing there also
            // deletes the cached KBs.
            validateErrors(app, md, errors);
         } catch (CancelledException e) {
            // the simulation won't run, so clean up the cached KBs now
            kbs.values().forEach(kb -> kb.cleanUp.run());
            throw e;
         }
         
         // An input-file failure is shown but does not stop the run.
         if (inputFileError.get() != null) {
            guiUtil.showError(app,
                  Intl.intl("File Error"),
                  Intl.intl("Could not write input file."),
                  inputFileError.get());
         }
         
         // Each InfernoData creates its engine lazily from its KB supplier. Creation runs on the
         // event dispatch thread, directly when already there, otherwise through invokeAndWait,
         // returning null on failure so the run loop skips that variation. The KB cleanUp is
         // passed along so clearQueue and clearVariations can delete KBs that will not run.
         List<InfernoData> infernoData =
               kbs.entrySet()
                  .stream()
                  .map(entry -> new InfernoData(outputDirs.get(entry.getKey()),
                        dlg -> {
                           Supplier<Engine> createEngine = () -> finalizeEngine(dlg, entry.getValue());
                           if (SwingUtilities.isEventDispatchThread()) {
                              return createEngine.get();
                           } else {
                              AtomicReference<Engine> result = new AtomicReference<>();
                              try {
                                 SwingUtilities.invokeAndWait(() -> result.set(createEngine.get()));
                              } catch (Throwable t) {
                                 TeciLogging.log(LOGGER, t);
                                 return null;
                              }
                              return result.get();
                           }
                        },
                        entry.getValue().cleanUp))
                  .toList();
         return new Pair<>(infernoData, outDir);
      }
   }
   
   private static List<File> getExistingFiles(Collection<File> files) {
      List<File>     efiles = new ArrayList<>();
      for (File file : files) {
         if (file.exists()) {
            efiles.add(file);
         }
      }
      return efiles;
   }
   
   /**
    * Loads the KB and immediately runs cleanUp, so a disk-cached KB file is removed once read. It
    * then initializes the KB and builds the Engine under a progress dialog, returning null when
    * the KB could not be loaded, when the task fails, or when it is cancelled.
    */
   private static Engine finalizeEngine(java.awt.Window parent, KBSupplier loadKB) {
      KB kb = loadKB.get.get();
      loadKB.cleanUp.run();
      if (kb == null) {
         LOGGER.severe(Intl.intl("Error: Could not load cached simulation state. Skipping this scenario."));
         return null;
      }
      try {
         TaskProgress progress = new TaskProgress();
         return MerlinUtil.execLongTask(parent, Intl.intl("Finalizing simulator"), progress, () -> {
            try (SplitProgress sprog = progress.split(2)) {
               kb.init(sprog);
               sprog.incrementParent();
               Engine engine = new Engine(kb, kb.getParams(), null);
               sprog.incrementParent();
               return engine;
            }
         });
      } catch (@SuppressWarnings("unused") ExecutionException e) {
         LOGGER.severe(Intl.intl("Error: Could not write results files."));
         return null;
      } catch (@SuppressWarnings("unused") CancellationException e) {
         return null;
      }
   }

   
   /**
    * Run the given simulations one after another on a background thread.
    */
   public static IRunApi run(Window parent,
         IRunCallback callback,
         TeciProps prefs,
         Collection<? extends InfernoData> sims,
         MultiSimulationOutputDir outDir) {
      //=== create the simulation thread
      Queue<RunInferno.InfernoData> infernos = new ArrayDeque<>(sims);
      // The queue is shared with the Responder: the run thread polls it inside synchronized(api),
      // and clearQueue and clearVariations are synchronized methods on the same object, so
      // removals and polls do not overlap.
      Responder api = new Responder(infernos);
      // The thread writes the simulation list, runs each queued simulation in order, then collects
      // multi-simulation results and calls finished. COUNT stays raised for the thread's whole
      // lifetime.
      Thread t = new Thread(() -> {
         COUNT.incrementAndGet();
         try {
            if (outDir != null) {
               LOGGER.info(Intl.intl("Writing simulation list..."));
               try {
                  WriteScenarios.writeSimulationList(outDir.simulationList, outDir.simulationListFile);
                  LOGGER.info(Intl.intl("Finished writing simulation list."));
               } catch (Exception e) {
                  LOGGER.severe(Intl.intl("Error writing simulation list:"));
                  logExceptionChain(e);
               }
            }
            int simCount = infernos.size();
            int currentSim = 0;
            Collection<RunInferno.InfernoData> startedVariations = new HashSet<>();
            while (true) {
               RunInferno.InfernoData infernoData;
               int remaining;
               int sameScenarioRemaining;
               synchronized (api) {
                  infernoData = infernos.poll();
                  if (infernoData == null) {
                     break;
                  }
                  // remaining counts this simulation plus those queued; sameScenarioRemaining
                  // counts it plus the leading queued entries with the same scenario name.
                  // Example: current A with queue A, A, B gives remaining 4 and
                  // sameScenarioRemaining 3.
                  remaining = 1 + infernos.size();
                  sameScenarioRemaining = 1 + (int) infernos
                     .stream()
                     .takeWhile(data -> data.outputDir.scenarioName().equals(infernoData.outputDir.scenarioName()))
                     .count();
               }
               callback.setSimulationsRemaining(remaining, sameScenarioRemaining);
               api.setStatus(infernoData, ScenarioStatus.IN_PROGRESS);
               // Runs the lazy creation built in prepareEngines, which loads the KB; the status
               // was set to IN_PROGRESS just before.
               Engine engine = infernoData.createEngine.apply(parent);
               // A null engine skips this entry without adding it to startedVariations, so its
               // results are not collected afterwards.
               if (engine == null) {
                  //skip
                  currentSim = simCount - 1;
                  api.setEngine(null, "");
                  callback.setState(RunState.SIM_NEXT);
                  continue;
               } else {
                  startedVariations.add(infernoData);
               }
               synchronized (api) {
                  // Zero-based position of this simulation in the original queue. Example:
                  // simCount 4 with 2 still queued gives index 1. Entries removed by clearQueue
                  // also raise it.
                  currentSim = simCount - 1 - infernos.size();
               }
               callback.nextSim(infernoData
                     .getOutputDir()
                     .current
                     .getResultsFile()
                     .toString(),
                     currentSim,
                     simCount,
                     infernoData.getOutputDir().variationIndex(),
                     infernoData.getOutputDir().variationCount(),
                     engine);
               callback.setState(RunState.SIM_PRE);
               // The engine is published to the Responder only after nextSim and SIM_PRE, so
               // cancel, pause or stop before then find no engine and do nothing.
               api.setEngine(engine, infernoData.outputDir.scenarioName());
               engine.addObserver(new RunCallbackUpdater(callback));
               engine.run(prefs);
               try {
                  // A canceled engine is marked CANCELED rather than COMPLETED and does not
                  // trigger callback.completed.
                  engine.waitUntilFinished(100);
                  if (!engine.wasCanceled()) {
                     callback.completed();
                     api.setStatus(infernoData, ScenarioStatus.COMPLETED);
                  } else {
                     api.setStatus(infernoData, ScenarioStatus.CANCELED);
                  }
               } catch (FileNotFoundException e) {
                  LOGGER.severe(Intl.intl("The simulation cannot continue:"));
                  logExceptionChain(e);
                  api.setStatus(infernoData, ScenarioStatus.ERROR);
               } catch (ExecutionException e) {
                  callback.report(e.getCause() != null ? e.getCause() : e);
                  api.setStatus(infernoData, ScenarioStatus.ERROR);
               }
               api.setEngine(null, "");
               callback.setState(RunState.SIM_NEXT);
            }
            // Results are processed for every variation whose engine was created, canceled or
            // failed ones included, and a _clean.bat script is written to the root folder.
            if (outDir != null) {
               LOGGER.info(Intl.intl("Collecting multi-simulation results..."));
               try {
                  Collection<Path> completedSimPaths =
                        startedVariations.stream()
                                         .map(v -> v.outputDir.current.getEquivalentPthFile())
                                         .toList();
                  ProcessResults.processResults(outDir.simulationList, completedSimPaths, outDir.rootDir);
                  WriteScenarios.writeCleanScript(outDir.rootDir.resolve("_clean.bat"),
                        outDir.simulationListFile.getFileName().toString(),
                        MerlinApp.getApp().getInstallDir());
                  LOGGER.info(Intl.intl("Finished multi-simulation results."));
               } catch (Exception e) {
                  LOGGER.severe(Intl.intl("Error collecting multi-simulation results:"));
                  logExceptionChain(e);
               }
            }
            callback.finished();
            callback.setState(RunState.SIM_FINISHED);
         } finally {
            COUNT.decrementAndGet();
         }
      });
      // The Responder keeps only a weak reference; join treats a collected thread as finished.
      api.setSimThread(t);
      
      t.start();
      return api;
   }
   
   /**
    * Logs one SEVERE line per throwable, following getCause until null, for example [IOException]
    * disk full, then the same for its cause.
    */
   public static void logExceptionChain(Throwable t) {
      if (t != null) {
         String message = String.format("[%s] %s", t.getClass().getSimpleName(), t.getMessage());
         LOGGER.severe(message);
         logExceptionChain(t.getCause());
      }
   }

   /**
    * Builds the multi-select list used by run: each row shows a scenario name with the app's usual
    * cell decoration. The remaining numeric and boolean arguments go to BooleanListDlg unchanged.
    */
   public static BooleanListDlg<Scenario> newScenarioChooserDialog(Window frame,
                                                             String title,
                                                             String header,
                                                             String desc) {
      return new BooleanListDlg<>(frame,
            title, //title
            header, //header
            desc, //description
            8,
            false,
            new DefaultTableCellRenderer() {
               private static final long serialVersionUID = 1L;

               @Override
               public Component getTableCellRendererComponent(JTable table,
                     Object value,
                     boolean isSelected,
                     boolean hasFocus,
                     int row,
                     int column) {
                  super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                  // Only Scenario values get the name and decoration; any other value keeps the
                  // default rendering from super.
                  if (value instanceof Scenario s) {
                     setText(s.getName());
                     merlin.gui.guiUtil.<Object, IMerlinObj>decorateCellRenderer(MerlinApp.getAppData(),
                           () -> {},
                           MerlinUtil::getName,
                           value,
                           this,
                           isSelected,
                           hasFocus,
                           true,
                           false);
                  }
                  return this;
               }
            },
            (mobj, bc) -> ((Scenario) mobj).getName(),
            true
      );
   }

   /**
    * An OutputStream to log messages to both the old console AND to the guiDialog.
    */
   private static class RunDlgEchoStream extends FilterOutputStream {
      /**
       * Every byte goes to the console stream and into a buffer; a newline or flush sends the
       * buffered line to the dialog log without the newline itself. Each byte is cast to a char on
       * its own, so multi-byte characters are not decoded.
       */
      public final PrintStream out;
      public final RunSimDlg dlg;
      /**
       * Holds the current partial line; write and flush are synchronized, so this buffer is only
       * touched under the stream's monitor.
       */
      private StringBuffer d_buffer;
      
      public RunDlgEchoStream(PrintStream consoleOut, RunSimDlg dlg) {
         super(consoleOut);
         out = consoleOut;
         this.dlg = dlg;
         d_buffer = new StringBuffer();
      }

      @Override
      public synchronized void flush() throws IOException {
         super.flush();
         if (0 < d_buffer.length()) {
            dlg.printToLog(d_buffer.toString());
            d_buffer.delete(0, d_buffer.length());
         }
      }
      @Override
      public synchronized void write(int b) throws IOException {
         super.write(b);
         if (b == '\n') {
            dlg.printToLog(d_buffer.toString());
            d_buffer.delete(0, d_buffer.length());
         } else {
            d_buffer.append((char)b);
         }

      }
   }
   
   /**
    * Per-simulation status kept by Responder. QUEUED is what getStatus reports for any output dir
    * with no recorded status; INCOMPLETE is produced only by the combined label built in run.
    */
   public static enum ScenarioStatus {
      QUEUED(Intl.intl("Not Started")),
      IN_PROGRESS(Intl.intl("In Progress")),
      COMPLETED(Intl.intl("Completed")),
      CANCELED(Intl.intl("Canceled")),
      ERROR(Intl.intl("Error")),
      INCOMPLETE(Intl.intl("Incomplete"));
      
      public final String desc;
      
      private ScenarioStatus(String desc) {
         this.desc = desc;
      }
   }
   
   /**
    * One queued simulation: its output dir, a function that builds the engine given a parent
    * window and may return null, and a clean-up that removes any cached KB when the simulation
    * will not run.
    */
   public static class InfernoData {
      public final SimOutputDir outputDir;
      public final Function<? super Window, Engine> createEngine;
      public final Runnable cleanUpEngine;
      public InfernoData(SimOutputDir outputDir, Function<? super Window, Engine> createEngine,
            Runnable cleanUpEngine) {
         this.outputDir = outputDir;
         this.createEngine = createEngine;
         this.cleanUpEngine = cleanUpEngine;
      }
      
      public SimOutputDir getOutputDir() {
         return outputDir;
      }
   }
   
   /**
    * Carries the object to blame, the starting component and the destination into submitTest in
    * validateDestinations.
    */
   private static class Tuple3<T1, T2, T3> {
      public final T1 v1;
      public final T2 v2;
      public final T3 v3;
      public Tuple3(T1 v1, T2 v2, T3 v3) {
         this.v1 = v1;
         this.v2 = v2;
         this.v3 = v3;
      }
   }
   
   /**
    * get returns the KB, from memory or by reading the cached file; cleanUp releases that cache
    * and does nothing for in-memory KBs.
    */
   private static record KBSupplier(Supplier<KB> get, Runnable cleanUp) {
      
   }
   
   /**
    * rootDir holds all simulation outputs; simulationListFile is written before the first
    * simulation, and simulationList is also passed to ProcessResults once the queue is done.
    */
   public static record MultiSimulationOutputDir(Path rootDir,
         Path simulationListFile,
         SimulationInputList simulationList) {
      
   }
   
   /**
    * States pushed to the dialog: SIM_PRE before an engine runs, SIM_RUNNING and SIM_PAUSED from
    * engine updates, SIM_NEXT between simulations and for any other engine state, and SIM_FINISHED
    * after the queue is done.
    */
   public static enum RunState {
      SIM_PRE,
      SIM_RUNNING,
      SIM_PAUSED,
      SIM_FINISHED,
      SIM_NEXT;
   }
   
   //simple callback interface to update our simulation GUI
   public static interface IRunCallback {
      /**
       * Called from the run thread started by run and from engine notifications:
       * setSimulationsRemaining and nextSim per simulation, state and update calls while it runs,
       * completed or report at its end, and finished once the queue is empty.
       */
      public abstract void setSimulationsRemaining(int remaining, int sameScenarioRemaining);
      public abstract void nextSim(String newName, int current, int total, int variationIndex, int variationCount, Engine engine);
      public abstract void setState(RunState state);
      public abstract void update(IPropertySet meta);
      public abstract void report(Throwable t);
      public abstract void completed();
      public abstract void finished();
   }
   
   public interface IRunApi {
      /**
       * Commands act on whichever engine is currently running; between simulations there is none
       * and the engine commands do nothing.
       */
      void cancel();
      void pause();
      void resume();
      /**
       * Save and stop the simulation.
       * @return true if the simulation was stoppable
       */
      boolean stop();
      
      void showDebugView(Window parent);
      
      void clearQueue();
      void clearVariations();
      
      ScenarioStatus getStatus(SimOutputDir sim);
      
      /**
       * Waits up to timeoutMS for the run thread, where 0 waits without limit, and reports whether
       * it has ended.
       */
      boolean join(long timeoutMS);
   }
   
   private static class Responder implements IRunApi {
      /**
       * Shared by the run thread and the dialog: the methods that touch the engine, the status map
       * or the queue synchronize on this object, the same monitor the run loop uses when polling.
       */
      private Engine d_inferno = null;
      private String d_scenarioName = "";
      private final Queue<InfernoData> d_infernos;
      /**
       * Keyed by the identity of SimOutputDir, so getStatus must receive the same instances held
       * in InfernoData, as showResults in run does.
       */
      private final Map<SimOutputDir, ScenarioStatus> d_status = new IdentityHashMap<>();
      private WeakReference<Thread> d_simThread;
      
      public Responder(Queue<InfernoData> engines) {
         d_infernos = engines;
      }
      
      private void setSimThread(Thread t) {
         assert d_simThread == null;
         d_simThread = new WeakReference<>(t);
      }
      
      private synchronized void setEngine(Engine inferno, String scenarioName) {
         d_inferno = inferno;
         d_scenarioName = scenarioName;
      }
      
      private synchronized void setStatus(InfernoData inferno, ScenarioStatus status) {
         d_status.put(inferno.outputDir, status);
      }
      @Override
      public synchronized ScenarioStatus getStatus(SimOutputDir sim) {
         return d_status.getOrDefault(sim, ScenarioStatus.QUEUED);
      }

      @Override
      public boolean join(long timeoutMS) {
         if (d_simThread == null) {
            assert false;
            return false;
         }
         try {
            Thread t = d_simThread.get();
            if (t == null) {
               return true;
            }
            t.join(timeoutMS);
            return !t.isAlive();
         } catch (InterruptedException e) {
            TeciLogging.log(LOGGER, e);
            return false;
         }
      }
      @Override
      public synchronized void cancel() {
         // Cancels only an unfinished engine; the run loop then continues with the next queued
         // simulation.
         if (d_inferno != null && !d_inferno.isFinished()) {
            d_inferno.cancel();
         }
      }
      @Override
      public synchronized void showDebugView(Window parent) {
         if (d_inferno != null) {
            d_inferno.showVis();
         }
      }
      @Override
      public synchronized void pause() {
         if (d_inferno != null) {
            d_inferno.pause();
         }
      }
      @Override
      public synchronized void resume() {
         if (d_inferno != null) {
            d_inferno.resume();
         }
      }
      @Override
      public synchronized boolean stop() {
         // Schedules a snapshot before cancelling so the engine can save its state; returns false
         // when there is no unfinished engine.
         if (d_inferno != null && !d_inferno.isFinished()) {
            d_inferno.scheduleSnapshot();
            d_inferno.cancel();
            return true;
         } else {
            return false;
         }
      }
      @Override
      public synchronized void clearQueue() {
         // Deletes the cached KB of every queued simulation and empties the queue; the running
         // simulation is left alone.
         d_infernos.forEach(inferno -> inferno.cleanUpEngine.run());
         d_infernos.clear();
      }
      @Override
      public synchronized void clearVariations() {
         // Drops the queued entries that directly follow with the same scenario name as the
         // running one. Example: running A with queue A, A, B leaves only B.
         if (d_inferno != null) {
            InfernoData next = d_infernos.peek();
            while (next != null && next.outputDir.scenarioName().equals(d_scenarioName)) {
               next.cleanUpEngine.run();
               d_infernos.poll();
               next = d_infernos.peek();
            }
         }
      }
   }

   //communicate the progress/status of the Engine onto the RunSimDlg
   private static class RunCallbackUpdater implements Observer {
      private IRunCallback d_callback;
      
      public RunCallbackUpdater(IRunCallback callback) {
         d_callback = callback;
      }
      /**
       * Forwards each engine notification's property set to the callback, then maps META_STATE to
       * a RunState: RUNNING and PAUSED map directly, every other state becomes SIM_NEXT.
       */
      @SuppressWarnings("incomplete-switch")
      @Override
      public void update(Observable o, Object arg) {
         assert o instanceof Engine;
         IPropertySet meta = (IPropertySet)arg;
         d_callback.update((IPropertySet)arg);
         
         // update the dialog
         RunState state;
         switch ((Engine.State) meta.get(Engine.META_STATE)) {
         default:
            state = RunState.SIM_NEXT;
            break;
         case RUNNING:
            state = RunState.SIM_RUNNING;
            break;
         case PAUSED:
            state = RunState.SIM_PAUSED;
            break;
         }
         RunState dlgState = state;
         d_callback.setState(dlgState);
      }
   }
   
   /**
    * Registers itself in the constructor for scenario events and keeps the ActionProps scenario
    * set in step: removed scenarios leave it and added ones join it, so new scenarios are
    * preselected next time. Reset, load and save events are ignored, as are models with no stored
    * ActionProps.
    */
   public static class ScenarioRunObserver implements IEventObserver {
      private final MerlinData d_md;
      
      public ScenarioRunObserver(MerlinData md) {
         d_md = md;
         d_md.getEvents().addObserverInDomain(this, Scenario.class, true, true);
      }

      @Override
      public void update(Events events) {
         // don't convert the scenario list on load or model change
         IEventRecord<MerlinData> modelRecord = events.getEvents(MerlinData.class);
         if (modelRecord.containsChange(MerlinData.MODEL_RESET) ||
               modelRecord.containsChange(MerlinData.MODEL_LOADED) ||
               modelRecord.containsChange(MerlinData.MODEL_SAVED)) {
            return;
         }
         
         IEventRecord<Scenario> scenarioRecord = events.getEvents(Scenario.class);
         if (!scenarioRecord.hasAddedObjs() && !scenarioRecord.hasRemovedObjs()) {
            return;
         }
         ActionProps props = (ActionProps) d_md.actionProperties.getActionProps(ActionProps.KEY);
         if (props == null) {
            return;
         }
         // A new set replaces the stored one and a change event is raised, instead of editing the
         // stored set in place.
         IdentityHashSet<Scenario> scenariosToRun = new IdentityHashSet<>(props.get(ActionProps.PROP_SCENARIOS));
         scenariosToRun.removeAll(scenarioRecord.getRemovedObjs());
         scenariosToRun.addAll(scenarioRecord.getAddedObjs());
         props.set(ActionProps.PROP_SCENARIOS, scenariosToRun);
         d_md.getEvents().changed(props, ActionProps.PROP_SCENARIOS);
      }
   }
}
