package merlin.gui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

/**
 * A button that shows a material (with its texture) and chooses another in the material dialog;
 * a choice is told to the observers.
 */
public class MaterialBtn extends JButton implements Modifiable, IObservable {
	private static final long serialVersionUID = 1L;

	private final boolean d_includeNull;
	private final List<Supplier<IObserver>> d_observers = new ArrayList<>();
	private Material d_material;
	private boolean d_multiple;
	private boolean d_modified;

	/** With includeNull, no material is a choice too. */
	public MaterialBtn(boolean includeNull) {
		d_includeNull = includeNull;
		addActionListener(e -> choose());
		showValue();
	}

	private void choose() {
		MerlinData md = MerlinApp.getAppData();
		MaterialDlg dlg = new MaterialDlg((JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this), md.materials,
				d_multiple ? null : d_material, d_includeNull);
		dlg.setVisible(true);
		Material choice = dlg.getChoice();
		if ((choice == null) && !d_includeNull) {
			return;
		}
		if (d_multiple || !Objects.equals(choice, d_material)) {
			setMaterial(choice);
			setModified(true);
			for (Supplier<IObserver> o : new ArrayList<>(d_observers)) {
				if (o.get() != null) {
					o.get().update(this, choice);
				}
			}
		}
	}

	private void showValue() {
		if (d_multiple) {
			setText(Intl.intl("<multiple>"));
			setIcon(null);
		}
		else if (d_material == null) {
			setText(Intl.intl("<none>"));
			setIcon(null);
		}
		else {
			setText(d_material.getName());
			setIcon(guiUtil.getIconsAsync(icons -> {}, d_material, 16, 16, 0, thunderheadeng.gui.guiUtil.ImageFilter.NORMAL)[0]);
		}
	}

	/** The material chosen (null: none, or several while mixed). */
	public Material getMaterial() {
		return d_multiple ? null : d_material;
	}

	public void setMaterial(Material material) {
		d_material = material;
		d_multiple = false;
		showValue();
	}

	/** Shows that the objects have several materials. */
	public void setMultiple() {
		d_multiple = true;
		showValue();
	}

	/** Tells the observer of each choice; weak when the button must not keep it alive. */
	public void addObserver(IObserver observer, boolean weak) {
		WeakReference<IObserver> ref = new WeakReference<>(observer);
		d_observers.add(weak ? ref::get : () -> observer);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
