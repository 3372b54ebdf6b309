package merlin.data;

import java.util.Collection;
import java.util.Set;

import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * An object of the model tree (the model itself included): it has a name, children, typed
 * properties declared by its PropertyDefs, and reports its changes to the model it belongs to.
 */
public interface IMerlinObj extends IDomainObject<MerlinData>, INamed
{
	/**
	 * Which properties getSupportedProps reports: the object's own, or also those of its
	 * descendants, either all of them (UNION) or those every child supports (INTERSECTION).
	 */
	enum SupportMode
	{
		LOCAL_ONLY,
		UNION,
		INTERSECTION
	}

	Object clone();

	/**
	 * The id that identifies this object in simulation results.
	 */
	long getResultsId();

	boolean isComposite();

	Collection<? extends IMerlinObj> getChildren();

	@Override
	MerlinData getDomain();

	void setDomain(MerlinData owner);

	/**
	 * Attaches this object (and its descendants) to the model under the given parent, or
	 * detaches it when owner is null.
	 */
	void setDomain(MerlinData owner, IMerlinObj parent);

	/**
	 * Reports changes of this object to its model. Returns whether the model was told.
	 */
	boolean changedEvt(Object... changes);

	/**
	 * Takes back the state saved by getRestoreObj (used by undo).
	 */
	void restoreFrom(Object obj);

	Object getRestoreObj();

	/**
	 * The property definitions of this object's type.
	 */
	PropertyDefs<? extends IMerlinObj> getAllLocalProperties();

	Set<TypedProp<?>> getSupportedProps(SupportMode mode);

	<T> void set(TypedProp<T> prop, T val);

	/**
	 * The value of the property: present, non-uniform (for groups whose members differ) or
	 * unsupported.
	 */
	<T> PropValue<T> getWithDetails(TypedProp<T> prop);

	/**
	 * The value of the property, its default when this object does not have a uniform value
	 * (or the property is not a typed one of its definitions).
	 */
	default <T> T get(IPropertySet.Prop<T> prop)
	{
		return prop instanceof TypedProp<T> tprop ? getWithDetails(tprop).orElse(prop.defVal) : prop.defVal;
	}

	/**
	 * Whether this object itself stores the property now.
	 */
	default boolean isSupportedLocallyCurrently(TypedProp<?> prop)
	{
		return getSupportedProps(SupportMode.LOCAL_ONLY).contains(prop);
	}

	/**
	 * The proxies of this object in its model.
	 */
	default Set<Proxy<? extends IMerlinObj>> getProxies()
	{
		MerlinData md = getDomain();
		return md == null ? Set.of() : md.proxies.getProxies(this);
	}

	/**
	 * Called when a proxy of this object joins the model: registers it there.
	 */
	default void notifyProxyAdded(Proxy<? extends IMerlinObj> proxy)
	{
		MerlinData md = proxy.getDomain();
		if (md != null) md.proxies.add(proxy);
	}

	/**
	 * Called when a proxy of this object leaves the model.
	 */
	default void notifyProxyRemoved(Proxy<? extends IMerlinObj> proxy)
	{
		MerlinData md = proxy.getDomain();
		if (md != null) md.proxies.remove(proxy);
	}
}
