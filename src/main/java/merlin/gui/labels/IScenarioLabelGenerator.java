package merlin.gui.labels;

/** A label generator whose marks may or may not be clicked to change the customization. */
public interface IScenarioLabelGenerator extends ILabelGenerator {
	/** Whether the user may change the customization through the components. */
	default boolean getInteractable() {
		return true;
	}
}
