/*
 * Represents a named view that can own one viewpoint and one section box, each stored in a
 * property and also attached as a child. Assigning either property goes through a private setter.
 * That setter detaches the previous child, stores the new value, attaches it and fires one change
 * event, with updates paused throughout. Both properties clone their stored object through the
 * value-clone hook, and a null value passes through as null. getChildren lists whichever of the
 * two are present.
 */
package merlin.data.views;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class View extends NamedMerlinObj implements Serializable, IDirectDependent<MerlinData>, IViewObj
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<View> PROPS = PropertyDefs.defsInheritPropsOnly(View.class,PropertyDefs.serializedOnly(obj->obj.d_properties,obj->obj.d_properties=new PropertySet()), NamedMerlinObj.PROPS);

	public static DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROPS);
	
	/**
	 * Writes through the property system are routed to setViewpoint, so the child link stays in
	 * step with the stored value.
	 */
	public static final TypedProp<Viewpoint> VIEWPOINT = TypedProps.buildGeneric("View.VIEWPOINT", Viewpoint.class, (Viewpoint)null)
			.attrStoreAsPlainOldData(PROPS)
			.attrSetter((BiConsumer<View,Viewpoint>)View::setViewpoint, null)
			.attrCloneValue((view,value) -> {
				Viewpoint vp = (Viewpoint)value;
				if(vp!=null)
					return (Viewpoint)vp.clone();
				else return null;
			}).attrFinish();
	
	public static final TypedProp<SectionBox> SECTION_BOX = TypedProps.buildGeneric("View.SECTION_BOX", SectionBox.class, (SectionBox)null)
			.attrStoreAsPlainOldData(PROPS)
			.attrSetter((BiConsumer<View,SectionBox>)View::setSectionBox, null)
			.attrCloneValue((View,value) -> {
				SectionBox sb = (SectionBox)value;
				if(sb!=null)
					return (SectionBox)sb.clone();
				else return null;
			}).attrFinish();
	
	private PropertySet d_properties=new PropertySet();

	public View(String name)
	{
		super(name);
	}

	public Optional<Viewpoint> getOptionalViewpoint()
	{
		return Optional.ofNullable(get(VIEWPOINT));
	}
	
	/**
	 * The old viewpoint is removed as a child before the new one is stored. Passing null detaches
	 * the current viewpoint and leaves the slot empty.
	 */
	private void setViewpoint(Viewpoint vp)
	{
		pauseUpdates();
		if(get(VIEWPOINT) != null)
			removeChild(get(VIEWPOINT));
		
		setToPropertySet(VIEWPOINT, vp);
		
		if(vp != null)
		{
			addChild(vp);
		}
		
		changedEvt(VIEWPOINT);
		resumeUpdates();
	}
	
	public Optional<SectionBox> getOptionalSectionBox()
	{
		return Optional.ofNullable(get(SECTION_BOX));
	}

	/**
	 * Uses the same sequence as setViewpoint, so a view never has an old and a new section box
	 * attached at once.
	 */
	private void setSectionBox(SectionBox sb)
	{
		pauseUpdates();
		if(get(SECTION_BOX) != null) {
			removeChild(get(SECTION_BOX));
		}

		setToPropertySet(SECTION_BOX, sb);
		if(sb != null)
		{
			addChild(sb);
		}

		changedEvt(SECTION_BOX);
		resumeUpdates();
	}



	@Override
	public boolean isComposite()
	{
		return true;
	}

	/**
	 * Builds a fresh list on each call, with the viewpoint first and the section box second,
	 * leaving out either when it is null. A view with neither returns an empty list.
	 */
	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{
		ArrayList<NamedMerlinObj> children = new ArrayList<NamedMerlinObj>();

		if(get(VIEWPOINT) != null)
			children.add(get(VIEWPOINT));

		if(get(SECTION_BOX) != null)
			children.add(get(SECTION_BOX));

		return children;
	}
	
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException
	{
		is.defaultReadObject();
	}
	
	@Override
	public View clone()
	{
		return (View) super.clone();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROPS;
	}

	/**
	 * Returns only the name, so the string form of a view is its label.
	 */
	@Override
	public String toString()
	{
		return getName();
	}
}
