/*
 * A thread that sleeps for delay ms and then calls one method reflectively on a target object,
 * reporting the outcome to its listeners as a GenericEvent. The method is either given directly as
 * a Method or looked up in run through ReflectionUtil from methodName, the object and the
 * arguments. The constructors and init overloads only fill fields. start then executes run, which
 * sleeps, resolves and invokes the method. After a normal return or a caught exception, run fires
 * FinishedEvent with the returned value or ExceptionEvent with the throwable. Only listeners added
 * before that point are told.
 */
package lorlelin.util.thread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;

public class WorkThread extends Thread {                                        
    /**
     * These keys name the entries in the attribute map of each fired event.
     */
    public static final String THREADHANDLE = "ThreadHandle";
    public static final String EVENTTYPE = "EventType";
    public static final String RETURNEDOBJECT = "ReturnedObject";
    public static final String INNERTHROWABLE = "Inner Throwable";
    public static final String GENERICHANDLE = "GenericHandle";
    /**
     * This handle is reported in events unless setThreadHandle replaces it.
     */
    private String threadHandle = GENERICHANDLE;
    /**
     * Kept apart from Thread's own name; setThreadName does not rename the running thread.
     */
    private String threadName;
    private String threadDescription;
    private Object object;
    private Method method;
    private String methodName;
    private Object [] args;
    /**
     * Milliseconds run sleeps before the call; a negative value makes Thread.sleep throw, which is
     * reported as an ExceptionEvent.
     */
    private int delay;
    private final Vector threadListeners = new Vector();
    
    public WorkThread() {
        init();
    }                   
    public WorkThread(Object object, Method method) {
        init(object,method,0);
    }                                
    public WorkThread(Object object, String methodName) {
        init(object,methodName, null, 0);
    }                                
    public WorkThread(Object object, Method method, int delay) {
        init(object,method, delay);
    }                                
    public WorkThread(Object object, String methodName, Object[] args) {
        init(object,methodName, args, 0);
    }                                
    public WorkThread(Object object, String methodName, Object[] args, int delay) {
        init(object,methodName, args, delay);
    }                                
    public WorkThread(Class theClass, String methodName, Object[] args) 
    throws Exception {
        Method theMethod = ReflectionUtil.getMethod(theClass, methodName, args);
        // The field object is still null here, so the target is null; Method.invoke ignores it for
        // a static method and throws NullPointerException for an instance one.
        init(object,theMethod, args, 0);
    }                                
    
    public String getThreadDescription  () { return this.threadDescription; }
    public String getThreadHandle       () { return this.threadHandle; }
    public String getThreadName         () { return this.threadName; }
    public Object getObject             () { return this.object; }
    public Method getMethod             () { return this.method; }
    public int getDelay                 () { return this.delay; }
    public String getMethodName         () { return this.methodName; }
    public Object [] getArgs            () { return this.args; }
    
    public void setThreadDescription(String threadDescription) { this.threadDescription = threadDescription; }
    public void setThreadHandle(String threadHandle)    { this.threadHandle = threadHandle; }
    public void setThreadName(String threadName)        { this.threadName = threadName; }
    public void setObject(Object object)                { this.object = object; }
    public void setMethod(Method method)                { this.method = method; }
    public void setDelay(int delay)                     { this.delay = delay; }
    public void setMethodName(String methodName)        { this.methodName = methodName; }
    public void setArgs(Object [] args)                 { this.args = args; }

    /**
     * The listener hears how the call ended: EventType "FinishedEvent" with the ReturnedObject, or
     * "ExceptionEvent" with the Inner Throwable; ThreadHandle names the thread.
     */
    public void addThreadListener(GenericEventListener listener) { threadListeners.addElement(listener); }
    
    /**
     * Empty. Each other init overload calls it first, so an override runs before the fields are
     * filled.
     */
    public void init() {
    }
    
    /**
     * Leaves args as they were; if they are still null, run passes an empty array, so the method
     * must take no parameters.
     */
    public void init(Object object, Method method, int delay) {
        init();
        setObject(object);
        setMethod(method);
        setDelay(delay);
    }                   
    /**
     * Stores only the name; run resolves it through ReflectionUtil from the object, the name and
     * the args.
     */
    public void init(Object object, String methodName, Object [] args, int delay) {
        init();
        setObject(object);
        setMethodName(methodName);
        setArgs(args);
        setDelay(delay);
    }                                
    public void init(Object object, Method method, Object [] args, int delay) {
        init();
        setObject(object);
        setMethod(method);
        setArgs(args);
        setDelay(delay);
    }                                
    
    public void run() {
        Object returned = null;
        Throwable thrown = null;
        try {
            // The sleep comes before resolution, so a failed lookup is reported only after the
            // delay.
            Thread.sleep(getDelay());
            Method theMethod = getMethod();
            Object [] args = getArgs();
            // A null args becomes an empty array, so both the lookup and the invocation see a call
            // with no arguments.
            if (args == null)
                args = new Object[0];
            System.err.println("---> getObject() =  ["+getObject()+"]");
            System.err.println("---> getMethodName() =  ["+getMethodName()+"]");
            System.err.println("---> args() =  ["+args.length+"]");
            // An explicitly set Method takes precedence; methodName is used only when no Method
            // was given.
            if (theMethod == null)
                theMethod = ReflectionUtil.getMethod(getObject(), getMethodName(), args);
            System.err.println("---> theMethod =  ["+theMethod+"]");
            // Returns null for a void method, in which case the event carries no ReturnedObject
            // entry.
            returned = theMethod.invoke(getObject(), args);
        } catch (Exception e1) {
            // Every Exception is caught here: an interrupted sleep, a failed lookup, or one
            // wrapped from the invoked method. An Error is not caught, so it ends the thread
            // without any event.
            thrown = e1;
            System.err.println("---> Error in WorkThread ["+e1.getClass().toString()+"]");
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e1.printStackTrace(printWriter);
            System.err.println("WorkThread providing error stack trace:\n"+stringWriter.toString());
            // InvocationTargetException wraps what the invoked method threw, so the inner
            // throwable replaces it and listeners see the method's own exception.
            if (e1 instanceof InvocationTargetException) {
                System.err.println("Caused by:");
                Throwable t = ((InvocationTargetException)e1).getTargetException();
                StringWriter stringWriter2 = new StringWriter();
                PrintWriter printWriter2 = new PrintWriter(stringWriter2);
                t.printStackTrace(printWriter2);
                System.err.println(stringWriter2.toString());
                thrown = t;
            }
        }
        fireThreadEvent(thrown == null ? "FinishedEvent" : "ExceptionEvent", returned, thrown);
    }                       

    /**
     * Builds a new attribute map for each event. ReturnedObject and Inner Throwable are added only
     * when non-null, so a null return looks the same as a void call.
     */
    private void fireThreadEvent(String eventType, Object returned, Throwable thrown) {
        Map attributes = new HashMap();
        attributes.put(THREADHANDLE, getThreadHandle());
        attributes.put(EVENTTYPE, eventType);
        if (returned != null)
            attributes.put(RETURNEDOBJECT, returned);
        if (thrown != null)
            attributes.put(INNERTHROWABLE, thrown);
        GenericEvent event = new GenericEvent(this, attributes);
        // Calls the listeners on this worker thread, in the order they were added.
        for (int i = 0; i < threadListeners.size(); i++)
            ((GenericEventListener) threadListeners.elementAt(i)).eventGenerated(event);
    }

}
