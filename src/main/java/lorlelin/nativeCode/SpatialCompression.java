/*
 * Declares native encode and decode calls for image data in two groups, each keyed by an int. The
 * block-set calls share a groupIndex that the caller picks and prepares with initializeBlockSet.
 * The image-filter calls share an index obtained from getImageFilterIndex and handed back with
 * releaseImageFilterIndex. A guarded loader supplies the library.
 */
package lorlelin.nativeCode;

public class SpatialCompression
{
   public native static boolean initializeBlockSet( int groupIndex, int blocksPerWidth, int blocksPerHeight );
   public native static void terminateBlockSet( int groupIndex, int resetSourceDataInt );
   public native static void terminateAllBlockSets();
   public native static boolean doesBlockSetExist( int groupIndex, int pixelsPerBlock );

   /**
    * encode and decode work on caller-owned arrays at the given offsets and return an int from the
    * native side. groupIndexInt selects a block set set up by initializeBlockSet.
    */
   public native static int encode( byte rawData[], int rawIndexInt, int pixelsPerBlockInt, byte buffer[], int useColorInt, int maxBufferLength, int groupIndexInt, int minLengthInt );
   public native static int decode( byte rawData[], int rawIndexInt, int pixelsPerBlockInt, byte buffer[], int bufferIndexInt, int maxBufferLength, int groupIndexInt, int minLengthInt );

   public native static int getImageFilterIndex();
   public native static boolean releaseImageFilterIndex( int imageFilterIndex );
   public native static void resetImageFilterIndex( int imageFilterIndex );
   public native static void setBitsPerColor( int imageFilterIndex, int bitsPerColor );

   /**
    * The imageFilterIndex argument is the value getImageFilterIndex returned.
    */
   public native static int encodeImageFilterFull( int sourceData[], int rawIndex, int pixelsPerMipImage, int width, int height, byte buffer[], int bufferIndex, int minBytesPerPixel, int imageFilterIndex );
   public native static int decodeImageFilterFull( byte rawData[], int rawIndex, int pixelsPerMipImage, int sourceData[], int sourceIndex, int maxImageCount, int width, int height, int imageFilterIndex );

   
   private static boolean isLibraryLoaded = false;

   /**
    * Loads at most once. After a failure the flag stays false, so a later call retries.
    */
   public static synchronized boolean loadLibrary()
   {
      String libraryName = "LorlelinSpatialCompressor";

      if( isLibraryLoaded )
         return true;

      try
      {
         System.loadLibrary(libraryName);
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
