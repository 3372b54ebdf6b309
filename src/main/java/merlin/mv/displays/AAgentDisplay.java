/*
 * Mirrors one agent into a native display layer. Subclasses supply location, colors, profile,
 * seeds and display type, and writeNativeData serializes them in a fixed order that the native
 * reader has to match. Profile values are sampled with the subclass seeds, so the same seeds yield
 * the same size, orientation and animation tags. Each agent gets a simple shape (cylinder or
 * polygon) and may also get a realistic resource-backed shape. Visibility is held locally and sent
 * to native code only when it changes, while update only marks the mirror dirty.
 */
package merlin.mv.displays;

import inferno.data2.CommonAnimTags;
import inferno.sim.OccTracker;
import inferno.sim.output.OccVisWriter;

import java.io.IOException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;

import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public abstract class AAgentDisplay extends ANativelyMirrored implements IMerlinDisplay, IDisplayable {
    private static final long serialVersionUID = 2854184482722444176L;

    /**
     * Method index passed to Native.manager.execMethod to select the native visibility call.
     */
    private static final int method_setVisible = 0;

    protected abstract Point3d getLocation();
    protected abstract boolean isTestAgent();
    protected abstract Point3f getColor();
    protected abstract Point3f getGroupColor();
    protected abstract Point3f getGroupTemplateColor();
    protected abstract Point3f getBehaviorColor();
    protected abstract OccProfile getProfile();
    protected abstract long getProfileSeed();
    protected abstract long getOrientSeed();
    protected abstract AgentDisplayType getDisplayType();

    /**
     * Starts visible; it is written with each native data block and changed only through
     * setVisible.
     */
    private boolean d_visible = true;

    /**
     * Returns the abstract base class, so every subclass resolves to the same native class.
     */
    public Class<?> resolveNativeClass() {
        return AAgentDisplay.class;
    }

    /**
     * Contributes itself only for the NORMAL target; other targets receive nothing.
     */
    @Override
    public void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays) {
        switch (target) {
        case NORMAL:
            displays.accept(this);
            break;
        default:
            break;
        }
    }

    /**
     * Narrows each coordinate to float and writes the three as one array.
     */
    private static void writef(INativeStream writer, Tuple3d t) {
        writer.writeFloats(new float[] { (float) t.x, (float) t.y, (float) t.z });
    }

    /**
     * A null profile yields no avatar; otherwise the avatar is sampled with the profile seed and a
     * zero orientation seed.
     */
    private static IAvatar getHumanAvatar(OccProfile profile, long profileSeed) {
        return (profile != null)
                ? profile.toOccValue(OccProfile.PROP_OCCMODEL, profileSeed, 0L)
                : null;
    }

    /**
     * NONE yields no vehicle avatar.
     */
    private static IAvatar getVehicleAvatar(VehicleShape vehicleShape) {
        return (vehicleShape != VehicleShape.NONE)
                ? (IAvatar) vehicleShape.get(VehicleShape.PROP_MODEL)
                : null;
    }

    /**
     * Returns a shape and a flag that writeNativeData writes out and also uses to choose animation
     * tags. In realistic mode, a human with a resource avatar gives a realistic model offset by
     * the vehicle shape (flag true); otherwise a vehicle resource avatar gives a model at the
     * origin (flag false). Failing both, the shape is null and the flag is false with a vehicle
     * shape, or true for a human without one. Non-realistic mode always builds a shape: a cylinder
     * (flag true) without a vehicle shape, or a polygon prism (flag false) with one.
     */
    private static Pair<OccTracker.ITrackerShape, Boolean> getDisplayShape(OccProfile profile, long profileSeed, long orientSeed, AgentDisplayType dtype, VehicleShape vehicleShape, boolean realistic) {
        boolean human = (dtype == AgentDisplayType.HUMAN);

        if (realistic) {
            if (human) {
                // human-shaped, so try an OccProfile-based avatar...

                IAvatar havatar = getHumanAvatar(profile, profileSeed);
                if (havatar instanceof ResourceAvatar) {
                    Point3d offset = GeomConstants.PNT3D_ORIGIN;
                    if (vehicleShape != null) {
                        // the vehicle shape supplies the avatar offset
                        offset = ((UnitPoint3D) vehicleShape.get(VehicleShape.PROP_OCCAVATAR_OFFSET)).getPoint3dValue(Geometry.LENGTH_UNIT);
                    }
                    return new Pair<>(new OccTracker.RealisticShape(((ResourceAvatar) havatar).path, offset, true), true);// TODO relative path
                }
            }

            if (vehicleShape != null) {
                IAvatar vavatar = getVehicleAvatar(vehicleShape);
                if (vavatar instanceof ResourceAvatar) {
                    return new Pair<>(new OccTracker.RealisticShape(((ResourceAvatar) vavatar).path, GeomConstants.PNT3D_ORIGIN, false), false);// TODO relative path
                }

                return new Pair<>(null, false);
            }
            return new Pair<>(null, human);
        } else {
            if (vehicleShape == null) {
                UnitDouble height, diam;
                if (profile == null) {
                    // Without a profile, the cylinder has zero diameter and height.
                    diam = height = new UnitDouble(0.0, SI.METER);
                } else {
                    diam = profile.toOccValue(OccProfile.PROP_DIAMETER,
                                              profileSeed, orientSeed);
                    height = profile.toOccValue(OccProfile.PROP_HEIGHT,
                                                profileSeed, orientSeed);
                }

                Unit lu = Geometry.LENGTH_UNIT;
                // The cylinder takes a radius, so the diameter is halved; for example, a 0.5 m
                // diameter gives 0.25 in the geometry length unit.
                return new Pair<>(new OccTracker.CylShape(diam.get(lu) * 0.5, height.get(lu)), true);
            } else {
                double height = vehicleShape.get(VehicleShape.PROP_HEIGHT).get(Geometry.LENGTH_UNIT);
                return new Pair<>(new OccTracker.PolyShape(height, vehicleShape.getBodyPoints()), false);
            }
        }
    }

    /**
     * Writes the components in w, x, y, z order.
     */
    private static void writef(INativeStream writer, Quat4d q) {
        writer.writeFloat((float) q.w);
        writer.writeFloat((float) q.x);
        writer.writeFloat((float) q.y);
        writer.writeFloat((float) q.z);
    }

    /**
     * Fixed shortest-arc rotation from the writer's reference direction to the profile's
     * initial-orientation reference, computed once from those directions, the +Z vector and a 1e-9
     * tolerance.
     */
    private static final Quat4d s_occOrientToInitOrient = Util3D.shortestArc( //
            OccVisWriter.OCC_ROT_REF, //
            OccProfile.INIT_ORIENT_REF, //
            GeomConstants.VEC3D_ZPOS, //
            1.0E-9);

    /**
     * Samples with both subclass seeds; callers pass a non-null profile.
     */
    private <SampleT, DistT> SampleT sampleValue(OccProfile profile, IProfilePropDist<SampleT, DistT> prop) {
        return profile.toOccValue(prop, getProfileSeed(), getOrientSeed());
    }

    public void writeNativeData(INativeStream writer) {
        writer.writeInt(getKey());
        writer.writeBooleans(new boolean[] { d_visible });

        // sampled profile entries

        long seed = getProfileSeed();
        long orientSeed = getOrientSeed();

        writer.writeLong(seed);
        writer.writeBoolean(isTestAgent());

        AgentDisplayType dtype = getDisplayType();
        OccProfile profile = getProfile();
        // Stays null when there is no profile.
        OccProfile parentProfile = (profile != null) ? profile.getProfParent() : profile;
        // With no profile, the angle is 0, so the orientation is just the fixed reference rotation
        // followed by no rotation about Z.
        double angle = (profile != null) ? sampleValue(profile, OccProfile.PROP_INIT_ORIENT).getValue(Geometry.ANGLE_UNIT) : 0.0;
        Quat4d initOrientToWorld = Util3D.toQuat(0.0, 0.0, 1.0, angle); // Z rotation only
        Quat4d orient = Util3D.concatenate(s_occOrientToInitOrient, initOrientToWorld);

        Point3d loc = getLocation();
        writef(writer, loc);
        writef(writer, orient);

        // NONE rather than null when there is no profile.
        VehicleShape vehicleShape = (profile != null) ? profile.get(OccProfile.PROP_VEHICLE_SHAPE) : VehicleShape.NONE;

        Pair<OccTracker.ITrackerShape, Boolean> rshape = getDisplayShape(profile, seed, orientSeed, dtype, vehicleShape, true);
        Pair<OccTracker.ITrackerShape, Boolean> cshape = getDisplayShape(profile, seed, orientSeed, dtype, vehicleShape, false);

        // Holds because the non-realistic branch of getDisplayShape builds a shape in every case.
        assert cshape.v1 != null;

        // Vehicles always write false; other types write the realistic shape's flag.
        writer.writeBoolean((dtype == AgentDisplayType.VEHICLE) ? false : rshape.v2);

        try {
            OccVisWriter.writeShape(writer, cshape.v1);
        } catch (IOException e) {
            assert false;
            e.printStackTrace();
        }

        // The optional realistic shape is preceded by a presence flag so the reader knows whether
        // a second shape follows.
        writer.writeBoolean(rshape.v1 != null);
        if (rshape.v1 != null) {
            try {
                OccVisWriter.writeShape(writer, rshape.v1);
            } catch (IOException e) {
                assert false;
                e.printStackTrace();
            }
        }

        // These flags test only whether an avatar exists, not whether it is a ResourceAvatar as
        // the shape selection does.
        boolean hasRealHumanAvatar = (getHumanAvatar(profile, seed) != null);
        boolean hasRealVehicleAvatar = (getVehicleAvatar(vehicleShape) != null);
        int visFlags = OccVisWriter.getVisFlags( //
                (dtype == AgentDisplayType.HUMAN), //
                hasRealHumanAvatar, //
                hasRealVehicleAvatar);

        writer.writeInt(visFlags);

        // The base agent color is written first and also serves as the fallback for each of the
        // four colors below.
        Point3f c3f = getColor();
        writer.writeFloats(new float[] { c3f.x, c3f.y, c3f.z });

        // writes the given color, or the agent color if none
        Consumer<Point3f> writeColor = (color) -> {
            if (color != null) {
                writer.writeFloats(new float[] { color.x, color.y, color.z });
            } else {
                writer.writeFloats(new float[] { c3f.x, c3f.y, c3f.z });
            }
        };

        writeColor.accept(getGroupColor());
        writeColor.accept(getGroupTemplateColor());
        writeColor.accept(getBehaviorColor());
        writeColor.accept(parentProfile != null ? parentProfile.get(OccProfile.PROP_COLOR) : null);

        // When the realistic flag is set, non-empty vehicle animation tags win, then sampled idle
        // animations, then the default upright tags without a profile; otherwise the no-animation
        // tags are used. The count is written before the strings.
        Supplier<Set<String>> getTags = () -> {
            if (rshape.v2) {
                if (vehicleShape != VehicleShape.NONE) {
                    Set<String> vehicleAnimTags = vehicleShape.get(VehicleShape.PROP_ANIM_TAGS);
                    if (!vehicleAnimTags.isEmpty()) {
                        return vehicleAnimTags;
                    }
                }
                return (profile != null)
                        ? sampleValue(profile, OccProfile.PROP_ANIMS_IDLE)
                        : CommonAnimTags.DEFAULT_UPRIGHT.tags;
            } else {
                return CommonAnimTags.NO_ANIMATION.tags;
            }
        };

        Set<String> at = getTags.get();
        writer.writeInt(at.size());
        at.stream().forEach((s) -> writer.writeString(s));
    }

    /**
     * Selection is not supported: the assertion fails when assertions are enabled, and otherwise
     * the call does nothing.
     */
    @Override
    @Deprecated
    public void setSelected(boolean selected) {
        assert false; // selection not supported for agent
    }

    @Override
    public void setVisible(boolean visible) {
        // Only a real change updates the field and triggers the native call, so repeated calls
        // cost nothing.
        if (d_visible != visible) {
            d_visible = visible;
            Native.manager.execMethod(AAgentDisplay.class, this, method_setVisible, new Object[] { visible });
        }
    }

    @Override
    public void update() {
        // Marks the native mirror dirty instead of writing data immediately.
        markNativeDirty();
    }
}
