package merlin.mv.gui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.EnableAction;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.APropEditPanel;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinUDF;
import merlin.gui.ScenarioSetupEditor;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * Property editor for the current selection. It rebuilds its panels when the selection, the
 * children or the selected objects' supported properties change.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	private MerlinData d_md;

	private List<EditorPanel> d_activePanels;
	
	/**
	 * Color property which can be turned on/off
	 *
	 */
	private static class ColorDefProp extends CompElementActions.MappedProp<IMerlinObj, Boolean, Color> {

		public ColorDefProp() {
			// Maps COLOR to an on/off state. Any non-null color counts as on. Turning it on sets
			// white and turning it off sets null.
			super(new CompElementActions.DefProp<>(MerlinData.COLOR),
				  (obj,color) -> color != null,
				  (obj,enabled) -> ((enabled != null && enabled)) ? Color.WHITE : null
			);
		}
	}
	
	/**
	 * Connection which routes a set of input properties to the appropriate UI controls
	 */
	public static interface IPropConnection extends IEventObserver {
		/**
		 * Bind the set of objects together. The objects are all implicitly
		 * related to each other by the panel. The objects will be display
		 * by the panel and their properties can be modified by the panel.
		 * @param objs
		 */
		void bind(Collection<? extends IMerlinObj> objs);
		
		/**
		 * Remove all bound objects
		 */
		void release();
		
		/**
		 * Commit the UI property value to the objects
		 */
		void commit();
	}

	/**
	 * Display and control for object visibility
	 *
	 */
	private static class VisPropConnection extends BoolPropConnection {
		public VisPropConnection(guiMultiStateCheckBox control) {
			super(
				new CompElementActions.DefProp<>(MerlinData.VISIBILITY) {
					@Override
					public void set(MerlinData md, Collection<? extends IMerlinObj> objs, Boolean newVal) {
						// newVal is unboxed, so it must not be null. Exactly one of the two lists
						// gets the objects.
						Collection<?> toShow = Collections.emptyList();
						Collection<?> toHide = Collections.emptyList();
						if(newVal)
							toShow = objs;
						else
							toHide = objs;
						
						Visibility.setVisibility(MerlinApp.getApp().getData(), toShow, toHide, true);
					}
					
				},
				control
			);
		}

	}

	/**
	 * Adds a button row for the movement group shared by the selected objects.
	 */
	private static void addMovementGroupProp(Set<TypedProp<?>> propTypes, PropBuilder builder, MerlinSelectionModel sel, Set<IMerlinObj> objs) {
		// No movement group row when the selection is only occupant groups. No row either when the
		// value is empty or null.
		if(propTypes.contains(EgressAgent.MOVEMENT_GROUP) && !sel.isExclusive(OccGroupObj.class)) {
			PropValue<OccGroupObj> val = CompositePropertyUtil.getValue(EgressAgent.MOVEMENT_GROUP, objs);
			if(val.isEmptyOrNull()) {
				return;
			}
			
			GridBagHelper propgb = builder.prepareNewRowGroup(2);
			HTMLBtn grpBtn = new HTMLBtn("");
			builder.addConnection(new SelectNamedPropConnection(EgressAgent.MOVEMENT_GROUP, grpBtn));
	        
			propgb.addRow(new Object[] { 
									guiUtil.lbl(Intl.intl("Movement Group:"),
												Intl.intl("The movement group to which this occupant belongs.")),
									0					});
			propgb.addRow(new Object[] { grpBtn, 0, 1.0	});
		}
	}

	private static void addTagsProp(Set<TypedProp<?>> sharedProps, Set<TypedProp<?>> unionProps, PropBuilder builder, MerlinSelectionModel sel, Set<IMerlinObj> objs) {
		EgressAgent.AgentOccProp<Set<Tag>, Set<Tag>, ProfileProps.UnaryProp<Set<Tag>>> agentTags = EgressAgent.asAgentOccProp(MerlinData.TAGS);
		Set<TypedProp<? extends Object>> tagProps = Set.of( MerlinData.TAGS, agentTags );
		// The row appears if plain tags or agent occupant tags exist anywhere in the union of
		// properties.
		if(!tagProps.stream().anyMatch(unionProps::contains))
			return;
			
		GridBagHelper propgb = builder.prepareNewRowGroup(1);
		
		TagControls ctrls = getTagControls(c -> builder.addConnection(c), () -> objs);
		
		if(unionProps.contains(agentTags)) {
			// For agent tags, the field and both buttons are linked to the override checkbox.
			WrappedComp<guiMultiStateCheckBox> overrideCb = checkBoxOverride(builder.getPanel(), OccProfile.PROP_TAGS, false);
			builder.addConnection(new BoolPropConnection(new OccEditorPanel.IsLocalProp(OccProfile.PROP_TAGS), overrideCb.comp));
			overrideCb.setToolTipText(OccProfile.PROP_TAGS.getDisplayDesc());
			guiUtil.link(overrideCb.comp, new Component[] { ctrls.field, ctrls.add, ctrls.remove });
			propgb.add(new Object[] { overrideCb });
		}
		else {
			propgb.add(new Object[] { lblOverride(builder.getPanel(), MerlinData.TAGS) });
		}

        propgb.add(new Object[]{ ctrls.field, 1.0 });
        propgb.colSpace = 2;
		propgb.add(new Object[]{ ctrls.add });
        propgb.colSpace = 1;
        propgb.add(new Object[]{ ctrls.remove } );
		propgb.nextRow();
		
	}

	private record TagControls(StrTagsField field, JButton add, JButton remove) {}

	/**
	 * The field's connection is handed to the given consumer. The add and remove buttons work on
	 * the objects from getObjs at click time.
	 */
	private static TagControls getTagControls(Consumer<? super IPropConnection> connections, Supplier<? extends Collection<? extends IMerlinObj>> getObjs) {
		StrTagsField tagEditor = new StrTagsField();
		// A failed validation in this field does not pull focus back into it.
		tagEditor.setRequestFocusOnFailedValidate(false);
		//Give the editor a usable minimum width
		tagEditor.setColumns(10);
        connections.accept(new TagsPropConnection(MerlinData.TAGS, tagEditor));

        JButton addTagBtn = newModifyTagsBtn(getObjs,
        									 "+",
        									 Intl.intl("Add Tags"),
        									 Intl.intl("Adds tags to the selected objects. Tags are specified in a separate window."),
        									 (md,strTags) -> TagsUtil.getOrCreateTags(strTags, md),
        									 (oldTags,modTags) -> {
        											// When the result would equal oldTags, that same
        											// instance is returned so the caller skips the
        											// object. Example: {a,b} + {b} returns the old set,
        											// and {a} + {b} gives a new {a,b}. Empty old tags
        											// return the modTags instance itself.
        											if(oldTags.isEmpty())
        												return modTags;
        											if(oldTags.containsAll(modTags))
        												return oldTags;
        	        								LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
        	        								result.addAll(modTags);
        	        								return result;
        										}
        									 );

        JButton remTagBtn = newModifyTagsBtn(getObjs,
					        				 "-", Intl.intl("Remove Tags"),
					        				 Intl.intl("Removes tags from the selected objects. Tags are specified in a separate window."),
					        				 (md,strTags) -> TagsUtil.getExistingTags(strTags, md, t -> {}),
					        				 (oldTags,modTags) -> {
					        							// With no overlap the old instance comes back, so
					        							// the object is skipped. Example: {a,b} - {b} gives
					        							// {a}, and {a} - {a} gives the shared empty set.
					        							if(oldTags.isEmpty() || modTags.stream().noneMatch(oldTags::contains))
					        								return oldTags;
					        	        				LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
					        	        				result.removeAll(modTags);
					        	        				return result.isEmpty() ? Collections.emptySet() : result;
					        							}
        									 );

        // Both buttons get the larger width and the larger height of the two, so they line up the
        // same size.
        Dimension btnSize = new Dimension(Math.max(addTagBtn.getPreferredSize().width, remTagBtn.getPreferredSize().width),
        								  Math.max(addTagBtn.getPreferredSize().height, remTagBtn.getPreferredSize().height)
        								  );
        addTagBtn.setPreferredSize(btnSize);
        remTagBtn.setPreferredSize(btnSize);
		
        return new TagControls(tagEditor, addTagBtn, remTagBtn);
	}

	/**
	 * Builds a button that asks for tags in a dialog. It converts them with convertModTags and
	 * applies modifyTags to each object that defines tags locally.
	 */
	private static JButton newModifyTagsBtn(Supplier<? extends Collection<? extends IMerlinObj>> getObjs,
											String name,
											String title,
											String tooltip,
											BiFunction<MerlinData, Set<String>, Set<Tag>> convertModTags,
											BiFunction<Set<Tag>, Set<Tag>, Set<Tag>> modifyTags) {
        //Construct the button
        JButton btn = new JButton(name);
        btn.setToolTipText(tooltip);
        //Try to make it regular-button sized
        btn.setMargin(new Insets(0,0,0,0));
        btn.addActionListener((e) -> {
        	MerlinApp app = MerlinApp.getApp();
        	ModifyTagsDlg dlg = new ModifyTagsDlg(app.getActiveFrame(), title);
        	//1: the dialog was confirmed
        	if(dlg.doModal() == 1) {
        		@SuppressWarnings("unchecked")
        		Set<String> strTags = (Set<String>) dlg.tags.getValue();
        		//Create an operation which will apply any tags from the dialog to the selected objects
        		MerlinOp op = new MerlinOpImpl((a,md) -> {
            		// The write lock covers the whole undo group, so the tags lookup and every
            		// object change happen as one step.
            		try(MerlinData.WriteLock lock = md.lockWrite()) {
	                	Map<Set<Tag>,Set<Tag>> tagsCache = new HashMap<>();
	        			// The undo group opens before convertModTags runs, so whatever that
	        			// conversion changes falls inside the same undo entry.
	        			Undo.begin(title);
                		Set<Tag> modTags = convertModTags.apply(md, strTags);
                		if(!modTags.isEmpty()) {
		        			Collection<? extends IMerlinObj> objs = getObjs.get();
		        			List<IMerlinObj> modObjs = CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, objs);
                			List<Pair<IMerlinObj,Set<Tag>>> modifications = new ArrayList<>(modObjs.size());
	        				for(IMerlinObj obj : modObjs) {
	        					@SuppressWarnings("unchecked")
								Set<Tag> oldTags = obj.getWithDetails(MerlinData.TAGS).asOption().orElse(Collections.emptySet());
	                			Set<Tag> newTags = modifyTags.apply(oldTags, modTags);
	                			// This identity test works only because both modifyTags functions
	                			// return the oldTags instance itself when nothing changes. Those
	                			// objects get no undo record and no set call.
	                			if(oldTags == newTags)
	        						continue;
	                			//Share equal tag sets between objects
                				Set<Tag> replTags = tagsCache.computeIfAbsent(newTags, t -> t);
                				modifications.add(new Pair<>(obj, replTags));
	        				}
	        				if(!modifications.isEmpty()) {
	        					// The restore entry is recorded before any set call, so undo
	        					// brings back the old tag sets. It is only added when at least one
	        					// object actually changes.
	        					Undo.insertUndoEntry_propRestore(md,
	        												 	 modifications.stream().map(p->p.v1).toList(),
	        													 MerlinData.TAGS);
	        					for(Pair<IMerlinObj,Set<Tag>> entry : modifications)
	        						entry.v1.set(MerlinData.TAGS, entry.v2);
	        				}
	        			}
                		Undo.end(md);
            		}
        		});
        		// The hook key includes the button text, so the "+" and "-" actions are told
        		// apart.
        		UIHook.run(MerlinApp.getApp().getActiveFrame(), "SelectionEditorPanel.addTagsProp.newAddRemBtn:" + name, op, 0);
        	}
        });
        
        return btn;
	}
	
	/**
	 * Dialog which prompts to select tags, existing or not
	 *
	 */
	private static class ModifyTagsDlg extends guiDialog {
		private static final long serialVersionUID = 1L;
		private final StrTagsField tags  = new StrTagsField();
		
		public ModifyTagsDlg(Window owner, String title) {
			super(owner, title, 9);
			
			//Only allow non-empty, non-null tags
			tags.setEmptyAllowed(false);
			tags.setNullAllowed(false);
			
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addRow(new Object[] {
						Intl.intl("Tags:"),
						tags,
						1.0, 0
					});
			gb.finalizeRows();
			
			//Enable expansion in both directions
			setResizable(true);
		}
	}

	private static boolean testVisibilityProp(Set<TypedProp<?>> supportedProps) {
		return supportedProps.contains(MerlinData.VISIBILITY);
	}
	private static void addVisibilityProp(Set<TypedProp<?>> supportedProps, PropBuilder builder) {
		if(testVisibilityProp(supportedProps)) {
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
	
			WrappedComp<guiMultiStateCheckBox> ckVisible = checkBoxOverride(builder.getPanel(), MerlinData.VISIBILITY, false);
	        builder.addConnection(new VisPropConnection(ckVisible.comp));
			propgb.addRow(new Object[] { ckVisible, 0 });
		}
	}
	private static class EnabledPropConnection implements IPropConnection {
		private final guiMultiStateCheckBox d_control;
		private Collection<? extends IMerlinObj> d_objs = Collections.emptyList();
		private final CompElementActions.DefProp<Boolean> d_prop = new CompElementActions.DefProp<>(MerlinData.ENABLED);
		public EnabledPropConnection(guiMultiStateCheckBox control) {
			d_control = control;
			// The enable or disable hook runs after the click event finishes. The nested
			// invokeLater then resyncs once the hook has run.
			control.addActionListener( e -> SwingUtilities.invokeLater(()->{
				if(control.isSelected())
					EnableAction.UI_ENABLE_HOOK.run(control);
				else
					EnableAction.UI_DISABLE_HOOK.run(control);

				//Resync the control display in case selection is
				//not supported (i.e. checkbox action does not succeed)
				SwingUtilities.invokeLater( ()->initFromProp() );
			}));
		}

		@Override public void update(Events events) {
			initFromProp();
		}
		@Override
		public void bind(Collection<? extends IMerlinObj> objs) {
			d_objs = objs;
		}

		@Override
		public void release() {
			d_objs = Collections.emptyList();
		}

		/**
		 * With nothing bound the control is left as it is. A value that is absent or null sets
		 * state 2 instead of a plain true or false.
		 */
		private void initFromProp() {
			if(d_objs.isEmpty())
				return;
			
			PropValue<Boolean> val = d_prop.get(MerlinApp.getAppData(), d_objs);
			if(val.isPresentAndNonNull())
				d_control.setSelected( val.get().booleanValue() );
			else
				d_control.setState(2);
		}
		@Override
		public void commit() {
		}
	}
	private static void addEnabledProp(Set<TypedProp<?>> supportedProps, PropBuilder builder) {
		if(testEnabledProp(supportedProps)) {
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			WrappedComp<guiMultiStateCheckBox> ckEnabled = checkBoxOverride(builder.getPanel(), MerlinData.ENABLED, false);
	        builder.addConnection(new EnabledPropConnection(ckEnabled.comp));
			propgb.addRow(new Object[] { ckEnabled, 0 });
		}
	}

	private static boolean testEnabledProp(Set<TypedProp<?>> supportedProps) {
		return supportedProps.contains(MerlinData.ENABLED);
	}

	/**
	 * Only the objects are checked. An empty selection passes, since allMatch on an empty stream
	 * is true.
	 */
	private static boolean testScenarioProp(Set<TypedProp<?>> supportedProps, MerlinSelectionModel sel, Set<IMerlinObj> objs) {
		return objs.stream().allMatch( ScenarioUtil::getScenariosSupported );
	}
	
	private static void addScenarioProp(Set<TypedProp<?>> supportedProps,
										  PropBuilder builder,
										  MerlinSelectionModel sel,
										  Set<IMerlinObj> objs,
										  ScenarioRoot wrappedComp) {
		if(testScenarioProp(supportedProps, sel, objs)) {
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			Component label = newScenarioSetupLabel();
			ScenarioSetupEditor chooser = new ScenarioSetupEditor(()->ScenarioUtil.getSupportedScenarioProps(objs, PropertyDefs.ScenarioProps.DISPLAY));
			chooser.setBorder( new EmptyBorder(0, 6, 0, 6) );
			builder.addConnection(new ScenarioOverridePropConn(wrappedComp, chooser));
			propgb.addRow(new Object[] { label, chooser, 0, 1.0 });
		}
	}
	
	/**
	 * Determine if the material prop should be shown for the current selection. The
	 * material is shown in one of the following cases:
	 * <ul>
	 * <li>The MATERIAL property exists for the selection,</li>
	 * <li>The COLOR exists for the selection and the MATERIAL exists for part of it.</li>
	 * </ul>
	 */
	private static boolean testMaterialProp(Set<TypedProp<?>> propTypes, Set<TypedProp<?>> propTypesUnion) {
		return propTypes.contains(MerlinData.MATERIAL) 
					||
					(testColorProp(propTypes) && propTypesUnion.contains(MerlinData.MATERIAL));
	}

	/**
	 * Material is shown when every object has it, or when color is shown and some objects have a
	 * material.
	 */
	private static void addMaterialProp(Set<TypedProp<?>> supportedProps, Set<TypedProp<?>> supportedProps2, PropBuilder builder) {
		if(testMaterialProp(supportedProps, supportedProps2)) {
			MaterialBtn btn = new MaterialBtn(true);
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			builder.addConnection(new MaterialConn(btn));
			propgb.addRow(new Object[] { lblOverride(builder.getPanel(), MerlinData.MATERIAL), btn, 1.0, 0 });			
		}
	}

	private static boolean testColorProp(Set<TypedProp<?>> supportedProps) {
		return supportedProps.contains(MerlinData.COLOR);
	}
	
	private static void addColorProp(Set<TypedProp<?>> supportedProps, PropBuilder builder, MerlinSelectionModel sel) {
		if(testColorProp(supportedProps)) {
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			
			ColorButton cb = newColorButton();      
			builder.addConnection(new ColorConn(cb));

			JComponent lblComp;
			
			//Without imported geometry the color can be switched off with a checkbox
			if(sel.isDeepEmpty(ImportedGeom.class)) { 
				// The checkbox lets the color be switched off, and the color button is linked to
				// it.
				WrappedComp<guiMultiStateCheckBox> colorCB = checkBoxOverride(builder.getPanel(), MerlinData.COLOR, false);
				LinkStatus.link(colorCB.comp, new Component[] { cb });
		        builder.addConnection(new BoolPropConnection(new ColorDefProp(), colorCB.comp));
		        lblComp = colorCB;
			}
			else {
				lblComp = lblOverride(builder.getPanel(), MerlinData.COLOR);
			}
			
			
			propgb.addRow(new Object[] { lblComp, cb, 1.0, 0 });
		}
		
	}
	
	private static boolean testOpacityProp(Set<TypedProp<?>> supportedProps) {
		return supportedProps.contains( MerlinData.OPACITY );
		
	}

	private static void addOpacityProp(Set<TypedProp<?>> supportedProps, PropBuilder builder) {
		if(testOpacityProp(supportedProps)) {
			//Opacity is shown as a percentage
			final MerlinUDF opacityFld = new MerlinUDF(NonSI.PERCENT);
	
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			builder.addConnection(new OpacityConn(opacityFld));
			propgb.addRow(new Object[] { lblOverride(builder.getPanel(), MerlinData.OPACITY), opacityFld, 1.0 });
		}
	}
	
	private static ColorButton newColorButton() {
		ColorButton cb = new ColorButton(1);
        cb.setText(Intl.intl("<multiple>"));
        //Try to make it regular-button sized
        Insets margin = cb.getMargin();
        // Only the side margins are cut to 3. The top and bottom margins are kept.
        cb.setMargin(new Insets(margin.top,3,
        						margin.bottom,3));
        return cb;
	}

	/**
	 * Old panels are released before the new set is chosen. Every new panel is bound to the same
	 * selected set.
	 */
	public void updatePanels() {
		MerlinSelectionModel sel = d_md.selection;
		for(EditorPanel panel : d_activePanels)
			panel.release();
		
		Set<IMerlinObj> objs = sel.getSelected(IMerlinObj.class);
		d_activePanels = getActivePanels(objs);
		
		for(EditorPanel pp : d_activePanels)
			pp.bind(objs);
	}
	
	private void updateLayout() {
		// The rebuild runs later on the event thread and reads d_activePanels at that time, so it
		// uses whatever list is current then.
		EventQueue.invokeLater( ()->{
			removeAll();
			for(EditorPanel panel : d_activePanels) {
				addSeparator();
				addSection(panel);
			}
			SwingUtilities.updateComponentTreeUI(SelectionEditorPanel.this);
		});
	}

	@Override
	public void update(Events events) {
		for(EventChannel<?> channel : events.getChannels()) {
			// Any one matching channel triggers a single rebuild. The break stops a second rebuild
			// for the same batch of events.
			if(		channel.containsChange(MerlinData.SELECTION_CHANGED) ||
					channel.containsChange(MerlinData.CHILD_ADDED) ||
					channel.containsChange(MerlinData.CHILD_REMOVED) ||
					channel.getChangedObjs(MerlinData.SUPPORTED_PROPS_CHANGED).stream().anyMatch(o -> d_md.selection.isSelected(o))	) {
				updatePanels();
				updateLayout();
				break;
			}
		}

		//Only update active panels
		for(EditorPanel panel : d_activePanels)
			panel.update(events);
	}
	
}
