package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import merlin.actions.Undo;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * This class exists to contain the state of various actions. It should have no state itself, but
 * utilize children to contain all state. This is for use cases where state needs to be stored
 * though there is no real object that fits the concept of the state.
 */
public class ActionProps extends AMerlinObj
{
    private static final long serialVersionUID = 1L;
    private static final PropertyDefs<ActionProps> PROPS = PropertyDefs.defsRoot(ActionProps.class, PropertyDefs.legacy(null));

    /**
     * Insertion order is kept, so getChildren returns children in the order their keys were first
     * added.
     */
    private Map<String, RestorableProperties> d_actionProps = new LinkedHashMap<>(); // missing key represents null object (invalid / unset props)

    @Override
    public boolean isComposite()
    {
        return true;
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren()
    {
        return d_actionProps.values();
    }

    @Override
    public String getName()
    {
        // Not expected to be called. With assertions disabled it still returns the simple class
        // name.
        assert false;
        return ActionProps.class.getSimpleName();
    }

    @Override
    public void setName(String name)
    {
        assert false;
    }

    @Override
    public boolean isSetNameSupported()
    {
        assert false;
        return false;
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
    {
        return PROPS;
    }

    @Override
    public ActionProps clone()
    {
        ActionProps clone = (ActionProps) super.clone();
        // super.clone copies the map reference, so without a fresh map the clone and the original
        // would share and mutate the same children.
        clone.d_actionProps = new LinkedHashMap<>(); // clone with no children
        return clone;
    }

    @Override
    public ActionProps getRestoreObj()
    {
        ActionProps clone = (ActionProps) super.clone();
        // A new map is needed so later puts and removes on this object do not alter the snapshot.
        // The values themselves are still shared.
        clone.d_actionProps = new LinkedHashMap<>(d_actionProps); // note individual elements are not cloned
        return clone;
    }

    @Override
    public void restoreFrom(Object obj)
    {
        if (obj instanceof ActionProps)
        {
            ActionProps actionProps = (ActionProps) obj;
            try (IDomainObject.EventPause pause = openPause())
            {
                super.restoreFrom(obj);

                // fix pointers and events
                // Note that additions and removals to collections existing in this and other can
                // have overlap that this class needs to account for.
                // Note that child additions / removals should fire for this after completion
                List<Pair<String, RestorableProperties>> toRemove = new ArrayList<>();
                // Changes are collected first and applied after both loops, because editing
                // d_actionProps while iterating its entry set would throw
                // ConcurrentModificationException.
                List<Pair<String, RestorableProperties>> toAdd = new ArrayList<>();

                // figure out what to remove / add and remove / add from ref collection
                for (Map.Entry<String, RestorableProperties> entry : d_actionProps.entrySet())
                {
                    if (!actionProps.d_actionProps.containsKey(entry.getKey()) || actionProps.d_actionProps.get(entry.getKey()) != entry.getValue())
                    {
                        toRemove.add(new Pair<String, RestorableProperties>(entry.getKey(), entry.getValue()));
                    }
                }

                for (Map.Entry<String, RestorableProperties> entry : actionProps.d_actionProps.entrySet())
                {
                    if (!d_actionProps.containsKey(entry.getKey()) || d_actionProps.get(entry.getKey()) != entry.getValue())
                    {
                        toAdd.add(new Pair<String, RestorableProperties>(entry.getKey(), entry.getValue()));
                    }
                }

                toRemove.forEach(p -> d_actionProps.remove(p.v1));
                removeChildren(theUtil.map(toRemove, p -> p.v2));

                toAdd.forEach(p -> d_actionProps.put(p.v1, p.v2));
                addChildren(theUtil.map(toAdd, p -> p.v2));
            }
        }
    }

    /**
     * Note : this method loses type safety to make use simple The caller is expected to have a
     * pre-existing matching between a key and class type
     */
    @SuppressWarnings("unchecked")
    public <T extends RestorableProperties> T getActionProps(String key)
    {
        return (T) d_actionProps.get(key);
    }

    public void setActionProps(String key, RestorableProperties props)
    {
        RestorableProperties existing = d_actionProps.put(key, props);
        // Compared by identity. Putting the same object again changes nothing and fires no child
        // events.
        if (existing != props)
        {
            try (IDomainObject.EventPause pause = openPause())
            {
                if (existing != null)
                {
                    removeChild(existing);
                }

                addChild(props);
            }
        }
    }

    /**
     * Records an undo entry, then applies the change. A call that changes nothing adds no undo
     * entry.
     */
    public void opSetActionProps(MerlinData md, String key, RestorableProperties props)
    {
        // null == props will still get saved on the undo stack
        RestorableProperties existing = getActionProps(key);

        // short circuit if it's the same object
        if (props == existing)
            return;

        // Undo puts back the previous object when there was one. Otherwise it removes the key, so
        // it reads as unset again.
        if (existing != null)
        {
            Undo.insertEntry(md, new UndoFramework.CustomOp(//
                    () ->
                    {
                        setActionProps(key, existing);
                    }, //
                    () ->
                    {
                        setActionProps(key, props);
                    }//
            ));
        }
        else
        {
            Undo.insertEntry(md, new UndoFramework.CustomOp(//
                    () ->
                    {
                        removeActionProps(key);
                    }, //
                    () ->
                    {
                        setActionProps(key, props);
                    }//
            ));
        }

        setActionProps(key, props);
    }

    public void removeActionProps(String key)
    {
        RestorableProperties existing = d_actionProps.remove(key);
        if (existing != null)
        {
            removeChild(existing);
        }
    }

    /**
     * The supplier runs only when the key is missing. Creation is undoable, and undo removes the
     * key again.
     */
    public <T extends RestorableProperties> T opGetOrCreateActionProps(MerlinData md, String key, Supplier<? extends T> create)
    {
        RestorableProperties existing = getActionProps(key);
        if (existing == null)
        {
            T newProps = create.get();
            Undo.insertEntry(md, new UndoFramework.CustomOp(//
                    () ->
                    {
                        removeActionProps(key);
                    }, //
                    () ->
                    {
                        setActionProps(key, newProps);
                    }//
            ));
            setActionProps(key, newProps);

            return newProps;
        }

        // Unchecked cast: the caller must always use a key with the same props type, or the
        // mismatch surfaces at the caller's assignment.
        return (T) existing;
    }

    public void reset()
    {
        // getChildren is a live view of the map values, so it is copied before clear. Otherwise
        // the removal list would be empty.
        ArrayList<? extends IMerlinObj> children = new ArrayList<>(getChildren());
        d_actionProps.clear();
        removeChildren(children);
    }

    public void loadFrom(ActionProps actionProps)
    {
        // One pause covers both the child changes and the results id, so listeners see them as a
        // single update.
        try (IDomainObject.EventPause paused = this.openPause())
        {
            restoreFrom(actionProps);
            setResultsId(actionProps.getResultsId());
        }
    }
}
