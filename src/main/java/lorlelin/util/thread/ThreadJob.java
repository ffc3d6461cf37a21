/*
 * Runs one WorkHandler job on a freshly started thread, telling an optional JobListener before the
 * work begins and after it returns, passing along the handler's result.
 */
package lorlelin.util.thread;

public class ThreadJob implements Runnable{
    private WorkHandler runner;
    private int jobTypeID;
    private Object jobParameterObject;
    private JobListener listener;

    public static void doJob(WorkHandler runner, int jobTypeID,
                             Object jobParameterObject, JobListener listener) {
        // The constructor starts the thread itself, so no reference to the instance needs to be
        // kept here.
        new ThreadJob(runner, jobTypeID, jobParameterObject, listener);
    }

    private ThreadJob(WorkHandler runner, int jobTypeID,
                 Object jobParameterObject, JobListener listener) {
        this.runner = runner;
        this.jobTypeID = jobTypeID;
        this.jobParameterObject = jobParameterObject;
        this.listener = listener;
        Thread thread = new Thread(this, "ExtendedRunEngine");
        thread.start();
    }

    public void run(){
        if(listener != null) {
            listener.jobStarting(runner, jobTypeID, jobParameterObject);
        }
        // If run throws, jobFinishing is never reached, because nothing here catches the
        // exception.
        Object result = runner.run(jobTypeID, jobParameterObject);
        if(listener != null) {
            listener.jobFinishing(result, runner, jobTypeID, jobParameterObject);
        }
    }
}
