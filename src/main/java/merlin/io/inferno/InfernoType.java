package merlin.io.inferno;

/**
 * The part a piece of simulation geometry plays in the navigation mesh: walkable floor, wall,
 * removable obstacle, or a door edge. {@code face} marks floor geometry and {@code door} door
 * geometry; a node takes its color and material from the first of its geometries of its kind.
 */
public enum InfernoType {
	OPEN(false, true),
	BOUNDARY(false, false),
	REMOVABLE(false, true),
	EXIT_DOOR(true, false),
	INTERNAL_DOOR(true, false);

	public final boolean door;
	public final boolean face;

	private InfernoType(boolean door, boolean face) {
		this.door = door;
		this.face = face;
	}
}
