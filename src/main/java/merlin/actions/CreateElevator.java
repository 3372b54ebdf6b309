package merlin.actions;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.RestorableProperties;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.NewElevatorDlg;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class CreateElevator extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK =
		new UIHook(new CreateElevator(), Intl.intl("Create Elevator...,-,Create an Elevator based on the selected room."), EntryPointFactory.elevatorIcon);
	
	public CreateElevator()
	{
		// Listens for EgressRoom selection changes; update(null) sets the initial enabled state.
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getApp().getData();
		// ElevatorRoom is an EgressRoom, so the second test keeps the action off when only
		// elevator rooms are selected.
		setEnabled( md.selection.isExclusive(EgressRoom.class) && !md.selection.isExclusive(ElevatorRoom.class) );
	}
	
	public static IElevatorTimingModel getLastTimingModel(MerlinData md)
	{
		ActionProps props = (ActionProps) md.actionProperties.getActionProps(ActionProps.KEY);
		// The default model is used until props have been stored.
		return props == null ? IElevatorTimingModel.DEF_MODEL : props.get(ActionProps.PROP_TIMING_MODEL);
	}
	
	private static NameGenerator constructNameGen(String baseName, ElevatorRoot elevators)
	{
		NameGenerator nameGen = new NameGenerator(baseName);
		elevators.flatten(Elevator.class).forEach(e -> nameGen.registerName(e.getName()));
		return nameGen;
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// Elevator rooms in a mixed selection are dropped.
		Collection<EgressRoom> sel = md.selection.getSelected(EgressRoom.class).stream()
				.filter(room -> !(room instanceof ElevatorRoom))
				.collect(Collectors.toList());
		
		Set<IMerlinObj> inUseDoorDeletes = new LinkedIdentityHashSet<>();
		boolean selectDeletes = false;
		
		// get the input parameters
		NewElevatorDlg elevatorDlg = new NewElevatorDlg(app.getActiveFrame(), md);
		
		boolean newActionProps = false;
		ActionProps props = (ActionProps) md.actionProperties.getActionProps(ActionProps.KEY);
		if (props == null) { props = new ActionProps(); props.set(ActionProps.PROP_NAME, Intl.intl("Elevator")); newActionProps = true; }

		{
			// The default load comes from the first selected room only. sel must be non-empty
			// here, or next() throws.
			UnitDouble elevArea = sel.iterator().next().getArea();
			double rawDefNomLoad = Elevator.getNominalLoad(elevArea, 1.0);
			double adjDefNomLoad = (int) (Math.round(rawDefNomLoad * 100.0) / 100.0);
			UnitDouble nomLoad = new UnitDouble(adjDefNomLoad, SIUS.unit(9));
			// This overwrites any stored nominal load each time the dialog opens.
			props.set(ActionProps.PROP_NOMINAL_LOAD, nomLoad);
		}
		
		elevatorDlg.load(md, sel, props);
		// Anything but 1 cancels before the lock is taken or the model is touched.
		if (elevatorDlg.doModal() != 1) {
			return; // nothing to do
		}
		
		// do the work of creating the elevator
		// error handling: basically the idea is to acquire all the data and make sure that it makes sense before touching the model
		// and then to do the actual construction of the elevator atomically, as part of an undo block

		Exception exc = null;
		try (MerlinData.WriteLock lock = md.lockWrite()) // lock until we're done performing the work
		{

			// New props are stored only after OK, so a cancelled dialog leaves no trace.
			if (newActionProps) md.actionProperties.setActionProps(ActionProps.KEY, props);
			elevatorDlg.save(md, props);
			
			Map<EgressRoom,NewElevatorInfo> createInfos =
				getElevatorInfos(md, sel, props.get(ActionProps.PROP_TRAVEL_DIR),
								 new Floor[] { props.get(ActionProps.PROP_BOTTOM_FLOOR), props.get(ActionProps.PROP_TOP_FLOOR) });
			
			for (NewElevatorInfo info : createInfos.values())
			{
				// check for usage of elevator shaft doors by other objects
				Dependencies.getObjReferences(md, MerlinDepSnapshot.ALL_SCENARIOS,
						Filters.accept(info.deletes).and(o -> o instanceof EgressDoor),
										(src, link, target) -> { if (src instanceof GotoExits) inUseDoorDeletes.add((IMerlinObj) target); });
			}
			
			// see if the user needs to be asked any questions or if the user needs to abort the elevator creation in order to make changes elsewhere
			
			if (!inUseDoorDeletes.isEmpty()) {
				String msg =
						String.format(Intl.intl("The resulting elevator shaft passes through %d referenced exits.\nThe exits must be manually deleted before creating the elevator.\nClick OK to cancel the elevator and highlight the exits."),
								inUseDoorDeletes.size());
				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Exits in Elevator Shaft"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
				// Even OK abandons the creation; the branch below only selects the exits.
				if (option != JOptionPane.OK_OPTION)
					return; // do nothing except allow the user to cancel out of the operation
			} else {
				// ask user if they want to delete object in the elevator shaft
				// ignore deleting doors that we'll clean up for now since it is most likely an intended action

				// the base room itself is always deleted, so it is not counted either
				int nonDoorDeletes = createInfos.entrySet().stream().mapToInt(kvPair ->
					kvPair.getValue().deletes.size() - 1 - kvPair.getKey().getDoors().size()).sum();
				
				if (nonDoorDeletes > 0)
				{
					int totalDeletes = createInfos.values().stream().mapToInt(newElevatorInfo -> newElevatorInfo.deletes.size()).sum();
					String msg =
							String.format(Intl.intl("Creation of the elevator shaft requires %d objects to be deleted.\nWould you like to continue (Click No to highlight the deletion objects)?"),
									 totalDeletes);
					int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Delete Objects in Elevator Shaft?"),
																JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					// No selects the objects instead of creating. Cancel or closing the dialog
					// changes nothing.
					if (option == JOptionPane.NO_OPTION) { selectDeletes = true; } // select the objects that would be deleted
					else if (option != JOptionPane.YES_OPTION) { return; } // do nothing
				}
			}

			// if the user needs to manually select exits (by hand) to solve problems, then do that as the action instead of trying to create the elevator
			
			if (!inUseDoorDeletes.isEmpty())
			{
				// The selection change gets its own undo block, recorded before the selection is
				// replaced.
				Undo.begin(Intl.intl("Select Deletion Exits"));
				Undo.insertUndoEntry_restoreSelection(md);
				md.selection.set(inUseDoorDeletes);
				Undo.end(md);	
				return;
			}

			// If the user asks to delete objects in the elevator shaft, then do that as the action instead of trying to create the elevator

			if (selectDeletes)
			{
				Undo.begin(Intl.intl("Select Deletion Objects"));
				Undo.insertUndoEntry_restoreSelection(md);
				
				// Merging into one set drops objects shared between infos.
				Set<IMerlinObj> allDeletes = new HashSet<>();
				createInfos.values().forEach(info -> allDeletes.addAll(info.deletes));

				md.selection.set(allDeletes);
				Undo.end(md);	
				return;
			}

			// make sure we can gen a name
			
			String inputName = props.get(ActionProps.PROP_NAME);
			// Seeded with every existing elevator name. generateAndRegisterName registers each new
			// one, so elevators made in one run also get distinct names.
			NameGenerator nameGen = constructNameGen(inputName, md.elevators);
			
			// do the work

			Undo.begin(Intl.intl("Create Elevator"));
			
			for (Map.Entry<EgressRoom, NewElevatorInfo> kvPair : createInfos.entrySet()) // for each room, create an elevator if something connects
			{
				try {
					createElevator(md, nameGen.generateAndRegisterName(), props.get(ActionProps.PROP_TYPE), props.get(ActionProps.PROP_NOMINAL_LOAD),
									kvPair.getValue(), kvPair.getKey(),
									props.get(ActionProps.PROP_TIMING_MODEL), props.get(ActionProps.PROP_OPEN_CLOSE_TIME),
									props.get(ActionProps.PROP_CALL_DISTANCE), props.get(ActionProps.PROP_DOUBLE_DECK));

					// Rooms whose geometry was cut are cleaned only after their elevator exists.
					EgressRoom.cleanup(md, kvPair.getValue().toClean);
				} catch (Exception e) {
					// The first failure stops the loop. Elevators created earlier in it belong to
					// the same undo block, which ends with a false success flag.
					exc = e;
					break;
				}
			}
			Undo.end(md, exc == null);
		}

		if (exc != null) {
			exc.printStackTrace();
			app.error(Intl.intl("Elevator Create Error"), String.format(Intl.intl("The elevator could not be created:%n%s"), exc.getLocalizedMessage()));
		}
	}
	
	// Find all the changes / information we need to construct an elevator
	
	public static Map<EgressRoom,NewElevatorInfo> getElevatorInfos(MerlinData md, Collection<EgressRoom> baseRooms, Vector3d travelDir, Floor[] floorBounds)
	{
		// Linked so that iteration follows selection order, which getNewElevatorInfo relies on.
		// Rooms are keyed by identity, not equals.
		Map<EgressRoom,NewElevatorInfo> newElevatorInfos = new LinkedIdentityHashMap<>();
		for (EgressRoom room : baseRooms) // for each room, create an elevator if something connects
		{
			NewElevatorInfo newInfo = getNewElevatorInfo(md, room, travelDir, floorBounds, newElevatorInfos);
			if (newInfo != null) newElevatorInfos.put(room, newInfo);
		}
		
		return newElevatorInfos;
	}
	
	public static NewElevatorInfo getNewElevatorInfo(MerlinData md, EgressRoom baseRoom, Vector3d travelDir, Floor[] floorBounds,
													  Map<EgressRoom,NewElevatorInfo> otherNewInfos)
	{
		// A base room swallowed by an earlier shaft gets no elevator. The null keeps it out of the
		// map.
		if (isAlreadyMarkedForDelete(otherNewInfos.values(), baseRoom))
			return null; // no need for any work...
		
		// extrusion "boxes" - used to subtract filled areas from rooms
		
		Vector3d[] extrudeVecs = getExtrusionVecs(md, baseRoom, travelDir, floorBounds);

		// extrusion models - used to cut shaft doors
		
		Model[] shafts = getElevatorShafts(md, baseRoom, extrudeVecs[0], extrudeVecs[1]);
		
		// make a bounding function to select only objects inside the elevator region we want to make
		// filter out any elevator rooms already present and any that are outside the floor bounds
		
		UnitDouble minz = floorBounds[0] != null ? floorBounds[0].getWorkingZ() : new UnitDouble(Double.NEGATIVE_INFINITY, SI.METER);
		UnitDouble maxz = floorBounds[1] != null ? floorBounds[1].getWorkingZ() : new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);
				
		Set<IMerlinObj> delComponents = new LinkedIdentityHashSet<>(); // amalgamate all deletions - avoids deleting anything twice (in case of geom merging)
		
		Predicate<EgressRoom> roomFilter = new Predicate<EgressRoom>()
		{
			@Override
			public boolean test(EgressRoom o) {
				// The floor z range is inclusive at both ends.
				if (o instanceof ElevatorRoom || o == baseRoom)
					return false;
				UnitDouble floorz = ElevatorUtil.getFloor(md, o).getWorkingZ();
				return floorz.compareTo(minz) >= 0 && floorz.compareTo(maxz) <= 0;
			}
		};
		
		List<Pair<EgressRoom,IGeomNode>> roomChanges = new ArrayList<>();
		List<EgressRoom> toClean = new ArrayList<>();
		
		// find all the geometry and objs we have to modify and delete (handle problems: no doors in shaft, cards in shaft, etc...)
		// to function, the input otherNewInfos has to be ordered correctly
		
		for (Model shaft : shafts) {
			subtractShaft(md, shaft, roomFilter, roomChanges, delComponents, toClean::add, otherNewInfos);
		}

		// Skipped when an earlier info already deletes it, so each object is deleted only once
		// across all infos.
		if (!isAlreadyMarkedForDelete(otherNewInfos.values(), baseRoom))
			delComponents.add(baseRoom); // make sure to delete the base room if we are building an elevator in it
		
		for (IEgressConnector door : baseRoom.getDoors()) {
			if (!isAlreadyMarkedForDelete(otherNewInfos.values(), door)) // it is possible for the door to go to an already deleted room...
				delComponents.add(door);
		}
		
		return new NewElevatorInfo(roomChanges, delComponents, extrudeVecs, roomFilter, toClean);
	}

	public static void createElevator(
			MerlinData md,
			String name, ElevatorType type, UnitDouble nominalLoad,
	        NewElevatorInfo elevatorChanges,
	        EgressRoom baseRoom,
	        IElevatorTimingModel timing, UnitDouble openCloseTime,		
	        UnitDouble callDistance, boolean isDoubleDeck) throws Exception
	{
		// do the work of changing/removing geometry:
		
		for (Pair<EgressRoom,IGeomNode> roomChange : elevatorChanges.roomChanges) {
			// The undo entry is recorded before the room's geometry is replaced.
			Undo.insertUndoEntry_restore(md, roomChange.v1);
			roomChange.v1.setGeom(roomChange.v2);
		}
		
		// Cuts and deletes are applied before connection offsets are searched.
		Delete.headlessDelete(md, elevatorChanges.deletes, true);

		// create new Elevator
		// first find all the appropriate connection points and attach ElevatorRooms to the base room to match the Floor components

		List<Vector3d> offsets = findConnectionOffsets(md, baseRoom, elevatorChanges.extrudeVecs[0], elevatorChanges.extrudeVecs[1], elevatorChanges.roomFilter);
		List<ElevatorRoom> erooms = createElevatorRooms(baseRoom, offsets);
		// Thrown after the geometry edits and deletes above. run() catches it and ends the undo
		// block with a failure flag.
		if (erooms.isEmpty()) throw new Exception(Intl.intl("Resulting elevator did not connect to any floor geometry."));
		assert(erooms.size() == offsets.size());
		
		// create the object, initialize with default timing data

		Elevator elevator = new Elevator(name, type);
	
		elevator.addAll(erooms);
		elevator.setDoubleDeck(isDoubleDeck);
		elevator.setTimingModel(timing);
		
		// Open and close each get half of the combined time, for example 4 s giving 2 s each.
		UnitDouble openTime = openCloseTime.scale(0.5), closeTime = openTime;
		
		// Defaults to the lowest level, since offsets are sorted by ascending z. The loop below
		// switches to the room with a zero offset, the base room's own level.
		ElevatorRoom dischargeRoom = erooms.get(0);
		
		for (int m = 0; m < offsets.size(); ++m) {
			Vector3d offset = offsets.get(m);

			ElevatorRoom er = erooms.get(m);

			double offsetDist = offset.length();
			if (theUtil.eq0(offsetDist, 1e-6))
				dischargeRoom = er;
			
			er.setName(null); // null names for ElevatorRooms

			Elevator.LevelData ld = new Elevator.LevelData(openTime, closeTime, new UnitDouble(0.0, SI.SECOND));
			elevator.setLevelData(erooms.get(m), ld);
		}
		
		// add in default data
		
		elevator.setDischargeRoom(dischargeRoom);
		elevator.setInitRoom(dischargeRoom);
		elevator.setNominalLoad(nominalLoad);
		elevator.setCallDistance(callDistance);
		
		// The new elevator is appended after all existing elevators.
		AddObject.add(md, md.elevators, md.elevators.getMembers().size(), new Elevator[] { elevator });
	}
	
	private static Vector3d[] getExtrusionVecs(MerlinData md, EgressRoom baseRoom,
	                                            Vector3d travelDir, Floor[] floorBounds) // bottom and top translation vectors of the shaft
	{
		// The overall floor bounds are computed only when a floor bound is missing.
		AABox modelBounds = floorBounds[0] != null && floorBounds[1] != null ? null : getBounds(md.floors); // don't bother creating if not needed
		AABox baseBox = baseRoom.getBounds();
	
		AABox bottomBounds = floorBounds[0] != null ? getBounds(floorBounds[0]) : modelBounds;
		AABox topBounds = floorBounds[1] != null ? getBounds(floorBounds[1]) : modelBounds;
		
		// Lowering by the room height places the top of the bottom copy of the room at the lowest
		// floor geometry. For example, a bottom min z of 0 and a room height of 3 give minz = -3.
		double minz = bottomBounds.getMinZ() - baseBox.getHeight();
		double maxz = topBounds.getMaxZ();
		
		// try to ensure a bit of space between the top floor geometry and the next floor geom by > 6.0 by adjusting back the maxz:
		
		if (floorBounds[1] != null && maxz > floorBounds[1].getWorkingZ().getValue(Geometry.LENGTH_UNIT))
		{
			Floor topFloor = floorBounds[1];
			Floor nextFloor = getNextFloorUp(md, topFloor);
			if (nextFloor != null)
			{
				double topz = topFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
				double nextz = nextFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
				final double DIST_TO_HALFWAY_ERROR = 6.0; // 6 inches
				double maxz1 = nextz - UnitDouble.convert(DIST_TO_HALFWAY_ERROR, NonSI.INCH, Geometry.LENGTH_UNIT);
				
				if (maxz1 < topz) maxz1 = (topz + nextz) * 0.5; // only pick the halfway point if we would otherwise intersect the top floor
	
				if (maxz > maxz1) maxz = maxz1; // use the smaller value
			}
		}

		// This is the parameter along travelDir from the room's min corner to the plane z = maxz.
		// With travelDir (0,0,1), a room min z of 5 and maxz 20, the result is 15.
		double distTop = Inter3D.linePlaneIntersectionT(baseBox.getMin(), travelDir, new Plane3d(0, 0, 1, -maxz), 1e-6);
		double distBottom = Inter3D.linePlaneIntersectionT(baseBox.getMin(), travelDir, new Plane3d(0, 0, 1, -minz), 1e-6);
		
		// Index 0 is always the bottom translation and index 1 the top; callers rely on this
		// order.
		return new Vector3d[] { Util3D.scale(travelDir, distBottom), Util3D.scale(travelDir, distTop) };
	}
	
	/** returns the next floor up from topFloor, or null if there is no such floor */
	private static Floor getNextFloorUp(MerlinData md, Floor topFloor)
	{
		UnitDouble topFloorLoc = topFloor.getWorkingZ();
		
		Floor nextFloor = null;
		UnitDouble nextFloorDiff = new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);
		for (Floor floor : md.floors.getDeepMembers(Floor.class)) {
			if (floor == topFloor)
				continue; // skip, save some work
			
			UnitDouble diff = floor.getWorkingZ().sub(topFloorLoc);
			
			// need some sort of sane tolerence here - let's say that the floors have to be at least 1 micrometer apart, else they are considered to be in the same spot
			
			if (theUtil.gt0(diff.getValueNoUnit(), 1e-6) && // is higher z-height floor?
				diff.compareTo(nextFloorDiff) < 0) // smaller difference between floors?
			{
				nextFloor = floor;
				nextFloorDiff = diff;
			}
		}
		
		return nextFloor;
	}

	/** returns true if the geometry of the door becomes internal */
	private static boolean isInternalDoor(IEgressConnector door)
	{
		IEgressOccupiable[] rooms = door.getConnectedComps();
		// A door is internal when both sides connect to the same room.
		return rooms[0] == rooms[1];
	}
	
	private static Model[] getElevatorShafts(MerlinData md, EgressRoom baseRoom, Vector3d translateBottom, Vector3d translateTop)
	{
		List<Model> extrudeModels = new ArrayList<>();
		// Cloned because the shaft models are transformed and edited in place. The base room's own
		// model must stay unchanged.
		extrudeModels.add(baseRoom.getModel().clone());

		// grab any doors that go into multiple rooms - extrude those door edges separately and subtract them from the other rooms as well (to create door openings)
		
		for (IEgressConnector door : baseRoom.getDoors()) {
			if (isInternalDoor(door)) continue; // internal doors are already in the list because baseRoom is in the list
			if (!(door instanceof EgressDoor) || ((EgressDoor) door).isThin())
				continue; // thin doors are already in the list
			
			EgressDoor ed = (EgressDoor) door;
			Model doorModel = ed.getDoorGeom().asModel();
			// Door edges are tagged with group 1 so that the wall search below treats them as
			// extrusion outline edges.
			int[] groupid = { 1 };
			for (Edge edge : doorModel.getEdges())
				edge.groups = groupid;
			
			extrudeModels.add(doorModel);
		}
		
		TransformInfo tbottom = TransformUtil.translate(translateBottom.x, translateBottom.y, translateBottom.z).getInfo();
		TransformInfo ttop = TransformUtil.translate(translateTop.x, translateTop.y, translateTop.z).getInfo();

		List<Model> shafts = new ArrayList<>(extrudeModels.size());
		
		for (Model model : extrudeModels) {
			// The bottom copy is the model itself, translated in place. The walls and the top copy
			// are then added to it, so the returned shaft is bottom cap, walls and top cap.
			Model bottom = model;
			Model top = model.clone();
	
			bottom.transform(tbottom.xform, tbottom.getMatrix());
			top.transform(ttop.xform, ttop.getMatrix());
			
			// tag the extrusion walls (the surfaces of the extrusion "box")
			// find all the extrusion walls
			// don't worry about failing to find all the walls - many polygon models with internal partitions have faces separated by those internal edges etc...
			
			List<IParametric3D> extrudeWalls = new ArrayList<>();
			for (Face face : model.getFaces()) {
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						// Edges internal to a face do not bound the outline, so they get no wall.
						if (eu.edge.partOfGroup(1) && !face.isInternalEdge(eu.edge))
						{
							extrudeWalls.add(eu.edge.curve);
						}
					}
				}
			}
			
			// build extrusion walls
			
			if (extrudeWalls.isEmpty())
				continue; // not worth handing, don't do faceless edges...
			
			Vector3d translateVec = Util3D.sub(translateTop, translateBottom);
			for (IParametric3D wall : extrudeWalls) {
				// This is a quad from the bottom edge to the same edge shifted by the
				// top-minus-bottom translation.
				Point3d p1 = wall.get(0.0), p2 = wall.get(1.0), p3 = Util3D.add(p2, translateVec), p4 = Util3D.add(p1, translateVec);
				if (!model.addFace(0, new Plane3d(true, new Point3d[] { p1,p2,p3,p4}), Arrays.asList( new LineSeg3D(p1,p2), new LineSeg3D(p2,p3), new LineSeg3D(p3,p4), new LineSeg3D(p4,p1) ))) { } // ignore problems
			}

			model.merge(top);
			shafts.add(model);
		}

		return shafts.toArray(new Model[shafts.size()]);
	}
	
	private static AABox getBounds(Composite<?> group)
	{
		AABox bounds = new AABox();
		for (IMerlinGeomSrc geom : group.getDeepMembers(IMerlinGeomSrc.class)) {
			bounds.add(geom.getBounds());
		}
		return bounds;
	}
	
	private static <T extends IEgressObj> List<T> findObjs(MerlinData md, AABox testBox, Class<T> clazz, Predicate<EgressRoom> roomFilter)
	{
		return findObjs(md, new AABoxTest(testBox, 1e-6), clazz, roomFilter);
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends IEgressObj> List<T> findObjs(MerlinData md, ITest<AABox> test, Class<T> clazz, Predicate<EgressRoom> roomFilter)
	{
		List<T> rooms = new ArrayList<>();
		
		IResult<IDisplayableGeomSrc> potGeomResult = new IResult<IDisplayableGeomSrc>()
		{
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
				
				// The floor range and exclusions apply only to rooms. Doors, corridors and agents
				// pass regardless of floor.
				if (obj instanceof EgressRoom) { // transient room check
					if (!roomFilter.test((EgressRoom) obj)) return;
				}
				
				if (clazz.isInstance(obj)) {
					rooms.add((T) obj);
				}
			}
		};
		
		md.geomLocation.getLocator().find(test, potGeomResult, 1);

		// Agents are held by a separate locator, searched only when the requested class can hold
		// an agent.
		if (clazz.isAssignableFrom(EgressAgent.class))
			md.agentOverlapDetector.getLocator().find(test, potGeomResult, 1);
		
		return rooms;
	}
	
	/** if the room exists in changelist, then the latest updated version of geom is returned, else null */
	private static IGeomNode getUpdatedGeomIfPresent(List<Pair<EgressRoom,IGeomNode>> changeList, EgressRoom searchRoom)
	{
		return changeList.stream()
					.filter(kvPair -> kvPair.v1 == searchRoom)
					.map(kvPair -> kvPair.v2)
					.findFirst()
					.orElse(null);
	}
	
	private static boolean isAlreadyMarkedForDelete(Collection<NewElevatorInfo> otherInfos, IMerlinObj searchObj)
	{
		// Each mapped value is an info's delete set.
		return otherInfos.stream().map(info -> info.deletes).anyMatch(info -> info.contains(searchObj));
	}
	
	// subtract the newly created elevator shaft from the static geometry (rooms, doors with only one connecting room)
	
	private static void subtractShaft(MerlinData md, Model shaft, Predicate<EgressRoom> subtractFilter,
										List<Pair<EgressRoom,IGeomNode>> roomChanges,
										Collection<? super IEgressObj> delObjs, Consumer<EgressRoom> toClean,
										Map<EgressRoom,NewElevatorInfo> otherNewInfos)
	{
		AABox shaftBounds = shaft.getBoundingBox();
		List<IEgressObj> subGeom = findObjs(md, shaftBounds, IEgressObj.class, subtractFilter);
		for (IEgressObj obj : subGeom)
		{
			if (obj instanceof EgressRoom) { // subtract rooms
				EgressRoom room = (EgressRoom) obj;

				EgressRoom modRoom = room.clone();
				boolean willBeDeleted = false; // from what is seen in previous runs
				
				// Earlier infos are applied in map order. A later info's geometry for the same
				// room replaces an earlier one, so this depends on getElevatorInfos keeping
				// insertion order.
				for (NewElevatorInfo otherInfo : otherNewInfos.values()) // subtract previous wins
				{
					if (otherInfo.deletes.contains(room)) { willBeDeleted = true; break; }
					
					IGeomNode updatedGeom = getUpdatedGeomIfPresent(otherInfo.roomChanges, room);
					if (updatedGeom != null) modRoom.setGeom(updatedGeom);
				}
				
				if (willBeDeleted) continue;

				// False means the shaft removed nothing from this room, so no change is recorded.
				if (!modRoom.subVolume(shaft)) // no other subtractions to this room, so just continue
					continue;
				
				// A room left with no faces is deleted rather than kept with zero volume.
				if (modRoom.getModel().getFaces().isEmpty())
				{
					if (!isAlreadyMarkedForDelete(otherNewInfos.values(), room))
						delObjs.add(room); // don't create a new room with no volume! just delete the old one...
				} else {
					if (!isAlreadyMarkedForDelete(otherNewInfos.values(), room))
					{
						roomChanges.add(new Pair<>(room, modRoom.getGeom()));
						toClean.accept(room);
					}
				}
				
			} else if (obj instanceof EgressDoor) { // subtract doors which use only part of the target object
				
				EgressDoor door = (EgressDoor) obj;
				
				// try to determine if the door is attached to internal geometry; if not, shaft through
				
				Point3d[] boundary = door.getDoorGeom().getBoundary();
				// The door is cut only if the midpoint of its first edge, or of its second edge
				// for 4-point boundaries, lies inside the shaft.
				if (!shaft.contains(Util3D.getMidPoint(boundary[0], boundary[1])) &&
					(boundary.length != 4 || !shaft.contains(Util3D.getMidPoint(boundary[2], boundary[3])))) continue;
				
				if (isAlreadyMarkedForDelete(otherNewInfos.values(), obj))
					continue;
				
				delObjs.add(door);
			} else if (obj instanceof EgressCorridor) { // shaft delete corridor if either end door is deleted
				
				EgressCorridor corridor = (EgressCorridor) obj;
				
				// The corridor is deleted if the midpoint of either end door's edge lies in the
				// shaft.
				if (!shaft.contains(corridor.getDoor1().getEdge().evaluate(0.5)) &&
					!shaft.contains(corridor.getDoor2().getEdge().evaluate(0.5))) continue;
			
				if (isAlreadyMarkedForDelete(otherNewInfos.values(), obj))
					continue;
				
				delObjs.add(corridor);
			} else if (obj instanceof EgressAgent) {
				// delete agents with locations in the shaft
				EgressAgent agent = (EgressAgent) obj;
				if (shaft.contains(agent.getLocPoint()) &&
					!isAlreadyMarkedForDelete(otherNewInfos.values(), agent))
				{
					delObjs.add(obj);
				}
			}
		}
	}

	private static List<Vector3d> findConnectionOffsets(MerlinData md, EgressRoom baseRoom, Vector3d extrudeBottom, Vector3d extrudeTop, Predicate<EgressRoom> connectionFilter)
	{
		// the offsets are sorted by z-coordinate, so simply copying all the data will do for discharge point, etc...

		TreeSet<Vector3d> offsets = new TreeSet<>(new Comparator<Vector3d>()
		{
			@Override
			public int compare(Vector3d o1, Vector3d o2) {
				return theUtil.compare(o1.z, o2.z, 0.001); // 0.001 = 1mm resolution
			}
		});

		// now, find the connection points; for now, just find floors that have identical to one we care about
		// for each door, create a simple extrusion model indicating where the connection points can lie; extruded door cross sections must touch for a connection to be made
		// const dir used to determine which point of the door to select
		Vector3d extrudeDir = extrudeBottom.lengthSquared() == 0 ? extrudeTop : extrudeBottom;

		for (IEgressConnector door : baseRoom.getDoors()) {
			if (isInternalDoor(door)) continue;
			if (!(door instanceof EgressDoor)) continue;
			EgressDoor ed = (EgressDoor) door;
			Point3d[] boundary = ed.getDoorGeom().getBoundary();

			LineSeg3D extrudeEdge;

			// A 2-point boundary is a single edge. For 4 points, the pair used depends on whether
			// the base room is the door's first connected component.
			if (boundary.length == 2) {
				extrudeEdge = new LineSeg3D(boundary[0], boundary[1]);
			} else {
				IEgressOccupiable[] rooms = door.getConnectedComps();
				if (rooms[0] != baseRoom) {
					extrudeEdge = new LineSeg3D(boundary[0], boundary[1]);
				} else {
					extrudeEdge = new LineSeg3D(boundary[2], boundary[3]);
				}
			}

			LineSeg3D bottom = extrudeEdge.transform(Util.translateMat(extrudeBottom.x, extrudeBottom.y, extrudeBottom.z));
			LineSeg3D top = extrudeEdge.transform(Util.translateMat(extrudeTop.x, extrudeTop.y, extrudeTop.z));

			LineSeg3D side1 = new LineSeg3D(bottom.p1, top.p1);
			LineSeg3D side2 = new LineSeg3D(bottom.p2, top.p2);

			Model model = new Model();
			// The probe face is tagged with group Integer.MAX_VALUE so that findIntersectEdge can
			// pick out edges coming from it.
			model.addFace(Integer.MAX_VALUE, new Plane3d(true, new Point3d[] { bottom.p1, bottom.p2, top.p2, top.p1 }), Arrays.asList(bottom, side2, top, side1));

			AABox testBounds = model.getBoundingBox();
			List<EgressRoom> potConnectRooms = findObjs(md, testBounds, EgressRoom.class, connectionFilter);

			// now, for each candidate room, see if an edge of the room plus the candidate edge make up a simple 4x edge quadrilateral of the normal shape

			for (EgressRoom potRoom : potConnectRooms)
			{
				LineSeg3D isectEdge = findIntersectEdge(potRoom.getModel(), model);
				// Only a contact edge as long as the extruded door edge counts, so partial
				// overlaps make no connection.
				if (isectEdge != null && theUtil.eq(isectEdge.lengthSq(), bottom.lengthSq(), 1e-12))
				{
					// The offset runs from the door edge's first point to whichever intersection
					// endpoint lies nearer the line through that point along extrudeDir.
					Point3d closePt = (Inter3D.distSqToNearestPtOnLine(extrudeEdge.p1, extrudeDir, isectEdge.p1) <
										Inter3D.distSqToNearestPtOnLine(extrudeEdge.p1, extrudeDir, isectEdge.p2)) ? isectEdge.p1 : isectEdge.p2;
			
					Vector3d offset = Util3D.vector(extrudeEdge.p1, closePt);
					offsets.add(offset);
				}
			}
		}

		return new ArrayList<>(offsets);
	}
	
	// assumes that extruder faces only have cap+side edge tags
	
	private static LineSeg3D findIntersectEdge(Model model, Model extrudedEdgeModel)
	{
		// Clones are used so that merging changes neither the room's model nor the probe.
		model = model.clone();
		extrudedEdgeModel = extrudedEdgeModel.clone();
		
		model.merge(extrudedEdgeModel);
		
		List<LineSeg3D> isectEdges = new ArrayList<>();
		for (Edge edge : model.getEdges())
		{
			// An edge in the probe group plus at least one other group is shared between the room
			// and the probe face.
			if (edge.groups.length > 1 && edge.partOfGroup(Integer.MAX_VALUE))
			{
				isectEdges.add(new LineSeg3D(edge.curve.get(0.0), edge.curve.get(1.0)));
			}
		}
		
		// if there is more than one intersecting edge it could be that we are hitting a door created its own connection elevator room
		return isectEdges.size() == 1 ? isectEdges.get(0) : null;
	}
	
	private static List<ElevatorRoom> createElevatorRooms(EgressRoom baseRoom, List<Vector3d> offsets)
	{
		// for each connection offset, create an elevator room (with copies of the base room's doors) moved by that offset
		
		Set<IEgressConnector> baseDoors = baseRoom.getDoors();
		
		List<ElevatorRoom> erooms = new ArrayList<ElevatorRoom>(offsets.size());
		
		for (Vector3d offset : offsets)
		{
			TransformInfo ti = TransformUtil.translate(offset.x, offset.y, offset.z).getInfo();

			// Connectors that are not EgressDoors are not copied into elevator rooms.
			List<ElevatorDoor> edoors = new ArrayList<ElevatorDoor>(baseDoors.size());
			for (IEgressConnector door : baseDoors) {
				if (!(door instanceof EgressDoor)) continue;
				ElevatorDoor ed = new ElevatorDoor((EgressDoor) door);
				ed.transform(ti);
				edoors.add(ed);
			}
	
			ElevatorRoom er = new ElevatorRoom(baseRoom, edoors);
			// The room moves by the same offset as its copied doors.
			er.transform(ti);
			erooms.add(er);
		}
		
		return erooms;
	}
	
	/**
	 * Everything computed before the model is touched. Later infos read deletes and roomChanges to
	 * avoid cutting or deleting twice.
	 */
	private static class NewElevatorInfo
	{
		public final List<Pair<EgressRoom,IGeomNode>> roomChanges;
		public final Set<IMerlinObj> deletes;
		public final Vector3d[] extrudeVecs;
		public final Predicate<EgressRoom> roomFilter;
		public final Collection<EgressRoom> toClean;
		
		public NewElevatorInfo(List<Pair<EgressRoom, IGeomNode>> roomChanges, Set<IMerlinObj> deletes, Vector3d[] extrudeVecs,
								Predicate<EgressRoom> roomFilter, Collection<EgressRoom> toClean)
		{
			this.roomChanges = roomChanges;
			this.deletes = deletes;
			this.extrudeVecs = extrudeVecs;
			this.roomFilter = roomFilter;
			this.toClean = toClean;
		}
	}
	
	public static class ActionProps extends RestorableProperties implements IDirectDependent<MerlinData>
	{
		private static final long serialVersionUID = 1L;
		
		private static final PropertyDefs<ActionProps> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(ActionProps.class, null, RestorableProperties.PROP_TYPES);
		
		/**
		 * The key under which these props are stored in md.actionProperties.
		 */
		public static final String KEY = "CreateElevator.ActionProps";
		
		/**
		 * Floor props hold a weak dependency on the chosen Floor.
		 */
		private static TypedProp<Floor> newFloorProp(String key)
		{
			return TypedProps.build(key, Floor.class, null)
								.attrStoreAsPlainOldData(PROP_TYPES)
								
								.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.WEAK, Floor.class, Predicates.alwaysTrue()))
								
								.attrFinish();
		}
		
		public static final DisplayProp<String> PROP_NAME =
				PROP_TYPES.storeAsPlainOldData(NamedMerlinObj.NAME)
				.attrFinish();
		
		public static final TypedProp<Floor> PROP_BOTTOM_FLOOR =
				newFloorProp("CreateElevator.BOTTOM_FLOOR");
		public static final TypedProp<Floor> PROP_TOP_FLOOR =
				newFloorProp("CreateElevator.TOP_FLOOR");
		
		public static final DisplayProp<UnitDouble> PROP_CALL_DISTANCE =
				PROP_TYPES.storeAsPlainOldData(Elevator.PROP_CALL_DISTANCE)
				.attrFinish();
		
		public static final DisplayProp<Boolean> PROP_DOUBLE_DECK =
				PROP_TYPES.storeAsPlainOldData(Elevator.PROP_DOUBLE_DECK)
				.attrFinish();
	
		public static final DisplayProp<ElevatorType> PROP_TYPE =
				PROP_TYPES.storeAsPlainOldData(Elevator.PROP_TYPE)
				.attrFinish();
		
		public static final DisplayProp<UnitDouble> PROP_NOMINAL_LOAD =
				PROP_TYPES.storeAsPlainOldData(Elevator.PROP_NOMINAL_LOAD)
				.attrFinish();

		public static final TypedProp<UnitDouble> PROP_OPEN_CLOSE_TIME =
				TypedProps.build("CreateElevator.OPEN_CLOSE_TIME", UnitDouble.class, Elevator.DEFAULT_OPEN_DOOR_TIME.add(Elevator.DEFAULT_CLOSE_DOOR_TIME))
					.attrStoreAsPlainOldData(PROP_TYPES)
					.attrFinish();
		
		public static final TypedProp<IElevatorTimingModel> PROP_TIMING_MODEL =
				TypedProps.build("CreateElevator.TIMING_MODEL", IElevatorTimingModel.class, IElevatorTimingModel.DEF_MODEL)
					.attrStoreAsPlainOldData(PROP_TYPES)
					.attrFinish();
		
		/**
		 * The default travel direction is straight up.
		 */
		public static final TypedProp<Vector3d> PROP_TRAVEL_DIR =
				TypedProps.build("CreateElevator.TRAVEL_DIR", Vector3d.class, new Vector3d(0,0,1))
					.attrStoreAsPlainOldData(PROP_TYPES)
					.attrFinish();
		
		@Override public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() { return PROP_TYPES; }
	}
}
