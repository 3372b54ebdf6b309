/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.io;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The classes that read the class names stored by older file versions. An entry (version, name,
 * class) says that files written before that version store the class under that name.
 */
public class LegacyDictionary
{
	private final int d_fileVersion;
	private final Map<String, TreeMap<Integer, Class<?>>> d_entries = new HashMap<>();

	/** @param fileVersion the version of the file being read */
	public LegacyDictionary(int fileVersion)
	{
		d_fileVersion = fileVersion;
	}

	public void addLegClass(int beforeVersion, String legacyName, Class<?> clazz)
	{
		d_entries.computeIfAbsent(legacyName, k -> new TreeMap<>()).put(beforeVersion, clazz);
	}

	/**
	 * The class that reads the stored name in this file's version: of the entries for versions
	 * after the file's, the earliest. Null when the name needs no mapping.
	 */
	public Class<?> resolveClass(String legacyName)
	{
		TreeMap<Integer, Class<?>> byVersion = d_entries.get(legacyName);
		Map.Entry<Integer, Class<?>> e = byVersion == null ? null : byVersion.higherEntry(d_fileVersion);
		return e == null ? null : e.getValue();
	}
}
