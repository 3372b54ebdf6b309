package merlin.gui;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.value.ObjComboBox;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;

/**
 * Combo box of the model's objects of a source (e.g. all profiles), kept up to date as objects
 * are added, removed or renamed. While it reloads its items it holds its update lock, which the
 * property connections share, so a reload is not taken for an edit.
 */
public class MerlinComboBox<T extends IMerlinObj> extends ObjComboBox<T> {
	private static final long serialVersionUID = 1L;

	private final ObjSource<T> d_source;
	private final Semaphore d_updateLock = new Semaphore(1);

	public MerlinComboBox(MerlinData md, ObjSource<T> source) {
		super(md, source, null);
		d_source = source;
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				reload();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		WeakReference<MerlinComboBox<T>> ref = new WeakReference<>(this);
		md.getEvents().addObserverInDomain(new IEventObserver() {
			@Override
			public void update(thunderheadeng.util.Events events) {
				MerlinComboBox<T> cb = ref.get();
				if (cb == null) {
					events.removeObserverInDomain(this);
				}
				else if (events.isAffected(source.type)) {
					SwingUtilities.invokeLater(cb::reload);
				}
			}
		}, source.type, true, true);
	}

	/** A combo box of the model's objects of the type. */
	public MerlinComboBox(MerlinData md, Class<T> type) {
		this(md, ObjSources.fromModelRobust(md, type, null));
	}

	/** A combo box of the extra choices followed by the model's objects of the type. */
	public MerlinComboBox(MerlinData md, Class<T> type, T[] extra) {
		this(md, ObjSources.fromModelRobust(md, type, null, Predicates.alwaysTrue(), o -> 0, null, d -> Arrays.asList(extra)));
	}

	/** The lock held while the items are reloaded. */
	public Semaphore getUpdateLock() {
		return d_updateLock;
	}

	/** Reads the source's objects again, keeping the selection. */
	protected void reload() {
		boolean locked = d_updateLock.tryAcquire();
		try {
			Object sel = getSelectedItem();
			DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
			d_source.getObjs().get().forEach(model::addElement);
			if (sameItems(model)) {
				return;
			}
			boolean modified = isModified();
			setModel(model);
			model.setSelectedItem(((sel != null) && (model.getIndexOf(sel) >= 0)) ? sel : null);
			setModified(modified);
		}
		finally {
			if (locked) {
				d_updateLock.release();
			}
		}
	}

	private boolean sameItems(DefaultComboBoxModel<T> model) {
		if (model.getSize() != getItemCount()) {
			return false;
		}
		for (int i = 0; i < model.getSize(); i++) {
			if (!Objects.equals(model.getElementAt(i), getItemAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** An object not listed yet (e.g. just made) is listed first. */
	@Override
	public void setSelectedItem(Object item) {
		if ((item != null) && (d_source != null) && (((DefaultComboBoxModel<?>)getModel()).getIndexOf(item) < 0)) {
			reload();
		}
		super.setSelectedItem(item);
	}
}
