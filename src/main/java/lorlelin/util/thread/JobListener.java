/*
 * Callback pair that ThreadJob invokes on its worker thread, once before and once after running a
 * job.
 */
package lorlelin.util.thread;

public interface JobListener {
    public void jobStarting(WorkHandler runner, int jobTypeID, Object jobParameterObject);
    public void jobFinishing(Object result, WorkHandler runner, int jobTypeID, Object jobParameterObject);
}
