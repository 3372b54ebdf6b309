/*
 * Replacement for the maker's library, written from the project's calls: a base for objects that
 * belong to a model and report their changes to its event hub.
 */
package thunderheadeng.gui;

import thunderheadeng.util.Events;

public abstract class ADomainObject<M extends Mediator> implements IDomainObject<M>
{
	private transient M d_domain;

	@Override
	public M getDomain()
	{
		return d_domain;
	}

	public void setDomain(M domain)
	{
		d_domain = domain;
	}

	/**
	 * Reports the given changes of this object (EVT_GENERAL when none is given) to the domain.
	 * Returns false when the object has no domain.
	 */
	public boolean changedEvt(Object... changes)
	{
		if (d_domain == null)
			return false;
		Events events = d_domain.getEvents();
		events.pause();
		try
		{
			if (changes.length == 0)
				events.changed(this, Events.EVT_GENERAL);
			for (Object change : changes)
				events.changed(this, change);
		}
		finally
		{
			events.resume();
		}
		return true;
	}
}
