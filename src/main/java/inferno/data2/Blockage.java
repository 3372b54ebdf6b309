package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Color4f;

/**
 * An obstacle on the navigation mesh: the triangles it covers take its speed modifier while it
 * is in place (a factor of 0 blocks them).
 */
public class Blockage implements Serializable {
	private static final long serialVersionUID = 1L;

	/** How the results show the obstacle (same order as the model's display types). */
	public static enum DisplayType { NONE, SIMPLE, CAD_GEOM }

	public final int id;
	public final String name;
	public final long resultsId;
	public final int[] triIds;
	public final DisplayType displayType;
	public final Material material;
	public final Color4f color;
	public final long cadGeomId;
	public final boolean preventOccPlacement;
	private SpeedModifier d_speedModifier = SpeedModifier.IDENTITY;
	private boolean d_active;

	public Blockage(int id, String name, long resultsId, int[] triIds, DisplayType displayType, Material material, Color4f color,
			long cadGeomId, boolean preventOccPlacement) {
		this.id = id;
		this.name = name;
		this.resultsId = resultsId;
		this.triIds = triIds;
		this.displayType = displayType;
		this.material = material;
		this.color = color;
		this.cadGeomId = cadGeomId;
		this.preventOccPlacement = preventOccPlacement;
	}

	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}

	public void setSpeedModifier(SpeedModifier m) {
		d_speedModifier = m;
	}

	public boolean isActive() {
		return d_active;
	}

	public void setActive(boolean active) {
		d_active = active;
	}
}
