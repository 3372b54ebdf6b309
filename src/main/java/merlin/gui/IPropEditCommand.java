package merlin.gui;

import java.awt.Component;

/** What a button of a property editing panel does to the panel's settings. */
public interface IPropEditCommand {
	/** Runs the command for the component; hardValidate when the entry must be valid. */
	void updateProp(Component src, boolean hardValidate);
}
