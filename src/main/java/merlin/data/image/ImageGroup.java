package merlin.data.image;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;

/**
 * A group of the images of a model (older files kept them on floors).
 */
public class ImageGroup extends GeomComposite<RasterImage>
{
	/**
	 * Fixed: files written with an older form of this class are read with this id (MerlinOIS).
	 */
	private static final long serialVersionUID = 9212342643049677319L;

	public ImageGroup()
	{
		super(Intl.intl("Images"));
	}

	@Override
	public java.util.function.Predicate<IMerlinObj> getFilter()
	{
		return obj -> obj instanceof RasterImage || obj instanceof ImageGroup;
	}
}
