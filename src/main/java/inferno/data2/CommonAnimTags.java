package inferno.data2;

import java.util.Collections;
import java.util.Set;

/** Animation tags that the results viewer knows, as the tag sets an occupant's animation uses. */
public enum CommonAnimTags {
	DEFAULT_UPRIGHT("upright"),
	NO_ANIMATION("none");

	public final Set<String> tags;

	private CommonAnimTags(String tag) {
		tags = Collections.singleton(tag);
	}
}
