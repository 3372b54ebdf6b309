/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng;

import java.io.ObjectStreamClass;

/**
 * The library's part in reading stored models: the class names and objects of the library's own
 * earlier stored forms. This replacement has a single stored form for every file version, so it
 * maps no names and replaces no objects.
 */
public class TeciIO
{
	/** @param fileVersion the version of the file being read */
	public TeciIO(int fileVersion)
	{
	}

	/** The class reading a stored library class of an earlier form, or null to read it as it is. */
	public Class<?> resolveClass(ObjectStreamClass osc)
	{
		return null;
	}

	/** The object that replaces a read library object of an earlier form (itself here). */
	public Object resolveObject(Object obj)
	{
		return obj;
	}
}
