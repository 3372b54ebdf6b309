package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import merlin.data.IMerlinObj;

/**
 * A problem found in the model before a simulation: its severity, what is wrong, how to fix it
 * and the objects that cause it.
 */
public class SimError
{
	/** CRITICAL errors stop a simulation from starting; MODERATE ones are only warnings. */
	public enum Level { CRITICAL, MODERATE }

	public final Level level;
	/** The message saying what is wrong. */
	public final String cause;
	/** How the user can fix it. */
	public final String fix;
	/** The objects that cause the problem, in the order given. */
	public final List<IMerlinObj> causeObjs;

	public SimError(Level level, String cause, String fix, IMerlinObj... objs)
	{
		this(level, cause, fix, Arrays.asList(objs));
	}

	public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> objs)
	{
		this.level = level;
		this.cause = cause;
		this.fix = fix;
		this.causeObjs = Collections.unmodifiableList(new ArrayList<>(objs));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof SimError)) return false;
		SimError e = (SimError) obj;
		return level == e.level && Objects.equals(cause, e.cause) && Objects.equals(fix, e.fix) && causeObjs.equals(e.causeObjs);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(level, cause, fix, causeObjs);
	}

	@Override
	public String toString()
	{
		return level + ": " + cause;
	}
}
