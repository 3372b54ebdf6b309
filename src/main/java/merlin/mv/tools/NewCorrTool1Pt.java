/*
 * Places a corridor on occupiable geometry, either with a click or with a click and drag. The
 * mouse function feeds snap hits into the CorridorBuilder props and tries them in order until the
 * builder reports a valid result. propsChanged finishes the tool once the builder reports
 * completion and otherwise redraws the preview. The preview is one display in the first tool
 * scene; it is replaced on each change and removed on deactivate.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDispMgr;

import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

public class NewCorrTool1Pt<T extends CorridorBuilder> extends MerlinTool<T> {
	private final ModelScene d_scene; 
	/**
	 * The preview currently in the tool scene, or null when none is shown.
	 */
	private GeomDispMgr.BasicDisplay d_lastDisplay=null;

	public NewCorrTool1Pt(ModelView mv) {
		super(mv, new Func<>());
		d_scene=getModelView().getToolScenes()[0];
		setSnapInfo(SnapMode.FILTERED_TWO_PASS,new SnapFilter());
	}
	private class SnapFilter extends DefaultFilter {
		public SnapFilter() {
			super(new Class[] { IEgressOccupiable.class }, // only occupiable geometry is allowed as a snap
					new GeomType[] { GeomType.FACE_EDGE, GeomType.FACE_VERTEX, GeomType.FACE } // snaps occur to edges, vertices and faces
			);
		}
		/**
		 * Keeps the base filter's occupiable types but drops corridor types, so existing corridors
		 * never serve as snaps.
		 */
		@Override
		public boolean acceptPickObjType(Class type) {
			return super.acceptPickObjType(type) 
					&& !EgressCorridor.class.isAssignableFrom(type);
		}
	}
	@Override
	public void activate() {
		super.activate();
	}

	@Override
	public void deactivate() {
		// Repaint is paused around the removal and the superclass deactivate.
		pauseRepaint();
		removeLastDisplay();
		super.deactivate();
		resumeRepaint(); 
	}
	@Override
	protected void propsChanged(T props, Object arg) {
		if(props().aPropChanged(CorridorBuilder.COMPLETED)) {
			this.finish(); 
		}
		else {
			updateDisplay();
		}
	}
	@Override
	public boolean cancel() {
		props().cancel(); 
		return super.cancel(); 
	}
	/**
	 * Clears both points, then tries each snap as point 0 and stops at the first that makes the
	 * builder valid. If none is valid, point 0 is left at the last snap tried, or stays null when
	 * there are no snaps.
	 */
	private void updateP1(Iterable<IsectInfo> isects) {
		props().pause();

		// clear point
		props().setPoint(0, null, true); 
		props().setPoint(1, null, true); 

		// set first valid
		for ( IsectInfo ii : isects ) {
			props().setPoint(0, ii.isectPoint, true); 
			if ( props().isValid() ) break; 
		}

		props().resume();
		repaintSurface();
	}
	private boolean isOnePoint() { return !isDragging(); } 
	private boolean isTwoPoint() { return isDragging(); }
	private void removeLastDisplay() {
		if ( d_lastDisplay != null) {
			d_scene.removeSceneObjects(d_lastDisplay); 
			d_lastDisplay=null; 
			repaintSurface(); 
		}
	}
	private void updateDisplay() {
		pauseRepaint(); 
		removeLastDisplay();
		// build returns null when the points do not form a corridor. In that case no preview is
		// shown, but the old one has already been removed.
		if ( props().build() != null ) {
			GeomDispMgr.BasicDisplay disp = new GeomDispMgr.BasicDisplay(getModelView().getDisplayProps(),props().build());
			disp.setTextSource(props().getLabelTextSrc(getModelView().getLengthUnits()[1], Color.GREEN));
			d_scene.addSceneObjects(disp);
			d_lastDisplay=disp; 
			repaintSurface(); 
		}
		resumeRepaint(); 
	}
	protected static class Func<PropT extends CorridorBuilder>  extends AToolFunction<NewCorrTool1Pt<PropT>> {

		@Override
		public void mouseMoved(NewCorrTool1Pt<PropT> tool, MouseEvent e) {
			// Hover previews point 0 from the current cursor snaps (P1). A press sets it from the
			// snaps at the press position (P0).
			tool.updateP1(tool.getP1().snaps);
		}


		@Override
		public Cursor getCursor(NewCorrTool1Pt<PropT> tool) {
			return null;
		}

		@Override
		public void mousePressed(NewCorrTool1Pt<PropT> tool, MouseEvent e) {
			if ( e.getButton() != MouseEvent.BUTTON1 ) return; 
			tool.updateP1(tool.getP0().snaps); 
		}


		@Override
		public void mouseDragged(NewCorrTool1Pt<PropT> tool, MouseEvent e) {
			if ( !tool.isDragging(MouseEvent.BUTTON1)) return;

			// set last valid
			tool.props().pause();

			// Tries each cursor snap as point 1 and keeps the first valid one. If none is valid,
			// point 1 is left at the last snap tried.
			for ( IsectInfo ii : tool.getP1().snaps ) {
				tool.props().setPoint(1, ii.isectPoint, true); 
				if ( tool.props().isValid() ) break; 
			}

			tool.props().resume();
		}


		@Override
		public void mouseReleased(NewCorrTool1Pt<PropT> tool, MouseEvent e) {
			if ( e.getButton() != MouseEvent.BUTTON1 ) return; 
			tool.props().pause();
			// When the release is within tolerance of the press, the gesture counts as a click and
			// point 1 is cleared, so the builder finishes from point 0 alone.
			if ( !CursorTool.aboveTolerance(0, tool.getP1().referenceSnapSc, tool.getP0().referenceSnapSc)) {
				tool.props().setPoint(1, null, true);
			}

			// finish is called on every left release, whether or not point 1 was set.
			tool.props().finish(e.getComponent());
			tool.props().resume(); 
		}
	}
}
