package merlin.data;

/**
 * An object with a name that may be renamed.
 */
public interface INamed
{
	String getName();

	void setName(String name);

	default boolean isSetNameSupported()
	{
		return true;
	}
}
