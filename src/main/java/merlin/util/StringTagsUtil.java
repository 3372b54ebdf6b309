package merlin.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.data.PredefTags;

/**
 * Tags written as text: names separated by commas, e.g. "staff, floor 2".
 */
public class StringTagsUtil
{
	private static final String SEPARATOR = ",";

	/**
	 * The tag names joined by ", " in their iteration order.
	 */
	public static String format(Set<String> tags)
	{
		return tags == null ? "" : String.join(SEPARATOR + " ", tags);
	}

	/**
	 * Reads tag names from text. Names are trimmed and empty ones skipped. Returns null when the
	 * text holds an invalid name: one of the predefined tag names when allowPredefined is false,
	 * or a name not in existing when existingOnly is true.
	 */
	public static Set<String> parse(String text, boolean allowPredefined, boolean existingOnly, Set<String> existing)
	{
		Set<String> result = Arrays.stream(text.split(SEPARATOR)).map(String::trim).filter(s -> !s.isEmpty())
			.collect(Collectors.toCollection(LinkedHashSet::new));
		for (String name : result)
		{
			if (!allowPredefined && PredefTags.NAMES.contains(name)) return null;
			if (existingOnly && !existing.contains(name)) return null;
		}
		return result;
	}

	/**
	 * Accepts names that can be written in a tag list: not empty, no surrounding blanks and no
	 * separator.
	 */
	public static Predicate<String> getValidTagNamePredicate()
	{
		return name -> name != null && !name.isEmpty() && name.trim().equals(name) && !name.contains(SEPARATOR);
	}
}
