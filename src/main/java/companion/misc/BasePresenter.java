package companion.misc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * A loader for a screen: init before use, cancel drops the load under way, release ends it.
 * Loads run one at a time on the presenter's own worker thread.
 */
public abstract class BasePresenter {
  private ExecutorService worker;
  private Future<?> pending;
  private int generation;

  public synchronized void init() {
    if (worker == null) {
      worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread thread = new Thread(r, getClass().getSimpleName());
          thread.setDaemon(true);
          return thread;
        }
      });
    }
  }

  /**
   * Runs the task on the worker in place of the one under way; it may check isCurrent(generation)
   * with the generation it is given before it delivers.
   */
  protected synchronized void submit(final LoadTask task) {
    cancel();
    init();
    final int current = generation;
    pending = worker.submit(new Runnable() {
      @Override
      public void run() {
        task.run(current);
      }
    });
  }

  protected synchronized boolean isCurrent(int taskGeneration) {
    return worker != null && taskGeneration == generation;
  }

  public synchronized void cancel() {
    generation++;
    if (pending != null) {
      pending.cancel(true);
      pending = null;
    }
  }

  public synchronized void release() {
    cancel();
    if (worker != null) {
      worker.shutdownNow();
      worker = null;
    }
  }

  protected interface LoadTask {
    void run(int generation);
  }
}
