/*
 * Builds the editors shown when egress agents are selected: four panels, one for the parent
 * profile and behavior, one for priority, speed and shape, one for color, 3D model and
 * orientation, and one with buttons for the advanced parameters and for reset. Each editable
 * profile property is a PropField that pairs an override checkbox with an editor component and a
 * factory for the connection that reads and writes the agents' values. translateProp wraps every
 * written value as a locally defined AgentValue, and IsLocalProp maps the checkbox to that local
 * flag. The panels register their connections live as they are built. AdvancedDlg instead binds
 * non-live connections on load and commits them together inside one undo step.
 */
package merlin.mv.gui;

import static merlin.data.egress.agents.EgressAgent.asAgentOccProp;
import static merlin.data.egress.agents.OccProfile.*;

import common.data.EscalatorPreference;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.CompElementActions.MappedProp;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgent.AgentProfProp;
import merlin.data.egress.agents.EgressAgent.AgentValue;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.ConstProfileFunction;
import merlin.data.egress.agents.OccProfile.IProfileFunction;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.tag.Tag;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.gui.AvatarEditor;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.TagsEditor;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsEditor;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.Function1dEditorFactory;
import merlin.mv.gui.SelectionEditorPanel.ASinglePropConnection;
import merlin.mv.gui.SelectionEditorPanel.BoolPropConnection;
import merlin.mv.gui.SelectionEditorPanel.ComboPropConn;
import merlin.mv.gui.SelectionEditorPanel.EditorPanel;
import merlin.mv.gui.SelectionEditorPanel.IPropConnection;
import merlin.mv.gui.SelectionEditorPanel.IntPropConn;
import merlin.mv.gui.SelectionEditorPanel.LabelGenerator;
import merlin.mv.gui.SelectionEditorPanel.UDPropConnection;
import merlin.mv.gui.SelectionEditorPanel.ValEditorConn;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.PopupValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Holds the fixed list of editor panels; the class itself is not a Swing component, so callers
 * place the panels from getPanels.
 */
public class OccEditorPanel {
	
	/**
	 * Panels in display order; Arrays.asList gives a fixed-size list, so panels cannot be added or
	 * removed later.
	 */
	private final List<EditorPanel> d_panels;
	
	/**
	 * Only DefPanel and PropsPnl take the data, for their combo boxes and shape editor; ExtraPnl
	 * and AdvancedPnl fetch the data from MerlinApp when they need it.
	 */
	public OccEditorPanel(MerlinData data) {
		d_panels = Arrays.asList(
			new DefPanel(data),
			new PropsPnl(data),
			new ExtraPnl(),
			new AdvancedPnl());
	}
	
	/**
	 * Returns the same list instance on every call, so every caller shares the same panel objects.
	 */
	public List<EditorPanel> getPanels() {
		return d_panels;
	}
	
	/**
	 * Shows arbitrary text in a unit field by registering the text as a special value mapped to a
	 * dimensionless zero only for the setText call, then unregistering it and making the field
	 * read-only so the user cannot type over it.
	 */
	private void setUDFToText(guiValueField<UnitDouble> fld, String txt) {
		fld.addSpecialValue(txt, new UnitDouble(0.0,Unit.ONE));
		fld.setText(txt);
		fld.removeSpecialValue(txt);
		fld.setEditable(false);
	}
	
	/**
	 * Factory for the connection that ties a PropField's component to its property; the panels
	 * pass live as true, while AdvancedDlg passes false and commits through apply.
	 */
	private interface INewConnection<OccT,ProfT,CompT extends Component> {
		IPropConnection create(PropField<OccT,ProfT,CompT> provider, boolean live);
	}
	
	/**
	 * Bundles one profile property with its override checkbox, its component, an optional value
	 * editor and the factory for the component's connection; the checkbox and component are laid
	 * out as one row by whichever panel or dialog owns the field.
	 */
	private static class PropField<OccT,ProfT,CompT extends Component> {
		public final IProfileProp<OccT,ProfT> prop;
		public final WrappedComp<guiMultiStateCheckBox> localCB;
		public final CompT comp;
		public final IValEditor<OccT> editor;
		public final INewConnection<OccT,ProfT,CompT> newConn;
		
		/**
		 * The editor slot is filled with the component itself when the component implements
		 * IValEditor, and is null otherwise; factories such as editorConn read the editor slot, so
		 * they need a component of that kind.
		 */
		public PropField(EditorPanel panel, ILabelGenerator labels, IProfileProp<OccT,ProfT> prop, INewConnection<OccT,ProfT,CompT> newConn, CompT comp, String desc, String tooltip) {
			this(panel, labels, prop, (comp instanceof IValEditor) ? (IValEditor<OccT>)comp : null, newConn, comp, desc, tooltip);
		}
		
		/**
		 * The component is taken from editor.getComponent() through an unchecked cast to CompT, so
		 * the connection factory sees the same object through both comp and editor.
		 */
		public PropField(EditorPanel panel, ILabelGenerator labels, IProfileProp<OccT,ProfT> prop, IValEditor<OccT> editor, INewConnection<OccT,ProfT,CompT> newConn, String desc, String tooltip) {
			this(panel, labels, prop, editor, newConn, (CompT)editor.getComponent(), desc, tooltip);
		}
		
		/**
		 * Builds the checkbox labelled "desc:" for the agent-level form of the property, so the
		 * label generator knows which override it toggles, and links the checkbox to the component
		 * through LinkStatus.
		 */
		private PropField(EditorPanel panel, ILabelGenerator labels, IProfileProp<OccT,ProfT> prop, IValEditor<OccT> editor, INewConnection<OccT,ProfT,CompT> newConn, CompT comp, String desc, String tooltip) {
			this.prop = prop;
			this.localCB = newOverrideCheckbox(panel, labels, String.format(Intl.intl("%s:"), desc), tooltip, false, EgressAgent.asAgentProfProp(prop));
			this.comp = comp;
			this.editor = editor;
			LinkStatus.link((Component)localCB.comp, (Component)comp);
			this.newConn = newConn;
		}
		
		/**
		 * The checkbox connection writes through IsLocalProp, so checking it marks the property as
		 * defined locally on the agent and unchecking it drops the local value.
		 */
		public BoolPropConnection newIsLocalConn(boolean live) {
			BoolPropConnection conn = new BoolPropConnection(new IsLocalProp<OccT,ProfT>(prop), localCB.comp);
			conn.setLive(live);
			
			return conn;
		}
		
		/**
		 * Registers the override connection and then the value connection, both live, on the given
		 * panel; AdvancedDlg does not call this and builds its own non-live pair instead.
		 */
		public void connect(EditorPanel pnl) {
			pnl.addConnection(newIsLocalConn(true));
			pnl.addConnection(newConn.create(this, true));
		}
	}
	
	/**
	 * Edits a value that may be switched off: a combo chooses Disabled or Enabled, and the
	 * disabled state is encoded as NaN in the unit d_unit. For example, setValue with a NaN raw
	 * value selects Disabled and clears the field, and getValue then returns NaN in
	 * SIUS.unit(d_unit).
	 */
	private static class DisablableCurveEditor extends guiPanel implements IValEditor<UnitDouble> {
		private static final long serialVersionUID = 7857498806615311470L;
		
		/**
		 * The combo items are the Boolean values false and true, labelled Disabled and Enabled.
		 */
		private final guiComboBox<Boolean> d_enabled = guiUtil.newCombo(false,Intl.intl("Disabled"),true,Intl.intl("Enabled"));
		private final MerlinUDF d_value;
		private final int d_unit;
		
		public DisablableCurveEditor(MerlinUDF value, int unit) {
			d_value = value;
			// Empty is allowed because the field is cleared whenever the value is disabled or
			// unknown.
			d_value.setEmptyAllowed(true);
			d_unit = unit;
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_enabled,d_value,1.0);
			
			// Only SELECTED events are handled, so the DESELECTED event fired for the old item
			// does not trigger a second update.
			d_enabled.addItemListener(e -> {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					updateState();
				}
			});
			// Syncs the value field's enabled state with the combo as first built.
			updateState();
		}
		
		private void updateState() {
			// The field is editable only when this panel is enabled and the combo shows Enabled; a
			// null selection, as set by setValue(null), leaves the field disabled.
			d_value.setEnabled(isEnabled() && (d_enabled.getSelectedItem() != null) && (Boolean)d_enabled.getSelectedItem());
		}
		
		@Override
		public boolean isLive() {
			return true;
		}
		@Override
		public String formatNonLiveValue() {
			return "";
		}
		@Override
		public <DomainT extends Mediator> UnitDouble commit(DomainT domain) {
			// Clears the modified flag before returning the current value; the domain argument
			// plays no part in the result.
			setModified(false);
			return getValue();
		}
		@Override
		public void setEnabled(boolean enable) {
			// Overridden so that re-enabling the panel does not enable the value field while the
			// combo still shows Disabled.
			super.setEnabled(enable);
			updateState();
		}
		@Override
		public Class<UnitDouble> getType() {
			return UnitDouble.class;
		}
		@Override
		public UnitDouble getValue() {
			// Three outcomes: no selection gives null, Disabled gives NaN in the configured unit,
			// Enabled gives the field's value, which may be null because empty is allowed.
			Boolean enabled = (Boolean)d_enabled.getSelectedItem();
			if (enabled == null) return null;
			if (!enabled) return new UnitDouble(Double.NaN,SIUS.unit(d_unit));
			return (UnitDouble)d_value.getValue();
		}
		@Override
		public void setValue(UnitDouble value) {
			// A null value clears both the combo (index -1) and the field, which leaves the value
			// field disabled through updateState.
			if (value == null) {
				d_enabled.setSelectedIndex(-1);
				d_value.setValue(null);
				return;
			}
			
			// Only NaN counts as disabled; any other raw value, zero included, selects Enabled.
			boolean enabled = !Double.isNaN(value.getRawValue());
			
			d_enabled.setSelectedItem(enabled);
			d_value.setValue(enabled ? value : null);
		}
		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(this,1.0);
		}
	}
	
	/**
	 * The label generator creates the checkbox wrapped with its label for the given override
	 * properties; the initial checked state and the after-semicolon option are then applied to the
	 * inner checkbox.
	 */
	public static WrappedComp<guiMultiStateCheckBox> newOverrideCheckbox(EditorPanel panel, ILabelGenerator labels, String text, String tooltip, boolean checked, AgentProfProp<?,?,?> overrideProps) {
		WrappedComp<guiMultiStateCheckBox> result = labels.checkbox(overrideProps, text, tooltip);
		result.comp.setSelected(checked);
		result.comp.setCheckAfterSemi(true);
		
		return result;
	}
	
	/**
	 * Exposes an agent's AgentValue as its local flag. Writing false stores AgentValue(false,
	 * null) and so drops any local value. Writing true keeps whatever value agent.get currently
	 * reports and marks it local. For example, an agent showing a value of 1.2 becomes
	 * AgentValue(true, 1.2) when checked, so the override starts from the shown value.
	 */
	public static class IsLocalProp<OccT,ProfT> extends MappedProp<IMerlinObj, Boolean, AgentValue<OccT>> {
		public IsLocalProp(IProfileProp<OccT,ProfT> baseProp) {
			super(new DefProp<>(asAgentOccProp(baseProp), true),
				(agent,agentVal) -> agentVal.isLocal(),
				(agent,isLocal) -> {
					if (!isLocal) return new AgentValue<>(isLocal, null);
					AgentValue<OccT> currVal = agent.get(asAgentOccProp(baseProp));
					return new AgentValue<>(isLocal, currVal.value());
				});
		}
	}
	
	/**
	 * Distributed properties get their editor from the property's own sampled-value editor
	 * factory, and their connection from editorConn(true), which uses that editor.
	 */
	private static <SampledT,DistT extends IDistributedVal<SampledT>> PropField<SampledT,DistT,guiPanel> newPropField(EditorPanel panel, MerlinData md, ILabelGenerator labels, IProfilePropDist<SampledT,DistT> prop) {
		return new PropField<>(panel, labels, prop, getEditor(md,prop), editorConn(true), prop.getDisplayName(), prop.getHtmlDescr());
	}
	
	private static <SampledT,DistT extends IDistributedVal<SampledT>> IValEditor<SampledT> getEditor(MerlinData md, IProfilePropDist<SampledT,DistT> prop) {
		// The assertion only runs when assertions are enabled; otherwise a missing factory fails
		// with a NullPointerException on the next line.
		assert(prop.getSampledValEditor() != null);
		return prop.getSampledValEditor().get(md,false);
	}
	
	/**
	 * A PropField whose component is a new MerlinUDF of the given unit type, connected through
	 * udfConn.
	 */
	private static class CurveField extends PropField<UnitDouble, ICurve, MerlinUDF> {
		public CurveField(EditorPanel panel, ILabelGenerator labels, IProfileProp<UnitDouble,ICurve> prop, int unitType, String desc, String tooltip) {
			super(panel, labels, prop, OccEditorPanel.udfConn(), new MerlinUDF(unitType), desc, tooltip);
		}
	}
	
	/**
	 * Lets the user pick the agents' parent profile and behavior from combo boxes listing the
	 * model's OccProfile and Behavior objects.
	 */
	public static class DefPanel extends EditorPanel {
		private static final long serialVersionUID = -5377075130628786541L;
		
		private final guiComboBox<OccProfile> d_cbProfiles;
		private final guiComboBox<Behavior> d_behaviorCB;
		
		public DefPanel(MerlinData data) {			
			d_cbProfiles = new MerlinComboBox<>(data, OccProfile.class);
			ComboPropConn<OccProfile, guiComboBox<OccProfile>> profConn = new ComboPropConn<>(Intl.intl("Edit Base Profile"), new DefProp<>(EgressAgent.PARENT_PROFILE), d_cbProfiles);
			// Each combo connection is also registered as an observer of the data's events, in
			// addition to being added to this panel.
			data.getEvents().addObserver(profConn);
			addConnection(profConn);
			
			d_behaviorCB = new MerlinComboBox<>(data, Behavior.class);
			ComboPropConn<Behavior, guiComboBox<Behavior>> behaviorConn = new ComboPropConn<>(Intl.intl("Edit Behavior"), new DefProp<>(EgressAgent.BEHAVIOR), d_behaviorCB);
			data.getEvents().addObserver(behaviorConn);
			addConnection(behaviorConn);
			
			GridBagHelper gb = new GridBagHelper(this);
			// Each row's label comes from lblOverride for this panel and the matching agent
			// property.
			gb.addRow(SelectionEditorPanel.lblOverride(this,EgressAgent.PARENT_PROFILE), d_cbProfiles, 1.0, 0);
			gb.addRow(SelectionEditorPanel.lblOverride(this,EgressAgent.BEHAVIOR), d_behaviorCB, 1.0, 0);
		}
	}
	
	/**
	 * Edits priority, maximum speed and shape, each with its own override checkbox.
	 */
	public static class PropsPnl extends EditorPanel {
		private static final long serialVersionUID = -2372456976652027835L;
		
		private final PropField<Integer, IUrn<Integer>, guiIntField> d_priority;
		private final CurveField d_speed;
		private PropField<OccShape,OccShape,ShapeEditor> d_shapeEditor;
		
		public PropsPnl(MerlinData md) {
			ILabelGenerator labels = SelectionEditorPanel.getSelectionOverrideCallback();
			
			// This factory ignores the live flag; connect always passes true anyway. The range
			// passed to guiIntField limits priority entry at the lower end.
			d_priority = new PropField<>(
				this, labels,
				PROP_PRIORITY_LEVEL,
				(field,live) -> new IntPropConn(translateProp(field.prop), (guiIntField)field.comp),
				new guiIntField(IntVR.above(0,true)),
				Intl.intl("Priority"), Intl.intl("Occupant priority - higher values indicate higher priority"));
			d_priority.connect(this);
			
			// The speed field uses unit type 5 in its MerlinUDF and connects through udfConn.
			d_speed = new CurveField(this,labels,PROP_MAXVEL,5,Intl.intl("Speed"),Intl.intl("Maximum velocity"));
			d_speed.connect(this);

			// Uses the editor-taking constructor, so the component is the ShapeEditor's
			// getComponent(); the connection factory casts that component back to ShapeEditor.
			d_shapeEditor = new PropField<>(
				this, labels,
				PROP_SHAPE,
				new ShapeEditor(md, 1, labels),
				(field, live) -> new ShapePropConn((ShapeEditor)field.comp),
				Intl.intl("Shape"),
				guiUtil.encodeToHtmlLabel(Intl.intl("Shape of the occupant.")));
			d_shapeEditor.connect(this);
			
			// Rows are added in creation order, checkbox on the left and control on the right.
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 2;
			gb.addRow(d_priority.localCB, d_priority.comp, 1.0, 0);
			gb.addRow(d_speed.localCB, d_speed.comp, 1.0, 0);
			gb.addRow(d_shapeEditor.localCB, d_shapeEditor.comp, 1.0, 0);
		}
	}
	
	/**
	 * A combo over the given enum constants, with each label produced by tToStr and no icon; the
	 * connection writes through translateProp, so choosing an item also marks the property local.
	 */
	private static class EnumField<T extends Enum<T>> extends PropField<T, IUrn<T>, guiComboBox<T>> {
		public EnumField(
			EditorPanel panel, ILabelGenerator labels,
			IProfilePropDist<T,IUrn<T>> prop,
			String desc, String toolTip, T[] items, Function<T,String> tToStr)
		{
			super(
				panel, labels,
				prop,
				(field,live) -> {
					IObjectProp<IMerlinObj,T> oprop = translateProp(prop);
					ComboPropConn<T, guiComboBox<T>> ccon = new ComboPropConn<>(oprop, field.comp);
					ccon.setLive(live);
					return ccon;
				},
				guiUtil.newCombo((val) -> new Pair<>(tToStr.apply(val), null), items),
				desc, toolTip);
		}
	}
	
	private static <OccT,ProfT> IObjectProp<IMerlinObj,OccT> translateProp(IProfileProp<OccT,ProfT> prop) {
		// Adapts an agent property holding AgentValue to one holding the plain value: reads return
		// value(), writes store AgentValue(true, v). Any write through this adapter therefore also
		// marks the property local; setting priority 3, for example, stores AgentValue(true, 3).
		return new MappedProp<>(
			new DefProp<>(asAgentOccProp(prop), true),
			(obj, agentVal) -> agentVal.value(),
			(obj, occVal) -> new AgentValue<>(true, occVal));
	}
	
	/**
	 * Shows a boolean property as a two-item combo of checkStr and uncheckStr, with an optional
	 * inversion between stored and shown values.
	 */
	private static class BooleanField extends PropField<Boolean, IUrn<Boolean>, guiComboBox<String>> {
		public BooleanField(
			EditorPanel panel, ILabelGenerator labels,
			IProfilePropDist<Boolean, IUrn<Boolean>> prop,
			String checkStr, String uncheckStr, boolean invert,
			String desc, String tooltip)
		{
			super(
				panel, labels,
				prop,
				(bfield, live) -> {
					IObjectProp<IMerlinObj, Boolean> oprop = translateProp(prop);
					BoolToStrProp strProp = new BoolToStrProp(oprop, checkStr, uncheckStr, invert);
					ComboPropConn<String, guiComboBox<String>> cconn = new ComboPropConn<>(strProp, bfield.comp);
					cconn.setLive(live);
					return cconn;
				},
				new guiComboBox<>(new String[]{checkStr, uncheckStr}),
				desc, tooltip);
		}
	}
	
	/**
	 * Maps a boolean property onto the two combo strings. For example, with invert set, as for
	 * ignoring one-way doors, a stored true shows uncheckStr ("No"), and choosing checkStr ("Yes")
	 * stores false.
	 */
	private static class BoolToStrProp implements IObjectProp<IMerlinObj, String> {
		
		private final String d_checkStr;
		private final String d_uncheckStr;
		private final IObjectProp<IMerlinObj, Boolean> d_boolProp;
		private final boolean d_invert;
		
		public BoolToStrProp(IObjectProp<IMerlinObj, Boolean> boolProp, String checkStr, String uncheckStr, boolean invert) {
			d_boolProp = boolProp;
			d_checkStr = checkStr;
			d_uncheckStr = uncheckStr;
			d_invert = invert;
		}
		
		@Override
		public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs) {
			return objs;
		}

		@Override
		public void set(MerlinData md, Collection<? extends IMerlinObj> objs, String newVal) {
			// Any string other than checkStr, null included, maps to false before the inversion.
			Boolean bval = d_checkStr.equals(newVal);
			if (d_invert) bval = !bval;
			d_boolProp.set(md, objs, bval);
		}

		@Override
		public PropValue<String> get(MerlinData md, Collection<? extends IMerlinObj> objs) {
			PropValue<Boolean> val = d_boolProp.get(md, objs);
			// A null boolean maps to a null string, so the combo shows no selection.
			return val.map(bval -> {
				if (bval == null) return null;
				if (d_invert) bval = !bval;
				return bval ? d_checkStr : d_uncheckStr;
			});
		}
	}
	
	/**
	 * Edits draw color, 3D model and initial orientation, each with an override checkbox.
	 */
	public static class ExtraPnl extends EditorPanel {
		private static final long serialVersionUID = 3102895775937067288L;
		
		private final PropField<Point3f, Point3f, ColorButton> d_color;
		private final PropField<IAvatar, IUrn<IAvatar>, AvatarEditor> d_model;
		private CurveField d_orient;
		
		public ExtraPnl() {
			ILabelGenerator labels = SelectionEditorPanel.getSelectionOverrideCallback();
			
			d_color = new PropField<>(
				this, labels,
				PROP_COLOR,
				(field,live) -> new ColorPropConn((ColorButton)field.comp),
				new ColorButton(1),
				Intl.intl("Color"), Intl.intl("Color used to draw occupants"));
			d_color.connect(this);
			
			d_model = new PropField<>(
				this,labels,
				PROP_OCCMODEL,
				(field,live) -> new ModelPropConn((AvatarEditor)field.comp),
				new AvatarEditor(2, ResourceAvatar.Type.OCCUPANT),
				Intl.intl("3D Model"), Intl.intl("3D model used to show this occupant."));
			d_model.connect(this);
			
			// Orientation uses unit type 7 in its MerlinUDF and connects through udfConn.
			d_orient = new CurveField(this,labels,PROP_INIT_ORIENT,7,Intl.intl("Orientation"),Intl.intl("Initial orientation in degrees from positive x axis counter-clockwise"));
			d_orient.connect(this);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 2;
			gb.addRow(d_color.localCB, d_color.comp, 1.0, 0);
			gb.addRow(d_model.localCB, d_model.comp, 1.0, 0);
			gb.addRow(d_orient.localCB, d_orient.comp, 1.0, 0);
		}
	}
	
	/**
	 * Converts between the stored Point3f color, one float per channel, and AWT Color. new
	 * Color(float, float, float) needs each channel between 0 and 1, so Point3f(1, 0.5, 0) reads
	 * as Color(255, 128, 0).
	 */
	private static class ColorProp implements IObjectProp<IMerlinObj, Color> {
		
		private final IObjectProp<IMerlinObj, Point3f> d_baseProp = OccEditorPanel.translateProp(PROP_COLOR);

		@Override
		public Collection<? extends IMerlinObj> filterObjs(Collection<? extends IMerlinObj> objs) {
			return d_baseProp.filterObjs(objs);
		}

		@Override
		public PropValue<Color> get(MerlinData md, Collection<? extends IMerlinObj> objs) {
			PropValue<Point3f> color = d_baseProp.get(md, objs);
			// A null point becomes a null Color, so the button shows no color.
			return color.map(c3f -> (c3f != null) ? new Color(c3f.x,c3f.y,c3f.z) : null);
		}

		@Override
		public void set(MerlinData md, Collection<? extends IMerlinObj> objs, Color color) {
			float[] comps = new float[3];
			// getColorComponents fills the three color channels and leaves out alpha.
			color.getColorComponents(comps);
			
			Point3f newVal = new Point3f(comps);
			
			// Writing goes through translateProp, so setting a color also marks it local.
			d_baseProp.set(md, objs, newVal);
		}
	}
	
	/**
	 * Connects a ColorButton to ColorProp; the button starts with the "<multiple>" text, and its
	 * horizontal margins are narrowed to 3 pixels while the top and bottom margins are kept.
	 */
	private static class ColorPropConn extends ASinglePropConnection<IObjectProp<IMerlinObj, Color>, ColorButton> implements Observer {
		public ColorPropConn(ColorButton btn) {
			super(new ColorProp(), btn);
			btn.setText(Intl.intl("<multiple>"));
			btn.addObserver(this);
			Insets margin = btn.getMargin();
			btn.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
		}
		@Override
		public void update(Observable o, Object arg) {
			// Any notification from the observed button is treated as a control change.
			onControlChanged();
		}
		@Override
		public void initFromProp(IObjectProp<IMerlinObj, Color> prop, Collection<? extends IMerlinObj> objs, ColorButton comp) {
			PropValue<Color> color = prop.get(MerlinApp.getApp().getData(), objs);
			// An absent or non-uniform value gives a null color, and clearing the modified flag
			// keeps this load from counting as a user edit.
			comp.setColor(color.orElse(null));
			comp.setModified(false);
		}
		@Override
		public void setProp(IObjectProp<IMerlinObj, Color> prop, Collection<? extends IMerlinObj> objs, ColorButton comp) {
			// Writes the button's color through setPropRecursive with the "Set Occ. Color" action
			// name.
			SelectionEditorPanel.setPropRecursive(
				Intl.intl("Set Occ. Color"),
				prop, objs,
				comp.getColor());
		}
	}
	
	/**
	 * The editor works on a PropValue of urns, while the property stores one IAvatar, so this
	 * connection converts in both directions.
	 */
	private static class ModelPropConn<ObjT> extends ASinglePropConnection<IObjectProp<IMerlinObj, IAvatar>, AvatarEditor> {
		public ModelPropConn(AvatarEditor editor) {
			super(translateProp(PROP_OCCMODEL), editor);
			editor.addValueListener(e -> onControlChanged());
		}
		
		@Override
		public void setProp(IObjectProp<IMerlinObj, IAvatar> prop, Collection<? extends IMerlinObj> objs, AvatarEditor comp) {
			// Raw cast: the editor's value is treated as a PropValue of avatar urns.
			PropValue<IUrn<IAvatar>> result = (PropValue)comp.getValue();
			// A non-uniform value writes nothing, so a mixed selection keeps each agent's own
			// model.
			if (!result.isUniform()) return;
			
			List<IAvatar> lvals = new ArrayList<>();
			// getUnique collects the urn's distinct avatars, and the first one collected is
			// stored; if the urn holds two avatars A and B, only the first of them is written.
			result.get().getUnique(lvals);
			assert(!lvals.isEmpty());
			IAvatar sel = lvals.get(0);
			
			SelectionEditorPanel.setPropRecursive(
				Intl.intl("Edit Model"),
				prop, objs,
				sel);
		}
		@Override
		public void initFromProp(IObjectProp<IMerlinObj, IAvatar> prop, Collection<? extends IMerlinObj> objs, AvatarEditor comp) {
			PropValue<IAvatar> val = prop.get(MerlinApp.getApp().getData(), objs);
			// Each avatar is wrapped in a one-item Urn so the editor receives its own value type.
			PropValue<IUrn<IAvatar>> uval = val.map(avatar -> new Urn<>(avatar));
			comp.setValue(uval);
			comp.setModified(false);
		}
	}
	
	/**
	 * Keeps the modified flag in this connection rather than in the ShapeEditor; each value change
	 * sets the flag, reports the change, then reloads the editor from the property, which clears
	 * the flag again.
	 */
	public static class ShapePropConn extends ASinglePropConnection<IObjectProp<IMerlinObj, OccShape>, ShapeEditor> {
		
		private boolean d_modified;
		private ShapeEditor d_shapeEditor;
		
		public ShapePropConn(ShapeEditor shapeEditor) {
			super(translateProp(PROP_SHAPE), shapeEditor);
			this.d_shapeEditor = shapeEditor;
			d_shapeEditor.addValueListener((e) -> {
				d_modified = true;
				onControlChanged();
				initFromProp();
			});
			d_modified = false;
		}
		
		/**
		 * Reads the flag kept in this connection; the button argument plays no part.
		 */
		protected boolean isModified(HTMLBtn comp) {
			return d_modified;
		}

		/**
		 * Stores the flag in this connection; the button argument plays no part.
		 */
		protected void setModified(HTMLBtn comp, boolean modified) {
			d_modified = modified;
		}

		@Override
		public void setProp(IObjectProp<IMerlinObj, OccShape> prop, Collection<? extends IMerlinObj> objs, ShapeEditor comp) {
			// Reads from the stored editor, the same object this connection was built with.
			OccProfile.OccShape shape = d_shapeEditor.getValue();
			SelectionEditorPanel.setPropRecursive(
				Intl.intl("Edit Shape"),
				prop,
				objs,
				shape);
		}

		@Override
		public void initFromProp(IObjectProp<IMerlinObj, OccShape> prop, Collection<? extends IMerlinObj> objs, ShapeEditor shapeEditor) {
			// An absent or non-uniform shape is passed to the editor as null.
			PropValue<OccProfile.OccShape> val = prop.get(MerlinApp.getApp().getData(), objs);
			shapeEditor.setValue(val.orElse(null));
			setModified(shapeEditor, false);
		}
	}
	
	/**
	 * Connects a CompRestrictionsEditor to the restricted-components property, casting the
	 * editor's value to CompRestrictions when writing.
	 */
	private static class CompRestrictionConn extends ASinglePropConnection<IObjectProp<IMerlinObj, OccProfile.CompRestrictions>, CompRestrictionsEditor> {
		public CompRestrictionConn(MerlinData md, IObjectProp<IMerlinObj, OccProfile.CompRestrictions> prop, CompRestrictionsEditor control) {
			super(prop, control);
		}
		
		@Override
		public void setProp(IObjectProp<IMerlinObj, CompRestrictions> prop, Collection<? extends IMerlinObj> objs, CompRestrictionsEditor comp) {
			SelectionEditorPanel.setPropRecursive(
					Intl.intl("Set Component Restrictions"),
					prop, objs,
					(CompRestrictions)comp.getValue());
		}
		
		@Override
		public void initFromProp(IObjectProp<IMerlinObj, CompRestrictions> prop, Collection<? extends IMerlinObj> objs, CompRestrictionsEditor comp) {
			PropValue<CompRestrictions> compRestrictions = prop.get(MerlinApp.getApp().getData(), objs);
			// A missing or mixed value loads as null, and clearing the modified flag keeps the
			// load from counting as a user edit.
			comp.setValue(compRestrictions.orElse(null));
			comp.setModified(false);
		}
	}
	
	/**
	 * Holds the button that opens the advanced dialog and the reset button, which is enabled only
	 * while a bound agent has locally defined values.
	 */
	private static class AdvancedPnl extends EditorPanel {
		private static final long serialVersionUID = 3299495978619698103L;
		
		private final JButton d_advancedPropsBtn;
		private final JButton d_resetPropsBtn;
		
		/**
		 * Empty until bind is called, so before that the reset button finds no agents.
		 */
		private Collection<IMerlinObj> d_currObjs = Collections.EMPTY_LIST;
		
		public AdvancedPnl() {
			d_advancedPropsBtn = new JButton(Intl.intl("More..."));
			d_advancedPropsBtn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					editAdvanced();
				}
			});
			
			d_resetPropsBtn = new JButton(Intl.intl("Reset..."));
			d_resetPropsBtn.setToolTipText(Intl.intl("Clear customized parameters"));
			d_resetPropsBtn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					int option = JOptionPane.showConfirmDialog(
						SwingUtilities.getWindowAncestor(AdvancedPnl.this),
						Intl.intl("Are you sure you want to clear all customized parameters?"),
						Intl.intl("Clear Custom Parameters?"),
						JOptionPane.YES_NO_OPTION);
					if (option != JOptionPane.YES_OPTION) return;
					
					resetParams();
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_advancedPropsBtn, 1.0, 0);
			gb.addRow(d_resetPropsBtn, 1.0, 0);
		}
		
		@Override
		public void bind(Collection<? extends IMerlinObj> objs) {
			super.bind(objs);
			
			// Copies the objects so that the dialog and reset act on the selection as it was at
			// bind time.
			d_currObjs = new ArrayList<>(objs);
			updateEnabled();
		}
		
		@Override
		public void release() {
			super.release();
			
			d_currObjs = Collections.EMPTY_LIST;
		}

		@Override
		public void update(Events events) {
			updateEnabled();
		}
		
		private void updateEnabled() {
			d_resetPropsBtn.setEnabled(!getResetAgents(d_currObjs).isEmpty());
		}
		
		protected void editAdvanced() {
			// A new dialog is built each time, loaded with the current objects, then shown
			// modally.
			AdvancedDlg dlg = new AdvancedDlg(MerlinApp.getApp().getActiveFrame(), this);
			dlg.load(d_currObjs);
			dlg.doModal();
		}
		
		/**
		 * Gathers agents with at least one local profile value, whether selected directly or
		 * through a proxy. Without proxies the direct list is returned as is. Otherwise both
		 * sources go into an identity set, so an agent A that is both selected and behind a
		 * selected proxy appears once.
		 */
		private static Collection<EgressAgent> getResetAgents(Collection<IMerlinObj> objs) {
			Collection<EgressAgent> agents = MerlinUtil.flatten(objs, EgressAgent.class, new Predicate<EgressAgent>() {

				@Override
				public boolean test(EgressAgent o) {
					return o.getProfile().getNumLocal() != 0;
				}
			});
			Collection<Proxy> agentProxies = MerlinUtil.flatten(objs, Proxy.class, new Predicate<Proxy>() {

				@Override
				public boolean test(Proxy p) {
					IMerlinObj obj = p.getObj();
					if (!(obj instanceof EgressAgent)) return false;
					return ((EgressAgent)obj).getProfile().getNumLocal() != 0;
				}
			});
			
			if (agentProxies.isEmpty()) return agents;
			
			Set<EgressAgent> allResetAgents = new LinkedIdentityHashSet<>(agents);
			
			for (Proxy p : agentProxies) {
				EgressAgent agent = (EgressAgent)p.getObj();
				allResetAgents.add(agent);
			}
			
			return allResetAgents;
		}
		
		protected void resetParams() {
			MerlinData md = MerlinApp.getApp().getData();
			
			// Updates are paused for the whole reset and resumed only after the undo step ends.
			md.pauseUpdates();
			
			Collection<EgressAgent> agents = getResetAgents(d_currObjs);
			
			Undo.begin(Intl.intl("Reset Occupant Params"));
			
			// The restore entry is recorded before any value is removed, so undo brings back every
			// cleared value.
			Undo.insertUndoEntry_restore(md, agents);
			
			// For each agent, every profile property defined locally is removed, so the agent
			// falls back to its inherited values.
			for (EgressAgent agent : agents) {
				streamProfileProps().
					filter((prop) -> agent.getProfile().isDefinedLocally(prop.asProp())).
					forEach((prop) -> agent.removeProfileValue(prop));
			}
			
			Undo.end(md);
			
			md.resumeUpdates();
		}
	}
	
	/**
	 * Builds a function editor that cannot be null; its default is the property's defVal when
	 * present, otherwise a constant zero in the property's y unit.
	 */
	private static PropField<IFunction1d,IFunction1d,JComponent> newFunctionProp(
		EditorPanel panel, ILabelGenerator labels,
		ProfileProps.ProfileFunction1dProp prop)
	{
		return new PropField<>(
			panel, labels,
			prop,
			Function1dEditorFactory.nonNullable(
				prop.fprop,
				false,
				() -> (prop.defVal != null) ? (IFunction1d)prop.defVal : new ConstFunction1d(SIUS.newud(0.0, prop.fprop.y.unitType)),
				Function1dEditorFactory.GENERAL_TYPES),
			editorConn(true),
			prop.getDisplayName(), prop.getDisplayDesc());
	}
	
	/**
	 * Builds a slope-dependent function editor; its default is the inner function of a
	 * ConstProfileFunction default, otherwise a constant zero in the y unit.
	 */
	private static PropField<IProfileFunction,IProfileFunction,JComponent> newSlopeFunctionProp(
		EditorPanel panel, ILabelGenerator labels,
		ProfileProps.ProfileFunctionProp prop)
	{
		return new PropField<>(
			panel, labels,
			prop,
			OccProfile.newSlopedFundEditor(prop, 
				() -> prop.defVal instanceof ConstProfileFunction ?
						((ConstProfileFunction)prop.defVal).function :
						new ConstFunction1d(SIUS.newud(0.0, prop.fprop.y.unitType))),
			editorConn(true),
			prop.fprop.desc, prop.fprop.longDesc);
	}
	
	/**
	 * Casts the field's component to guiUnitDoubleField, so it is only used for MerlinUDF
	 * components.
	 */
	private static INewConnection<UnitDouble,ICurve,MerlinUDF> udfConn() {
		return (field,live) -> {
			IObjectProp<IMerlinObj,UnitDouble> oprop = translateProp(field.prop);
			UDPropConnection udconn = new UDPropConnection(oprop, (guiUnitDoubleField)field.comp);
			udconn.setLive(live);
			return udconn;
		};
	}
	
	/**
	 * Uses the field's editor slot rather than its component, so a field built with this factory
	 * needs a non-null editor.
	 */
	private static <OccT,ProfT,CompT extends JComponent> INewConnection<OccT,ProfT,CompT> editorConn(boolean overrideEnter) {
		return (field,live) -> {
			IObjectProp<IMerlinObj,OccT> oprop = translateProp(field.prop);
			ValEditorConn<OccT, JComponent> vconn = new ValEditorConn<>(oprop, field.editor, overrideEnter);
			vconn.setLive(live);
			return vconn;
		};
	}
	
	/**
	 * Modal dialog editing every other occupant property, grouped into tabs; its connections are
	 * non-live and are written only when apply runs.
	 */
	private static class AdvancedDlg extends guiDialog implements DlgListener {
		private static final long serialVersionUID = -1146490481750944077L;
		
		/**
		 * A mixed list: TabLbl starts a new tab, String adds a titled separator, Component adds a
		 * plain row, PropField adds a checkbox-and-control row, and null entries are skipped.
		 */
		private final List<?> d_fields;
		/**
		 * One pair per PropField: the override-checkbox connection first, the value connection
		 * second.
		 */
		private final List<Pair<BoolPropConnection, IPropConnection>> d_connections;
		
		private Collection<IMerlinObj> d_currObjs = Collections.<IMerlinObj>emptyList();
		
		public AdvancedDlg(Window parent, EditorPanel panel) {
			super(parent, Intl.intl("Additional Occupant Parameters"), 11);
			
			// One Comm is shared by the personal-distance and speed-in-smoke editors.
			Comm comm = new Comm();
			MerlinData md = MerlinApp.getApp().getData();
			
			//extend override generator to reset values before overriding
			//so that modified flag is reset
			ILabelGenerator labels = new LabelGenerator(md) {

				@Override
				public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized) {
					// With unsaved edits the user chooses: Yes applies them, No reloads the
					// editors from the agents, and anything else returns without changing the
					// override.
					if (AdvancedDlg.this.isModified()) {
						String msg = setCustomized ?
							Intl.intl("Do you want to commit your unsaved changes before customizing this property? NOTE: Pressing \"No\" will reset this editor back to its initial state.") :
							Intl.intl("Do you want to commit your unsaved changes before removing this property customization? NOTE: Pressing \"Yes\" will reset the current property to its default scenario value regardless. Pressing \"No\" will reset this editor back to its initial state.");
						int selection = JOptionPane.showConfirmDialog(AdvancedDlg.this, msg, Intl.intl("Commit unsaved changes?"), JOptionPane.YES_NO_CANCEL_OPTION);
						switch (selection) {
						case JOptionPane.YES_OPTION:
							AdvancedDlg.this.apply();
							break;
						case JOptionPane.NO_OPTION:
							AdvancedDlg.this.reset();
							break;
						default:
							return;
						}
						
					}
					// After the override changes, the dialog reloads so every editor shows the new
					// state with its modified flag cleared.
					super.applyOverride(props, setCustomized);
					AdvancedDlg.this.reset();
				}
			};
			
			addDlgListener(this);
			
			// The first assistance field exists only when MerlinApp.isFP() holds; otherwise a null
			// sits in its place and the layout loop skips it.
			d_fields = Arrays.asList(
				new TabLbl(Intl.intl("Movement")),
				!MerlinApp.isFP() ? null : new BooleanField(
					panel, labels,
					PROP_ASSIST, Intl.intl("Yes"), Intl.intl("No"), false,
					Intl.intl("Requires Assistance"), null),
				new BooleanField(
					panel, labels,
					PROP_REQUIRES_ASSISTANCE, Intl.intl("Yes"), Intl.intl("No"), false,
					Intl.intl("Requires Assistance to Move"), Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device).")),
				new BooleanField(
					panel, labels,
					PROP_OBEY_ONEWAY_DOORS, Intl.intl("Yes"), Intl.intl("No"), true,
					Intl.intl("Ignore One-way Door Restrictions"),
					guiUtil.encodeToHtmlLabel(Intl.intl("Controls whether occupants observe directionality of one-way doors,<br>"
													  + "stairs, and ramps. If they ignore it, they will go through in either <br>"
													  + "direction; if not, they will go only in the required direction."))),
				new EnumField<EscalatorPreference>(
					panel, labels,
					PROP_ESCALATOR_PREF, Intl.intl("Escalator Preference"),
					Intl.intl("Controls if occupants walk on escalators and moving walkways, or if they stand, where they stand"),
					EscalatorPreference.values(), (val) -> (val != null) ? val.name : ""
				),
				
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK,
					OccEditorPanel.udfConn(),
					new MerlinUDF(10, UnitDoubleVR.between(0.0,100.0, NonSI.PERCENT, true, true)),
					PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getDisplayName(), PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getHtmlDescr()),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE,
					OccEditorPanel.udfConn(),
					new MerlinUDF(10, UnitDoubleVR.between(0.0,100.0, NonSI.PERCENT, true, true)),
					PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getDisplayName(), PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getHtmlDescr()),

				new PropField<>(
					panel, labels,
					PROP_ATTRACTOR_RESTRICTIONS,
					(field, live) -> {
						// This editor does not implement the value-editor slot, so the connection
						// takes the component cast to AttrRestrictionsEditor.
						AttrRestrictionConn profConn = new AttrRestrictionConn(md, translateProp(field.prop), (AttrRestrictionsEditor)field.comp);
						profConn.setLive(live);
						return profConn;
					},
					new AttrRestrictionsEditor(md),
					PROP_ATTRACTOR_RESTRICTIONS.getDisplayName(), PROP_ATTRACTOR_RESTRICTIONS.getHtmlDescr()),

				new TabLbl(Intl.intl("Restrictions")),
				
				new PropField<>(
					panel, labels,
					PROP_RESTRICTED_COMPONENTS,
					(field, live) -> {
						// Takes the editor slot, which the component-taking constructor fills with
						// the component itself when it implements IValEditor.
						CompRestrictionConn profConn = new CompRestrictionConn(md, translateProp(field.prop), (CompRestrictionsEditor)field.editor);
						profConn.setLive(live);
						return profConn;
					},
					new CompRestrictionsEditor(md,labels),
					Intl.intl("Restricted Components"),
					Intl.intl("Restricted Components.")),
					
				new TabLbl(Intl.intl("Door Choice")),
				
				Intl.intl("Cost Factors:"),
				
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_LOCAL_TRAVEL_TIME_FACTOR,
					OccEditorPanel.udfConn(),
					new MerlinUDF(11, UnitDoubleVR.above(0.0, SIUS.unit(11), true)),
					Intl.intl("Current Room Travel Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"This value affects the cost of travelling to a door in the occupant's\n"
						+ "current room.  Higher values increase a door's cost in this category."))),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_LOCAL_QUEUE_TIME_FACTOR,
					OccEditorPanel.udfConn(),
					new MerlinUDF(11, UnitDoubleVR.above(0.0, SIUS.unit(11), true)),
					Intl.intl("Current Room Queue Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"This value affects the cost of waiting in a queue at a door in the\n"
						+ "occupant's current room.  Higher values increase a door's cost in\n"
						+ "this category."))),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_TAIL_TIME_FACTOR,
					OccEditorPanel.udfConn(),
					new MerlinUDF(11, UnitDoubleVR.above(0.0, SIUS.unit(11), true)),
					Intl.intl("Global Travel Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"This value affects the cost of travelling from a door in the occupant's\n"
						+ "current room to an exit or the occupant's next goal. Higher values increase\n"
						+ "a door's cost in this category."))),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_ELEVATOR_WAIT_TIME,
					OccEditorPanel.udfConn(),
					new MerlinUDF(1, UnitDoubleVR.above(0.0, SIUS.unit(1), true)),
					Intl.intl("Elevator Preference Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"This value determines a minimum time for an occupant to wait for an elevator even if there\n"
						+ "is a faster alternative."))),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_ELEVATOR_WAIT_TIME_MAX,
					OccEditorPanel.udfConn(),
					new MerlinUDF(1, UnitDoubleVR.above(0.0, SIUS.unit(1), true)),
					Intl.intl("Maximum Elevator Wait Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"This value determines a maximum time an occupant will wait for an elevator."))),
				
				Intl.intl("Advanced"),
				
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_CURR_DOOR_PREF,
					OccEditorPanel.udfConn(),
					new MerlinUDF(10, UnitDoubleVR.above(0.0, SIUS.unit(10), true)),
					Intl.intl("Current Door Preference"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"This value is used to help occupants stick to their currently chosen\n"
						+ "doors, preventing excessive switching.  A value of 100 % will cause\n"
						+ "occupants to never switch doors, and a value of 0 % will allow occupants\n"
						+ "to freely change their selected doors."))),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_CURRENT_ROOM_DIST_PENALTY,
					OccEditorPanel.udfConn(),
					new MerlinUDF(0, UnitDoubleVR.above(0.0, SIUS.unit(0), true)),
					Intl.intl("Current Room Distance Penalty"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"<b>NOTE: Enter <i>0</i> to turn off.</b>\n"
						+ "This value is used as a simple way to model fatigue.  The further an occupant\n"
						+ "travels in a room, the more the occupant prefers shorter distances over shorter\n"
						+ "times.<br>More precisely, every time the occupant travels this distance in the current\n"
						+ "room, the overall travel time cost will have doubled."))),
				
				//Animation tab
				new TabLbl(Intl.intl("Animation")),
				newPropField(panel, md, labels, PROP_ANIMS_IDLE),
				newPropField(panel, md, labels, PROP_ANIMS_MOVING),
			
				//Output tab
				new TabLbl(Intl.intl("Output")),
				new BooleanField(
					panel, labels,
					PROP_PRINT_EXTRA_OUTPUT, Intl.intl("Yes"), Intl.intl("No"), false,
					Intl.intl("Output Detailed Data"),
					Intl.intl("Create a detailed output file with location and velocity information.")),
				
				new TabLbl(Intl.intl("Advanced")),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_ACCEL_TIME,
					OccEditorPanel.udfConn(),
					new MerlinUDF(1, UnitDoubleVR.above(0.0, SIUS.unit(1), true)),
					Intl.intl("Acceleration Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"The amount of time for an occupant to accelerate from standing to moving at maximum velocity."))),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_PERSIST_TIME,
					OccEditorPanel.udfConn(),
					new MerlinUDF(1, UnitDoubleVR.above(0.0, SIUS.unit(1), true)),
					Intl.intl("Persist Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."))),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_COLLISION_RESPONSE_TIME,
					OccEditorPanel.udfConn(),
					new MerlinUDF(1, UnitDoubleVR.above(0.0, SIUS.unit(1), true)),
					Intl.intl("Collision Response Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."))),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_SLOW_FACTOR,
					OccEditorPanel.udfConn(),
					new MerlinUDF(11, UnitDoubleVR.above(0.0, SIUS.unit(11), true)),
					Intl.intl("Slow Factor"), guiUtil.encodeToHtmlLabel(Intl.intl(""
						+ "The fraction of an occupant's maximum speed that determines if the occupant is slow,\n"
						+ "allowing the occupant to consider more travel directions."))),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_BOUNDARY_LAYER,
					OccEditorPanel.udfConn(),
					new MerlinUDF(0, UnitDoubleVR.above(0.0, SIUS.unit(0), true)),
					Intl.intl("Wall Boundary Layer"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"The distance the occupant tries to maintain with walls."))),
				new PropField<>(
					panel, labels,
					PROP_SPACING,
					OccEditorPanel.editorConn(true),
					new PersonalDistanceEditor(comm, 1),
					Intl.intl("Personal Distance"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"Controls the spacing of occupants when queueing or travelling with restricted speed."))),
				new PropField<>(
					panel, labels,
					PROP_SOCIAL_DIST_FILTER,
					OccEditorPanel.editorConn(true),
					new PopupValEditor<>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Distance from Occupants with Tags"), () -> new ObjsFilterEditor<>(new ObjsFilterEditorComponents<>(null, Tag.class, new TagsEditor(true))), v -> v.format(30)),
					PROP_SOCIAL_DIST_FILTER.getDisplayName(), PROP_SOCIAL_DIST_FILTER.getDisplayDesc()),
				new PropField<UnitDouble, ICurve, MerlinUDF>(
					panel, labels,
					PROP_SOCIAL_DIST,
					OccEditorPanel.udfConn(),
					new MerlinUDF(0, UnitDoubleVR.above(0.0, SIUS.unit(0), true)),
					Intl.intl("Social Distance"), guiUtil.encodeToHtmlLabel(Intl.intl(
						"The preferred distance to other occupants outside the occupant's movement group\n"
							+ "and whom are accepted by <b>Social Distance Occupants</b>."))),
				new PropField<>(
					panel, labels,
					PROP_SPEED_IN_SMOKE,
					OccEditorPanel.editorConn(true),
					new SpeedInSmokeEditor(comm),
					PROP_SPEED_IN_SMOKE.getDisplayName(), PROP_SPEED_IN_SMOKE.getDisplayDesc()),
				
				new TabLbl(Intl.intl("Advanced Speed")),
				Intl.intl("Level Terrain"),
				
				newFunctionProp(panel, labels, PROP_FUNDAMENTAL),
				
				Intl.intl("Stairs"),
				newFunctionProp(panel, labels, PROP_STAIR_SPEED_UP),
				newSlopeFunctionProp(panel, labels, PROP_STAIR_FUNDAMENTAL_UP),
				newFunctionProp(panel, labels, PROP_STAIR_SPEED_DOWN),
				newSlopeFunctionProp(panel, labels, PROP_STAIR_FUNDAMENTAL_DOWN),
				
				Intl.intl("Ramps"),
				newFunctionProp(panel, labels, PROP_RAMP_SPEED_UP),
				newSlopeFunctionProp(panel, labels, PROP_RAMP_FUNDAMENTAL_UP),
				newFunctionProp(panel, labels, PROP_RAMP_SPEED_DOWN),
				newSlopeFunctionProp(panel, labels, PROP_RAMP_FUNDAMENTAL_DOWN)
			);
			
			// Capacity is sized from all entries, though only PropField entries add pairs.
			d_connections = new ArrayList<>(d_fields.size());
			
			// Rows before the first TabLbl would go straight into the dialog pane; the list starts
			// with a TabLbl, so every row lands in a tab.
			GridBagHelper dlgGb = new GridBagHelper(this.getDialogPane());
			JTabbedPane tabPane = new JTabbedPane();
			
			guiPanel currTabPnl = this.getDialogPane();
			GridBagHelper gb = dlgGb;
			
			int iCount = 0;
			for (Object prop : d_fields.toArray()) {
				if (prop == null) continue;
				
				if (prop instanceof TabLbl) {
					// Finishes the previous tab's layout; the dialog pane's own helper is left
					// open for the tab pane row added at the end.
					if (gb != null && gb != dlgGb) gb.finalizeRows();
					currTabPnl = new guiPanel();
					currTabPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
					gb = new GridBagHelper(currTabPnl);
					tabPane.addTab(((TabLbl)prop).lbl, currTabPnl);
					// Resetting the counter stops the first header in a new tab from unindenting.
					iCount = 0;
				}
				else if (prop instanceof String) {													
					// From the second header on, the indent is undone first, so every header sits
					// at one level and its fields are indented once. In the Door Choice tab, "Cost
					// Factors:" only indents, while "Advanced" unindents and then indents.
					if(iCount > 0) gb.unindent();
					gb.addFilledRow(new TitleSeparator((String)prop));
					gb.indent();
					iCount = 1;
				}
				else if (prop instanceof Component) {
					// Plain components take a two-column row with weights 0 and 2.
					gb.addRow(prop, new double[]{0.0,2.0});
				}
				else {
					// Connections are built non-live and are not added to any panel; they are
					// bound in load and written only in apply.
					PropField pf = (PropField)prop;
					IPropConnection conn = pf.newConn.create(pf, false);
					BoolPropConnection lconn = pf.newIsLocalConn(false);
					
					d_connections.add(new Pair<>(lconn, conn));
					
					gb.addRow(pf.localCB, pf.comp, 1.0, 0);
				}
			}
			
			// Finishes the last tab's layout.
			gb.finalizeRows();
			
			// The tab pane fills the dialog in both directions.
			dlgGb.addRow(tabPane, new double[]{1.0, 1.0}, new int[]{0,0});
		}
		
		private static class TabLbl {
			public final String lbl;
			public TabLbl(String lbl) {
				this.lbl = lbl;
			}
		}
		
		/**
		 * Rebinds every pair to the objects and then clears the dialog's modified flag, so loading
		 * does not count as an edit.
		 */
		public void load(Collection<IMerlinObj> objs) {
			d_currObjs = objs;
			for (Pair<BoolPropConnection, IPropConnection> pc : d_connections) {
				pc.v1.bind(objs);
				pc.v2.bind(objs);
			}
			setModified(false);
		}
		
		public void reset() {
			// Rebinding the same objects discards all unsaved edits in the dialog.
			load(d_currObjs);
		}
		
		public void applyPressed() {
			// Apply and OK both commit; the cancel, close, help and reset handlers below write
			// nothing.
			apply();
		}
		
		public void okPressed() {
			apply();
		}
		
		public void cancelPressed() { }
		
		public void closePressed() { }
		
		public void helpPressed() { }
		
		public void resetPressed() { }
		
		public void apply() {
			// Runs as one commit operation with updates paused and a single undo step. For each
			// pair the checkbox connection is committed first; the value is committed only while
			// the box is checked. An unchecked box thus stores AgentValue(false, null), while a
			// checked one writes the value through translateProp, which marks it local.
			SelectionEditorPanel.runCommitOp(this.getClass(), "editAdvanced", true, null, (app, md) -> {
				md.pauseUpdates();
				Undo.begin(Intl.intl("Edit Advanced Occ Params"));
				for (Pair<BoolPropConnection, IPropConnection> pc : d_connections) {
					pc.v1.commit();
					if (pc.v1.getControl().isSelected()) pc.v2.commit();
				}
				setModified(false);
				Undo.end(md);
				md.resumeUpdates();
			});
		}
	}
	
	/**
	 * Connects an AttrRestrictionsEditor to the attractor-restriction property; reads go through
	 * init and writes use the editor's commit result.
	 */
	private static class AttrRestrictionConn
		extends ASinglePropConnection<IObjectProp<IMerlinObj, ObjsFilter<Attractor>>, AttrRestrictionsEditor>
	{
		public AttrRestrictionConn(MerlinData md,
				IObjectProp<IMerlinObj, ObjsFilter<Attractor>> prop,
				AttrRestrictionsEditor control)
		{
			super(prop, control);
		}


		@Override
		public void setProp(IObjectProp<IMerlinObj, ObjsFilter<Attractor>> prop, Collection<? extends IMerlinObj> objs, AttrRestrictionsEditor comp) {
			SelectionEditorPanel.setPropRecursive(
				Intl.intl("Set Trigger Restrictions"), prop, objs,
				comp.commit());
		}
		@Override
		public void initFromProp(IObjectProp<IMerlinObj, ObjsFilter<Attractor>> prop, Collection<? extends IMerlinObj> objs, AttrRestrictionsEditor comp) {
			PropValue<ObjsFilter<Attractor>> restr = prop.get(MerlinApp.getApp().getData(), objs);
			// A missing or mixed value loads as null, which the editor shows as <mixed>.
			comp.init(restr.orElse(null));
			comp.setModified(false);
		}
	}

	/**
	 * Shows the current attractor filter as text on a button; clicking opens AttrRestrDlg, and an
	 * accepted, different filter replaces the stored one and marks the editor modified.
	 */
	private static class AttrRestrictionsEditor extends guiPanel {
		private static final long serialVersionUID = 1L;

		private final HTMLBtn editor;
		private ObjsFilter<Attractor> restrictions;
		/**
		 * The modified state is kept here and also forwarded to guiPanel in setModified.
		 */
		protected boolean d_modified = false;


		public AttrRestrictionsEditor(MerlinData md) {

			editor = new HTMLBtn("");
			editor.setWrapEnabled(false);
			editor.setPreferredWidth(150);
			editor.addActionListener(e -> {
				// Clicks are ignored while the button is disabled.
				if(editor.isEnabled()) {

					Window owner = SwingUtilities.getWindowAncestor(this);
					AttrRestrDlg dlg = new AttrRestrDlg(owner, md);
					dlg.restrPanel.setValue(restrictions);
					// Only a doModal result of 1 takes the dialog's filter; any other result
					// leaves the stored filter as it was.
					if(dlg.doModal() == 1) {
						ObjsFilter<Attractor> newVal = dlg.restrPanel.getValue();
						// Objects.equals also handles null, so choosing the same filter again
						// leaves the modified flag unset.
						if (!Objects.equals(newVal, restrictions)) {
							restrictions =  newVal;
							setModified(true);
							updateDesc();
						}
					}
				}
			});

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(editor, new double[]{1.0,1.0});
		}
		
		/**
		 * Returns the current filter without clearing the modified flag; the connection clears it
		 * on the next load.
		 */
		public ObjsFilter<Attractor> commit() {
			return restrictions;
		}

		private void updateDesc() {
			// A null filter shows the escaped text, which renders as <mixed>, and drops the
			// tooltip.
			if (restrictions != null) {
				String str = restrictions.toString();
				editor.setText(str);
				editor.setToolTipText(str);
			} else {
				editor.setText(Intl.intl("&lt;mixed&gt;"));
				editor.setToolTipText(null);
			}
		}
		public void init(ObjsFilter<Attractor> restrictions) {
			// Setting the filter here does not touch the modified flag; the connection clears it
			// after calling this.
			this.restrictions = restrictions;
			updateDesc();
		}

		@Override
		public void setModified(boolean modified) {
			d_modified = modified;
			super.setModified(modified);
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}
	}

	/**
	 * Dialog holding one attractor-filter panel, which is built from the application's data when
	 * the dialog is created.
	 */
	private static class AttrRestrDlg extends guiDialog {
		private static final long serialVersionUID = 1L;
		public final AttractorsFilterEditorComponents restrPanel = new AttractorsFilterEditorComponents(MerlinApp.getApp().getData(), true);

		public AttrRestrDlg(Window parent, MerlinData md) {
			super(parent, Intl.intl("Trigger Restrictions"), 9);

			GridBagHelper gb = new GridBagHelper(this.getDialogPane());

			//restrictions
			restrPanel.addToLayout(gb);

			gb.finalizeRows();
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Base validation runs first; the panel's own validation runs only if that passes, and
			// either failure keeps the dialog open.
			if (!super.validateData(showWarn,allowModify)) return false;

			return restrPanel.validateData(this,showWarn,allowModify);
		}
	}
}
