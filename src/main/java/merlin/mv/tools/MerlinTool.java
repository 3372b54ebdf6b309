package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;

import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * Base of the model view's tools. A tool works on its settings (props, whose changes it is told
 * of) and hands the pointer's events to its tool function, after picking what lies under the
 * pointer: getP0() holds the pick where the button was pressed, getP1() the latest one.
 */
public abstract class MerlinTool<P extends MerlinProps> extends CursorTool implements Tool, Observer
{
	/** A pick: its snaps, best first, the working-plane point under the pointer and the screen point. */
	public static class PickInfo
	{
		public final List<IsectInfo> snaps;
		public final Point3d planePoint;
		public final Point2D referenceSnapSc;

		public PickInfo(List<IsectInfo> snaps, Point3d planePoint, Point2D referenceSnapSc)
		{
			this.snaps = snaps;
			this.planePoint = planePoint;
			this.referenceSnapSc = referenceSnapSc;
		}

		/** The best snap's point, or the working-plane point. */
		public Point3d getPoint()
		{
			return snaps.isEmpty() ? planePoint : snaps.get(0).isectPoint;
		}
	}

	private static final PickInfo NO_PICK = new PickInfo(List.of(), null, null);

	private final ModelView d_mv;
	@SuppressWarnings("rawtypes")
	private final AToolFunction d_func;
	private P d_props;
	private SnapMode d_snapMode = SnapMode.ANY;
	private IIsectFilter d_snapFilter = new DefaultFilter();
	private PickInfo d_p0 = NO_PICK, d_p1 = NO_PICK;
	private int d_button = 0;
	private boolean d_dragging = false;
	private int d_repaintPauses = 0;
	private boolean d_repaintPending = false;

	protected <T extends MerlinTool<P>> MerlinTool(ModelView mv, AToolFunction<T> func)
	{
		d_mv = mv;
		d_func = func;
	}

	public ModelView getModelView()
	{
		return d_mv;
	}

	public P props()
	{
		return d_props;
	}

	/** Sets the settings the tool works on, and observes them. */
	public void setProps(P props)
	{
		if (d_props != null)
			d_props.deleteObserver(this);
		d_props = props;
		if (d_props != null)
			d_props.addObserver(this);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		propsChanged(d_props, arg);
	}

	/** The settings changed; props().aPropChanged tells which. */
	protected void propsChanged(P props, Object arg)
	{
	}

	protected void setSnapInfo(SnapMode mode, IIsectFilter filter)
	{
		d_snapMode = mode;
		d_snapFilter = filter;
	}

	public void activate()
	{
		d_p0 = d_p1 = NO_PICK;
	}

	public void deactivate()
	{
		d_dragging = false;
		d_button = 0;
	}

	/** Cancels what the tool is doing; true if the tool handled it. */
	public boolean cancel()
	{
		d_dragging = false;
		repaintSurface();
		return true;
	}

	/** The tool's work is done: it is ready to start again. */
	public void finish()
	{
		d_dragging = false;
		d_p0 = d_p1 = NO_PICK;
		repaintSurface();
	}

	/** Holds repaints until resumeRepaint; then one repaint is made if any was asked for. */
	public void pauseRepaint()
	{
		d_repaintPauses++;
	}

	public void resumeRepaint()
	{
		if (d_repaintPauses > 0 && --d_repaintPauses == 0 && d_repaintPending)
			repaintSurface();
	}

	public void repaintSurface()
	{
		d_repaintPending = d_repaintPauses > 0;
		if (!d_repaintPending)
			d_mv.repaint();
	}

	public boolean isDragging()
	{
		return d_dragging;
	}

	public boolean isDragging(int button)
	{
		return d_dragging && d_button == button;
	}

	/** Whether the pointer moved more than tol pixels since the press. */
	public boolean dragAboveTolerance(int tol)
	{
		return aboveTolerance(tol, d_p1.referenceSnapSc, d_p0.referenceSnapSc);
	}

	public PickInfo getP0()
	{
		return d_p0;
	}

	public PickInfo getP1()
	{
		return d_p1;
	}

	/** Flips the tool's modifier (the Ctrl key). */
	protected void toggleModifier()
	{
	}

	private PickInfo pick(MouseEvent e)
	{
		return d_mv.pick(e.getPoint(), d_snapMode == SnapMode.ANY ? new DefaultFilter() : d_snapFilter);
	}

	@SuppressWarnings("unchecked")
	public Cursor getCursor()
	{
		return d_func.getCursor(this);
	}

	@SuppressWarnings("unchecked")
	public void mousePressed(MouseEvent e)
	{
		d_p0 = d_p1 = pick(e);
		d_button = e.getButton();
		d_dragging = false;
		d_func.mousePressed(this, e);
	}

	@SuppressWarnings("unchecked")
	public void mouseDragged(MouseEvent e)
	{
		d_p1 = pick(e);
		d_dragging |= aboveTolerance(2, d_p1.referenceSnapSc, d_p0.referenceSnapSc);
		d_func.mouseDragged(this, e);
	}

	@SuppressWarnings("unchecked")
	public void mouseReleased(MouseEvent e)
	{
		d_p1 = pick(e);
		d_func.mouseReleased(this, e);
		d_dragging = false;
		d_button = 0;
	}

	@SuppressWarnings("unchecked")
	public void mouseMoved(MouseEvent e)
	{
		d_p1 = pick(e);
		d_func.mouseMoved(this, e);
	}

	/** Escape cancels; Ctrl toggles the modifier. */
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			cancel();
		else if (e.getKeyCode() == KeyEvent.VK_CONTROL)
			toggleModifier();
	}
}
