/*
 * Keeps a flat set of Animation objects from two sources: library animations parsed from JSON
 * files by scan, and animations that belong to the model. The transient d_library set records
 * which ones came from the library, by identity. reset and loadFrom rely on that set to drop or
 * skip library entries. Every bulk change is wrapped in pauseUpdates/resumeUpdates. read converts
 * one file into new Animation objects and does not touch this database.
 */
package merlin.data.animation;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Logger;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;

/**
 * The animations of a model: those of the library (JSON files in the "animations" folder of the
 * program's data folder, read by scan) and those the model holds itself (saved with it).
 * A library file is {"animations": [{"name", "uuid", "type", "tags": [...], "directions": [...],
 * "clips": [{"file", "id"}...], other keys...}...], other keys...}.
 */
public class AnimationDB extends Composite<Animation>
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(AnimationDB.class.getSimpleName());

	public static final PropertyDefs<AnimationDB> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(AnimationDB.class, null, Composite.PROP_TYPES);

	/** The name of the library folder. */
	private static final String ANIM_DIR_NAME = "animations";

	/**
	 * Only Animation objects pass the filter.
	 */
	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(Animation.class);

	/**
	 * This field is transient and final, so it is null after deserialization and scan then reads
	 * no files.
	 */
	@SkipDep
	private final transient File d_appDataDir;
	/**
	 * The animations read from the library.
	 */
	@SkipDep
	private transient Set<Animation> d_library = new IdentityHashSet<>();

	public AnimationDB(File appDataDir, String name)
	{
		super(name);
		d_appDataDir = appDataDir;
	}

	public AnimationDB(File appDataDir)
	{
		this(appDataDir, Intl.intl("Animations"));
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// The library set is not saved, so it starts empty after loading; scan has to run again to
		// mark library animations.
		d_library = new IdentityHashSet<>();
	}

	@Override
	public Predicate<IMerlinObj> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// No sub-group is ever created; the animations stay flat.
		return null;
	}

	/**
	 * Drops the animations of the model, keeping those of the library.
	 */
	@Override
	public void reset()
	{
		pauseUpdates();
		// The list is copied first because removeAll changes the tree that flatten walks.
		removeAll(new ArrayList<>(flatten(Animation.class, anim -> !d_library.contains(anim))));
		generateResultsIds();
		resumeUpdates();
	}

	/**
	 * Takes the model animations of a loaded model (not those of the library it was saved with
	 * that this library holds too).
	 */
	public void loadFrom(AnimationDB db)
	{
		pauseUpdates();
		// After reset only library animations are left, so known holds only library UUIDs. For
		// example, if the library has uuid1 and db holds uuid1 and uuid2, only the uuid2 animation
		// is moved here.
		reset();
		setResultsId(db.getResultsId());
		Set<UUID> known = new LinkedHashSet<>();
		for (Animation anim : flatten(Animation.class)) known.add(anim.getUuid());
		// The list is copied because db.remove changes db during the loop.
		for (Animation anim : new ArrayList<>(db.flatten(Animation.class)))
		{
			if (known.contains(anim.getUuid())) continue;
			db.remove(anim);
			add(anim);
		}
		resumeUpdates();
	}

	/**
	 * Reads the library again.
	 */
	public void scan()
	{
		pauseUpdates();
		// Old library animations are taken out of the tree before the set forgets them.
		removeAll(new ArrayList<>(d_library));
		d_library.clear();
		File dir = d_appDataDir == null ? null : new File(d_appDataDir, ANIM_DIR_NAME);
		// If the folder is missing or the directory is null, files is null and the library stays
		// empty; the ".json" test ignores case.
		File[] files = dir == null ? null : dir.listFiles((d, name) -> name.toLowerCase().endsWith(".json"));
		if (files != null)
		{
			for (File file : files)
			{
				try
				{
					// read builds the whole list before anything is added, so a file that fails to
					// parse adds no animations; the error is logged and the next file is tried.
					for (Animation anim : read(file))
					{
						d_library.add(anim);
						add(anim);
					}
				}
				catch (IOException | ParseException | RuntimeException e)
				{
					TeciLogging.log(LOGGER, e);
				}
			}
		}
		resumeUpdates();
	}

	@SuppressWarnings("unchecked")
	private static List<Animation> read(File file) throws IOException, ParseException
	{
		JSONObject root;
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			// A non-object root throws ClassCastException, which scan catches.
			root = (JSONObject)new JSONParser().parse(in);
		}
		// Holds the top-level keys other than "animations"; every animation of the file shares it.
		JSONObject fileProps = new JSONObject(root);
		fileProps.remove("animations");
		List<Animation> result = new ArrayList<>();
		for (Object o : (JSONArray)root.getOrDefault("animations", new JSONArray()))
		{
			// Each entry is copied and its known keys are removed, so only unknown keys reach
			// setExtraAnimProps.
			JSONObject json = new JSONObject((Map<?, ?>)o);
			Animation anim = new Animation();
			anim.setName(String.valueOf(json.remove("name")));
			Object uuid = json.remove("uuid");
			if (uuid != null) anim.setUuid(UUID.fromString(uuid.toString()));
			// The type defaults to IDLE; an unknown name throws and aborts the whole file.
			AnimType type = AnimType.valueOf(String.valueOf(json.getOrDefault("type", "IDLE")));
			json.remove("type");
			anim.setType(type);
			Set<String> tags = new LinkedHashSet<>();
			for (Object tag : (List<Object>)json.getOrDefault("tags", List.of())) tags.add(tag.toString());
			json.remove("tags");
			anim.setTags(tags);
			Set<AnimDirection> dirs = new LinkedHashSet<>();
			for (Object dir : (List<Object>)json.getOrDefault("directions", List.of())) dirs.add(AnimDirection.valueOf(dir.toString()));
			json.remove("directions");
			anim.setDirections(dirs);
			List<PropertySet> clips = new ArrayList<>();
			for (Object c : (List<Object>)json.getOrDefault("clips", List.of()))
			{
				Map<?, ?> clip = (Map<?, ?>)c;
				PropertySet vals = new PropertySet();
				// Clip paths resolve against the JSON file's folder, e.g. file "c/d" in
				// animations/x.json becomes animations/c/d.
				vals.set(AAnimationClip.FILE, new File(file.getParentFile(), String.valueOf(clip.get("file"))).getPath());
				if (clip.get("id") != null) vals.set(AAnimationClip.ID, UUID.fromString(clip.get("id").toString()));
				clips.add(vals);
			}
			json.remove("clips");
			switch (type)
			{
			case IDLE:
				// An IDLE animation uses only the first clip.
				if (!clips.isEmpty()) anim.setIdleClip(new IdleAnimationClip(clips.get(0)));
				break;
			case MOVE:
				anim.setMoveClips(clips.stream().map(MoveAnimationClip::new).toList());
				break;
			case PIVOT:
				anim.setPivotClips(clips.stream().map(PivotAnimationClip::new).toList());
				break;
			}
			anim.setExtraAnimProps(json);
			anim.setExtraFileProps(fileProps);
			result.add(anim);
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
