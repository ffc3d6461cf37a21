package lorlelin.util.classLoaderDebug;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import lorlelin.util.ThreadUtil;

/**
 * This class is used manage debug magick that needs to occur dynamically. All classes are loaded dynamically
 * using a URLClassLoader class loader. It loads from the directory described by DEBUG_JAR_DIRECTORY and uses
 * the file naming pattern described by the JAR_NAME_PREFIX and CLASS_NAME_PREFIX.
 */
public class DebugManager implements Runnable {
    
    //**POLL every 10 s.
    private static final int JAR_POLLING_INTERVAL = 10*1000;
    
    //***** Modify these constants as necessary. *****
    //Location of the debug jar bundles
    private static final String DEBUG_JAR_DIRECTORY = "c:/Acme/DebugManager";
    //File Prefix
    private static final String JAR_NAME_PREFIX = "debugJarDirectory";
    //name of the class file in the debug bundle to load
    private static final String CLASS_NAME_PREFIX = "lorlelin.util.classLoaderDebug.ServerDebug";
    
    //The current debug invocation index. As debugs are run and more files are put into DEBUG_JAR_DIRECTORY,
    //This index will increment.
    public int currentIndex = 1;
    
    /**
     * Created lazily on first request and never replaced, so every caller shares one instance.
     */
    private static DebugManager singleton=null;

    /**
     * Synchronized so two threads asking at once cannot create two instances. Debug classes loaded
     * from the jars reach this same instance, because their loader delegates to this class's
     * loader first.
     */
    public static synchronized DebugManager getSingleton() {
        if (singleton==null) {
            singleton=new DebugManager();
        }
        return singleton;
    }


    
    public void start() {
        Thread t= new Thread(this,"Thread: DebugManager");
        // Daemon, so the endless polling loop never keeps the JVM alive by itself.
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (true) {
            // The index advances only after a successful load, so a missing jar is retried every
            // interval. Jars must be numbered 1, 2, 3 and so on, and a gap stops all later ones.
            boolean success=loadAndStart(currentIndex);
            if (success) {
                System.out.println("DebugManager Loaded and Started index:"+currentIndex);
                currentIndex++;
            } else {
                System.out.println("DebugManager couldn't find index: "+currentIndex);
            }
            ThreadUtil.snore(JAR_POLLING_INTERVAL);
        }
    }

    /**
     * 
     * @param n : The invocation Index of which file to look for
     * @return true if the debug class was found and its main method was run
     */
    private boolean loadAndStart(int n) {
        try {
            Class clasPart1=getStartClass(n);
            if (clasPart1!=null) {
                Method methodPart1=getMainMethod(clasPart1);
                // Passing null means the loaded main receives a null array, not an empty one.
                invokeMain(methodPart1,null);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Opening the file and reading one byte shows it exists and is readable. An empty file still
     * passes, because read returns -1 rather than throwing.
     */
    private static boolean verifyURLExists(String urlString) {
        boolean success=false;
        try {
            URL u  = new URL(urlString);
            InputStream in=u.openStream();
            in.read();
            in.close();
            success=true;
        } catch (Exception e) {
            success=false;
        }
        return success;
    }

    ClassLoader getClassLoader(int n) throws Exception {
        // For example, n=3 gives "file:" + DEBUG_JAR_DIRECTORY + "/debugJarDirectory3.jar".
        String s = "file:"+DEBUG_JAR_DIRECTORY+"/"+JAR_NAME_PREFIX+n+".jar";
        boolean exists=verifyURLExists(s);
        if (!exists) {
            return null;
        }
        URL[] urls = new URL[1];
        urls[0] = new URL(s);
        System.out.println("URL: " + s);

        ClassLoader currentClassLoader;
        // The parent is this class's loader, so classes it already knows, this one included,
        // resolve to those same copies. A new loader is made for every index.
        currentClassLoader = new URLClassLoader(urls, this.getClass()
                .getClassLoader());
        return currentClassLoader;
    }

    Class getStartClass(int n) throws Exception {
        Class clas = null;
        ClassLoader currentClassLoader = getClassLoader(n);
        if (currentClassLoader == null) {
            return null;
        } else {
            // The polling thread's context loader stays pointed at the most recently loaded jar.
            Thread.currentThread().setContextClassLoader(currentClassLoader);
            // The class name carries the same index as its jar: jar 3 must hold ServerDebug3.
            clas = currentClassLoader.loadClass(CLASS_NAME_PREFIX+n);
            return clas;
        }
    }

    Method getMainMethod(Class clas) throws Exception {
        // This is the JVM name of String[], so only main(String[]) matches. getMethod finds public
        // methods only.
        Class oneArgument = Class.forName("[Ljava.lang.String;");
        Class[] parameters = new Class[] { oneArgument };

        return clas.getMethod("main", parameters);
    }

    void invokeMain(Method methodToInvoke, String[] args) throws Exception {
        Object[] invokeArguments = new Object[] { args };
        methodToInvoke.setAccessible(true);
        // The target is null because main is static.
        methodToInvoke.invoke(null, invokeArguments);
    }
    
    public int getMagicNumberTest(int modifier) {
        return 42*modifier;
    }
    public static void main(String args[]) {
        getSingleton().start();
        // Keeps the JVM alive for 600000 ms (10 minutes). The daemon poller stops when main
        // returns.
        ThreadUtil.snore(600000);
    }
}
