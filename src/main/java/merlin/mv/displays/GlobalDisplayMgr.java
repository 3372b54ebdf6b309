/*
 * Builds a fixed set of ModelScenes, each paired with clip and bounds options and a function that
 * derives its draw options from the main render options, then routes model objects to per-type
 * display managers that place their displays in those scenes. The constructor fills the scene map
 * from allScenes, registers the managers in a list and a per-type index, and registers the
 * clipping manager last, giving it scene sets computed from each scene's options. Bulk calls such
 * as addDisplays go to every manager after filtering the objects by that manager's type and
 * filter. Per-object queries find managers by runtime class through a cached lookup. The static
 * layout methods stack scene renderers into an OverlayLayout, and updateDrawProps and
 * setMainCamera push the main options and camera out to every scene.
 */
package merlin.mv.displays;

import static thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions.DRAW_OUTLINES;
import static thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE;
import static thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions.DRAW_WIREFRAME;
import static thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions.LIGHTMODEL;
import static thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions.SOLID_POLYGON_OFFSET;
import static thunderheadeng.util.theUtil.PUBLIC_FINAL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.animation.Animation;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.views.SectionBox;
import merlin.data.views.Viewpoint;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneProvider;
import merlin.mv.displays.scenefinders.ISceneProvider;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.CachedRenderOptions;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ClearableBackground;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions.LightModel;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptionsCopier;
import thunderheadeng.scene3d.nativebuffered.SceneRenderer;
import thunderheadeng.scene3d.transformpreview.CompositeTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

/** Global display manager, which manages custom scenes and draw properties */
public class GlobalDisplayMgr implements IMerlinDispMgr<Object> {
    /** Scene options controlling clipping and bounds calculation */
    public static enum SO {
        /** Ignore the scene while calculating scene bounds, unless excluded scenes
         * are explicitly requested (section box, cameras) */
        EXCLUDE_BOUNDS,
        /** Always ignore the scene while calculating scene bounds, even when excluded
         * scenes are requested. Used for the grid, origin, handles and tools */
        EXCLUDE_BOUNDS_ALWAYS,
        /** Do not remove parts of this scene that are below the floor. */
        EXCLUDE_FLOOR_CLIP,
        /** Do not clip this scene at all. Used for things like grid and selection handles */
        NO_CLIP };

    /** Base polygon offset used to separate the scenes in depth */
    private static final float Z_RESOLVE_DIST = 1;
    /**
     * Wraps the base options in a SceneRenderOptionsCopier limited by filter; overrideProps passes
     * a filter that rejects the overridden props, so those props can be set on the result without
     * coming from the base.
     */
    private static ISceneRenderOptions mirrorProps(SceneRenderOptions props,
                                                   Predicate<Prop<?>> filter) {
        return new SceneRenderOptionsCopier(props, filter);
    }

    /** Creates a provider that mirrors the base options except for the overridden props;
     * additional overrides are given as prop/value pairs */
    @SafeVarargs
    private static <T> IScenePropsProvider overrideProps(Prop<T> overrideProp, T overrideVal,
                                                         Object... additionalOverrides) {
        // The returned provider ignores the camera and scene and rebuilds the override array on
        // every call; additionalOverrides must alternate Prop and value and have even length, or
        // the casts or array indexing fail.
        return (cam, base, scene) -> {
            // One slot per prop/value pair plus the primary prop; MAIN_PROPS passes 6 extra
            // arguments, giving 6/2 + 1 = 4 slots.
            Prop<?>[] overrideProps = new Prop[(additionalOverrides.length / 2) + 1];
            overrideProps[0] = overrideProp;
            // Props sit at even indices, so m/2 + 1 places them after slot 0; for m = 0, 2, 4 the
            // slots are 1, 2, 3.
            for (int m = 0; m < additionalOverrides.length; m += 2)
                overrideProps[(m / 2) + 1] = (Prop<?>) additionalOverrides[m];
            ISceneRenderOptions opts = mirrorProps(base, Filters.reject(overrideProps));
            opts.set(overrideProp, overrideVal);
            // m is advanced twice per pass, once for the prop and once for its value, so each pair
            // is consumed together.
            for (int m = 0; m < additionalOverrides.length;) {
                Prop<Object> prop = (Prop<Object>) additionalOverrides[m++];
                Object val = additionalOverrides[m++];
                opts.set(prop, val);
            }
            return opts;
        };
    }

    /**
     * Offset of two Z_RESOLVE_DISTs, giving {2, 2}; imported and background geometry use 3 and
     * behavior, blockage and section box scenes use 1, so coplanar surfaces from these scenes get
     * distinct depth offsets. Wireframe and both outline modes are forced off whatever the main
     * options say.
     */
    private static final IScenePropsProvider MAIN_PROPS =
        overrideProps(SOLID_POLYGON_OFFSET, new float[]{ Z_RESOLVE_DIST * 2, Z_RESOLVE_DIST * 2 },
                DRAW_WIREFRAME, false, DRAW_OUTLINES, false, DRAW_SELECTED_FACES_OUTLINE, false);

    /**
     * With an OrthoCamera the background starts from fresh default options with lighting disabled
     * instead of the main options; otherwise it clones the main options, so later edits to the
     * clone leave the main options unchanged.
     */
    private static final IScenePropsProvider BG_PROPS = (mainCamera, props, scene) -> {
        SceneRenderOptions bgprops;
        if ( mainCamera instanceof OrthoCamera ) {
            bgprops = new SceneRenderOptions();
            bgprops.setLightModel(LightModel.DISABLED);
        }
        else
            bgprops = props.clone();
        bgprops.setDrawWireframe(false);
        bgprops.setDrawOutlines(false);
        bgprops.set(SOLID_POLYGON_OFFSET,
                    new float[]{ Z_RESOLVE_DIST * 3, Z_RESOLVE_DIST * 3 });

        return bgprops;
    };

    /**
     * Only the polygon offset is overridden; every other prop mirrors the main options.
     */
    private static final IScenePropsProvider IMPORT_PROPS =
        overrideProps(SOLID_POLYGON_OFFSET, new float[]{ Z_RESOLVE_DIST * 3, Z_RESOLVE_DIST * 3 });

    /**
     * Unlit and outline-free, offset {1, 1}; wireframe is not overridden and so mirrors the main
     * options.
     */
    private static final IScenePropsProvider BEHAVIOR_PROPS =
        overrideProps(SOLID_POLYGON_OFFSET, new float[]{ Z_RESOLVE_DIST, Z_RESOLVE_DIST },
               DRAW_OUTLINES, false, DRAW_SELECTED_FACES_OUTLINE, false, LIGHTMODEL, LightModel.DISABLED);

    /**
     * Same as BEHAVIOR_PROPS except that outlines and selected-face outlines are forced on.
     */
    private static final IScenePropsProvider BLOCKAGE_PROPS =
        overrideProps(SOLID_POLYGON_OFFSET, new float[]{ Z_RESOLVE_DIST, Z_RESOLVE_DIST },
               DRAW_OUTLINES, true, DRAW_SELECTED_FACES_OUTLINE, true, LIGHTMODEL, LightModel.DISABLED);

    /**
     * Forces wireframe on, so isWireframe on this scene reports true after updateDrawProps and
     * getWireframeTester accepts objects drawn in it.
     */
    private static final IScenePropsProvider SECTION_BOX_PROPS =
        overrideProps(SOLID_POLYGON_OFFSET, new float[]{ Z_RESOLVE_DIST, Z_RESOLVE_DIST },
               DRAW_OUTLINES, false, DRAW_SELECTED_FACES_OUTLINE, false, DRAW_WIREFRAME, true,
               LIGHTMODEL, LightModel.DISABLED);

    /**
     * Returns the scene's own draw options, so the settings the constructor applies to the handle,
     * tool, grid and origin scenes survive every updateDrawProps call.
     */
    private static final IScenePropsProvider SELF_PROPS = (cam, props, scene) -> scene.getDrawProps();

    /**
     * Left out of floor clipping but still clipped by the section box, since NO_CLIP is absent;
     * its camera also drives the agent renderer and the 3D and 2D layouts.
     */
    public final SceneInfo mainScene = SceneInfo.normalRenderTarget(MAIN_PROPS, SO.EXCLUDE_FLOOR_CLIP);
    /**
     * NO_CLIP keeps agents out of both clip sets built in the constructor.
     */
    public final SceneInfo agentScene = SceneInfo.normalRenderTarget(MAIN_PROPS, SO.NO_CLIP);
    public final AgentRenderer agentRenderer;
    public final AgentDispMgr humanAgentDispMgr;
    public final AgentDispMgr vehicleAgentDispMgr;
    public final SceneInfo bgimageScene = SceneInfo.normalRenderTarget(BG_PROPS);
    /**
     * NO_CLIP plus EXCLUDE_BOUNDS_ALWAYS: never clipped and never counted in getModelSceneBounds.
     */
    public final SceneInfo gridScene = SceneInfo.normalRenderTarget(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS);
    public final SceneInfo originScene = SceneInfo.normalRenderTarget(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS);
    public final SceneInfo importedGeomScene = SceneInfo.normalRenderTarget(IMPORT_PROPS);
    /**
     * clipCapsRenderTarget adds NO_CLIP and EXCLUDE_FLOOR_CLIP, so caps scenes are left out of
     * both clip sets.
     */
    public final SceneInfo importedGeomCapsScene = SceneInfo.clipCapsRenderTarget(IMPORT_PROPS);
    public final SceneInfo behaviorScene = SceneInfo.normalRenderTarget(BEHAVIOR_PROPS, SO.EXCLUDE_FLOOR_CLIP);
    public final SceneInfo attractorScene = SceneInfo.normalRenderTarget(BEHAVIOR_PROPS);
    public final SceneInfo occTargetScene = SceneInfo.normalRenderTarget(BEHAVIOR_PROPS);
    /**
     * EXCLUDE_BOUNDS means the section box counts toward bounds only when getModelSceneBounds is
     * asked to use excluded scenes.
     */
    public final SceneInfo sectionBoxScene = SceneInfo.normalRenderTarget(SECTION_BOX_PROPS, SO.NO_CLIP, SO.EXCLUDE_FLOOR_CLIP, SO.EXCLUDE_BOUNDS);
    public final SceneInfo blockagesScene = SceneInfo.normalRenderTarget(BLOCKAGE_PROPS);
    public final SceneInfo blockageGeomCapsScene = SceneInfo.clipCapsRenderTarget(BLOCKAGE_PROPS);
    public final SceneInfo elevatorScene = SceneInfo.normalRenderTarget(MAIN_PROPS);
    public final SceneInfo handleScene = SceneInfo.normalRenderTarget(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS);
    public final SceneInfo toolScene = SceneInfo.normalRenderTarget(SELF_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS_ALWAYS);
    /**
     * Like the section box, the camera scene is unclipped and counted in bounds only on request.
     */
    public final SceneInfo cameraScene = SceneInfo.normalRenderTarget(IMPORT_PROPS, SO.NO_CLIP, SO.EXCLUDE_BOUNDS);
    public final SceneInfo queueScene = SceneInfo.normalRenderTarget(BEHAVIOR_PROPS);
    /**
     * Must stay below every SceneInfo field, because instance field initializers run in textual
     * order and the scene fields have to exist when this runs.
     */
    public final Collection<SceneInfo> allScenes = theUtil.getAllDeclaredMembers(GlobalDisplayMgr.class, this, SceneInfo.class, PUBLIC_FINAL);

    /**
     * Registration order; broadcasts follow it, and getTransformPreview pairs two instances'
     * managers by index in this list.
     */
    private final List<ManagerEntry<?>> d_managers;
    private final ClippingDisplayMgr d_clippingMgr;
    /**
     * Starts keyed by each manager's getType and gains cached entries for other classes as
     * getManagers resolves them.
     */
    private final Map<Class<?>,List<ManagerEntry<?>>> d_typeEntries;
    /**
     * Maps each ModelScene back to its SceneInfo; the clip and wireframe queries treat a scene
     * missing from this map as false.
     */
    private final Map<ModelScene, SceneInfo> d_sceneInfos = new LinkedIdentityHashMap<>();

    public GlobalDisplayMgr(MerlinData md, ModelView mv) {
        // Filled first because the clip-set streams below and updateDrawProps iterate this map.
        for ( SceneInfo si : allScenes )
            d_sceneInfos.put(si.scene, si);
        // The supplier reads mainScene's camera on each call, so the renderer follows
        // setMainCamera replacing it.
        agentRenderer = new AgentRenderer(() -> mainScene.scene.getCamera());

        agentScene.scene.addRenderableObjects(agentRenderer);
        // These settings live in the scenes' own draw options, which SELF_PROPS keeps when
        // updateDrawProps runs.
        handleScene.scene.getDrawProps().setLightModel(LightModel.DISABLED);
        handleScene.scene.getDrawProps().setDepthTestEnabled(false);
        handleScene.scene.getDrawProps().setAutoClip(false);
        toolScene.scene.getDrawProps().setLightModel(LightModel.DISABLED);
        toolScene.scene.getDrawProps().setDrawOutlines(false);
        toolScene.scene.getDrawProps().setDepthTestEnabled(false);
        toolScene.scene.getDrawProps().setAutoClip(false);
        gridScene.scene.getDrawProps().setDepthTestEnabled(false);
        gridScene.scene.getDrawProps().setAutoClip(false);
        originScene.scene.getDrawProps().setDepthTestEnabled(false);
        originScene.scene.getDrawProps().setAutoClip(false);

        d_managers = new ArrayList<>();
        d_typeEntries = new HashMap<>();
        // Adds each entry to the ordered list and to the index under its type; computeIfAbsent
        // lets managers that share a type share one list.
        final Consumer<IMerlinDispMgr<?>> add = mgr -> {
            ManagerEntry<?> entry = new ManagerEntry<>(mgr, true);
            d_managers.add(entry);
            d_typeEntries.computeIfAbsent(mgr.getType(), t -> new ArrayList<>()).add(entry);
        };
        // Imported geometry, measurement regions and occupant sources share the same scene and
        // caps scene.
        add.accept(new GeomDispMgr<>(md, mv, ImportedGeom.class, new DefSceneProvider<>(importedGeomScene, Optional.of(importedGeomCapsScene))));
        add.accept(new ImageDispMgr(md, mv, bgimageScene));
        // Human and vehicle agent managers share agentScene and agentRenderer and are kept in
        // fields for direct access.
        humanAgentDispMgr = new AgentDispMgr(md, agentScene, agentRenderer, AgentDisplayType.HUMAN);
        add.accept(humanAgentDispMgr);
        vehicleAgentDispMgr = new AgentDispMgr(md, agentScene, agentRenderer, AgentDisplayType.VEHICLE);
        add.accept(vehicleAgentDispMgr);
        add.accept(new GotoWaypointActionDispMgr(md, mv, new DefSceneProvider<>(behaviorScene, Optional.empty())));
        add.accept(new GeomDispMgr<>(md, mv, CreateAttractor.class, new DefSceneProvider<>(attractorScene, Optional.empty())));
        add.accept(new GeomDispMgr<>(md, mv, Attractor.class, new DefSceneProvider<>(attractorScene, Optional.empty())));
        add.accept(new GeomDispMgr<>(md, mv, EgressBlockage.class, new DefSceneProvider<>(blockagesScene, Optional.of(blockageGeomCapsScene))));
        // Egress components are split by EgressSceneProvider, with elevator parts going to
        // elevatorScene and the rest to mainScene.
        add.accept(new GeomDispMgr<>(md, mv, IEgressComp.class, new EgressSceneProvider(mainScene, elevatorScene)));
        add.accept(new GeomDispMgr<>(md, mv, Elevator.class, new DefSceneProvider<>(elevatorScene, Optional.empty())));
        add.accept(new GeomDispMgr<>(md, mv, MeasurementRegionObj.class, new DefSceneProvider<>(importedGeomScene, Optional.of(importedGeomCapsScene))));
        add.accept(new GeomDispMgr<>(md, mv, OccSourceObj.class, new DefSceneProvider<>(importedGeomScene, Optional.of(importedGeomCapsScene))));
        add.accept(new GeomDispMgr<>(md, mv, Viewpoint.class, new DefSceneProvider<>(cameraScene, Optional.empty())));
        add.accept(new GeomDispMgr<>(md, mv, IQueueElement.class,new DefSceneProvider<>(queueScene, Optional.empty())));
        add.accept(new GeomDispMgr<>(md, mv, OccTarget.class, new DefSceneProvider<>(occTargetScene, Optional.empty())));
        add.accept(new GeomDispMgr<>(md, mv, SectionBox.class, new DefSceneProvider<>(sectionBoxScene, Optional.empty())));
        // add last so that all other managers are added before clipping
        Set<ModelScene> floorClipScenes = d_sceneInfos.values().stream()
            .filter(si -> !si.get(SO.EXCLUDE_FLOOR_CLIP) && !si.get(SO.NO_CLIP))
            .map(si -> si.scene)
            .collect(Collectors.toCollection(LinkedIdentityHashSet::new));
        // Section-box clipping takes every scene without NO_CLIP; floor clipping is the subset
        // that also lacks EXCLUDE_FLOOR_CLIP. For example, mainScene is only in this set,
        // importedGeomScene is in both, and agentScene is in neither.
        Set<ModelScene> sbClipScenes = d_sceneInfos.values().stream()
            .filter(si -> !si.get(SO.NO_CLIP))
            .map(si -> si.scene)
            .collect(Collectors.toCollection(LinkedIdentityHashSet::new));

        // Registered through add like the others, so it receives the same broadcasts and is found
        // by its own type.
        d_clippingMgr = new ClippingDisplayMgr(md, mv, sbClipScenes, floorClipScenes);
        add.accept(d_clippingMgr);
    }

    /**
     * The one-element array lets the lambda accumulate an OR over every scene of o; a scene counts
     * unless it has both NO_CLIP and EXCLUDE_FLOOR_CLIP. So an object in mainScene gives true, and
     * one only in importedGeomCapsScene gives false.
     */
    public boolean isClippedBySomething(Object o) {
        boolean[] result = new boolean[]{ false };
        getScenes(o, scene -> result[0] = result[0]
                  || Optional.ofNullable(d_sceneInfos.get(scene))
                     .map(si -> !si.get(SO.NO_CLIP) || !si.get(SO.EXCLUDE_FLOOR_CLIP))
                     .orElse(false));
        return result[0];
    }

    /**
     * True once any scene of o lacks EXCLUDE_FLOOR_CLIP; an object in importedGeomScene gives
     * true, and one only in mainScene gives false.
     */
    public boolean isClippedByFloor(Object o) {
        boolean[] result = new boolean[]{ false };
        getScenes(o, scene -> result[0] = result[0]
                      || Optional.ofNullable(d_sceneInfos.get(scene))
                     .map(si -> !si.get(SO.EXCLUDE_FLOOR_CLIP))
                     .orElse(false));
        return result[0];
    }

    /** @return A tester used to test for wireframe rendering */
    public Predicate<Object> getWireframeTester() {
        // Evaluated at test time from each scene's cached DRAW_WIREFRAME, so the answer follows
        // the most recent updateDrawProps.
        return obj -> {
            boolean[] result = new boolean[]{ false };
            getScenes(obj, scene -> result[0] = result[0]
                          || Optional.ofNullable(d_sceneInfos.get(scene))
                             .map(si -> si.isWireframe())
                             .orElse(false));
            return result[0];
        };
    }

    /**
     * Asks only the managers registered for obj's runtime class, and only those whose isManaged
     * accepts it; obj must not be null, because of getClass.
     */
    @Override
    public void getScenes(Object obj, Consumer<ModelScene> scenes) {
        for ( ManagerEntry<?> entry : getManagers(obj.getClass()) )
            if ( entry.mgr.isManaged(obj) )
                ((IMerlinDispMgr<Object>) entry.mgr).getScenes(obj, scenes);
    }

    /**
     * Synchronized because a lookup miss writes to the shared index. An exact key returns
     * directly; otherwise the entries that theUtil.findObjectsForClass reports are merged into an
     * identity set, which drops an entry reached through more than one key. The result, even an
     * empty list, is cached under type so later calls take the fast path.
     */
    private Collection<ManagerEntry<?>> getManagers(Class<?> type) {
        synchronized(d_typeEntries) {
            List<ManagerEntry<?>> entries = d_typeEntries.get(type);
            if ( entries != null )
                return entries;
            Set<ManagerEntry<?>> entrySet = new LinkedIdentityHashSet<>();
            theUtil.findObjectsForClass(d_typeEntries, type, mentries -> entrySet.addAll(mentries));
            List<ManagerEntry<?>> result = entrySet.isEmpty() ?
                Collections.<ManagerEntry<?>>emptyList() : new ArrayList<>(entrySet);
            d_typeEntries.put(type, result);
            return result;
        }
    }

    /**
     * Returns early on an empty collection because the camera renderer reads the first manager.
     * Layers are added in draw order: a background clear, then all model scenes of every manager
     * under the first manager's main camera, then the tool scenes in a layer of their own; grid
     * and origin are not drawn in 3D.
     */
    public static void initLayout3D(OverlayLayout layout, Collection<GlobalDisplayMgr> mgrs) {
        if ( mgrs.isEmpty() )
            return;
        layout.add(new ClearableBackground(false, true));

        layout.add(getMultiSceneRenderer(mgrs, mgr -> mgr.mainScene,
                                         mgr -> Stream.of(mgr.agentScene, mgr.importedGeomScene,
                                                          mgr.importedGeomCapsScene, mgr.bgimageScene, mgr.elevatorScene,
                                                          mgr.mainScene, mgr.behaviorScene, mgr.attractorScene,
                                                          mgr.occTargetScene,
                                                          mgr.sectionBoxScene, mgr.blockagesScene, mgr.blockageGeomCapsScene,
                                                          mgr.handleScene, mgr.cameraScene, mgr.queueScene)));

        layout.add(getSceneRenderer(mgrs, mgr -> mgr.toolScene));
    }

    /**
     * Requires at least one manager, since the camera renderer reads the first one. The background
     * image and the grid and origin get their own layers before a second background clear, then
     * the model scenes and finally the tools.
     */
    public static void initLayout2D(OverlayLayout layout, Collection<GlobalDisplayMgr> mgrs) {
        layout.add(new ClearableBackground(false, true));
        layout.add(getSceneRenderer(mgrs, mgr -> mgr.bgimageScene));
        layout.add(getMultiSceneRenderer(mgrs, mgr -> Stream.of(mgr.gridScene, mgr.originScene)));

        layout.add(new ClearableBackground(false, true));
        layout.add(getMultiSceneRenderer(mgrs, mgr -> mgr.mainScene,
                                         mgr -> Stream.of(mgr.agentScene, mgr.importedGeomScene, mgr.importedGeomCapsScene, 
                                                          mgr.elevatorScene, mgr.mainScene, mgr.behaviorScene, 
                                                          mgr.attractorScene, mgr.occTargetScene, mgr.sectionBoxScene, 
                                                          mgr.blockagesScene, mgr.blockageGeomCapsScene,
                                                          mgr.handleScene, mgr.cameraScene, mgr.queueScene)));

        layout.add(getSceneRenderer(mgrs, mgr -> mgr.toolScene));
    }

    private static <T> List<T> toList(Stream<T> stream) {
        return stream.collect(Collectors.toList());
    }

    /**
     * Flattens every manager's scenes in manager order, then in stream order, into a single
     * renderer.
     */
    private static SceneRenderer getMultiSceneRenderer(Collection<GlobalDisplayMgr> mgrs,
                                                       Function<GlobalDisplayMgr,Stream<SceneInfo>> getScenes) {
        return new SceneRenderer(toList(mgrs.stream().flatMap(getScenes)
                                        .map(si -> si.scene)));
    }

    /**
     * The camera comes from the first manager only, and all scenes of every manager render under
     * it.
     */
    private static SceneRenderer getMultiSceneRenderer(Collection<GlobalDisplayMgr> mgrs,
                                                       Function<GlobalDisplayMgr,SceneInfo> cameraScene,
                                                       Function<GlobalDisplayMgr,Stream<SceneInfo>> getScenes) {
        return new SceneRenderer(cameraScene.apply(mgrs.iterator().next()).scene.getCamera(),
                                 toList(mgrs.stream().flatMap(getScenes)
                                        .map(si -> si.scene)));
    }

    /**
     * One scene per manager, in collection order.
     */
    private static SceneRenderer getSceneRenderer(Collection<GlobalDisplayMgr> mgrs,
                                                  Function<GlobalDisplayMgr,SceneInfo> getScene) {
        return new SceneRenderer(toList(mgrs.stream()
                                        .map(mgr -> getScene.apply(mgr).scene)));
    }

    /**
     * Each scene's provider derives its options from the main camera and options; setProps then
     * pushes them to the scene and refreshes the cached wireframe flag.
     */
    public void updateDrawProps(Camera mainCamera, SceneRenderOptions props) {
        for ( SceneInfo si : d_sceneInfos.values() ) {
            ISceneRenderOptions sceneProps = si.createSceneProps.apply(mainCamera, props, si.scene);
            si.setProps(sceneProps);
        }
    }

    /**
     * mainScene keeps the given camera object itself, while every other scene gets its own copy
     * from createCopyCam.
     */
    public void setMainCamera(Camera camera) {
        for ( ModelScene si : d_sceneInfos.keySet() ) {
            if ( si != mainScene.scene )
                si.setCamera(camera.createCopyCam());
            else
                si.setCamera(camera);
        }
    }

    /**
     * EXCLUDE_BOUNDS_ALWAYS scenes are always dropped, and EXCLUDE_BOUNDS scenes are dropped
     * unless useExcluded is true. With useExcluded true, the section box and camera scenes count
     * but grid, origin, handle and tool never do. Clipped portions are measured by the clipping
     * manager; otherwise the bounds cover the scenes as they are.
     */
    public AABox getModelSceneBounds(boolean useExcluded, boolean includeClippedPortions) {
        List<ModelScene> scenes = d_sceneInfos.values().stream()
            .filter(si -> !si.get(SO.EXCLUDE_BOUNDS_ALWAYS) && (useExcluded || !si.get(SO.EXCLUDE_BOUNDS)))
            .map(si -> si.scene)
            .toList();
        if ( includeClippedPortions )
            return d_clippingMgr.getUnclippedBounds(scenes);
        BoundsCalculator bc = new BoundsCalculator();
        scenes.forEach(scene -> bc.add(scene));
        return bc.getBounds();
    }

    /**
     * Managers in registration order, with the clipping manager last.
     */
    public Collection<IMerlinDispMgr<?>> getManagers() {
        return theUtil.map(d_managers, obj -> obj.mgr);
    }

    public ClippingDisplayMgr getClippingManager() { return d_clippingMgr; }

    /**
     * The target loop is outermost, so results are grouped by render target and then by object
     * order; objects with no display are skipped.
     */
    public Collection<IDisplayable> getDisplayObjs(Collection<?> objs) {
        Collection<IDisplayable> displays = new ArrayList<>(objs.size());
        for ( RenderTarget target : RenderTarget.values() )
            for ( Object o : objs ) {
                IMerlinDisplay disp = getDisplay(o);
                if ( disp != null )
                    disp.getDisplayObjs(target, displays::add);
            }
        return displays;
    }

    @Override
    public IMerlinDisplay getDisplay(Object obj) {
        for ( IMerlinDispMgr<?> mgr : getManagers() ) {
            IMerlinDisplay disp = ((IMerlinDispMgr<Object>) mgr).getDisplay(obj);
            if ( disp != null )
                return disp;
        }
        return null;
    }

    @Override
    public void updateClipping(ClippingDisplayMgr clipMgr) {
        for ( IMerlinDispMgr<?> mgr : getManagers() )
            mgr.updateClipping(clipMgr);
    }

    /**
     * Accept-all filter and Object type let this manager stand for every object.
     */
    @Override
    public Predicate<Object> getFilter() {
        return Filters.acceptAll();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<Object> getType() {
        return Object.class;
    }

    @Override
    public void removeAll() {
        for ( ManagerEntry<?> mgr : d_managers )
            mgr.mgr.removeAll();
    }

    /**
     * Narrows objs to those of the manager's type that its filter accepts, so each manager sees
     * only its own objects.
     */
    private static <T> Collection<T> filter(IMerlinDispMgr<T> mgr, Collection<?> objs) {
        return theUtil.filter(objs, mgr.getType(), mgr.getFilter());
    }

    private static <T> void filterAddDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs) {
        mgr.addDisplays(filter(mgr, objs));
    }
    private static <T> void filterUpdateDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs) {
        mgr.updateDisplays(filter(mgr, objs));
    }
    private static <T> void filterRemoveDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs) {
        mgr.removeDisplays(filter(mgr, objs));
    }
    private static <T> void filterRemoveFromScene(IMerlinDispMgr<T> mgr, Collection<?> objs) {
        mgr.removeFromScene(filter(mgr, objs));
    }
    private static <T> void filterAddToScene(IMerlinDispMgr<T> mgr, Collection<?> objs) {
        mgr.addToScene(filter(mgr, objs));
    }
    private static <T> void filterUpdateVisibility(IMerlinDispMgr<T> mgr, Collection<?> objs) {
        mgr.updateVisibility(filter(mgr, objs));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addDisplays(Collection<? extends Object> objs) {
        for ( ManagerEntry<?> mgr : d_managers )
            filterAddDisplays((IMerlinDispMgr<Object>) mgr.mgr, objs);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateDisplays(Collection<? extends Object> objs) {
        for ( ManagerEntry<?> mgr : d_managers )
            filterUpdateDisplays((IMerlinDispMgr<Object>) mgr.mgr, objs);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void removeDisplays(Collection<? extends Object> objs) {
        for ( ManagerEntry<?> mgr : d_managers )
            filterRemoveDisplays((IMerlinDispMgr<Object>) mgr.mgr, objs);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void removeFromScene(Collection<? extends Object> objs) {
        for ( ManagerEntry<?> mgr : d_managers )
            filterRemoveFromScene((IMerlinDispMgr<Object>) mgr.mgr, objs);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addToScene(Collection<? extends Object> objs) {
        for ( ManagerEntry<?> mgr : d_managers )
            filterAddToScene((IMerlinDispMgr<Object>) mgr.mgr, objs);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateVisibility(Collection<?> objs) {
        for ( ManagerEntry<?> mgr : d_managers )
            filterUpdateVisibility((IMerlinDispMgr<Object>) mgr.mgr, objs);
    }

    @Override
    public void update(Events events) {
        for ( ManagerEntry<?> mgr : d_managers )
            mgr.mgr.update(events);
        
        if ( events.getEvents(Animation.class).isModified())
            agentRenderer.notifyAnimDatabaseModified();
    }

    @Override
    public void updateAll() {
        for ( ManagerEntry<?> mgr : d_managers )
            mgr.mgr.updateAll();
    }

    /**
     * Every scene, in the map's order.
     */
    @Override
    public void getScenes(Consumer<ModelScene> scenes) {
        d_sceneInfos.keySet().forEach(scenes);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ITransformPreview getTransformPreview(IDisplayMgr<? super Object> copyMgr,
                                                 Collection<? extends Object> objs,
                                                 boolean copyMode) {
        assert copyMgr instanceof GlobalDisplayMgr;
        if ( ! (copyMgr instanceof GlobalDisplayMgr) )
            throw new UnsupportedOperationException();
        GlobalDisplayMgr copyDispMgr = (GlobalDisplayMgr) copyMgr;
        List<ITransformPreview> transformers = new ArrayList<>();
        assert d_managers.size() == copyDispMgr.d_managers.size();
        for ( int m = 0; m < d_managers.size(); m++ ) {
            ManagerEntry<?> entry = d_managers.get(m);
            IMerlinDispMgr<Object> mgr = (IMerlinDispMgr<Object>) entry.mgr;
            Collection<Object> fobjs = filter(mgr, objs);
            if ( ! fobjs.isEmpty() ) {
                IMerlinDispMgr<Object> copyEntryMgr = (IMerlinDispMgr<Object>) copyDispMgr.d_managers.get(m).mgr;
                ITransformPreview xformer = mgr.getTransformPreview(copyEntryMgr, fobjs, copyMode);
                transformers.add(xformer);
            }
        }
        if ( transformers.size() == 1 )
            return transformers.get(0);
        else
            return new CompositeTransformPreview(transformers);
    }

    /**
     * Each SceneInfo owns a new ModelScene, its option set and the provider that derives its draw
     * options.
     */
    public static class SceneInfo {
        public final ModelScene scene = new ModelScene();
        public final EnumSet<SO> options;
        public final IScenePropsProvider createSceneProps;
        /**
         * Caches only DRAW_WIREFRAME, which is what isWireframe reads; until the first setProps it
         * reflects the scene's default options.
         */
        public CachedRenderOptions currProps;
        public SceneInfo(IScenePropsProvider createSceneProps, EnumSet<SO> options) {
            this.createSceneProps = createSceneProps;
            this.options = options;
            currProps = initOptions(scene.getDrawProps());
        }
        public static SceneInfo normalRenderTarget(IScenePropsProvider createSceneProps, SO... options) {
            return new SceneInfo(createSceneProps, theUtil.toEnumSet(SO.class, options));
        }
        /**
         * NO_CLIP and EXCLUDE_FLOOR_CLIP are always set, and extra options are added on top;
         * passing a duplicate has no effect in an EnumSet.
         */
        public static SceneInfo clipCapsRenderTarget(IScenePropsProvider createSceneProps, SO... options) {
            EnumSet<SO> opts = EnumSet.of(SO.NO_CLIP, SO.EXCLUDE_FLOOR_CLIP);
            opts.addAll(List.of(options));
            return new SceneInfo(createSceneProps, opts);
        }

        public boolean isWireframe() {
            return currProps.get(DRAW_WIREFRAME);
        }

        public boolean get(SO opt) {
            return options.contains(opt);
        }

        /**
         * The native options go to the scene, and the cache is rebuilt so isWireframe stays in
         * step.
         */
        public void setProps(ISceneRenderOptions opts) {
            scene.setDrawProps(opts.getNativeProps());
            currProps = initOptions(opts);
        }

        private CachedRenderOptions initOptions(ISceneRenderOptions opts) {
            return new CachedRenderOptions(opts, Filters.accept(DRAW_WIREFRAME));
        }
    }

    /**
     * Arguments are the main camera, the base render options and the target scene; the result
     * becomes that scene's options.
     */
    private interface IScenePropsProvider extends TriFunction<Camera,SceneRenderOptions,ModelScene,ISceneRenderOptions> {}

    /**
     * Wraps a registered manager; getManagers deduplicates these entries by identity.
     */
    public static class ManagerEntry<T> {
        public final IMerlinDispMgr<T> mgr;
        public ManagerEntry(IMerlinDispMgr<T> mgr, boolean clipByFloor) {
            this.mgr = mgr;
        }
    }

    /**
     * Routes egress components: IElevatorComp instances go to the elevator scene and all others to
     * the egress scene, each through a DefSceneProvider filtered by the matching predicate.
     */
    private static class EgressSceneProvider implements ISceneProvider<IEgressComp> {
        private final DefSceneProvider<IEgressComp> d_egressScene;
        private final DefSceneProvider<IEgressComp> d_elevatorScene;
        final Predicate<IEgressComp> IS_AN_ELEVATOR_COMP = o -> o instanceof IElevatorComp;
        final Predicate<IEgressComp> NOT_AN_ELEVATOR_COMP = o -> !(o instanceof IElevatorComp);
        public EgressSceneProvider(SceneInfo egressScene, SceneInfo elevatorScene) {
            d_egressScene = new DefSceneProvider<>(egressScene, Optional.empty(), NOT_AN_ELEVATOR_COMP);
            d_elevatorScene = new DefSceneProvider<>(elevatorScene, Optional.empty(), IS_AN_ELEVATOR_COMP);
        }

        @Override
        public Collection<? extends IScene<IEgressComp>> getPossibleScenes() {
            return List.of(d_egressScene, d_elevatorScene);
        }

        @Override
        public Optional<? extends IScene<IEgressComp>> getScene(IEgressComp obj) {
            // Never empty: every component maps to one of the two scenes.
            return IS_AN_ELEVATOR_COMP.test(obj) ? Optional.of(d_elevatorScene) : Optional.of(d_egressScene);
        }

        @Override
        public void getAllSceneInfo(Consumer<? super SceneInfo> infos) {
            d_egressScene.getAllSceneInfo(infos);
            d_elevatorScene.getAllSceneInfo(infos);
        }
    }
}
