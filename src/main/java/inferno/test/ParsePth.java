package inferno.test;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import merlin.MerlinApp;
import merlin.actions.ExportObj;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.EmptyTaskProgress;

/**
 * Loads a model file (.pth) and builds the simulation of its active scenario, as a run from the
 * program does, without the user interface. The caller initializes the KB.
 */
public class ParsePth
{
	private static final Logger LOGGER = Logger.getLogger(ParsePth.class.getName());

	/** Option: write the animation files. */
	public static final int MAKE_VIS_FILES = 1;
	/** Option: report the model's errors and build the simulation anyway. */
	public static final int IGNORE_ERRORS = 2;

	/**
	 * Loads a model from a stream (e.g. a zip entry). pthFilename is the model's own path, against
	 * which the files it refers to are found (null: none). The outputs go to outDir/outName, where
	 * outName may hold folders.
	 */
	public static KB load(InputStream in, File outDir, String outName, String pthFilename, Tweaks.ITweak tweaks, int options) throws IOException
	{
		Path tmp = Files.createTempFile("model", ".pth");
		try
		{
			Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
			return load(tmp.toString(), pthFilename, outDir, outName, tweaks, options);
		}
		finally
		{
			Files.deleteIfExists(tmp);
		}
	}

	public static KB load(String pthFilename, File outDir, String outName, Tweaks.ITweak tweaks, int options) throws IOException
	{
		return load(pthFilename, pthFilename, outDir, outName, tweaks, options);
	}

	private static KB load(String path, String pthFilename, File outDir, String outName, Tweaks.ITweak tweaks, int options) throws IOException
	{
		// The file is loaded into a live model, as Open does: a deserialized one has no hierarchy,
		// topology or locators, which the simulation's set-up uses.
		MerlinData md = new MerlinData(false);
		try
		{
			md.loadFrom(new MerlinIO().openModel(null, path, (progress, task) -> task.run(), MerlinOIS.DM_DEFAULT).data);
		}
		catch (MerlinIO.BadVersionException | CancelledException | RuntimeException e)
		{
			throw new IOException("Could not open " + path + ": " + e.getMessage(), e);
		}
		md.filename = pthFilename;

		File out = new File(outDir, outName);
		File dir = out.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		String rootFn = InfernoUtil.rootFn(out.getName());
		Param params = InfernoUtil.mkInfernoParam(MerlinApp.getApp(), md, dir, rootFn, rootFn, null, 1, false);
		if (tweaks != null)
			tweaks.apply(params);
		if ((options & MAKE_VIS_FILES) == 0)
		{
			params.out_occ_time_history = null;
			params.out_geom_time_history = null;
		}
		else
			ExportObj.writeObj(md, new File(params.imported_geom)); // the geometry the 3D results viewer opens with the animation, as a run writes it

		List<SimError> errors = new ArrayList<>();
		KB kb = InfernoUtil.mkInfernoKB(md, params, errors, EmptyTaskProgress.INSTANCE).kb;
		for (SimError e : errors)
		{
			if (e.level == SimError.Level.CRITICAL && (options & IGNORE_ERRORS) == 0)
				throw new IOException("The model cannot be simulated: " + e.cause);
			LOGGER.warning(e.level + ": " + e.cause);
		}
		return kb;
	}
}
