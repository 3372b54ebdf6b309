/*
 * Overrides one geometry's ENABLED property in a Fire scenario, edits it while Fire is active,
 * then switches scenarios to see which value each one shows. setOverrides registers the override
 * before Fire is made active and the edit is made.
 */
package merlin.data.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

/** An edit made while a scenario that overrides the property is active stays in that scenario. */
class ScenarioOverrideTest
{
	@Test
	void overriddenEditBelongsToItsScenario()
	{
		MerlinData md = new MerlinData(false);
		ImportedGeom geom = new ImportedGeom("wall");
		md.sceneGeom.add(geom);
		Scenario fire = new Scenario("Fire");
		md.scenarios.add(fire);
		md.scenarios.setOverrides(md, geom, Map.of(fire, List.of(MerlinData.ENABLED)));

		md.scenarios.setActive(fire);
		geom.set(MerlinData.ENABLED, false);
		assertTrue(fire.isOverridden(geom, MerlinData.ENABLED));

		// In the default scenario the value is still the original true.
		md.scenarios.setActive(md.scenarios.getDefault());
		assertEquals(true, geom.get(MerlinData.ENABLED));
		md.scenarios.setActive(fire);
		assertEquals(false, geom.get(MerlinData.ENABLED));
	}
}
