package inferno.sim;

/** Functions of the movement model that the model editor uses too. */
public class KnownFuncs {

	/** The most occupants an area (m²) holds at the density (occupants/m²). */
	public static int maxPersons(double area, double density) {
		return (int)Math.floor(area * density + 1e-9);
	}
}
