/*
 * Lets the user steer a handle manipulation by typing coordinates and finish it with Commit or
 * Cancel. The location section shows the point the HandleMgr last reached, or else its start
 * point. Typed points pass through the manipulator's snap constraint before the handle moves and
 * the render component repaints. Both sections read their state from the HandleMgr, not from their
 * props, so update() refreshes them by passing null.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;

public class HandleManipPanel extends APropEditPanel<MerlinProps> {

	//======================================================
	// serialization
	
	private static final long serialVersionUID = -8253549904926373509L;

	//======================================================
	// data
	
	private final Component d_renderComponent;
	private final HandleMgr d_handleMgr;
	private LocPanel d_locPanel;
	private CreateBtPanel d_createPanel;
	
	//======================================================
	// constructors

	public HandleManipPanel(HandleMgr handleMgr, Component renderComp) {
		super();
		
		d_handleMgr = handleMgr;
		d_renderComponent = renderComp;

		d_locPanel = new LocPanel();
		d_createPanel = new CreateBtPanel();
		// Each section gets its own empty MerlinProps, and neither section reads it.
		d_locPanel.setProps(new MerlinProps());
		d_createPanel.setProps(new MerlinProps());

		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}

	//======================================================
	// implementation
	
	public void update() {
		d_locPanel.updateFromProps(null);
		d_createPanel.updateFromProps(null);
	}
	
	@Override
	public boolean requestFocusInWindow() {
		// Focus goes straight to the X coordinate field of the location section.
		return d_locPanel.getXFld().requestFocusInWindow();
	}
	
	//======================================================
	// utility classes

	private class LocPanel extends LocationPanel<MerlinProps> {

		private static final long serialVersionUID = -6077636088698020673L;
		/**
		 * One permit guards both update directions. Because tryAcquire does not wait, a nested
		 * call, such as one set off by setValue during updateFromProps, returns at once instead of
		 * looping or blocking.
		 */
		private final Semaphore d_lock = new Semaphore(1);

		@Override
		protected void updateFromProps(MerlinProps props) {
			if(!d_lock.tryAcquire()) return;
			try {
				// Nothing is shown unless a manipulation is active. The last manipulated point
				// takes precedence over the begin point, and if both are null the field keeps its
				// value.
				if(!d_handleMgr.isModifying()) return;
				Point3d p = d_handleMgr.getManipLast();
				if(p == null)
					p = d_handleMgr.getManipBegin();
				if(p != null)
					setValue(new UnitPoint3D(p, Geometry.LENGTH_UNIT));
			} finally { d_lock.release(); }
		}

		@Override
		protected void updateToProps(MerlinProps props) {
			if(!d_lock.tryAcquire()) return;
			try {
				try {
					if(!d_handleMgr.isModifying()) return;
					IsectInfo isect = null;
					Point3d p = getValue().getPoint3dValue(Geometry.LENGTH_UNIT);
					// check if snap to something
					ISnapConstraint constraint = d_handleMgr.getManipConstraint();
					// With a snap constraint, the typed point is replaced by the first snapped
					// intersection; if nothing snaps, p becomes null and the handle stays put.
					// Without a constraint, the typed point is used as is with a null
					// intersection.
					if(constraint != null) {
						Collection<IsectInfo> ii = constraint.snapPoint(() -> {}, p);
						if(!ii.isEmpty()) {
							isect = ii.iterator().next();
							p = isect.isectPoint;
						} else
							p = null;
					}

					if(p != null) {
						d_handleMgr.manip(isect, p);
						d_renderComponent.repaint();
					}

				} catch(ManipException err) { 
				} catch(Throwable err) {
					// A ManipException is ignored silently, while any other Throwable is printed
					// and then swallowed.
					err.printStackTrace(); 
				}
			} finally { d_lock.release(); }
		}

	}
	
	private class CreateBtPanel extends APropEditPanel<MerlinProps> {

		private static final long serialVersionUID = 8098179489673551372L;
		
		private final JButton d_commitBtn = initButton(new JButton(Intl.intl("Commit")), new IPropEditCommand() {
			@Override		
			public void updateProp(Component src, boolean hardValidate) {
				// Commit checks this section and then the location section, and calls end(true)
				// only if both pass.
				if(!validateData(hardValidate, hardValidate))
					return;
				if(!d_locPanel.validateData(hardValidate, hardValidate))
					return;
				d_handleMgr.end(true);
			}
		});
		private final JButton d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")), new IPropEditCommand() {
			@Override		
			public void updateProp(Component src, boolean hardValidate) {
				if(!validateData(hardValidate, hardValidate))
					return;
				d_handleMgr.end(false);
				d_renderComponent.repaint();
			}
		});
		
		public CreateBtPanel() {
			super();
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_commitBtn);
			gb.addRow(d_cancelBtn);
		}

		@Override
		protected void updateFromProps(MerlinProps props) {
			// Commit needs an active manipulation that has changed something, while cancel needs
			// only an active one.
			d_commitBtn.setEnabled(d_handleMgr.isModifying() && d_handleMgr.isModified());
			d_cancelBtn.setEnabled(d_handleMgr.isModifying());
		}

		@Override
		protected void updateToProps(MerlinProps props) {
		}

	}
	
}
