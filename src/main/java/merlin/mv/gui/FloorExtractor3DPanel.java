/*
 * Assembles the floor extraction editor from three stacked sections: a pick-point location field,
 * fields for maximum slope, head height and gap tolerance, and an Extract button. A typed location
 * is resolved to the imported geometry lying at that point, and both are stored on the
 * FloorExtractor3D. The Extract button is enabled only when the extractor reports that a floor can
 * be extracted.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

public class FloorExtractor3DPanel extends APropEditPanel<FloorExtractor3D> {

	// serialization
	private static final long serialVersionUID = 6149943644843713312L;

	
	private final LocationPanel<FloorExtractor3D> d_locPanel;
	private final PropPanel d_propPanel;
	private final ExtractPanel d_extractPnl;


	public FloorExtractor3DPanel() {
		super();

		// create child panels
		d_locPanel = new LocationPanel<FloorExtractor3D>(6, FloorExtractor3D.PICK_POINT_CHANGED) {

			// serialization
			private static final long serialVersionUID = -1339860838336975815L;

			@Override
			protected void updateFromProps(FloorExtractor3D props) {
				setValue(props.getPickPoint());
			}

			@Override
			protected void updateToProps(FloorExtractor3D props) {
				UnitPoint3D loc = getValue();
				MerlinData md = MerlinApp.getApp().getData();
				// The finder gets the point in Geometry.LENGTH_UNIT with a 1e-06 tolerance and
				// skips geometry flagged as ignored in model generation.
				PointGeomFinder<ImportedGeom> finder = new PointGeomFinder<>(loc.getPoint3dValue(Geometry.LENGTH_UNIT),
						1e-06,
						ImportedGeom.class, o -> !o.isIgnoredInModelGeneration());
				md.geomLocation.getLocator().find(finder.test, finder.result, 0);
				// The first key the result map yields becomes the pick geometry, or null when
				// nothing was found. The point is stored in either case.
				ImportedGeom pickGeom = (!finder.getResults().isEmpty() ?
						(ImportedGeom)finder.getResults().keySet().iterator().next() : null);
				props.setPickPoint(loc, pickGeom);
			}

		};
		d_propPanel = new PropPanel();
		d_extractPnl = new ExtractPanel();


		// add child panels
		addSection(d_locPanel);
		addSeparator();
		addSection(d_propPanel);
		addSeparator();
		addSection(d_extractPnl);
	}


	//=====================================================================
	private static class PropPanel extends APropEditPanel<FloorExtractor3D> {

		// serialization
		private static final long serialVersionUID = 318855505691654682L;


		/**
		 * Slope is entered in degrees and bounded between 0 and 90.
		 */
		private final guiUnitDoubleField d_maxSlopeFld = initValueField(new MerlinUDF(NonSI.DEGREE_ANGLE, DoubleVR.between(0.0, 90.0, true, false)), true); 
		/**
		 * Head height is entered in meters and must be above zero, as must the gap tolerance
		 * below.
		 */
		private final guiUnitDoubleField d_maxHeadHeight = initValueField(new MerlinUDF(SI.METER, DoubleVR.above(0.0, true)), true);
		private final guiUnitDoubleField d_gapTolerance = initValueField(new MerlinUDF(6, DoubleVR.above(0.0, true)), true);


		public PropPanel() {
			super(FloorExtractor3D.GAP_TOLERANCE, FloorExtractor3D.HEAD_HEIGHT_CHANGED, FloorExtractor3D.SLOPE_CHANGED);

			
			// create labels
			guiLabel slopeLbl = new guiLabel(Intl.intl("Max Slope: "));
			slopeLbl.setToolTipText(Intl.intl("Maximum traversable slope of 3D geometry."));
				
			guiLabel heightLbl = new guiLabel(Intl.intl("Max Head Height:"));
			heightLbl.setToolTipText(Intl.intl("Height at which to cut obstructions from the floor."));

			guiLabel gapLbl = new guiLabel(Intl.intl("Gap Tolerance:"));
			gapLbl.setToolTipText(Intl.intl("Minimum width of allowable gaps between walls (gaps smaller than this size are closed)."));
			
				
			// layout GUI
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(slopeLbl, d_maxSlopeFld);
			gb.addRow(heightLbl, d_maxHeadHeight);
			gb.addRow(gapLbl, d_gapTolerance);
		}

		
		@Override
		protected void updateToProps(FloorExtractor3D props) {
			// The three setters run between pause and resume so they are applied as one batch.
			props.pause();
			{
				props.setMaxHeadHeight((UnitDouble)d_maxHeadHeight.getValue());
				props.setMaxSlope((UnitDouble)d_maxSlopeFld.getValue());
				props.setGapTolerance((UnitDouble)d_gapTolerance.getValue());
				
			}
			props.resume();
		}


		@Override
		protected void updateFromProps(FloorExtractor3D props) {
			d_maxSlopeFld.setValue(props.getMaxSlope());
			d_maxHeadHeight.setValue(props.getMaxHeadHeight());
			d_gapTolerance.setValue(props.getGapTolerance());
		}

	}


	//=====================================================================
	private static class ExtractPanel extends APropEditPanel<FloorExtractor3D> {

		// serialization
		private static final long serialVersionUID = 8615370238776193857L;


		// buttons
		private final JButton d_extractBtn = initButton(new JButton(Intl.intl("Extract")));


		public ExtractPanel() {
			super(FloorExtractor3D.PICK_POINT_CHANGED);
			
			d_extractBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The button is passed to extractFloor as the source component.
					props().extractFloor(d_extractBtn);
				}
			});

			// layout panel
			add(d_extractBtn);
		}

		
		@Override
		protected void updateFromProps(FloorExtractor3D props) {
			// Follows canExtractFloor, which is rechecked each time the panel reloads from the
			// extractor.
			d_extractBtn.setEnabled(props.canExtractFloor());
		}

	}

}
