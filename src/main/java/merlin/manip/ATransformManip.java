package merlin.manip;

import java.awt.Component;
import java.util.Collection;

import merlin.data.IMerlinObj;
import merlin.util.MerlinProps;

/**
 * The settings of a tool that transforms the selection (moves, rotates, mirrors it): whether it
 * transforms copies and how many, and whether copies get new random values. The tool tells when
 * its transform changes, is applied or is cancelled.
 */
public abstract class ATransformManip extends MerlinProps
{
	public static final Object COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED";
	public static final Object RANDOMIZE_COPIES = "ATransformManip.RANDOMIZE_COPIES";
	public static final Object TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED";
	public static final Object OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED";
	public static final Object CANCELLED = "ATransformManip.CANCELLED";

	private int d_numCopies = 1;
	private boolean d_copyMode = false;
	private boolean d_randomizeCopies = false;

	/**
	 * The objects the tool transforms.
	 */
	public abstract Collection<? extends IMerlinObj> getSelection();

	/**
	 * Whether the tool has a transform it can apply.
	 */
	public abstract boolean isTransformValid();

	/**
	 * Applies the transform to the selection, or in copy mode to each of the copies.
	 */
	protected abstract void applyTransform(Component src);

	/**
	 * Applies the transform (when valid), tells the observers, then runs after.
	 */
	public void transform(Component src, Runnable after)
	{
		if (!isTransformValid()) return;
		applyTransform(src);
		firePropChanged(OBJS_TRANSFORMED);
		after.run();
	}

	public void cancel()
	{
		firePropChanged(CANCELLED);
	}

	public int getNumCopies()
	{
		return d_numCopies;
	}

	public void setNumCopies(int numCopies)
	{
		if (d_numCopies == numCopies) return;
		d_numCopies = numCopies;
		firePropChanged(COPY_MODE_CHANGED);
	}

	public boolean getCopyMode()
	{
		return d_copyMode;
	}

	public void setCopyMode(boolean copyMode)
	{
		if (d_copyMode == copyMode) return;
		d_copyMode = copyMode;
		firePropChanged(COPY_MODE_CHANGED);
	}

	public boolean getRandomizeCopies()
	{
		return d_randomizeCopies;
	}

	public void setRandomizeCopies(boolean randomize)
	{
		if (d_randomizeCopies == randomize) return;
		d_randomizeCopies = randomize;
		firePropChanged(RANDOMIZE_COPIES);
	}
}
