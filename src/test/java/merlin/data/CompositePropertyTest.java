package merlin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import merlin.data.tag.Tag;

import thunderheadeng.util.PropValue;

/** A property over a selection or a group: the shared value, mixed when the members differ; setting it sets every member. */
class CompositePropertyTest
{
	@Test
	void selectionAndGroupShowMixedValueAndSetAll()
	{
		ImportedGeom a = new ImportedGeom("a"), b = new ImportedGeom("b");
		GeomComposite<IMerlinObj> group = new GeomComposite<>("group");
		group.addAll(List.of(a, b));
		b.set(MerlinData.ENABLED, false);

		assertTrue(CompositePropertyUtil.getValue(MerlinData.ENABLED, List.of(a, b)).isNonUniform());
		assertTrue(group.getWithDetails(MerlinData.ENABLED).isNonUniform());
		assertTrue(group.getSupportedProps(IMerlinObj.SupportMode.UNION).contains(ImportedGeom.PROP_GEOM));

		group.set(MerlinData.ENABLED, false);
		PropValue<Boolean> val = CompositePropertyUtil.getValue(MerlinData.ENABLED, List.of(a, b));
		assertEquals(false, val.get());
		assertEquals(false, group.getWithDetails(MerlinData.ENABLED).get());
		// a property none of the objects has
		assertTrue(CompositePropertyUtil.getValue(MerlinData.VISIBILITY, List.of(new Tag("t"))).isUnsupported());
	}
}
