package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.ToDoubleBiFunction;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that splits the selected occupants into movement groups of a given size, grouping
 * occupants that are close to each other along walking paths (of the navigation mesh); a group
 * whose members are farther than the given distance from its center is not made.
 */
public class CreateGroupsAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new CreateGroupsAction(), Intl.intl("Create Movement Groups...,-,Split the selected occupants into movement groups of nearby occupants"));

	public CreateGroupsAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(MerlinApp.getAppData().selection.flatten(EgressAgent.class).size() > 1);
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		JSpinner size = new JSpinner(new SpinnerNumberModel(3, 2, 1000, 1));
		JSpinner maxDist = new JSpinner(new SpinnerNumberModel(5.0, 0.1, 1.0e6, 0.5));
		int option = JOptionPane.showConfirmDialog(app.getActiveFrame(),
				new Object[] { Intl.intl("Occupants per group:"), size, Intl.intl("Maximum walking distance to the group center (m):"), maxDist },
				Intl.intl("Create Movement Groups"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option != JOptionPane.OK_OPTION)
			return;
		List<EgressAgent> occs = new ArrayList<>(md.selection.flatten(EgressAgent.class));
		List<Double> radii = new ArrayList<>();
		radii.add(OccGenerator.getMaxDiam(occs.stream().map(EgressAgent::getProfile).map(OccProfile::getProfParent).distinct().toList())
				.getValue(Geometry.LENGTH_UNIT) * 0.5);
		double limit = (Double)maxDist.getValue();

		InfernoUtil.InfernoGetter getter = new InfernoUtil.InfernoGetter();
		List<List<EgressAgent>> groups;
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			getter.initKBForAStar(md, radii);
			ToDoubleBiFunction<Point3d, Point3d> walk = (a, b) -> getter.getPathLength(a, b, radii.get(0), 2.0 * limit, md).orElse(Double.POSITIVE_INFINITY);
			SizeConstrainedKMeans kmeans = new SizeConstrainedKMeans(occs, (Integer)size.getValue(), walk, MerlinUtil.newSeed());
			Collection<SizeConstrainedKMeans.Cluster> clusters = kmeans.cluster(getter::updateClusteringDistancesParallel);
			Set<SizeConstrainedKMeans.Cluster> invalid = ConcurrentHashMap.newKeySet();
			getter.verifyClusters(clusters, c -> c.isWithin(limit), invalid);
			groups = new ArrayList<>();
			for (SizeConstrainedKMeans.Cluster c : clusters)
			{
				if (!invalid.contains(c) && c.members.size() > 1)
					groups.add(c.getAgents());
			}
		}
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Create Movement Groups"));
			List<OccGroupObj> made = CreateSingleGroupAction.createGroups(md, groups);
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(made);
			Undo.end(md);
		}
	}

	/**
	 * k-means clustering of occupants into clusters of at most a given size. Each cluster's center
	 * is one of its occupants; points are assigned greedily, nearest pairs first, to clusters with
	 * room left, by the given distance (which may be infinite for unreachable pairs).
	 */
	public static class SizeConstrainedKMeans
	{
		private static final int MAX_ITERATIONS = 10;

		private final List<DataPoint> d_points = new ArrayList<>();
		private final List<Cluster> d_clusters = new ArrayList<>();
		private final int d_maxSize;
		private final ToDoubleBiFunction<Point3d, Point3d> d_distance;

		public SizeConstrainedKMeans(List<EgressAgent> agents, int maxSize, ToDoubleBiFunction<Point3d, Point3d> distance, long seed)
		{
			d_maxSize = maxSize;
			d_distance = distance;
			for (EgressAgent agent : agents)
				d_points.add(new DataPoint(agent));
			// k-means++ seeding by straight-line distance.
			Random random = new Random(seed);
			int k = (agents.size() + maxSize - 1) / maxSize;
			if (k == 0)
				return;
			d_clusters.add(new Cluster(d_points.get(random.nextInt(d_points.size()))));
			while (d_clusters.size() < k)
			{
				double[] weights = new double[d_points.size()];
				double total = 0;
				for (int i = 0; i < weights.length; i++)
				{
					Point3d p = d_points.get(i).point;
					weights[i] = d_clusters.stream().mapToDouble(c -> c.center.point.distanceSquared(p)).min().getAsDouble();
					total += weights[i];
				}
				double r = random.nextDouble() * total;
				int pick = 0;
				while (pick < weights.length - 1 && (r -= weights[pick]) > 0)
					pick++;
				DataPoint picked = d_points.get(pick);
				// A point already chosen (all weights zero) gives way to the first free one.
				DataPoint center = d_clusters.stream().noneMatch(c -> c.center == picked) ? picked
						: d_points.stream().filter(p -> d_clusters.stream().noneMatch(c -> c.center == p)).findFirst().get();
				d_clusters.add(new Cluster(center));
			}
		}

		/**
		 * Runs the iterations; updateDistances recomputes the distances of the given points to the
		 * present centers (DataPoint.updateDistances, possibly in parallel).
		 */
		public List<Cluster> cluster(Consumer<List<DataPoint>> updateDistances)
		{
			for (int iter = 0; iter < MAX_ITERATIONS && !d_clusters.isEmpty(); iter++)
			{
				updateDistances.accept(d_points);
				List<List<DataPoint>> old = d_clusters.stream().map(c -> List.copyOf(c.members)).toList();
				assign();
				boolean moved = false;
				for (Cluster c : d_clusters)
					moved |= c.recenter();
				if (!moved && old.equals(d_clusters.stream().map(c -> List.copyOf(c.members)).toList()))
					break;
			}
			return d_clusters;
		}

		/** Greedy assignment of the nearest point-cluster pairs, each cluster up to the size. */
		private void assign()
		{
			record Pair(DataPoint point, int cluster, double dist) {}
			List<Pair> pairs = new ArrayList<>();
			for (DataPoint p : d_points)
			{
				for (int i = 0; i < d_clusters.size(); i++)
					pairs.add(new Pair(p, i, p.distances[i]));
			}
			pairs.sort(Comparator.comparingDouble(Pair::dist));
			d_clusters.forEach(c -> c.members.clear());
			Set<DataPoint> assigned = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
			for (Pair pair : pairs)
			{
				Cluster c = d_clusters.get(pair.cluster());
				if (c.members.size() < d_maxSize && !assigned.contains(pair.point()))
				{
					c.members.add(pair.point());
					assigned.add(pair.point());
				}
			}
		}

		/** An occupant and its distances to the cluster centers. */
		public class DataPoint
		{
			public final EgressAgent agent;
			public final Point3d point;
			double[] distances = new double[0];

			DataPoint(EgressAgent agent)
			{
				this.agent = agent;
				this.point = new Point3d(agent.getLocPoint());
			}

			/** Recomputes the distances to the present centers. */
			public void updateDistances()
			{
				double[] dist = new double[d_clusters.size()];
				for (int i = 0; i < dist.length; i++)
					dist[i] = (d_clusters.get(i).center == this) ? 0.0 : d_distance.applyAsDouble(point, d_clusters.get(i).center.point);
				distances = dist;
			}
		}

		/** A group of points around the center point. */
		public class Cluster
		{
			DataPoint center;
			public final List<DataPoint> members = new ArrayList<>();

			Cluster(DataPoint center)
			{
				this.center = center;
			}

			/** Moves the center to the member nearest (straight-line) to the others; whether it moved. */
			boolean recenter()
			{
				DataPoint best = center;
				double bestSum = Double.POSITIVE_INFINITY;
				for (DataPoint m : members)
				{
					double sum = members.stream().mapToDouble(o -> o.point.distance(m.point)).sum();
					if (sum < bestSum - 1e-9)
					{
						bestSum = sum;
						best = m;
					}
				}
				boolean moved = best != center;
				center = best;
				return moved;
			}

			/** Whether every member is within the distance of the center. */
			public boolean isWithin(double maxDist)
			{
				for (DataPoint m : members)
				{
					if (m != center && !(d_distance.applyAsDouble(m.point, center.point) <= maxDist))
						return false;
				}
				return true;
			}

			public List<EgressAgent> getAgents()
			{
				return members.stream().map(m -> m.agent).toList();
			}
		}
	}
}
