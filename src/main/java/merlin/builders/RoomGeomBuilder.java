/*
 * Turns a drawn planar face into room geometry and either adds it as a new room or subtracts its
 * area from existing rooms. build flattens the face boundary to straight segments and builds a
 * Model whose edges are all tagged as group 1. Under a read lock it then names a new EgressRoom
 * and, for subtraction, finds occupants standing in the area and asks the user whether to delete
 * them. Under a write lock it performs one undo group: restore selection, delete the confirmed
 * occupants, add or subtract, then clean up the collected rooms.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Delete;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IResponder;
import thunderheadeng.util.theUtil;

public class RoomGeomBuilder implements PlanarGeomBuilder.IGeomBuilder {

    // ----------------------------------------------------------------------
    /*-----------------*\
    |*    Constants    *|
    \*-----------------*/

    public enum BooleanOp {

        /**
         * ADD also subtracts the new area from existing rooms before adding it; SUBTRACT only
         * removes area.
         */
        ADD,
        SUBTRACT,;
    }

    // ----------------------------------------------------------------------
    /*------------------------------*\
    |*    Construction / Members    *|
    \*------------------------------*/

    private final IResponder<String> d_responder;
    private final BooleanOp d_bo;

    // ----------------------------------------------------------------------
    /*------------------*\
    |*    Constructor   *|
    \*------------------*/

    public RoomGeomBuilder(BooleanOp op, IResponder<String> responder) {
        d_bo = op;
        d_responder = responder;
    }

    // ----------------------------------------------------------------------
    /*----------------*\
    |*    Methods     *|
    \*----------------*/

    @Override
    public void build(MerlinData md, PlanarGeomBuilder builder, IGeom shape) {
        IResponder<String> responder = d_responder;
        BooleanOp op = d_bo;
        INameGenerator nameGenerator = md.roomNameGen;

        // Shapes that are not planar faces are ignored without a message.
        if (!(shape instanceof IPlanarFace face)) {
            return;
        }

        List<ICurve> boundary = new ArrayList<>();
        face.getBoundary(boundary);

        // Odd hack: we'll use zero bulge factor to ensure output
        // is composed of LineSeg instances (linear boundary).
        List<LineSeg> bsegs = GeomUtil.getLineSegs(0, boundary);

        // Lifts each 2D boundary segment to a 3D parametric segment for the model.
        Collection<IParametric3D> boundaryParms = theUtil.map(bsegs, ls -> new LineSeg3D(ls.p1, ls.p2));

        Model model = new Model();
        merlin.geom.GeomUtil.addFaceToModel(model, 0, face.getPlane(true), boundaryParms);

        // Every edge gets group id 1, sharing the same array instance.
        int[] boundaryid = {1};
        for (Edge edge : model.getEdges()) {
            edge.groups = boundaryid;
        }

        // Prepare for adding a new model room
        final EgressRoom geom;
        // Stays empty unless a subtraction finds occupants and the user confirms.
        List<EgressAgent> agentsToDelete = Collections.emptyList();

        // Read Lock
        try (MerlinData.ReadLock reader = md.lockRead()) {

            String name = nameGenerator.getCurrentName();
            // The name is consumed before any confirmation, so a cancelled subtraction still
            // advances the generator.
            nameGenerator.nextName();
            geom = new EgressRoom(name, model);

            if (op == BooleanOp.SUBTRACT) {
                // A bounding-box query with a 1e-6 tolerance narrows the candidates; isWalkable
                // below then checks each occupant's point exactly.
                ITest<AABox> test = (ITest) new AABoxTest(geom.getBounds(), 1e-6);
                List<EgressAgent> agents = new ArrayList<>();
                IResult<IDisplayableGeomSrc> result = new CollResult(agents,
                        EgressAgent.class);
                md.agentOverlapDetector.getLocator().find(test, result, 3);
                if (!agents.isEmpty()) {
                    List<EgressAgent> potInvalidAgents = new ArrayList<>();
                    for (EgressAgent agent : agents) {
                        Point3d loc = agent.getLocPoint();
                        // Only occupants whose location is walkable in the new area count as
                        // inside it.
                        if (geom.isWalkable(loc)) {
                            potInvalidAgents.add(agent);
                        }
                    }
                    if (!potInvalidAgents.isEmpty()) {
                        String desc = Intl.intl("Subtraction area contains occupants");
                        String message = String.format(Intl.intl("The area to be removed contains %d occupant(s).  Area you sure you\n"
                                + "want to remove the area and the occupants within?"),
                                potInvalidAgents.size());
                        String[] responses = {Intl.intl("Yes"), Intl.intl("No")};
                        // The dialog runs through md.ui with "No" as the default. Any answer other
                        // than "Yes" returns before anything is changed.
                        String response = md.ui(() -> responder.getResponse(desc, message, responses[1], responses));
                        if (!responses[0].equals(response)) {
                            return;
                        }
                    }
                    agentsToDelete = potInvalidAgents;
                }
            }
        }

        final List<EgressAgent> delAgents = agentsToDelete;

        // Write Lock
        try (MerlinData.WriteLock lock = md.lockWrite()) {

            String actionName = (op == BooleanOp.ADD ? Intl.intl("New Room") : Intl.intl("Subtract Area"));
            Undo.begin(actionName);
            // The selection-restore entry comes first, so undo brings back the selection from
            // before the operation.
            Undo.insertUndoEntry_restoreSelection(md);

            if (!delAgents.isEmpty()) {
                // Occupants are deleted within the same undo group, before the geometry changes.
                Delete.taskRemoveAll(md, delAgents);
            }

            List<EgressRoom> toClean = new ArrayList<>();
            switch (op) {
                case ADD:
                    addArea(md, geom, toClean::add);
                    break;
                case SUBTRACT:
                    subArea(md, geom, toClean::add);
                    break;
            }
            // Cleans up every room gathered by the consumer during the add or subtract.
            EgressRoom.cleanup(md, toClean);

            Undo.end(md);
        }
    }

    private void addArea(MerlinData md, EgressRoom room, Consumer<? super EgressRoom> toClean) {
        // The new room is queued for cleanup as well.
        toClean.accept(room);
        // Subtracts the new footprint from existing rooms before the new room is added to the
        // model.
        subArea(md, room, toClean);
        room.setColor(theUtil.newRandomColor());
        NewCompUtil.addEgressComp(md, room);
    }

    private void subArea(MerlinData md, EgressRoom room, Consumer<? super EgressRoom> toClean) {
        // Rooms reported through toClean are collected for cleanup by the caller.
        SubtractAction.subtract(MerlinApp.getApp(), md, 0, toClean, room);
    }
}
