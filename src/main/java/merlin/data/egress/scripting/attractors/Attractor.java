/*
 * Holds the settings of a trigger that can influence occupants. Most settings live in a
 * PropertySet keyed by the static property definitions registered on PROPS, which also set up
 * display, storage, comparison editors and dependencies. The room link, the visible flag and the
 * enabled flag are plain fields. setLocation and updateTopo keep the room, room normal and
 * location in step and fire change events. TYPE, AWARENESS and BEHAVIOR together decide whether a
 * location is needed and what geometry is drawn. Serialization moves the legacy influence value
 * into ATTR_INFLUENCE, and the transient room travels separately through writeTopology and
 * readTopology.
 */
package merlin.data.egress.scripting.attractors;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.RoomLocationGeometry;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.MerlinValueFields;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.CompositeValue;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.gui.value.UDValEditor;
import thunderheadeng.gui.value.ValueFieldEditor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * A trigger that can influence the behavior of occupants.
 * 
 */
public class Attractor extends NamedMerlinObj implements IEgressObj, IDirectDependent<MerlinData>,ICyclicSurrogate{
    /**
     * Kept fixed so that streams written earlier still match this class; changing it makes Java
     * serialization reject those streams with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Shared placeholder behavior that means "wait at this trigger". It is the default of BEHAVIOR
     * and is compared by identity (==) in requiresLocation, getGeom, getDisplayGeom and the
     * BEHAVIOR dependency, so exactly one instance may exist.
     */
    public static final Behavior WAIT_AT_ATTRACTOR_BEHAVIOR=new Behavior(Intl.intl("<Wait at Trigger>")){
        private static final long serialVersionUID=1L;
        // Deserialization would otherwise build a fresh copy, and every == test against the
        // constant would then fail; returning the constant keeps identity across save and load.
        private Object readResolve() throws ObjectStreamException{return WAIT_AT_ATTRACTOR_BEHAVIOR;}
        public @Override boolean isPlaceholder(){ return true; }
    };
    

    /**The props for this class. */
    public static final PropertyDefs<Attractor> PROPS=PropertyDefs.defsInheritPropsOnly(Attractor.class, 
            PropertyDefsFramework.serializedOnly(obj -> ((Attractor)obj).d_props, obj -> ((Attractor)obj).d_props=new PropertySet()),
            NamedMerlinObj.PROPS);
    
    /**
     * Reads and writes the d_enabled field through isEnabled and setEnabled rather than the
     * property set, so the flag's change events come from setEnabled.
     */
    public static final DisplayProp<Boolean> ENABLED=PROPS.storeAsPlainOldData(MerlinData.ENABLED).attrGetter(Attractor::isEnabled, Stream.empty()).attrSetter(Attractor::setEnabled, null).attrSurrogateEquals(null).attrFinish();
    
    /**
     * Exposes the raw d_visible flag, ignoring the enabled flag. VISIBILITY lists it as a source
     * and restores through it on undo, so undo brings back the user's choice rather than the
     * combined value.
     */
    static final TypedProp<Boolean> STORED_VISIBILITY=TypedProps.build("Attractor.STORED_VISIBILITY", true).attrMarkers(MerlinData.VISIBILITY_MARKER).attrStoreAsPlainOldData(PROPS)
            .attrGetter(obj -> ((Attractor)obj).d_visible, Stream.empty()).attrSetter(Attractor::setVisible, null).attrSurrogateEquals(null).attrFinish();
    
    /**Combines the stored visibility and the enabled flag into the overall visibility.*/
    public static final DisplayProp<Boolean> VISIBILITY=PROPS.storeAsWrapper(MerlinData.VISIBILITY)
            .attrGetter(Attractor::isVisible, Stream.of(STORED_VISIBILITY, ENABLED))
            .attrSetter(Attractor::setVisible, null)
            .attrUndoPropRestore(false, STORED_VISIBILITY)
            .attrSurrogateEquals(null)
            .attrFinish();
    
    /**
     * Tag set for this trigger, built by TagsUtil and registered on PROPS.
     */
    public static final DisplayProp<Set<Tag>> TAGS=TagsUtil.newTagsProp(PROPS);

    /**
     * PLACED by default. TEMPLATE makes requiresLocation return false, and makes getGeom and
     * getDisplayGeom return empty results.
     */
    public static final TypedProp<PlaceType> TYPE=TypedProps.build(1821138651, PlaceType.class, PlaceType.PLACED)
            .attrStoreAsPlainOldData(PROPS)
            .attrFinish();
    
    /**
     * Integer rank with default 0. The tooltip says higher ranks win and can interrupt lower ones;
     * that comparison is done by code that reads this property.
     */
    public static final DisplayProp<Integer> RANK=DisplayProps.build(133663026, 0,
            Intl.intl("Rank"),
            "<html>"+Intl.intl("Used to compare with other triggers if an occupant has multiple choices "
                    + "available<br>or has already started a trigger. Triggers with higher ranks are given "
                    + "priority<br>over those with lower and can interrupt a lower-rank trigger's behavior."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().integer())
            .attrFinish();
    
    /**
     * Defaults to false, so an interrupted behavior is skipped on resume unless the user checks
     * this box.
     */
    public static final DisplayProp<Boolean> REQUIRES_COMPLETION=DisplayProps.build(306752291, false,
            Intl.intl("Resume if interrupted"),
            "<html>"+Intl.intl("If the selected trigger is interrupted by another higher rank trigger with a "
                    + "<br><i>Resume Prior Behavior</i> action, this flag determines what happens when the "
                    + "<br>selected trigger's behavior is resumed: "
                    + "<br>If <b>checked</b>, the selected trigger's behavior resumes and is completed normally."
                    + "<br>If <b>unchecked</b>, the remainder of the selected trigger's behavior is skipped, "
                    + "<br>replaced immediately with a <i>Resume Prior Behavior</i> action."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
            .attrFinish();
    
    /**
     * Defaults to LINE_OF_SIGHT. The chosen constant's name label is used for display, and the
     * value selects the branch in requiresLocation, getGeom and getDisplayGeom.
     */
    public static final DisplayProp<Awareness> AWARENESS=DisplayProps.build(-2110148814, Awareness.class, Awareness.LINE_OF_SIGHT,
            Intl.intl("Awareness"),
            Intl.intl("Defines how an occupant becomes aware of the trigger."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue((Function<Awareness,String>)awareness -> awareness.name)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().options(Awareness.values()))
            .attrFinish();
    
    /**
     * Defaults to false, meaning an occupant who leaves the awareness region before deciding drops
     * the trigger.
     */
    public static final DisplayProp<Boolean> REMEMBER_OUTSIDE_AWARENESS=DisplayProps.build(141894139, false,
            Intl.intl("Remain aware"),
            "<html>"+Intl.intl("Allows the occupant to consider the trigger if they become aware of it and then leave"
                    + "<br>the awareness region before the <b>Decision Time</b>."
                    + "<br>If <b>checked</b>, the occupant will consider the trigger when it's time, even if they're no longer in the awareness region."
                    + "<br>If <b>unchecked</b>, the occupant ignores the trigger if they are no longer in the awareness region."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
            .attrFinish();
    
    /**A property for the point location of the attractor.*/
    public static final TypedProp<Point3d> LOCATION=TypedProps.build(128448899, Point3d.class, new Point3d(0,0,0))
            .attrStoreAsPlainOldData(PROPS)
            .attrFireEvents((prop,obj) -> obj.changedEvt(prop,MerlinData.TOPOLOGY))
            .attrUndoPropRestoreAll()
            .attrFinish();
    
    /** A property for the normal of the attractor. */
    public static final TypedProp<Vector3d> ROOM_NORMAL=TypedProps.build(92873722, Vector3d.class, new Vector3d(0,0,1))
            .attrStoreAsPlainOldData(PROPS)
            .attrSurrogateEquals(null)
            .attrCloneAndRestoreValue(null)
            .attrFinish();
    
    /**The stored room location object.*/
    public static final TypedProp<IEgressOccupiable> ROOM=TypedProps.build("Attractor.ROOM", IEgressOccupiable.class, null)
            .attrStoreAsTopologyDirect(PROPS)
            .attrGetter(Attractor::getRoom, Stream.empty())
            .attrSetter((TriConsumer<TypedProp<IEgressOccupiable>,Attractor,IEgressOccupiable>)(prop,obj,val) -> {
                // Compares by reference, so assigning the same room object again fires no event.
                // Only a different object, including null, updates d_room and reports the change.
                if (obj.d_room!=val){
                    obj.d_room=(IEgressOccupiable)val;
                    obj.changedEvt(prop);
                }
            }, null)
            .attrSurrogateEquals(null)
            .attrDependency(prop -> Dependencies.newDependencyContainedBy(IEgressOccupiable.class))
            .attrFinish();
    
    /**The stored radius property.*/
    public static final DisplayProp<UnitDouble> INFLUENCE_RADIUS=DisplayProps.build(10070259, new UnitDouble(2.0,SI.METER),
            Intl.intl("Awareness Radius"),
            Intl.intl("The maximum distance at which an occupant would be aware of this trigger."), 0)
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(0))
            .attrFinish();
    
    /**@deprecated Legacy plain constant influence value, migrated to {@link #ATTR_INFLUENCE} when read.*/
    @Deprecated
    private static final IPropertySet.Prop<UnitDouble> INFLUENCE=new IPropertySet.Prop<>(37024035, new UnitDouble(100, NonSI.PERCENT));
    /**The stored influence property.*/
    public static final DisplayProp<IVariant<UnitDouble>> ATTR_INFLUENCE=DisplayProps.<IVariant<UnitDouble>>buildGeneric(183743272, IVariant.class, new ConstVariant<>(new UnitDouble(100, NonSI.PERCENT)),
            Intl.intl("Influence"),
            "<html>"+Intl.intl("The influence of this trigger. This is multiplied by an"
                    + "<br>occupant's susceptibility to triggers to create a probability"
                    + "<br>that this trigger will influence the occupant."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue(influence -> VariantUtil.describeUDVariant(influence,new ConstantUnitSrc(NonSI.PERCENT)))
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().udVariant(10))
            .attrFinish();
    
    /**
     * Selects the zero point of the influence timeline. The default counts from the trigger's
     * creation; SIMULATION_START counts from the start of the run.
     */
    public static final DisplayProp<InfluenceFrom> ATTR_INFLUENCE_FROM=DisplayProps.build(83336126, InfluenceFrom.class, InfluenceFrom.ATTRACTOR_CREATION,
            Intl.intl("Influence Timeline"),
            Intl.intl("The timeline on which the trigger's influence times are based."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue((Function<InfluenceFrom,String>)t -> t.name)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().options(InfluenceFrom.values()))
            .attrFinish();
    
    /**
     * The dependency is weak and streams the behavior only when it is not the placeholder, so the
     * placeholder is never tracked. When the referenced behavior is replaced, the replacement is
     * stored; when no replacement is given, the value falls back to the placeholder, so BEHAVIOR
     * is never left null. The editor offers the placeholder under the same "<Wait at Trigger>"
     * label.
     */
    public static final DisplayProp<Behavior> BEHAVIOR=DisplayProps.build(266417039,Behavior.class, WAIT_AT_ATTRACTOR_BEHAVIOR,
            Intl.intl("Behavior"),
            Intl.intl("The behavior used by the occupant when influenced by this trigger."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrDependency(prop -> Dependencies.newDependency(prop, DLink.WEAK, Behavior.class, 
                    (md,src,behavior) -> (behavior!=WAIT_AT_ATTRACTOR_BEHAVIOR) ? Stream.of(behavior):Stream.empty(),
                            Predicates.alwaysTrue(),
                            (md,src,val,old,repl) -> (repl!=null)?repl:WAIT_AT_ATTRACTOR_BEHAVIOR))
            .attrComparisonEditor(PropComparisons.factory().singleObj((md) -> ObjSources.getBehaviors(md,Intl.intl("<Wait at Trigger>"),false),WAIT_AT_ATTRACTOR_BEHAVIOR))
            .attrFinish();
    
    /**The time an occupant waits at the trigger.*/
    public static final DisplayProp<IDistributedVal<UnitDouble>> WAIT_TIME=DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric(-1752198270, IDistributedVal.class, new ConstantCurve(new UnitDouble(5, SI.SECOND)),
            Intl.intl("Wait Time"),
            Intl.intl("The amount of time to wait at the trigger."))
            .attrFormatValueWithToString()
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.<UnitDouble>factory().distributedValue(1))
            .attrFinish();
    
    /**Radius of the waiting area for the trigger.*/
    public static final DisplayProp<UnitDouble> WAIT_RADIUS=DisplayProps.build(142645281, new UnitDouble(1,SI.METER),
            Intl.intl("Wait Area Radius"),
            Intl.intl("Defines the radius of the wait area for the trigger."),0)
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(0))
            .attrFinish();
    
    /**
     * Defaults to an empty set, which displays as "[none]". Each room in the set gets its own weak
     * dependency, so rooms are tracked as the set changes.
     */
    public static final DisplayProp<Set<IEgressOccupiable>> ROOMS=DisplayProps.build(6464059, theUtil.<Set<IEgressOccupiable>>makeGeneric(Set.class),Collections.emptySet(),
            Intl.intl("Rooms"),
            Intl.intl("The rooms in which an occupant is aware of the trigger."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue((Set<?> rooms) -> MerlinUtil.formatNamedSet(rooms, Intl.intl("[none]")))
            .attrStoreAsPlainOldData(PROPS)
            .attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK,IEgressOccupiable.class,Predicates.alwaysTrue()))
            .attrComparisonEditor(PropComparisons.factory().multiObj((md) -> ObjSources.getRooms(md,null)))
            .attrFinish();
    
    /**
     * Defaults to the shared automatic decision time and is shown through its toString. Unlike its
     * neighbours, it sets no comparison editor.
     */
    public static final DisplayProp<IAttractorTime> OCC_REACT_TIME=DisplayProps.build(262705962, IAttractorTime.class,IAttractorTime.Auto.INSTANCE,
            Intl.intl("Decision Time"),
            Intl.intl("Specifies the time at which an occupant considers the trigger after becoming aware of it."))
            .attrFormatValueWithToString()
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrFinish();
    
    /**
     * Defaults to false. When checked, the probability of use comes from Influence alone.
     */
    public static final DisplayProp<Boolean> IGNORE_OCC_SUSC=DisplayProps.build(2029627442, false,
            Intl.intl("Ignore Occupant Susceptibility"),
            Intl.intl("If checked, ignores the occupant's susceptibility to triggers and uses only"
                    +"<br>the trigger's <b>Influence</b> to control the probability that an occupant"
                    +"<br>uses the trigger."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
            .attrFinish();
    
    /**
     * Accepts every tag by default. Its numeric key also appears in getLegacyPre170OccTagFilter,
     * which reads values stored before the filter held Tag objects.
     */
    public static final DisplayProp<ObjsFilter<Tag>> OCC_TAG_FILTER=DisplayProps.<ObjsFilter<Tag>>buildGeneric(43792304946L, ObjsFilter.class, ObjsFilter.acceptAll(Tag.class),
            Intl.intl("Allowed Occupants"),
            Intl.intl("Defines which occupants can be affected by the trigger. Only occupants with\nthe specified tags are affected."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue(v -> v.format(30))
            .attrStoreAsPlainOldData(PROPS)
            .attrDependency(prop -> ObjsFilter.newDepCallback(prop, Tag.class))
            .attrComparisonEditor(PropComparisons.factory().objsFilter(md -> ObjSources.getTags(md,null)))
            .attrFinish();
    
    /**Minimum number of times an occupant must become aware of the trigger.*/
    public static final DisplayProp<Integer> AWARENESS_COUNT=DisplayProps.build(3473347916419L, 1,
            Intl.intl("Min. Awareness Count"),
            Intl.intl("The minimum number of times an occupant must become aware of the trigger or a\ntrigger template's instances before the occupant will consider the trigger."))
            .attrValEditor((md,inline) -> new ValueFieldEditor<>(Integer.class,ValueFields.intFld(IntVR.ge(1))))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().integer())
            .attrFinish();
    
    /**Minimum time an occupant must be aware of the trigger.*/
    public static final DisplayProp<UnitDouble> AWARENESS_TIME=DisplayProps.build(547914007471L, UnitDouble.class, new UnitDouble(0,SI.SECOND),
            Intl.intl("Min. Awareness Time"),
            Intl.intl("The minimum amount of time an occupant must be aware of the trigger or a\ntrigger template's instances before they will consider the trigger."))
            .attrValEditor((md,inline) -> new UDValEditor(MerlinValueFields.udFld(DoubleVR.ge(0.0), SI.SECOND, 1)))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(1))
            .attrFinish();
    
    /**
     * Groups AWARENESS_COUNT and AWARENESS_TIME into one editable row, labelled by
     * formatAwarenessCriteria. Undo restores both members together.
     */
    public static final CompositeProp AWARENESS_CRITERIA=CompositeProps.build(
            Intl.intl("Awareness Requirements"),
            Intl.intl("Specifies additional awareness requirements before an occupant will consider the trigger."),
            AWARENESS_COUNT,AWARENESS_TIME
            )
            .attrDefaultValEditor(Attractor::formatAwarenessCriteria)
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsComposite(PROPS)
            .attrUndoPropRestoreAll()
            .attrFinish();
    
    /**
     * Looks up each member's value in the composite's map by its property. The time entry must be
     * a UnitDouble, or the cast throws a ClassCastException.
     */
    private static String formatAwarenessCriteria(CompositeValue val){
        // The &ge; entity suits HTML labels. For example, a count of 2 formats as "Count &ge; 2,
        // Time &ge; " followed by the time to one decimal.
        return String.format("Count &ge; %d, Time &ge; %s", val.vals().get(AWARENESS_COUNT),Global.format((UnitDouble)val.vals().get(AWARENESS_TIME),1));
    }
    
    /**A prop for the awareness composite value.*/
    static final CompositeProp AWARENESS_COMPOSITE=CompositeProps.build(AWARENESS, INFLUENCE_RADIUS, ROOMS)
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsComposite(PROPS)
            .attrFinish();
    
    /**Loaded via {@link #readTopology(ObjectInputStream)}.*/
    private @SkipDep transient IEgressOccupiable d_room;
    
    /**The props for this object instance. This is intially empty.*/
    private PropertySet d_props;
    
    /**Flag indicating if the geometry is visible by default.*/
    private boolean d_visible=true;
    /**
     * Cleared by setEnabled. While false, isVisible returns false whatever d_visible holds.
     */
    private boolean d_enabled=true;//initially enabled
    
    /**Overall color of the trigger's geometry.*/
    private static final Color BASE_COLOR=Color.ORANGE;
    
    /**
     * Starts with an empty property set, so every property reads its declared default until it is
     * set.
     */
    public Attractor(String name){
        super(name);
        d_props=new PropertySet();
    }
    
    /**
     * d_room is transient, so default reading leaves it null until readTopology runs. A stream
     * that still holds the old plain INFLUENCE value has it wrapped as a constant variant under
     * ATTR_INFLUENCE. The old key is then removed, so the set holds only the new form and the
     * migration does nothing on later loads.
     */
    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException{
        is.defaultReadObject();
        if (d_props.isDefined(INFLUENCE)){
            UnitDouble influence=d_props.get(INFLUENCE);
            d_props.setIfNotDefault(ATTR_INFLUENCE, new ConstVariant<>(influence));
            d_props.remove(INFLUENCE);
        }
    }
    
    /**
     * Returns null when no room is linked, including after deserialization and before
     * readTopology.
     */
    public IEgressOccupiable getRoom(){ return d_room; }

    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException{
        // Writes the room reference on its own, outside default serialization. readTopology must
        // read from a stream positioned at this same object.
        oos.writeObject(d_room);
    }
    
    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException{
        // Expects the object written by writeTopology. Any other type throws a ClassCastException.
        d_room=(IEgressOccupiable)ois.readObject();
    }

    /**
     * Returns the shared PROPS table; the definitions are static, so every instance gets the same
     * table.
     */
    public @Override PropertyDefs<? extends IMerlinObj> getAllLocalProperties(){ return PROPS; }

    /**Used only for legacy migration.*/
    @Deprecated
    public ObjsFilter<String> getLegacyPre170OccTagFilter(){
        // Uses the same numeric key as OCC_TAG_FILTER but a String-typed filter with an accept-all
        // default. This reads the value in its older stored form so it can be migrated.
        IPropertySet.Prop<ObjsFilter<String>> LEGACY_OCC_TAG_FILTER=new IPropertySet.Prop<>(43792304946L, ObjsFilter.acceptAll());
        return d_props.get(LEGACY_OCC_TAG_FILTER);
    }
    
    public boolean isEnabled(){ return d_enabled; }
    
    /**
     * Returns early on no change, so no event fires. A real change reports both ENABLED and
     * TOPOLOGY.
     */
    public void setEnabled(boolean enabled){
        if (enabled==d_enabled){ return; }//no change
        d_enabled=enabled;
        changedEvt(MerlinData.ENABLED, MerlinData.TOPOLOGY);
    }
    
    /**
     * Both flags must be true. For example, d_visible true with d_enabled false gives false.
     */
    public @Override boolean isVisible(){ return d_visible && d_enabled; }

    /**
     * Changes only the stored flag. The event names STORED_VISIBILITY and VISIBILITY, because the
     * combined value from isVisible may change too.
     */
    public @Override void setVisible(boolean visible){
        if (d_visible!=visible){
            d_visible=visible;
            changedEvt(STORED_VISIBILITY,MerlinData.VISIBILITY);
        }
    }
    
    /**
     * Reads TYPE from the property set; true only for TEMPLATE.
     */
    public boolean isTemplate(){ return get(TYPE)==PlaceType.TEMPLATE; }
    
    /**
     * Values stored under TYPE. PLACED is the default.
     */
    public enum PlaceType{ PLACED, TEMPLATE; }
    
    ////////////////////////////////////////////////////////////////////////////////
    //Topologizable implementation
    ////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public Class<? extends IEgressObj>[] getTopoTypes(){ return new Class[]{IEgressOccupiable.class}; }

    /**
     * Returns at most one connection: the linked room, or an empty list when none is set.
     */
    @Override
    public Collection<? extends IEgressObj> getConnections(){
        return (d_room!=null) ? Collections.singleton(d_room):Collections.emptyList();
    }

    /**
     * Ignores the type argument; a spot is open only while no room is linked.
     */
    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type){ return d_room==null; }

    /**
     * Acts only when conn is the current room. It clears the link and resets ROOM_NORMAL to +Z,
     * with pauseUpdates and resumeUpdates bracketing the reset and the event; the two calls must
     * stay paired.
     */
    @Override
    public void disconnectFrom(IEgressObj conn){
        if (conn==d_room){
            d_room=null;
            pauseUpdates();
            set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
            changedEvt();
            resumeUpdates();
        }
    }

    @Override
    public void connectTo(IEgressObj conn){
        if (conn instanceof IEgressOccupiable){
        }
    }

    /**
     * Probes a short vertical segment around the stored location, for example from (3,4,0.000001)
     * down to (3,4,-0.000001) for a location of (3,4,0). On a hit it takes the room, the face
     * normal and the hit point p. On a miss the previous room, normal and location are kept. It
     * returns true in both cases.
     */
    @Override
    public boolean updateTopo(){
        //get the current location.
        Point3d loc=get(LOCATION);
        //try to find the room at the current location.
        GeomUtil.FindResult room=GeomUtil.findRoom((MerlinData)getDomain(), new Point3d(loc.x,loc.y,loc.z+1e-6),
                new Point3d(loc.x,loc.y,loc.z-1e-6), 1);
        if (room!=null){
            //room found. Update the stored room.
            pauseUpdates();
            d_room=room.room;
            set(ROOM_NORMAL, room.faceNormal);
            // Writes the hit point straight into the property set rather than through set(). The
            // changedEvt call below reports LOCATION along with the normal and room.
            d_props.set(LOCATION, room.p);
            changedEvt(LOCATION,ROOM_NORMAL,ROOM);
            resumeUpdates();
        }
        return true;
    }

    /**
     * Pathfinding treats the trigger as one point, so the projection is always the stored
     * location, whatever obj and p are.
     */
    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p){ return get(LOCATION); }

    /**
     * Returns the stored location for any neighbour, matching astarProject.
     */
    @Override
    public Point3d astarGetSharedPt(IEgressObj adj){ return get(LOCATION); }
    
    /**
     * Returns early when the location and normal are equal by value and the room is the same
     * object. loc and roomNormal must be non-null, since equals is called on them. Links to the
     * old and new rooms change only while the object belongs to a domain; d_room itself is updated
     * either way.
     */
    public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d loc){
        if (loc.equals(d_props.get(LOCATION)) && roomNormal.equals(d_props.get(ROOM_NORMAL)) && d_room==room){ return; }//no change
        d_props.set(LOCATION, loc);
        d_props.set(ROOM_NORMAL, roomNormal);
        if (room!=d_room){
            if (getDomain()!=null){
                if (d_room!=null){
                    d_room.disconnectFrom(this);
                    // disconnectFrom clears d_room and resets ROOM_NORMAL to +Z as a side effect.
                    disconnectFrom(d_room);
                    // Writes the requested normal again, because disconnectFrom has just
                    // overwritten it with +Z.
                    d_props.set(ROOM_NORMAL, roomNormal);
                }
                // Tells the new room about this trigger before d_room is assigned below.
                if (room!=null){ room.connectTo(this); }
            }
            d_room=room;
        }
        // Reports the topology change together with the three properties, whether the room changed
        // or only the location or normal did.
        changedEvt(LOCATION, ROOM_NORMAL, ROOM, MerlinData.TOPOLOGY);
    }
    
    /**Whether this trigger needs a location.*/
    public boolean requiresLocation(){ return requiresLocation(d_props); }
    /**Whether a trigger with the given props needs a location. Templates never do.*/
    public static boolean requiresLocation(IPropertySet props){
        // Templates have no placement, so no location is needed whatever the other settings are.
        if (props.get(TYPE)==PlaceType.TEMPLATE){ return false; }
        else{
            // Awareness that is not tied to a spot (GLOBAL, ROOMS) needs a location only when
            // occupants wait at the trigger. Position-based awareness always needs one. For
            // example, GLOBAL with a user behavior gives false, and ROOM_ONLY gives true.
            switch(props.get(AWARENESS)){
                case GLOBAL:
                case ROOMS:
                    return props.get(BEHAVIOR)==WAIT_AT_ATTRACTOR_BEHAVIOR;
                case LINE_OF_SIGHT:
                case ROOM_ONLY:
                    return true;
                default:
                    // Not reached with the four current constants. With assertions disabled, an
                    // unlisted constant yields false.
                    assert(false);
                    return false;
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //ISpatialObj implementation
    ////////////////////////////////////////////////////////////////////////////////

    public @Override IGeomNode getGeom(){
        // Uses the same cases as requiresLocation: wherever no location is needed, an empty node
        // is returned.
        if (get(TYPE)==PlaceType.TEMPLATE){ return GeomNodeUtil.EMPTY_NODE; }
        else{
            switch (get(AWARENESS)){
                case ROOM_ONLY:
                    // Same-room awareness shows only the point, because awareness covers the whole
                    // room.
                    return GeomNodeUtil.newNode(getPointGeom());
                case LINE_OF_SIGHT:
                    // Line-of-sight awareness shows the room-bound region built from the room,
                    // normal, location and radius.
                    return GeomNodeUtil.newNode(getLocGeom());
                case ROOMS:
                case GLOBAL:
                    // Shows a point only when occupants wait here; otherwise the trigger has no
                    // spatial form.
                    return (get(BEHAVIOR)==WAIT_AT_ATTRACTOR_BEHAVIOR) ? GeomNodeUtil.newNode(getPointGeom()):GeomNodeUtil.EMPTY_NODE;
                default:
                    assert(false);
                    // Reached only for a constant outside the four handled above.
                    return GeomNodeUtil.EMPTY_NODE;//don't care
            }
        }
    }
    
    /**The geometry for the trigger, if it's a room+location influence.*/
    private RoomLocationGeometry getLocGeom(){
        // The radius is converted from its stored unit to Geometry.LENGTH_UNIT. d_room may be null
        // when the trigger is not linked to a room.
        return new RoomLocationGeometry(d_room,get(ROOM_NORMAL),get(LOCATION),((UnitDouble)get(INFLUENCE_RADIUS)).getValue(Geometry.LENGTH_UNIT));
    }
    
    /**The point location of the influence, if influence is not via room+location.*/
    private Point getPointGeom(){
        // Wraps the stored location, so it reflects LOCATION at call time.
        return new Point(get(LOCATION));
    }

    /**
     * Flattens the node and hands its local geometry to setGeom(IGeom), which decides by type what
     * to update.
     */
    @Override
    public void setGeom(IGeomNode geom){ setGeom(geom.flatten().getLocalGeom()); }
    
    public void setGeom(IGeom geom){
        // A room-location shape updates the radius, room, normal and location inside one
        // pause/resume pair. A Point updates only LOCATION, leaving the room and normal as they
        // were. Any other geometry type is ignored.
        if (geom instanceof RoomLocationGeometry){
            RoomLocationGeometry wgeom=(RoomLocationGeometry)geom;
            pauseUpdates();
            set(INFLUENCE_RADIUS, new UnitDouble(wgeom.radius,Geometry.LENGTH_UNIT));
            setLocation(wgeom.room, wgeom.normal, wgeom.location);
            resumeUpdates();
        }else if (geom instanceof Point){
            Point p=(Point)geom;
            set(LOCATION, p.loc);
        }
    }
    
    /**
     * Templates get the empty display. Otherwise the styles follow AWARENESS: ROOM_ONLY draws an
     * orange vertex of size 12, and LINE_OF_SIGHT draws black stippled edges, orange faces and
     * size-8 black vertices. ROOMS and GLOBAL add the orange vertex only for the wait placeholder;
     * otherwise no styles are added and getGeom's empty node is returned unstyled.
     */
    public @Override DisplayGeom getDisplayGeom(IDisplayProps props){
        if (get(TYPE)==PlaceType.TEMPLATE){
            return DisplayGeom.EMPTY;
        }
        IGeomNode geom=getGeom();
        PropsBuilder gprops=new PropsBuilder();
        // Shared by the ROOM_ONLY branch and the waiting ROOMS/GLOBAL branch so that both draw the
        // same orange point.
        Runnable addPointProps=() -> {
            gprops.add(new IPrimProps.Vertex(BASE_COLOR, 12));
        };
        // There is no default branch, so an unlisted constant adds no styles.
        switch (get(AWARENESS)){
            case ROOM_ONLY:
                addPointProps.run();
                break;
            case LINE_OF_SIGHT:
                gprops.add(new IPrimProps.Edge(Color.BLACK,2,IPrimProps.DEF_STIPPLE,0));
                gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
                gprops.add(new IPrimProps.Vertex(Color.BLACK, 8));
                break;
            case ROOMS:
            case GLOBAL:
                if (get(BEHAVIOR)==WAIT_AT_ATTRACTOR_BEHAVIOR){ addPointProps.run(); }
                break;
        }
        return new DisplayGeom(geom,gprops);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //Awareness
    ////////////////////////////////////////////////////////////////////////////////
    
    public static enum Awareness implements ILabeled{
        /**
         * Each constant carries a display name and a tooltip description. The name is what
         * AWARENESS shows in its formatted value.
         */
        LINE_OF_SIGHT(Intl.intl("Line of Sight"),     Intl.intl("The occupant must be within the influence radius and have\nline-of-sight to the trigger.")),
        ROOM_ONLY   (Intl.intl("Same Room"),         Intl.intl("The occupant must be in the same room as the trigger.")), 
        ROOMS       (Intl.intl("Specified Rooms"),   Intl.intl("The occupant must be in one of the specified rooms.")),
        GLOBAL      (Intl.intl("Global"),            Intl.intl("The occupant always knows about the trigger."));
        public final String name;
        public final String desc;

        /**
         * Stores the label and description returned by getName and getDescription.
         */
        private Awareness(String name, String desc){
            this.name=name;
            this.desc=desc;
        }
        
        public @Override String getName(){ return name; }
        public @Override String getDescription(){ return desc; }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //Influence Application
    ////////////////////////////////////////////////////////////////////////////////
    
    public static enum InfluenceFrom implements ILabeled{
        /**
         * Each constant carries a display name, used when ATTR_INFLUENCE_FROM is formatted, and a
         * description.
         */
        ATTRACTOR_CREATION(Intl.intl("Trigger"),         Intl.intl("The trigger's influence value starts when it is created.")), 
        SIMULATION_START(Intl.intl("Global"),     Intl.intl("The trigger's influence value starts at the beginning of the simulation."));
        public final String name;
        public final String desc;

        /**
         * Stores the label and description exposed through ILabeled.
         */
        private InfluenceFrom(String name, String desc){
            this.name=name;
            this.desc=desc;
        }
        
        public @Override String getName(){ return name; }
        public @Override String getDescription(){ return desc; }
    }

}
