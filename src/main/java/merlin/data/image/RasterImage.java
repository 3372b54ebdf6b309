/*
 * Places an image in the model through a local-to-model transform, with an opacity and a
 * visibility flag. Each of these is also exposed as a typed property registered in PROP_TYPES.
 * Each property's first setter calls the public setter, which skips equal values and otherwise
 * raises changedEvt with that property. Each second lambda writes the field directly, with no
 * check and no event. The constructor, getLWXform and setLWXform copy the matrix, so callers do
 * not share the stored transform through them.
 */
package merlin.data.image;

import java.util.stream.Stream;

import javax.vecmath.Matrix4d;

import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.image.IImage;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * An image placed in the model (e.g. a floor plan to draw rooms over): the image and the
 * transform from its local coordinates (pixels scaled to its size) to the model.
 */
public class RasterImage extends NamedMerlinObj
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<RasterImage> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(RasterImage.class, null, NamedMerlinObj.PROPS);

	public static final TypedProp<Matrix4d> XFORM = TypedProps.build("RasterImage.XFORM", Matrix4d.class, (Matrix4d)null)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(RasterImage::getLWXform, Stream.empty())
		.attrSetter(RasterImage::setLWXform, (img, xform) -> img.d_xform = xform)
		.attrFinish();

	/**
	 * The stored float is wrapped in a new Opacity on each read, and the setter unwraps it with
	 * getValue, so the float stays the only stored form.
	 */
	public static final DisplayProp<IOpacity> OPACITY = PROP_TYPES.storeAsPlainOldData(MerlinData.OPACITY)
		.attrGetter(img -> new Opacity(img.d_opacity), Stream.empty())
		.attrSetter((img, opacity) -> img.setOpacity(opacity.getValue()), (img, opacity) -> img.d_opacity = opacity.getValue())
		.attrFinish();

	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsPlainOldData(MerlinData.VISIBILITY)
		.attrGetter(img -> img.d_visible, Stream.empty())
		.attrSetter(RasterImage::setVisible, (img, visible) -> img.d_visible = visible)
		.attrFinish();

	private IImage d_image;
	private Matrix4d d_xform;
	private float d_opacity = 1f;
	private boolean d_visible = true;

	public RasterImage(String name, IImage image, Matrix4d lwXform)
	{
		super(name);
		d_image = image;
		d_xform = new Matrix4d(lwXform);
	}

	public IImage getImage()
	{
		return d_image;
	}

	/**
	 * The transform from the image's local coordinates to the model.
	 */
	public Matrix4d getLWXform()
	{
		return new Matrix4d(d_xform);
	}

	public void setLWXform(Matrix4d xform)
	{
		if (d_xform.equals(xform)) return;
		d_xform = new Matrix4d(xform);
		changedEvt(XFORM);
	}

	public float getOpacity()
	{
		return d_opacity;
	}

	public void setOpacity(float opacity)
	{
		// This is an exact float comparison: setting 0.5f when 0.5f is already stored raises no
		// event.
		if (d_opacity == opacity) return;
		d_opacity = opacity;
		changedEvt(MerlinData.OPACITY);
	}

	public void setVisible(boolean visible)
	{
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
