package merlin.mv.gui;
import java.awt.Container;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.JComponent;
import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.Proxy;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.views.SectionBox;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.ScenarioSetupEditor;
import merlin.gui.guiUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.util.MerlinProps;

import net.miginfocom.swing.MigLayout;
import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.SemaphoreLock;
import thunderheadeng.util.TypedProp;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{

	/**
	 * A connection is bound to a set of objects, commits edits back to them, and is released when
	 * that set goes away.
	 */
	public interface IPropConnection extends IEventObserver
	{
		public void bind(Collection<? extends IMerlinObj> objs);

		public void release();

		public void commit();
	}

	/**
	 * Pairs one property with one control. Subclasses write the control's value in setProp and
	 * fill the control in initFromProp.
	 */
	public static abstract class ASinglePropConnection<PropT, CompT extends JComponent> extends APropConnection<CompT>
	{
		private PropT d_prop;

		public ASinglePropConnection(PropT prop, CompT control)
		{
			this(prop, control, true);
		}

		public ASinglePropConnection(PropT prop, CompT control, boolean commitOnEnter)
		{
			super(control, commitOnEnter);
			d_prop = prop;
		}

		/* (non-Javadoc)
		 * @see SelectionEditorPanel.APropConnection#forceCommit()
		 */
		@Override
		protected void forceCommit()
		{
			MerlinData md = MerlinApp.getApp().getData();
			// Updates are paused only around the property write. The control's modified flag is
			// cleared after the write, so a commit is not repeated for the same input.
			md.pauseUpdates();
			setProp(d_prop, d_data, d_control);
			md.resumeUpdates();
			setModified(d_control, false);
		}

		/* (non-Javadoc)
		 * @see SelectionEditorPanel.APropConnection#initFromProp()
		 */
		@Override
		protected void initFromProp()
		{
			// The control is filled inside runWhileLocked, the same way ScenarioOverridePropConn
			// fills its control.
			runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
		}

		public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);

		protected abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, CompT comp);
	}

	public static class UDPropConnection
			extends NumberPropConn<UnitDouble>
	{

		public UDPropConnection(CompElementActions.IObjectProp<IMerlinObj, UnitDouble> prop, guiUnitDoubleField control)
		{
			super(prop, control, UnitDouble.class);
		}
	}

	public static class AABoxBoundsPnl extends guiPanel
	{
		private final MerlinUDF d_minX;
		private final MerlinUDF d_minY;
		private final MerlinUDF d_minZ;
		private final MerlinUDF d_maxX;
		private final MerlinUDF d_maxY;
		private final MerlinUDF d_maxZ;

		private final guiLabel x1Lab = new guiLabel(Intl.intl("Min X:"));
		private final guiLabel y1Lab = new guiLabel(Intl.intl("Min Y:"));
		private final guiLabel z1Lab = new guiLabel(Intl.intl("Min Z:"));

		private final guiLabel x2Lab = new guiLabel(Intl.intl("Max X:"));
		private final guiLabel y2Lab = new guiLabel(Intl.intl("Max Y:"));
		private final guiLabel z2Lab = new guiLabel(Intl.intl("Max Z:"));

		public AABoxBoundsPnl()
		{
			d_minX = new MerlinUDF(Geometry.LENGTH_UNIT);
			d_minY = new MerlinUDF(Geometry.LENGTH_UNIT);
			d_minZ = new MerlinUDF(Geometry.LENGTH_UNIT);
			d_maxX = new MerlinUDF(Geometry.LENGTH_UNIT);
			d_maxY = new MerlinUDF(Geometry.LENGTH_UNIT);
			d_maxZ = new MerlinUDF(Geometry.LENGTH_UNIT);

			// Every bound field accepts an empty value.
			d_minX.setEmptyAllowed(true);
			d_minY.setEmptyAllowed(true);
			d_minZ.setEmptyAllowed(true);
			d_maxX.setEmptyAllowed(true);
			d_maxY.setEmptyAllowed(true);
			d_maxZ.setEmptyAllowed(true);

			setLayout(new MigLayout("insets 6, gap 0"));

			add(x1Lab, "gapleft 0, gapbottom 6, gapright 6");
			add(d_minX, "gapleft 0, gapbottom 6, gapright 6");
			add(y1Lab, "gapleft 0, gapbottom 6, gapright 6");
			add(d_minY, "gapleft 0, gapbottom 6, gapright 6");
			add(z1Lab, "gapleft 0, gapbottom 6, gapright 6");
			add(d_minZ, "gapleft 0, gapbottom 6, gapright 0, wrap");

			add(x2Lab, "gapleft 0, gapbottom 0, gapright 6");
			add(d_maxX, "gapleft 0, gapbottom 0, gapright 6");
			add(y2Lab, "gapleft 0, gapbottom 0, gapright 6");
			add(d_maxY, "gapleft 0, gapbottom 0, gapright 6");
			add(z2Lab, "gapleft 0, gapbottom 0, gapright 6");
			add(d_maxZ, "gapleft 0, gapbottom 0, gapright 0, wrap");
		}

		public Collection<IPropConnection> generateConnections()
		{
			// Each connection edits one coordinate of SectionBox.BOUNDS and keeps the other five.
			// A new min is clamped to the current max, and a new max to the current min, so the
			// box never turns inside out. For example, with min X 0 and max X 10, entering 15 for
			// Min X gives min X 10, a zero-width box. Entering -5 for Max X gives max X 0. A new
			// list is built on each call, so the caller has to register it with an EditorPanel,
			// for example through addConnections.
			return List.of(
							new AABoxDoubleFldPropConn(d_minX, SectionBox.BOUNDS,
																								 box -> box.getMinX(),
																								 (oldBox, minx) -> new AABox(new Point3d(Math
																																								 .min(minx.doubleValue(),
																																											oldBox.getMaxX()),
																																										oldBox.getMinY(),
																																										oldBox.getMinZ()),
																																										 oldBox.getMax())),
							new AABoxDoubleFldPropConn(d_maxX, SectionBox.BOUNDS,
																								 box -> box.getMaxX(),
																								 (oldBox, maxx) -> new AABox(oldBox.getMin(), new Point3d(Math
																																													.max(oldBox.getMinX(),
																																															 maxx.doubleValue()),
																																																			 oldBox.getMaxY(),
																																																			 oldBox.getMaxZ()))),
							new AABoxDoubleFldPropConn(d_minY, SectionBox.BOUNDS,
																								 box -> box.getMinY(),
																								 (oldBox, miny) -> new AABox(new Point3d(oldBox.getMinX(),
																																												 Math.min(miny.doubleValue(),
																																																	oldBox.getMaxY()),
																																																			 oldBox.getMinZ()),
																																																			oldBox.getMax())),
							new AABoxDoubleFldPropConn(d_maxY, SectionBox.BOUNDS,
																								 box -> box.getMaxY(),
																								 (oldBox, maxy) -> new AABox(oldBox.getMin(), new Point3d(oldBox.getMaxX(),
																																																				 Math.max(oldBox.getMinY(),
																																																									maxy.doubleValue()),
																																																			 oldBox.getMaxZ()))),
							new AABoxDoubleFldPropConn(d_minZ, SectionBox.BOUNDS,
																								 box -> box.getMinZ(),
																								 (oldBox, minz) -> new AABox(new Point3d(oldBox
																																												 .getMinX(), oldBox.getMinY(),
																																																			 Math.min(minz.doubleValue(),
																																																								oldBox.getMaxZ())),
																																																				oldBox.getMax())),
							new AABoxDoubleFldPropConn(d_maxZ, SectionBox.BOUNDS,
																								 box -> box.getMaxZ(),
																								 (oldBox, maxz) -> new AABox(oldBox.getMin(), new Point3d(oldBox
																																													.getMaxX(), oldBox.getMaxY(),
																																																			Math.max(oldBox.getMinZ(),
																																																							 maxz.doubleValue()))))
									);
		}

	}

	public static class AABoxDoubleFldPropConn
			extends UDPropConnection
	{
		AABoxBoundsPnl d_boundsPnl;

		public AABoxDoubleFldPropConn(guiUnitDoubleField field, TypedProp<AABox> boxProp,
																	ToDoubleFunction<AABox> getVal, BiFunction<AABox, Double, AABox> setVal)
		{
			// The setter reads each object's own current box, so a multi-object edit changes only
			// the one coordinate on each object and leaves their other bounds as they were. The
			// value is read and written in Geometry.LENGTH_UNIT whatever unit the field displays.
			super(new CompElementActions.MappedProp<>(new CompElementActions.DefProp<>(boxProp),
														 (obj, box) -> new UnitDouble(getVal.applyAsDouble(box), Geometry.LENGTH_UNIT),
														 (obj, val) -> setVal.apply(obj.get(boxProp),
																																val.getValue(Geometry.LENGTH_UNIT))),
						field);
		}
	}

	public static <ObjT extends IMerlinObj, PropT> void setPropRecursive(String actionName,
																																			 CompElementActions.IObjectProp<ObjT, PropT> prop,
																																			 Collection<? extends ObjT> objs,
																																			 PropT newVal)
	{
		// This Optional is never empty, so the value is always written, even when newVal is null.
		Function<MerlinData, Optional<Nullable<PropT>>> getVal = md -> Optional.of(Nullable.of(newVal));
		setComputedPropRecursive(actionName, prop, objs, getVal);
	}

	public static <ObjT extends IMerlinObj, PropT> void setComputedPropRecursive(String actionName,
																																								 CompElementActions.IObjectProp<ObjT, PropT> prop,
																																								 Collection<? extends ObjT> objs,
																																								 Function<MerlinData, Optional<Nullable<PropT>>> getNewVal)
	{
		MerlinData md = MerlinApp.getApp().getData();
		// Undo.begin is always paired with Undo.end in the finally block. committed stays false
		// when getNewVal returns empty or when prop.set throws.
		Undo.begin(actionName);
		boolean committed = false;
		try
		{
			Optional<Nullable<PropT>> val = getNewVal.apply(md);

			// An empty Optional means "leave the value alone". A present Nullable holding null
			// still sets the property to null.
			if (val.isEmpty())
				return;

			prop.set(md, objs, val.get().val);
			committed = true;
		}
		finally
		{
			Undo.end(md, committed);
		}
	}

	public static <ObjT extends IMerlinObj, PropT> void setPropRecursive(String actionName,
																																			 Object prop,
																																			 Collection<? extends ObjT> objs,
																																			 PropT newVal)
	{
		// The cast is checked only against the erased IObjectProp type. A prop of another type
		// throws ClassCastException here, and wrong type arguments surface later inside prop.set.
		setPropRecursive(actionName, (CompElementActions.IObjectProp<ObjT, PropT>)prop, objs, newVal);
	}

	/**
	 * Runs a task derived from user input inside a GUI commit operation. If #isModified is false, this action is a no-op.
	 * @param invokingClass The class which invoked this operation; used to name the operation.
	 * @param isModified Is the user-input modified? <code>true</code> if so.
	 * @param optLock An optional semaphore to lock (this will be exclusively locked for the duration of the task and then released.)
	 * @param task The task to run in a commit context.
	 */
	public static void runCommitOp(Class invokingClass, String methodName, boolean isModified,
																 Semaphore optLock, BiConsumer<MerlinApp, MerlinData> task)
	{
		// An unmodified input returns before optLock is taken, so nothing is locked and no
		// operation is queued.
		if (!isModified)
			return;

		// optLock is held for the whole UIHook.run call. The data write lock is held only while
		// the task itself runs inside the operation.
		SemaphoreLock.whileHeld(optLock,
														() ->
														{
															MerlinOpImpl op = new MerlinOpImpl((app, md) ->
															{
																try (MerlinData.WriteLock wlock = md.lockWrite())
																{
																	task.accept(app, md);
																}
															});
															// The operation is named "ClassName.methodName"
															// after the invoking class.
															UIHook.run(MerlinApp.getApp().getActiveFrame(),
																				 String.format("%s.%s",
																											 invokingClass.getName(),
																											 methodName),
																				 op,
																				 20);
														});
	}

	private static class VisPropConnection
			extends BoolPropConnection
	{
		public VisPropConnection(guiMultiStateCheckBox control)
		{
			super(new CompElementActions.DefProp<Boolean>(MerlinData.VISIBILITY)
			{
				@Override
				public void set(MerlinData md, Collection<? extends IMerlinObj> objs, Boolean newVal)
				{
					// Exactly one of the two lists receives the selected objects: true shows them
					// all and false hides them all. newVal must be non-null, because unboxing a
					// null Boolean throws.
					Collection<?> toShow   = Collections.EMPTY_LIST;
					Collection<?> toHide   = Collections.EMPTY_LIST;

					if (newVal)
					{
						toShow = objs;
					}
					else
					{
						toHide = objs;
					}

					Visibility.setVisibility(MerlinApp.getApp().getData(), toShow, toHide, true);
				}
			}, control);
		}
	}

	public static class ScenarioOverridePropConn extends APropConnection<ScenarioSetupEditor>
	{
		private final ScenarioRoot d_wrappedComp;

		public ScenarioOverridePropConn(ScenarioRoot scenarios, ScenarioSetupEditor comp)
		{
			super(comp, true);
			d_wrappedComp = scenarios;
			comp.addValueListener(e -> onControlChanged());
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.APropConnection#forceCommit()
		 */
		@Override
		protected void forceCommit()
		{
			// The default scenario takes no overrides. The modified flag is still cleared, so the
			// control does not try to commit again.
			if (!d_wrappedComp.getActive().isDefault())
				ScenarioUtil.applyScenarioOverrideState(MerlinApp.getAppData(),
																								d_wrappedComp.getActive(),
																								getObjs(),
																								(ScenarioUtil.MixedOverrideState)d_control.getValue());

			setModified(d_control, false);
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.APropConnection#initFromProp()
		 */
		@Override
		protected void initFromProp()
		{
			runWhileLocked(() ->
						{
							// Available entries are refreshed before the value is set, and the
							// flag is cleared after it, so filling the control from the data never
							// counts as a user edit.
							ScenarioUtil.MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(d_wrappedComp.getActive(),
									getObjs());
							d_control.updateAvailable();
							d_control.setValue(state);
							d_control.setModified(false);
						});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void update(Events events)
		{
			// The enabled state is re-evaluated on every event, because the active scenario can
			// change while the same objects stay bound. The control is disabled whenever the
			// default scenario is active.
			super.update(events);
			d_control.setEnabled(!d_wrappedComp.getActive().isDefault());
		}
	}

	/**
	 * Section that holds additional controls for proxy objects.
	 */
	private static class ProxySect extends EditorPanel
	{
		/**
		 * Builds the button that selects the referenced objects.
		 */
		public ProxySect()
		{
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;

			HTMLBtn button = new HTMLBtn(Intl.intl("Select Objects"));
			gb.addRow(new Object[] { button, 0 });
			addConnection(new SelectProxyObjConn(button));
		}

		/**
		 * Tests for properties that this component will display and edit
		 *
		 * @param props The properties to test.
		 */
		public static boolean testProps(Set<TypedProp<?>> props)
		{
			return props.contains(Proxy.OBJ);
		}
	}

	/**
	 * Simple property connection that auto updates "Select Proxy Objects" label.
	 */
	private static class SelectProxyObjConn
			extends ASinglePropConnection<CompElementActions.IObjectProp<IMerlinObj, IMerlinObj>, HTMLBtn>
	{
		/**
		 * Add listener on control.
		 *
		 * @param control The _control_, to manipulate.
		 */
		public SelectProxyObjConn(HTMLBtn control)
		{
			super(new CompElementActions.DefProp(Proxy.OBJ), control);
			control.addActionListener(e -> UIHook
									                               .run(control,
									                              	 "SelectProxyObjConn.action",
									                              	 new MerlinOpImpl((app, md) ->
									                                   {
									                              	 // The restore-selection entry is inserted before the
									                              	 // selection changes, so undo returns to the objects
									                              	 // that were selected before.
									                              	 Undo.begin(Intl.intl("Select Objects"));
									                              	 List<IMerlinObj> proxyTargets = streamProxyTargets(getObjs())
									                              			                              .toList();
									                              	 Undo.insertUndoEntry_restoreSelection(md);
									                              	 md.selection.set(proxyTargets);
									                              	 Undo.end(md);
									                                   }),
									                              	 0));
		}

		/**
		 * D.n.a. - action handler.
		 */
		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, IMerlinObj> prop,
												Collection<? extends IMerlinObj> selObjs, HTMLBtn comp)
		{
		}

		/**
		 * Helper that extracts proxy references.
		 *
		 * @param selObjs The _selObjs_, to examine.
		 *
		 * @return A stream over the proxy targets, if any.
		 */
		private Stream<IMerlinObj> streamProxyTargets(Collection<? extends IMerlinObj> selObjs)
		{
			// Proxies without a target map to null and are dropped, so the stream holds only real
			// targets.
			return CompElementActions.flattenToLocallyDefined(Proxy.OBJ, selObjs).stream()
							.map(obj -> (IMerlinObj)obj.getWithDetails(Proxy.OBJ).orElse(null))
							.filter(refObj -> refObj != null);
		}

		/**
		 * Connection method that constructs "Select <type>" text.
		 */
		@Override
		protected void initFromProp(CompElementActions.IObjectProp<IMerlinObj, IMerlinObj> prop,
																Collection<? extends IMerlinObj> selObjs, HTMLBtn comp)
		{
			MerlinData md = MerlinApp.getAppData();
			Function<IMerlinObj, String> getCategoryName = obj -> EntryPointFactory.get(obj).getCategoryName(md, obj);

			// With nothing bound, or no targets, the button keeps its previous text.
			if (selObjs.isEmpty())
				return;

			// The set removes duplicates. Two proxies pointing at the same object produce the
			// single-target text "Select referenced <category>" rather than "Select 2 referenced
			// objects".
			Set<IMerlinObj> targets = streamProxyTargets(selObjs).collect(Collectors.toSet());

			if (targets.isEmpty())
				return;

			String text = null;

			if (targets.size() == 1)
			{
				IMerlinObj first = targets.iterator().next();
				String     type  = getCategoryName.apply(first);
				// The category name is escaped because the button renders its text as HTML.
				text = String.format(Intl.intl("Select referenced %s"), guiUtil.escapeHTML(type));
			}
			else
				text = String.format(Intl.intl("Select %d referenced objects"), targets.size());

			comp.setText(text);
		}
	}

	public static class EditorPanel extends guiPanel implements IPropConnection
	{
		private static final long            serialVersionUID = 475979557780107511L;
		private List<IPropConnection>        d_conns = new LinkedList<>();
		private Collection<? extends IMerlinObj>             d_objs = Collections.EMPTY_LIST;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setVisible(boolean visible)
		{
			// The separator in front of this section follows its visibility, but only when the
			// parent is an APropEditPanel.
			super.setVisible(visible);
			Container parent = getParent();
			if (parent instanceof APropEditPanel)
				((APropEditPanel)parent).setPriorSeparatorVisible(this, visible);
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#update(thunderheadeng.util.Events)
		 */
		@Override
		public void update(Events events)
		{
			// Events, commits, binds and releases reach the connections in the order they were
			// added.
			for (IPropConnection conn : d_conns)
				conn.update(events);
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#commit()
		 */
		@Override
		public void commit()
		{
			for (IPropConnection conn : d_conns)
				conn.commit();
		}

		protected void addConnection(IPropConnection conn)
		{
			// A connection added after bind is not bound until the next bind call.
			d_conns.add(conn);
		}

		public void addConnections(Collection<IPropConnection> connections)
		{
			d_conns.addAll(connections);
		}

		protected void removeConnection(IPropConnection conn)
		{
			d_conns.remove(conn);
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#bind(java.util.Collection)
		 */
		@Override
		public void bind(Collection<? extends IMerlinObj> objs)
		{
			d_objs = objs;
			for (IPropConnection conn : d_conns)
				conn.bind(objs);
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#release()
		 */
		@Override
		public void release()
		{
			for (IPropConnection conn : d_conns)
				conn.release();
			// Released panels report an empty list, never null, from getObjects.
			d_objs = Collections.EMPTY_LIST;
		}

		public Collection<? extends IMerlinObj> getObjects()
		{
			return d_objs;
		}
	}

	public static class LabelGenerator implements IScenarioLabelGenerator
	{
		private final MerlinData d_md;

		public LabelGenerator(MerlinData md)
		{
			d_md = md;
		}

		/* (non-Javadoc)
		 * @see merlin.gui.labels.ILabelGenerator#getSelection()
		 */
		@Override
		public Collection<? extends IMerlinObj> getSelection()
		{
			return d_md.selection.getSelected(IMerlinObj.class);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Boolean getState(Collection<Object> props)
		{
			// false, not null, is returned here. null means the overrides are mixed.
			if (props == null)
				return false;

			var selected = d_md.selection.getSelected(IMerlinObj.class);
			// The state is computed against the live selection, not against the objects bound to
			// any panel.
			var state    = ScenarioUtil.getScenarioOverrideState(d_md.scenarios.getActive(), selected);

			if (ScenarioUtil.isMixedOverrides(state, props))
				return null;
			else
				return (Boolean)ScenarioUtil.isLabelActiveOverride(d_md, selected, props);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized)
		{
			if (props == null)
				return;

			var sel   = getSelection();
			var state = ScenarioUtil.getScenarioOverrideState(d_md.scenarios.getActive(), sel);
			// The given props are taken out of the mixed set, so after applying they are uniformly
			// either customized or not across the selection.
			state.mixed().removeAll(props);

			if (setCustomized)
				state.overrides().addAll(props);
			else
				state.overrides().removeAll(props);
			ScenarioUtil.applyScenarioOverrideState(d_md, d_md.scenarios.getActive(), sel, state);
		}
	}

	/**
	 * A new generator is created on every call and uses the app data current at that moment.
	 */
	public static ILabelGenerator getSelectionOverrideCallback()
	{
		return new LabelGenerator(MerlinApp.getAppData());
	}

	public static WrappedComp<guiLabel> lblOverride(
																									EditorPanel pnl, IDisplayProp<?> prop)
	{
		return getSelectionOverrideCallback().lbl(prop);
	}

	public static WrappedComp<guiLabel> lblOverride(
																									EditorPanel pnl, String text, String tooltip, Object prop)
	{
		return getSelectionOverrideCallback().lbl(prop, text, tooltip);
	}

	public static WrappedComp<guiLabel> lblOverride(EditorPanel pnl, String text,
																									String tooltip, Set<Object> props)
	{
		return getSelectionOverrideCallback().lbl(text, tooltip, props);
	}

	public static WrappedComp<guiMultiStateCheckBox> checkBoxOverride(
																																		EditorPanel pnl, IDisplayProp<?> prop,
																																		boolean asPropLabel)
	{
		return getSelectionOverrideCallback().checkbox(prop, asPropLabel);
	}

	public static WrappedComp<guiMultiStateCheckBox> checkBoxOverride(String text,
																																		String tooltip, IDisplayProp<?> prop)
	{
		return getSelectionOverrideCallback().checkbox(prop, text, tooltip);
	}

	public static <T> WrappedComp<guiComboBox<T>> comboBoxOverride(
																																 EditorPanel pnl,
																																 Function<T, Pair<String, String>> formatter, Collection<T> items,
																																 ILabelGenerator labels, Object prop)
	{
		return labels.combo(formatter, items, Set.of(prop));
	}

	public static boolean isActiveScenarioOverride(EditorPanel pnl, Set<Object> props)
	{
		// The check uses the objects bound to pnl, not the current selection.
		return ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), pnl.getObjects(), props);
	}

	public static boolean isActiveScenarioOverride(EditorPanel pnl, Object prop)
	{
		return isActiveScenarioOverride(pnl, Set.of(prop));
	}

}
