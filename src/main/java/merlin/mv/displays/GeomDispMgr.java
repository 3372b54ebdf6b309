/*
 * Manages the displays of geometry sources, giving each object a CapDisplay that draws its normal
 * geometry and, in scenes that have a clip-cap scene, also draws caps that fill the faces cut by
 * the clip regions. The constructor chooses a CapType for each possible scene from whether a
 * CLIP_CAPS scene exists and from the options of the NORMAL scene, and createDisplay looks up the
 * object's scene to pick one. updateClipping refreshes the displays whose caps may have changed.
 * Inside CapDisplay, two GeomDisplays read geometry through GeomSource adapters from one shared
 * cache that updateCache fills.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Point2d;

import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.material.TexMappers;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneProvider;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.IPrimTransformAnim;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;

public class GeomDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T, GeomDispMgr.CapDisplay> {
    /**
     * Each constant pairs an enabled flag with a function that selects, from the clipping manager,
     * the hulls the caps are cut against. NONE gives an empty list and turns capping off.
     */
    private enum CapType {
        NONE(false, mgr -> List.of()),
        SECTION_ONLY(true, c -> List.of(c.getSectionBoxHull())),
        FLOOR_ONLY(true, ClippingDisplayMgr::getFloorClipRegions),
        FULL(true, ClippingDisplayMgr::getFullClipRegion),
        ;
        public final boolean enabled;
        public final Function<ClippingDisplayMgr, ? extends List<ConvexHull>> getClipRegions;
        private CapType(boolean enabled, Function<ClippingDisplayMgr, ? extends List<ConvexHull>> getClipRegions) {
            this.enabled = enabled;
            this.getClipRegions = getClipRegions;
        }
    }

    private final ModelView d_mv;

    /**
     * True when at least one scene got an enabled cap type; when false, createDisplay and
     * updateClipping skip all cap work.
     */
    private final boolean d_capsEnabled;
    /**
     * Filled once in the constructor, with one entry for each scene the provider reports as
     * possible.
     */
    private final Map<ISceneProvider.IScene<T>, CapType> d_capTypes = new HashMap<>();

    public GeomDispMgr(MerlinData data, ModelView mv, Class<T> type, ISceneProvider<T> sceneFinder) {
        super(data, type, sceneFinder);
        d_mv = mv;
        for(ISceneProvider.IScene<T> scene : sceneFinder.getPossibleScenes()) {
            CapType capType = CapType.NONE;
            // A scene without a CLIP_CAPS model scene keeps NONE.
            Optional<GlobalDisplayMgr.SceneInfo> capScene = scene.getModelScene(RenderTarget.CLIP_CAPS);;
            if(capScene.isPresent()) {
                // NO_CLIP is tested first, so it wins over EXCLUDE_FLOOR_CLIP when both are set. A
                // missing NORMAL scene falls back to FULL.
                capType = scene.getModelScene(RenderTarget.NORMAL)
                    .map(si -> si.options.contains(GlobalDisplayMgr.SO.NO_CLIP) ? CapType.NONE : 
                        si.options.contains(GlobalDisplayMgr.SO.EXCLUDE_FLOOR_CLIP) ? CapType.SECTION_ONLY : CapType.FULL
                    ).orElse(CapType.FULL);
            }
            d_capTypes.put(scene, capType);
        }
        d_capsEnabled = d_capTypes.values().stream().anyMatch(t -> t.enabled);
    }

    public ModelView getMV() {
        return d_mv;
    }

    @Override
    protected CapDisplay createDisplay(T obj, boolean visible, boolean selected) {
        // A scene that is not in the map makes get return null, which Optional.map turns into
        // empty, so that object gets NONE. Caching is off, so each cached geometry is dropped
        // after one read.
        CapType capType = d_capsEnabled ? 
                getSceneProvider().getScene(obj).map(d_capTypes::get).orElse(CapType.NONE) : CapType.NONE;
        // The object itself is the geometry source of its display.
        CapDisplay disp = new CapDisplay(d_mv, d_mv.getDisplayProps(), obj, capType, false);
        disp.setVisible(visible);
        disp.setSelected(selected);
        return disp;
    }

    @Override
    public void update(Events events) {
        super.update(events);
        boolean updateAll = false;
        final IEventRecord<MerlinData> mdevts = events.getEvents(MerlinData.class);
        // A change to either the edge-error or the face-error display preference rebuilds every
        // display after the base class has handled the events.
        if(mdevts.containsChange(MerlinPrefs.DISPLAY_EDGE_ERROR) || mdevts.containsChange(MerlinPrefs.DISPLAY_FACE_ERROR)) {
            updateAll = true;
        }
        if(updateAll) updateAll();
    }

    @Override
    public ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs, boolean copyMode) {
        // Paired CapDisplays are needed for the preview hook, so any other kind of copy manager
        // gets the base preview.
        if(!(copyMgr instanceof GeomDispMgr)) {
            return super.getTransformPreview(copyMgr, objs, copyMode);
        }
        return new GeomDispTransformPreview<>(this, (GeomDispMgr<? super T>)copyMgr, objs, copyMode, new GeomDispTransformPreview.IAppHook<T, CapDisplay>() {
            
            // v1 is the source display and v2 the paired copy; the copy takes the source's
            // visibility and selection.
            public void copyVis(IDisplayMgr<T> srcMgr, IDisplayMgr<T> destMgr, Collection<Pair<CapDisplay, CapDisplay>> displays) {
                for(Pair<CapDisplay, CapDisplay> entry : displays) {
                    entry.v2.setVisible(entry.v1.isVisible());
                    entry.v2.setSelected(entry.v1.isSelected());
                }
            }

            public void transformUpdated(IDisplayMgr<T> mgr) {}

            // Hiding also deselects, so a hidden display is never left showing as selected.
            public void hide(IDisplayMgr<T> mgr, Collection<? extends CapDisplay> cdisps) {
                for(CapDisplay cdisp : cdisps) {
                    cdisp.setVisible(false);
                    cdisp.setSelected(false);
                }
            }
            @Override
            public CapDisplay getDisplay(IDisplayMgr<T> mgr, T obj) {
                // Casts back to GeomDispMgr to get the CapDisplay-typed lookup.
                return ((GeomDispMgr<T>)mgr).getDisplay(obj);
            }

            // Each display gets the animation computed for it, and CapDisplay passes it to both
            // its uncapped and its capped GeomDisplay.
            public void setDispAnim(IDisplayMgr<T> mgr, Collection<? extends CapDisplay> displays, Function<CapDisplay, PrimTransformAnim> anims) {
                for(CapDisplay disp : displays) {
                    disp.setTransformAnim(anims.apply(disp));
                }
            }
        });
    }

    @Override
    public void updateClipping(ClippingDisplayMgr clipMgr) {
        if(!d_capsEnabled) return;
        // The set starts with displays that already hold caps, so one cut by an earlier clip state
        // is refreshed even if it no longer intersects. Being a Set, it lets a display found by
        // several regions update only once.
        Set<CapDisplay> displays = getDisplays().stream().filter(cd -> cd.containsCaps).collect(Collectors.toSet());
        IResult<? super IDisplayableGeomSrc> result = (src, ctmt) -> {
            // Only INTERSECTS adds a display; other containment results are ignored.
            if(ctmt == Containment.INTERSECTS && src instanceof IMerlinGeomSrc) {
                final CapDisplay disp = getDisplay((T)src);
                // getDisplay gives null for a source that has no display in this manager.
                if(disp != null) displays.add(disp);
            }
        };
        for(ConvexHull region : clipMgr.getFullClipRegion()) {
            d_mv.getData().geomLocation.getLocator().find(region, result, 1);
        }
        for(CapDisplay disp : displays) {
            disp.update();
        }
    }
    
    /**
     * A plain single-GeomDisplay display that never has caps. Its one-argument-fewer constructor
     * uses an empty text source.
     */
    public static class BasicDisplay extends GeomDisplay implements IMerlinDisplay {
        private static final long serialVersionUID = 1L;
        public BasicDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc source) {
            this(dispProps, source, EmptyTextSrc.INSTANCE);
        }
        public BasicDisplay(INativeDisplayProps dispProps, IDisplayableGeomSrc source, IDisplayableTextSrc textSrc) {
            super(dispProps, source, GeomDispTransformPreview.IDENTITY_ANIM, textSrc, null);
        }
        @Override
        public void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays) {
            switch(target) {
            case NORMAL:
                displays.accept(this);
                break;
            default:
            }
        }
    }
    /**
     * Shows one source as an uncapped GeomDisplay and, only when its cap type is enabled, a second
     * capped GeomDisplay. apply keeps visibility, selection, animation and updates the same on
     * both.
     */
    public static class CapDisplay implements IMerlinDisplay {
        /**
         * Adapter that serves one half of the owning CapDisplay's cache. Visibility is held by the
         * GeomDisplay, so this class reports visible and ignores setVisible.
         */
        private class GeomSource implements IDisplayableGeomSrc {
            private boolean d_uncapped;
            public GeomSource(boolean uncapped) {
                d_uncapped = uncapped;
            }
            @Override
            public AABox getBounds() {
                return null;
            }
            @Override
            public boolean isVisible() {
                return true;
            }
            @Override
            public void setVisible(boolean visible) {
                //NOP
            }
            @Override
            public DisplayGeom getDisplayGeom(IDisplayProps props) {
                return getGeom(props, d_uncapped);
            }
            
        }
        private final ModelView d_mv;
        private IDisplayableGeomSrc d_src;
        private final GeomDisplay d_uncappedDisp;
        private final CapType d_capType;
        private final GeomDisplay d_cappedDisp;
        /**
         * Set each time caps are generated, true when they contain primitives. updateClipping uses
         * it to find displays that need refreshing.
         */
        public boolean containsCaps = false;

        /**
         * When false, getGeom clears each cached half after returning it once.
         */
        private boolean d_retainCache = false;
        private DisplayGeom d_cachedUncapped;
        private DisplayGeom d_cachedCapped;

        public CapDisplay(ModelView mv, INativeDisplayProps dispProps, IDisplayableGeomSrc source, CapType capType, boolean cachingEnabled) {
            this(mv, dispProps, source, EmptyTextSrc.INSTANCE, capType, cachingEnabled);
        }

        public CapDisplay(ModelView mv, INativeDisplayProps dispProps, IDisplayableGeomSrc source, IDisplayableTextSrc textSrc, CapType capType, boolean cachingEnabled) {
            d_mv = mv;
            d_retainCache = cachingEnabled;
            d_src = source;
            d_capType = capType;
            // Filling the cache needs d_src and d_capType, so they are assigned before this call.
            updateCache(dispProps, capType);
            GeomSource uncappedSrc = new GeomSource(true);
            // With capping off, the capped source and display stay null, and CLIP_CAPS receives
            // nothing from this display.
            GeomSource cappedSrc = capType.enabled ? new GeomSource(false) : null;
            d_uncappedDisp = new GeomDisplay(dispProps, uncappedSrc, GeomDispTransformPreview.IDENTITY_ANIM, textSrc, null);
            d_cappedDisp = capType.enabled ? new GeomDisplay(dispProps, cappedSrc, GeomDispTransformPreview.IDENTITY_ANIM) : null;
        }

        public void setSource(IDisplayableGeomSrc newSrc) {
            // Swapping the source rebuilds the cache and both displays right away.
            d_src = newSrc;
            update();
        }

        public void setCacheEnabled(boolean enabled) {
            d_retainCache = enabled;
            // Turning caching off also drops what is already cached.
            if(!enabled) {
                d_cachedUncapped = null;
                d_cachedCapped = null;
            }
        }

        @Override
        public void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays) {
            switch(target) {
            case NORMAL:
                displays.accept(d_uncappedDisp);
                break;
            case CLIP_CAPS:
                if(d_cappedDisp != null) 
                    displays.accept(d_cappedDisp);
                break;
            default:
            }
        }

        /**
         * The capped display is optional, so every shared action goes through this null check.
         */
        private void apply(Consumer<GeomDisplay> disp) {
            disp.accept(d_uncappedDisp);
            if(d_cappedDisp != null) disp.accept(d_cappedDisp);
        }

        @Override
        public void setSelected(boolean selected) {
            apply(disp -> disp.setSelected(selected));
        }
        
        public boolean isSelected() {
            // apply keeps both displays equal, so the uncapped one answers for both.
            return d_uncappedDisp.isSelected();
        }

        @Override
        public void setVisible(boolean visible) {
            apply(disp -> disp.setVisible(visible));
        }

        public boolean isVisible() {
            return d_uncappedDisp.isVisible();
        }

        public void setTransformAnim(IPrimTransformAnim anim) {
            apply(disp -> disp.setTransformAnim(anim));
        }

        private void updateCache(IDisplayProps props) {
            updateCache(props, d_capType);
        }
        /**
         * The uncapped geometry always comes from the source. Caps stay EMPTY unless the cap type
         * is enabled, the props are MerlinDispProps and a clipping manager exists. They are then
         * cut against the cap type's regions, using the manager's cap props, automatic opacity and
         * a planar UV mapper at the origin.
         */
        private void updateCache(IDisplayProps props, CapType capType) {
            DisplayGeom uncapped = d_src.getDisplayGeom(props);
            DisplayGeom caps = DisplayGeom.EMPTY;
            if(capType.enabled && props instanceof MerlinDispProps) {
                final MerlinDispProps mdprops = (MerlinDispProps)props;
                final ClippingDisplayMgr clipMgr = d_mv.getDisplayManager().getClippingManager();
                if(clipMgr != null) {
                    IElemSource<Point2d> defPrimUV = TexMappers.newPlanarCoordMapper(GeomConstants.PNT3D_ORIGIN);
                    boolean autoOpacity = true;
                    final List<ConvexHull> regions = capType.getClipRegions.apply(clipMgr);
                    caps = GeomUtil.generateClipCaps(mdprops, uncapped, regions, clipMgr.getClipCapProps(), autoOpacity, defPrimUV);
                    containsCaps = caps.node.getNumPrims(7) != 0;
                }
            }
            // Both halves are replaced together, so the capped half always matches the uncapped
            // geometry it was cut from.
            d_cachedUncapped = uncapped;
            d_cachedCapped = caps;
        }

        /**
         * Rebuilds the cache with the uncapped display's props, then updates both displays, which
         * read the fresh cache through their GeomSources.
         */
        @Override
        public void update() {
            updateCache(d_uncappedDisp.getDisplayProps());
            apply(disp -> disp.update());
        }
        
        /**
         * Synchronized because both GeomSources share the cache fields. A missing half refills
         * both halves. Without retention, after update an uncapped read returns and clears its
         * half, then a capped read returns and clears the other, and the next read recomputes
         * both.
         */
        private synchronized DisplayGeom getGeom(IDisplayProps props, boolean uncapped) {
            if((uncapped && d_cachedUncapped == null)
                    || (!uncapped && d_cachedCapped == null)) {
                updateCache(props);
            }
            if(uncapped) {
                DisplayGeom result = d_cachedUncapped;
                if(!d_retainCache) d_cachedUncapped = null;
                return result;
            }
            else {
                DisplayGeom result = d_cachedCapped;
                if(!d_retainCache) d_cachedCapped = null;
                return result;
            }
        }
        
    }
}
