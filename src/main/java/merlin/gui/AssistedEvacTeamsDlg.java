/*
 * Sets up the dialog for the model's assisted evacuation teams by handing the generic objects
 * dialog an editor for one team. The editor's init fills a read-only name, the description, the
 * occupants to assist in order and the tags from the team. commit reads the fields first, then
 * writes them back inside one commitOp operation, turning tag strings into tag objects of the
 * model data that the operation supplies. preview returns the team unchanged.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.tag.TagsUtil;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/** The dialog that edits the model's assisted evacuation teams. */
public class AssistedEvacTeamsDlg extends ObjectsDlg<AssistedEvacTeam> {
	private static final long serialVersionUID = 1L;

	public AssistedEvacTeamsDlg(JFrame owner, UnitSystem units) {
		super(owner, Intl.intl("Edit Assisted Evacuation Teams"));
		setEditor(new Editor());
	}

	/** Editor of a team: its description, the order in which it assists occupants, its tags. */
	private static class Editor extends guiPanel implements IEditor<AssistedEvacTeam> {
		private static final long serialVersionUID = 1L;

		private final guiTextField d_name = new guiTextField();
		private final guiTextField d_desc = new guiTextField();
		private final SetChooser<EgressAgent> d_clients;
		private final StrTagsField d_tags = new StrTagsField();

		Editor() {
			// The name is shown but cannot be edited here, and commit never writes it.
			d_name.setEditable(false);
			// ElevatorChooser and ExitChooser pass 1 here to require at least one choice; 0 lets a
			// team have no clients.
			d_clients = new SetChooser<>(MerlinApp.getAppData(), AssistedEvacTeam.PROP_OCC_ASSIST_ORDER.getDisplayName(),
					Intl.intl("Distance to Assistants"), 0, ObjSources.getEgressAgents(MerlinApp.getAppData(), null));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Name:"), d_name, 1.0, 0);
			gb.addRow(Intl.intl("Description:"), d_desc, 1.0, 0);
			gb.addRow(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER.getDisplayName() + ":", d_clients, 1.0, 0);
			gb.addRow(Intl.intl("Tags:"), d_tags, 1.0, 0);
			gb.finalizeRows();
		}

		@Override
		public void init(AssistedEvacTeam team) {
			if (team != null) {
				d_name.setText(team.getName());
				d_desc.setText(team.get(AssistedEvacTeam.PROP_DESC));
				// A LinkedHashSet keeps the stored assist order, so the chooser shows clients in
				// the order they are helped; commit turns the set back into a list in that order.
				d_clients.setValue(new LinkedHashSet<>(team.get(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER)));
				d_tags.setTypedValue(TagsUtil.tagsAsStrings(team.get(AssistedEvacTeam.TAGS)));
			}
			// With no team, the fields keep what they last showed but are disabled. Clearing the
			// modified flag afterwards keeps loading from counting as a user edit.
			setEnabled(team != null);
			setModified(false);
		}

		@Override
		public AssistedEvacTeam preview(AssistedEvacTeam team) {
			return team;
		}

		@Override
		public AssistedEvacTeam commit(AssistedEvacTeam team) {
			// Field values are read before commitOp, so the operation's lambda only writes values
			// captured here.
			String desc = d_desc.getText();
			Set<EgressAgent> clients = d_clients.getValue();
			Set<String> tags = d_tags.getValue();
			ObjectsDlg.commitOp(this, Intl.intl("Edit Assisted Evacuation Team"), team, md -> {
				team.set(AssistedEvacTeam.PROP_DESC, desc);
				// A null chooser value leaves the stored assist order untouched, while an empty
				// set clears it.
				if (clients != null) {
					team.set(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, new ArrayList<>(clients));
				}
				// Tags are always written, and a null tag value becomes an empty set, which clears
				// the team's tags. getOrCreateTags works on md, the model data passed to the
				// operation.
				team.set(AssistedEvacTeam.TAGS, TagsUtil.getOrCreateTags((tags != null) ? tags : Set.of(), md));
			});
			setModified(false);
			return team;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}
}
