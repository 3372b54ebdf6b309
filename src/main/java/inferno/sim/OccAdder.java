package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** Places the model's occupants on the navigation mesh and hands them to the knowledge base. */
public class OccAdder {

	private final Mesh d_mesh;
	private final List<Occupant> d_occs = new ArrayList<>();

	public OccAdder(Mesh mesh) {
		d_mesh = mesh;
	}

	/** A new occupant at the location, or null when the location is not on the mesh. */
	public Occupant add(String name, long profileSeed, long orientSeed, OccProfileSim profile, BehaviorSim behavior, Point3d loc, KB kb) {
		Tri tri = d_mesh.getTri(loc);
		if (tri == null)
			return null;
		Occupant occ = kb.newOccupant();
		occ.name = name;
		occ.rseed = profileSeed;
		occ.orientSeed = orientSeed;
		occ.parentProfile = profile;
		occ.behavior = behavior;
		occ.tri = tri;
		occ.loc = tri.project(loc);
		d_occs.add(occ);
		return occ;
	}

	/** Hands the occupants added to the knowledge base. */
	public void finish(KB kb) {
		for (Occupant occ : d_occs)
			kb.addOccupant(occ);
		d_occs.clear();
	}
}
