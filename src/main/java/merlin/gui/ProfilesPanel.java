/*
 * Builds the Swing editor for one occupant profile: a header with name, description, tags, avatar
 * and color, above seven tabs that each own a slice of the profile's properties. init copies a
 * profile into every field under a read lock. commit writes the fields back inside an undoable
 * operation under a write lock. Both fan out to each tab's own init and commit. commitProfile also
 * drives getChanges, which applies the fields to a clone instead of the model so the changed
 * properties can be listed. Speed is edited through a MultiValEditor that switches between plain
 * curve editors and a popup holding the full set of level, stair and ramp speed properties.
 */
package merlin.gui;

import common.data.EscalatorPreference;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.property.Function1dProp;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.IFunction1d;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsPanel;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.unitsystem.SIUS;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MultiValEditor;
import thunderheadeng.gui.value.PopupValEditor;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Occupant profile editor in Merlin.
 */
public class ProfilesPanel extends guiPanel implements IEditor<OccProfile> {
	private static final long serialVersionUID = 1L;

	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final StrTagsField d_tags;
	private final AvatarEditor d_model;
	private final ColorButton d_colorBtn;
	
	private final CharPanel d_propsPnl;
	private final MovementPanel d_behaviorPnl;
	private final RestrictionsPanel d_restrictionsPnl;
	private final DoorChoicePanel d_doorChoicePnl;
	private final AnimationPanel d_animPnl;
	private final OutputPanel d_outputPnl;
	private final AdvancedPanel d_advancedPnl;
	
	public ProfilesPanel(final Window owner, final ILabelGenerator labels) {
		setLayout(new GridBagLayout());
		
		final MerlinData md = MerlinApp.getApp().getData();
		
		d_name = new guiTextField();
		// The name is only displayed; commitProfile never writes PROP_NAME back.
		d_name.setEditable(false);
		d_desc = new guiTextField();
		d_desc.getDocument().addDocumentListener(d_comm);
		d_tags = new StrTagsField();
		d_colorBtn = new ColorButton(1);
		
		d_model = new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT);
		// Any avatar change marks the whole editor modified.
		d_model.addValueListener(e -> setModified(true));
		
		// One 12-pixel empty border instance is shared by all seven tab panels.
		final Border border = BorderFactory.createEmptyBorder(12, 12, 12, 12);
		
		d_propsPnl = new CharPanel(md, labels);
		d_propsPnl.setBorder(border);
		d_behaviorPnl = new MovementPanel(md, labels);
		d_behaviorPnl.setBorder(border);
		d_restrictionsPnl = new RestrictionsPanel(md, labels);
		d_restrictionsPnl.setBorder(border);
		d_advancedPnl = new AdvancedPanel(md, labels);
		d_advancedPnl.setBorder(border);
		d_doorChoicePnl = new DoorChoicePanel(md, labels);
		d_doorChoicePnl.setBorder(border);
		d_animPnl = new AnimationPanel(md, labels);
		d_animPnl.setBorder(border);
		d_outputPnl = new OutputPanel(md, labels);
		d_outputPnl.setBorder(border);

		final JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(CharPanel.TITLE, d_propsPnl);
		tabs.addTab(MovementPanel.TITLE, d_behaviorPnl);
		tabs.addTab(RestrictionsPanel.TITLE, d_restrictionsPnl);
		tabs.addTab(DoorChoicePanel.TITLE, d_doorChoicePnl);
		tabs.addTab(AnimationPanel.TITLE, d_animPnl);
		tabs.addTab(OutputPanel.TITLE, d_outputPnl);
		tabs.addTab(AdvancedPanel.TITLE, d_advancedPnl);
		
		// This MigLayout replaces the GridBagLayout set at the top. "wrap 2" puts one label and
		// field pair on each row, in two filling columns.
		setLayout(new MigLayout("insets 0, gap 6, wrap 2", "[fill][fill]"));

		add(labels.lbl(OccProfile.PROP_NAME));
		add(d_name);

		add(labels.lbl(OccProfile.PROP_DESC));
		add(d_desc);

		add(labels.lbl(OccProfile.PROP_TAGS));
		add(d_tags);

		add(labels.lbl(OccProfile.PROP_OCCMODEL));
		add(d_model, "height 25::");

		add(labels.lbl(OccProfile.PROP_COLOR));
		add(d_colorBtn, "grow 0");

		// The tab pane spans both columns and takes all remaining vertical space.
		add(tabs, "span, pushy, grow");
	}
	
	/**
	 * Has no live preview and returns the given object unchanged.
	 */
	@Override
	public OccProfile preview(final OccProfile previewObj) {
		//intentional no-op
		return previewObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public void init(final OccProfile dataObj) {
		// A null profile skips loading entirely; the fields keep their previous contents but the
		// panel is disabled below.
		if (dataObj != null) {
			final MerlinData md = MerlinApp.getApp().getData();
			// The read lock is held across every read, so all fields come from one consistent
			// model state. try-with-resources releases it even if a getter throws.
			try (MerlinData.ReadLock lock = md.lockRead()) {
				d_name.setText(dataObj.get(OccProfile.PROP_NAME));
				d_desc.setText(dataObj.get(OccProfile.PROP_DESC));
				d_tags.setTypedValue(TagsUtil.tagsAsStrings(dataObj.get(OccProfile.PROP_TAGS)));
			
				final Point3f c3f = dataObj.get(OccProfile.PROP_COLOR);
				// Color's float constructor needs each stored component in the 0 to 1 range; alpha
				// is always fixed at opaque.
				d_colorBtn.setColor(new Color(c3f.x, c3f.y, c3f.z, 1.0f));

				d_model.setValue(PropValue.of(dataObj.get(OccProfile.PROP_OCCMODEL)));
			
				d_propsPnl.init(dataObj);
				d_behaviorPnl.init(dataObj);
				d_restrictionsPnl.init(dataObj);
				d_advancedPnl.init(dataObj);
				d_outputPnl.init(dataObj);
				d_doorChoicePnl.init(dataObj);
				d_animPnl.init(dataObj);
			}
		}
		// Clearing the flag after loading means values placed by init do not count as user edits.
		setEnabled(dataObj != null);
		setModified(false);
		repaint();
	}

	@Override
	public OccProfile commit(final OccProfile dataObj) {
		if (dataObj != null) {
			// The write runs as an AMerlinOp handed to UIHook. Undo.begin and Undo.end bracket it
			// so the whole edit becomes one undo step labelled "Edit Profile".
			final AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(final MerlinApp app, final MerlinData md) {
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						Undo.begin(Intl.intl("Edit Profile"));
						
						commitProfile(md, dataObj, true);
						
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			UIHook.run(this, "ProfilesPanel.commit", op, 0);
		}
		// Returns the same object it was given; the property writes happen inside the op.
		setModified(false);
		return dataObj;
	}
	
	/**
	 * The flag picks between two modes. true writes the live model object: it records an undo
	 * entry, resolves tags against md, and lets the tabs clear their modified flags. false
	 * previews onto a detached copy, where md may be null and tags are left untouched.
	 */
	private void commitProfile(final MerlinData md, final OccProfile profile, boolean commitToDataModel) {
		if (profile == null) {
			return;
		}
		
		if (commitToDataModel) {
			// The restore entry is recorded before any set call, so undo brings back the pre-edit
			// values.
			Undo.insertUndoEntry_restore(md, profile);
		}

		profile.set(OccProfile.PROP_DESC, d_desc.getText());
		
		final Color color = d_colorBtn.getColor();
		// Converts 0 to 255 channels to 0 to 1 floats; for example RGB (255, 128, 0) becomes (1.0,
		// about 0.502, 0.0). Alpha is dropped.
		final Point3f c3f = new Point3f(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue() / 255.0f);
		profile.set(OccProfile.PROP_COLOR, c3f);
		profile.set(OccProfile.PROP_OCCMODEL, d_model.getValue().get());

		if (commitToDataModel) {
			assert md != null;
			// getOrCreateTags works against md and may create Tag objects there, so it runs only
			// on real commits.
			profile.set(OccProfile.PROP_TAGS, TagsUtil.getOrCreateTags(d_tags.getValue(), md));
		}
		
		// Each tab writes its own properties. All of them receive the flag, and AdvancedPanel also
		// needs md for its filter.
		d_propsPnl.commit(profile, commitToDataModel);
		d_behaviorPnl.commit(profile, commitToDataModel);
		d_restrictionsPnl.commit(profile, commitToDataModel);
		d_advancedPnl.commit(md, profile, commitToDataModel);
		d_outputPnl.commit(profile, commitToDataModel);
		d_doorChoicePnl.commit(profile, commitToDataModel);
		d_animPnl.commit(profile, commitToDataModel);
	}
	
	/** Returns the list of properties that would be affected if the given original profile
	 * were modified to the currently specified profile. */
	public Collection<IDisplayProp> getChanges(final OccProfile origProf) {
		// Works on a clone so the original profile and the model stay untouched, and commitProfile
		// is called with no MerlinData.
		final OccProfile tempProf = origProf.clone();
		this.commitProfile(null, tempProf, false);
		
		final Collection<IDisplayProp> changes = new ArrayList<>();

		// Tags are compared as name sets here because commitProfile skips tags when it is not
		// committing to the model.
		final Set<String> strTagsNew = d_tags.getValue();
		final Set<String> strTagsOld = TagsUtil.tagsAsStrings(origProf.get(OccProfile.PROP_TAGS));
		if (!strTagsNew.equals(strTagsOld)) {
			changes.add(OccProfile.PROP_TAGS);
		}

		// Every property the clone supports in UNION mode is compared by value. For example, if
		// only the description text changed, the result holds just PROP_DESC.
		for (final TypedProp<?> o : tempProf.getSupportedProps(IMerlinObj.SupportMode.UNION)) {
			if (!Objects.equals(tempProf.get(o), origProf.get(o))) {
				// Properties that are not IDisplayProp are skipped when assertions are disabled.
				assert o instanceof IDisplayProp;
				if (o instanceof IDisplayProp) {
					changes.add((IDisplayProp)o);
				}
			}
		}
		return changes;
	}
	
	/** Confirms with the user whether they really want to restore all
	 * property values on the given page. */
	public static boolean checkReset(final Component comp, final String valType) {
		// The message is wrapped in HTML so the page name inserted through %s shows in bold.
		final int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(comp), String.format(
				"<html>" + Intl.intl("Are you sure you want to reset to the default <b>%s</b> values?") + "</html>", valType),
				Intl.intl("Confirm Reset"), JOptionPane.YES_NO_OPTION);
		// Only Yes returns true; No or closing the dialog returns false.
		return (option == JOptionPane.YES_OPTION);
	}

	/**
	 * Characteristics tab: priority level, maximum speed (with its advanced speed set) and
	 * occupant shape.
	 */
	private static class CharPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		private static final String TITLE = Intl.intl("Characteristics");
		
		private final IValEditor<OccProfile> d_speed;
		private final guiIntField d_priorityFld;
		private final JButton d_resetBtn;
		private final ShapeEditor.ShapePnl d_shapePnl;
		
		public CharPanel(final MerlinData md, final ILabelGenerator labels) {
			final WrappedComp<guiLabel> speedLbl = labels.lbl(OccProfile.PROP_MAXVEL);
			// The speed editor's value is a whole OccProfile carrying the speed properties, not a
			// bare curve.
			d_speed = newSpeedEditor();

			final WrappedComp<guiLabel> priorityLbl = labels.lbl(OccProfile.PROP_PRIORITY_LEVEL);
			// Accepted values are limited by the range IntVR.above(0, true).
			d_priorityFld = new guiIntField(IntVR.above(0, true));
			d_priorityFld.setColumns(6);

			d_shapePnl = new ShapeEditor.ShapePnl(md, labels, 15);
				
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			// Reset loads a fresh OccProfile's values into the fields but does not touch the model
			// until commit.
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				// init has just cleared the modified flag, so it is set again to make sure the
				// reset values get committed.
				setModified(true);
			});
				
			final GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(priorityLbl, d_priorityFld, 1, GridBagHelper.Fill.HORIZONTAL);
			gb.add(speedLbl);
			d_speed.add(gb);
		
			// The shape panel appends its own rows to the same GridBagHelper, so they line up with
			// the columns above.
			d_shapePnl.add(md, labels, gb, this);
		
			// The glue row absorbs extra height, which keeps the reset button at the bottom.
			gb.addRow(Box.createGlue(), new double[] {0, 1});
			gb.addRow(d_resetBtn, 0);
		}
		
		public void init(final OccProfile dataObj) {
			assert(dataObj != null);
			d_speed.setValue(getSpeedVal(dataObj));
			// getDominant reduces the stored urn to a single integer for the field.
			d_priorityFld.setValue(UrnUtil.getDominant(dataObj.get(OccProfile.PROP_PRIORITY_LEVEL)));
			
			d_shapePnl.load(dataObj.get(OccProfile.PROP_SHAPE));

			setModified(false);
			repaint();
		}
		
		/**
		 * Wraps one value as a single-entry urn for urn-typed properties such as
		 * PROP_PRIORITY_LEVEL.
		 */
		private static <T> IUrn<T> toUrn(final T value) {
			return new Urn<>(value);
		}
		
		public void commit(final OccProfile dataObj, final boolean commitToDataModel) {
			assert(dataObj != null);
			
			// Copies all ten speed properties from the editor's profile back into the target.
			saveSpeed(dataObj, d_speed.getValue());
			// Priority is stored as a one-value urn, so a multi-valued urn that was loaded through
			// getDominant is replaced by its dominant value.
			dataObj.set(OccProfile.PROP_PRIORITY_LEVEL, toUrn(d_priorityFld.getValue()));
			
			dataObj.set(OccProfile.PROP_SHAPE, d_shapePnl.save());

			// In preview mode the flag is left alone, so getChanges does not clear pending edits.
			if (commitToDataModel) {
				setModified(false);
			}
		}
		
		/**
		 * Builds a fresh profile carrying only the speed properties from the given one. The speed
		 * editor needs all of them to decide whether the Advanced entry applies.
		 */
		private OccProfile getSpeedVal(final OccProfile val) {
			final OccProfile adv = new OccProfile();
			copyAdvancedVals(val, adv);
			return adv;
		}
		
		private void saveSpeed(final OccProfile val, final OccProfile speed) {
			copyAdvancedVals(speed, val);
		}
		
		/**
		 * Raw TypedProp lets get and set move values across the list's mixed property types.
		 */
		private static void copyAdvancedVals(final OccProfile src, final OccProfile target) {
			for (final TypedProp prop : ADVANCED_SPEED_PROPS) {
				target.set(prop, src.get(prop));
			}
		}

		@Override
		public boolean validateData(final boolean showWarn, final boolean allowModify) {
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}
			return d_shapePnl.validateData(showWarn, allowModify);
		}
	}
	
	/** Wraps an ICurve editor as an OccProfile value editor. */
	private static class ProfileSpeedEditor extends AValEditor<OccProfile> {
		private static final long serialVersionUID = 1L;
		
		/**
		 * The wrapped curve editor supplies both the component shown and the PROP_MAXVEL value.
		 */
		private final IValEditor<? extends ICurve> d_curveEditor;

		public ProfileSpeedEditor(final IValEditor<? extends ICurve> curveEditor) {
			super(OccProfile.class);
			
			d_curveEditor = curveEditor;
			// Each curve edit triggers updateValue, so listeners on this profile editor see the
			// change.
			d_curveEditor.addValueListener(e -> updateValue());
			add(d_curveEditor.getComponent());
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
		public void add(final GridBagHelper gb) {
			// Adds only the curve component to the row, with horizontal weight 1.0.
			gb.add(d_curveEditor.getComponent(), 1.0);
		}

		/**
		 * The raw cast is needed because a wildcard-typed editor cannot accept an ICurve directly.
		 */
		@Override
		protected void loadValue(final OccProfile value) {
			((IValEditor)d_curveEditor).setValue(value.get(OccProfile.PROP_MAXVEL));
		}

		@Override
		protected OccProfile saveValue(final Mediator mediator) {
			// Only PROP_MAXVEL is set. The other speed properties keep whatever a new OccProfile
			// holds, and CharPanel.saveSpeed copies those back as well.
			final OccProfile result = new OccProfile();
			result.set(OccProfile.PROP_MAXVEL, d_curveEditor.getValue());
			return result;
		}
	}

	private static IValEditor<OccProfile> newSpeedEditor() {
		// A profile counts as advanced when any speed property other than PROP_MAXVEL differs from
		// its defVal; max speed alone never makes it advanced.
		final Predicate<OccProfile> isAdvanced = prof -> {
			return ADVANCED_SPEED_PROPS.stream().anyMatch(prop -> {
				return (prop != OccProfile.PROP_MAXVEL) && !Objects.equals(prof.get(prop), prop.defVal);
			});
		};
		
		// Each plain curve editor from VerboseCurveEditor is rewrapped so it reads and writes an
		// OccProfile.
		final Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> curveEntries = VerboseCurveEditor.getEntries(5, 15, false, UnitDoubleVR.above(0.0, SIUS.unit(5), true));
		final List<MultiValEditor.Entry<OccProfile, ? extends OccProfile>> speedEntries = new ArrayList<>();
		for (final MultiValEditor.Entry<ICurve, ? extends ICurve> entry : curveEntries) {
			final MultiValEditor.Entry<OccProfile, ? extends OccProfile> newEntry = new MultiValEditor.Entry<>(entry.key, entry.tooltip,
					new ProfileSpeedEditor(entry.editor), prof -> {
						// Null and advanced profiles are rejected by every curve entry. For
						// example, a profile with a non-default stair up speed fails here, so only
						// the Advanced entry's filter accepts it.
						if ((prof == null) || isAdvanced.test(prof)) {
							return false;
						}
						final ICurve curve = prof.get(OccProfile.PROP_MAXVEL);
						// Otherwise the entry applies only when the curve has the editor's type
						// and passes that entry's own filter.
						return (entry.editor.getType().isInstance(curve) && entry.filter.test(curve));
					}, entry.init, prof -> {
						// When switching to this entry, the curve converter is applied to the
						// current max speed, and the result is returned in a fresh profile holding
						// only that curve.
						final OccProfile result = new OccProfile();
						final ICurve newCurve = entry.converter.apply(prof.get(OccProfile.PROP_MAXVEL));
						result.set(OccProfile.PROP_MAXVEL, newCurve);
						return result;
					});
			speedEntries.add(newEntry);
		}
		// The popup edits in an AdvancedSpeedEditor, and its button text is the summary built by
		// AdvancedSpeedEditor.format.
		final PopupValEditor<OccProfile> advSpeedEditor = new PopupValEditor<>(PopupValEditor.Mode.BUTTON, OccProfile.class,
				Intl.intl("Advanced Speed Properties"),
				() -> new AdvancedSpeedEditor(), profile -> AdvancedSpeedEditor.format(profile));
		// The Advanced entry accepts any non-null profile. Choosing it opens the popup, and its
		// converter passes the profile through unchanged so every speed property survives.
		speedEntries.add(new MultiValEditor.Entry<>(Intl.intl("Advanced"),
				"<html>" + Intl.intl("Enter advanced speed properties, such as the speed-density profile<br>and ramp and stair speeds."),
						advSpeedEditor, o -> (o != null),
						() -> advSpeedEditor.editValue(), o -> o));

		return new MultiValEditor<>(OccProfile.class, speedEntries, false);
	}

	/**
	 * The speed properties moved between a profile and the speed editor. PROP_MAXVEL is included
	 * here, but the isAdvanced test ignores it.
	 */
	private static List<TypedProp<?>> ADVANCED_SPEED_PROPS = Arrays.asList(
			OccProfile.PROP_MAXVEL,
			OccProfile.PROP_FUNDAMENTAL,
			OccProfile.PROP_STAIR_SPEED_UP,
			OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
			OccProfile.PROP_STAIR_SPEED_DOWN,
			OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN,
			OccProfile.PROP_RAMP_SPEED_UP,
			OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
			OccProfile.PROP_RAMP_SPEED_DOWN,
			OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);
	
	/**
	 * The label is the property's desc plus a colon; the tooltip is set only when longDesc is
	 * non-null.
	 */
	private static guiLabel newLabel(final Function1dProp prop) {
		final guiLabel lbl = new guiLabel(prop.desc + ":");
		if (prop.longDesc != null) {
			lbl.setToolTipText(prop.longDesc);
		}
		return lbl;
	}

	/**
	 * Popup body with Level Terrain, Stairs and Ramps tabs. It loads and saves the speed
	 * properties as one OccProfile.
	 */
	private static class AdvancedSpeedEditor extends AValEditor<OccProfile> {
		private static final long serialVersionUID = 1L;

		private final VerboseCurveEditor d_levelSpeed = registerEd(new VerboseCurveEditor(5, false));
		private final IValEditor<IFunction1d> d_levelFundamental = registerEd(Function1dEditorFactory.nonNullable(OccProfile.PROP_FUNDAMENTAL.fprop, false, () -> null, Function1dEditorFactory.GENERAL_TYPES));
		private final SlopedSpeedEditor d_stairEditor;
		private final SlopedSpeedEditor d_rampEditor;

		public AdvancedSpeedEditor() {
			super(OccProfile.class);
			
			final guiPanel levelPnl = new guiPanel();
			// Level tab rows: the max speed curve, then the level speed-density function.
			GridBagHelper gb = new GridBagHelper(levelPnl, true);
			gb.add(Intl.intl("Speed:"));
			d_levelSpeed.add(gb);
			gb.nextRow();
			gb.add(newLabel(OccProfile.PROP_FUNDAMENTAL.fprop));
			d_levelFundamental.add(gb);
			gb.nextRow();
			gb.finalizeRows();
			
			// The stair and ramp editors get a supplier rather than a value, so they always read
			// the level fundamental currently in the editor.
			d_stairEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Stair"), () -> d_levelFundamental.getValue(),
					OccProfile.PROP_STAIR_SPEED_UP, OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
					OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN,
					OccProfile.SFPE_STAIR_FUNCTION));
			d_rampEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Ramp"), () -> d_levelFundamental.getValue(),
					OccProfile.PROP_RAMP_SPEED_UP, OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
					OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN,
					OccProfile.SFPE_RAMP_FUNCTION));

			final guiPanel stairsPnl = new guiPanel();
			gb = new GridBagHelper(stairsPnl, true);
			gb.addFilledRow(d_stairEditor);
			gb.finalizeRows();
			
			final guiPanel rampsPnl = new guiPanel();
			gb = new GridBagHelper(rampsPnl, true);
			gb.addFilledRow(d_rampEditor);
			gb.finalizeRows();
			
			final JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(Intl.intl("Level Terrain"), levelPnl);
			tabs.addTab(Intl.intl("Stairs"), stairsPnl);
			tabs.addTab(Intl.intl("Ramps"), rampsPnl);
			
			final JButton resetButton = new JButton(Intl.intl("Reset to Defaults..."));
			resetButton.setToolTipText(Intl.intl("Resets the advanced speed properties."));
			// Reset replaces this editor's value with a fresh OccProfile after the user confirms;
			// the profile itself changes only on commit.
			resetButton.addActionListener(e -> {
				if (!checkReset(this, Intl.intl("Speed"))) {
					return;
				}
				setValue(new OccProfile());
			});

			gb = new GridBagHelper(this);
			gb.addFilledRow(tabs);
			gb.addFilledRow("<html>" + Intl.intl("NOTE: When simulating in SFPE mode, all advanced speed properties are ignored except for <i>Speed</i>."));
			gb.addRow(resetButton, 0);
			gb.finalizeRows();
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
		protected void updateValue() {
			super.updateValue();
		}

		@Override
		public void add(final GridBagHelper gb) {
			gb.add(this, 1.0);
		}

		@Override
		protected void loadValue(final OccProfile value) {
			// Loads the four speed-related groups; properties outside that set are ignored.
			d_levelSpeed.setValue(value.get(OccProfile.PROP_MAXVEL));
			d_levelFundamental.setValue(value.get(OccProfile.PROP_FUNDAMENTAL));
			d_stairEditor.load(value);
			d_rampEditor.load(value);
		}
		
		@Override
		protected OccProfile saveValue(final Mediator mediator) {
			// Builds a fresh profile containing only the level, stair and ramp speed properties
			// edited here.
			final OccProfile adv = new OccProfile();
			adv.set(OccProfile.PROP_MAXVEL, d_levelSpeed.getValue());
			adv.set(OccProfile.PROP_FUNDAMENTAL, d_levelFundamental.getValue());
			d_stairEditor.save(adv);
			d_rampEditor.save(adv);
			return adv;
		}
		
		/**
		 * Starts with the max speed and appends a note for each group that has a non-default
		 * value. For example, a non-default stair up speed alone gives "Speed=<curve>; Custom
		 * stair speed".
		 */
		public static String format(final OccProfile adv) {
			final StringBuilder text = new StringBuilder();
			text.append(String.format(Intl.intl("Speed=%s"), guiCurveUtil.format(adv.get(OccProfile.PROP_MAXVEL))));
			
			if (isCustom(adv, OccProfile.PROP_FUNDAMENTAL)) {
				text.append("; ");
				text.append(Intl.intl("Custom speed-density profile"));
			}

			if (isCustom(adv, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
					OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_SPEED_UP)) {
				text.append("; ");
				text.append(Intl.intl("Custom stair speed"));
			}

			if (isCustom(adv, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
					OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_SPEED_UP)) {
				text.append("; ");
				text.append(Intl.intl("Custom ramp speed"));
			}
			
			return text.toString();
		}
		
		/** Returns true if any of the given properties have a non-default
		 * value for the given profile. */
		private static boolean isCustom(final OccProfile profile, final TypedProp<?> ...props) {
			// Returns at the first property that differs from its default; an empty list gives
			// false.
			for (final TypedProp<?> prop : props) {
				if (!Objects.equals(profile.get(prop), prop.defVal)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Edits one sloped surface type: an up speed function, an up speed-density function, and the
	 * matching down pair. Each is tied to a profile property given to the constructor.
	 */
	private static class SlopedSpeedEditor extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		private final ProfileProps.ProfileFunction1dProp d_upSpeedProp;
		private final ProfileProps.ProfileFunctionProp d_upFundProp;
		private final ProfileProps.ProfileFunction1dProp d_downSpeedProp;
		private final ProfileProps.ProfileFunctionProp d_downFundProp;
		
		private final IValEditor<IFunction1d> d_upEditor;
		private final IValEditor<OccProfile.IProfileFunction> d_upFundEditor;
		private final IValEditor<IFunction1d> d_downEditor;
		private final IValEditor<OccProfile.IProfileFunction> d_downFundEditor;
		
		public SlopedSpeedEditor(final String compDesc, final Supplier<IFunction1d> levelFund, final ProfileProps.ProfileFunction1dProp upSpeedProp, final ProfileProps.ProfileFunctionProp upFundProp,
				final ProfileProps.ProfileFunction1dProp downSpeedProp, final ProfileProps.ProfileFunctionProp downFundProp, final IFunction1d sfpeFunc) {
			d_upSpeedProp = upSpeedProp;
			d_upFundProp = upFundProp;
			d_downSpeedProp = downSpeedProp;
			d_downFundProp = downFundProp;
			
			// The speed functions come from the general Function1dEditorFactory types. The
			// fundamental editors are built by OccProfile and are given the level fundamental
			// supplier.
			d_upEditor = registerEd(Function1dEditorFactory.nonNullable(d_upSpeedProp.fprop, false, () -> null, Function1dEditorFactory.GENERAL_TYPES));
			d_upFundEditor = registerEd(OccProfile.newSlopedFundEditor(d_upFundProp, levelFund));
			d_downEditor = registerEd(Function1dEditorFactory.nonNullable(d_downSpeedProp.fprop, false, () -> null, Function1dEditorFactory.GENERAL_TYPES));
			d_downFundEditor = registerEd(OccProfile.newSlopedFundEditor(d_downFundProp, levelFund));
			
			final guiLabel fracUp = newLabel(d_upSpeedProp.fprop);
			final guiLabel densUp = newLabel(d_upFundProp.fprop);
			final guiLabel fracDown = newLabel(d_downSpeedProp.fprop);
			final guiLabel densDown = newLabel(d_downFundProp.fprop);
			
			// Four label and editor rows, in the order up speed, up density, down speed, down
			// density.
			final GridBagHelper gb = new GridBagHelper(this);
			gb.add(fracUp);
			d_upEditor.add(gb);
			gb.nextRow();
			gb.add(densUp);
			d_upFundEditor.add(gb);
			gb.nextRow();
			gb.add(fracDown);
			d_downEditor.add(gb);
			gb.nextRow();
			gb.add(densDown);
			d_downFundEditor.add(gb);
			gb.nextRow();
			gb.finalizeRows();
		}
		
		/**
		 * Re-fires each inner editor's change as a "value" property change on this panel, so
		 * listeners on the panel see edits made inside it.
		 */
		private <T extends IValEditor<?>> T registerEd(final T editor) {
			editor.addValueListener(e -> firePropertyChange("value", e.getOldValue(), e.getNewValue()));
			return editor;
		}
		
		/**
		 * Reads its four properties from the profile; any other properties are left alone.
		 */
		public void load(final OccProfile profile) {
			d_upEditor.setValue(profile.get(d_upSpeedProp));
			d_upFundEditor.setValue(profile.get(d_upFundProp));
			d_downEditor.setValue(profile.get(d_downSpeedProp));
			d_downFundEditor.setValue(profile.get(d_downFundProp));
		}

		/**
		 * Writes the four properties into the given profile, overwriting what it held.
		 */
		public void save(final OccProfile profile) {
			profile.set(d_upSpeedProp, d_upEditor.getValue());
			profile.set(d_upFundProp, d_upFundEditor.getValue());
			profile.set(d_downSpeedProp, d_downEditor.getValue());
			profile.set(d_downFundProp, d_downFundEditor.getValue());
		}
	}
		
	/** Wraps functionality to edit all the restriction properties. */
	public static class RestrictionsPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		public static final String TITLE = Intl.intl("Restrictions");

		/**
		 * Owns the restriction widgets and produces the PROP_RESTRICTED_COMPONENTS value.
		 */
		private final CompRestrictionsPanel d_restrictionsPnl;
		private final JButton d_resetBtn;

		public RestrictionsPanel(final MerlinData md, final ILabelGenerator labels) {
			d_restrictionsPnl = new CompRestrictionsPanel(md, labels);
			
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				// Reset loads a default profile's restrictions, then marks the tab modified so
				// they are committed.
				init(new OccProfile());
				setModified(true);
			});
			
			setLayout(new MigLayout("insets 0, gap 6"));
			// The inner panel lays out its own rows; the reset button then starts a new row that
			// spans all columns.
			d_restrictionsPnl.addToLayout(this);
			add(d_resetBtn, "newline push, span");
		}
		
		public void init(final OccProfile dataObj) {
			d_restrictionsPnl.init(dataObj);
			repaint();
		}
		
		public void commit(final OccProfile dataObj, final boolean commitToDataModel) {
			assert(dataObj != null);
			// The value written is whatever the inner panel's commit returns.
			dataObj.set(OccProfile.PROP_RESTRICTED_COMPONENTS, d_restrictionsPnl.commit());
			if (commitToDataModel) {
				setModified(false);
			}
		}
	}
	
	/** Wraps functionality to edit movement-related properties. */
	private static class MovementPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		private static final String TITLE = Intl.intl("Movement");

		private final JButton d_resetBtn;
		private final WrappedComp<guiMultiStateCheckBox> d_assisted;
		private final WrappedComp<guiMultiStateCheckBox> d_requiresAssistance;
		private final WrappedComp<guiMultiStateCheckBox> d_ignoreOnewayDoors;
		private final guiComboBox<EscalatorPreference> d_escalatorPreference;
		private final IValEditor<ICurve> d_orient;
		private final IValEditor<ICurve> d_attractorSuscSeek;
		private final IValEditor<ICurve> d_attractorSuscWait;
		private final AttractorsFilterEditorComponents d_attrRestrictions;

		public MovementPanel(final MerlinData md, final ILabelGenerator labels) {
			final WrappedComp<guiLabel> orientLbl = labels.lbl(OccProfile.PROP_INIT_ORIENT);
			d_orient = OccProfile.PROP_INIT_ORIENT.newValueEditor(md, false).get();
			
			d_assisted = labels.checkbox(OccProfile.PROP_ASSIST);
			d_requiresAssistance = labels.checkbox(OccProfile.PROP_REQUIRES_ASSISTANCE);
			// The checkbox is bound to PROP_OBEY_ONEWAY_DOORS but shows its inverse, meaning
			// "ignore".
			d_ignoreOnewayDoors = labels.checkbox(OccProfile.PROP_OBEY_ONEWAY_DOORS);
			
			final WrappedComp<guiLabel> escalatorPrefLabel = labels.lbl(OccProfile.PROP_ESCALATOR_PREF);
			// Each combo item is labelled with its EscalatorPreference name.
			d_escalatorPreference = guiUtil.newCombo(val -> new Pair<>(val.name, null), EscalatorPreference.values());
			escalatorPrefLabel.setToolTipText(OccProfile.PROP_ESCALATOR_PREF.getDisplayDesc());

			d_attractorSuscSeek = OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.newValueEditor(md, false).get();
			d_attractorSuscWait = OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.newValueEditor(md, false).get();
			
			// The trigger filter editor builds its labels through PROP_ATTRACTOR_RESTRICTIONS,
			// using the text it supplies.
			d_attrRestrictions = new AttractorsFilterEditorComponents(md, Intl.intl("Triggers"), labelStr -> labels.lbl(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, labelStr, ""));

			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				setModified(true);
			});

			final GridBagHelper gb = new GridBagHelper(this);
			// The assisted row is shown only when isFP is true, but init and commit still handle
			// the checkbox.
			if (MerlinApp.isFP()) {
				gb.addRow(d_assisted, 1.0, 0);
			}
			gb.addRow(orientLbl, d_orient, 1.0, 0);
			gb.addRow(d_requiresAssistance, 0);
			gb.addRow(d_ignoreOnewayDoors, 0);
			gb.addRow(escalatorPrefLabel, d_escalatorPreference, 0);
			gb.addRow(labels.lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK), d_attractorSuscSeek, 0);
			gb.addRow(labels.lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE), d_attractorSuscWait, 0);
			d_attrRestrictions.addToLayout(gb);
			gb.addRow(Box.createGlue(), new double[] {0, 1});
			gb.addRow(d_resetBtn, 0);
		}
		
		@Override
		public boolean validateData(final boolean showWarn, final boolean allowModify) {
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}
			
			// Rejects the page when the attractor filter fails its own checks.
			if (!d_attrRestrictions.validateData(this, showWarn, allowModify)) {
				return false;
			}
			
			return true;
		}

		
		public void init(final OccProfile dataObj) {
			assert(dataObj != null);
			d_orient.setValue(dataObj.get(OccProfile.PROP_INIT_ORIENT));
			d_assisted.comp.setSelected(UrnUtil.getDominant(dataObj.get(OccProfile.PROP_ASSIST)));
			d_requiresAssistance.comp.setSelected(UrnUtil.getDominant(dataObj.get(OccProfile.PROP_REQUIRES_ASSISTANCE)));
			// Inverted on load. For example, obey = true leaves the "ignore" box unchecked.
			d_ignoreOnewayDoors.comp.setSelected(!UrnUtil.getDominant(dataObj.get(OccProfile.PROP_OBEY_ONEWAY_DOORS)));
			d_escalatorPreference.setSelectedItem(UrnUtil.getDominant(dataObj.get(OccProfile.PROP_ESCALATOR_PREF)));
			d_attractorSuscSeek.setValue(dataObj.get(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK));
			d_attractorSuscWait.setValue(dataObj.get(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE));
			d_attrRestrictions.setValue(dataObj.get(OccProfile.PROP_ATTRACTOR_RESTRICTIONS));
			setModified(false);
			repaint();
		}
		
		public void commit(final OccProfile dataObj, final boolean commitToDataModel) {
			assert(dataObj != null);
			dataObj.set(OccProfile.PROP_ASSIST, toUrn(d_assisted.comp.isSelected()));
			dataObj.set(OccProfile.PROP_REQUIRES_ASSISTANCE, toUrn(d_requiresAssistance.comp.isSelected()));
			// Inverted on save, so an unchecked box stores obey = true.
			dataObj.set(OccProfile.PROP_OBEY_ONEWAY_DOORS, toUrn(!d_ignoreOnewayDoors.comp.isSelected()));
			// The cast is needed because the combo returns Object; the selected value is stored as
			// a one-value urn.
			dataObj.set(OccProfile.PROP_ESCALATOR_PREF, toUrn((EscalatorPreference) d_escalatorPreference.getSelectedItem()));
			dataObj.set(OccProfile.PROP_INIT_ORIENT, d_orient.getValue());
			dataObj.set(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, d_attractorSuscSeek.getValue());
			dataObj.set(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, d_attractorSuscWait.getValue());
			dataObj.set(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, d_attrRestrictions.getValue());
			if (commitToDataModel) {
				setModified(false);
			}
		}
	}
	
	/**
	 * Wraps one value as a single-entry urn for the urn-typed boolean and enum properties.
	 */
	private static <T> IUrn<T> toUrn(final T value) {
		return new Urn<>(value);
	}
	
	/**
	 * Output tab holding one checkbox for PROP_PRINT_EXTRA_OUTPUT.
	 */
	private static class OutputPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		private static final String TITLE = Intl.intl("Output");

		private final WrappedComp<guiMultiStateCheckBox> d_extraOutput;

		public OutputPanel(final MerlinData md, final ILabelGenerator labels) {
			d_extraOutput = labels.checkbox(OccProfile.PROP_PRINT_EXTRA_OUTPUT);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_extraOutput, 0);
			gb.finalizeRows();
		}

		public void init(final OccProfile dataObj) {
			assert(dataObj != null);
			d_extraOutput.comp.setSelected(UrnUtil.getDominant(dataObj.get(OccProfile.PROP_PRINT_EXTRA_OUTPUT)));
			setModified(false);
			repaint();
		}
		
		public OccProfile commit(final OccProfile dataObj, final boolean commitToDataModel) {
			assert(dataObj != null);
			dataObj.set(OccProfile.PROP_PRINT_EXTRA_OUTPUT, toUrn(d_extraOutput.comp.isSelected()));
			if (commitToDataModel) {
				setModified(false);
			}
			return dataObj;
		}
		
		@Override
		public boolean validateData(final boolean showWarn, final boolean allowModify) {
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}
			
			// The warning appears only when the checkbox was changed, is now selected, and
			// warnings are requested. A box that was already on, or a silent check, passes
			// straight through.
			if (d_extraOutput.isModified() && d_extraOutput.comp.isSelected() && showWarn) {
				final String msg = Intl.intl("WARNING: Enabling detailed output for many occupants may use significant computing\nresources and/or disk space during simulation. Are you sure you want to enable\nthis feature?");
				final int opt = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), msg, Intl.intl("Detailed Output"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// Declining the dialog fails validation, which stops the edit from being accepted.
				if (opt != JOptionPane.YES_OPTION) {
					return false;
				}
			}
			
			return true;
		}
	}

	/**
	 * Door Choice tab: cost factor curves and two further preferences, each edited by its
	 * property's own value editor.
	 */
	private static class DoorChoicePanel extends guiPanel {
		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Door Choice");
		
		private final IValEditor<ICurve> d_localTime;
		private final IValEditor<ICurve> d_queueTime;
		private final IValEditor<ICurve> d_tailTime;
		private final IValEditor<ICurve> d_elevatorWaitTimeMin;
		private final IValEditor<ICurve> d_elevatorWaitTimeMax;

		private final IValEditor<ICurve> d_currDoorPref;
		private final IValEditor<ICurve> d_doubleDist;

		private final JButton d_resetBtn;

		public DoorChoicePanel(final MerlinData md, final ILabelGenerator labels) {
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				setModified(true);
			});

			final WrappedComp<guiLabel> localTimeLbl = labels.lbl(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR);
			d_localTime = OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR.newValueEditor(md, false).get();
			
			final WrappedComp<guiLabel> queueLbl = labels.lbl(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR);
			d_queueTime = OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR.newValueEditor(md, false).get();
			
			final WrappedComp<guiLabel> tailLbl = labels.lbl(OccProfile.PROP_TAIL_TIME_FACTOR);
			d_tailTime = OccProfile.PROP_TAIL_TIME_FACTOR.newValueEditor(md, false).get();
			
			final WrappedComp<guiLabel> elevatorWaitTimeMinLbl = labels.lbl(OccProfile.PROP_ELEVATOR_WAIT_TIME);
			d_elevatorWaitTimeMin = OccProfile.PROP_ELEVATOR_WAIT_TIME.newValueEditor(md, false).get();

			final WrappedComp<guiLabel> elevatorWaitTimeMaxLbl = labels.lbl(OccProfile.PROP_ELEVATOR_WAIT_TIME_MAX);
			d_elevatorWaitTimeMax = OccProfile.PROP_ELEVATOR_WAIT_TIME_MAX.newValueEditor(md, false).get();

			final WrappedComp<guiLabel> currDoorPrefLbl = labels.lbl(OccProfile.PROP_CURR_DOOR_PREF);
			d_currDoorPref = OccProfile.PROP_CURR_DOOR_PREF.newValueEditor(md, false).get();
			
			final WrappedComp<guiLabel> doubleLbl = labels.lbl(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY);
			d_doubleDist = OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY.newValueEditor(md, false).get();

			final GridBagHelper gb = new GridBagHelper(this);
			// Rows are grouped under titled separators and indented beneath them.
			gb.addFilledRow(new TitleSeparator(Intl.intl("Cost Factors")));
			gb.indent();
			gb.addRow(localTimeLbl, d_localTime, 1.0, 0);
			gb.addRow(queueLbl, d_queueTime, 1.0, 0);
			gb.addRow(tailLbl, d_tailTime, 1.0, 0);
			gb.addRow(elevatorWaitTimeMinLbl, d_elevatorWaitTimeMin, 1.0, 0);
			gb.addRow(elevatorWaitTimeMaxLbl, d_elevatorWaitTimeMax, 1.0, 0);
			gb.unindent();
			gb.addFilledRow(new TitleSeparator(Intl.intl("Advanced")));
			gb.indent();
			gb.addRow(currDoorPrefLbl, d_currDoorPref, 1.0, 0);
			gb.addRow(doubleLbl, d_doubleDist, 1.0, 0);
			// The glue sits before the reset button so it absorbs extra height and keeps the
			// button at the bottom.
			gb.addRow(Box.createGlue(), new double[] {0, 1});
			gb.unindent();
			gb.addRow(d_resetBtn, 0);
		}
		
		public void init(final OccProfile dataObj) {
			assert(dataObj != null);
			d_localTime.setValue(dataObj.get(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR));
			d_queueTime.setValue(dataObj.get(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR));
			d_tailTime.setValue(dataObj.get(OccProfile.PROP_TAIL_TIME_FACTOR));

			d_elevatorWaitTimeMin.setValue(dataObj.get(OccProfile.PROP_ELEVATOR_WAIT_TIME));
			d_elevatorWaitTimeMax.setValue(dataObj.get(OccProfile.PROP_ELEVATOR_WAIT_TIME_MAX));

			d_currDoorPref.setValue(dataObj.get(OccProfile.PROP_CURR_DOOR_PREF));
			d_doubleDist.setValue(dataObj.get(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY));

			setModified(false);
			repaint();
		}
		
		public OccProfile commit(final OccProfile dataObj, final boolean commitToDataModel) {
			assert(dataObj != null);
			dataObj.set(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, d_localTime.getValue());
			dataObj.set(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, d_queueTime.getValue());
			dataObj.set(OccProfile.PROP_TAIL_TIME_FACTOR, d_tailTime.getValue());
			
			dataObj.set(OccProfile.PROP_ELEVATOR_WAIT_TIME, d_elevatorWaitTimeMin.getValue());
			dataObj.set(OccProfile.PROP_ELEVATOR_WAIT_TIME_MAX, d_elevatorWaitTimeMax.getValue());
				
			dataObj.set(OccProfile.PROP_CURR_DOOR_PREF, d_currDoorPref.getValue());
			dataObj.set(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, d_doubleDist.getValue());
			
			if (commitToDataModel) {
				setModified(false);
			}
			return dataObj;
		}
	}

	private static class AnimationPanel extends guiPanel {
		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Animation");
		
		/**
		 * Filled by addProp in the constructor; init and commit walk it in insertion order.
		 */
		private final List<EditorInfo<?>> d_editors = new ArrayList<>();
		
		private final JButton d_resetBtn;

		public AnimationPanel(final MerlinData md, final ILabelGenerator overrideCallback) {
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				setModified(true);
			});

			final GridBagHelper gb = new GridBagHelper(this);
			// Each call adds a label row and registers the editor in d_editors. The
			// ILabelGenerator arrives here named overrideCallback.
			addProp(md, this, gb, d_editors::add, OccProfile.PROP_ANIMS_IDLE, overrideCallback);
			addProp(md, this, gb, d_editors::add, OccProfile.PROP_ANIMS_MOVING, overrideCallback);
			GridBagUtil.addHorizontalGlue(this);

			gb.addRow(Box.createGlue(), new double[] {0, 1});
			gb.addRow(d_resetBtn, 0);
		}
		
		public void init(final OccProfile dataObj) {
			assert(dataObj != null);
			
			// Each EditorInfo copies its own property into its editor.
			d_editors.forEach(ei -> ei.init(dataObj));
			setModified(false);
			repaint();
		}
		
		public OccProfile commit(final OccProfile dataObj, final boolean commitToDataModel) {
			assert(dataObj != null);
			// Each EditorInfo writes its editor's current value back into the profile.
			d_editors.forEach(ed -> ed.commit(dataObj));
			if (commitToDataModel) {
				setModified(false);
			}
			return dataObj;
		}
	}
	
	/**
	 * Pairs a profile property with its editor so the panel can load and save them generically.
	 */
	private static class EditorInfo<T> {
		public final IProfileProp<?, T> prop;
		public final IValEditor<T> editor;
		
		public EditorInfo(final IProfileProp<?, T> prop, final IValEditor<T> editor) {
			this.prop = prop;
			this.editor = editor;
		}
		
		public void init(final OccProfile dataObj) {
			// asProp gives the TypedProp used to read and write the profile.
			editor.setValue(dataObj.get(prop.asProp()));
		}
		
		public void commit(final OccProfile dataObj) {
			dataObj.set(prop.asProp(), editor.getValue());
		}
	}
	
	/**
	 * Builds the property's own value editor, wires it to mark the panel modified, adds a label
	 * row, and hands the new pair to the given consumer before returning it.
	 */
	private static <T> EditorInfo<T> addProp(final MerlinData md, final guiPanel panel, final GridBagHelper gb, final Consumer<? super EditorInfo<T>> editors, final IProfileProp<?, T> prop, final ILabelGenerator labels) {
		final WrappedComp<guiLabel> lbl = labels.lbl(prop);
		
		final IValEditor<T> editor = prop.newValueEditor(md, false).get();
		// Any edit marks the owning panel modified, not just this row.
		editor.addValueListener(e -> panel.setModified(true));
		
		gb.addRow(lbl, editor.getComponent(), 1.0);
		
		final EditorInfo<T> edInfo = new EditorInfo<>(prop, editor);
		editors.accept(edInfo);
		return edInfo;
	}
	
	/**
	 * Two sloped surface kinds, each with a localized description.
	 */
	public static enum CorridorType {
		STAIR(Intl.intl("Stair")),
		RAMP(Intl.intl("Ramp"));
		
		public final String desc;
		
		CorridorType(final String desc) {
			this.desc = desc;
		}
	}

	/**
	 * Advanced tab covering acceleration, persistence, collisions, slow factor, boundary layer,
	 * spacing, social distance and speed in smoke.
	 */
	private static class AdvancedPanel extends guiPanel {
		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Advanced");
		
		private final IValEditor<ICurve> d_persist;
		private final IValEditor<ICurve> d_collResponseTime;
		private final IValEditor<ICurve> d_slowFactor;
		private final IValEditor<ICurve> d_accelTime;
		private final IValEditor<ICurve> d_boundaryLayer;
		private final PersonalDistanceEditor d_spacingPnl;
		private final IValEditor<ICurve> d_socialDist;
		private final IValEditor<ObjsFilter<Tag>> d_socialDistFilter;
		private final SpeedInSmokeEditor d_velSmokePnl;
		private final JButton d_resetBtn;

		public AdvancedPanel(final MerlinData md, final ILabelGenerator labels) {
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				setModified(true);
			});
			
			final WrappedComp<guiLabel> accelLbl = labels.lbl(OccProfile.PROP_ACCEL_TIME);
			d_accelTime = OccProfile.PROP_ACCEL_TIME.newValueEditor(md, false).get();

			final WrappedComp<guiLabel> persistLbl = labels.lbl(OccProfile.PROP_PERSIST_TIME);
			d_persist = OccProfile.PROP_PERSIST_TIME.newValueEditor(md, false).get();
			
			final WrappedComp<guiLabel> collResponseTimeLbl = labels.lbl(OccProfile.PROP_COLLISION_RESPONSE_TIME);
			d_collResponseTime = OccProfile.PROP_COLLISION_RESPONSE_TIME.newValueEditor(md, false).get();

			final WrappedComp<guiLabel> slowFactorLbl = labels.lbl(OccProfile.PROP_SLOW_FACTOR);
			d_slowFactor = OccProfile.PROP_SLOW_FACTOR.newValueEditor(md, false).get();
			
			final WrappedComp<guiLabel> blayerLbl = labels.lbl(OccProfile.PROP_BOUNDARY_LAYER);
			d_boundaryLayer = OccProfile.PROP_BOUNDARY_LAYER.newValueEditor(md, false).get();
			
			final WrappedComp<guiLabel> spacingLbl = labels.lbl(OccProfile.PROP_SPACING);
			// Spacing and speed in smoke use dedicated editors built from getComm(), not a
			// property's newValueEditor.
			d_spacingPnl = new PersonalDistanceEditor(getComm());
			
			final WrappedComp<guiLabel> socialDistLbl = labels.lbl(OccProfile.PROP_SOCIAL_DIST);
			d_socialDist = OccProfile.PROP_SOCIAL_DIST.newValueEditor(md, false).get();

			final WrappedComp<guiLabel> socialDistFilterLbl = labels.lbl(OccProfile.PROP_SOCIAL_DIST_FILTER);
			d_socialDistFilter = OccProfile.PROP_SOCIAL_DIST_FILTER.newValueEditor(md, false).get();

			final WrappedComp<guiLabel> speedVisFuncLbl = labels.lbl(OccProfile.PROP_SPEED_IN_SMOKE);
			d_velSmokePnl = new SpeedInSmokeEditor(getComm());
			
			final GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(accelLbl, d_accelTime, 1.0, 0);
			gb.addRow(persistLbl, d_persist, 1.0, 0);
			gb.addRow(collResponseTimeLbl, d_collResponseTime, 1.0, 0);
			gb.addRow(slowFactorLbl, d_slowFactor, 1.0, 0);
			gb.addRow(blayerLbl, d_boundaryLayer, 1.0, 0);
			gb.addRow(socialDistFilterLbl, d_socialDistFilter, 1.0, 0);
			gb.addRow(socialDistLbl, d_socialDist, 1.0, 0);
			gb.addRow(spacingLbl, d_spacingPnl, 1.0, 0);
			gb.addRow(speedVisFuncLbl, d_velSmokePnl, 1.0, 0);
			gb.addRow(Box.createGlue(), new double[] {0, 1});
			gb.addRow(d_resetBtn, 0);
		}
		
		public void init(final OccProfile dataObj) {
			assert(dataObj != null);
			d_accelTime.setValue(dataObj.get(OccProfile.PROP_ACCEL_TIME));
			d_collResponseTime.setValue(dataObj.get(OccProfile.PROP_COLLISION_RESPONSE_TIME));
			d_persist.setValue(dataObj.get(OccProfile.PROP_PERSIST_TIME));
			d_slowFactor.setValue(dataObj.get(OccProfile.PROP_SLOW_FACTOR));
			d_boundaryLayer.setValue(dataObj.get(OccProfile.PROP_BOUNDARY_LAYER));
			d_spacingPnl.setValue(dataObj.get(OccProfile.PROP_SPACING));
			d_socialDist.setValue(dataObj.get(OccProfile.PROP_SOCIAL_DIST));
			d_socialDistFilter.setValue(dataObj.get(OccProfile.PROP_SOCIAL_DIST_FILTER));
			d_velSmokePnl.setValue(dataObj.get(OccProfile.PROP_SPEED_IN_SMOKE));
			setModified(false);
			repaint();
		}

		public OccProfile commit(final MerlinData md, final OccProfile dataObj, final boolean commitToDataModel) {
			assert(dataObj != null);
			dataObj.set(OccProfile.PROP_ACCEL_TIME, d_accelTime.getValue());
			dataObj.set(OccProfile.PROP_COLLISION_RESPONSE_TIME, d_collResponseTime.getValue());
			dataObj.set(OccProfile.PROP_PERSIST_TIME, d_persist.getValue());
			dataObj.set(OccProfile.PROP_SLOW_FACTOR, d_slowFactor.getValue());
			dataObj.set(OccProfile.PROP_BOUNDARY_LAYER, d_boundaryLayer.getValue());
			dataObj.set(OccProfile.PROP_SPACING, d_spacingPnl.getValue());
			dataObj.set(OccProfile.PROP_SOCIAL_DIST, d_socialDist.getValue());
			// The social distance filter is written only on real commits, because its commit needs
			// the MerlinData, and getChanges passes null here.
			if (commitToDataModel) {
				dataObj.set(OccProfile.PROP_SOCIAL_DIST_FILTER, d_socialDistFilter.commit(md));
			}
			dataObj.set(OccProfile.PROP_SPEED_IN_SMOKE, d_velSmokePnl.getValue());
			if (commitToDataModel) {
				setModified(false);
			}
			return dataObj;
		}
	}
}
