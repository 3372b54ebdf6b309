/*
 * Wraps a component and paints a bar in the active scenario's color along its left edge when the
 * generator reports the properties as customized, and a half-height bar when the state is null
 * (some objects only). The constructor reserves room for the bar with a left border. When
 * interactable, it adds one popup listener to both the wrapper and the wrapped component. It also
 * registers an event observer that repaints on each data event. On a popup trigger, showPopup asks
 * the generator for the state and offers a check item whose action runs applyOverride inside one
 * undo step.
 */
package merlin.gui.labels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.util.IEventObserver;

/**
 * A wrapped component marked with the active scenario's color when that scenario customizes the
 * properties it stands for on the objects edited (a short mark when only on some). When
 * interactable, its popup menu makes the scenario customize them or stop.
 */
public class ScenarioComp<C extends Component> extends WrappedComp<C> {
	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the selection and the customization state, and applies overrides; the same
	 * generator may back many components.
	 */
	private final ILabelGenerator d_gen;
	/**
	 * Handed to the generator as given; getScenarioProps keeps only those that map to scenario
	 * properties, for the popup.
	 */
	private final Set<Object> d_props;

	public ScenarioComp(C comp, ILabelGenerator gen, Set<Object> props) {
		// Any generator that is not an IScenarioLabelGenerator counts as interactable.
		this(comp, gen, !(gen instanceof IScenarioLabelGenerator) || ((IScenarioLabelGenerator)gen).getInteractable(), props);
	}

	public ScenarioComp(C comp, ILabelGenerator gen, boolean interactable, Set<Object> props) {
		super(comp);
		d_gen = gen;
		d_props = props;
		// The inset of BAR_WIDTH + 2 keeps the wrapped component clear of the bar, which is
		// painted from x 0.
		setBorder(BorderFactory.createEmptyBorder(0, Scenario.BAR_WIDTH + 2, 0, 0));
		if (interactable) {
			// Both press and release are handled because, depending on the platform, the popup
			// trigger comes with one or the other; showPopup checks isPopupTrigger.
			MouseAdapter popup = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					showPopup(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					showPopup(e);
				}
			};
			addMouseListener(popup);
			// Also on comp, because a click over the wrapped component can reach comp rather than
			// the panel.
			comp.addMouseListener(popup);
		}
		MerlinData md = MerlinApp.getAppData();
		// A DefaultLabelGenerator always reports false, so its components get no observer and
		// never need repainting.
		if ((md != null) && !(gen instanceof DefaultLabelGenerator)) {
			// The observer holds the component only weakly, so registering it with the data's
			// events does not keep the component alive.
			WeakReference<ScenarioComp<C>> ref = new WeakReference<>(this);
			md.getEvents().addObserver(new IEventObserver() {
				@Override
				public void update(thunderheadeng.util.Events events) {
					ScenarioComp<C> c = ref.get();
					// Once the component has been collected, the observer unregisters itself on
					// the next event.
					if (c == null) {
						events.removeObserver(this);
					}
					else {
						c.repaint();
					}
				}
			});
		}
	}

	/** The scenario properties the component stands for. */
	private List<IDisplayProp<?>> getScenarioProps() {
		List<IDisplayProp<?>> props = new ArrayList<>();
		if (d_props != null) {
			d_props.stream().map(ScenarioUtil::asScenarioProp).flatMap(Optional::stream).forEach(props::add);
		}
		return props;
	}

	private Scenario getActive() {
		MerlinData md = MerlinApp.getAppData();
		return (md != null) ? md.scenarios.getActive() : null;
	}

	private void showPopup(MouseEvent e) {
		Scenario active = getActive();
		List<IDisplayProp<?>> props = getScenarioProps();
		// getScenarioProps gives an empty list when d_props is null, so this return also guards
		// the copy of d_props below.
		if (!e.isPopupTrigger() || (active == null) || active.isDefault() || props.isEmpty() || d_gen.getSelection().isEmpty()) {
			return;
		}
		// A null (mixed) state shows an unchecked item, and choosing it customizes the properties
		// on every object; only TRUE makes the choice remove the customization.
		Boolean state = d_gen.getState(new ArrayList<>(d_props));
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.format(Intl.intl("Customize in Scenario \"%s\""), active.getName()),
				Boolean.TRUE.equals(state));
		item.addActionListener(evt -> applyOverride(props, !Boolean.TRUE.equals(state)));
		JPopupMenu menu = new JPopupMenu();
		menu.add(item);
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	private void applyOverride(Collection<IDisplayProp<?>> props, boolean customize) {
		MerlinData md = MerlinApp.getAppData();
		// The generator's changes become one undoable step named for its direction; finally
		// ensures Undo.end runs even if applyOverride throws.
		Undo.begin(customize ? Intl.intl("Customize Property") : Intl.intl("Remove Property Customization"));
		try {
			d_gen.applyOverride(props, customize);
		}
		finally {
			Undo.end(md);
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Scenario active = getActive();
		Boolean state = d_gen.getState((d_props != null) ? new ArrayList<>(d_props) : null);
		if ((active == null) || Boolean.FALSE.equals(state)) {
			return;
		}
		Color c = active.getColor();
		g.setColor((c != null) ? c : Color.ORANGE);
		// For example, with height 20 and a null state, h is 10 and the bar runs from y 5 to 15;
		// with TRUE it fills all 20.
		int h = (state == null) ? getHeight() / 2 : getHeight();
		g.fillRect(0, (getHeight() - h) / 2, Scenario.BAR_WIDTH, h);
	}
}
