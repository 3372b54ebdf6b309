/*
 * Runs the material editing dialog for a MaterialDB: creating, importing, removing, pruning and
 * committing edits to materials, plus the unit sources for its fields. Each model change is
 * wrapped in an AMerlinOp and run through UIHook. The create, import and commit operations take
 * the model write lock and start a new undo entry that breaks the undo chain before touching the
 * material database. Errors raised inside an operation are either collected into a list, with the
 * first one shown after UIHook.run returns, or shown later on the Swing event thread. Materials
 * change through add and importToDB or through in-place attribute edits, and every edited
 * material's file is rewritten.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

public class MaterialDlg extends AMaterialDialog<Material, MaterialDB> {
    private static final long serialVersionUID = 1L;

    public MaterialDlg(JFrame parent, MaterialDB texDB, Material init, boolean includeNull) {
        // The dialog listens to the current application's model events; includeNull is passed
        // through to the superclass.
        super(parent, Intl.intl("Materials"), MerlinApp.getApp().getData().getEvents(), Material.class, texDB, init, //$NON-NLS-1$
                includeNull);
    }

    public void actionNew(ActionEvent e) {
        // Both the create and import actions first call preSave and stop if it returns false.
        if (!preSave())
            return;
        // Collects exceptions from inside the operation so the error can be shown after UIHook.run
        // returns; only the first one is reported.
        final List<Exception> exceptions = new ArrayList<>();
        AMerlinOp op = new AMerlinOp() {
            public void run(MerlinApp app, MerlinData md) {
                // The name prompt runs inside the operation; cancelling gives null and returns
                // before any lock or undo entry is taken.
                String name = JOptionPane.showInputDialog(MaterialDlg.this,
                        Intl.intl("Enter material name:")); //$NON-NLS-1$
                if (name == null)
                    return;
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    // Get a new undo entry and version.
                    Undo.insertEntry_breakChain(md);
                    // An empty name is replaced by the localized "untitled" rather than rejected.
                    if (name.equals("")) //$NON-NLS-1$
                        name = Intl.intl("untitled"); //$NON-NLS-1$
                    // A new material starts from default attributes with no texture.
                    final MatAttrs matAttrs = newAttrs(null);
                    Material newMat = new Material(name, matAttrs);
                    // The material is added to the database, imported, and then selected as the
                    // dialog's current choice.
                    d_texDB.add(newMat);
                    d_texDB.importToDB(newMat);
                    setChoice(newMat);
                } catch (Exception ioe) {
                    exceptions.add(ioe);
                }
            }
        };
        UIHook.run(UIHook.getComponent(e), Intl.intl("Create New Materials"), op, 0); //$NON-NLS-1$
        if (!exceptions.isEmpty())
            showException(exceptions.get(0), Intl.intl("Error creating material.")); //$NON-NLS-1$
    }

    public void actionImport(ActionEvent e) {
        if (!preSave())
            return;
        // Create a file chooser
        guiJFXFileChooser chooser = new guiJFXFileChooser(null, (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true, false, d_texDB.getFileFilters());
        final List<File> texfiles = chooser.showOpenMultipleDialog();
        // A cancelled or empty file selection does nothing.
        if (texfiles == null || texfiles.isEmpty())
            return;
        final List<Material> newMaterials = new ArrayList<>(texfiles.size());
        final List<Exception> exceptions = new ArrayList<>();
        AMerlinOp op = new AMerlinOp() {
            public void run(MerlinApp app, MerlinData md) {
                File newDefaultDir = null;
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    // Get a new undo entry and version.
                    Undo.insertEntry_breakChain(md);
                    // Only the first imported file becomes the selected material, and it also
                    // becomes the image button's default file.
                    boolean selected = false;
                    for (File texFile : texfiles) {
                        IImage img = ImageManager.getImage(texFile.getAbsolutePath(), 3, 0);
                        // Get the name of the material without the
                        // extension.
                        String name = FilenameManager.splitFilename(texFile.getName())[0];
                        // The image becomes a repeating diffuse texture on the "uvset" coordinate
                        // set.
                        Texture diffTex = Texture.repeated(img, "uvset"); //$NON-NLS-1$
                        IMatAttrs matAttrs = newAttrs(diffTex);
                        Material newMat = new Material(name, matAttrs);
                        d_texDB.add(newMat);
                        d_texDB.importToDB(newMat);
                        newMaterials.add(newMat);
                        if (!selected) {
                            setChoice(newMat);
                            selected = true;
                            newDefaultDir = texFile;
                        }
                    }
                } catch (Exception ioe) {
                    exceptions.add(ioe);
                }
                // Set outside the try, so the default file is updated even when a later file
                // failed.
                if (newDefaultDir != null) {
                    File dir = newDefaultDir;
                    // The listener is a shared singleton, so this default carries over to other
                    // uses of it.
                    getImageBtnListener().setDefaultFile(dir);
                }
            }
        };
        UIHook.run(UIHook.getComponent(e), Intl.intl("Import Materials"), op, 0); //$NON-NLS-1$
        if (!exceptions.isEmpty())
            showException(exceptions.get(0), Intl.intl("Error importing material.")); //$NON-NLS-1$
    }

    /**
     * Removes the materials stored locally in the model which are not used by
     * any scenario.
     * 
     * @param e
     *            the action event generating this call
     */
    public void actionRemoveUnused(ActionEvent e) {
        AMerlinOp op = new AMerlinOp() {
            public void run(MerlinApp app, MerlinData md) {
                List<Material> unused = new ArrayList<Material>();
                // Materials in use in any scenario are excluded, and so are materials not stored
                // locally in the model.
                final Set<Material> inuse = md.getMaterialsInUse(MerlinDepSnapshot.ALL_SCENARIOS);
                final Predicate<Material> filter = Filters.reject(inuse).and(mat->md.materials.isLocal(mat));
                unused = new ArrayList<Material>(md.materials.flatten(Material.class, filter));
                // When the filter leaves nothing, a warning is shown and no delete runs.
                if (unused .isEmpty()) {
                    JOptionPane.showMessageDialog(MaterialDlg.this, 
                            Intl.intl("All unused materials are stored in the global database and will not be deleted."), 
                            Intl.intl("Delete Warning"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
                    return;
                }
                Delete.uiDelete(app, md, unused, true);
            }
        };
        UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveUnusedAction.actionPerformed", op, 0); //$NON-NLS-1$
    }

    public void actionRemove(ActionEvent e) {
        // Does nothing when no material is chosen; otherwise the chosen one is deleted through the
        // standard delete path.
        if (d_choice == null)
            return;
        AMerlinOp op = new AMerlinOp() {
            public void run(MerlinApp app, MerlinData md) {
                final Material toRemove = (Material)d_choice;
                Delete.uiDelete(app, md, Arrays.asList(toRemove), true);
            }
        };
        UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveAction.actionPerformed", op, 0); //$NON-NLS-1$
    }

    @Override
    protected void commitMaterial(Material entry, UnitDouble width, UnitDouble height, IMatAttrs previewAttrs, Component source) {
        final AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    // Go to a new undo entry and version.
                    Undo.insertEntry_breakChain(md);
                    // The new size is applied first, and then the preview attributes are merged
                    // into the current ones, limited to the settable properties.
                    entry.setSize(width, height);
                    MatAttrs attrs = (MatAttrs) entry.getAttributes();
                    attrs = attrs.mergeWith(previewAttrs, MatAttrs.getSettableProps());
                    entry.setAttributes(attrs);
                    // Get any model objects using the texture which must be
                    // updated.
                    final Set<IMerlinObj> referencing = new LinkedIdentityHashSet();
                    // Only references in the active scenario are collected, matching the material
                    // by identity.
                    Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO, o -> o == entry, 
                            (o, f, l) -> referencing.add((IMerlinObj) o));
                    for (IMerlinObj ref : referencing)
                        ref.changedEvt();
                    // Update the material's file on disk.
                    md.materials.updateFile(entry);
                } catch (Exception exp) {
                    // The error dialog is deferred to the Swing event thread with invokeLater.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            guiUtil.showError(source, Intl.intl("Error"), Intl.intl("Error saving material to file."), exp); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    });
                }
            }
        };
        UIHook.run(this, Intl.intl("Edit Material"), op, 0); //$NON-NLS-1$
    }

    @Override
    protected ImageBtnListener getImageBtnListener() {
        // The same shared listener instance is returned each time.
        return ImageBtnListener.INSTANCE;
    }

	/**
	 * The length, percentage and unitless unit sources all come from UnitSystem.getType, each with
	 * the false flag.
	 */
	@Override
	protected IUnitSrc getLengthUnit() {
		return UnitSystem.getType(0, false);
	}
	
	@Override
	protected IUnitSrc getPercentageUnit() {
		return UnitSystem.getType(10, false);
	}
	
	@Override
	protected IUnitSrc getUnitlessUnit() {
		return UnitSystem.getType(11, false);
	}
}
