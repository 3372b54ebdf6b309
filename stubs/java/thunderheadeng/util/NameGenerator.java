/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes names that are not yet taken: the base name followed by a number zero-padded to a
 * minimum width (base "Room", width 2: "Room01", "Room02"...). Taken names are registered.
 */
public class NameGenerator implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String d_baseName;
	private final String d_defaultName;
	private final int d_minNumWidth;
	private final boolean d_baseAloneFirst;
	private int d_index;
	private final Set<String> d_names = new HashSet<>();

	public NameGenerator(String baseName)
	{
		this(baseName, 1, false);
	}

	/**
	 * @param baseAloneFirst whether the base name alone is offered first, while it is free
	 */
	public NameGenerator(String baseName, int minNumWidth, boolean baseAloneFirst)
	{
		this(baseName, baseName, null, minNumWidth, 0, baseAloneFirst);
	}

	/**
	 * @param defaultName the name generateValidName starts from when given no name
	 * @param currentName a name already handed out (registered), or null
	 * @param index the last number handed out; numbering goes on after it
	 */
	public NameGenerator(String baseName, String defaultName, String currentName, int minNumWidth, int index, boolean baseAloneFirst)
	{
		d_baseName = baseName;
		d_defaultName = defaultName;
		d_minNumWidth = minNumWidth;
		d_index = index;
		d_baseAloneFirst = baseAloneFirst;
		if (currentName != null) registerName(currentName);
	}

	public void setBaseName(String baseName)
	{
		d_baseName = baseName;
	}

	public void registerName(String name)
	{
		d_names.add(name);
	}

	public void registerNames(Collection<String> names)
	{
		d_names.addAll(names);
	}

	/** The first free name after the last number handed out; it is not registered. */
	public String generateName()
	{
		if (d_baseAloneFirst && !d_names.contains(d_baseName)) return d_baseName;
		return firstFree(d_baseName, d_index + 1, d_minNumWidth);
	}

	/** A new name, registered so it is not generated again. */
	public String generateAndRegisterName()
	{
		String name = generateName();
		registerName(name);
		return name;
	}

	/**
	 * The name itself while it is free; else its stem (the name without its trailing number)
	 * followed by the first free number after that number, e.g. "View03" gives "View04".
	 */
	public String generateValidName(String name)
	{
		if (name == null || name.isEmpty()) name = d_defaultName;
		if (!d_names.contains(name)) return name;
		int end = name.length();
		while (end > 0 && Character.isDigit(name.charAt(end - 1))) end--;
		String digits = name.substring(end);
		int start = digits.isEmpty() || digits.length() > 9 ? 1 : Integer.parseInt(digits) + 1;
		return firstFree(name.substring(0, end), start, Math.max(d_minNumWidth, digits.length()));
	}

	private String firstFree(String stem, int start, int width)
	{
		String fmt = "%s%0" + Math.max(1, width) + "d";
		for (int n = start; ; n++) {
			String name = String.format(fmt, stem, n);
			if (!d_names.contains(name)) return name;
		}
	}
}
