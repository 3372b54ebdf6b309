package merlin.gui.agents;

import java.awt.Component;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.ObjSources;
import merlin.gui.SetChooser;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.labels.WrappedComp;

import thunderheadeng.gui.guiLabel;

/** The components that edit which triggers may influence an occupant. */
public class AttractorsFilterEditorComponents extends ObjsFilterEditorComponents<Attractor> {

	private final Component d_label;

	/** With labeled, the components are led by a label. */
	public AttractorsFilterEditorComponents(MerlinData md, boolean labeled) {
		this(md, labeled ? new guiLabel(Intl.intl("Triggers:")) : null);
	}

	/** The components led by the label that lbl makes of the text. */
	public AttractorsFilterEditorComponents(MerlinData md, String label, Function<String, WrappedComp<guiLabel>> lbl) {
		this(md, lbl.apply(label + ":"));
	}

	private AttractorsFilterEditorComponents(MerlinData md, Component label) {
		super(md, Attractor.class, new SetChooser<>(md, Intl.intl("Triggers"), Intl.intl("none"), 0, ObjSources.getAttractors(md, null)));
		d_label = label;
	}

	@Override
	protected Component getLabel() {
		return d_label;
	}
}
