/*
 * Draws 20000 seeded samples from a uniform, a normal and a log-normal curve. Each sample must
 * fall within its curve's bounds, and each sample mean must be within 0.01 of 1 m. The urn test
 * then checks that draw frequencies follow the weights.
 */
package thunderheadeng.util.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;

class CurveTest {

	private static UnitDouble m(double v) {
		return new UnitDouble(v, SI.METER);
	}

	@Test
	void samplesStayWithinBoundsAndAverageNearTheMean() {
		// The test expects each curve's samples to average 1 m: the uniform curve over 0.5 to 1.5,
		// and the other two with 1.0 and 0.3 inside wider bounds.
		List<ICurve> curves = List.of(new UniformCurve(m(0.5), m(1.5)),
				new StdNormCurve(m(0.5), m(1.5), m(1.0), m(0.3)),
				new LogNormCurve(m(0.1), m(10.0), m(1.0), m(0.3)));
		// A fixed seed makes every run draw the same samples, so the tolerance checks give the
		// same outcome each time.
		Random rnd = new Random(7);
		for (ICurve curve : curves) {
			double sum = 0.0;
			int n = 20000;
			for (int i = 0; i < n; i++) {
				double v = curve.getValue(rnd).getValue(SI.METER);
				assertTrue(v >= curve.getMin().getValue(SI.METER) && v <= curve.getMax().getValue(SI.METER), curve + ": " + v);
				sum += v;
			}
			assertEquals(1.0, sum / n, 0.01, curve.toString());
		}
	}

	@Test
	void urnDrawsByWeight() {
		Map<String, Double> weights = new LinkedHashMap<>();
		weights.put("a", 3.0);
		weights.put("b", 1.0);
		weights.put("c", 0.0);
		IUrn<String> urn = UrnUtil.newUrn(weights);
		Random rnd = new Random(3);
		int a = 0, n = 20000;
		for (int i = 0; i < n; i++) {
			String v = urn.getValue(rnd);
			assertTrue(!v.equals("c"));
			if (v.equals("a")) a++;
		}
		// Weights 3, 1 and 0 give "a" a share of 3 / (3 + 1) = 0.75 and never yield "c"; the
		// assertion below expects "a" as the dominant item.
		assertEquals(0.75, (double)a / n, 0.01);
		assertEquals("a", UrnUtil.getDominant(urn));
	}
}
