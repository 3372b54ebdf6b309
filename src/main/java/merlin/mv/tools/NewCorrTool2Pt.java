/*
 * Builds a corridor in three steps chosen by the CorridorBuilder's current step. In step 0, point
 * 0 follows the hover and is committed on press. In step 1, a drag sets point 1 to form the start
 * edge, and it is committed on release. In step 2, the hover previews point 2 and a release
 * finishes with the first valid snap. Each step tries snap hits in order until the builder accepts
 * one. propsChanged rebuilds the preview when a point, the width or a cancellation changes, and it
 * ends the tool on completion.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.builders.CorridorBuilder;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.MerlinDispProps;

import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

public class NewCorrTool2Pt<T extends CorridorBuilder> extends MerlinTool<T> {
	private final ModelScene d_scene; 
	/**
	 * Null when nothing is drawn. Otherwise it holds either a line actor with its label display,
	 * or the single corridor display, so removeLastDisplay always removes the whole preview.
	 */
	private IDisplayable[] d_lastDisplays; 

	public NewCorrTool2Pt(ModelView mv) {
		super(mv,new Func<>());
		d_scene=getModelView().getToolScenes()[0];
		setSnapInfo(SnapMode.FILTERED_TWO_PASS,new SnapFilter());
	}
	@Override
	protected void propsChanged(T props, Object arg) {
		// The two checks are independent, so one change can both regenerate the preview and finish
		// the tool.
		if( props().aPropChanged(CorridorBuilder.CANCELLED,CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.POINT_SET)) {
			regenDisplay(); 
			repaintSurface(); 
		}
		if( props().aPropChanged(CorridorBuilder.COMPLETED)) {
			this.finish(); 
		}
	}

	@Override
	public void deactivate() {
		removeLastDisplay();
		super.deactivate();
		repaintSurface();
	}
	@Override
	public boolean cancel() {
		props().cancel();
		return super.cancel(); 
	}
	private class SnapFilter extends DefaultFilter {
		/**
		 * Rejects only faces, so snaps land on non-face types such as edges and vertices.
		 */
		@Override
		public boolean acceptGeomType(Object source, GeomType type) {

			return type != GeomType.FACE;
		}

		@Override
		public boolean acceptPickObjType(Class type) {
			return IEgressOccupiable.class.isAssignableFrom(type)
					&& !EgressCorridor.class.isAssignableFrom(type);

		}
	}
	/**
	 * The point the start edge begins at: the first snap to the active floor's geometry, whichever
	 * rooms lie above it in plan, else the first snap.
	 */
	private Point3d startSnap(Collection<IsectInfo> isects) {
		// Callers must pass a non-empty collection, because the orElse argument calls
		// iterator().next() eagerly and throws NoSuchElementException on empty input.
		MerlinData md = getModelView().getData();
		return isects.stream().filter(ii -> md.hierarchy.getAncestor(ii.isectObj, Floor.class) == md.activeFloor()).findFirst()
				.orElse(isects.iterator().next()).isectPoint;
	}
	@Override
	protected void toggleModifier() { props().setWidth(props().getWidth().negate()); }
	private void removeLastDisplay() {
		if ( d_lastDisplays != null ) {
			d_scene.removeObjects(d_lastDisplays);
			d_lastDisplays=null; 
		}
	}
	private void regenDisplay() {
		removeLastDisplay(); 
		// Nothing is drawn until point 0 exists.
		if ( props().getPoint(0) == null ) return; 

		EgressCorridor corr=props().build(); 
		// While no corridor can be built yet, a thick line previews the start edge. It draws
		// points[0] to points[1] from the three-point start points once point 1 is set, and from
		// the two-point form before that. Nothing is drawn when those points are null.
		if ( corr == null ) {
			Point3d[] points; 
			if ( props().getPoint(1) != null ) points =props().getStartPoints3(); 
			else points=props().getStartPoints2(); 

			if ( points != null ) {
				GenericActor actor = new GenericActor(); 
				actor.resetData(); 
				actor.setLineWidth(6);
				actor.setEdgeColor(MerlinDispProps.CORRIDOR_COLOR);
				actor.addLine(points[0], points[1]);
				actor.finalizeData();
				// This display exists only to show the label text next to the line actor.
				GeomDisplay textDislay = new GeomDisplay(getModelView().getDisplayProps(), new ImportedGeom(""));
				textDislay.setTextSource(props().getLabelTextSrc(getModelView().getLengthUnits()[1], Color.GREEN));
				d_scene.addRenderableObjects(actor); 
				d_scene.addSceneObjects(textDislay);
				d_lastDisplays = new IDisplayable[] {actor,textDislay};
			}
		} else {
			GeomDisplay disp = new GeomDisplay(getModelView().getDisplayProps(),corr); 
			disp.setTextSource(props().getLabelTextSrc(getModelView().getLengthUnits()[1], Color.GREEN));
			d_scene.addSceneObjects(disp);
			d_lastDisplays = new IDisplayable[] { disp } ;
		}
	}

	protected static class Func<PropT extends CorridorBuilder>  extends AToolFunction<NewCorrTool2Pt<PropT>> {

		@Override
		public Cursor getCursor(NewCorrTool2Pt<PropT> tool) {
			return null;
		}

		@Override
		public void mouseMoved(NewCorrTool2Pt<PropT> tool, MouseEvent e) {
			// In step 0, point 0 follows the cursor without committing and is cleared when there
			// is no snap.
			if ( tool.props().getCurrentStep() == 0 ) {  
				Collection<IsectInfo> isects = tool.getP1().snaps; 
				if(!isects.isEmpty() ) {
					tool.props().setPoint(0, tool.startSnap(isects), false); 
				} else tool.props().setPoint(0, null, false); 
			} else if ( tool.props().getCurrentStep() == 2 ) {
				tool.props().pause();

				Collection<IsectInfo> isects = tool.getP1().snaps;
				boolean pointsValid = false; 
				for ( IsectInfo ii : isects ) {
					tool.props().setPoint(2, ii.isectPoint, false); // take the first point giving a valid corridor
					if(tool.props().isValid()) {
						pointsValid = true; 
						break; 
					}
				}
				// Unlike the hover in step 0, point 2 is cleared when no snap is valid, so no
				// stale candidate remains.
				if(!pointsValid) tool.props().setPoint(2, null, false); 

				tool.props().resume(); 
			}
		}
		@Override
		public void mousePressed(NewCorrTool2Pt<PropT> tool, MouseEvent e) {
			if ( e.getButton() != MouseEvent.BUTTON1) return;
			if (tool.props().getCurrentStep() == 0 ) {
				Collection<IsectInfo> isects = tool.getP0().snaps; 
				// Only step 0 reacts to a press, and it commits the point. With no snaps, the
				// press leaves the hover point as it was.
				if( !isects.isEmpty() ) {
					tool.props().setPoint(0, tool.startSnap(isects), true);
				}
			} 
		}
		@Override
		public void mouseDragged(NewCorrTool2Pt<PropT> tool, MouseEvent e) {
			if(!tool.isDragging(MouseEvent.BUTTON1)) return;

			if ( tool.props().getCurrentStep() == 1) {
				Collection<IsectInfo> isects = tool.getP1().snaps;
				tool.props().pause();
				boolean pointsValid = false;
				for ( IsectInfo ii : isects ) {
					tool.props().setPoint(1, ii.isectPoint, false); 
					// Step 1 accepts a candidate when the three start points are valid, since
					// point 2 is not placed yet.
					if(tool.props().areStartPointsValid3()) {
						pointsValid = true; 
						break; 
					}
				}
				if(!pointsValid) tool.props().setPoint(1, null, false);
				tool.props().resume();
			}
		}
		@Override
		public void mouseReleased(NewCorrTool2Pt<PropT> tool, MouseEvent e) {
			if ( e.getButton() != MouseEvent.BUTTON1) return;

			if ( tool.props().getCurrentStep() == 1 ) {
				// A release without a drag beyond tolerance clears point 1, so step 1 is repeated.
				// Otherwise point 1 is committed.
				if(!tool.dragAboveTolerance(0)) {
					tool.props().setPoint(1, null, true);
				} else {
					tool.props().commitLastPoint(); 
				}
			}
			else if ( tool.props().getCurrentStep() == 2) {
				tool.props().pause();

				Collection<IsectInfo> isects = tool.getP1().snaps;

				// Point 2 is cleared first, so that if no snap gives a valid corridor the builder
				// ends with no point 2 and finish is never called.
				tool.props().setPoint(2, null, false);  

				for ( IsectInfo ii : isects ) {
					tool.props().setPoint(2, ii.isectPoint, false); // take the first point giving a valid corridor
					if(tool.props().isValid()) {
						tool.props().finish(e.getComponent());
						break; 
					} else {
						tool.props().setPoint(2, null, false);
					}
				}

				tool.props().resume(); 
			} 

			// Repaints after every left release, whatever the step.
			tool.repaintSurface(); 
		}
	}

}
