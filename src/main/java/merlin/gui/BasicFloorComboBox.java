/*
 * Shows the floors from the model's floor source, dropping null entries and passing the rest
 * through a filter that can be replaced later. The filter sits in an AtomicReference shared with
 * the source's supplier, so setFilter swaps it and reload lists only the floors that pass.
 */
package merlin.gui;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.gui.framework.ObjSource;

/** Combo box of the model's floors (lowest first), optionally limited by a filter. */
public class BasicFloorComboBox extends MerlinComboBox<Floor> {
	private static final long serialVersionUID = 1L;

	/**
	 * Passed in through the private constructor because the source built in filtered must capture
	 * it before super runs, which is before any field can be set.
	 */
	private final AtomicReference<Predicate<? super Floor>> d_filter;

	public BasicFloorComboBox(MerlinData md) {
		this(md, new AtomicReference<>(f -> true));
	}

	private BasicFloorComboBox(MerlinData md, AtomicReference<Predicate<? super Floor>> filter) {
		super(md, filtered(md, filter));
		d_filter = filter;
	}

	private static ObjSource<Floor> filtered(MerlinData md, AtomicReference<Predicate<? super Floor>> filter) {
		ObjSource<Floor> floors = ObjSources.getFloors(md, null);
		return new ObjSource<>(Floor.class, floors.format, floors.fontStyle,
				() -> floors.getObjs().get().filter(f -> (f != null) && filter.get().test(f)), true);
	}

	/** Lists only the floors that pass the filter. */
	public void setFilter(MerlinData md, Predicate<? super Floor> filter) {
		d_filter.set(filter);
		reload();
	}
}
