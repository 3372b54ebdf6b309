/*
 * Extends display properties with per-object styling for the egress model: face and edge primitive
 * properties chosen by object and egress type, text color, and curve and face error limits. It
 * also supplies option values for corridor, door and blockage drawing.
 */
package merlin.geom;

import java.awt.Color;
import java.util.EnumSet;

import merlin.data.IMerlinObj;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;

public interface IMerlinDispProps extends IDisplayProps {

    IPrimProps getFaceProps(IMerlinObj obj, EgressType type, IMaterial mat, Color color, float opacity);
    IPrimProps getEdgeProps(IMerlinObj obj, EgressType type, Color color, float lineWidth);
    Color getTextColor(IMerlinObj obj);
    double getCurveError();
    double getFaceError();
    int getCorridorDrawOptions();
    int getDoorDrawOptions();
    EnumSet<BlockageOptions> getBlockageOptions();

	enum EgressType {
		BOUNDARY,
		ROOM,
		CORRIDOR,
		THIN_DOOR,
		THICK_DOOR,
		EXIT_DOOR,
		BLOCKAGE,
		BLOCKAGE_SEARCH,
		QUEUE_PATH,
		QUEUE_SERV,
		OCC_TARGET
	}

	enum BlockageOptions {
		SHOW_CAD_SEARCH,
	}

	/**
	 * The option constants are single bits, so they combine with bitwise OR; for example,
	 * CDO_EDGES | CDO_DIR_ARROW = 3.
	 */
	int CDO_EDGES = 1;
	int CDO_DIR_ARROW = 2;
	int DDO_ONEWAY = 1;
}
