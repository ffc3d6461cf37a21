package lorlelin.util.thread;

/**
 * Both callbacks run on the job's own thread, not on the thread that called doJob.
 */
public interface JobListener {
    public void jobStarting(a_2 runner, int jobTypeID, Object jobParameterObject);
    public void jobFinishing(Object result, a_2 runner, int jobTypeID, Object jobParameterObject);
}
