package merlin.mv.gui;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.value.IVariant;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	
	public static interface IPropConnection extends IEventObserver {
		
		public void bind(Collection<? extends IMerlinObj> comps);
		
		public void release();
		
		public void commit();
		
	}
	
	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection(CompElementActions.IObjectProp<IMerlinObj, UnitDouble> prop, guiUnitDoubleField control) {
			super(prop, (guiValueField) control, UnitDouble.class);
		}
	}
	
	public static class DoublePropConn extends NumberPropConn<Double> {
		public DoublePropConn(CompElementActions.IObjectProp<IMerlinObj, Double> prop, guiDoubleField control) {
			super(prop, (guiValueField) control, Double.class);
		}
	}

	private static class FlowrateProp extends CompElementActions.DefProp<IEgressFlowrate> {
		public FlowrateProp() {
			super(IEgressConnector.FLOWRATE);
		}
		@Override
		protected PropValue<IEgressFlowrate> get(MerlinData md, TypedProp<IEgressFlowrate> prop, IMerlinObj obj) {
			PropValue<IEgressFlowrate> val = obj.getWithDetails(prop);
			return val.map(flowrate -> {
				// A null flowrate means no override, so the default from the simulation parameters
				// is derived from the door width.
				if (flowrate == null) {
					assert (md != null);
					SimParams sp = md.simParams;
					return DoorUtil.getFlowrate(sp, getDoorWidth(obj));
				}
				return flowrate;
			});
		}
	}

	/**
	 * A door without a width is treated as 0 m wide.
	 */
	private static UnitDouble getDoorWidth(IMerlinObj obj) {
		return obj.getWithDetails(EgressDoor.WIDTH).asOption()
				.orElse(new UnitDouble(0, SI.METER));
	}

	private static void addFlowrate(final EditorPanel panel, GridBagHelper gb) {
		
		// create flow rate editors
		guiUnitDoubleField tempFld = new MerlinUDF(13);
		// These two instances are sentinels told apart by identity in getItem, so each must be
		// created once and shared by the aliases and the comparisons.
		final UnitDouble UD_UNLIMITED = SIUS.newud(Double.POSITIVE_INFINITY,13);
		final UnitDouble UD_FROM_DENSITY = SIUS.newud(0,13);
		guiComboBox<IEgressFlowrate> flowrateCB = new guiComboBox<IEgressFlowrate>(new IEgressFlowrate[] { IEgressFlowrate.UNLIMITED }) {
			private static final long serialVersionUID = -1471184688536134285L;
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify)) {
					return false;
				}
				// A disabled combo counts as valid even if its editor text would fail validation.
				if (!this.isEnabled()) {
					return true;
				}
				// An editable combo must also validate the text in its editor component.
				if (this.isEditable()) {
					Component c = this.getEditor().getEditorComponent();
					if (c instanceof Validateable) {
						Validateable v = (Validateable)c;
						if (!v.validateData(showWarn, allowModify)) {
							return false;
						}
					}
				}
				return true;
			}
		};
		flowrateCB.setRenderer(new DefaultListCellRenderer(){
			private static final long serialVersionUID = 1684955252114518199L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// tempFld is used only to format the display text and is never placed in the UI.
				setText(format((IEgressFlowrate)value,tempFld));
				return this;
			}
		});
		flowrateCB.setEditable(true);
		flowrateCB.setEditor(new BasicComboBoxEditor(){
			@Override
			protected JTextField createEditorComponent() {
				guiUnitDoubleField flowFld = new MerlinUDF(13);
				flowFld.setBorder(null);
				flowFld.aliasValue(null, "");
				flowFld.aliasValue(UD_UNLIMITED, format(IEgressFlowrate.UNLIMITED,tempFld));
				flowFld.aliasValue(UD_FROM_DENSITY, format(IEgressFlowrate.FROM_DENSITY,tempFld));
				return flowFld;
			}
			@Override
			public Object getItem() {
				guiUnitDoubleField flowFld = getField();
				// A failed validation yields null, the same item as an empty field, rather than a
				// partly parsed value.
				if (!getField().validateData(true, true)) {
					return null;
				}
				UnitDouble val = (UnitDouble)flowFld.getValue();
				if (val == null) {
					return null;
				} else if (val == UD_UNLIMITED) {
					return IEgressFlowrate.UNLIMITED;
				} else if (val == UD_FROM_DENSITY) {
					return IEgressFlowrate.FROM_DENSITY;
				} else {
					return new IEgressFlowrate.Limited(val);
				}
			}
			@Override
			public void setItem(Object anObject) {
				guiUnitDoubleField flowFld = getField();
				UnitDouble val;
				if (anObject == null) {
					val = null;
				} else if (anObject instanceof IEgressFlowrate.FromDensity) {
					val = UD_FROM_DENSITY;
				} else {
					// Anything that is neither null nor a FromDensity is cast to Limited, so
					// callers must pass only null, a FromDensity or a Limited, or a
					// ClassCastException is thrown.
					val = ((IEgressFlowrate.Limited)anObject).maxVal;
				}
				flowFld.setValue(val);
			}
			private guiUnitDoubleField getField() {
				return (guiUnitDoubleField)getEditorComponent();
			}
		});
		
		final ComboPropConn<IEgressFlowrate, guiComboBox<IEgressFlowrate>>
		comboProp = new ComboPropConn<>(new FlowrateProp(), flowrateCB);
		panel.addConnection(comboProp);
		
		// override checkbox
		WrappedComp<guiMultiStateCheckBox> overrideParentCB =
				checkBoxOverride(panel, IEgressConnector.FLOWRATE, true);
		String overrideTT = "<html>" + Intl.intl("If checked, sets a custom flow rate limit for selected doors." +
				"<br>" + "If unchecked, uses the default flow rate limit set in the <b>Simulation Parameters</b>.") + "</html>";
		overrideParentCB.setToolTipText(overrideTT);
		panel.addConnection(new BoolPropConnection(new FlowrateOverrideProp(), overrideParentCB.comp) {
			@Override
			public void apply(
					CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
					Collection<? extends IMerlinObj> objs, Boolean val) {
				// After the override flag changes, the combo is reloaded so it shows either the
				// custom value or the default derived from the simulation parameters.
				super.apply(prop, objs, val);
				comboProp.initFromProp();
			};
		});
		LinkStatus.link(overrideParentCB.comp, new Component[] { flowrateCB });
		gb.addRow(new Object[] { overrideParentCB, flowrateCB, 0, 1.0 });
		
	}
	
	private static void addRefugeCheckbox(final EditorPanel panel, GridBagHelper gb,
			DisplayProp<Boolean> tagBool, String tag) {
		
		WrappedComp<guiMultiStateCheckBox> refugeCB = checkBoxOverride(panel, tagBool, false);
		CompElementActions.IObjectProp<IMerlinObj,Boolean> prop;
		prop = new CompElementActions.DefProp<Boolean>(tagBool) {
			@Override
			protected PropValue<Boolean> get(MerlinData md, TypedProp<Boolean> prop, IMerlinObj obj) {
                return obj.getWithDetails(prop);
			}
			@Override
			public void set(MerlinData md, Collection<? extends IMerlinObj> objs, Boolean newVal) {
                // if the property is set to false, we may also need to modify GotoRooms behaviors.
                if (newVal != null && !newVal) {
                    Collection<IEgressOccupiable> rooms = MerlinUtil.flatten(objs, IEgressOccupiable.class);
                    // Rooms are compared by reference, so an existing Set is reused and any other
                    // collection is wrapped in an identity set.
                    Set<IEgressOccupiable> roomsSet = rooms instanceof Set ? (Set<IEgressOccupiable>)rooms : new IdentityHashSet<>(rooms);
                    Set<GotoRooms> gotoRooms = new LinkedIdentityHashSet<>();
                    Predicate<GotoRooms> roomTest = gr -> gr.getFilter().equals(RefugeFilter.INSTANCE);
                    Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO,
                            md.behaviors.flatten(GotoRooms.class, roomTest),
                            IEgressOccupiable.class,
                            Filters.accept(roomsSet, IMerlinObj.class),
                            (obj, link, target) -> {
                                // The callback can report other referencing objects, so the refuge
                                // filter is checked again before collecting.
                                if (obj instanceof GotoRooms && roomTest.test((GotoRooms)obj)) {
                                    gotoRooms.add((GotoRooms)obj);
                                }
                            });
                    if (!gotoRooms.isEmpty()) {
                    	// The undo entry is recorded before any rooms lists change, and only when
                    	// some behavior will actually be edited.
                    	Undo.insertUndoEntry_propRestore(md, gotoRooms, GotoRooms.PROP_ROOMS);
                    	for (GotoRooms gr : gotoRooms) {
                    		// identity set, so rooms are removed by reference equality
                            Set<IEgressOccupiable> grrooms = new LinkedIdentityHashSet<>(gr.getRooms());
                            grrooms.removeAll(roomsSet);
                            gr.setRooms(grrooms);
                    	}
                    }
                }
	            // The flag itself is set only after the GotoRooms cleanup.
	            super.set(md, objs, newVal);
			}
		};
		panel.addConnection(new BoolPropConnection(prop, refugeCB.comp));
		gb.addRow(new Object[] { refugeCB, 0 });
		
	}

	private static void addSpeedModifier(final EditorPanel panel, GridBagHelper gb) {
		
		final CardLayout cardLayout = new CardLayout();
		final guiPanel cardPnl = new guiPanel(cardLayout);
		for (final SpeedModifier.Type type : SpeedModifier.Type.values()) {
			final ValueField<UnitDouble> fld = MerlinValueFields.udFld(type.valueUnitType);
			for (SpeedModifier.ValueAlias alias : type.valueAliases) {
				fld.alias(alias.value, alias.alias);
			}
			UDVarEditor velEditor = new UDVarEditor(fld);
			for (SpeedModifier.ValueAlias alias : type.valueAliases) {
				velEditor.addAdditionalMessage(alias.description);
			}
			VariantButton<UnitDouble> btn =
					new VariantButton<UnitDouble>(type.name, velEditor);
			panel.addConnection(new VariantProp<>(new SpeedModifierValProp(type), btn));
			// The card key must be type.name(), because cardLayout.show looks cards up by
			// newSel.name().
			cardPnl.add(btn, type.name());
		}
		
		WrappedComp<guiComboBox<SpeedModifier.Type>> typesCB =
				SelectionEditorPanel.<SpeedModifier.Type>comboBoxOverride(panel,
				type -> { return type == null ? new Pair<>("", "") : new Pair<>(type.name, type.shortDesc); },
				Arrays.<SpeedModifier.Type>asList(SpeedModifier.Type.values()), SelectionEditorPanel.getSelectionOverrideCallback(),
				EgressRoom.SPEED_MODIFIER);
		ComboPropConn<SpeedModifier.Type,guiComboBox<SpeedModifier.Type>> typeConn =
				new ComboPropConn<SpeedModifier.Type, guiComboBox<SpeedModifier.Type>>(
						new SpeedModifierTypeProp(), typesCB.comp) {
					@Override
					public void initFromProp(
							CompElementActions.IObjectProp<IMerlinObj, SpeedModifier.Type> prop,
							Collection<? extends IMerlinObj> objs,
							guiComboBox<SpeedModifier.Type> comp) {
						super.initFromProp(prop, objs, comp);
						// Types rejected by any selected object's filter are collected, so the
						// list offers only types every object accepts.
						EnumSet<SpeedModifier.Type> disallowedTypes = EnumSet.noneOf(SpeedModifier.Type.class);
						for (IMerlinObj obj : MerlinUtil.flatten(objs, IMerlinObj.class)) {
							Optional<Predicate<SpeedModifier.Type>> tfilter = obj.getWithDetails(SpeedModifier.PROP_TYPE_FILTER).asOption();
							tfilter.ifPresent(filter -> {
								for (SpeedModifier.Type type : SpeedModifier.Type.values()) {
									if (!disallowedTypes.contains(type)) {
										if (!filter.test(type)) {
											disallowedTypes.add(type);
										}
									}
								}
							});
							// Once every type is disallowed, further objects cannot change the
							// result.
							if (disallowedTypes.size() == SpeedModifier.Type.values().length) {
								break;
							}
						}
						SpeedModifier.Type newSel = (SpeedModifier.Type)comp.getSelectedItem();
						// Listeners are stripped so rebuilding the items fires no change events,
						// and they are restored only after the modified flag is cleared.
						IListenerStripper prevListeners = guiUtil.stripListeners(comp);
						comp.removeAllItems();
						for (SpeedModifier.Type type : SpeedModifier.Type.values()) {
							if (!disallowedTypes.contains(type)) {
								comp.addItem(type);
							}
						}
						// The previous selection is kept only if still allowed;
						// EnumSet.contains(null) is false, so a null selection stays null and
						// disables the cards.
						if (!disallowedTypes.contains(newSel)) {
							comp.setSelectedItem(newSel);
						} else {
							newSel = null;
						}
						// Rebuilding the list is not a user edit, so it must not mark the combo as
						// modified.
						comp.setModified(false);
						prevListeners.restore();
						if (newSel != null) {
							cardPnl.setEnabled(true);
							cardLayout.show(cardPnl, newSel.name());
						} else {
							cardPnl.setEnabled(false);
						}
					}
				};
		panel.addConnection(typeConn);
		
		gb.addRow(new Object[] { typesCB, cardPnl });
		
	}
	
	private static class SpeedModifierTypeProp
	extends CompElementActions.MappedProp<IMerlinObj, SpeedModifier.Type, SpeedModifier> {
		public SpeedModifierTypeProp() {
			super(new CompElementActions.DefProp<>(IEgressOccupiable.SPEED_MODIFIER),
					(obj,base) -> {
						return base != null ? base.type : null;
					},
					(obj,type) -> {
						if (type == null) {
							return null;
						}
						SpeedModifier existing = obj.get(IEgressOccupiable.SPEED_MODIFIER);
						// When the type is unchanged, the existing modifier and its value are
						// kept; a type change starts from that type's default value.
						return existing != null && existing.type == type ? existing : new SpeedModifier(type, SpeedModifier.newValForType(type));
					});
		}
	}

	private static class SpeedModifierValProp
	extends CompElementActions.MappedProp<IMerlinObj, IVariant<UnitDouble>, SpeedModifier> {
		public SpeedModifierValProp(final SpeedModifier.Type type) {
			super(new CompElementActions.DefProp<>(IEgressOccupiable.SPEED_MODIFIER),
					(obj,base) -> {
						// Each card shows a value only when the modifier's type matches its own
						// type, so the other cards show null.
						return (base != null && base.type == type) ? base.value : null;
					},
					(obj,variant) -> {
						return variant != null ? new SpeedModifier(type, variant) : null;
					});
		}
	}

	private static class RampSect extends EditorPanel {
		
		private static final long serialVersionUID = 8041411753500460637L;
		
		public RampSect() {
			
			// slope
			guiDoubleField fldSlope = new guiDoubleField();
			// Slope, angle and length are derived from the corridor geometry and are shown only,
			// never edited here.
			fldSlope.setEditable(false);
			addConnection(new DoublePropConn(new CompElementActions.DefProp<Double>(EgressCorridor.SLOPE),
					fldSlope));
			// slope angle
			guiUnitDoubleField fldSlopeAngle = new MerlinUDF(7);
			fldSlopeAngle.setEditable(false);
			addConnection(new SlopeAngleConn(fldSlopeAngle));
			// length
			guiUnitDoubleField fldLen = new MerlinUDF(0);
			fldLen.setEditable(false);
			addConnection(new UDPropConnection(new CompElementActions.DefProp<UnitDouble>(EgressCorridor.LENGTH),
					fldLen));

			// layout panel
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { Intl.intl("Incline Angle:"), fldSlopeAngle });
			gb.addRow(new Object[] { Intl.intl("Incline (rise/run):"), fldSlope });
			gb.addRow(new Object[] { EgressCorridor.LENGTH.getNameWithColon(), fldLen });
			
		}
		
		private static class SlopeAngleConn extends UDPropConnection {
			public SlopeAngleConn(guiUnitDoubleField field) {
				super(new CompElementActions.MappedProp<>(new CompElementActions.DefProp<>(EgressCorridor.SLOPE),
						(obj,dblSlope) -> getSlopeAngle(dblSlope),
						(obj,udSlope) -> { assert(false); // shouldn't be calling this
							return 0.0; }),
						field);
			}
			/**
			 * Converts rise/run to an angle in radians, e.g. slope 1.0 gives atan(1) ≈ 0.785 rad
			 * (45°); NaN passes through as NaN radians.
			 */
			public static UnitDouble getSlopeAngle(double slope) {
				if (Double.isNaN(slope)) {
					return new UnitDouble(slope, SI.RADIAN);
				} else {
					double slopeAngle = Math.atan(slope);
					return new UnitDouble(slopeAngle, SI.RADIAN);
				}
			}
		}

	}
	
	private static class StairSect extends EditorPanel {
		
		private static final long serialVersionUID = -5785590882396541290L;
		
		public StairSect() {
			
			guiUnitDoubleField fldRiser = new MerlinUDF(6);
			IPropConnection connRiser = new UDPropConnection(
					new CompElementActions.DefProp<UnitDouble>(EgressStair.TREAD_RISE), fldRiser);
			addConnection(connRiser);
			guiUnitDoubleField fldTread = new MerlinUDF(6);
			IPropConnection connTread = new UDPropConnection(
					new CompElementActions.DefProp<UnitDouble>(EgressStair.TREAD_RUN), fldTread);
			addConnection(connTread);
			guiUnitDoubleField fldLen = new MerlinUDF(0);
			// Only rise and run are editable; the length is shown read-only.
			fldLen.setEditable(false);
			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<UnitDouble>(EgressCorridor.LENGTH), fldLen));

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { lblOverride(this, EgressStair.TREAD_RISE), fldRiser });
			gb.addRow(new Object[] { lblOverride(this, EgressStair.TREAD_RUN), fldTread });
			gb.addRow(new Object[] { EgressCorridor.LENGTH.getNameWithColon(), fldLen });
			
		}
		
	}
	
}
