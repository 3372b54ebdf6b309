/*
 * Models an axis-aligned clipping box, stored as a BOUNDS property plus a colour, and turns it
 * into edge outlines for display. Geometry goes in and out only through BOUNDS: setGeom accepts
 * axis-aligned box geometry, and getGeom rebuilds a box node from BOUNDS on each call. Once added
 * to a domain, the box observes ViewRoot's active-view property and raises a visibility change
 * when that property changes. isVisible reports true when the box's parent is the active view, or
 * when there is no domain.
 */
package merlin.data.views;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class SectionBox extends NamedMerlinObj implements Serializable, IMerlinGeomSrc, IDirectDependent<MerlinData>, IEventObserver
{
	private static final long serialVersionUID = 1L;
	public static final PropertyDefs<SectionBox> PROPS=PropertyDefs.defsInheritPropsOnly(SectionBox.class, PropertyDefs.serializedOnly(obj->obj.d_properties,obj->obj.d_properties=new PropertySet()), NamedMerlinObj.PROPS);
	public static final DisplayProp<Set<Tag>> TAGS=TagsUtil.newTagsProp(PROPS);
	public static final TypedProp<AABox> BOUNDS = TypedProps.build("SectionBox.BOUNDS", AABox.class, new AABox()).attrStoreAsPlainOldData(PROPS).attrFinish();
	public static final DisplayProp<Color> COLOR=(DisplayProp<Color>)PROPS.storeAsPlainOldData(MerlinData.COLOR).attrFinish();
	private PropertySet d_properties=new PropertySet();
		
	public SectionBox(AABox bounds)
	{
		super(Intl.intl("Section Box"));
		set(BOUNDS, bounds);
		set(COLOR, Color.GREEN);
	}

	@Override
	public boolean isSetNameSupported()
	{
		return false;
	}

	/**
	 * Falls back to white when COLOR holds null, so drawing code always receives a colour.
	 */
	public Color getColorSafe()
	{
		Optional<Color> color = Optional.ofNullable(get(COLOR));
		return color.orElse(Color.WHITE);
	}


	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException
	{
		is.defaultReadObject();
	}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROPS;
	}
	
	/**
	 * Builds one line mesh from the face outlines of the flattened box. Each outline curve is
	 * split into segments at the display's curve tolerance, or 1e-6 when props is null. Its
	 * indices are then shifted by the number of vertices already collected, so they point into the
	 * combined vertex list. For example, if the first outline produced 5 vertices, index 0 of the
	 * second outline becomes 5.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		getGeom();
		PropsBuilder pb=new PropsBuilder();
		pb.add(new IPrimProps.Edge(getColorSafe(), 2.0, 0xf0f0, 0));
		
		List<Point3d> verts=new ArrayList<Point3d>();
		List<Integer> ixes=new ArrayList<Integer>();
		for(Pair<ICurve, Integer> edge : GeomUtil.getFaceOutlines(getGeom().flatten().getLocalGeom()))
		{
			double error = props == null ? 1e-6 : props.getCurveError();
			Mesh segments=edge.v1.getSegments(error);
			int offset=verts.size();
			verts.addAll(Arrays.asList(segments.vertices));
			for(int i : segments.indices)
				ixes.add(i+offset);
		}
		// The collected lists are turned into arrays here because the Mesh constructor takes
		// arrays.
		Mesh result=new Mesh(theUtil.toArray(verts, Point3d.class),theUtil.toIntArray(ixes),(byte) 1);
		return new DisplayGeom(GeomNodeUtil.newNode(result),pb);
	}
	
	@Override
	public void setGeom(IGeomNode geom)
	{
		setGeom(geom.flatten().getLocalGeom());
	}

	/**
	 * Any geometry that is not an AABoxGeom is ignored and leaves BOUNDS unchanged.
	 */
	public void setGeom(IGeom geom)
	{
		if(geom instanceof AABoxGeom asAABox)
		{
			set(BOUNDS, asAABox.getBoundingBox(new AABox()));
		}
	}

	/**
	 * A new node is built from BOUNDS on every call, so later changes to BOUNDS show up in the
	 * next result.
	 */
	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(getSectionBoxGeom());
	}

	/**Returns a AABox based section box.
	 */
	private AABoxGeom getSectionBoxGeom()
	{
		return new AABoxGeom(get(BOUNDS));
	}
	
	/**
	 * Subscribes to ViewRoot events filtered to ACTIVE_VIEW, so update runs when the active view
	 * changes.
	 */
	@Override
	protected void addToDomain(MerlinData domain, IMerlinObj parent)
	{
		super.addToDomain(domain, parent);
		domain.getEvents().addObserverInDomain(this, ViewRoot.class,true,true,new Object[] {ViewRoot.ACTIVE_VIEW});
	}

	@Override
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent)
	{
		// Unregisters before the superclass detaches the box, which reverses the order used in
		// addToDomain.
		domain.getEvents().removeObserverInDomain(this);
		super.removeFromDomain(domain, parent);
	}

	@Override
	public void update(Events events)
	{
		// A change of active view can flip isVisible, so a visibility event is raised for
		// listeners.
		if(events.isChanged(getDomain().views, ViewRoot.ACTIVE_VIEW))
			changedEvt(MerlinData.VISIBILITY);
	}
	
	@Override
	public boolean isVisible()
	{
		// Without a domain there is no active view to compare against, so the box counts as
		// visible.
		MerlinData domain = getDomain();
		if(domain == null)
			return true;
		
		return getParent() == domain.views.getActiveView();
	}
	/**
	 * Visibility is derived from the active view, so explicit requests are ignored.
	 */
	@Override
	public void setVisible(boolean visible)
	{
	}

	@Override
	public SectionBox clone()
	{
		return (SectionBox)super.clone();
	}

	/**
	 * Derives default bounds from the current model scene bounds and pads them with
	 * finalizeSectionBounds.
	 */
	public static AABox generateSectionBoxBounds(MerlinApp app)
	{
			AABox bounds=finalizeSectionBounds(app.getModelView().getDisplayManager().getModelSceneBounds(false,true));
			return bounds;
	}

	/**
	 * ensureValidSize is called for its effect on the argument, with 1.0 for both limits. The
	 * value returned by scale(1.1) is what comes back, so the result is larger than the model
	 * content by that factor.
	 */
	public static AABox finalizeSectionBounds(AABox bounds)
	{
		bounds.ensureValidSize(1.0, 1.0);
		bounds = bounds.scale(1.1); 
		return bounds;
	}
}
