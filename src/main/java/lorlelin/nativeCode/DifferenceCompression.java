/*
 * Declares native file operations that take input and output paths and return an int or boolean
 * from the native library. A guarded loader for that library comes with them.
 */
package lorlelin.nativeCode;

public class DifferenceCompression
{
    public native static int test();
    public native static int subtractAbsFromAbs( String path1, String path2, String pathOut );
    public native static int inverseDelta( String path1, String path2, String pathOut );
    public native static int addDeltaToAbs( String pathAbs, String pathOldDelta, String pathNewDelta );
    public native static int addDeltaToDelta( String path1, String path2, String pathOut );
    
    public native static boolean canUseSingleFile( String path );
    public native static int addDeltaToAbsSingle( String path1, String path2 );

    private static boolean isLibraryLoaded = false;

    /**
     * Loads at most once. After a failure the flag stays false, so the next call retries; until a
     * load succeeds, every native method here throws UnsatisfiedLinkError.
     */
    public static synchronized boolean loadLibrary()
    {
       String libraryName = "LorlelinDifferenceCompressor";
       if( isLibraryLoaded )
          return true;
       try
       {
          System.loadLibrary( libraryName );
          isLibraryLoaded = true;
          return true;
       }
       catch( Throwable e )
       {
          System.out.println( "ERROR: failed to load library " + libraryName );
          return false;
       }
    }
}
