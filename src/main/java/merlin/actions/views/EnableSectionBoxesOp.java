/*
 * Toggles the view root's SECTION_BOXES_ENABLED flag through a checkable action. The check state
 * is resynced from the model whenever a model is reset or loaded.
 */
package merlin.actions.views;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinBoolAction;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.views.ViewRoot;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class EnableSectionBoxesOp extends AMerlinBoolAction implements IEventObserver
{
    private static final String s_name = intl("Enable Section Boxes");
    public static final UIHook UI_HOOK = new UIHook( new EnableSectionBoxesOp(), s_name );

    public EnableSectionBoxesOp()
    {
        super(s_name, true);
        { MerlinApp.getApp().getData().getEvents().addObserver(this); }
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // toggle this option
        setSelected( !md.views.get(ViewRoot.SECTION_BOXES_ENABLED) );
        super.run(app, md);
    }

    // invoked by AMerlinBoolAction::run
    @Override
    protected void work(MerlinData data, boolean selected)
    {
        // selected is the value set by setSelected just before super.run.
        data.views.set( ViewRoot.SECTION_BOXES_ENABLED,
            selected );
    }
    
    @Override
    public void update(Events events) 
    { 
        // if model root changed
        MerlinData vd = MerlinApp.getApp().getData();
        IEventRecord<IDomainObject> changelog = 
            events.getEvents(IDomainObject.class);
        
        // Only a reset or a load resyncs the check state; other events leave it as it is.
        if ( changelog.containsChange(MerlinData.MODEL_RESET) || 
             changelog.containsChange(MerlinData.MODEL_LOADED) )
        {
            boolean selected = 
                vd.views.get( ViewRoot.SECTION_BOXES_ENABLED );

            setSelected(selected);
        }
    }
}
