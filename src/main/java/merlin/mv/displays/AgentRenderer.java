/*
 * Drives a native agent renderer from Java. Each operation packs its arguments and sends them
 * through Native.manager, tagged with the ordinal of a Methods constant. Queries pass a reader
 * function that pulls the reply values out of the manager in order. Picking asks native code for
 * hits on a ray or inside a convex hull of planes, keeps only AgentDisplay hits, checks them
 * against the filter and hands them to the collector. Both kinds of pick read the camera supplier
 * at pick time, so the camera current at that moment is used.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.views.SectionBox;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.io.nativexfer.NativeArrayInfo;
import thunderheadeng.io.nativexfer.NativeManager;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.nativebuffered.nb3dUtil;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Pair;
import thunderheadeng.util.QuadConsumer;

public class AgentRenderer extends Object3D implements IRenderable, IPickable {
    private static final long serialVersionUID = -408220214156251269L;
    
    static {
        // Runs once when the class loads, so nb3dUtil type registration happens before any
        // instance is constructed and makes native calls.
        nb3dUtil.registerTypes();
    }
    
    /**
     * exec sends method.ordinal(), so the integer for each call is the constant's position here;
     * reordering or inserting constants changes what every later constant sends.
     */
    private static enum Methods {
        addAgents, removeAgents, agentsUpdated, updateAgentSelection, updateAgentXformAnims, setAgentType, setAgentColorBy, setVBSize, pickAgent, getAgentBoundingBox, updateAnims, notifyAnimDatabaseModified, setSectionBox;
    };
    
    /**
     * Bit flags for the changes argument of agentsUpdated, so they can be combined, for example
     * CHANGE_GENERAL | CHANGE_VISIBILITY = 3.
     */
    public static final int CHANGE_GENERAL = 0x1;
    public static final int CHANGE_VISIBILITY = 0x2;
    
    public AgentRenderer(Supplier<Camera> getCamera) {
        d_getCamera = getCamera;
    }
    
    @Override
    public Class<?> resolveNativeClass() {
        return AgentRenderer.class;
    }
    
    /**
     * Used for calls with no reply; the arguments are forwarded in the order given.
     */
    private void exec(Methods method, Object... args) {
        Native.manager.execMethod(AgentRenderer.class, this, method.ordinal(), args);
    }
    /**
     * get reads the reply from the manager, so its read calls must match the order in which the
     * reply values arrive.
     */
    private <T> T exec(Methods method, Function<NativeManager, T> get, Object... args) {
        return Native.manager.exec(AgentRenderer.class, this, method.ordinal(), get, args);
    }
    
    /**
     * An empty collection returns a default AABox without a native call; otherwise the count is
     * sent before the array, and six floats are read back into the AABox constructor in that
     * order.
     */
    public AABox getBoundingBox(Collection<AgentDisplay> agents) {
        if (agents.isEmpty()) return new AABox();
        AgentDisplay[] arr = agents.toArray(new AgentDisplay[agents.size()]);
        return exec(Methods.getAgentBoundingBox,
                m -> new AABox(m.readFloat(), m.readFloat(), m.readFloat(),
                               m.readFloat(), m.readFloat(), m.readFloat()),
                arr.length, arr);
    }
    
    public void addDisplays(Collection<? extends AAgentDisplay> disps) {
        Object[] adisps = disps.toArray(new Object[disps.size()]);
        // The element count goes ahead of the array, the same layout used by removeDisplays.
        exec(Methods.addAgents, disps.size(), adisps);
    }
    
    public void removeDisplays(Collection<? extends AAgentDisplay> disps) {
        Object[] adisps = disps.toArray(new Object[disps.size()]);
        exec(Methods.removeAgents, disps.size(), adisps);
    }
    
    public void agentsUpdated(Collection<? extends AAgentDisplay> disps, int changes) {
        Object[] adisps = disps.toArray(new Object[disps.size()]);
        // Argument order is change flags, then count, then array.
        exec(Methods.agentsUpdated, changes, adisps.length, adisps);
    }
    
    public void updateAgentSelection(Collection<? extends AAgentDisplay> disps, boolean[] selection) {
        // The assert is checked only when assertions are enabled; selection[i] pairs with the i-th
        // element in the collection's iteration order.
        assert(disps.size() == selection.length);
        Object[] adisps = disps.toArray(new Object[disps.size()]);
        exec(Methods.updateAgentSelection, adisps.length, adisps, selection.length, selection);
    }
    
    public void updateAgentXformAnims(Collection<? extends AAgentDisplay> disps, PrimTransformAnim[] anims) {
        assert(disps.size() == anims.length);
        Object[] adisps = disps.toArray(new Object[disps.size()]);
        exec(Methods.updateAgentXformAnims, adisps.length, adisps, anims.length, anims);
    }
    
    public void updateAnims() {
        exec(Methods.updateAnims);
    }
    
    public void notifyAnimDatabaseModified() {
        exec(Methods.notifyAnimDatabaseModified);
    }
    
    /**
     * Values accepted by setAgentType.
     */
    public static final int ET_MD5_GENERIC = 0;
    public static final int ET_MD5_CASUAL = 1;
    public static final int ET_SIMPLE_DISKS = 2;
    public static final int ET_SIMPLE_SPHERES = 3;
    public static final int ET_SIMPLE_CYL = 4;
    public void setAgentType(int type) {
        exec(Methods.setAgentType, type);
    }
    
    public static final int AGENTS_COLOR_BY_DEFAULT = 0;
    public static final int AGENTS_COLOR_BY_GROUP = 1;
    public static final int AGENTS_COLOR_BY_GROUP_TEMPLATE = 2;
    public static final int AGENTS_COLOR_BY_BEHAVIOR = 3;
    public static final int AGENTS_COLOR_BY_PROFILE = 4;
    /**
     * Values accepted by setAgentColorBy; note the jump from 4 to 9.
     */
    public static final int AGENTS_COLOR_BY_OCC_COLOR = 9;
    public void setAgentColorBy(int type) {
        exec(Methods.setAgentColorBy, type);
    }
    
    /**
     * Sets the max size of vertex buffers used for agent rendering.
     */
    public void setMaxVBSize(long maxSize) {
        exec(Methods.setVBSize, maxSize);
    }
    
    @Override
    public void getAll(Consumer<Object> result, IIsectFilter filter) {
        
    }
    
    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
        // Returns early when the filter rejects egress agents, which skips the native box query.
        if (!filter.acceptPickObjType(EgressAgent.class)) return;
        List<AgentDisplay> picks = pickAgents(box);
        for (AgentDisplay disp : picks) {
            if (filter.acceptGeomType(disp.getAgent(), GeomType.FACE) &&
                    filter.acceptPickObject(disp.getAgent())) {
                try {
                    // Supplies a fixed pair, the origin and the +Z direction, rather than a point
                    // and normal computed from the agent.
                    result.addFace(disp.getAgent(), -1, () -> new Pair<>(GeomConstants.PNT3D_ORIGIN,
                            GeomConstants.VEC3D_ZPOS),
                            IPrimElements.NONE, IPrimProps.DEF);
                } catch (CancelObjectPicking e) {
                    // skip this agent and continue with the rest
                }
            }
        }
    }
    
    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester) {
        if (!filter.acceptPickObjType(EgressAgent.class)) return;
        Point3d origin = rayBegin;
        Vector3d dir = rayDirN;
        double length = maxDist;
        
        Pair<AgentDisplay,Double> pick = pickAgent(origin, dir, length);
        
        // A null pick means the ray hit nothing, or hit something that is not an AgentDisplay.
        if (pick != null && filter.acceptGeomType(pick.v1.getAgent(), GeomType.FACE) &&
                filter.acceptPickObject(pick.v1.getAgent())) {
            // The hit point is rayBegin plus rayDirN scaled by the returned distance. For example,
            // a begin of (0,0,0), a direction of (1,0,0) and a distance of 2.5 give (2.5,0,0). The
            // result is a true distance only if rayDirN has unit length.
            Point3d pickPoint = Util3D.add(rayBegin, Util3D.scale(rayDirN, pick.v2));
            isects.addFace(pick.v1.getAgent(), pickPoint, -1, null, () -> GeomConstants.VEC3D_ZPOS,
                    IPrimElements.NONE, IPrimProps.DEF);
        }
    }
    
    private Pair<AgentDisplay,Double> pickAgent(Point3d origin, Vector3d dir, double length) {
        // The reply is read as one object followed by a double, which is the distance along the
        // ray.
        Pair<AAgentDisplay,Double> result = exec(Methods.pickAgent,
                m -> new Pair<>((AAgentDisplay)m.read(), m.readDouble()), origin, dir,
                length, d_getCamera.get());
        // Returns null when the object read is null or some other AAgentDisplay subtype, so
        // callers see only AgentDisplay hits.
        if (!(result.v1 instanceof AgentDisplay)) return null;
        return new Pair<>((AgentDisplay)result.v1, result.v2);
    }
    
    // Supplier for getting the active camera
    private Supplier<Camera> d_getCamera;
    
    
    // box picking:
    private List<AgentDisplay> pickAgents(ConvexHull box) {
        // The write buffer stays locked for the whole native call; finally releases it even if
        // packing or conversion throws.
        Native.manager.lockWriteBuffer();
        try {
            // Each plane takes four doubles (x, y, z, w), so a six-plane hull gives a 24-element
            // array.
            double[] coords = new double[4*box.getPlanes().length];
            int ix = 0;
            for (Plane3d plane : box.getPlanes()) {
                coords[ix++] = plane.x;
                coords[ix++] = plane.y;
                coords[ix++] = plane.z;
                coords[ix++] = plane.w;
            }
            NativeArrayInfo result = pickAgentsBox(getKey(), d_getCamera.get().getKey(),
                    coords);
            List<Object> objs = result.toList(Native.manager);
            // Discards any returned object that is not an AgentDisplay.
            return objs.stream().filter(o -> o instanceof AgentDisplay)
                .map(o -> (AgentDisplay)o).collect(Collectors.toList());
        } finally {
            Native.manager.unlockWriteBuffer();
        }
    }
    private native NativeArrayInfo pickAgentsBox(int key, int camKey, double[] planes);
    
    public void setSectionBox(SectionBox section) {
        if (section == null) {
            // A plane count of 0 with no array clears the section box.
            exec(Methods.setSectionBox, 0);
        } else {
            AABox bounds = section.get(SectionBox.BOUNDS);
            Point3d m = bounds.getMin();
            Point3d M = bounds.getMax();
            // Six planes of four doubles each, filled in order by addPlane.
            double[] planeVals = new double[6*4];
            MutableInt voffset = new MutableInt(0);
            // A captured local must be effectively final, so the write position is kept in a
            // MutableInt that every call advances by four.
            QuadConsumer<Double, Double, Double, Double> addPlane = (nx, ny, nz, d) -> {
                planeVals[voffset.val++] = nx;
                planeVals[voffset.val++] = ny;
                planeVals[voffset.val++] = nz;
                planeVals[voffset.val++] = d;
            };
            // Normals point outward. For min x = 2 the plane is (-1,0,0,2): a point with x = 3
            // gives -3+2 = -1 and one with x = 1 gives +1, so points inside the box evaluate to
            // zero or less on every plane.
            addPlane.accept(-1d, 0d, 0d, m.x); // left
            addPlane.accept(1d, 0d, 0d, -M.x); // right
            addPlane.accept(0d, -1d, 0d, m.y); // bottom
            addPlane.accept(0d, 1d, 0d, -M.y); // top
            addPlane.accept(0d, 0d, -1d, m.z); // near
            addPlane.accept(0d, 0d, 1d, -M.z); // far
            // The plane count is sent ahead of the 24 values.
            exec(Methods.setSectionBox, 6, planeVals);
        }
    }
}
