package merlin.data.egress.agents;

import java.util.Objects;

/**
 * An avatar stored as a model file, named by its resource path (e.g. "md5/BMan0001/BMan0001.bea").
 */
public class ResourceAvatar implements IAvatar
{
	static final long serialVersionUID = 1L;

	/** What a model may represent. */
	public enum Type { OCCUPANT, VEHICLE }

	public final String path;

	public ResourceAvatar(String path)
	{
		this.path = path;
	}

	/** The file name without folders and extension. */
	@Override
	public String getName()
	{
		String name = path.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof ResourceAvatar && Objects.equals(((ResourceAvatar) obj).path, path));
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(path);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
