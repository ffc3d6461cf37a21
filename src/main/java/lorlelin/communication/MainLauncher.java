package lorlelin.communication;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.util.FileUtilities;

import lorlelin.communication.failover.CSPropertyWatchDog;
import lorlelin.communication.failover.LogConfigWatchDog;
import lorlelin.util.thread.ReflectionUtil;

public class MainLauncher
{
	private final static Log log = LogFactory.getLog( MainLauncher.class );
	private final String  versionInfoFile = "build.version.txt";
	
	
	/**
	 * Copies the bundled build.version.txt resource to a file of the same name in the working
	 * directory. When the resource is absent, a placeholder text is written instead. Write
	 * failures are only logged.
	 */
	private void writeBuildVersionInfo()
	{	
		File file = null;
		InputStream is =  null;
		
		try{
			file = new File(  versionInfoFile );
			
			ClassLoader cLoader = this.getClass().getClassLoader();
			is =  cLoader.getResourceAsStream( versionInfoFile );
			if (is != null)
			{
				FileUtilities.saveFile(file, is);
			}
			else
			{
				FileUtilities.saveTextFile(file, "No version Info. Probably built locally or outside buildbox");
			}	
		}
		catch(WrappedException ex)
		{
			log.error( ex );
		}
		
	}
	
	
	public static void main(String[] args)
	{
		/* The first argument is the class to launch; the remaining
		 * arguments are passed on to its main method.
		 */
		if (args.length < 1)
		{
			System.out.println("usage: MainLauncher [main-class]");
			System.exit(0);
		}
		String className = args[0];
		log.info("---> MainLauncher.java::main() className = " + className);

		/* Configuration file locations come from system properties given on
		 * the command line; defaults are used when they are not set. */		
		String propFile = System.getProperty("log4j.configuration");
		String propFile2 = System.getProperty("cs.configuration");
		System.out.println("propFile=" + propFile + ", propFile2=" + propFile2);
		if (propFile == null)
			propFile = "log4j.properties";
		
		if (propFile2 == null)
			propFile2 = "connectionServer.properties";
		
		// A failure here is only logged; the target class is still launched.
		try{
			MainLauncher  mLauncher = new MainLauncher();
			 mLauncher.writeBuildVersionInfo();
			 LogConfigWatchDog logWatchDog = new LogConfigWatchDog(propFile, 60000);
			 logWatchDog.start();
			 CSPropertyWatchDog pwd	= new CSPropertyWatchDog(propFile2, 60000);
			 pwd.start();
			
		}
		catch(WrappedException wex)
		{
			log.error( wex );
		}
		
		/* Reduce our list of args to the real arguments to pass
		 * to the launcher class. */
		String[] childArgs = new String[args.length - 1];
		// With args {"X", "a", "b"}, childArgs becomes {"a", "b"}; with only a class name it is
		// empty.
		System.arraycopy(args, 1, childArgs, 0, args.length - 1);
		
		try {
			/* Get an appropriate main method. */
			Method main = ReflectionUtil.getMethod(
				Class.forName(className), "main", new Class[] {
				String[].class });

			/* Call the target's static main. */
			main.invoke(null, new Object[] {childArgs});
			
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error( ex );	
		} 
		
	}
}
