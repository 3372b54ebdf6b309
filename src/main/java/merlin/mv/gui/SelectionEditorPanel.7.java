package merlin.mv.gui;

import static merlin.gui.guiUtil.encodeToHtmlLabel;
import static merlin.gui.guiUtil.encodeToHtmlLabels;
import static merlin.gui.guiUtil.newCombo;
import static merlin.gui.guiUtil.newEnumCombo;
import static merlin.util.MerlinUtil.flatten;
import static thunderheadeng.util.Predicates.alwaysTrue;
import static thunderheadeng.util.Predicates.and;

import common.data.ClientAwareness;
import common.data.WaitMode;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import javax.swing.JComponent;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AbandonOccTargets.Which;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOcc.TagLogic;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoOccTarget.DistancePref;
import merlin.data.egress.scripting.GotoOccTarget.PriorityPref;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;
import merlin.gui.ExitChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.OccTargetsChooser;
import merlin.gui.QueueChooser;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import merlin.util.MerlinProps;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Property editor panel for the current selection. Each nested section edits one kind of scripting
 * action, and each control is tied to one property through a connection.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
private static class GotoQueueSect extends EditorPanel
{
    public GotoQueueSect()
    {
        // The chooser is built against the application data at construction time.
        MerlinData md=MerlinApp.getApp().getData();
        QueueChooser chooser=new QueueChooser(md);
        addConnection(new SetPropConnection<>(GotoQueue.PROP_QUEUE_DESTINATIONS,chooser));
        GridBagHelper gbh=new GridBagHelper(this);
        gbh.addRow(lblOverride(this,GotoQueue.PROP_QUEUE_DESTINATIONS),chooser);
    }
    private static final long serialVersionUID=-3147657023720063829L;
}
private static class GotoRoomsSect extends EditorPanel
{
    public GotoRoomsSect()
    {
        RoomChooser chooser=new RoomChooser(MerlinApp.getApp().getData());
        addConnection(new GotoRoomsPropConn(chooser));
        GridBagHelper gb=new GridBagHelper(this);
        gb.addRow(
            lblOverride(this,GotoRooms.PROP_ROOMS),
            chooser
        );
    }
    private static final long serialVersionUID=-6920240952279377180L;
}
/**
 * A set connection for GotoRooms that also restricts the room chooser to rooms allowed by the
 * selected actions' filters.
 */
private static class GotoRoomsPropConn extends SetPropConnection<IEgressOccupiable>
{
    public GotoRoomsPropConn(RoomChooser chooser)
    {
        super(GotoRooms.PROP_ROOMS,chooser);
    }
    @Override
    public void initFromProp(DefProp<Set<IEgressOccupiable>> prop, Collection<? extends IMerlinObj> objs, SetChooser<IEgressOccupiable> comp)
    {
        // The base class loads the chosen set first; only afterwards is the list narrowed, so the
        // filter must be applied after super.
        super.initFromProp(prop,objs,comp);
        RoomChooser roomChooser=(RoomChooser)comp;
        // The filter starts as alwaysTrue and is ANDed with the filter of each selected GotoRooms,
        // so the chooser offers only rooms that every selected action accepts. If no GotoRooms is
        // selected, every room stays allowed.
        Predicate<IEgressOccupiable> filter=alwaysTrue();
        for(GotoRooms room:flatten(objs,GotoRooms.class))
            filter=and(filter,room.getFilter());
        MerlinData md=MerlinApp.getAppData();
        // This check runs only when assertions are enabled. Otherwise a null md reaches setFilter.
        assert(md!=null);
        roomChooser.setFilter(md,filter);
        // Whether "any" may be picked is derived from the combined filter, not from any single
        // action.
        roomChooser.setAnyAllowed(GotoRooms.getAnyAllowed(filter));
    }
}
private static class GotoOccTargetsSect extends EditorPanel
{
    public GotoOccTargetsSect()
    {
        OccTargetsChooser chooser=new OccTargetsChooser(MerlinApp.getApp().getData());
        
        // The null entry stands for a selection whose objects hold different values and is shown
        // as "<mixed>".
        guiComboBox<DistancePref> choices=newCombo(pref->(pref==null ? 
            new Pair<>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabel(pref.name,pref.desc)),DistancePref.values());
        guiComboBox<PriorityPref> prefs=newCombo(pref->(pref==null ? 
            new Pair<>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabel(pref.name,pref.desc)),PriorityPref.values());
        
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOccTarget.PROP_DIST_PREF),choices));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOccTarget.PROP_PRIORITY_PREF),prefs));
        addConnection(new SetPropConnection<>(GotoOccTarget.PROP_TARGETS,chooser));
        
        GridBagHelper gb=new GridBagHelper(this);
        // One unit of spacing goes between rows.
        gb.rowSpace=1;
        gb.addRow(lblOverride(this,GotoOccTarget.PROP_TARGETS),chooser);
        gb.addRow(lblOverride(this,GotoOccTarget.PROP_PRIORITY_PREF),prefs,1.0);
        gb.addRow(lblOverride(this,GotoOccTarget.PROP_DIST_PREF),choices,1.0);
    }
    private static final long serialVersionUID=1;
}
private static class GotoOccSect1 extends EditorPanel
{
    public GotoOccSect1()
    {
        guiComboBox<TagLogic> tagLogicCombo=newCombo(
            o->((o!=null) ? encodeToHtmlLabel(o.name,o.desc) : new Pair<>(Intl.intl("<mixed>"),null)),
            TagLogic.values()
        );
        StrTagsField tagsFld=new StrTagsField();
        // Tags may be left empty or null, so clearing the field counts as a valid value. A failed
        // validation does not pull focus back to the field.
        tagsFld.setRequestFocusOnFailedValidate(false);
        tagsFld.setEmptyAllowed(true);
        tagsFld.setNullAllowed(true);
        tagsFld.setColumns(10);
        guiComboBox<GotoOcc.DistancePref> distPrefCombo=newEnumCombo(GotoOcc.DistancePref.class);
        guiComboBox<GotoOcc.Tracking> trackingCombo=newEnumCombo(GotoOcc.Tracking.class);
        
        {//Tag logic and tags field share one row in a sub-panel
            guiPanel tagsComponents=new guiPanel();
            {
                GridBagHelper gb=new GridBagHelper(tagsComponents);
                gb.addRow(tagLogicCombo,tagsFld,1.0);
            }
            GridBagHelper gb=newHelper(this);
            gb.addRow(lblOverride(this,GotoOcc.PROP_GOTO_TAGS),tagsComponents,1.0);
            gb.addRow(lblOverride(this,GotoOcc.PROP_DIST_PREF),distPrefCombo,1.0);
            gb.addRow(lblOverride(this,GotoOcc.PROP_TRACKING),trackingCombo,1.0);
        }
        
        // Connections are made after layout. Each control is bound to exactly one GotoOcc
        // property.
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOcc.PROP_TAG_LOGIC),tagLogicCombo));
        addConnection(new TagsPropConnection(GotoOcc.PROP_GOTO_TAGS,tagsFld));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOcc.PROP_DIST_PREF),distPrefCombo));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOcc.PROP_TRACKING),trackingCombo));
    }
    private static final long serialVersionUID=1;
}
private static class GotoOccSect2 extends EditorPanel
{
    public GotoOccSect2()
    {
        ValueField<UnitDouble> arrivalRadiusFld=MerlinValueFields.udFld(0,DoubleVR.above(0,true),SI.METER,0);
        guiComboBox<GotoOcc.TargetNotFound> noOccs=newEnumCombo(GotoOcc.TargetNotFound.class);
        guiComboBox<GotoOcc.TargetUnreachable> unreachable=newEnumCombo(GotoOcc.TargetUnreachable.class);
        
        GridBagHelper gb=newHelper(this);
        gb.addRow(lblOverride(this,GotoOcc.PROP_ARRIVAL_RADIUS),arrivalRadiusFld,1.0);
        gb.addRow(lblOverride(this,GotoOcc.PROP_NO_OCCUPANTS),noOccs,1.0);
        gb.addRow(lblOverride(this,GotoOcc.PROP_UNREACHABLE),unreachable,1.0);
        
        // The arrival radius is edited in metres and its validator requires a value above 0.
        addConnection(new ValueFieldPropConn<>(
            new DefProp<>(GotoOcc.PROP_ARRIVAL_RADIUS),
            arrivalRadiusFld,UnitDouble.class
        ));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOcc.PROP_NO_OCCUPANTS),noOccs));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoOcc.PROP_UNREACHABLE),unreachable));
    }
    private static final long serialVersionUID=1;
}
private static class GotoCurrentAttractorSect extends EditorPanel
{
    public GotoCurrentAttractorSect()
    {
        guiComboBox<GotoCurrentAttractor.Tracking> trackingCombo=newEnumCombo(GotoCurrentAttractor.Tracking.class);
        ValueField<UnitDouble> arrivalRadiusFld=MerlinValueFields.udFld(0,DoubleVR.above(0,true),SI.METER,0);
        guiComboBox<GotoCurrentAttractor.TargetUnreachable> unreachableCombo=newEnumCombo(GotoCurrentAttractor.TargetUnreachable.class);
        
        GridBagHelper gb=newHelper(this);
        gb.addRow(lblOverride(this,GotoCurrentAttractor.PROP_TRACKING),trackingCombo,1.0);
        gb.addRow(lblOverride(this,GotoCurrentAttractor.PROP_ARRIVAL_RADIUS),arrivalRadiusFld,1.0);
        gb.addRow(lblOverride(this,GotoCurrentAttractor.PROP_UNREACHABLE),unreachableCombo,1.0);
        
        addConnection(new ComboPropConn<>(new DefProp<>(GotoCurrentAttractor.PROP_TRACKING),trackingCombo));
        addConnection(new ValueFieldPropConn<>(
            new DefProp<>(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS),
            arrivalRadiusFld,UnitDouble.class
        ));
        addConnection(new ComboPropConn<>(new DefProp<>(GotoCurrentAttractor.PROP_UNREACHABLE),unreachableCombo));
    }
    private static final long serialVersionUID=1;
}
private static class AbandonOccTargetsSect extends EditorPanel
{
    public AbandonOccTargetsSect()
    {
        // Unlike the other combos, this label function has no null branch, so no "<mixed>" label
        // is built.
        guiComboBox<Which> whichCB=newCombo(
            which->encodeToHtmlLabels(which.shortDesc,which.longDesc),
            Which.values()
        );
        
        addConnection(new ComboPropConn<>(new DefProp<>(AbandonOccTargets.WHICH),whichCB));
        
        GridBagHelper gb=new GridBagHelper(this);
        gb.addRow(lblOverride(this,AbandonOccTargets.WHICH),whichCB);
    }
    private static final long serialVersionUID=1;
}
private static class GotoExitsSect extends EditorPanel
{
    public GotoExitsSect()
    {
        ExitChooser chooser=new ExitChooser(MerlinApp.getApp().getData());
        addConnection(new SetPropConnection<>(GotoExits.PROP_EXITS,chooser));
        
        GridBagHelper gb=new GridBagHelper(this);
        gb.addRow(lblOverride(this,GotoExits.PROP_EXITS),chooser);
    }
    private static final long serialVersionUID=-3751225364472811879L;
}
/**
 * Adds the wait mode combo as the next row of gb. Wait sections call this before adding their own
 * rows, so the mode always appears first.
 */
private static void addWaitActionMode(EditorPanel pnl, GridBagHelper gb)
{
    guiComboBox<WaitMode> modeCombo=guiUtil.newCombo(
        m->(m==null ? 
            new Pair<>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabels(m.name,m.desc)),
        WaitMode.values()
    );
    pnl.addConnection(new ComboPropConn<>(new DefProp<>(IWaitAction.MODE),modeCombo));
    
    // A weight of 0 keeps the mode row from taking extra space, unlike the 1.0 rows.
    gb.addRow(lblOverride(pnl,IWaitAction.MODE),modeCombo,0);
}
/**
 * Wait mode, then a distributed wait time.
 */
private static class WaitSect extends EditorPanel
{
    public WaitSect()
    {
        IValEditor<IDistributedVal<UnitDouble>> delayPnl=
            new CompactDistributedValPnl(Intl.intl("Wait Time:"),1);
        addConnection(new CurveConn<>(Wait.TIME,delayPnl));
        
        GridBagHelper gb=new GridBagHelper(this);
        addWaitActionMode(this,gb);
        gb.addRow(
            lblOverride(this,Wait.TIME),
            delayPnl,
            1.0, 0
        );
    }
    private static final long serialVersionUID=905883487856915979L;
}
/**
 * Wait mode, then the source of the time to wait until.
 */
private static class WaitUntilSect extends EditorPanel
{
    public WaitUntilSect()
    {
        IValEditor<IWaitUntilSrc> waitPnl=new WaitUntilSrcPnl(Intl.intl("Wait Until Time:"));
        addConnection(new WaitConn<>(WaitUntil.TIME_SOURCE,waitPnl));
        
        GridBagHelper gb=new GridBagHelper(this);
        addWaitActionMode(this,gb);
        gb.addRow(lblOverride(this,WaitUntil.TIME_SOURCE),waitPnl);
    }
    private static final long serialVersionUID=-9111400939967609919L;
}
/**
 * For waits that need nothing but the mode.
 */
private static class BasicWaitSect extends EditorPanel
{
    public BasicWaitSect()
    {
        GridBagHelper gb=new GridBagHelper(this);
        addWaitActionMode(this,gb);
    }
    private static final long serialVersionUID=1;
}
/**
 * Wait mode, then the teams to wait for.
 */
private static class WaitForAssistanceSect extends EditorPanel
{
    public WaitForAssistanceSect()
    {
        AETeamsChooser chooser=new AETeamsChooser(MerlinApp.getApp().getData());
        addConnection(new SetPropConnection<>(WaitForAssistance.TEAMS,chooser));
        
        GridBagHelper gb=new GridBagHelper(this);
        addWaitActionMode(this,gb);
        WrappedComp<guiLabel> lbl=lblOverride(this,WaitForAssistance.TEAMS);
        gb.addRow(lbl,chooser,1.0,0);
    }
    private static final long serialVersionUID=-8230874143773137125L;
}
/**
 * The rooms row and the radius row are shown only for the awareness value that uses them.
 */
private static class AssistSect extends EditorPanel
{
    public AssistSect(MerlinData md)
    {
        //Team chooser:-----------------------
        guiComboBox<AssistedEvacTeam> teamChooser=new MerlinComboBox<>(MerlinApp.getApp().getData(),AssistedEvacTeam.class,new AssistedEvacTeam[0]);
        addConnection(new ComboPropConn<>(new DefProp<>(AssistOccupants.TEAM),teamChooser));
        
        guiComboBox<ClientAwareness> awarenessCB=newCombo(
            awareness->(awareness==null ? 
                new Pair<>(Intl.intl("<mixed>"),null) :
                new Pair<>(guiUtil.encodeToHtmlLabel(awareness.name),guiUtil.encodeToHtmlLabel(awareness.desc))
            ),
            ClientAwareness.values()
        );
        addConnection(new ComboPropConn<>(newRestoreProp(AssistOccupants.CLIENT_AWARENESS),awarenessCB));
        
        //Further setup (must be done after components are initialized)
        WrappedComp<guiLabel> roomsLbl=lblOverride(this,AssistOccupants.ROOMS);
        RoomChooser roomsChooser=new RoomChooser(md);
        addConnection(new SetPropConnection<>(AssistOccupants.ROOMS,roomsChooser));
        WrappedComp<guiLabel> radiusLbl=lblOverride(this,AssistOccupants.AWARENESS_RADIUS);
        MerlinUDF radiusFld=new MerlinUDF(0,UnitDoubleVR.above(0,SI.METER,false));
        // Typing the disabled string stores an infinite radius in metres instead of a number.
        radiusFld.addSpecialValue(AssistOccupants.AWARENESS_RADIUS_DISABLED_STR,new UnitDouble(Double.POSITIVE_INFINITY,SI.METER));
        addConnection(new UDPropConnection(new DefProp<>(AssistOccupants.AWARENESS_RADIUS),radiusFld));
        
        //Corollary: Show/hide rooms and line-of-sight sections as appropriate (must be done after all components are initialized)
        addConnection(new ASinglePropConnection<DefProp<ClientAwareness>,guiComboBox<ClientAwareness>>(
            new DefProp<>(AssistOccupants.CLIENT_AWARENESS),awarenessCB
        )
        {
            @Override
            public void setProp(DefProp<ClientAwareness> prop, Collection<? extends IMerlinObj> objs, guiComboBox<ClientAwareness> comp){}
            @Override
            protected void initFromProp(DefProp<ClientAwareness> prop, Collection<? extends IMerlinObj> objs, guiComboBox<ClientAwareness> comp)
            {
                PropValue<ClientAwareness> val=prop.get(MerlinApp.getApp().getData(),objs);
                // A mixed or absent value turns into null here, so it matches neither ROOMS nor
                // LINE_OF_SIGHT and both optional rows are hidden.
                boolean roomVisible=(val.orElse(null)==ClientAwareness.ROOMS);
                roomsLbl.setVisible(roomVisible);
                roomsChooser.setVisible(roomVisible);
                boolean radiusVisible=(val.orElse(null)==ClientAwareness.LINE_OF_SIGHT);
                radiusLbl.setVisible(radiusVisible);
                radiusFld.setVisible(radiusVisible);
            }
        });
        
        
        //Layout:-----------------------------
        GridBagHelper gb=new GridBagHelper(this);
        gb.rowSpace=1;
        gb.addRow(lblOverride(this,AssistOccupants.TEAM),teamChooser,1.0,0);
        gb.addRow(lblOverride(this,AssistOccupants.CLIENT_AWARENESS),awarenessCB,1.0);
        gb.addRow(roomsLbl,roomsChooser,1.0);
        gb.addRow(radiusLbl,radiusFld,1.0);
    }
    private static final long serialVersionUID=-1495855788866897224L;
}
/**
 * Ties one property to one control. Subclasses write the property in setProp and load the control
 * in initFromProp, both for the whole selection.
 */
public static abstract class ASinglePropConnection<PropT, CompT extends JComponent> extends APropConnection<CompT>
{
    /**
     * By default a connection commits when Enter is pressed.
     */
    public ASinglePropConnection(PropT prop, CompT control){this(prop,control,true);}
    public ASinglePropConnection(PropT prop, CompT control, boolean commitOnEnter)
    {
        super(control,commitOnEnter);
        d_prop=prop;
    }
    @Override
    protected void forceCommit()
    {
        MerlinData md=MerlinApp.getApp().getData();
        // Updates are paused around setProp so the data change reaches observers as one batch
        // rather than one change per selected object.
        md.pauseUpdates();
        setProp(d_prop,d_data,d_control);
        md.resumeUpdates();
        // The modified flag is cleared only after the value has been written.
        setModified(d_control,false);
    }
    @Override
    protected void initFromProp()
    {
        // The control is filled from the property inside runWhileLocked rather than directly.
        runWhileLocked(()->initFromProp(d_prop,d_data,d_control));
    }
    public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> selection, CompT control);
    protected abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> selection, CompT control);
    
    private PropT d_prop;
}
public static class UDPropConnection extends NumberPropConn<UnitDouble>
{
    public UDPropConnection(IObjectProp<IMerlinObj,UnitDouble> prop, guiUnitDoubleField control)
    {
        // The unit field is passed to the number connection as a raw guiValueField, with
        // UnitDouble.class as the value type.
        super(prop,(guiValueField)control,UnitDouble.class);
    }
}
}
