package merlin.data.material;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.image.HashableImage;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.gui.materialdlg.IMaterialDB;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theTimer;

//----------------------------------------------------------------------------
/**
 * This material database composite holds materials that can be loaded by any
 * scenario.
 **/
public class MaterialDB extends Composite<Material> implements IMaterialDB
  {
  static final long serialVersionUID = 8455150678501557691L;
  private static final Logger LOGGER = Logger.getLogger(MaterialDB.class.getName());

  /** The options used when loading images from disk. */
  public static final int FS_OPTIONS = 3;
  /** The name of the material subdirectory. */
  public static final String TEX_DIR_NAME = "textures";
  /** The extension of the material database index file. */
  private static final String INFO_EXTN = "xml";

  // Version numbers for MaterialDB
  private enum Version
    {
    /** The initial version */
    VERSION_0000;
    /**
     * The last constant is the current version, so a new version must be appended after the
     * existing ones. writeObject stores its ordinal.
     */
    public static Version curr() { return values()[values().length-1]; }
    }

  // The base directory the material craptabase is located in, where the
  // installation's default textures should be. Read-only.
  @SkipDep
  private final transient File d_installLibDir;

  // The base directory the user's material craptabase is located in, where
  // user textures are saved. Read-only.
  @SkipDep
  private final transient File d_userAppDataDir;

  // The list of loaded materials. Read-write.
  @SkipDep
  private transient Map<Material, Entry> d_materials;

  //--------------------------------------------------------------------------
  /**
   * Create a material database with the given name. No app data or install lib
   * directories are set. Mainly used for unit tests.
   * @param name database name
   */
  public MaterialDB(String name) {
    this(null, null, name);
  }

  //--------------------------------------------------------------------------
  /**
   * Intialize material database, supplying app data and install lib directories
   * of the scan. The user directory will be modifiable, while the application
   * directory will be read-only.
   **/
  public MaterialDB(File appDir, File userDir, String name)
    {
    super(name);
    d_installLibDir = appDir;
    d_userAppDataDir = userDir;
    // Entries are looked up by the material instance. This map also records whether each material
    // is local or comes from a library file.
    d_materials = new LinkedIdentityHashMap<>();
    }

  /**
   * Only Material objects pass this filter.
   */
  @Override
  public Predicate<IMerlinObj> getFilter() { return s_filter; }

  private static final Predicate<IMerlinObj> s_filter = new TypeFilter(Material.class);


  @Override
  public Composite<?> newGroup(String name) {
    // this composite holds only a single type of object, so Groups are not part of it
    return null;
  }
  //--------------------------------------------------------------------------
  /**
   * Loads the material craptabase from a previous MatDB. Every material
   * contained in the given craptabase will be loaded into this database in
   * place for the scene. If there already is a listed material with the same
   * name, the newly added material will replace the previous material. This
   * list of materials can be saved upon program ending.
   **/
  public void loadFrom(MaterialDB db)
    {
    // Local materials are dropped before copying, so this database keeps only its permanent
    // materials plus the local ones taken from the source.
    reset();

    setResultsId(db.getResultsId());

    // An empty source still resets this database and takes its results id.
    if (db.flatten().isEmpty()) return;

    // This indexes the current materials by their image-hashable form, so an incoming material
    // with matching content finds its existing counterpart.
    Map<HashMaterial, Material> matSet = new HashMap<>();

    for (Material mat : flatten(Material.class))
      {
      matSet.put(mat.makeImagesHashable(), mat);
      }

    for (Material mat : db.flatten(Material.class))
      {
      // Only the source's local materials are copied. Its permanent ones come from scanning the
      // library directories.
      if (!db.isLocal(mat))
        {
        continue;
        }

      HashMaterial hmat = mat.makeImagesHashable();

      Material existing = matSet.get(hmat);

      // A match is replaced without deleting library files, and the incoming material takes the
      // permanent slot. An unmatched material is added as local.
      if (existing != null)
        {
        // If already has material, replace it...
        remove(existing, false);
        add(mat, false);
        }
      else
        {
        add(mat, true);
        }
      }
    }

  //--------------------------------------------------------------------------
  /**
   * Removes all local materials from this material db.
   **/
  protected void removeLocal()
    {
    // Removal happens in a second pass, after the walk over the composite has finished.
    List<Material> toRemove = new ArrayList<>();

    for (Material mat : flatten(Material.class))
      {
      if (!isLocal(mat)) continue;

      toRemove.add(mat);
      }

    for (Material mat : toRemove)
      {
      // Files are never deleted here, and local materials have no library file.
      remove(mat, false);
      }
    }

  @Override
  protected boolean getSerializeMembersEnabled() {
    // The base class does not serialize members; writeObject and readObject write and read the
    // materials themselves.
    return false;
  }

  //--------------------------------------------------------------------------
  /**
   * Writes the material database to the stream.
   **/
  private void writeObject(java.io.ObjectOutputStream out)
    throws java.io.IOException
    {
    // The version ordinal is written first. readObject reads it and discards it.
    out.writeInt(Version.curr().ordinal());

    Set<Material> inUseAppearances = Collections.emptySet();

    // Without a domain, only local materials are written. With one, library materials used by any
    // scenario are written too, so the saved data carries them.
    if (getDomain() != null) {
      MerlinData domain = (MerlinData) getDomain();

      inUseAppearances = domain.getMaterialsInUse(MerlinDepSnapshot.ALL_SCENARIOS);
    }

    List<Material> toWrite = new ArrayList<>();

    for (Material mat : flatten(Material.class))
      {
      if (!isLocal(mat) && !inUseAppearances.contains(mat)) continue;

      toWrite.add(mat);
      }

    out.writeObject(toWrite);
    }

  //--------------------------------------------------------------------------
  /**
   * Reads the material database from the stream.
   **/
  private void readObject(java.io.ObjectInputStream in)
    throws java.io.IOException, java.lang.ClassNotFoundException
    {
    // Read version number.
    in.readInt();

    // The map is transient, so it is null after deserialization and must exist before add is
    // called.
    d_materials = new LinkedIdentityHashMap<>();

    Collection<Material> materials = (Collection<Material>)in.readObject();

    for (Material tex : materials)
      {
      // This resolves to add(IMerlinObj), so every deserialized material becomes local.
      add(tex);
      }
    }

  //--------------------------------------------------------------------------
  /**
   * Returns the texture subdirectory for the given application data subdir.
   * If that directory doesn't exist, an attempt to create it will be made.
   **/
  private File getTexDir(File dir)
    {
    // A missing base directory, as with the name-only constructor, gives null, and scanDir ignores
    // null.
    if (dir == null) return null;

    File texDir = new File(dir, TEX_DIR_NAME);

    if (!texDir.isDirectory())
      {
      // A plain file with the directory's name is deleted so mkdir can create the directory. The
      // mkdir result is not checked, so the returned directory may not exist.
      if (texDir.exists()) texDir.delete();

      texDir.mkdir();
      }

    return texDir;
    }

  //--------------------------------------------------------------------------
  /**
   * Accepts regular files with the material index extension.
   */
  private FilenameFilter getPropFilenameFilter()
    {
    final ExampleFileFilter fileFilter =
      new ExampleFileFilter(INFO_EXTN);

    return new FilenameFilter()
      {
      @Override
      public boolean accept(File dir, String name)
        {
        File file = new File(dir, name);
        // Directories whose names carry the index extension are excluded.
        return file.isFile() && fileFilter.accept(file);
        }
      };
    }

  //--------------------------------------------------------------------------
  /**
   * Load texture entries from each material subdirectory.
   **/
  public void scan()
    {
    // No newline is printed yet. The flush shows the progress text before the scan starts.
    System.out.printf("Scanning materials...");
    System.out.flush();

    theTimer timer = new theTimer();

    // remove existing items so scan will be repeatable
    removeAll(new ArrayList<Material>(d_materials.keySet()), false);

    // Scan user's textures directory first.
    scanDir(getTexDir(d_userAppDataDir));
    // The user directory is scanned before the install directory. Both add their materials as
    // permanent, and same-named descriptors in both are each added.
    scanDir(getTexDir(d_installLibDir));

    System.out.printf("done (%g sec)%n", timer.curr());
    }

  //--------------------------------------------------------------------------
  /**
   * Loads every material descriptor in the given directory into the library.
   */
  private void scanDir(File texDir)
    {
    if (texDir == null) return;

    // listFiles returns null when the path is not a readable directory.
    File[] matFiles = texDir.listFiles(getPropFilenameFilter());

    if (matFiles != null)
      {
      for (File matFile : matFiles)
        {
        try
          {
          // One unreadable descriptor is logged and skipped, so it does not stop the rest of the
          // scan.
          Material mat = loadDBMat(matFile);
          add(mat, false);
          }
        catch (Throwable e)
          {
          TeciLogging.log(LOGGER, e);
          }
        }
      }
    }

  //--------------------------------------------------------------------------
  /**
   * Reader for loading a material from the material library.
   *
   * @param infoFile material library descriptor file
   * @return desereialized material
   * @throws java.io.IOException
   */
  protected Material loadDBMat(File infoFile) throws IOException
    {
    // A missing descriptor gives null instead of an exception.
    if (!infoFile.exists()) return null;

    return Material.load(infoFile.getParentFile(), infoFile.getName());
    }

  //--------------------------------------------------------------------------
  /**
   * Writer for storing a material into the material library.
   *
   * @param mat
   * @throws java.io.IOException
   */
  protected void saveDBMat(Material mat) throws IOException
    {
    // The file is the install copy if one exists, otherwise the user-directory path.
    File file = getDBPropsFile(mat);
    mat.save(file.getParentFile(), file.getName());
    }

  //--------------------------------------------------------------------------
  /**
   * Returns the cached form of the given image.
   *
   * @param img image to convert
   * @return cached image
   */
  public static IImage cacheImage(IImage img)
    {
    return img.cacheImage();
    }

  //--------------------------------------------------------------------------
  /**
   * Saves the material to its library file if it belongs to the library.
   */
  public void updateFile(Material tex) throws IOException
    {
    // Local materials have no library file, so only permanent ones are written back.
    if (isPermanent(tex)) saveDBMat(tex);
    }

  /**
   * A material that is not tracked is neither local nor permanent.
   */
  public boolean isLocal(Material tex)
    {
    Entry entry = d_materials.get(tex);
    return (entry != null && entry.local);
    }

  public boolean isPermanent(Material tex)
    {
    Entry entry = d_materials.get(tex);
    return (entry != null && !entry.local);
    }

  //--------------------------------------------------------------------------
  /**
   * Get the file location that the material is saved to. If the material was
   * installed with the data db, the file is located on the installation disk;
   * if the file was entirely dynamically created, this file has not been
   * created yet on the user's application data disk.
   **/
  private File getDBPropsFile(Material mat)
    {
    // If the file is in the app's default location, return it
    File appProps = getPropsFile(d_installLibDir, TEX_DIR_NAME, mat.getName());
    // An install copy wins even when a user copy with the same name also exists.
    if (appProps.exists()) return appProps;

    // If a previous version of the file exists in the user's workspace
    // directory, return it. Or if no file exists, return the default
    // usual location -- the user's workspace directory.
    return getPropsFile(d_userAppDataDir, TEX_DIR_NAME, mat.getName());
    }

  /**
   * For example, dir "/lib", texDir "textures" and matName "Brick" give "/lib/textures/Brick.xml".
   */
  private static File getPropsFile(File dir, String texDir, String matName)
  {
    // Return the path of the library file for the specified database directory
    // and material name.
    dir = new File(dir, texDir);
    return new File(dir, matName + "." + INFO_EXTN);
  }

  @Override
  public void add(IMerlinObj tex)
    {
      // Objects that are not materials are ignored silently.
      if (!(tex instanceof Material)) return;
      // Materials added through the generic path are always local.
      add((Material) tex, true);
    }

  protected void add(Material tex, boolean local)
    {
      // A second add of the same instance replaces its local flag.
      super.add(tex);
      d_materials.put(tex, new Entry(local));
    }

  //--------------------------------------------------------------------------
  /**
   * Copy the given external material into the database, so that when the db
   * is saved this material will be saved too.
   * If a material, contents and filename are identical to a previous
   * imported material, then the previous material with the same name will now
   * be used in the scene.
   *
   * @param mat Material to be imported
   * @throws Exception If an error in loading or writing the material occurs.
   */
  public boolean importToDB(Material mat) throws Exception
    {
    // Permanent or untracked materials are not imported, and the method returns false.
    if (!isLocal(mat)) return false;

    // Write material's textures into the materials' default location.
    List<IImage> images = mat.getImages();
    List<IImage> newImages = new ArrayList<>(images.size());
    for (IImage img : images)
      {
      boolean saveImg = true;

      File srcFile = new File(img.getFilename());
      File userDest = new File(getTexDir(d_userAppDataDir), srcFile.getName());
      File appDest = new File(getTexDir(d_installLibDir), srcFile.getName());

      // A same-named file in the user directory is checked first, then one in the install
      // directory.
      File existing = userDest.exists() ? userDest : appDest.exists() ? appDest : new File("");

      // Don't rewrite the model target if it already exists and is an identical file.
      if (existing.exists())
        {
        // The existing file is loaded so its content can be compared with the image being
        // imported.
        IImage existingImg = loadImage(existing.getAbsolutePath());

        // If the file to which the image was already saved has the same
        // content as the image to be written, then don't write the image
        // again -- it's already written.
        if (new HashableImage(existingImg).equals(img))
          {
          saveImg = false;
          userDest = existing;
          }
        else
          {
          // If the images have different contents, then give the texture a
          // different name to avoid overwriting the existing file.
          userDest = findNewFilename(new File(userDest.getParentFile(), findNewFilename(existing).getName()));
          }
        }
      if (saveImg)
        {
        // Save the copy of the image
        System.out.print("Copying image to db: \"" + userDest.getName() + "\"...");
        int saveOptions = 1;
        if (!img.save(userDest.getAbsolutePath(), saveOptions))
          {
          throw new IOException(String.format(Intl.intl("Could not save image to %s."), userDest.getAbsolutePath()));
          }
        System.out.println("done");
        }

      // Now that the image has either been written or had been written in a
      // previous iteration, load it so that it can be applied to the material.
      newImages.add(loadImage(userDest.getAbsolutePath()));
      }
    mat.setImages(newImages);

    File propsFile = getDBPropsFile(mat);
    if (propsFile.exists())
      {
      // If the file already exists in the db directory, then the material
      // properties should be given a unique name, so the subsequent save of
      // the material will not overwrite its file properties. The texture files
      // are already set to not overwrite non-identical files.
      // Give the file properties a new name.
      propsFile = findNewFilename(propsFile);
      // The material is renamed to the unused base name because saveDBMat derives the file path
      // from that name again.
      mat.setName(FilenameManager.splitFilename(propsFile.getName())[0]);
      }

    // Now save the file. The textures and material properties should now be
    // in the user's workspace materials directory.
    saveDBMat(mat);

    // Move the imported material to be a part of the db list so that the next
    // save or reset will keep the new material. Since this is called after
    // the saving happens now, the created file will remain as it is.
    remove(mat, false);
    // The material is re-added as permanent only after its file is written. Removing with false
    // keeps that file.
    add(mat, false);

    return true;
    }

  //--------------------------------------------------------------------------
  /**
   * Load the given image into the data db and have it cached.
   *
   * @param path Filename of image to load
   * @return IImage loaded from file.
   */
  public static IImage loadImage(String path)
    {
    return ImageManager.getImage(path, MaterialDB.FS_OPTIONS, 0);
    }

  //--------------------------------------------------------------------------
  /**
   * Searches for a unique filename for the given file.
   *
   * @param file Example of filename to produce
   * @return A new file with a filename based on the example filename
   */
  private static File findNewFilename(File file)
    {
    // This returns the input unchanged if it does not exist yet. For example, if "wood.png"
    // exists, the tries are "wood_1.png", "wood_2.png" and so on.
    File dir = file.getParentFile();

    String[] name = FilenameManager.splitFilename(file.getName());

    // Search for a unique file with an identical extension but a different name.
    int underscoreIndex = name[0].lastIndexOf('_');
    int id = 1;
    // An index greater than zero means a name starting with "_" keeps its full text as the base.
    if (underscoreIndex > 0)
      {
      // If the filename already contains an identifier at the end, then start
      // counting from there.
      String idStr = name[0].substring(underscoreIndex+1);
      try
        {
        // For example, "wood_3.png" continues as "wood_3", "wood_4" and so on. A non-numeric
        // suffix such as "old_oak" keeps the whole name and counts from 1.
        id = Integer.parseInt(idStr);
        name[0] = name[0].substring(0, underscoreIndex);
        }
      catch (NumberFormatException nfe)
        {
        // Whoops, it wasn't a number. Start counting from 1.
        }
      }
    while (file.exists())
      {
      String testName = name[0] +"_"+ Integer.toString(id++) +"."+ name[1];
      file = new File(dir, testName);
      }

    return file;
    }

  //--------------------------------------------------------------------------
  /**
   * Remove an object from the material database.
   **/
  @Override
  public boolean remove(IMerlinObj obj)
    {
    if (!(obj instanceof Material mat)) return false;

    return remove(mat, true);
    }

  public boolean remove(Material tex, boolean deleteFiles)
    {
    // Updates stay paused for the whole removal, and the finally block resumes them even on an
    // early return.
    pauseUpdates();
    try
      {
      // A material that is not in the composite returns false and leaves the map untouched.
      if (!super.remove(tex)) return false;
      Entry entry = d_materials.remove(tex);

      // A material that was in the composite but untracked still counts as removed.
      if (entry == null) return true;

      // Only permanent materials have a library file, and only the descriptor is deleted, not its
      // images. remove(IMerlinObj) passes true here.
      if (!entry.local && deleteFiles)
        {
        File propsFile = getDBPropsFile(tex);

        List<File> files = new ArrayList<>();
        files.add(propsFile);

        for (File file : files)
          {
          file.delete();
          }
        }

      return true;
    } finally
    {
      resumeUpdates();
    }
    }

  //--------------------------------------------------------------------------
  /**
   * Removes the given materials from the library.
   **/
  public void removeAll(Collection<? extends Material> materials, boolean deleteFiles)
    {
    // Each material is removed on its own, and a failed removal does not stop the loop.
    for (Material tex : materials)
      {
      remove(tex, deleteFiles);
      }
    }

  @Override
  public void reset() {
    // Local materials are dropped and results ids regenerated while updates are paused.
    pauseUpdates();
    removeLocal();
    generateResultsIds();
    resumeUpdates();
  }

  //--------------------------------------------------------------------------
  /**
   * An entry in the material database
   **/
  private static class Entry
    {
    // If true, this material is an ephemeral object existing only in the
    // material database in memory. It is not stored in the library files.
    public boolean local;

    public Entry(boolean local)
      {
      this.local = local;
      }
    }
  }

//----------------------------------------------------------------------------
