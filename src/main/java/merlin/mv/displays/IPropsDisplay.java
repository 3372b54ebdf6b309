package merlin.mv.displays;

import merlin.util.MerlinProps;

/**
 * A display of the settings of a tool (its props), such as the preview of what the tool builds.
 */
public interface IPropsDisplay<T extends MerlinProps>
{
	void setProps(T props);

	IMerlinDisplay getDisplay();
}
