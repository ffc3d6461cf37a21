package lorlelin.util.thread;

/**
    A WorkHandler is an object that is run with a work type and a work
    object describing the work to perform.
    <b>Use:</b>
    Implement this interface in an object that, when run, should
    handle the given work object.
*/
public interface WorkHandler 
{
    /**
     * The meaning of workType and of the return value is left to each implementation.
     */
    public Object run(int workType,Object workObject);
}
