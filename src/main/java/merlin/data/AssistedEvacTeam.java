/*
 * Models a group that assists other occupants. Its name, description, tags and client priority
 * list all live in the one PropertySet d_props, read and written through the DisplayProp
 * definitions registered on PROP_TYPES. The client priority list holds EgressAgents as a weak
 * dependency, so when a listed agent is replaced or removed, the dependency callback rebuilds the
 * list. The deprecated props keep older keys readable, and removeProperty strips them from
 * d_props.
 */
package merlin.data;

import inferno.data2.ai.AssistOccupantsOrder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;

/**
 * Assisted Evacuation Group
 */
public class AssistedEvacTeam extends AMerlinObj implements Serializable, IDirectDependent<MerlinData>, ICyclicSurrogate
{
    private static final long serialVersionUID = -1921363056388890558L;
    /**
     * Property SET
     */
    public static final PropertyDefs<AssistedEvacTeam> PROP_TYPES = PropertyDefs.defsRoot(AssistedEvacTeam.class, PropertyDefs.serializedOnly(d -> d.d_props, d -> d.d_props = new PropertySet()));
    /**
     * Stored as plain data under PROP_TYPES, so the name is kept in d_props rather than in a
     * field.
     */
    public static final DisplayProp<String> PROP_NAME = DisplayProps.build("AssistedEvacTeam.NAME", "", Intl.intl("Name"), "") //
            .attrStoreAsPlainOldData(PROP_TYPES) //
            .attrFinish();
    @SuppressWarnings("unchecked")
    public static final DisplayProp<String> SEARCH_NAME = PROP_TYPES.storeDirectWrapper(NamedMerlinObj.NAME, PROP_NAME).attrFinish();

    public static final DisplayProp<String> PROP_DESC = DisplayProps.build("AssistedEvacTeam.DESC", "", Intl.intl("Description"), "") //
            .attrAddMarkers(MerlinData.SCENARIO_MARKER) //
            .attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    @SuppressWarnings("unchecked")
    public static final DisplayProp<String> SEARCH_DESC = PROP_TYPES.storeDirectWrapper(MerlinData.DESCRIPTION, PROP_DESC).attrFinish();

    public static final DisplayProp<List<EgressAgent>> PROP_OCC_ASSIST_ORDER = DisplayProps.<List<EgressAgent>>buildGeneric("AssistedEvacTeam.OCCS_TO_ASSIST", List.class, DisplayProps.emptyList(EgressAgent.class), Intl.intl("Client Priority"), Intl.intl("Determines the order of assistance")) //
            .attrAddMarkers(MerlinData.SCENARIO_MARKER) //
            .attrFormatValue(v -> v.isEmpty() ? Intl.intl("Distance to Assistants") : v.stream().map(a -> a.getName()).collect(Collectors.joining(", "))) //
            .attrStoreAsPlainOldData(PROP_TYPES) //
            .attrDependency(p -> Dependencies.newDependency(p, DLink.WEAK, EgressAgent.class, (md, src, val) -> val.stream() //
                    , Predicates.alwaysTrue(), (md, src, val, old, replacement) ->
            {
                // Works on a copy, so the list currently stored is never changed in place, and the
                // callback always returns a new list.
                ArrayList<EgressAgent> newAssistOrder = new ArrayList<>(val);
                // If old is not in the list, ix is -1 and the copy is returned unchanged.
                int ix = newAssistOrder.indexOf(old);
                if (ix >= 0)
                {
                    // Replacement uses an identity check so the same agent is never listed twice.
                    // For example, with [A,B,C], replacing B by D gives [A,D,C]. Replacing B by C
                    // drops B and gives [A,C], and a null replacement also just drops B.
                    if ((replacement != null) && (!newAssistOrder.stream().anyMatch(o -> (o == replacement))))
                    {// should have been valid
                        newAssistOrder.set(ix, replacement);
                    }
                    else
                    {// remove only old
                        // remove(int) takes out the entry by position, so only the first match of
                        // old is dropped.
                        newAssistOrder.remove(ix);
                    }
                }
                return newAssistOrder;
            })) //
            .attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getEgressAgents(md, null))) //
            .attrFinish();

    public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

    /**
     * This uses the same key string as PROP_OCC_ASSIST_ORDER but is a separate Prop, with a
     * default of a new ArrayList.
     */
    @Deprecated
    public static final IPropertySet.Prop<List<EgressAgent>> PROP_OCCS_TO_ASSIST = new IPropertySet.Prop<List<EgressAgent>>("AssistedEvacTeam.OCCS_TO_ASSIST", new ArrayList<>());
    @Deprecated
    public static final IPropertySet.Prop<Boolean> PROP_ASSIST_ALL = new IPropertySet.Prop<>("AssistedEvacTeam.ASSIST_ALL", true);
    @Deprecated
    public static final IPropertySet.Prop<AssistOccupantsOrder> PROP_ASSIST_ORDER = new IPropertySet.Prop<>("AssistedEvacTeam.ASSIST_ORDER", AssistOccupantsOrder.DISTANCE);

    /**
     * The only instance state. The serializedOnly definition in PROP_TYPES reads it and resets it
     * to a fresh PropertySet.
     */
    private PropertySet d_props = new PropertySet();

    // *************************************************************************************************************
    /**
     * always call default read object in custom object streams (for versioning)
     * 
     * @throws ClassNotFoundException
     * @throws IOException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The default read restores d_props, so every property value comes back from the stream.
        in.defaultReadObject();
    }

    // *************************************************************************************************************
    @Override
    public String getName()
    {
        return get(PROP_NAME);
    }

    @Override
    public void setName(String name)
    {
        set(PROP_NAME, name);
    }

    // *************************************************************************************************************
    public String getDesc()
    {
        return get(PROP_DESC);
    }

    public void setDesc(String desc)
    {
        set(PROP_DESC, desc);
    }

    // *************************************************************************************************************
    public List<EgressAgent> getOccAssistOrder()
    {
        return get(PROP_OCC_ASSIST_ORDER);
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
    {
        return PROP_TYPES;
    }

    /**
     * @param prop
     * @return value of removed property
     */
    @Deprecated
    public <T> T removeProperty(IPropertySet.Prop<T> prop)
    {
        // The value is read before removal, so the caller gets what was stored under prop.
        T val = d_props.get(prop);
        d_props.remove(prop);
        return val;
    }

    @Override
    public String toString()
    {
        // Returns the stored name, so lists and logs show the team by its name.
        return getName();
    }
}
