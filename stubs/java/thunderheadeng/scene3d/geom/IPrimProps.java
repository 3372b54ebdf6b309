/*
 * Stand-in for the renderer's display props, written from the project's calls: how one primitive
 * (face, edge or vertex) is drawn. Props are values: the setters return changed copies.
 */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

public interface IPrimProps {
	/**
	 * Stipple pattern of a solid line.
	 */
	int DEF_STIPPLE = 0xFFFF;

	IPrimProps DEF = new GenericProps(Color.WHITE, null);

	Color getColor();

	IMaterial getMaterial();

	IPrimProps setColor(Color color);

	IPrimProps setMaterial(IMaterial material);

	/**
	 * Base of the props: a color and an optional material.
	 */
	abstract class AProps implements IPrimProps, Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		protected Color d_color;
		protected IMaterial d_material;

		protected AProps(Color color, IMaterial material) {
			d_color = color;
			d_material = material;
		}

		@Override
		public Color getColor() {
			return d_color;
		}

		@Override
		public IMaterial getMaterial() {
			return d_material;
		}

		@Override
		public IPrimProps setColor(Color color) {
			AProps copy = copy();
			copy.d_color = color;
			return copy;
		}

		@Override
		public IPrimProps setMaterial(IMaterial material) {
			AProps copy = copy();
			copy.d_material = material;
			return copy;
		}

		private AProps copy() {
			try {
				return (AProps) clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		/**
		 * Materials compare by identity.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null || obj.getClass() != getClass())
				return false;
			AProps o = (AProps) obj;
			return Objects.equals(d_color, o.d_color) && d_material == o.d_material;
		}

		@Override
		public int hashCode() {
			return Objects.hash(getClass(), d_color, System.identityHashCode(d_material));
		}
	}

	/**
	 * Props that say nothing about the primitive's kind.
	 */
	class GenericProps extends AProps {
		private static final long serialVersionUID = 1L;

		public GenericProps(Color color, IMaterial material) {
			super(color, material);
		}
	}

	class Face extends AProps {
		private static final long serialVersionUID = 1L;

		private final int d_flags;

		public Face(Color color, IMaterial material, int flags) {
			super(color, material);
			d_flags = flags;
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj) && d_flags == ((Face) obj).d_flags;
		}

		@Override
		public int hashCode() {
			return 31 * super.hashCode() + d_flags;
		}
	}

	class Edge extends AProps {
		private static final long serialVersionUID = 1L;

		private final double d_width;
		private final int d_stipple;
		private final int d_flags;

		public Edge(Color color, double width, int stipple, int flags) {
			super(color, null);
			d_width = width;
			d_stipple = stipple;
			d_flags = flags;
		}

		@Override
		public boolean equals(Object obj) {
			if (!super.equals(obj))
				return false;
			Edge o = (Edge) obj;
			return d_width == o.d_width && d_stipple == o.d_stipple && d_flags == o.d_flags;
		}

		@Override
		public int hashCode() {
			return Objects.hash(super.hashCode(), d_width, d_stipple, d_flags);
		}
	}

	class Vertex extends AProps {
		private static final long serialVersionUID = 1L;

		private final double d_size;

		public Vertex(Color color, double size) {
			super(color, null);
			d_size = size;
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj) && d_size == ((Vertex) obj).d_size;
		}

		@Override
		public int hashCode() {
			return 31 * super.hashCode() + Double.hashCode(d_size);
		}
	}
}
