/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.mtproc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import thunderheadeng.util.TriConsumer;

/**
 * Processes the items of a list on several threads of a pool: each task is called with the item,
 * the number of the thread (0 to nthreads-1) and the item's index.
 */
public class MTListProcessor<T>
{
	private final int d_numThreads;
	private final Executor d_pool;
	private List<T> d_list = List.of();

	/**
	 * @param numThreads the number of threads; 0 or less uses one per processor
	 * @param schedule how items are handed out: DYNAMIC, the only one, where the threads share one
	 *        counter of the next item
	 */
	public MTListProcessor(int numThreads, MTProcessor.Schedule schedule, Executor pool)
	{
		d_numThreads = numThreads > 0 ? numThreads : Runtime.getRuntime().availableProcessors();
		d_pool = pool;
	}

	public void setList(List<T> list)
	{
		d_list = list;
	}

	/**
	 * Runs the task on every item and waits for all of them.
	 * @throws ExecutionException holding the first exception a task threw
	 */
	public void process(TriConsumer<T, Integer, Integer> task) throws ExecutionException
	{
		AtomicInteger next = new AtomicInteger();
		List<CompletableFuture<Void>> workers = new ArrayList<>();
		int n = Math.min(d_numThreads, d_list.size());
		for (int thread = 0; thread < n; thread++) {
			final int threadNum = thread;
			workers.add(CompletableFuture.runAsync(() -> {
				for (int ix; (ix = next.getAndIncrement()) < d_list.size(); )
					task.accept(d_list.get(ix), threadNum, ix);
			}, d_pool));
		}
		try {
			CompletableFuture.allOf(workers.toArray(new CompletableFuture[0])).join();
		} catch (CompletionException e) {
			throw new ExecutionException(e.getCause());
		}
	}
}
