/*
 * Decides whether a Windows drive letter is in use by combining three checks: a native check,
 * WindowsUtil.isDriveUsed, and a registry lookup for a mapped network drive. The static block
 * loads all three libraries when the class initializes, before any method here can run.
 */
package lorlelin.nativeCode;

public class Detector {

    native public static boolean isDriveLetterInUsePartialResult(char driveLetter);
    
    static {WindowsUtil.loadLibrary(); WindowsRegistryNative.loadLibrary();loadLibrary();}
    
    // no initializer: it would reset the flag set by the static block above
    private static boolean isLibraryLoaded;

    public static synchronized boolean loadLibrary() 
    {
        String libraryName = "Detector";
        if (isLibraryLoaded) 
            return true;

        try 
        {
           System.loadLibrary(libraryName);
           isLibraryLoaded = true;
           return true;
        } 
        catch (Throwable e) 
        {
           System.out.println("ERROR: failed to load library " + libraryName);
           return false;
        }
    }

    public static boolean isDriveLetterInUse(char driveLetter) 
    {

        // The checks stop at the first one that reports the letter in use; the registry is read
        // only when both others say no.
        if (isDriveLetterInUsePartialResult(driveLetter))
            return true;
        if( WindowsUtil.isDriveUsed(driveLetter) )
           return true;

        // a mapped network drive has a RemotePath value in the registry
        String GARBAGE_STR = "GARBAGE_STR";
        // GARBAGE_STR is passed as the fallback value, so getting anything else back counts as a
        // mapped drive.
        String networkPath = WindowsRegistryNative.getRegistryString("Network\\" + driveLetter, "RemotePath", GARBAGE_STR);
        return !networkPath.equals(GARBAGE_STR);
    }

private static void testDriveLetterDetection()
{
        for (char x = 'a'; x <= 'z'; x++) 
        {
                boolean inUse = isDriveLetterInUse(x);
                if( inUse ) System.out.println("drive '" + x + "' inUse: " + inUse);
        }
}

    public static void main(String[] args) {
        
        testDriveLetterDetection();
        
    }
}
