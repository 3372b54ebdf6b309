package merlin.mv;

/**
 * The snaps the model view offers besides the model's own geometry.
 */
public class Snappers
{
	/**
	 * The grid of the working plane (a horizontal plane at the active floor's height); the picking
	 * tells it apart from the model's geometry (it occludes only in a perspective view).
	 */
	public static class GridSnapper
	{
	}
}
