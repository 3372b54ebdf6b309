/*
 * Timed changes to a simulation's model, each applied to a KB by apply. KB.step runs every queued
 * event whose time has come, in time order and then in the order added. The three blockage
 * operations share setTris, which writes a speed modifier onto the blockage's triangles of the
 * mesh. The other operations set visibility, a component's speed modifier, or a door queue's open
 * state and direction.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.Blockage;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.elevator.ITimeEstimate;

import java.io.Serializable;

import javax.vecmath.Vector2d;

/** A change of the model at a set time of the simulation (see KB.addEvent). */
public abstract class EngineOp implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Called by KB.step once the simulation time reaches the event's time (within 1e-9 s), before
	 * sources, agents and queues are updated in that step.
	 */
	public abstract void apply(KB kb);

	/**
	 * Ids outside the mesh's triangle array are skipped. A null modifier takes the blockage off
	 * its triangles. resetClearance runs once, after every triangle is set.
	 */
	private static void setTris(KB kb, Blockage b, SpeedModifier m) {
		Tri[] tris = kb.getMesh().getTris();
		for (int id : b.triIds)
			if (id >= 0 && id < tris.length)
				tris[id].setBlockage(m);
		kb.getMesh().resetClearance();
	}

	/** An obstacle comes into place: its triangles take its speed modifier. */
	public static class AddBlockage extends EngineOp {
		private static final long serialVersionUID = 1L;
		private final Blockage d_blockage;

		public AddBlockage(Blockage blockage) {
			d_blockage = blockage;
		}

		@Override
		public void apply(KB kb) {
			// Marked active first, so a later SetBlockageSpeedModifier also updates the triangles.
			d_blockage.setActive(true);
			setTris(kb, d_blockage, d_blockage.getSpeedModifier());
		}
	}

	public static class RemoveBlockage extends EngineOp {
		private static final long serialVersionUID = 1L;
		private final Blockage d_blockage;

		public RemoveBlockage(Blockage blockage) {
			d_blockage = blockage;
		}

		@Override
		public void apply(KB kb) {
			d_blockage.setActive(false);
			setTris(kb, d_blockage, null);
		}
	}

	public static class SetBlockageSpeedModifier extends EngineOp {
		private static final long serialVersionUID = 1L;
		private final Blockage d_blockage;
		private final SpeedModifier d_modifier;

		public SetBlockageSpeedModifier(Blockage blockage, SpeedModifier modifier) {
			d_blockage = blockage;
			d_modifier = modifier;
		}

		@Override
		public void apply(KB kb) {
			// The modifier is always stored. While inactive, the triangles keep their state, and a
			// later AddBlockage applies the stored modifier through getSpeedModifier.
			d_blockage.setSpeedModifier(d_modifier);
			if (d_blockage.isActive())
				setTris(kb, d_blockage, d_modifier);
		}
	}

	public static class SetAnimatedGeomVisible extends EngineOp {
		private static final long serialVersionUID = 1L;
		private final AnimatedGeom d_geom;
		private final boolean d_visible;

		public SetAnimatedGeomVisible(AnimatedGeom geom, boolean visible) {
			d_geom = geom;
			d_visible = visible;
		}

		@Override
		public void apply(KB kb) {
			d_geom.setVisible(d_visible);
		}
	}

	/** Changes the speed of occupants on a component. */
	public static class SetSpeedModifier extends EngineOp {
		private static final long serialVersionUID = 1L;
		private final ANode d_node;
		private final SpeedModifier d_modifier;

		public SetSpeedModifier(ANode node, SpeedModifier modifier) {
			d_node = node;
			d_modifier = modifier;
		}

		@Override
		public void apply(KB kb) {
			d_node.setSpeedModifier(d_modifier);
		}
	}

	/** Opens or closes a door, or makes it one-way. */
	public static class SetDoorState extends EngineOp {
		private static final long serialVersionUID = 1L;
		private final ANode d_door;
		private final boolean d_open;
		private final Vector2d d_direction;

		/**
		 * Private, so instances come only from the three factories below.
		 */
		private SetDoorState(ANode door, boolean open, Vector2d direction) {
			d_door = door;
			d_open = open;
			d_direction = direction;
		}

		public static SetDoorState openDoor(ANode door) {
			return new SetDoorState(door, true, null);
		}

		/** Closes the door (occupants go another way; reopen says when the model opens it again). */
		public static SetDoorState closeDoor(ANode door, ITimeEstimate reopen) {
			return new SetDoorState(door, false, null);
		}

		public static SetDoorState openAndSetDirection(ANode door, Vector2d direction) {
			return new SetDoorState(door, true, direction);
		}

		@Override
		public void apply(KB kb) {
			DoorQueue dq = d_door.doorQueue;
			// A door node without a queue is left unchanged.
			if (dq == null)
				return;
			dq.setOpen(d_open);
			// openDoor and closeDoor pass a null direction here; openAndSetDirection passes its
			// vector.
			dq.setDirection(d_direction);
		}
	}
}
