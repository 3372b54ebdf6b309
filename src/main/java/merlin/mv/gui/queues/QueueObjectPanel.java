/*
 * Builds five property-panel sections for queues and their elements, each an EditorPanel whose
 * editors are tied to object properties by connections. They cover the name, the service-time
 * distribution, the path's follow flag and spacing, the allowed-profile filter, and a row of
 * buttons adding elements. All sections are built once in the constructor and the getters hand out
 * those same instances.
 */
package merlin.mv.gui.queues;

import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.gui.SetChooser;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.SelectionEditorPanel.BoolPropConnection;
import merlin.mv.gui.SelectionEditorPanel.CurveConn;
import merlin.mv.gui.SelectionEditorPanel.EditorPanel;
import merlin.mv.gui.SelectionEditorPanel.IPropConnection;
import merlin.mv.gui.SelectionEditorPanel.NamePropConnection;
import merlin.mv.gui.SelectionEditorPanel.ValEditorConn;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.PopupValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The property panel's sections for queues and their elements (service points and paths): the
 * name, the service time, the path settings, the allowed profiles, and the buttons adding
 * elements.
 */
public class QueueObjectPanel
{
	private final EditorPanel d_info, d_service, d_path, d_props, d_addElem;

	/**
	 * @param newElemActions the actions adding an element to the selected queue or path
	 */
	public QueueObjectPanel(MerlinData md, guiAction[] newElemActions)
	{
		d_info = new EditorPanel();
		guiTextField name = new guiTextField();
		name.setColumns(16);
		d_info.addConnections(List.<IPropConnection>of(new NamePropConnection(name)));
		new GridBagHelper(d_info).addRow(NamedMerlinObj.NAME.getNameWithColon(), name, 1.0);

		d_service = new EditorPanel();
		IValEditor<IDistributedVal<UnitDouble>> serviceTime = new CompactDistributedValPnl(Intl.intl("Service Time"), 1);
		d_service.addConnections(List.<IPropConnection>of(new CurveConn<>(QueueService.SERVICE_TIME, serviceTime)));
		new GridBagHelper(d_service).addRow(SelectionEditorPanel.lblOverride(d_service, QueueService.SERVICE_TIME), serviceTime);

		d_path = new EditorPanel();
		// checkBoxOverride builds the labelled wrapper. Only its comp, the box itself, is bound to
		// FORCE_FOLLOW_PATH, while the whole wrapper goes into the layout.
		WrappedComp<guiMultiStateCheckBox> follow = SelectionEditorPanel.checkBoxOverride(d_path, QueuePath.FORCE_FOLLOW_PATH, false);
		d_path.addConnections(List.<IPropConnection>of(new BoolPropConnection(new CompElementActions.DefProp<>(QueuePath.FORCE_FOLLOW_PATH), follow.comp)));
		IValEditor<IDistributedVal<UnitDouble>> spacing = new CompactDistributedValPnl(Intl.intl("Spacing"), 0);
		// Both connections are added to the same section, so it edits the follow flag and the
		// custom spacing together.
		d_path.addConnections(List.<IPropConnection>of(new CurveConn<>(QueuePath.CUSTOM_SPACING, spacing)));
		GridBagHelper gb = new GridBagHelper(d_path);
		gb.addRow(follow);
		gb.addRow(SelectionEditorPanel.lblOverride(d_path, QueuePath.CUSTOM_SPACING), spacing);

		d_props = new EditorPanel();
		// The supplier builds the filter editor for profiles. Its chooser lists md.profiles with a
		// predicate that accepts every profile, and the popup shows the filter's format(30) text
		// as HTML.
		IValEditor<ObjsFilter<OccProfile>> profiles = new PopupValEditor<>(PopupValEditor.Mode.HTML, ObjsFilter.class,
				QueueObject.RESTRICTED_PROFILES.getDisplayName(),
				() -> new ObjsFilterEditor<>(new ObjsFilterEditorComponents<>(md, OccProfile.class, SetChooser.fromRoot(md,
						Intl.intl("Profiles"), Intl.intl("none"), 0, md.profiles, OccProfile.class, Predicates.alwaysTrue()))),
				v -> v.format(30));
		// Reads and writes RESTRICTED_PROFILES through DefProp; the type arguments are written out
		// for the generic constructor.
		d_props.addConnections(List.<IPropConnection>of(new ValEditorConn<ObjsFilter<OccProfile>, javax.swing.JComponent>(
				new CompElementActions.DefProp<>(QueueObject.RESTRICTED_PROFILES), profiles)));
		new GridBagHelper(d_props).addRow(SelectionEditorPanel.lblOverride(d_props, QueueObject.RESTRICTED_PROFILES), profiles);

		d_addElem = new EditorPanel();
		// Left-aligned flow layout with one button per action, in array order. An empty array
		// leaves the section without buttons.
		d_addElem.setLayout(new FlowLayout(FlowLayout.LEFT));
		for (guiAction action : newElemActions)
			d_addElem.add(new JButton(action));
	}

	/**
	 * This getter and the four below return the instances built in the constructor, never new
	 * ones.
	 */
	public EditorPanel getQueueInfoPnl()
	{
		return d_info;
	}

	public EditorPanel getQueueServiceEditPnl()
	{
		return d_service;
	}

	public EditorPanel getQueuePathEditPnl()
	{
		return d_path;
	}

	public EditorPanel getQueuePropPnl()
	{
		return d_props;
	}

	public EditorPanel getAddQueueElemPnl()
	{
		return d_addElem;
	}
}
