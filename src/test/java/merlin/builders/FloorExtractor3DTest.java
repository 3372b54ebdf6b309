package merlin.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitPoint3D;

/** The walkable face under the pick point becomes a room, less what stands on it below head height. */
class FloorExtractor3DTest
{
	private static Quad flat(double x0, double y0, double x1, double y1, double z)
	{
		return new Quad(new Point3d(x0, y0, z), new Point3d(x1, y0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z));
	}

	@Test
	void floorFaceBecomesRoomLessObstruction()
	{
		MerlinData md = new MerlinData(false, true);
		ImportedGeom ig = new ImportedGeom("Slab");
		IGeom slab = flat(0, 0, 10, 10, 0), table = flat(2, 2, 3, 3, 0.8), ceiling = flat(0, 0, 10, 10, 3);
		ig.setGeom(GeomNodeUtil.newNode(GeomUtil.group(List.of(slab, table, ceiling))));
		md.sceneGeom.add(ig);

		FloorExtractor3D fe = new FloorExtractor3D(md);
		fe.setPickPoint(new UnitPoint3D(5, 5, 0, SI.METER), ig);
		List<EgressRoom> rooms = fe.extract(md);
		assertEquals(1, rooms.size());
		assertEquals(99.0, rooms.get(0).getArea().getValue(SI.METER.pow(2)), 1e-6);
		assertEquals(List.copyOf(rooms), List.copyOf(md.floors.flatten(EgressRoom.class)));
	}
}
