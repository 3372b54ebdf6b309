package merlin.mv.displays;

import java.awt.Color;
import java.util.EnumSet;
import java.util.function.Predicate;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.geom.IMerlinDispProps;
import merlin.mv.MerlinColors;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;

/**
 * How the model's geometry is drawn: the colors (from MerlinColors), materials and opacities of its
 * faces and edges, the curve and face errors (the model's simulation parameters) and the door and
 * stair draw options. The simulation export uses the same props to turn the model into geometry.
 */
public class MerlinDispProps implements IMerlinDispProps, INativeDisplayProps
{
	public static final Color QUEUE_COLOR = new Color(204, 0, 204);
	public static final Color CORRIDOR_COLOR = new Color(0, 153, 0);

	/** What rooms are colored by; prefId is the value kept in the preferences. */
	public enum ColorRoomsBy
	{
		SET_COLOR(0);

		public final int prefId;

		ColorRoomsBy(int prefId)
		{
			this.prefId = prefId;
		}
	}

	/** What occupant targets are colored by. */
	public enum ColorOccTargetsBy
	{
		DEFAULT
	}

	private final MerlinData d_md;
	private final MerlinColors d_colors;
	private final Predicate<Object> d_isWireframe;
	private int d_doorDrawOptions = DDO_ONEWAY;
	private int d_stairDrawOptions = CDO_EDGES | CDO_DIR_ARROW;
	private final EnumSet<BlockageOptions> d_blockageOptions = EnumSet.noneOf(BlockageOptions.class);

	/**
	 * @param isWireframe tells which objects are drawn as wireframes
	 */
	public MerlinDispProps(MerlinData md, MerlinColors colors, Predicate<Object> isWireframe)
	{
		d_md = md;
		d_colors = colors;
		d_isWireframe = isWireframe;
	}

	/** Rooms have one coloring, their set color, so there is nothing to keep. */
	public void setColorRoomsBy(ColorRoomsBy colorBy)
	{
	}

	/** Occupant targets have one coloring, the default, so there is nothing to keep. */
	public void setColorOccTargetsBy(ColorOccTargetsBy colorBy)
	{
	}

	/** Sets (on) or clears the given DDO_ option bits. */
	public void setDoorDrawOptions(int options, boolean on)
	{
		d_doorDrawOptions = on ? d_doorDrawOptions | options : d_doorDrawOptions & ~options;
	}

	/** Sets (on) or clears the given CDO_ option bits. */
	public void setStairDrawOptions(int options, boolean on)
	{
		d_stairDrawOptions = on ? d_stairDrawOptions | options : d_stairDrawOptions & ~options;
	}

	private Color withOpacity(Color color, float opacity)
	{
		int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f);
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	@Override
	public IPrimProps getFaceProps(IMerlinObj obj, EgressType type, IMaterial mat, Color color, float opacity)
	{
		Color base = color != null ? color : d_colors.getColor(type);
		return new IPrimProps.Face(withOpacity(base, opacity), mat, 0);
	}

	@Override
	public IPrimProps getEdgeProps(IMerlinObj obj, EgressType type, Color color, float lineWidth)
	{
		Color base = color != null ? color : d_colors.getColor(EgressType.BOUNDARY);
		return new IPrimProps.Edge(base, lineWidth, IPrimProps.DEF_STIPPLE, 0);
	}

	@Override
	public Color getTextColor(IMerlinObj obj)
	{
		return Color.BLACK;
	}

	@Override
	public double getCurveError()
	{
		return d_md.simParams.get(SimParams.EDGE_ERROR);
	}

	@Override
	public double getFaceError()
	{
		return d_md.simParams.get(SimParams.FACE_ERROR);
	}

	@Override
	public int getCorridorDrawOptions()
	{
		return d_stairDrawOptions;
	}

	@Override
	public int getDoorDrawOptions()
	{
		return d_doorDrawOptions;
	}

	@Override
	public EnumSet<BlockageOptions> getBlockageOptions()
	{
		return d_blockageOptions;
	}

	@Override
	public boolean isWireframe(Object obj)
	{
		return d_isWireframe.test(obj);
	}
}
