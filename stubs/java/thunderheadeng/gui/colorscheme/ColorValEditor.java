/*
 * Replacement of the maker's library class thunderheadeng.gui.colorscheme.ColorValEditor, written
 * from the project's calls.
 */
package thunderheadeng.gui.colorscheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.function.Function;

import javax.vecmath.Tuple3f;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

/** Editor of a colour kept as some other type (e.g. a Point3f of 0..1 components). */
@SuppressWarnings("deprecation")
public class ColorValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	private final ColorButton d_button = new ColorButton(1);
	private final Function<? super T, Color> d_toColor;
	private final Function<Color, ? extends T> d_fromColor;

	private ColorValEditor(Class<T> type, Function<? super T, Color> toColor, Function<Color, ? extends T> fromColor) {
		super(type);
		d_toColor = toColor;
		d_fromColor = fromColor;
		setLayout(new BorderLayout());
		add(d_button, BorderLayout.WEST);
		d_button.addObserver((o, arg) -> updateValue());
	}

	/** Editor of a colour kept as a tuple of red, green and blue from 0 to 1. */
	public static <T extends Tuple3f> ColorValEditor<T> t3f(Class<T> type) {
		return new ColorValEditor<>(type, t -> new Color(clamp(t.x), clamp(t.y), clamp(t.z)), c -> {
			try {
				T t = type.getDeclaredConstructor().newInstance();
				float[] rgb = c.getRGBColorComponents(null);
				t.set(rgb[0], rgb[1], rgb[2]);
				return t;
			}
			catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(type + " can't be made", e);
			}
		});
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_button.setEnabled(enabled);
	}

	@Override
	protected void loadValue(T value) {
		d_button.setColor(d_toColor.apply(value));
	}

	@Override
	protected T saveValue(Mediator mediator) {
		return (d_button.getColor() != null) ? d_fromColor.apply(d_button.getColor()) : null;
	}
}
