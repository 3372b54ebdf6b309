/*
 * Builds the occupant-source sections of the property panel. One section holds three distribution
 * editors, for profiles, behaviors and movement group templates. The other holds two yes/no check
 * boxes for emission. Each editor is tied to an occupant-source property by a connection added to
 * its EditorPanel. The sections are built once and getPanels returns the same list.
 */
package merlin.mv.gui;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.DistributionEditor;
import merlin.gui.labels.WrappedComp;
import merlin.mv.gui.SelectionEditorPanel.BoolPropConnection;
import merlin.mv.gui.SelectionEditorPanel.DistributionConn;
import merlin.mv.gui.SelectionEditorPanel.EditorPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;

/**
 * The property panel's sections for occupant sources: what the emitted occupants are (profiles,
 * behaviors, movement group templates) and how they are emitted.
 */
public class OccSourcePanel
{
	private final List<EditorPanel> d_panels;

	public OccSourcePanel(MerlinData md)
	{
		// List.of gives an unmodifiable list, so callers can read the two sections but cannot add
		// or remove any.
		d_panels = List.of(new DistPanel(md), new EmitPanel());
	}

	public List<EditorPanel> getPanels()
	{
		return d_panels;
	}

	private static class DistPanel extends EditorPanel
	{
		private static final long serialVersionUID = 1L;

		DistPanel(MerlinData md)
		{
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			addDist(gb, new DistributionEditor<>(md, Intl.intl("Profiles"), md.profiles, OccProfile.class, null, data -> Set.of()),
					OccSourceObj.PROP_PROFILE_DIST);
			addDist(gb, new DistributionEditor<>(md, Intl.intl("Behaviors"), md.behaviors, Behavior.class, null, data -> Set.of()),
					OccSourceObj.PROP_BEHAVIOR_DIST);
			addDist(gb, new DistributionEditor<>(md, Intl.intl("Movement Group Templates"), md.occGroupTypes, OccGroupTypeObj.class,
					null, data -> Set.of()), OccSourceObj.PROP_GROUP_TEMPLATE_DIST);
		}

		private <T> void addDist(GridBagHelper gb, DistributionEditor<T> editor, DisplayProp<IUrn<T>> prop)
		{
			// The connection reads and writes the property through DefProp. Its action name is
			// "Set " followed by the property's display name.
			addConnection(new DistributionConn<>(new CompElementActions.DefProp<>(prop), editor, Intl.intl("Set ") + prop.getDisplayName()));
			gb.addRow(SelectionEditorPanel.lblOverride(this, prop), editor);
		}
	}

	private static class EmitPanel extends EditorPanel
	{
		private static final long serialVersionUID = 1L;

		EmitPanel()
		{
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			addCheck(gb, OccSourceObj.PROP_ENFORCE_FLOWRATE);
			addCheck(gb, OccSourceObj.PROP_EMIT_AT_MAX_VEL);
		}

		/** A check box for a yes/no distribution: checked when yes is the more likely. */
		private void addCheck(GridBagHelper gb, DisplayProp<IUrn<Boolean>> prop)
		{
			WrappedComp<guiMultiStateCheckBox> check = SelectionEditorPanel.checkBoxOverride(this, prop, false);
			// The mapping turns a distribution into one check state: checked when the weight of
			// true is at least the weight of false, with a missing weight read as 0. For example,
			// weights true 0.3 and false 0.7 show unchecked, and an even 0.5/0.5 split shows
			// checked. Setting the box stores an InfiniteUrn of that single value.
			addConnection(new BoolPropConnection(new CompElementActions.MappedProp<IMerlinObj, Boolean, IUrn<Boolean>>(
					new CompElementActions.DefProp<>(prop),
					(obj, urn) -> urn.getWeights().getOrDefault(true, 0.0) >= urn.getWeights().getOrDefault(false, 0.0),
					(obj, yes) -> new InfiniteUrn<>(yes)), check.comp));
			gb.addRow(check);
		}
	}
}
