package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The proxies of each object of a model. Proxies register here when they join the model, so
 * the registry is rebuilt with the model and not saved.
 */
public class Proxies implements Serializable
{
	private static final long serialVersionUID = 1L;

	private transient Map<IMerlinObj, Set<Proxy<? extends IMerlinObj>>> d_proxies = new IdentityHashMap<>();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		d_proxies = new IdentityHashMap<>();
	}

	void add(Proxy<? extends IMerlinObj> proxy)
	{
		d_proxies.computeIfAbsent(proxy.getObj(), o -> new LinkedIdentityHashSet<>()).add(proxy);
	}

	void remove(Proxy<? extends IMerlinObj> proxy)
	{
		Set<Proxy<? extends IMerlinObj>> set = d_proxies.get(proxy.getObj());
		if (set == null) return;
		set.remove(proxy);
		if (set.isEmpty()) d_proxies.remove(proxy.getObj());
	}

	/**
	 * The proxies of obj in the model; empty if none.
	 */
	public Set<Proxy<? extends IMerlinObj>> getProxies(IMerlinObj obj)
	{
		Set<Proxy<? extends IMerlinObj>> set = d_proxies.get(obj);
		return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
	}

	/**
	 * The first proxy of obj passing the test, or null.
	 */
	public Proxy<? extends IMerlinObj> findFirstProxy(IMerlinObj obj, Predicate<? super Proxy<? extends IMerlinObj>> test)
	{
		for (Proxy<? extends IMerlinObj> proxy : getProxies(obj))
		{
			if (test.test(proxy)) return proxy;
		}
		return null;
	}
}
