/*
 * Exposes a deprecated view object's camera as a CameraRecord and, through default methods, as a
 * single point geometry. Reading the geometry gives the camera location. Writing it moves the
 * camera while keeping its view direction.
 */
package merlin.legacy.v0178.data.camera;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

@Deprecated
public interface IViewObj extends IMutableGeomSrc {
    CameraRecord getCameraState();

    void setCameraState(CameraRecord cs);

    @Override
    default void setGeom(IGeomNode geom) {
        // moves the camera to the point, keeping its view direction
        IGeom g = geom.flatten().getLocalGeom();
        // Geometry that does not flatten to a single Point is ignored.
        if (!(g instanceof Point)) {
            return;
        }
        Point p = (Point) g;
        CameraRecord cr = getCameraState();
        // An unchanged location returns early, so setCameraState is not called.
        if (p.loc.equals(cr.loc)) {
            return;
        }
        // Shifts the reference point by the same offset as the location. For example, loc (0,0,0)
        // and ref (1,0,0) moved to (5,5,0) give ref (6,5,0). Up, zoom, clipping and frustum are
        // copied unchanged.
        Vector3d oldRefDir = Util3D.vector(cr.loc, cr.ref);
        Point3d newRef = Util3D.add(p.loc, oldRefDir);
        cr = new CameraRecord(p.loc, newRef, cr.up, cr.zoom, cr.zoomLoc, cr.near, cr.far, cr.frustum);
        setCameraState(cr);
    }

    @Override
    default IGeomNode getGeom() {
        return GeomNodeUtil.newNode(new Point(getCameraState().loc));
    }
}
