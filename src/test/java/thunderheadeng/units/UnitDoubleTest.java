/*
 * Checks UnitDouble conversion, formatting, arithmetic and comparison between SI and English
 * units.
 */
package thunderheadeng.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.measure.converter.ConversionException;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

class UnitDoubleTest {

	@Test
	void convertsBetweenSiAndEnglishUnits() {
		UnitDouble height = new UnitDouble(10.0, NonSI.FOOT);
		// 10 ft × 0.3048 m/ft = 3.048 m.
		assertEquals(3.048, height.getValue(SI.METER), 1e-12);

		Unit feetPerMinute = NonSI.FOOT.divide(NonSI.MINUTE);
		UnitDouble speed = new UnitDouble(1.0, SI.METER.divide(SI.SECOND)).convert(feetPerMinute);
		// 1 m/s is 60 / 0.3048 ≈ 196.8504 ft/min, and toString prints it to two decimals followed
		// by the unit's symbol.
		assertEquals(196.8504, speed.getValueNoUnit(), 1e-4);
		assertEquals("196.85 ft/min", speed.toString());

		// arithmetic and comparison convert the other operand: 10 ft + 6 in = 10.5 ft = 3.2004 m
		UnitDouble sum = height.add(new UnitDouble(6.0, NonSI.INCH));
		assertEquals(10.5, sum.getValue(NonSI.FOOT), 1e-12);
		assertTrue(sum.compareTo(new UnitDouble(3.2, SI.METER)) > 0);
		// A length cannot be converted to a time, so this throws ConversionException.
		assertThrows(ConversionException.class, () -> height.getValue(SI.SECOND));
	}
}
