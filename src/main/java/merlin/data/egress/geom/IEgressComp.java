package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProps;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.framework.property.DisplayProp;

/**
 * A component of the building that occupants move through: a room, a connector between rooms
 * (door, ramp or stair end) or a ramp or stair. Each becomes a node of the simulation.
 */
public interface IEgressComp extends IEgressObj
{
	/** The built-in occupant tags of the component (e.g. the refuge tag), as names. */
	public static final DisplayProp<Set<String>> PREDEFINED_OCC_TAGS = DisplayProps.<Set<String>>buildGeneric("IEgressComp.PREDEFINED_OCC_TAGS",
			Set.class, DisplayProps.emptySet(String.class), Intl.intl("Predefined Occupant Tags"), "")
			.attrFormatValue(tags -> StringTagsUtil.format(tags))
			.attrToProp();

	/** The user's tags given to occupants in the component. */
	public static final DisplayProp<Set<Tag>> CUSTOM_OCC_TAGS = DisplayProps.<Set<Tag>>buildGeneric("IEgressComp.CUSTOM_OCC_TAGS",
			Set.class, DisplayProps.emptySet(Tag.class), Intl.intl("Occupant Tags"),
			Intl.intl("Tags given to occupants while they are in the component."))
			.attrFormatValue(tags -> StringTagsUtil.format(TagsUtil.tagsAsStrings(tags)))
			.attrToProp();

	/** Adds the connectors this component is or holds. */
	void getConnectors(Collection<? super IEgressConnector> connectors);

	/** Adds the geometry the simulator's navigation mesh is built from. */
	void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops);

	boolean isEnabled();

	/** The color, or null for the default color of the component's type. */
	Color getColor();

	void setColor(Color color);

	void setOpacity(float opacity);

	Set<String> getPredefinedOccTags();

	void setPredefinedOccTags(Set<String> tags);

	Set<Tag> getCustomOccTags();

	void setCustomOccTags(Set<Tag> tags);

	/** All tag names given to occupants in the component: the predefined ones, then the custom ones. */
	default Set<String> getOccTags()
	{
		Set<String> tags = new LinkedHashSet<>(getPredefinedOccTags());
		for (Tag tag : getCustomOccTags())
			tags.add(tag.getName());
		return tags;
	}
}
