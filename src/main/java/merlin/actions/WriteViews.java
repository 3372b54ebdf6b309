/*
 * Exports the model's camera views and legacy tours to a JSON file chosen by the user. run asks
 * for a save path, remembers its directory and then calls writeInputFile, which gathers views and
 * tours into one JSON array written on a single line. The toJSON overloads build one object per
 * view or tour, and both reuse the private camera-record serializer and the tuple-to-array
 * helpers.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import javafx.stage.FileChooser;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.views.LegacyTour;
import merlin.data.views.View;
import merlin.data.views.Viewpoint;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.FileFilters;

public class WriteViews extends AMerlinOp{
	
	public static final UIHook UI_HOOK = new UIHook(new WriteViews(),
			Intl.intl("Export Views File...,-,Update the 3D Results Views file"));

	@Override
	public void run(MerlinApp app, MerlinData md) {
		
		// The suggested name is the model's path with a "_views.json" suffix; if that path has no
		// parent, the stored open-directory preference is used as the starting folder.
		Path defaultViews = md.getNewFilePath("_views.json");

		guiJFXFileChooser chooser = new guiJFXFileChooser(defaultViews.getFileName().toString(), 
				defaultViews.getParent()!=null?defaultViews.getParent().toString():(String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, false, false, false,
				new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_JSON});
		File f = chooser.showSaveDialog();
		// A null file means the dialog was cancelled, so nothing is written and the directory
		// preference is left unchanged.
		if (f == null) return;
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
		
		writeInputFile(app, md, f.getAbsolutePath());
	}

	/**
	 * Wraps the throwing overload and turns an IOException into an error dialog, returning false
	 * so callers can tell whether the export succeeded.
	 */
	public static boolean writeInputFile(MerlinApp app, MerlinData md, String fn) {
		try {
			writeInputFile(md, fn);
			return true;
		} catch (IOException e) {
			guiUtil.showError(app, Intl.intl("File Error"), 
					String.format(Intl.intl("Could not write file: %s"), fn), e);
			return false;
		}

	}
	
	public static void writeInputFile(MerlinData md, String fn) throws IOException {
		try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8(fn)) {
			// now write objects
			JSONArray objects = new JSONArray();
			// Views without a viewpoint are skipped, and so are views whose viewpoint has its
			// security property set to true.
			for (View v : md.views.flatten(View.class)) {
				v.getOptionalViewpoint().ifPresent(vp -> {
					if (!(Boolean) vp.get(Viewpoint.PROP_SECURITY)) {
						objects.add(toJSON(v, vp));
					}
				});
			}
			for (LegacyTour t : md.views.flatten(LegacyTour.class)) {
				objects.add(toJSON(t));
			}
			String text = objects.toJSONString();
			fWrite.println(text);
			// PrintWriter does not throw on write errors, so checkError is the only way to detect
			// a failed write; it is turned into an IOException for the caller.
			if (fWrite.checkError()) {
				throw new IOException("Could not write file: " + fn);
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	public static JSONObject toJSON(View view, Viewpoint vp) {
		JSONObject obj = new JSONObject();
		obj.put("type", "camera_view");
		obj.put("name", view.getName());
		CameraRecord cr = vp.getViewpointState();
		JSONObject state = toJSON(cr);
		obj.put("state", state);
		
		return obj;
	}
	
	public static JSONObject toJSON(LegacyTour tour) {
		JSONObject obj = new JSONObject();
		obj.put("type", "camera_script");
		obj.put("name", tour.getName());
		LegacyTour.TourData data = tour.get(LegacyTour.DATA);
		// All times are written as plain numbers in seconds.
		obj.put("tstart", data.startT().get(SI.SECOND));
		obj.put("loop", data.loop());
		obj.put("repeat", data.repeat());
		obj.put("crsalpha", data.crsType().alpha);
		
		// keyframes
		JSONArray nodes = new JSONArray();
		for (LegacyTour.KeyFrameData keyframe : tour.get(LegacyTour.KEYFRAMES)) {
			CameraRecord cr = keyframe.camData();
			JSONObject jsnode = toJSON(cr);
			// Each keyframe node is the camera record's fields plus the reach and wait times in
			// seconds.
			jsnode.put("treach", keyframe.reachT().get(SI.SECOND));
			jsnode.put("twait", keyframe.waitT().get(SI.SECOND));
			nodes.add(jsnode);
		}
		obj.put("nodes", nodes);
		return obj;
	}

	private static JSONObject toJSON(CameraRecord cr) {
		JSONObject jsnode = new JSONObject();
		jsnode.put("loc", toArray(cr.loc));
		jsnode.put("ref", toArray(cr.ref));
		jsnode.put("up", toArray(cr.up));
		jsnode.put("zoom", cr.zoom);
		jsnode.put("zoomloc", toArray(cr.zoomLoc));
		jsnode.put("near", cr.near);
		jsnode.put("far", cr.far);
		// Only perspective frustums have a field of view; any other frustum is written with 45
		// degrees, converted to radians (about 0.785).
		if (cr.frustum instanceof PerspectiveCamera.FrustumRecord) {
			PerspectiveCamera.FrustumRecord pfr = (PerspectiveCamera.FrustumRecord) cr.frustum;
			jsnode.put("fov", pfr.fov);
		} else {
			jsnode.put("fov", Math.toRadians(45));
		}
		return jsnode;
	}
	
	/**
	 * Vectors are written as plain [x, y, z] number arrays, and 2D tuples as [x, y].
	 */
	private static JSONArray toArray(Tuple3d t) {
		JSONArray arr = new JSONArray();
		arr.add(t.x);
		arr.add(t.y);
		arr.add(t.z);
		return arr;
	}
	private static JSONArray toArray(Tuple2d t) {
		JSONArray arr = new JSONArray();
		arr.add(t.x);
		arr.add(t.y);
		return arr;
	}
}
