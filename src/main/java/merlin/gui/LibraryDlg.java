/*
 * Manages the occupant profile libraries in a dialog that shows two lists side by side: the
 * profiles of the open model and those of a library file. Library files are read by opening them
 * as full models and keeping only their profiles. They are written as a stand-alone MerlinData
 * that holds just the library profiles and the application's unit system. Copying in either
 * direction clones the selected profiles and renames any clone whose name the target already uses.
 * Copies into the model run as one undoable step, and polygon vehicle shapes are cloned along with
 * them. Deleting from the model goes through the shared delete action, after which the model-side
 * list is rebuilt from the model.
 */
package merlin.gui;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.stage.FileChooser;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.MerlinOOS;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.ALibraryDlg;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;

/**
 * Dialog to manage profile libraries.
 * 
 */
public class LibraryDlg extends ALibraryDlg<OccProfile> {
    private static final long serialVersionUID = 4159924215120436555L;

    /**
     * File extension used for library files, both for the save dialog's default name and for the
     * open filter.
     */
    private static final String libExtension = "plib"; //$NON-NLS-1$
    /**
     * Model files are also offered in the open filter, so a library can be read out of a model's
     * profiles.
     */
    private static final String pthExtension = "pth"; //$NON-NLS-1$
    
    private final String d_predefinedLibInstallPath, d_predefinedLibAppDataPath;
    
    /**
     * Profiles of the library that was loaded last; empty until deserialize succeeds, and replaced
     * wholesale on each load or reset.
     */
    private List<OccProfile> d_libModel;  
    /**
     * Working copy of the model's profiles as shown in the model list; it is a separate list,
     * rebuilt from d_md after deletions.
     */
    private final List<OccProfile> d_curModel;
    private final MerlinData d_md;
    private final Runnable d_updateMgr;
    private final MerlinApp d_app;

    /**
     * Creates a new <code>LibraryDlg</code>.
     * 
     * @param owner
     *            the owner frame
     * @param app
     *            the application
     * @param md
     *            the model to work on
     */
    public LibraryDlg(JFrame owner, MerlinApp app, MerlinData md) {
        this(owner, app, md, null);
    }
    
    /**
     * Creates a new <code>LibraryDlg</code>.
     * 
     * @param owner
     *            the owner frame
     * @param app
     *            the application
     * @param md
     *            the model to work on
     * @param updateMgr
     *            run after model profiles are deleted, may be null
     */
    public LibraryDlg(JFrame owner, MerlinApp app, MerlinData md, Runnable updateMgr) {
        // The superclass receives the library extension; every field the overrides read is
        // assigned below before init runs as the last step.
        super(owner, app, Intl.intl("Profile Libraries"), LibraryDlg.libExtension); //$NON-NLS-1$
        d_app = app;
        d_md = md;
        d_updateMgr = updateMgr;
        
        //initialize models
        final Collection<OccProfile> profiles = d_md.profiles.flatten(OccProfile.class);
        d_curModel = new ArrayList<>();
        d_curModel.addAll(profiles);
        d_libModel = new ArrayList<>();
        
        d_predefinedLibInstallPath = new File(d_app.getInstallDir(),"lib/profiles").getPath(); //$NON-NLS-1$
        d_predefinedLibAppDataPath = new File(d_app.getAppDataDir(),"profiles").getPath(); //$NON-NLS-1$
        loadList(d_curModel,d_modelObjs,OccProfile.class);
        
        init(MerlinPrefs.LIB_DLG_LAST_LIB, MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, OccProfile.class);
    }
    
    @Override
    protected File serialize(List<OccProfile> profiles, boolean prompt) {
        // Prompts for a file when the current library path does not exist yet or the caller asks
        // for it. The suggested name is the current library's base name plus the library
        // extension.
        File f = new File(d_currentLib);
        if (!f.exists() || prompt) {
            guiJFXFileChooser chooser = new guiJFXFileChooser(String.format("%s.%s", FilenameManager.splitFilename(d_currentLib)[0], libExtension), (String) MerlinPrefs.get(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF), null, false, false, false, new FileChooser.ExtensionFilter[] {new FileChooser.ExtensionFilter(Intl.intl("Pathfinder Library"), "*.plib")}); //$NON-NLS-1$ //$NON-NLS-2$
            f = chooser.showSaveDialog();
        }
        // A cancelled save dialog gives null, which tells the caller nothing was written.
        if (f == null) {
            return null;
        }
        // The library is written as a fresh model whose profile container holds only the given
        // profiles, tagged with the current unit system.
        MerlinData tempmd = new MerlinData(false);
        tempmd.profiles.clear();
        tempmd.profiles.addAll(profiles);
        tempmd.setUnitSystem(d_app.getUnitSystem());
        try (final ObjectOutputStream oos = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(f)))) {
            oos.writeObject(tempmd);
        } 
        catch (IOException e) {
            // Write errors are reported to the user, but the chosen file is still returned.
            JOptionPane.showMessageDialog(this.getParent(), e.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
            e.printStackTrace();
        }
        return f;
    }
    
    @Override
    protected List<OccProfile> deserialize(String filename,boolean showWarnings) {
        try {
            MerlinIO io = new MerlinIO();
            // Opening goes through the normal model reader with a no-op progress callback, so a
            // model file can serve as a library too.
            final MerlinIO.OpenResult result = io.openModel(this, filename, (d,pb)-> {}, MerlinOIS.DM_DEFAULT);
            // Keeps the loaded profiles as the new library model; the same list is returned to the
            // caller.
            d_libModel = new ArrayList<>(result.data.profiles.flatten(OccProfile.class));
            return d_libModel;
        } 
        catch (FileNotFoundException e) {
            //bail to inform caller that we didn't get a library.
            return null;    
        }
        catch (Exception e) {
            // Other read errors give null as well, and show a message only when the caller asks
            // for warnings.
            if (showWarnings)
                JOptionPane.showMessageDialog(
                        this.getParent(),String.format(Intl.intl("The file \"%s\" could not be read."), filename));   //$NON-NLS-1$
        }
        return null;    //always unsuccessful on an exception
    }
    
    @Override
    protected void saveToLibrary() {
        d_app.beginWaitCursor();
        // The library is marked unsaved only when at least one profile was copied; the wait cursor
        // is always ended.
        if (!copyListSelection(d_modelObjs,d_libObjs,d_libModel).isEmpty())
            this.setUnsaved(true);
        d_app.endWaitCursor();
    }
    
    @Override
    protected void loadFromLibrary() {
        d_app.beginWaitCursor();
        List<OccProfile> added;
        // Nothing in the model changes when no library profile is selected.
        if (!(added = copyListSelection(d_libObjs,d_modelObjs,d_curModel)).isEmpty()) {
            // Updates are paused and one undo entry brackets both the profile additions and any
            // vehicle shape additions, so undo removes them together.
            d_md.pauseUpdates();
            Undo.begin(Intl.intl("New Profile")); //$NON-NLS-1$
            // The copies go after the last existing profile, at the index equal to the flattened
            // profile count.
            AddObject.add(d_md, d_md.profiles, d_md.profiles.flatten().size(), added);
            for (final OccProfile prof : added) {
                OccProfile.OccShape occShape =  (OccProfile.OccShape)prof.get(OccProfile.PROP_SHAPE);
                // A polygon shape refers to a vehicle shape object, so it gets its own clone,
                // renamed against the model's vehicle shapes, which is then put back into the
                // profile and added to the model.
                if (occShape.type.equals(VehicleShape.ShapeType.POLYGON)) {
                    VehicleShape vs = occShape.vehicleShape;
                    final String newName = getNewName(vs, d_md.vehicleShapes.flatten(VehicleShape.class));
                    VehicleShape newVs = (VehicleShape)vs.clone();
                    if (!newName.equals(vs.getName()))
                        newVs.setName(newName);
                    occShape = occShape.modifyVehicleShape(newVs);
                    prof.set(OccProfile.PROP_SHAPE,occShape);
                    AddObject.add(d_md, d_md.vehicleShapes, d_md.vehicleShapes.flatten().size(), newVs);
                }
            }
            Undo.end(d_md);
            d_md.resumeUpdates();
        }
        d_app.endWaitCursor();
    }
    
    /**
     * Copies the selected profiles of one list into another container, renaming
     * copies whose names are already taken there.
     * 
     * @param jlistBeingCopied
     *            the list whose selection is copied
     * @param jlistCopiedTo
     *            the list showing the destination container
     * @param containerCopiedTo
     *            the destination container
     * @return the copies that were added
     */
    public List<OccProfile> copyListSelection(JList<OccProfile> jlistBeingCopied, JList<OccProfile> jlistCopiedTo, List<OccProfile> containerCopiedTo) {
        List<OccProfile> objsToCopy = jlistBeingCopied.getSelectedValuesList();
        if (objsToCopy.isEmpty())
            return Collections.emptyList();
        // Insertion order follows the selection, so clones are swapped in at the same positions as
        // their originals.
        final Map<OccProfile,OccProfile> replacements = new LinkedHashMap<>();
        for (final OccProfile prof : objsToCopy) {
            // The new name is checked only against names already in the destination container.
            final String newName = getNewName(prof, containerCopiedTo);
            final OccProfile newProf = prof.clone();
            if (!newName.equals(prof.getName()))
                newProf.setName(newName);
            replacements.put(prof, newProf);
        }
        // Replaces each original in the selection list with its clone in place, so the returned
        // list and what is appended hold only clones.
        for (final OccProfile prof : replacements.keySet()) {
            final int replIndex = objsToCopy.indexOf(prof);
            objsToCopy.remove(replIndex);
            objsToCopy.add(replIndex, replacements.get(prof));
        }
        containerCopiedTo.addAll(objsToCopy);
        // Redraws the destination list from the container so it shows the new entries.
        loadList(containerCopiedTo,jlistCopiedTo,OccProfile.class);
        return objsToCopy;
    }
    
    /**
     * Appends " (n)" to the original name, counting n up from 1, until no object in the container
     * has that name. Example: with "Walker" and "Walker (1)" present, "Walker" is taken, then
     * "Walker (1)" is taken, and "Walker (2)" is returned. The suffix is always added to the base
     * name, never stacked onto an earlier try.
     */
    private String getNewName(IMerlinObj namedObj, Collection<? extends IMerlinObj> containerCopiedTo) {
        final String baseName = namedObj.getName();
        String newName = baseName;
        boolean alreadyExists;
        int i=1;
        do { 
            alreadyExists = false;
            for (IMerlinObj o : containerCopiedTo) {
                if (o.getName().equals(newName)) {
                    alreadyExists = true;
                    break;
                }
            }
            if (alreadyExists)
                newName = baseName+" ("+(i++)+")"; //$NON-NLS-1$ //$NON-NLS-2$
        } while (alreadyExists);
        return newName;
    }

    protected void decorateCells(ManagerRenderer r, JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // Applies the shared cell styling first, then replaces the text with the profile name;
        // list values must be OccProfile.
        guiUtil.decorateCellRenderer(
                d_md, list::repaint, MerlinUtil::getName, value, r, isSelected, cellHasFocus, true, true);
        OccProfile obj = (OccProfile)value;
        r.setText(obj.getName());
    }
    
    protected void deleteModObjs() {
        // The selection is captured before the operation runs, and it deletes those model objects
        // through the standard delete path.
        final List<OccProfile> objs = d_modelObjs.getSelectedValuesList();
        AMerlinOp op = new AMerlinOp() {
            public void run(MerlinApp app, MerlinData md) {
                Delete.uiDelete(d_app, md, new HashSet<>(objs), true);
                // The model list is rebuilt from the model after the delete instead of having
                // items removed, so it matches whatever the delete actually removed.
                d_curModel.clear();
                d_curModel.addAll(d_md.profiles.flatten(OccProfile.class));
                loadList(d_curModel,d_modelObjs,OccProfile.class);
                // The optional callback from the constructor runs only after the list is
                // refreshed.
                if (d_updateMgr != null)
                    d_updateMgr.run();
            }
        };
        UIHook.run(this, "LibraryDlg.DeleteAction.actionPerformed", op, 0); //$NON-NLS-1$
    }
    
    protected void deleteLibObjs() {
        // Library deletions change only the in-memory library list, so they just mark the library
        // as unsaved.
        if (deleteObjs(d_libObjs,d_libModel))
            setUnsaved(true);
    }
    
    private boolean deleteObjs(JList<OccProfile> jlist, List<OccProfile> domain) {
        // Returns false with no changes when nothing is selected; otherwise removes the selected
        // profiles from the list backing the JList and redraws it.
        List<OccProfile> objs = jlist.getSelectedValuesList();
        if (objs.isEmpty()) 
            return false;
        domain.removeAll(objs);
        loadList(domain,jlist,OccProfile.class);
        return true;
    }

    protected List<OccProfile> getLibModel() {
        return d_libModel;
    }
    
    protected void resetLibModel() {
        d_libModel = new ArrayList<>();
    }

    protected FileChooser.ExtensionFilter[] getFileFilter() {
        // Library files and model files are both accepted when opening; the model entry is
        // labelled read-only.
        return new FileChooser.ExtensionFilter[] {
            new FileChooser.ExtensionFilter(Intl.intl("Pathfinder Profile Library"), "*."+LibraryDlg.libExtension), //$NON-NLS-1$ //$NON-NLS-2$
            new FileChooser.ExtensionFilter(Intl.intl("Pathfinder Model File (Read-only)"), "*."+LibraryDlg.pthExtension) //$NON-NLS-1$ //$NON-NLS-2$
        };
    }

    protected String getPredefinedPath() {
        return d_predefinedLibInstallPath;
    }
    
    protected String getAppDataPath() {
        return d_predefinedLibAppDataPath;
    }
    
    protected Mediator getDomain() {
        return d_md;
    }

}
