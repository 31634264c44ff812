package com.galsario.request;

/**
 * This class is for Task owner to wait for task result,
 * have to use new thread to wait this result.
 */
public class TaskWaiter implements RequestTask.TaskListener {
    private final RequestTask task;
    private int result;
    private boolean started = false;
    private boolean cancelled = false;
    private boolean finished = false;

    public TaskWaiter(RequestTask task) {
        this.task = task;
        this.task.setListener(this);
    }

    public RequestTask getTask() {
        return task;
    }

    /**
     * Cancelling before this call stops the task and returns RESULT_FAILED without starting it. An
     * earlier start() is not repeated. Interrupts are swallowed and the wait resumes. A cancel
     * during the wait returns the last stored result.
     */
    public int awaitResult() {
        // Synchronized this function to be threadSafe
        // kick start the first request
        synchronized (this) {
            if (cancelled) {
                task.stop();
                return RequestTask.RESULT_FAILED;
            }

            if (!started) {
                started = true;
                task.start();
            }

            while (!finished) {
                if (cancelled) {
                    break;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            return result;
        }
    }

    public synchronized void start() {
        started = true;
        // Does not check started, so each call starts the task again.
        task.start();
    }

    synchronized public void cancel() {
        cancelled = true;
        task.stop();
        // let awaitResult leave from wait
        notifyAll();
    }

    @Override
    public synchronized void onTaskFinished(RequestTask task, int result, boolean done) {
        // Synchronized this function to be threadSafe
        // let awaitResult leave from wait
        this.result = result;
        // A callback with done false stores its result but keeps awaitResult waiting. stop always
        // reports done true.
        this.finished = done;
        notifyAll();
    }
}
