package merlin.data;

import java.util.stream.Stream;

import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * Stands for an object (an occupant) inside a group that does not own it (a movement group).
 * It carries the object's name and has its own enabled flag; the object learns of its proxies
 * in the model.
 */
public class Proxy<T extends IMerlinObj> extends AMerlinObj
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<Proxy<? extends IMerlinObj>> PROP_TYPES = PropertyDefs.defsRoot(theUtil.makeGeneric(Proxy.class),
		PropertyDefs.legacy(null));

	/**
	 * The object stood for; the proxy cannot outlive it.
	 */
	public static final TypedProp<IMerlinObj> OBJ = TypedProps.build("Proxy.OBJ", IMerlinObj.class, (IMerlinObj)null)
		.attrStoreAsReadOnly(PROP_TYPES)
		.attrGetter(Proxy::getObj, Stream.empty())
		.attrDependency(prop -> Dependencies.newDependencyNoReplace(IMerlinObj.class))
		.attrFinish();

	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(MerlinData.ENABLED)
		.attrGetter(Proxy::isEnabled, Stream.empty())
		.attrSetter(Proxy::setEnabled, (proxy, enabled) -> ((Proxy<?>)proxy).d_enabled = enabled)
		.attrFinish();

	private final T d_obj;
	private boolean d_enabled = true;

	public Proxy(T obj)
	{
		d_obj = obj;
	}

	public T getObj()
	{
		return d_obj;
	}

	public boolean isEnabled()
	{
		return d_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		if (d_enabled == enabled) return;
		d_enabled = enabled;
		changedEvt(ENABLED);
	}

	@Override
	protected void addToDomain(MerlinData domain, IMerlinObj parent)
	{
		super.addToDomain(domain, parent);
		d_obj.notifyProxyAdded(this);
	}

	@Override
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent)
	{
		d_obj.notifyProxyRemoved(this);
		super.removeFromDomain(domain, parent);
	}

	@Override
	public String getName()
	{
		return d_obj.getName();
	}

	@Override
	public void setName(String name)
	{
		d_obj.setName(name);
	}

	@Override
	public boolean isSetNameSupported()
	{
		return d_obj.isSetNameSupported();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
