package merlin.events;

import java.util.function.Predicate;

/**
 * Helpers for reading batches of model events.
 */
public class EventUtil
{
	private static final Predicate<Object> ACCEPT_ONLY_MODIFYING = change -> !(change instanceof NonModifyingEvent);

	/**
	 * Accepts the changes that modify the model, rejecting NonModifyingEvents.
	 */
	public static Predicate<Object> acceptOnlyModifying()
	{
		return ACCEPT_ONLY_MODIFYING;
	}
}
