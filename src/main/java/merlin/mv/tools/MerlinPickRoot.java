/*
 * Supplies the picking layer with which model objects can be picked, how each pick pass is clipped
 * and which hit type ranks first. beginPicking returns a Session, and nested begin/end calls on it
 * hold one read lock on the model data; every query asserts that lock is held. getPickConfigs
 * builds the passes: agents through the agent renderer with no clipping, egress geometry clipped
 * by the section box, and imported geometry clipped per region. Both geometry passes search
 * through Session.find, which queries the geometry locator and splits its results by whether the
 * display manager clips them by floor. compare ranks objects by their position in PICK_PREFS.
 */
package merlin.mv.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.views.ViewRoot;
import merlin.geom.GeomLocator;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.AgentRenderer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.util.theUtil;

public class MerlinPickRoot implements IPickRoot {
	/**
	 * Lower index ranks first in compare. An object matching several entries takes the earliest
	 * one, so narrower types must come before broader ones such as IEgressComp. Objects matching
	 * none get PICK_PREFS.length, which is 9, and rank last.
	 */
	private static final Class[] PICK_PREFS = new Class[] {
		IHandle.class,
		IBehaviorAction.class,
		Attractor.class, 
		IQueueElement.class,  
		OccTarget.class,
		EgressBlockage.class,
		IEgressConnector.class, 
		EgressCorridor.class, 
		IEgressComp.class, 
	}; 
	
	private final MerlinData d_data;
	private final ModelView d_mv;
	private final AgentRenderer d_agentRenderer; 
	
	public MerlinPickRoot(MerlinData md, ModelView mv, AgentRenderer renderer) {
		d_data=md;
		d_mv=mv; 
		d_agentRenderer = renderer; 
	}
	@Override
	public IPickSession beginPicking() {
		return new Session();
	}
	private class Session implements IPickSession {
		/**
		 * The camera is captured when the session is created, so the perspective test in
		 * isOcclusionTarget uses that camera for the whole session.
		 */
		private final Camera d_camera= d_mv.getMainView().getCamera();
		private final Predicate<Object> d_isWireframe=d_mv.getDisplayManager().getWireframeTester(); 
		/**
		 * Counts nested begin calls. The read lock is taken on the step from 0 to 1 and released
		 * on the step from 1 back to 0, so inner begin/end pairs never touch the lock.
		 */
		private int d_active = 0;
		private MerlinData.ReadLock d_lock=null; 

		@Override
		public boolean isActive() { return d_active > 0; } 

		@Override
		public void begin() {
			// Post-increment compares the count before this call, so only the outermost begin
			// takes the lock.
			if ( d_active++==0) {
				assert d_lock==null; 
				d_lock= d_data.lockRead(); 
			}
		}

		@Override
		public void end() {
			// Pre-decrement compares the count after this call, so only the end matching the
			// outermost begin closes the lock.
			if ( --d_active==0) {
				assert d_lock!=null; 
				d_lock.close();
				d_lock=null; 
			}
		}

		@Override
		public IPickConfig[] getPickConfigs() {
			assert isActive();

			List<IPickConfig> configs=new ArrayList<>();

			// add agents in the full pick
			configs.add(new AgentConfig()); 

			// add geom with egress clipping
			configs.add(new EgressConfig(d_mv.getDisplayManager().getClippingManager().getSectionBoxHull()));

			// add geom with import box clipping
			List<ConvexHull> clippingRegions=
					d_data.views.get(ViewRoot.SECTION_BOXES_ENABLED)			
					? d_mv.getDisplayManager().getClippingManager().getFullClipRegion()
							: d_mv.getDisplayManager().getClippingManager().getFloorClipRegions();
					// When every clip region accepts everything, one unclipped ImportConfig
					// replaces the per-region configs, so imported geometry is searched once. For
					// example, three floor regions that all accept everything give one pass
					// instead of three. An empty region list leaves allVisible true and also gives
					// one unclipped pass.
					boolean allVisible=true; 
					List<IPickConfig> floorConfigs=new ArrayList<>(); 
					for ( ConvexHull ch : clippingRegions) {
						floorConfigs.add(new ImportConfig(ch)); 
						allVisible&=ch.acceptsAll(); 						
					}
					if ( allVisible ) {
						// Uses a plane-less hull, the same form that AgentConfig returns.
						configs.add(new ImportConfig(new ConvexHull(new Plane3d[0])));
					} else {
						configs.addAll(floorConfigs);
					}

					return theUtil.toArray(configs, IPickConfig.class); 
		}

		@Override
		public boolean isVisible(IPickConfig config, Object o) {
			assert isActive();
			// While the handle manager is modifying, both handles and the objects being modified
			// are reported as invisible. Picks then pass through them during the edit.
			if ( d_mv.getHandleMgr().isModifying() && (
					o instanceof IHandle
					|| d_mv.getHandleMgr().isModifying(o)
					) ) return false; 
			return d_data.isVisible(o); 
		}

		@Override
		public boolean isWireframe(IPickConfig config, Object o) {
			assert isActive(); 
			return d_isWireframe.test(o); 
		}

		@Override
		public boolean isOcclusionTarget(Object o, boolean occludeGuides) {
			assert isActive();
			
			// Handles never occlude while the handle manager's current source object is an
			// EgressAgent. This check runs before occludeGuides, so it applies in both modes.
			if ( (o instanceof IHandle) && (d_mv.getHandleMgr().getCurrentSourceObj() instanceof EgressAgent )) {
				return false; 
			} 

			// With occludeGuides set, every object except those handles is a target.
			if ( occludeGuides ) return true; 

			if( o instanceof GridSnapper) {
				return d_camera instanceof PerspectiveCamera; // grid snapper only occludes in perspective view
			}

			// constraints should not trigger occlusions
			return !( o instanceof ISnapConstraint);
		}

		@Override
		public boolean isOcclusionSource(Object o) {
			assert isActive();
			// handles never act as occlusion sources
			if ( o instanceof IHandle ) return false;
			else return true; 
		}

		@Override
		public int compare(Object o1, Object o2) {
			assert isActive();
			// Only class preference is compared, so two objects of the same preferred class
			// compare as 0. For example, an IHandle (index 0) against an EgressCorridor (index 7)
			// gives -7, so the handle sorts first.
			int classPriority=getClassPreference(o1)-getClassPreference(o2); 
			return classPriority; 
		}
		private int getClassPreference(Object obj) {
			for ( int m=0; m < PICK_PREFS.length; m++)
				if ( PICK_PREFS[m].isInstance(obj)) return m; 
			return PICK_PREFS.length; 
		}
		private double getVolume(Object o) {
			if ( o instanceof IMerlinGeomSrc ) {
				AABox bounds = ((IMerlinGeomSrc)o).getBounds(); 
				return bounds != null ? bounds.volume(2.220446049250313e-16) : Double.MAX_VALUE;
			}
			else 
				return Double.MAX_VALUE; 
		}
		@Override
		public boolean isFloorFilteredGeom(MerlinData md, Object object) {
			return d_mv.getDisplayManager().isClippedByFloor(object);
		}

		@Override
		public boolean isClipFilteredGeom(MerlinData md, Object object) {
			return d_mv.getDisplayManager().isClippedBySomething(object); 
		}
		@Override
		public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,ITest<AABox> tester) {
			assert isActive();
			obj.pickPoints(isects,filter,rayBegin, rayDirN, maxDist, tester,d_mv.getDisplayProps()); 
		}

		@Override
		public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region) {
			assert isActive();
			obj.pickBox(result,filter,region,d_mv.getDisplayProps()); 
		}

		/**
		 * The angled snap basis is supplied lazily. It is null unless the current tool is an
		 * IAdvancedTool.
		 */
		private void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result) {
			IPickSession.findAdditionalSnaps(test, result, d_camera, d_mv.getHandleMgr().isModifying(),
					()-> {
						Tool tool = d_mv.getTools().getCurrentTool();
						return (tool instanceof IAdvancedTool) ? ((IAdvancedTool) tool).getAngledSnapBasis() : null;
					}); 
		}

		@Override
		public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick, boolean filterByFloor) {
			assert isActive();
			GeomLocator locator = d_data.geomLocation.getLocator();

			IResult<IPickable> baseResult=result; 
			IResult<IDisplayableGeomSrc> fresult = (obj,ctmt) -> {
				// The equality test splits the geometry. With filterByFloor true, only
				// floor-clipped objects pass; with false, only the rest pass. ImportConfig and
				// EgressConfig therefore never report the same object. Results that are not
				// IPickable are dropped.
				if ( obj instanceof IPickable && filterByFloor == isFloorFilteredGeom(d_data, obj)) baseResult.mark((IPickable)obj, ctmt); 
			}; 


			int options=0; 
			if ( quick) options|=4; 


			locator.find(test, fresult, options); 
		}
		/**
		 * Pass over floor-clipped geometry, clipped by one region from getPickConfigs.
		 */
		private class ImportConfig implements IPickConfig {
			private final ConvexHull d_clip; 

			public ImportConfig(ConvexHull ch) {
				d_clip=ch; 
			}
			@Override
			public ConvexHull getClippingRegion() {
				return d_clip;
			}
			@Override
			public void find(ITest<AABox> test,IResult<IPickable> result, boolean quick) {
				Session.this.find(test,result,quick,true); 
			}
		}
		/**
		 * Pass over geometry that is not floor-clipped, clipped by the section box hull. It is the
		 * only pass that adds the extra snaps, and it does so before the locator search.
		 */
		private class EgressConfig implements IPickConfig {
			private final ConvexHull d_clip; 
			public EgressConfig(ConvexHull ch) {
				d_clip=ch; 
			}
			@Override
			public ConvexHull getClippingRegion() {
				return d_clip;
			}
			@Override
			public void find(ITest<AABox> test,IResult<IPickable> result, boolean quick) {
				findAdditionalSnaps(test,result); 
				Session.this.find(test,result,quick,false); 
			}
		}
		/**
		 * Performs no spatial search. It marks the single agent renderer as intersecting whatever
		 * the test, so the renderer's own pickPoints and pickBox decide which agents are hit.
		 */
		private class AgentConfig implements IPickConfig {
			private static final ConvexHull s_noClip=new ConvexHull(new Plane3d[0]); 
			@Override
			public ConvexHull getClippingRegion() {
				return s_noClip; 
			}
			@Override
			public void find(ITest<AABox> test,IResult<IPickable> result, boolean quick) {
				result.mark(d_agentRenderer,Containment.INTERSECTS); 
			}			
		}
	}
}
