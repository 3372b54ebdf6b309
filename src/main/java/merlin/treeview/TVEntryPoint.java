package merlin.treeview;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Icon;

import merlin.EntryPoint;
import merlin.data.MerlinData;

/**
 * How the model tree shows objects of one type: their name (and renaming), icon, font, visible and
 * enabled state, children and parent. Each is a function registered with the entry point factory.
 */
public class TVEntryPoint<T>
{
	private final EntryPoint.Getter<T, String> d_getName;
	private final EntryPoint.Setter<T, String> d_setName;
	private final EntryPoint.Getter<T, Boolean> d_canRename;
	private final EntryPoint.AsyncGetter<T, Icon> d_getIcon;
	private final EntryPoint.Getter<T, Font> d_getBaseFont;
	private final EntryPoint.Getter<T, Boolean> d_isVisible;
	private final EntryPoint.Getter<T, Boolean> d_isEnabled;
	private final EntryPoint.Getter<T, Boolean> d_isForcedAutoexpand;
	private final EntryPoint.Getter<T, Boolean> d_isLeaf;
	private final EntryPoint.Getter<T, Collection<?>> d_getChildren;
	private final EntryPoint.Getter<T, Object> d_getParent;

	public TVEntryPoint(EntryPoint.Getter<T, String> getName, EntryPoint.Setter<T, String> setName,
			EntryPoint.Getter<T, Boolean> canRename, EntryPoint.AsyncGetter<T, Icon> getIcon, EntryPoint.Getter<T, Font> getBaseFont,
			EntryPoint.Getter<T, Boolean> isVisible, EntryPoint.Getter<T, Boolean> isEnabled,
			EntryPoint.Getter<T, Boolean> isForcedAutoexpand, EntryPoint.Getter<T, Boolean> isLeaf,
			EntryPoint.Getter<T, Collection<?>> getChildren, EntryPoint.Getter<T, Object> getParent)
	{
		d_getName = getName;
		d_setName = setName;
		d_canRename = canRename;
		d_getIcon = getIcon;
		d_getBaseFont = getBaseFont;
		d_isVisible = isVisible;
		d_isEnabled = isEnabled;
		d_isForcedAutoexpand = isForcedAutoexpand;
		d_isLeaf = isLeaf;
		d_getChildren = getChildren;
		d_getParent = getParent;
	}

	public String getName(MerlinData md, T obj)
	{
		return d_getName.get(md, obj);
	}

	public void setName(MerlinData md, T obj, String name)
	{
		d_setName.set(md, obj, name);
	}

	public boolean canRename(MerlinData md, T obj)
	{
		return d_canRename.get(md, obj);
	}

	/** The icon, or null; an icon that is not ready yet is handed to whenReady later. */
	public Icon getIcon(MerlinData md, T obj, Consumer<Icon> whenReady)
	{
		return d_getIcon.get(md, obj, whenReady);
	}

	public Font getBaseFont(MerlinData md, T obj)
	{
		return d_getBaseFont.get(md, obj);
	}

	/** The base font, struck through for a disabled object. */
	public Font getFont(MerlinData md, T obj)
	{
		Font font = getBaseFont(md, obj);
		return font == null || isEnabled(md, obj) ? font : font.deriveFont(Map.of(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON));
	}

	public boolean isVisible(MerlinData md, T obj)
	{
		return d_isVisible.get(md, obj);
	}

	public boolean isEnabled(MerlinData md, T obj)
	{
		return d_isEnabled.get(md, obj);
	}

	/** Whether the object is opened whenever the tree reveals it. */
	public boolean isForcedAutoexpand(MerlinData md, T obj)
	{
		return d_isForcedAutoexpand.get(md, obj);
	}

	public boolean isLeaf(MerlinData md, T obj)
	{
		return d_isLeaf.get(md, obj);
	}

	public Collection<?> getChildren(MerlinData md, T obj)
	{
		return d_getChildren.get(md, obj);
	}

	public Object getParent(MerlinData md, T obj)
	{
		return d_getParent.get(md, obj);
	}
}
