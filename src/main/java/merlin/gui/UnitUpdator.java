package merlin.gui;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitUpdatableComponent;

/**
 * Tells the components that show values in display units when the model's unit system changes,
 * so they show their values in the new units. Components are not kept alive by it.
 */
public class UnitUpdator {

	private static final Set<UnitUpdatableComponent> s_comps = Collections.newSetFromMap(new WeakHashMap<>());
	private static MerlinData s_observed;

	/** Updates the component on each change of the unit system. */
	public static synchronized void addComp(UnitUpdatableComponent comp) {
		s_comps.add(comp);
		MerlinData md = MerlinApp.getAppData();
		if ((md != null) && (md != s_observed)) {
			s_observed = md;
			md.getEvents().addObserverInDomain(events -> SwingUtilities.invokeLater(() -> update(md)), MerlinData.class, false, false,
					MerlinData.UNITSYSTEM_CHANGED);
		}
	}

	private static synchronized void update(MerlinData md) {
		for (UnitUpdatableComponent c : s_comps.toArray(new UnitUpdatableComponent[0])) {
			c.update(md.getUnitSystem().getUnit(0));
		}
	}
}
