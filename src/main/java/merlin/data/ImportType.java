package merlin.data;

import merlin.Intl;

/**
 * How imported geometry takes part in generating a model from it.
 */
public enum ImportType
{
	AUTOMATIC(Intl.intl("Automatic"), Intl.intl("The geometry is used according to its object type.")),
	IGNORED(Intl.intl("Ignored"), Intl.intl("The geometry is left out when a model is generated from it."));

	public final String name;
	public final String desc;

	ImportType(String name, String desc)
	{
		this.name = name;
		this.desc = desc;
	}
}
