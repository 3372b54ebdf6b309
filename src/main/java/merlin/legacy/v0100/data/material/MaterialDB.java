package merlin.legacy.v0100.data.material;

import java.io.IOException;
import java.util.Collection;

import merlin.data.material.Material;
import merlin.io.MerlinOIS;

/**
 * Reads the materials of model files from version 0027 to 0100, which stored them after the model.
 */
public class MaterialDB {
	@SuppressWarnings("unchecked")
	public static merlin.data.material.MaterialDB readObject(MerlinOIS in) throws IOException, ClassNotFoundException {
		merlin.data.material.MaterialDB db = new merlin.data.material.MaterialDB(null);
		for (Material mat : (Collection<Material>) in.readObject())
			db.add(mat);
		return db;
	}
}
