/*
 * Builds the Rotate tool's panel on ATransformPanel from a centre-point section, an angle section
 * and the completion buttons. The angle section keeps its field in step with the RotateManip: it
 * reloads on TRANSFORM_CHANGED and writes the typed angle back through setAngle.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.manip.RotateManip;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * The panel of the Rotate tool: the mode, the centre, the angle, and its buttons.
 */
public class RotatePanel extends ATransformPanel<RotateManip>
{
	private static final long serialVersionUID = 1L;

	public RotatePanel(MerlinData data)
	{
		super(data, 1000);
		addSection(new guiLabel(Intl.intl("Center:")));
		addSection(new TransformPointPanel(0));
		addSection(new AnglePanel());
		addCompletionPanel();
	}

	@Override
	protected String getXformName()
	{
		return Intl.intl("Rotate");
	}

	private static class AnglePanel extends APropEditPanel<RotateManip>
	{
		private static final long serialVersionUID = 1L;

		private final guiUnitDoubleField d_angleFld = initValueField(new MerlinUDF(NonSI.DEGREE_ANGLE), true);

		AnglePanel()
		{
			super(RotateManip.TRANSFORM_CHANGED);
			new GridBagHelper(this).addRow(new guiLabel(Intl.intl("Angle:")), d_angleFld);
		}

		@Override
		protected void updateFromProps(RotateManip props)
		{
			d_angleFld.setValue(props.getAngle());
		}

		@Override
		protected void updateToProps(RotateManip props)
		{
			// A cleared field gives null, which is passed to setAngle as is.
			props.setAngle((UnitDouble)d_angleFld.getValue());
		}
	}
}
