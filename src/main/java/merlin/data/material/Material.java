/*
 * Holds a surface material's attributes and the width and height of one texture tile, and reads
 * and writes it as an XML properties descriptor. A texture is found only when the attributes are a
 * MatAttrs, so otherwise getImages, setImages and save all see no texture. Width and height change
 * together through setSize, which raises one event for both, and the attributes change through
 * setAttributes. load builds the object and writes its sizes straight into the fields, and it
 * resolves the texture path the way save wrote it.
 */
package merlin.data.material;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A surface material: its attributes (an optional texture image) and the size of one tile of
 * the texture on a surface. Library materials are kept in descriptor files beside their images.
 */
public class Material extends NamedMerlinObj implements IMaterial
{
	private static final long serialVersionUID = 1L;

	private static final String UV_SET = "uvset";
	private static final UnitDouble DEF_SIZE = new UnitDouble(1.0, SI.METER);

	public static final PropertyDefs<Material> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(Material.class, null, NamedMerlinObj.PROPS);

	public static final TypedProp<IMatAttrs> ATTRIBUTES = TypedProps.build("Material.ATTRIBUTES", IMatAttrs.class, (IMatAttrs)new MatAttrs(null))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(Material::getAttributes, Stream.empty())
		.attrSetter(Material::setAttributes, (mat, attrs) -> mat.d_attrs = attrs)
		.attrFinish();

	/**
	 * Setting the width alone goes through setSize with the current height, so it raises the same
	 * paired WIDTH and HEIGHT event. The second lambda writes the field with no event.
	 */
	public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.build("Material.WIDTH", DEF_SIZE, Intl.intl("Width"), Intl.intl("The width of one tile of the texture."), 0)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(Material::getWidth, Stream.empty())
		.attrSetter((mat, width) -> mat.setSize(width, mat.d_height), (mat, width) -> mat.d_width = width)
		.attrFinish();

	public static final DisplayProp<UnitDouble> HEIGHT = DisplayProps.build("Material.HEIGHT", DEF_SIZE, Intl.intl("Height"), Intl.intl("The height of one tile of the texture."), 0)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(Material::getHeight, Stream.empty())
		.attrSetter((mat, height) -> mat.setSize(mat.d_width, height), (mat, height) -> mat.d_height = height)
		.attrFinish();

	private IMatAttrs d_attrs;
	private UnitDouble d_width = DEF_SIZE;
	private UnitDouble d_height = DEF_SIZE;

	public Material(String name, IMatAttrs attrs)
	{
		super(name);
		d_attrs = attrs;
	}

	@Override
	public IMatAttrs getAttributes()
	{
		return d_attrs;
	}

	public void setAttributes(IMatAttrs attrs)
	{
		// Objects.equals lets either value be null, and a change raises only ATTRIBUTES.
		if (Objects.equals(d_attrs, attrs)) return;
		d_attrs = attrs;
		changedEvt(ATTRIBUTES);
	}

	public UnitDouble getWidth()
	{
		return d_width;
	}

	public UnitDouble getHeight()
	{
		return d_height;
	}

	/**
	 * Sets the size of one tile of the texture.
	 */
	public void setSize(UnitDouble width, UnitDouble height)
	{
		if (d_width.equals(width) && d_height.equals(height)) return;
		d_width = width;
		d_height = height;
		changedEvt(WIDTH, HEIGHT);
	}

	private Texture getTexture()
	{
		return d_attrs instanceof MatAttrs attrs ? attrs.getTexture() : null;
	}

	/**
	 * The texture images of the material.
	 */
	public List<IImage> getImages()
	{
		Texture tex = getTexture();
		List<IImage> images = new ArrayList<>();
		// The list holds zero or one image and is a new list on each call.
		if (tex != null) images.add(tex.image);
		return images;
	}

	/**
	 * Replaces the texture images (in the order of getImages).
	 */
	public void setImages(List<IImage> images)
	{
		Texture tex = getTexture();
		// With no texture or an empty list nothing changes. Only the first image is used, and the
		// new repeated texture keeps the old texture's UV set.
		if (tex == null || images.isEmpty()) return;
		setAttributes(new MatAttrs(Texture.repeated(images.get(0), tex.uvSet)));
	}

	/**
	 * The material as a key that compares images by their pixels.
	 */
	public HashMaterial makeImagesHashable()
	{
		return new HashMaterial(this);
	}

	/**
	 * Writes the material's descriptor (an XML properties file) in the folder; the texture
	 * image is referred to by its path relative to the folder when it lies there.
	 */
	public void save(File dir, String fileName) throws IOException
	{
		dir.mkdirs();
		Properties props = new Properties();
		props.setProperty("name", getName());
		// Sizes are stored in meters as decimal text, e.g. a 1 m tile becomes "1.0".
		props.setProperty("width", Double.toString(d_width.getValue(SI.METER)));
		props.setProperty("height", Double.toString(d_height.getValue(SI.METER)));
		Texture tex = getTexture();
		if (tex != null)
		{
			File img = new File(tex.image.getFilename());
			// File.equals compares paths as written, so the image is stored by its bare name only
			// when its parent path matches dir exactly. Otherwise the path is kept as getPath
			// gives it.
			props.setProperty("texture", dir.equals(img.getParentFile()) ? img.getName() : img.getPath());
		}
		try (OutputStream out = new FileOutputStream(new File(dir, fileName)))
		{
			props.storeToXML(out, null, "UTF-8");
		}
	}

	/**
	 * Reads a material from its descriptor in the folder (see save).
	 */
	public static Material load(File dir, String fileName) throws IOException
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, fileName)))
		{
			props.loadFromXML(in);
		}
		String texture = props.getProperty("texture");
		Texture tex = null;
		if (texture != null)
		{
			// An absolute path is used as is, and a bare name is resolved in the descriptor's
			// folder, matching what save writes.
			File img = new File(texture).isAbsolute() ? new File(texture) : new File(dir, texture);
			// The UV set is always UV_SET, since save writes none.
			tex = Texture.repeated(MaterialDB.loadImage(img.getAbsolutePath()), UV_SET);
		}
		// A descriptor with no name takes the file name, and missing sizes fall back to 1 m. Size
		// text that is not a number makes parseDouble throw NumberFormatException.
		Material mat = new Material(props.getProperty("name", fileName), new MatAttrs(tex));
		mat.d_width = new UnitDouble(Double.parseDouble(props.getProperty("width", "1")), SI.METER);
		mat.d_height = new UnitDouble(Double.parseDouble(props.getProperty("height", "1")), SI.METER);
		return mat;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
