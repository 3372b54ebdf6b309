package merlin.gui.labels;

import java.util.Collection;
import java.util.Collections;

import merlin.data.IMerlinObj;

import thunderheadeng.gui.framework.property.IDisplayProp;

/** Plain labels of editors that don't work on the selection: nothing is customized. */
public class DefaultLabelGenerator implements IScenarioLabelGenerator {

	@Override
	public boolean getInteractable() {
		return false;
	}

	@Override
	public Collection<? extends IMerlinObj> getSelection() {
		return Collections.emptySet();
	}

	@Override
	public Boolean getState(Collection<Object> props) {
		return false;
	}

	@Override
	public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized) {
	}
}
