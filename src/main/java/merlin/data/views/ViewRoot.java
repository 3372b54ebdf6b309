/*
 * Acts as the root of the view tree, holding views and view groups and tracking which view is
 * active. The constructor, clear and reset each add a view named Default and make it the active
 * view. Setting the active view through the main property setter also applies that view's
 * viewpoint to the model view's camera, when an app and model view exist. The no-side-effect
 * setter only stores the value. When the active view is removed, the first View found among the
 * remaining deep members becomes active.
 */
package merlin.data.views;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class ViewRoot extends Composite<IViewObj>
{
	static final long serialVersionUID=1;
	public static final PropertyDefs<ViewRoot> PROPS=PropertyDefs.defsInheritPropsOnly(ViewRoot.class, PropertyDefs.serializedOnly(v->v.d_props,v->v.d_props=new PropertySet()),PROP_TYPES);
	/**
	 * The active view is held as a weak dependency. The two setters separate changes that move the
	 * camera from changes that only record the value.
	 */
	public static final TypedProp<View> ACTIVE_VIEW=TypedProps.build("ViewRoot.ACTIVE_VIEW",View.class,null).attrStoreAsPlainOldData(PROPS).
			attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.WEAK, View.class, Predicates.alwaysFalse())).
			attrSetter((BiConsumer<ViewRoot,View>)ViewRoot::setActiveView, (BiConsumer<ViewRoot,View>)ViewRoot::setActiveViewNoSideEffects).attrFinish();
	public static final TypedProp<Boolean> SECTION_BOXES_ENABLED=TypedProps.build("ViewRoot.SECTION_BOXES_ENABLED", true).attrStoreAsPlainOldData(PROPS).attrFinish();

	private PropertySet d_props=new PropertySet();

	public ViewRoot()
	{
		super(Intl.intl("Views"));
		addDefault();
	}

	@Override
	public void clear()
	{
		super.clear();
		addDefault();
	}

	@Override
	public void reset()
	{
		clear();
	}
	
	/**
	 * Updates are paused so that adding the view and activating it are reported together.
	 */
	private void addDefault()
	{
		pauseUpdates();
		final View defaultView=new View("Default");
		add(defaultView);
		set(ACTIVE_VIEW, defaultView);
		resumeUpdates();
	}

	public View getActiveView()
	{
		return get(ACTIVE_VIEW);
	}
	/**
	 * When an app and model view exist, the view is dereferenced to read its viewpoint, so it must
	 * not be null. A view without a viewpoint leaves the camera where it is.
	 */
	private void setActiveView(View view) 
	{
		setToPropertySet(ACTIVE_VIEW, view);
		MerlinApp app = MerlinApp.getApp();
		if (app != null && app.getModelView() != null)
		{
			view.getOptionalViewpoint().ifPresent(vp -> {
				app.getModelView().applyCamera(vp.getViewpointState()); });
		}
	}
	private void setActiveViewNoSideEffects(View view) 
	{
		setToPropertySet(ACTIVE_VIEW, view);
	}

	/**
	 * The active view is only checked after a successful removal. If the removed object was
	 * active, the first View among the remaining deep members becomes active; if none is found,
	 * ACTIVE_VIEW is left as it was.
	 */
	@Override
	public boolean remove(IMerlinObj obj)
	{
		if(super.remove(obj))
		{
			if(obj==getActiveView())
				theUtil.filter(getDeepMembers(), View.class).stream().findFirst().ifPresent(v->set(ACTIVE_VIEW,v));
			return true;
		}
		return false;
	}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROPS;
	}

	/**
	 * Groups made under the root are ViewNode instances, and each ViewNode also makes ViewNodes,
	 * so every nested group has one type.
	 */
	@Override
	public Composite<?> newGroup(String name)
	{
		return new ViewNode(name);
	}
	
	public static class ViewNode extends Composite<IViewObj>
	{
		public ViewNode(String name)
		{
			super(name);
		}
		
		@Override
		public Composite<IViewObj> newGroup(String name)
		{
			return new ViewNode(name);
		}
		
		@Override
		public String getNewGroupName()
		{
			return Intl.intl("View Group");
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.defaultWriteObject();
		}	
	}
	/**
	 * Only ViewNode and View objects pass this filter, which getFilter returns.
	 */
	private static final Predicate<IMerlinObj> s_filter=new TypeFilter(ViewNode.class, View.class);
	@Override
	public Predicate<IMerlinObj> getFilter()
	{
		return s_filter;
	}
	
	@Override
	public String getNewGroupName()
	{
		return Intl.intl("View Group");
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}
}
