/*
 * Offers a fixed set of occupant loads, each an enum constant holding a display name and a floor
 * area per occupant converted from square feet to square metres; the room count comes from the
 * IOccArea default method. Two instances are equal exactly when they wrap the same constant.
 */
package merlin.data.egress.agents;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * A predefined occupant load from the building codes' occupant load factors.
 */
public class PredefOccArea implements IOccArea
{
	static final long serialVersionUID = 1L;

	/** Square metres in a square foot. */
	private static final double SQ_FT = 0.09290304;

	/** The predefined loads (area per occupant). */
	public enum Token
	{
		WAITING_SPACES(Intl.intl("Waiting spaces"), 3),
		ASSEMBLY_STANDING(Intl.intl("Assembly (standing space)"), 5),
		ASSEMBLY_UNFIXED_SEATS(Intl.intl("Assembly (unconcentrated, tables and chairs)"), 15),
		BUSINESS(Intl.intl("Business areas"), 150),
		EDUCATIONAL_CLASSROOM(Intl.intl("Educational (classroom)"), 20),
		MERCANTILE(Intl.intl("Mercantile"), 60),
		RESIDENTIAL(Intl.intl("Residential"), 200),
		STORAGE(Intl.intl("Storage, stock, shipping areas"), 300);

		public final String name;
		/** Floor area per occupant. */
		public final UnitDouble area;

		private Token(String name, double sqft)
		{
			this.name = name;
			// Multiplying by SQ_FT gives square metres, e.g. BUSINESS at 150 sq ft becomes 150 ×
			// 0.09290304 = 13.935456 m² per occupant.
			this.area = SIUS.newud(sqft * SQ_FT, 2);
		}
	}

	public final Token token;

	public PredefOccArea(Token token)
	{
		this.token = token;
	}

	@Override
	public UnitDouble getArea()
	{
		return token.area;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof PredefOccArea && ((PredefOccArea) obj).token == token);
	}

	@Override
	public int hashCode()
	{
		// Hashes by the token, which matches equals comparing tokens by identity.
		return token.hashCode();
	}

	@Override
	public String toString()
	{
		return token.name;
	}
}
