package merlin.mv.gui.behaviors;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps;

import thunderheadeng.gui.guiComboBox;

/**
 * The choice of the profile property a change-profile-property action sets.
 */
public class NewChangeProfilePropPnl
{
	/**
	 * The profile properties an action may set: those the profile editor shows in a group that have
	 * a value editor (the action's panel section edits the value with it).
	 */
	public static List<IProfileProp<?, ?>> getProfileProps()
	{
		List<IProfileProp<?, ?>> props = new ArrayList<>();
		for (Field f : OccProfile.class.getFields())
		{
			if (!Modifier.isStatic(f.getModifiers()) || !IProfileProp.class.isAssignableFrom(f.getType()))
				continue;
			try
			{
				if (f.get(null) instanceof ProfileProps.Prop<?, ?> prop && prop.group != ProfileProps.Group.NONE && prop.getValEditorSupplier() != null)
					props.add(prop);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return props;
	}

	/**
	 * A combo of the properties, shown by name (with groups, "group: name").
	 */
	public static guiComboBox<Object> createPropCombo(boolean withGroups)
	{
		guiComboBox<Object> combo = new guiComboBox<>(getProfileProps().toArray());
		combo.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				String text = "";
				if (value instanceof ProfileProps.Prop<?, ?> prop)
					text = withGroups && !prop.getGroupDisplayName().isEmpty() ? prop.getGroupDisplayName() + ": " + prop.getDisplayName()
							: prop.getDisplayName();
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		return combo;
	}
}
