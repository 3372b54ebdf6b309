package inferno.data2;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Predicate;

/** A test of occupants, kept with the simulation. */
public interface IOccFilter extends Predicate<Occupant>, Serializable {

	/** Accepts occupants that carry any of the tags (ANY) or none of them (NONE). */
	public static class ByTag implements IOccFilter {
		private static final long serialVersionUID = 1L;

		public static enum Logic { ANY, NONE }

		public final Logic logic;
		public final Collection<Tag> tags;

		public ByTag(Logic logic, Collection<Tag> tags) {
			this.logic = logic;
			this.tags = tags;
		}

		@Override
		public boolean test(Occupant occ) {
			boolean any = false;
			for (Tag t : tags)
				if (t.isTagged(occ)) {
					any = true;
					break;
				}
			return logic == Logic.ANY ? any : !any;
		}
	}
}
