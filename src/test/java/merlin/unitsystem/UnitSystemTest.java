package merlin.unitsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;

/** Values stored in SI show in the English system's units, persons included. */
class UnitSystemTest
{
	@Test
	void englishDisplayOfSIValues()
	{
		assertEquals(196.85, SIUS.newud(1.0, 5).getValue(EnglishUS.unit(5)), 0.01);
		assertEquals(0.18581, SIUS.newud(2.0, 3).getValue(EnglishUS.unit(3)), 1e-5);
		assertEquals(24.0 / 60 / 0.3048, new UnitDouble(24.0, EnglishUS.unit(12)).getValue(SIUS.unit(12)), 1e-9);
		// a stored speed shows in the speed unit of the current (SI) system
		assertEquals(SIUS.unit(5), MerlinUtil.getDisplayUnitSupplier().apply(SIUS.unit(5)));
	}
}
