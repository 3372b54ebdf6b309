/*
 * Marks a raster image as a background image. It adds no state or behavior of its own and only
 * gives the type its own property definitions, inherited in full from RasterImage.
 */
package merlin.data.image;

import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.image.IImage;

import javax.vecmath.Matrix4d;

/**
 * A background image the user adds to trace the model over.
 */
public class BGImage extends RasterImage
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<BGImage> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(BGImage.class, null, RasterImage.PROP_TYPES);

	public BGImage(String name, IImage image, Matrix4d lwXform)
	{
		super(name, image, lwXform);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
