/*
 * Writes per-frame door usage to a JSON output and, at the end, regroups it by door. The
 * constructor builds and sorts the door list and the usage snapshots once: a non-exit door gets a
 * snapshot per travel direction plus a combined one, and an exit door gets a single one. Each
 * writeFrame records time, exited and remaining counts and every snapshot's usage. It adds width
 * data once per door and occupant counts for queueing doors. consolidate reads the stored frames
 * back and pivots them into door, then field, then time.
 */
package inferno.sim.output.json;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.DoorUsageSnapshot;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.output.DoorUsageWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class DoorUsageWriterJson extends AJsonInfoWriter {
    /**
     * Always enabled.
     */
    public static boolean isWriterEnabled(KB kb) {
        return true;
    }

    private final List<DoorUsageSnapshot> d_sortedSnapshots;
    private final List<ANode> d_sortedNodes;

    public DoorUsageWriterJson(KB kb) {
        super(kb, true);
        List<ANode> nodes = new ArrayList<>(kb.getDoorNodes());
        Collections.sort(nodes, new Comparator<ANode>() {
            @Override
            public int compare(ANode o1, ANode o2) {
                return o1.annotatedName.compareToIgnoreCase(o2.annotatedName);
            }
        });
        d_sortedNodes = nodes;
        // Two per door is only a starting capacity: non-exit doors add three snapshots and exits
        // add one, and trimToSize drops any slack afterwards.
        ArrayList<DoorUsageSnapshot> snapshots = new ArrayList<>(kb.getDoorNodes().size() * 2);
        for (ANode node : kb.getDoorNodes()) {
            getSnapshots(node, snapshots);
        }
        snapshots.trimToSize();
        // A door's bare name is a prefix of its direction snapshots' names, so sorting puts that
        // entry first, and it receives the once-per-door width data in writeFrame.
        Collections.sort(snapshots, new Comparator<DoorUsageSnapshot>() {
            @Override
            public int compare(DoorUsageSnapshot o1, DoorUsageSnapshot o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });
        d_sortedSnapshots = snapshots;
    }

    @Override
    public void open(double t, Param params) throws IOException {
        getWriter().open(t, new File(params.out_doors_json));
    }

    @Override
    public void writeFrame(double t) {
        LinkedHashMap<String, Object> doorFrame = new LinkedHashMap<>();
        // Remaining is every agent ever created minus the exits summed over all doors, e.g. 100
        // agents and 40 exits give 60.
        int exitCount = 0;
        for (ANode n : d_sortedNodes) {
            exitCount += n.getExitedVia();
        }
        doorFrame.put(Keys.TIME.get(), t);
        doorFrame.put(Keys.EXITED.get(), exitCount);
        doorFrame.put(Keys.REMAINING.get(), getKb().getAllAgentsEver().size() - exitCount);
        // Holds doors already given width and boundary, so a non-exit door writes them once per
        // frame, not once per snapshot.
        Set<ANode> metaPrinted = new HashSet<>();
        LinkedHashMap<String, Object> doorUsage;
        for (DoorUsageSnapshot us : d_sortedSnapshots) {
            doorUsage = new  LinkedHashMap<>();
            int usage = us.updateUsage();
            doorUsage.put(Keys.USAGE.get(), usage);
            if (!metaPrinted.contains(us.node)) {
                double fullWidth = us.node.getDoorGeom().length;
                // Boundary is the door's geometric length less the queue's effective width, e.g.
                // 1.2 minus 0.9 gives 0.3.
                double totalBoundary = fullWidth - us.node.doorQueue.getEffWidth();
                doorUsage.put(Keys.WIDTH.get(), fullWidth);
                doorUsage.put(Keys.BOUNDARY.get(), totalBoundary);
                metaPrinted.add(us.node);
            }
            theUtil.mapPutSubObject(doorFrame, Keys.DOORS.get(), us.name, doorUsage);            
        }
        // Queueing counts are keyed by the bare annotated name, so they join the entry the
        // snapshot loop made for that name, or start a new one.
        if (getKb().hasQueueingDoors()) {
            for (ANode n : d_sortedNodes) {
                LinkedHashMap<String, Object> doors = (LinkedHashMap<String, Object>)doorFrame.get(Keys.DOORS.get());
                doorUsage = doors.containsKey(n.annotatedName) ? (LinkedHashMap)doors.get(n.annotatedName) : new LinkedHashMap<>();
                if(getKb().isQueueingDoor(n)) {
                    doorUsage.put(Keys.QUEUING_DOOR_USAGE.get(), n.getNumOccupants());
                    theUtil.mapPutSubObject(doorFrame, Keys.DOORS.get(), n.annotatedName, doorUsage);
                }
            }
        }        
        getWriter().add(doorFrame);
    }

    @Override
    public void consolidate() {
        // Result maps each door name to field to time; the exited and remaining series sit beside
        // the doors as top-level keys mapping time to value.
        LinkedHashMap<String, Map<String, Double>> finalData = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> tempData = getWriter().readTempJsonData();
        for (Map<String, Object> obj : tempData) {
            String time = String.valueOf(obj.get(Keys.TIME.get()));
            theUtil.mapPutSubObject(finalData, Keys.EXITED.get(), time, obj.get(Keys.EXITED.get()));
            theUtil.mapPutSubObject(finalData, Keys.REMAINING.get(), time, obj.get(Keys.REMAINING.get()));
            Map<String, Map<String, Double>> doors = (Map) obj.get(Keys.DOORS.get());
            for(Map.Entry<String, Map<String, Double>> entry : doors.entrySet()) {
                String door = entry.getKey();
                Map<String, Double> doorData = entry.getValue();
                // Reusing the door's map from earlier frames lets each field's time series grow
                // frame by frame.
                Map<String, Double> sortedDoorData = finalData.containsKey(door) ? finalData.get(door) : new LinkedHashMap<>();     
                for (Map.Entry<String, Double> doorDataEntry : doorData.entrySet()) {
                    String key = doorDataEntry.getKey();
                    Double value = doorDataEntry.getValue();
                    theUtil.mapPutSubObject(sortedDoorData, key, time, value);
                }
                finalData.put(door, sortedDoorData);
            }
        }
        getWriter().add(finalData);
    }

    /**
     * Appends one door's snapshots. A node without a door queue, or whose queue node has no door
     * edges, adds none. A non-exit door adds a positive and a negative snapshot, each named by the
     * door plus its axis label, and a combined one with no direction; an exit door adds one under
     * its bare name with the queue's exit direction.
     */
    public static void getSnapshots(ANode node, List<DoorUsageSnapshot> snapshots) {
        DoorQueue dq = node.doorQueue;
        if (dq == null || dq.getNode().getDoorEdges().isEmpty()) {
            return;
        }
        if (!dq.isExitDoor()) {
            assert dq.getR1() != null && dq.getR2() != null;
            Vector3d normal = getAvgPosNormalDir(node);
            // Labels for the two sides come from the same normal, once reversed; a normal of
            // (1,0,0) gives XP's string to the positive side and XN's to the negative.
            String pLbl = getLabel(normal);
            normal.negate();
            String nLbl = getLabel(normal);
            String pName = String.format("%s %s", node.annotatedName, pLbl);
            String nName = String.format("%s %s", node.annotatedName, nLbl);
            String tName = node.annotatedName;
            snapshots.add(new DoorUsageSnapshot(node, pName, DoorDir.POSITIVE, pLbl));
            snapshots.add(new DoorUsageSnapshot(node, nName, DoorDir.NEGATIVE, nLbl));            
            snapshots.add(new DoorUsageSnapshot(node, tName, null, ""));
        }
        else {
            DoorDir dir = dq.getExitDir();            
            snapshots.add(new DoorUsageSnapshot(node, node.annotatedName, dir, ""));
        }
    }
    
    /**
     * Returns a unit horizontal normal pointing to the door's positive side, or the zero vector
     * when there are no edges. Each edge adds its normal, the Z axis crossed with its direction,
     * weighted by its length; zero-length edges and vanishing normals are skipped.
     */
    private static Vector3d getAvgPosNormalDir(ANode door) {
        if(door.getDoorEdges().isEmpty()) {
            return new Vector3d();
        }
        Vector3d result = new Vector3d();
        for (WingedEdge edge : door.getDoorEdges()) {
            Vector3d dir = Util3D.vector(edge.v1().p, edge.v2().p);
            double len = Util3D.safeNormalize(dir, 0);
            if (len == 0) {
                continue;
            }
            Vector3d normal = Util3D.cross(GeomConstants.VEC3D_ZPOS, dir);
            if (Util3D.safeNormalize(normal, 0) == 0) {
                continue;
            }
            normal.scale(len); // scaling to length rather than using edge vecs
                               // because that would undo normalising when
                               // taking the sum
            result.add(normal);
        }
        // normalise the result
        Util3D.safeNormalize(result, 0);
        // Arbitrarily pick the middle of edges to ensure a consistent side
        WingedEdge medge = door.getDoorEdges().get(door.getDoorEdges().size() / 2);
        assert medge.t1 != null && medge.t2 != null;
        // The sum is flipped unless DoorDir.get reports the middle edge's t1 as positive; with
        // four edges, the edge at index 2 decides.
        if (DoorDir.get(door, medge.t1) != DoorDir.POSITIVE) {
            result.negate();
        }
        return result;
    }

    /**
     * Picks one of four axis labels from the normalised horizontal direction: it tests x at or
     * above 0.5, then x below -0.5, then y at or above 0.5, and otherwise takes the last. A
     * diagonal (0.707, 0.707) gets XP because x is tested first.
     */
    private static String getLabel(Vector3d dir) {
        // presumes dir is 2D horizontal
        Vector2d vec = new Vector2d(dir.x, dir.y);
        vec.normalize();
        if (vec.x >= 0.5) {
            return DoorUsageWriter.Header.XP.desc.fileStr;
        } else if (vec.x < -0.5) {
            return DoorUsageWriter.Header.XN.desc.fileStr;
        } else if (vec.y >= 0.5) {
            return DoorUsageWriter.Header.YP.desc.fileStr;
        } else {
            return DoorUsageWriter.Header.YN.desc.fileStr;
        }
    }
    
    /**
     * JSON key names for door frames; get and toString both return the stored text.
     */
    private enum Keys implements Supplier<String> {
        BOUNDARY("boundary"),
        DOORS("doors"),
        EXITED("exited"),
        QUEUING_DOOR_USAGE("queueingDoorUsage"),
        REMAINING("remaining"),
        TIME("time"),
        USAGE("usage"),
        WIDTH("width");

        private final String d_val;

        private Keys(String val) {
            this.d_val = val;
        }

        @Override
        public String toString() {
            return d_val.toString();
        }

        @Override
        public String get() {
            return d_val;
        }
    }
}
