package merlin.mv.gui;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.RenameAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.APropEditPanel;
import merlin.gui.StrTagsField;
import merlin.util.MerlinProps;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IUrn;

/**
 * Editor panel whose nested connections each bind one property of the edited objects to one
 * control. When the composite value is absent or null, the control is shown empty or indeterminate
 * instead of holding a value.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    /**
     * Connects a single property object to a single editor control.
     *
     * @param <PropT> type of the property object
     * @param <CompT> type of the editor control
     */
    public abstract static class ASinglePropConnection<PropT, CompT extends JComponent> extends APropConnection<CompT> {
        private PropT d_prop;

        public ASinglePropConnection(PropT prop, CompT control) {
            // By default a commit also happens on Enter.
            this(prop, control, true);
        }

        public ASinglePropConnection(PropT prop, CompT control, boolean commitOnEnter) {
            super(control, commitOnEnter);
            d_prop = prop;
        }

        /**
         * Data updates are paused while the property is written and resumed afterward. The control
         * is then marked unmodified, so the same edit is not committed twice.
         */
        @Override
        protected void forceCommit() {
            MerlinData md = MerlinApp.getApp().getData();
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control,false);
        }

        @Override
        protected void initFromProp() {
            // Every refresh of the control from the objects goes through runWhileLocked.
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }

        public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);

        protected abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);
    }

    public static class TextPropConnection extends ASinglePropConnection<TypedProp<String>, guiTextField> {
        public TextPropConnection(TypedProp<String> prop, guiTextField control) {
            super(prop, control);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override
        public void initFromProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, guiTextField comp) {
            PropValue<String> val = CompositePropertyUtil.getValue(prop, objs);
            // A missing or null composite value blanks the field through setText, not setValue.
            if (val.isPresentAndNonNull()) {
                String s = (String) val.get();
                comp.setValue(s);
                // Putting the caret at the start makes long values show their beginning.
                comp.setCaretPosition(0);
            } else {
                comp.setText("");
            }
            comp.setModified(false);
        }

        @Override
        public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, guiTextField comp) {
            // Empty, unmodified or invalid text is never written, so clearing the field leaves the
            // property as it was. The text is selected either way.
            if (!comp.getText().isEmpty() && comp.isModified() && comp.validateData(false, true)) {
                MerlinData md = MerlinApp.getApp().getData();
                assert (md != null);
                setProp(prop, objs, comp.getValue());
                comp.setModified(false);
            }
            comp.selectAll();
        }

        public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, String newText) {
            MerlinData md = MerlinApp.getApp().getData();
            Undo.begin(Intl.intl("Set Property"));
            // The restore entry is recorded before the new value is set, so undo brings back each
            // object's previous value.
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            CompositePropertyUtil.setValue(prop, newText, objs);
            Undo.end(md);
        }
    }

    public static class NamePropConnection extends TextPropConnection {
        public NamePropConnection(guiTextField control, TypedProp<String> namePropKey) {
            super(namePropKey, control);
        }

        public NamePropConnection(guiTextField control) {
            super(NamedMerlinObj.NAME, control);
        }

        @Override
        public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, String newText) {
            boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs, newText);
            // When rename reports that not every object took the new name, the field is reloaded
            // to show what the objects actually hold.
            if (!updatedAll)
                initFromProp(prop, objs, getControl());
        }
    }

    /*
     * Edits a set of tags through a field of tag strings.
     */
    private static class TagsPropConnection
            extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, Set<Tag>>, StrTagsField> {
        public TagsPropConnection(TypedProp<Set<Tag>> prop, StrTagsField control) {
            super(new CompElementActions.DefProp<>(prop), control);
            KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            // Enter is removed from the field's input map, so commits arrive only through the
            // value commit listener below.
            control.getInputMap().remove(enter);
            control.addValueCommitListener(evt -> super.onControlChanged());
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, Set<Tag>> prop,
                Collection<? extends IMerlinObj> objs, StrTagsField comp) {
            @SuppressWarnings("unchecked")
            Set<String> tagStrings = (Set<String>) comp.getValue();
            Undo.begin(Intl.intl("Set Tags"));
            MerlinData md = MerlinApp.getApp().getData();
            // Missing tags are created inside the same undo group as the assignment, so one undo
            // reverts both.
            Set<Tag> tagsToAssign = TagsUtil.getOrCreateTags(tagStrings, md);

            prop.set(md, objs, tagsToAssign);
            Undo.end(md);
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Set<Tag>> prop,
                Collection<? extends IMerlinObj> objs, StrTagsField comp) {
            PropValue<Set<Tag>> val = prop.get(MerlinApp.getApp().getData(), objs);
            // A missing or null composite value clears the tag field.
            if (val.isPresentAndNonNull()) {
                final Set<Tag> tagSet = val.get();
                comp.setTypedValue(TagsUtil.tagsAsStrings(tagSet));
            } else {
                comp.setValue(null);
            }
            comp.setModified(false);
        }
    }

    public static class ValueFieldPropConn<T> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj,T>, guiFormattedFld<T>> {
        final private Class<T> d_type;
        public ValueFieldPropConn(CompElementActions.IObjectProp<IMerlinObj,T> prop, guiFormattedFld<T> control, Class<T> type) {
            // commitOnEnter is false because commits come through the value change listener.
            // Allowing null lets the field show an absent composite value as blank.
            super(prop, control, false);
            d_type = type;
            control.setNullAllowed(true);
            control.addValueChangeListener(e -> onControlChanged());
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, guiFormattedFld<T> comp) {
            PropValue<T> val = prop.get(MerlinApp.getApp().getData(), objs);
            initFromVal(val, comp);
        }

        public void initFromVal(PropValue<T> val, guiFormattedFld<T> comp) {
            // isInstance is false for null, so an absent value, a null value or a value of another
            // type all show as an empty field.
            if (d_type.isInstance(val.orElse(null))) {
                comp.setValue(d_type.cast(val.orElse(null)));
            } else {
                comp.setValue(null);
            }
            comp.setModified(false);
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, guiFormattedFld<T> comp) {
            // Check valid - if not, must revert
            if (comp.validateData(false, true)) {
                // An empty field never writes a value. After a write, the field is reloaded so it
                // shows what was stored.
                if (comp.getValue() != null) {
                    apply(prop, objs, comp.getValue());
                    initFromProp(prop, objs, comp);
                }
            } else {
                // Setting the last parsed value back replaces the invalid text in the field.
                comp.setValue(comp.getValue()); // clear invalid field value
            }
            comp.selectAll();
        }

        protected void apply(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, T val) {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }
    }

    public static class NumberPropConn<NT> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, NT>, guiValueField<NT>> {
        final private Class<NT> d_type;

        public NumberPropConn(CompElementActions.IObjectProp<IMerlinObj, NT> prop, guiValueField<NT> control, Class<NT> type) {
            super(prop, control);
            d_type = type;
            // Allowing an empty field lets an absent composite value be shown as blank.
            control.setEmptyAllowed(true);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, NT> prop, Collection<? extends IMerlinObj> objs, guiValueField<NT> comp) {
            PropValue<NT> val = prop.get(MerlinApp.getApp().getData(), objs);
            initFromVal(val, comp);
        }

        public void initFromVal(PropValue<NT> val, guiValueField<NT> comp) {
            // isInstance is false for null, so an absent value, a null value or a value of another
            // type all show as an empty field.
            if (d_type.isInstance(val.orElse(null))) {
                comp.setValue(d_type.cast(val.orElse(null)));
            } else {
                comp.setValue(null);
            }
            comp.setModified(false);
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, NT> prop, Collection<? extends IMerlinObj> objs, guiValueField<NT> comp) {
            // Check valid - if not, must revert
            if (comp.validateData(false, true)) {
                // An empty field never writes a value. After a write, the field is reloaded so it
                // shows what was stored.
                if (comp.getValue() != null) {
                    apply(prop, objs, comp.getValue());
                    initFromProp(prop, objs, comp);
                }
            } else {
                // Setting the last parsed value back replaces the invalid text in the field.
                comp.setValue(comp.getValue()); // clear invalid field value
            }
            comp.selectAll();
        }

        protected void apply(CompElementActions.IObjectProp<IMerlinObj, NT> prop, Collection<? extends IMerlinObj> objs, NT val) {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }
    }

    public static class IntPropConn extends NumberPropConn<Integer> {
        public IntPropConn(CompElementActions.IObjectProp<IMerlinObj,Integer> prop, guiIntField control) {
            super(prop, control, Integer.class);
        }
    }

    public static class DoublePropConn extends NumberPropConn<Double> {
        public DoublePropConn(CompElementActions.IObjectProp<IMerlinObj,Double> prop, guiDoubleField control) {
            super(prop, control, Double.class);
        }
    }

    public static class DistributionConn<T> extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, IUrn<T>>, AValEditor<IUrn<T>>> {
        private final String setPropMsg;

        public DistributionConn(CompElementActions.IObjectProp<IMerlinObj, IUrn<T>> prop, AValEditor<IUrn<T>> comp, String setPropMsg) {
            super(prop, comp);
            this.setPropMsg = setPropMsg;
            comp.addValueListener(e -> onControlChanged());
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, IUrn<T>> prop, Collection<? extends IMerlinObj> objs, AValEditor<IUrn<T>> comp) {
            IUrn<?> dist = comp.getValue();
            // Unlike the number and value fields, a null distribution from the editor is passed on
            // as well.
            setPropRecursive(setPropMsg, (Object) prop, objs, dist);
        }

        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, IUrn<T>> prop, Collection<? extends IMerlinObj> objs, AValEditor<IUrn<T>> comp) {
            PropValue<IUrn<T>> val = prop.get(MerlinApp.getApp().getData(), objs);
            // A missing composite value gives the editor null.
            comp.setValue(val.orElse(null));
            comp.setModified(false);
        }
    }

    public static class SelectNamedPropConnection extends ASinglePropConnection<TypedProp<? extends IMerlinObj>, HTMLBtn> {
        public SelectNamedPropConnection(TypedProp<? extends IMerlinObj> prop, HTMLBtn control) {
            super(prop, control);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override
        public void setProp(TypedProp<? extends IMerlinObj> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
        }

        @Override
        public void initFromProp(TypedProp<? extends IMerlinObj> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
            PropValue<? extends IMerlinObj> val = CompositePropertyUtil.getValue(prop, objs);
            // The button is cleared and hidden first. It becomes visible only when the property
            // holds one non-null object.
            comp.setText("");
            comp.setVisible(false);
            if (val.isPresentAndNonNull()) {
                IMerlinObj named = (IMerlinObj) val.get();
                comp.setText(named.getName());
                comp.setVisible(true);
                comp.addActionListener(new SelectNamedAction(named));
            }
        }

        private static class SelectNamedAction extends AMerlinOp implements ActionListener {
            static private IMerlinObj d_named;

            public SelectNamedAction(IMerlinObj named) { d_named = named; }

            @Override
            public void actionPerformed(ActionEvent e) {
                UIHook.run(UIHook.getComponent(e), "SelectNamedAction", this, 0);
            }

            @Override
            public void run(MerlinApp app, MerlinData md) {
                // The selection change runs under the data write lock. The previous selection is
                // recorded for undo before the new one is set.
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("Select Object"));
                    Undo.insertUndoEntry_restoreSelection(md);
                    md.selection.set(d_named);
                    Undo.end(md);
                }

            }
        }
    }

    /**
     * Binds a boolean property of one or more objects to a multistate
     * checkbox.
     */
    public static class BoolPropConnection extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, Boolean>, guiMultiStateCheckBox> {
        public BoolPropConnection(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, guiMultiStateCheckBox control) {
            this(prop, control, false);
        }

        public BoolPropConnection(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, guiMultiStateCheckBox control, boolean delayResponse) {
            super(prop, control);
            if (delayResponse) {
                // invokeLater runs onControlChanged only after the current item event has
                // finished. Its reads then see the checkbox's settled state.
                control.addItemListener(e -> {
                    SwingUtilities.invokeLater(() -> onControlChanged());
                });
            } else
                control.addItemListener(this);
        }

        @Override
        public void setProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, guiMultiStateCheckBox comp) {
            // state 2 is the indeterminate state
            if (comp.getState() != 2) {
                Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;
                apply(prop, objs, newval);
            }
        }

        public void apply(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, Boolean val) {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }

        /**
         * Shows the shared value if there is one, otherwise switches the checkbox
         * to its indeterminate state and notifies its item listeners.
         */
        @Override
        public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, guiMultiStateCheckBox comp) {
            PropValue<Boolean> val = prop.get(MerlinApp.getApp().getData(), objs);
            // A shared value shows as a plain checked or unchecked box.
            if (val.isPresentAndNonNull()) {
                comp.setMode(0);
                Boolean b = (Boolean) val.get();
                comp.setSelected(b);
            } else {
                comp.setMode(1);
                comp.setState(2);
                // The item listeners are called directly with a DESELECTED event. If this
                // connection is one of them, any setProp it triggers sees state 2 and writes
                // nothing.
                ItemEvent evt = new ItemEvent(comp.getModel(), 2000, comp.getModel(), ItemEvent.DESELECTED);

                for (ItemListener il : comp.getItemListeners()) {
                    il.itemStateChanged(evt);
                }
            }
            // Marking the box unmodified after refreshing keeps the refresh from counting as a
            // user edit.
            comp.setModified(false);
        }
    }
}
