package org.welvelix.documents.service;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;

/**
 * The worker that runs the Recycle Bin cleanup on a single dedicated daemon thread, off the
 * scheduling thread.
 */
final class RecycleBinPurgeExecutor implements Executor, AutoCloseable {

  private static final String PURGE_THREAD = "documents-recycle-bin-purge";

  private final ExecutorService executorService;

  private RecycleBinPurgeExecutor(ExecutorService executorService) {
    this.executorService = executorService;
  }

  static RecycleBinPurgeExecutor create() {
    // With one thread, purges never overlap; later ones wait in the queue. The daemon flag keeps
    // the thread from holding the JVM open.
    ExecutorService executorService = Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, PURGE_THREAD);
      thread.setDaemon(true);
      return thread;
    });
    return new RecycleBinPurgeExecutor(executorService);
  }

  /**
   * Runs the step inside a request of the current container, ending the request once the step
   * is done.
   */
  static void inRequest(Runnable step) {
    // This uses the current container, so on the worker it only works after execute has set that
    // container.
    RequestLifeCycle.begin(ExoContainerContext.getCurrentContainer());
    try {
      step.run();
    } finally {
      RequestLifeCycle.end();
    }
  }

  /**
   * Each purge is submitted bound to the current portal container: the eXo container context is
   * thread-local and does not reach the worker thread on its own.
   */
  @Override
  public void execute(Runnable purge) {
    // The container is read on the submitting thread at submit time, then set on the worker before
    // each purge.
    PortalContainer container = PortalContainer.getInstance();
    executorService.execute(() -> {
      ExoContainerContext.setCurrentContainer(container);
      purge.run();
    });
  }

  @Override
  public void close() {
    // This interrupts a running purge and drops any queued ones.
    executorService.shutdownNow();
  }

}
