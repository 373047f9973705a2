/*
 * Holds tasks in a first-in, first-out queue with no capacity bound, so enqueue never blocks,
 * while take waits until a task arrives.
 */
package valnorel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Tasks waiting for the TaskQueueWorker, in order.
 */
public class TaskQueue {

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public void enqueue(Runnable task) {
        tasks.add(task);
    }

    Runnable take() throws InterruptedException {
        return tasks.take();
    }
}
