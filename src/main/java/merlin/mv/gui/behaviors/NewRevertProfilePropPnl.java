package merlin.mv.gui.behaviors;

import thunderheadeng.gui.guiComboBox;

/**
 * The choice of the profile property a revert-profile-property action puts back to the profile's
 * value: any property a change-profile-property action may set.
 */
public class NewRevertProfilePropPnl
{
	public static guiComboBox<Object> createPropCombo(boolean withGroups)
	{
		return NewChangeProfilePropPnl.createPropCombo(withGroups);
	}
}
