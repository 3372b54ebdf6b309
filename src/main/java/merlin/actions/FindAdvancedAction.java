/*
 * Two commands select objects by a property test, one over the whole model and one over the
 * current selection. Only the selection variant observes the selection and turns itself off while
 * nothing is selected. run collects the non-composite candidate objects and gathers their
 * properties that have a comparison editor. It lets the user pick one of these properties by
 * display name in a combo box with the property's editor below it. On OK, the candidates passing
 * that editor's predicate are passed to ClearSelection.setSelection.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier;
import thunderheadeng.gui.framework.property.ISimplePropComparisonEd;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * Commands that select the objects (of the whole model, or of the selection) whose value of a
 * property passes a comparison the user sets up, with the property's own comparison editor.
 */
public class FindAdvancedAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK_FIND_ADVANCED = new UIHook(new FindAdvancedAction(false), Intl.intl("Find by Property...,-,Select the objects whose property passes a test"));
	public static final UIHook UI_HOOK_FIND_ADVANCED_IN_SELECTION = new UIHook(new FindAdvancedAction(true), Intl.intl("Find by Property in Selection...,-,Select, among the selected objects, those whose property passes a test"));

	private final boolean d_inSelection;

	public FindAdvancedAction(boolean inSelection)
	{
		d_inSelection = inSelection;
		// The whole-model command registers no observer and never calls setEnabled itself.
		if (d_inSelection)
		{
			SelectionObserver.add(this, IMerlinObj.class);
			update(null);
		}
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isEmpty(IMerlinObj.class));
	}

	/** The objects searched: of the selection or of the model, groups left out. */
	private Collection<IMerlinObj> getCandidates(MerlinData md)
	{
		Collection<?> roots = d_inSelection ? md.selection.getSelected(IMerlinObj.class) : md.getChildren();
		// Composite objects are filtered out, so groups never end up in the result.
		return MerlinUtil.flatten(roots, IMerlinObj.class, obj -> !obj.isComposite());
	}

	/** The searchable properties (those with a comparison editor) of the objects, by display name. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Map<String, Map.Entry<TypedProp<?>, IPropComparisonEditorSupplier>> getSearchableProps(Collection<IMerlinObj> objs)
	{
		Map<String, Map.Entry<TypedProp<?>, IPropComparisonEditorSupplier>> props = new LinkedHashMap<>();
		for (IMerlinObj obj : objs)
		{
			// Objects without a local property set offer no searchable properties and are skipped.
			if (obj.getAllLocalProperties() == null)
				continue;
			for (TypedProp<?> prop : obj.getAllLocalProperties().props())
			{
				// The first property met under a display name wins. A later property with the same
				// display name, even a different TypedProp, is ignored, so the search always uses
				// the first one found.
				if (!(prop instanceof IDisplayProp<?> dprop) || props.containsKey(dprop.getDisplayName()))
					continue;
				IPropComparisonEditorSupplier ed = obj.getAllLocalProperties().getAttrComparisonEditor((TypedProp)prop);
				// Properties without a comparison editor cannot be searched and get no entry.
				if (ed != null)
					props.put(dprop.getDisplayName(), Map.entry(prop, ed));
			}
		}
		// The map keeps the order of discovery, which becomes the order of the combo box.
		return props;
	}

	/** The objects that support the property and whose value passes the test. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static List<IMerlinObj> filter(Collection<IMerlinObj> objs, TypedProp<?> prop, Predicate test)
	{
		List<IMerlinObj> found = new ArrayList<>();
		for (IMerlinObj obj : objs)
		{
			PropValue<?> val = obj.getWithDetails((TypedProp)prop);
			// Objects with no value for the property are excluded without calling the test.
			if (val.isPresent() && test.test(val.get()))
				found.add(obj);
		}
		return found;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void run(MerlinApp app, MerlinData md)
	{
		Collection<IMerlinObj> objs = getCandidates(md);
		Map<String, Map.Entry<TypedProp<?>, IPropComparisonEditorSupplier>> props = getSearchableProps(objs);
		// With no searchable property, the command returns without showing any dialog.
		if (props.isEmpty())
			return;
		JComboBox<String> propBox = new JComboBox<>(props.keySet().toArray(new String[0]));
		JPanel editorPnl = new JPanel(new BorderLayout());
		// A one-element array lets the lambda replace the editor while the variable stays
		// effectively final.
		ISimplePropComparisonEd[] editor = new ISimplePropComparisonEd[1];
		// Switching property discards the previous editor and whatever was entered in it.
		Runnable showEditor = () -> {
			editorPnl.removeAll();
			editor[0] = props.get((String)propBox.getSelectedItem()).getValue().get(editorPnl, md);
			editorPnl.add(editor[0].getUi(), BorderLayout.CENTER);
			editorPnl.revalidate();
			editorPnl.repaint();
		};
		propBox.addActionListener(e -> showEditor.run());
		// This first call builds the editor for the initially selected property before the dialog
		// appears.
		showEditor.run();
		int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), new Object[] { Intl.intl("Property:"), propBox, editorPnl },
				Intl.intl("Find by Property"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option != JOptionPane.OK_OPTION)
			return;
		// The property is read from the combo box's current item, which matches editor[0] because
		// the listener rebuilds the editor on every change.
		TypedProp<?> prop = props.get((String)propBox.getSelectedItem()).getKey();
		// The list passed on may be empty when no candidate passes the test.
		ClearSelection.setSelection(md, Intl.intl("Find by Property"), filter(objs, prop, editor[0].getSimplePredicate()));
	}
}
