/*
 * Writes the floors and rooms of the model as an IFC4 STEP file. The DATA lines are built in
 * memory first. Each line's entity number is its position in the list plus one. Entities #1 to #9
 * fix the unit, the placement, the geometric context, the project, the building and the link
 * between project and building. Each floor then adds a storey, and each room adds a space whose
 * body is its triangulated local geometry. Aggregate relations tie the spaces to their storey and
 * the storeys to the building. The file is written under a read lock, and a write failure is shown
 * as an error.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.gui.guiJFXFileChooser;

/**
 * File, Export, IFC (when enabled): writes the rooms of the model to an IFC4 file (STEP physical
 * file): a project with one building, a storey per floor and a space per room, whose shape is its
 * floor surface as a face-based surface model.
 */
public class ExportIfc extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new ExportIfc(), Intl.intl("IFC File...,-,Write the rooms of the model to an IFC file"));

	/** The characters of IFC's compressed GUIDs, 6 bits each. */
	private static final String GUID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$";

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Path def = md.getNewFilePath(".ifc");
		// When the default path has no parent folder, the chooser starts in the folder stored in
		// the open-directory preference.
		guiJFXFileChooser chooser = new guiJFXFileChooser(def.getFileName().toString(),
				(def.getParent() != null) ? def.getParent().toString() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), app.getActiveFrame(), false, false, false,
				new FileChooser.ExtensionFilter[] { new FileChooser.ExtensionFilter(Intl.intl("IFC Files"), "*.ifc") });
		File f = chooser.showSaveDialog();
		// A null file means the dialog was cancelled.
		if (f == null)
			return;
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			writeIfc(md, f);
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f), e);
		}
	}

	private static void writeIfc(MerlinData md, File f) throws IOException
	{
		// Because references use position plus one, entities must be appended in order, and any
		// entity may refer only to entities already added.
		List<String> lines = new ArrayList<>();
		lines.add("#1=IFCSIUNIT(*,.LENGTHUNIT.,$,.METRE.);");
		lines.add("#2=IFCUNITASSIGNMENT((#1));");
		lines.add("#3=IFCCARTESIANPOINT((0.,0.,0.));");
		lines.add("#4=IFCAXIS2PLACEMENT3D(#3,$,$);");
		lines.add("#5=IFCGEOMETRICREPRESENTATIONCONTEXT($,'Model',3,1.E-05,#4,$);");
		lines.add("#6=IFCPROJECT('" + guid() + "',$," + str(f.getName()) + ",$,$,$,$,(#5),#2);");
		lines.add("#7=IFCLOCALPLACEMENT($,#4);");
		lines.add("#8=IFCBUILDING('" + guid() + "',$,'Building',$,$,#7,$,$,.ELEMENT.,$,$,$);");
		lines.add("#9=IFCRELAGGREGATES('" + guid() + "',$,$,$,#6,(#8));");
		List<String> storeys = new ArrayList<>();
		for (Floor floor : md.floors.flatten(Floor.class))
		{
			// The storey's reference is computed before its line is added. With nine lines present
			// it is "#10".
			String storey = "#" + (lines.size() + 1);
			lines.add(storey + "=IFCBUILDINGSTOREY('" + guid() + "',$," + str(floor.getName()) + ",$,$,#7,$,$,.ELEMENT.,"
					+ num(floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT)) + ");");
			storeys.add(storey);
			List<String> spaces = new ArrayList<>();
			for (EgressRoom room : floor.flatten(EgressRoom.class))
			{
				List<String> faces = new ArrayList<>();
				// Every triangle writes three new points, so a point shared by triangles appears
				// once per triangle. The tolerance of 0.01 is the same value as FACE_ERROR in
				// ExportObj.
				for (Triangle t : GeomUtil.convertToTriangles(0.01, room.getGeom().flatten().getLocalGeom()))
				{
					List<String> pts = new ArrayList<>();
					for (Point3d p : new Point3d[] { t.p1, t.p2, t.p3 })
						pts.add(add(lines, "IFCCARTESIANPOINT((" + num(p.x) + "," + num(p.y) + "," + num(p.z) + "))"));
					String loop = add(lines, "IFCPOLYLOOP((" + String.join(",", pts) + "))");
					String bound = add(lines, "IFCFACEOUTERBOUND(" + loop + ",.T.)");
					faces.add(add(lines, "IFCFACE((" + bound + "))"));
				}
				// A room whose geometry yields no triangles gets no space entity.
				if (faces.isEmpty())
					continue;
				String faceSet = add(lines, "IFCCONNECTEDFACESET((" + String.join(",", faces) + "))");
				String model = add(lines, "IFCFACEBASEDSURFACEMODEL((" + faceSet + "))");
				String shape = add(lines, "IFCSHAPEREPRESENTATION(#5,'Body','SurfaceModel',(" + model + "))");
				String product = add(lines, "IFCPRODUCTDEFINITIONSHAPE($,$,(" + shape + "))");
				spaces.add(add(lines, "IFCSPACE('" + guid() + "',$," + str(room.getName()) + ",$,$,#7," + product + ",$,.ELEMENT.,.INTERNAL.,$)"));
			}
			// A storey without spaces gets no aggregate relation, and the building gets none when
			// there are no storeys.
			if (!spaces.isEmpty())
				add(lines, "IFCRELAGGREGATES('" + guid() + "',$,$,$," + storey + ",(" + String.join(",", spaces) + "))");
		}
		if (!storeys.isEmpty())
			add(lines, "IFCRELAGGREGATES('" + guid() + "',$,$,$,#8,(" + String.join(",", storeys) + "))");

		// The text is written as ASCII. str keeps only printable ASCII characters from names.
		try (PrintWriter out = new PrintWriter(f, StandardCharsets.US_ASCII))
		{
			out.println("ISO-10303-21;");
			out.println("HEADER;");
			out.println("FILE_DESCRIPTION(('ViewDefinition [ReferenceView]'),'2;1');");
			out.println("FILE_NAME(" + str(f.getName()) + ",'" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
					+ "',(''),(''),'','','');");
			out.println("FILE_SCHEMA(('IFC4'));");
			out.println("ENDSEC;");
			out.println("DATA;");
			lines.forEach(out::println);
			out.println("ENDSEC;");
			out.println("END-ISO-10303-21;");
			// PrintWriter does not throw on write errors, so checkError is the only way a failure
			// here becomes an IOException.
			if (out.checkError())
				throw new IOException("Could not write file: " + f);
		}
	}

	/** Adds the entity as the next numbered instance; returns its reference. */
	private static String add(List<String> lines, String entity)
	{
		String ref = "#" + (lines.size() + 1);
		lines.add(ref + "=" + entity + ";");
		return ref;
	}

	private static String num(double v)
	{
		// STEP reals need a decimal point. Double.toString gives, for example, "2.5" or "1.0E-5",
		// and a dot is appended when the text has none.
		String s = Double.toString(v).toUpperCase();
		return s.contains(".") ? s : s + ".";
	}

	/** A STEP string: quotes doubled, characters outside printable ASCII left out. */
	private static String str(String s)
	{
		// Backslashes are doubled as well as quotes. For example, Room 'A' becomes 'Room ''A'''.
		return "'" + s.chars().filter(c -> c >= 32 && c < 127).mapToObj(c -> c == '\'' ? "''" : c == '\\' ? "\\\\" : String.valueOf((char)c))
				.collect(Collectors.joining()) + "'";
	}

	/** A new IFC GUID: 128 random bits in 22 characters (2 bits, then 6 bits each). */
	private static String guid()
	{
		UUID id = UUID.randomUUID();
		long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
		StringBuilder sb = new StringBuilder(22);
		for (int i = 0; i < 22; i++)
		{
			// Character i covers the six bits starting at position shift of the 128-bit value. The
			// first character takes only the top two bits, so 2 + 21 × 6 = 128.
			int shift = 126 - 6 * i;
			int bits;
			if (i == 0)
				bits = (int)(hi >>> 62);
			else if (shift >= 64)
				bits = (int)((hi >>> (shift - 64)) & 0x3F);
			else if (shift > 58)
				bits = (int)(((hi << (64 - shift)) | (lo >>> shift)) & 0x3F);
			else
				bits = (int)((lo >>> shift) & 0x3F);
			// Each value lies between 0 and 63, and GUID_CHARS has 64 characters.
			sb.append(GUID_CHARS.charAt(bits));
		}
		return sb.toString();
	}
}
