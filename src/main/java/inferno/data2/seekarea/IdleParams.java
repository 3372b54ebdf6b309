package inferno.data2.seekarea;

import java.io.Serializable;

/** How close an occupant must come to a spot to stand at it. */
public class IdleParams implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final IdleParams DEFAULT = new IdleParams(0.25);

	public final double arriveRadius;

	public IdleParams(double arriveRadius) {
		this.arriveRadius = arriveRadius;
	}
}
