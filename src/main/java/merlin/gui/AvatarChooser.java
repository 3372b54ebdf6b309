package merlin.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;

import thunderheadeng.gui.Application;

/**
 * The 3D models the program offers: for occupants the standard people models and any model files
 * (md5/NAME/NAME.bea) in the program's folder; for vehicles the vehicle's own shape.
 */
public class AvatarChooser {

	/** The models of the type, sorted by name (led by the hidden model, null, when asked). */
	public static List<IAvatar> getSortedAvailableAvatars(ResourceAvatar.Type type, boolean includeHidden) {
		Set<IAvatar> avatars = new LinkedHashSet<>();
		if (type == ResourceAvatar.Type.VEHICLE) {
			avatars.add(ShapeAvatar.INSTANCE);
		}
		else {
			avatars.addAll(OccProfile.getDefaultAvatars());
			Application app = Application.getApp();
			File[] dirs = (app != null) ? new File(app.getInstallDir(), "md5").listFiles(File::isDirectory) : null;
			if (dirs != null) {
				for (File dir : dirs) {
					if (new File(dir, dir.getName() + ".bea").isFile()) {
						avatars.add(new ResourceAvatar(String.format("md5/%1$s/%1$s.bea", dir.getName())));
					}
				}
			}
		}
		List<IAvatar> result = new ArrayList<>(avatars);
		result.sort(Comparator.comparing(IAvatar::getName, String.CASE_INSENSITIVE_ORDER));
		if (includeHidden) {
			result.add(0, null);
		}
		return result;
	}
}
