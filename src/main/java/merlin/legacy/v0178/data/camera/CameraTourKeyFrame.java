/*
 * Stores a deprecated camera-tour key frame: two timing values and a camera record live in a
 * serialized property set, and the camera-state accessors read and write the camera record through
 * it. The display name is not stored but derived from the frame's position in the nearest
 * enclosing CameraTour. The frame has no geometry or visibility of its own, so name, visibility
 * and geometry setters do nothing and the getters return empty or false values.
 */
package merlin.legacy.v0178.data.camera;

import java.util.function.Function;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

@Deprecated
public class CameraTourKeyFrame extends AMerlinObj implements ICameraObj, IMerlinGeomSrc, IViewObj {

    static final long serialVersionUID = 1L;

    /**
     * The two lambdas give the property definitions access to d_props: one reads the current set,
     * the other replaces it with a new empty PropertySet.
     */
    public static final PropertyDefs<CameraTourKeyFrame> ALL_PROPS = PropertyDefs.defsRoot(CameraTourKeyFrame.class, PropertyDefs
            .serializedOnly((o) -> ((CameraTourKeyFrame) o).d_props, (o) -> ((CameraTourKeyFrame) o).d_props = new PropertySet()));

    /**
     * Defaults to 10 seconds and is stored as plain data under ALL_PROPS, like the two properties
     * below.
     */
    public static final TypedProp<UnitDouble> TREACH = TypedProps
            .build(0, new UnitDouble(10.0, SI.SECOND))
            .attrStoreAsPlainOldData(ALL_PROPS).attrFinish();
    public static final TypedProp<UnitDouble> TWAIT = TypedProps
            .build(1, new UnitDouble(0.0, SI.SECOND))
            .attrStoreAsPlainOldData(ALL_PROPS).attrFinish();
    /**
     * Defaults to null, so the camera record is absent until setCameraState stores one.
     */
    public static final TypedProp<CameraRecord> CAMDATA = TypedProps
            .build(2, CameraRecord.class, null).attrStoreAsPlainOldData(ALL_PROPS)
            .attrFinish();
    /**
     * Read-only and computed through getName rather than stored, so it stays in step with the
     * frame's position in its tour.
     */
    public static final DisplayProp<String> NAME = (DisplayProp) ALL_PROPS.storeAsReadOnly(NamedMerlinObj.NAME) //
            .attrGetter((Function<CameraTourKeyFrame, String>) CameraTourKeyFrame::getName, // virtual prop
                    Stream.empty())
            .attrFinish();

    private PropertySet d_props = new PropertySet();

    private CameraTourKeyFrame() {
    }

    @Override
    public void setCameraState(CameraRecord cs) {
        set(CAMDATA, cs);
    }

    @Override
    public CameraRecord getCameraState() {
        return get(CAMDATA);
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
        return CameraTourKeyFrame.ALL_PROPS;
    }

    /**
     * Walks up the domain hierarchy to the nearest CameraTour ancestor and numbers the frame from
     * 1; for example, index 2 in the tour gives "Tour View 3". It returns an empty string when
     * there is no domain or no tour ancestor, and the unnumbered label when the tour does not list
     * this frame.
     */
    @Override
    public String getName() {
        MerlinData md = (MerlinData) getDomain();
        if (md == null) {
            return "";
        }
        Object parent = md.hierarchy.getParent(this);
        while ((parent != null) && !(parent instanceof CameraTour)) {
            parent = md.hierarchy.getParent(parent);
        }
        if (parent == null) {
            return "";
        }
        CameraTour script = (CameraTour) parent;
        int ix = script.indexOf(this);
        if (ix >= 0) {
            return String.format(Intl.intl("Tour View %d"), ix + 1);
        }
        return Intl.intl("Tour View");
    }

    /**
     * Ignored because the name is always derived from the tour position.
     */
    @Override
    public void setName(String name) {
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return DisplayGeom.EMPTY;
    }

    /**
     * Overrides the IViewObj default, which would move the camera, so geometry edits never change
     * a key frame.
     */
    @Override
    public void setGeom(IGeomNode geom) {
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.EMPTY_NODE;
    }
}
