package valnorel;

/**
 * A daemon thread running the tasks of one queue in order; a failing task is logged and the next
 * one runs.
 */
public class TaskQueueWorker extends Thread {

    private final TaskQueue queue;

    public TaskQueueWorker(TaskQueue queue) {
        super("TaskQueueWorker");
        this.queue = queue;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        while (true) {
            Runnable task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.log("TaskQueueWorker", "task failed: " + e);
            }
        }
    }
}
