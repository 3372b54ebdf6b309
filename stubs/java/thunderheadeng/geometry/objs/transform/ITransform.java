/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

/** An affine transform of geometry, kept as the operation it is (translation, rotation...). */
public interface ITransform extends Serializable
{
	/** The transform's matrix (a new one). */
	Matrix4d getMatrix();

	boolean isIdentity();

	default TransformInfo getInfo()
	{
		return new TransformInfo(this);
	}
}
