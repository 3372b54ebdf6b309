package merlin.data.egress.agents;

import thunderheadeng.gui.framework.property.IDisplayProp;

/**
 * A profile property whose profile value is a distribution; each occupant draws its own sample.
 */
public interface IProfilePropDist<SampleT, DistT> extends IProfileProp<SampleT, DistT>
{
	/** Combined with the occupant's seed so that each property draws from its own stream. */
	long getSeed();

	/** The editor of one sampled value (an occupant's own value). */
	IDisplayProp.ValEditorSupplier<SampleT> getSampledValEditor();
}
