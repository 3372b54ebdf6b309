/*
 * Buffers additions and moves of displayable geometry in a dirty set and applies them to an owned
 * GeomLocator only when getLocator or updateDirty runs, so repeated updates of one object cost a
 * single locator update. Removal goes to the locator immediately.
 */
package merlin.geom;

import java.util.ArrayList;
import java.util.Set;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;

public class GeomLocation {

	private final GeomLocator d_locator;

	private Set<IDisplayableGeomSrc> d_dirtyGeom;

	public GeomLocation(MerlinData data) {
		
		d_locator = new GeomLocator(data);
			
		clearDirty();
		
		
	}
	
	private void clearDirty() {
		
		d_dirtyGeom = new LinkedIdentityHashSet<>();
		
	}

	public AABox getBounds() {

		return d_locator.getBounds();
	}

	public void add(IDisplayableGeomSrc geom) {

		d_dirtyGeom.add(geom);
	
	}

	public void remove(IDisplayableGeomSrc geom) {

		d_locator.remove(geom);

		d_dirtyGeom.remove(geom);
	
	}
	
	public void update(IDisplayableGeomSrc geom) {

		d_dirtyGeom.add(geom);

	}

	public AABox getBounds(Object obj) {

		// Goes through getLocator so pending changes are applied before the lookup, unlike
		// getBounds() with no argument.
		return getLocator().getBounds(obj);
	}

	public GeomLocator getLocator() {
		
		updateDirty();
		
		return d_locator;
		
	}

	public synchronized void updateDirty() {
		if (d_dirtyGeom.isEmpty())
			return;
		
		// The dirty set is copied and replaced before the locator is touched.
		ArrayList<IDisplayableGeomSrc> dirty = new ArrayList<>(d_dirtyGeom);

		// clear dirty before updating the locator
		clearDirty();

		int count = dirty.size();

		for (int m = 0; m < count; ++m)

			d_locator.update(dirty.get(m));

	}

}
