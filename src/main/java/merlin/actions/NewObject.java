/*
 * Creates a new model object of type T in two phases: under a read lock it prompts for a name
 * (and, through the new-object dialog, an optional base object), re-prompting until the name is
 * non-empty, passes the name-format test and is not already in use. Then, under a write lock and
 * inside one undo group, it builds the object from scratch or from the base, names it, advances
 * the name generator, and appends it to a parent composite. Each instance is configured entirely
 * through the functions passed to its constructor; the static UI hooks wire up four such
 * configurations. With requireSelection set, the command observes the selection, enables itself
 * from it and takes the parent from it.
 */
package merlin.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.INewDlg;
import merlin.gui.NewDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;
import merlin.util.MerlinUtil;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuintFunction;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.Tuple3;
import thunderheadeng.util.TypedProp;

/**
 * Command for creating a new object.
 * Prompts the user for object information (such as name)
 * and adds the object to model hierarchy.
 * @param <T> Type of the object added
 */
public class NewObject<T extends IMerlinObj, TNewDlg extends INewDlg<T>> extends AMerlinOp implements IEventObserver
{
    /**
     * Flags that alter how add() records the creation.
     */
    public enum Option 
    {
        /**
         * When present, add() passes undoSupported = false, so newObj inserts a break-chain entry
         * at the start of its undo group.
         */
        NO_UNDO
    }
    
    /**
     * Profiles start from newProfile (random color) or from a clone of the base object chosen in
     * the dialog; kept as its own field so UI_HOOK_PROFILE can wrap it.
     */
    public static final NewObject<OccProfile,NewDlg<OccProfile>> NEW_PROFILE_OP = new NewObject<>(
            OccProfile.class, 
            md -> md.profiles, 
            md -> md.profNameGen,
            NewDlg::new,
            (mgr,obj) ->
            {
                // Edit callback run after creation: the dialog is initialised with the composite
                // manager and the new object, then shown modally.
                ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
            }, 
            Intl.intl("New Profile"),
            OccProfile.PROP_NAME, OccProfileComp.class, 
            md -> newProfile(md), 
            (md,base) -> base.clone(),
            true);
    /**
     * Menu entry that runs NEW_PROFILE_OP.
     */
    public static final UIHook UI_HOOK_PROFILE = new UIHook(NEW_PROFILE_OP, Intl.intl("Add a Profile..."));
    
    /**
     * Vehicle shapes start from a default instance or from a clone of the chosen base, cast back
     * because clone() is not typed as VehicleShape here.
     */
    public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(new NewObject<>(
            VehicleShape.class,
            md -> md.vehicleShapes,
            md -> md.vehicleShapeNameGen,
            NewDlg::new,
            (mgr,obj) ->
            {
                VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
            }, 
            Intl.intl("New Vehicle Shape"),
            VehicleShape.PROP_NAME,
            VehicleShapeComp.class,
            md -> new VehicleShape(),
            (md,base) -> (VehicleShape)base.clone(),
            true), Intl.intl("Add a Vehicle Shape..."));
    
    /**
     * Same pattern as vehicle shapes, for assisted evacuation teams.
     */
    public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(new NewObject<>(
            AssistedEvacTeam.class,
            md -> md.assistedEvacTeams,
            md -> md.assistedEvacTeamNameGen,
            NewDlg::new,
            (mgr,obj) ->
            {
                AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
            }, 
            Intl.intl("New Assisted Evacuation Team"),
            AssistedEvacTeam.PROP_NAME,
            AssistedEvacTeamComp.class,
            md -> new AssistedEvacTeam(),
            (md,base) -> (AssistedEvacTeam)base.clone(),
            true), Intl.intl("Add an Assisted Evacuation Team..."));
    
    /**
     * Same pattern for movement group templates; the name property here is OccGroupTypeObj.NAME
     * rather than a PROP_NAME constant.
     */
    public static final UIHook UI_HOOK_OCCGROUP_TYPE = new UIHook(new NewObject<>(
            OccGroupTypeObj.class,
            md->md.occGroupTypes,
            md->md.occGroupTypeNameGen,
            NewDlg::new,
            (mgr,obj) ->
            {
                OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
            }, 
            Intl.intl("New Movement Group Template"),
            OccGroupTypeObj.NAME,
            OccGroupTypeObj.OccGroupTypeComp.class,
            md -> new OccGroupTypeObj(),
            (md,base) -> base.clone(),
            true), Intl.intl("Add a Movement Group Template..."));
    
    /**
     * Builds a blank profile whose color property holds the three normalised components of a
     * random color; e.g. Color(255,128,0) is stored as about (1.0, 0.502, 0.0).
     */
    static public OccProfile newProfile(MerlinData md)
    {
        OccProfile prof = new OccProfile();
        
        // Set color to something random.
        Color c = MerlinUtil.newRandomOccColor();
        // Three slots, one per RGB component filled by getColorComponents, each in the 0 to 1
        // range.
        float[] cc = new float[3];
        c.getColorComponents(cc);
        prof.set(OccProfile.PROP_COLOR, new Point3f(cc));
        
        return prof;
    }
    
    private final Class<T>                                      d_clazz;
    /**
     * Composite class whose single exclusive selection enables the command.
     */
    private final Class<? extends Composite<? super T>>         d_compClass;
    /**
     * Gives the default parent for new objects, the group whose names count as in use, and the
     * root passed to the edit dialog.
     */
    private final Function<MerlinData,Composite<? super T>>     d_getRoot;
    private final Function<MerlinData,INameGenerator>           d_getNameGenerator;
    /**
     * Extra name test applied after the non-empty check; the short constructor accepts every name.
     */
    private final Predicate<String>                             d_nameFormat;
    private final BiConsumer<EditObjects.CompositeManager<T>,T> d_createEditDlg;
    /**
     * Factory for the new-object dialog, given the owner window, data, title message, initial name
     * and class.
     */
    private final QuintFunction<Window,MerlinData,String,String,Class<T>,TNewDlg> d_createNewDlg;
    private final Function<MerlinData,T>                        d_getNewObject;
    /**
     * Used instead of d_getNewObject when the dialog returned a base object to copy.
     */
    private final BiFunction<MerlinData,T,T>                    d_fromExistingObject;
    /**
     * Runs after the object is added, with the dialog that prompted for it.
     */
    private final TriConsumer<MerlinData,T,TNewDlg>             d_postCreate;
    private final String                                        d_newMsg;
    private final TypedProp<String>                             d_propName;
    /**
     * Controls both enablement via selection and whether add() takes the parent from the
     * selection.
     */
    private final boolean                                       d_requireSelection;
    private final EnumSet<Option>                               d_options;
    
    /**
     * Convenience form: no name-format restriction, no post-create step and no options, so
     * creation is undoable.
     */
    public NewObject(
            Class<T>                                            clazz, 
            Function<MerlinData,Composite<? super T>>           getRoot, 
            Function<MerlinData,INameGenerator>                 getNameGenerator,
            QuintFunction<Window,MerlinData,String,String,Class<T>,TNewDlg>      createNewDlg,
            BiConsumer<EditObjects.CompositeManager<T>,T>       createEditDlg,
            String                                              newMsg,
            TypedProp<String>                                   propName,
            Class<? extends Composite<? super T>>               compClass,
            Function<MerlinData,T>                              getNewObject,
            BiFunction<MerlinData,T,T>                          fromExistingObject,
            boolean                                             requireSelection)
    {
        this(clazz, getRoot, getNameGenerator, Predicates.alwaysTrue(), createNewDlg, createEditDlg,
                newMsg, propName, compClass, getNewObject, fromExistingObject, (md,obj,dlg) -> {}, requireSelection, EnumSet.noneOf(Option.class));
    }
    
    /**
     * Full form; with requireSelection it registers for selection events and calls update once so
     * the enabled state matches the current selection before the first event arrives.
     */
    public NewObject(
            Class<T>                                            clazz, 
            Function<MerlinData,Composite<? super T>>           getRoot, 
            Function<MerlinData,INameGenerator>                 getNameGenerator,
            Predicate<String>                                   getNameFormat,
            QuintFunction<Window,MerlinData,String,String,Class<T>,TNewDlg>      createNewDlg,
            BiConsumer<EditObjects.CompositeManager<T>,T>       createEditDlg,
            String                                              newMsg,
            TypedProp<String>                                   propName,
            Class<? extends Composite<? super T>>               compClass,
            Function<MerlinData,T>                              getNewObject,
            BiFunction<MerlinData,T,T>                          fromExistingObject,
            TriConsumer<MerlinData,T,TNewDlg>                   postCreate,
            boolean                                             requireSelection,
            EnumSet<Option>                                     options)
    {
        d_clazz = clazz;
        d_getRoot = getRoot;
        d_getNameGenerator = getNameGenerator;
        d_nameFormat = getNameFormat;
        d_createNewDlg = createNewDlg;
        d_createEditDlg = createEditDlg;
        d_newMsg = newMsg;
        d_propName = propName;
        d_compClass = compClass;
        d_getNewObject = getNewObject;
        d_fromExistingObject = fromExistingObject;
        d_postCreate = postCreate;
        d_requireSelection = requireSelection;
        d_options = options;
        
        if ( d_requireSelection )
        {
            SelectionObserver.add(this, IMerlinObj.class);
            update(null);
        }
        
    }
    
    /**
     * Ignores the event details and recomputes the enabled state from the current selection.
     */
    @Override
    public void update(Events events)
    {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(md.selection.isSingleExclusive(d_compClass));
    }
    
    /**
     * Menu and toolbar path: always opens the edit dialog after creation.
     */
    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        add(app, md , true);
    }
    
    /**
     * Creates one object; editAfter both selects the parent source and decides whether the edit
     * dialog opens afterwards. Nothing is created if the prompt is cancelled.
     */
    public void add(MerlinApp app, MerlinData md, boolean editAfter)
    {
        T newObj;
        Tuple3<String,T,TNewDlg> newObjInfo;
        // The read lock covers only the prompt; it is released before the write lock below is
        // taken.
        try (MerlinData.ReadLock lock = md.lockRead())
        {
            newObjInfo = promptForNewObject(
                    app.getActiveFrame(), 
                    md, 
                    d_getNameGenerator.apply(md).getCurrentName(), 
                    d_getRoot.apply(md), 
                    d_clazz,
                    d_nameFormat,
                    d_newMsg,
                    d_propName,
                    d_createNewDlg);
             
            // Null means the user cancelled; returning here closes the read lock and leaves the
            // model untouched.
            if ( newObjInfo == null )
                return;
        }
            
        try ( MerlinData.WriteLock loc = md.lockWrite() )
        {
            // If the edit dlg will be shown after this operation completes, then this is being
            // invoked from the menu/context menu.  In that case get the parent from
            // the view selection.  Otherwise get it from the cached copy of the 
            // root model item.  This component will not be included in the 
            // selection if the edit dialog is not shown after the new object operation
            // (by convention - not by any enforcement).
            Composite<? super T> parent = null;
            // With editAfter and requireSelection, the first selected Composite becomes the
            // parent; this needs at least one Composite selected, otherwise next() throws
            // NoSuchElementException.
            parent = editAfter && d_requireSelection ? 
                    (Composite<? super T>)md.selection.getSelected(Composite.class).iterator().next() :
                    d_getRoot.apply(md);
            assert (parent != null);
            
            // newObjInfo holds the chosen name (v1), the optional base object (v2, null for a
            // fresh object) and the dialog (v3).
            newObj = newObj(
                md,
                newObjInfo.v2,
                newObjInfo.v1,
                newObjInfo.v3,
                d_clazz,
                d_newMsg,
                parent,
                d_getNameGenerator,
                d_getNewObject,
                d_fromExistingObject,
                d_postCreate,
                !d_options.contains(Option.NO_UNDO));
        }

        // Runs after the write lock is released, opening the edit dialog on the new object under
        // the configured root.
        if ( editAfter )
            EditObjects.editObject(app, md, newObj, d_propName, d_getRoot.apply(md), d_createEditDlg, d_clazz);
        
    }
    
    /**
     * Overload for callers that create objects without a dialog: passes a null dialog and a no-op
     * post-create step.
     */
    public static <T extends IMerlinObj> T newObj(
            MerlinData                                         md,
            T                                                  objBase,
            String                                             name,
            Class<T>                                           clazz,
            String                                             newMsg,
            Composite<? super T>                               parent,
            Function<MerlinData,INameGenerator>                getNameGenerator,
            Function<MerlinData,T>                             getNewObject,
            BiFunction<MerlinData,T,T>                         fromExisting,
            boolean                                            undoSupported)
    {
        return newObj(
                md, 
                objBase, 
                name, 
                null, 
                clazz, 
                newMsg,
                parent,
                getNameGenerator,
                getNewObject,
                fromExisting,
                (data,obj,dlg) -> {},
                undoSupported);
    }
    
    /**
     * Performs the creation as a single undo group. Undo.end sits in finally so the group is
     * always closed; any failure trips the assertion when assertions are enabled and is rethrown
     * wrapped in a RuntimeException, so the caller gets no object.
     */
    @SuppressWarnings("unchecked")
    private static <T extends IMerlinObj, TNewDlg extends INewDlg<T>> T newObj(
            MerlinData                                         md,
            T                                                  objBase,
            String                                             name,
            TNewDlg                                            dlg,
            Class<T>                                           clazz,
            String                                             newMsg,
            Composite<? super T>                               parent,
            Function<MerlinData,INameGenerator>                getNameGenerator,
            Function<MerlinData,T>                             getNewObject,
            BiFunction<MerlinData,T,T>                         fromExisting,
            TriConsumer<MerlinData,T,TNewDlg>                  postCreate,
            boolean                                            undoSupported)
    {
        T objNew = null;
        
        Undo.begin(Intl.intl(newMsg));
        try
        {
            // Only when undo is not supported is a break-chain entry inserted, before any change
            // is made.
            if ( !undoSupported )
                Undo.insertEntry_breakChain(md);
    
            // Create the object.
            objNew =
                (objBase != null) ?
                fromExisting.apply(md, objBase) :
                getNewObject.apply(md);
            // The chosen name replaces any name carried over from a cloned base.
            objNew.setName(name);
    
            // Advance the name generator if appropriate
            INameGenerator nameGenerator = getNameGenerator.apply(md);
            // The generator moves on only when its own suggestion was used; if it suggests name A
            // and the user accepts A, nextName() is called, while a typed name B leaves A to be
            // offered next time.
            if ( name.equals(nameGenerator.getCurrentName()) )
            {
                nameGenerator.nextName();
            }
    
            // Add to model tree.
            AddObject.add(md, parent, parent.getMembers().size(), new IMerlinObj[]{objNew});

            // Called last, after the object is in the tree; dlg is null when reached through the
            // public overload.
            postCreate.accept(md, objNew, dlg);
        }
        catch ( Throwable e )
        {
            assert false;
            throw new RuntimeException(e);
        }
        finally
        {
            Undo.end(md);
        }
        
        return objNew;
    }
    
    /**
     * Plain text-prompt form: the entered name is used unchanged.
     */
    static public <T extends IMerlinObj> String promptForName(
            Component                owner, 
            MerlinData               md,
            String                   initName,
            Composite<? extends IMerlinObj> group,
            Class<T>                 clazz,
            Predicate<String>        nameFormat,
            String                   newMsg,
            TypedProp<String>        propName)
    {
        return promptForName(owner, md, initName, group, clazz, nameFormat, newMsg, propName, n->n);
    }
    
    /**
     * Prompts with a plain input dialog, applying formatName to the entered text before it is
     * validated, and returns the accepted name or null if the user cancelled.
     */
    static public <T extends IMerlinObj> String promptForName(
            Component                                         owner, 
            MerlinData                                        md,
            String                                            initName,
            Composite<? extends IMerlinObj>                   group,
            Class<T>                                          clazz,
            Predicate<String>                                 nameFormat,
            String                                            newMsg,
            TypedProp<String>                                 propName,
            Function<String,String>                           formatName)
    {
        // A cancelled input dialog returns null, which ends the loop; otherwise the formatted name
        // is paired with no base object.
        Function<String,Pair<String,T>> getName = (name) ->
        {
            String result = JOptionPane.showInputDialog(owner, Intl.intl("Name"), name);
            return result == null ? null : new Pair<>(formatName.apply(result), (T)null);
        };
        
        // In-use names are collected once, before the prompt loop starts, and the loop is run
        // through md.ui.
        Pair<String,?> result = md.ui(() -> promptForName(
                owner, 
                initName,
                getInUseNames(md, group, clazz, propName),
                nameFormat,
                getName));
        
        return result != null ? result.v1 : null;
    }
            
    /**
     * Prompts through the configured new-object dialog and returns (name, base object, dialog), or
     * null if the user cancelled.
     */
    public static <T extends IMerlinObj, TNewDlg extends INewDlg<T>> Tuple3<String,T,TNewDlg> promptForNewObject(
            Component                                         owner, 
            MerlinData                                        md,
            String                                            initName,
            Composite<? extends IMerlinObj>                   group,
            Class<T>                                          clazz,
            Predicate<String>                                 nameFormat,
            String                                            newMsg,
            TypedProp<String>                                 propName,
            QuintFunction<Window,MerlinData,String,String,Class<T>,TNewDlg> createNewDlg)
    {
        // Holds the dialog built on the first prompt so re-prompts after an invalid name reuse it
        // and the caller can get it back at the end.
        CachedValue<TNewDlg> cdlg = new CachedValue<>();

        Function<String,Pair<String,T>> getName = (name) ->
        {
            INewDlg<T> dlg = null;

            // Created only on the first call; later calls in the validation loop get the cached
            // dialog.
            dlg = cdlg.get(() -> 
            {
                // The owner may be any component, so its enclosing window is used as the dialog
                // owner.
                Window wowner = owner instanceof Window ? (Window)owner : SwingUtilities.getWindowAncestor(owner);
                return createNewDlg.apply(wowner, MerlinApp.getApp().getData(), newMsg, name, clazz);
            });

            // Only a doModal result of 1 counts as acceptance; any other value cancels the whole
            // prompt.
            if ( dlg.doModal() != 1 )
                return null;

            // The base object may be null, which later makes newObj build a fresh object.
            return new Pair<>(dlg.getName(), dlg.getBaseObject());
        };
        
        return md.ui(() ->
        {
            Pair<String,T> val1 = promptForName(
                    owner, 
                    initName,
                    getInUseNames(md, group, clazz, propName),
                    nameFormat,
                    getName);
            // Reads back the cached dialog; the supplier returning null is only used if no dialog
            // was ever created.
            return val1 == null ? null : new Tuple3<>(val1.v1, val1.v2, cdlg.get(() -> null));
        });
    }
   
    /**
     * Validation loop shared by both prompt styles. It repeats until the name is non-empty, passes
     * nameFormat, and either equals initName or is not in use. Example: initName "A", in use
     * {"A","B"}: "B" shows the in-use error and re-prompts with "B"; "A" is accepted even though
     * it is in use.
     */
    @SuppressWarnings("unchecked")
    private static <T extends IMerlinObj> Pair<String,T> promptForName(
            Component                owner, 
            String                   initName,
            Collection<String>       inUse,
            Predicate<String>        nameFormat,
            Function<String,Pair<String,T>> getName)
    {
        String newName = null;
        T baseObject = null;
        boolean valid = false;
        boolean same = false;
        boolean contained = true;
        
        do
        {
            // The first round shows initName; later rounds show the last rejected entry so the
            // user can correct it.
            Pair<String,T> result = getName.apply(newName != null ? newName : initName);
            // Cancel at any round aborts with null, discarding earlier entries.
            if ( result == null )
                return null;
             
            newName = result.v1;
            baseObject = result.v2;
            // An empty string is rejected before nameFormat is consulted.
            valid = newName.length() > 0 && nameFormat.test(newName);
            same = initName.equals(newName);
            contained = inUse.contains(newName);
            
            // An invalid name gets only this message even if it is also in use.
            if ( !valid )
            {
                String msg = Intl.intl("Provided name is not valid.");
                JOptionPane.showMessageDialog(owner, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
            }
            else if ( !same && contained )
            {
                String msg = String.format(Intl.intl("The name \"%s\" is already in use."), newName);
                JOptionPane.showMessageDialog(owner, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
            }
        } while ( !valid || ( !same && contained ));
        
        // baseObject is the one returned with the accepted name, not from an earlier rejected
        // round.
        return new Pair<>(newName, baseObject);
    }
    
    /** 
     * Get the names in-use in a component.
     * @param md The model.
     * @param group Component group to get the in-use names for.
     * @param objType Type of object to get names for.
     * @param nameProp Property (of objType) specifying the name.
     */
    static public Set<String> getInUseNames(
            MerlinData md, 
            Composite<? extends IMerlinObj> group, 
            Class<? extends IMerlinObj> objType, 
            TypedProp<String> nameProp) 
    {
        // LinkedHashSet removes duplicate names and keeps the order in which flatten yields the
        // objects.
        Set<String> inUse = new LinkedHashSet<>();

        for (IMerlinObj ce : group.flatten(objType))
        {
            inUse.add(ce.get(nameProp));
        }

        return inUse;
    }
    
}
