/*
 * Finds egress agents whose footprint, a circle or a polygon, overlaps a given footprint. It uses
 * a GeomLocator for a bounding-box search, then runs an exact shape test on each candidate. add
 * and update only record the agent in a dirty set, and the locator is refreshed at the start of
 * each detectOverlap. An agent therefore becomes findable only after a search following its add,
 * while remove takes it out of both the locator and the dirty set at once.
 */
package merlin.geom;

import common.geom.Intersect;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * Agents must be add()ed before they can be found; dirty agents are pushed into the locator before each search.
 */
public class AgentOverlapDetector
{
    private final GeomLocator d_locator;
    /**
     * Identity-based, insertion-ordered set of agents whose locator entries are stale; clearDirty
     * replaces it with a new set rather than emptying it.
     */
    private Set<EgressAgent> d_dirtyAgents;

    public AgentOverlapDetector(MerlinData data) {
        d_locator = new GeomLocator(data);
        clearDirty();
    }

    private void clearDirty() {
        d_dirtyAgents = new LinkedIdentityHashSet<>();
    }

    public GeomLocator getLocator() {
        return d_locator;
    }


    public void add(EgressAgent agent) {
        d_dirtyAgents.add(agent);
    }

    public void update(EgressAgent agent) {
        // Identical to add: both only mark the agent dirty, and repeated calls collapse into one
        // entry.
        d_dirtyAgents.add(agent);
    }

    public void remove(EgressAgent agent) {
        d_locator.remove(agent);
        // Dropping the agent from the dirty set as well keeps a later flush from putting a removed
        // agent back into the locator.
        d_dirtyAgents.remove(agent);
    }

    /**
     * Pushes every dirty agent into the locator, where update is a remove then add, and then
     * starts a fresh dirty set.
     */
    public void updateDirty() {
        if (d_dirtyAgents.isEmpty())
            return;

        for (EgressAgent agent : d_dirtyAgents) {
            updateDirtyObj(agent);
        }
        clearDirty();
    }

    private void updateDirty(Predicate<EgressAgent> toIgnore) {
        if (d_dirtyAgents.isEmpty())
            return;

        // When the predicate equals Predicates.alwaysFalse(), nothing is skipped, so the whole set
        // is flushed at once. Otherwise only agents that won't be ignored are refreshed, and
        // ignored ones stay dirty for a later search.
        if (toIgnore.equals(Predicates.alwaysFalse())) {
            updateDirty();
            return;
        }

        // limit to ones we are not going to ignore
        Iterator<EgressAgent> it = d_dirtyAgents.iterator();
        while (it.hasNext()) {
            EgressAgent agent = it.next();
            if (toIgnore.test(agent))
                continue;
            updateDirtyObj(agent);
            // Removing through the iterator avoids a concurrent modification while walking the
            // set.
            it.remove();
        }
    }

    private void updateDirtyObj(EgressAgent agent) {
        d_locator.update(agent);

    }

    private static double getRadius(EgressAgent agent) {
        // Radius is half the shoulder width in the geometry length unit; for example, a width of
        // 0.5 gives 0.25.
        return agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5;
    }

    public Collection<EgressAgent> detectOverlap(EgressAgent agent) {
        OccProfile.OccShape shape = agent.getProfile().get(OccProfile.PROP_SHAPE);
        Point3d loc = agent.getLocPoint();
        double radius = agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5;
        double angle = agent.getAngle().getValue(Geometry.ANGLE_UNIT);
        // Passes a predicate built from the agent as toIgnore, and checks attached positions.
        return detectOverlap(shape, loc, radius, angle, true, Filters.accept(agent));
    }

    public Collection<EgressAgent> detectOverlap(
            OccProfile.OccShape occShape,
            Point3d loc,
            double radius,
            double angle,
            boolean checkAttachedPositions)
 {
        // Ignores no agent, since the alwaysFalse predicate never matches.
        return detectOverlap(occShape, loc, radius, angle, checkAttachedPositions, Predicates.alwaysFalse());
    }

    public Collection<EgressAgent> detectOverlap(
            final OccProfile.OccShape shape,
            final Point3d loc,
            final double radius,
            final double angle,
            final boolean checkAttachedPositions,
            final Predicate<EgressAgent> toIgnore
    ) {
        // Must run before the search, or agents added or moved since the last search are missing
        // or stale in the locator.
        updateDirty(toIgnore);

        // First, run a bounding box search
        AABox oabb;
        Point3d[] points;
        // A cylinder is bounded by the box of a sphere of the given radius. A polygon is bounded
        // by the box around its outer points when attached positions are checked, and around its
        // body points otherwise; those points are kept for the exact test.
        if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
            // bound the search with a sphere
            SphereSearch search = new SphereSearch(loc, radius);
            oabb = search.getBounds();
            points = null;
        } else {
            assert shape.type.equals(VehicleShape.ShapeType.POLYGON);
            points = checkAttachedPositions ?
                    shape.vehicleShape.getOuterPoints(loc, angle) :
                    shape.vehicleShape.getBodyPoints(loc, angle);
            oabb = new AABox(points);
        }

        // Create the result collector
        final Set<EgressAgent> overlapping = new LinkedIdentityHashSet<>();

        // The cast relies on AABox itself implementing ITest<AABox>.
        @SuppressWarnings("unchecked")
        ITest<AABox> test = (ITest<AABox>) oabb;
        // Called for each candidate whose bounds pass the box test. It skips ignored agents and
        // picks the exact test from the four circle and polygon combinations.
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc obj, Containment ctmt) {

                assert obj instanceof EgressAgent;
                EgressAgent otherAgent = (EgressAgent) obj;

                if (toIgnore.test(otherAgent)) {
                    return;
                }

                // Perform the exact shape intersect
                OccProfile.OccShape otherShape = otherAgent.getProfile().get(OccProfile.PROP_SHAPE);
                double otherAngle = otherAgent.getAngle().getValue(Geometry.ANGLE_UNIT);

                boolean isect;
                if (otherShape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
                    if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
                        // Two cylinders are compared as spheres with a tolerance of 1e-6.
                        isect = Inter3D.sphereSphereIsect(loc, radius, otherAgent.getLocPoint(), getRadius(otherAgent), 1e-6);
                    } else {
                        assert shape.type.equals(VehicleShape.ShapeType.POLYGON);
                        isect = Intersect.circlePoly(otherAgent.getLocPoint(), getRadius(otherAgent), points);
                    }
                } else {
                    assert otherShape.type.equals(VehicleShape.ShapeType.POLYGON);
                    // The other agent's polygon uses the same choice between outer and body points
                    // as the searched shape.
                    Point3d[] otherPoints = checkAttachedPositions ?
                            otherShape.vehicleShape.getOuterPoints(otherAgent.getLocPoint(), otherAngle) :
                            otherShape.vehicleShape.getBodyPoints(otherAgent.getLocPoint(), otherAngle);

                    if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
                        isect = Intersect.circlePoly(loc, radius, otherPoints);
                    } else {
                        isect = Inter3D.testCoplanarCPolyCPoly(points, otherPoints, 1e-6);
                    }
                }

                if (isect) {
                    overlapping.add(otherAgent);
                }

            }
        };

        // Only INCLUDE_INVISIBLE is passed, so invisible agents still count, but disabled agents
        // are filtered out.
        d_locator.find(test, result, GeomLocator.INCLUDE_INVISIBLE);

        // An empty result is the shared immutable empty list; otherwise the live result set is
        // returned.
        return overlapping.isEmpty() ? Collections.emptyList() : overlapping;
    }
}
