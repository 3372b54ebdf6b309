package merlin.data.egress.agents;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

/**
 * The group of the model's occupant profiles. It also holds the "no change" profile that Change
 * Profile actions and Monte Carlo variations use for occupants that keep their profile.
 */
public class OccProfileComp extends Composite<OccProfile>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<OccProfileComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(OccProfileComp.class, null, Composite.PROP_TYPES);

	/** Stands for "keep the current profile"; not a child of the group. */
	public OccProfile NO_CHANGE = newNoChangeProfile();

	/** A new group of the model's profiles holds the default profile. */
	public OccProfileComp()
	{
		this(Intl.intl("Profiles"));
		addDefault();
	}

	public OccProfileComp(String name)
	{
		super(name);
	}

	private static OccProfile newNoChangeProfile()
	{
		OccProfile prof = new OccProfile();
		prof.setName(Intl.intl("<No Change>"));
		prof.set(OccProfile.PROP_NO_CHANGE, true);
		return prof;
	}

	/** New occupants take a profile, so a new or reset model has one (see AgentDropper). */
	private void addDefault()
	{
		OccProfile prof = new OccProfile();
		prof.setName(Intl.intl("Default"));
		add(prof);
	}

	@Override
	public void reset()
	{
		pauseUpdates();
		super.reset();
		addDefault();
		resumeUpdates();
	}

	/** A loaded model brings its own "no change" profile, which its objects refer to. */
	@Override
	public void loadFrom(Composite<OccProfile> obj)
	{
		NO_CHANGE = ((OccProfileComp) obj).NO_CHANGE;
		super.loadFrom(obj);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
