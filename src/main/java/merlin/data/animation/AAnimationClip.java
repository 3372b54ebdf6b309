package merlin.data.animation;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import merlin.Intl;
import merlin.data.property.DisplayProps;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A clip of an animation: the animation file it plays and its id, held as property values.
 * Clips are immutable: changes are made on a copy of the values and a new clip.
 */
public abstract class AAnimationClip implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The path of the clip's animation file; it shows as the file's name. */
	public static final DisplayProp<String> FILE = DisplayProps.build("AAnimationClip.FILE", "", Intl.intl("File"), Intl.intl("The animation file of the clip."))
		.attrFormatValue(path -> path == null || path.isEmpty() ? "" : new File(path).getName())
		.attrToProp();

	public static final TypedProp<UUID> ID = TypedProps.build("AAnimationClip.ID", UUID.class, new UUID(0, 0)).attrToProp();

	private final PropertySet d_values = new PropertySet();

	protected AAnimationClip(IPropertySet values)
	{
		if (values instanceof PropertySet set) d_values.getMap().putAll(set.getMap());
	}

	/**
	 * A copy of the clip's values.
	 */
	public PropertySet getValues()
	{
		PropertySet copy = new PropertySet();
		copy.getMap().putAll(d_values.getMap());
		return copy;
	}

	public String getPath()
	{
		return d_values.get(FILE);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && ((AAnimationClip)obj).d_values.getMap().equals(d_values.getMap());
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode() * 31 + d_values.getMap().hashCode();
	}
}
