/*
 * Caches up to 768 pixel blocks of 64 by 64 in one int array and records which display region slot
 * owns each block, so a repeated block can be redrawn from the cache. Each region owns up to eight
 * slots that point into the cache, and regionIndexes and regionLocalIndexes map a cache entry back
 * to its owner. Two inverse arrays rank every entry: order 0 is the most valuable and order 767 is
 * the next to be reused. add copies new pixels into the entry at the last order, and add and each
 * copy out of the cache call promote to move that entry toward order 0.
 */
package lorlelin.webTop.device.fastDesktop.client;

public class BlockBuffer {
    public static final int BLOCK_WIDTH = 64;
    public static final int BLOCK_HEIGHT = 64;
    /**
     * Equals BLOCK_WIDTH times BLOCK_HEIGHT (64 * 64); the entry at buffer index n starts at n *
     * PIXELS_PER_BLOCK in dataBuffer.
     */
    public static final int PIXELS_PER_BLOCK = 4096;
    public static final int MAX_BLOCKS_PER_REGION = 8;
    public static final int BLOCK_COUNT = 768;
    /**
     * Used by promote: an order at or above twice the max step moves up by the cycling increment,
     * which stays in 1..192, so the new order never drops below 192.
     */
    public static final int PROMOTION_MAX_STEP_SIZE = 192;
    public static final int PROMOTION_CYCLING_STEP = 97;
    public static final int HASH_CODE_NONE = -1;

    int regionCount;
    int currentOrderIncrement;

    /**
     * Slot table per region: region r's slots start at r * MAX_BLOCKS_PER_REGION, and each holds a
     * cache entry index, or -1 when the slot is free.
     */
    int[] dataBufferIndexes;
    /**
     * dataBufferIndexFromOrder and orderFromDataBufferIndex are inverse permutations of 0..767, so
     * every swap must update both arrays to keep them consistent.
     */
    int[] dataBufferIndexFromOrder;
    int[] orderFromDataBufferIndex;
    int[] dataBuffer;
    /**
     * Owner of each cache entry, given as its region and the slot within that region, or -1 when
     * no slot points to the entry.
     */
    int[] regionIndexes;
    int[] regionLocalIndexes;


    BlockBuffer(int regionCount) {
        this.regionCount = regionCount;
        currentOrderIncrement = 1;
        dataBufferIndexes = new int[regionCount * MAX_BLOCKS_PER_REGION];
        dataBufferIndexFromOrder = new int[BLOCK_COUNT];
        orderFromDataBufferIndex = new int[BLOCK_COUNT];
        dataBuffer = new int[BLOCK_COUNT * PIXELS_PER_BLOCK];
        regionIndexes = new int[BLOCK_COUNT];
        regionLocalIndexes = new int[BLOCK_COUNT];

        resetBlockBuffer();
    }


    /**
     * Restores the identity ordering and empties every ownership and slot table; the constructor
     * relies on this because new arrays hold 0, which would read as a valid entry or owner.
     */
    public void resetBlockBuffer() {
      currentOrderIncrement = 1;

      for(int i = 0 ; i < BLOCK_COUNT; i++) {
        dataBufferIndexFromOrder[i] = i;
        orderFromDataBufferIndex[i] = i;
        regionIndexes[i] = -1;
        regionLocalIndexes[i] = -1;
      }

      for(int i = 0; i < regionCount; i++) {
        for(int j = 0; j < MAX_BLOCKS_PER_REGION; j++) {
          dataBufferIndexes[i * MAX_BLOCKS_PER_REGION + j] = -1;
        }
      }
    }


    public static void imageDataCopy(int[] dst, int[] src, int indexDst,
            int indexSrc, int dx, int dy, int rasterDst, int rasterSrc) {
      for(int y = 0 ; y < dy ; y++) {
        for(int x = 0 ; x < dx ; x++) {
          dst[ indexDst + x] = src[ indexSrc + x];
        }

        indexSrc += rasterSrc;
        indexDst += rasterDst;
      }
    }


    public static void imageDataCopyWithTransparency(int[] dst, int[] src, int indexDst,
            int indexSrc, int dx, int dy, int rasterDst, int rasterSrc) {
      int val;

      for(int y = 0 ; y < dy ; y++) {
        for(int x = 0 ; x < dx ; x++) {
          val = src[ indexSrc + x];
          // Only the exact value 0xff00ff is skipped; any set bit above the low 24, such as alpha,
          // makes the pixel count as opaque.
          if (val != 0xff00ff) { // not transparent
            dst[ indexDst + x] = val;
          }
        }

        indexSrc += rasterSrc;
        indexDst += rasterDst;
      }
    }


    public static void imageDataCopyFlipped(int[] dst, int[] src, int indexDst,
            int indexSrc, int dx, int dy, int rasterDst, int rasterSrc) {
      // Starts at the last destination row and walks upward, so the first source row lands at the
      // bottom.
      indexDst += rasterDst * (dy-1);

      for(int y = 0 ; y < dy ; y++) {
        for(int x = 0 ; x < dx ; x++) {
          dst[ indexDst + x] = src[ indexSrc + x];
        }

        indexSrc += rasterSrc;
        indexDst -= rasterDst;
      }
    }


    public static void imageDataCopyWithTransparencyFlipped(
            int[] dst, int[]  src, int indexDst,
            int indexSrc, int dx, int dy, int rasterDst, int rasterSrc) {
      int val;
      indexDst += rasterDst * (dy-1);

      for(int y = 0 ; y < dy ; y++) {
        for(int x = 0 ; x < dx ; x++) {
          val = src[ indexSrc + x];
          // Only the top bit of each 8-bit channel is tested, so for example 0xf010f0 counts as
          // transparent and 0x10f010 inverts the destination.
          if( ((val ^ 0xff00ff) & 0x808080) != 0) { // not transparent
            if (((val ^ 0xff00) & 0x808080) != 0) { // full solid
              dst[ indexDst + x] = val;
            } else {// invert destination
              dst[ indexDst + x] ^= 0xffffff;
            }
          }
        }

        indexSrc += rasterSrc;
        indexDst -= rasterDst;
      }
    }


    /**
     * Copies a 64 by 64 tile row by row from a source with row stride raster into a packed
     * destination whose row stride is BLOCK_WIDTH.
     */
    void blockDataCopy(int[] dst, int index, int[] src, int start, int raster) {
      for(int y = 0 ; y < BLOCK_HEIGHT ; y++) {
        System.arraycopy(src, start, dst, index, BLOCK_WIDTH);
        start += raster;
        index += BLOCK_WIDTH;
      }
    }


    int getIndexOfCurrentlyVisibleRegion(int region) {
      return region * PIXELS_PER_BLOCK;
    }


    int getHashCode(int[] pixels, int index) {
      int code = 7;

      for(int i = 0; i < PIXELS_PER_BLOCK ; i++) {
        // Mixes only the low 24 colour bits and masks the result to 28 bits, so the hash stays in
        // 0..0x0fffffff and never equals HASH_CODE_NONE.
        code = ((7 * code) + (pixels[index + i] & 0xffffff)) & 0x0fffffff;
      }

      if (code <= 0) {
        if (code > 1) {
          code++;
        }
      }

      return code;
    }


    /**
     * Same hash as the packed version but reads the block from a strided source; a tile hashed in
     * place therefore matches the hash of its cached copy.
     */
    int getHashCode(int[] pixels, int index, int raster) {
      int p;
      int code = 7;

      for(int y = 0 ; y < BLOCK_HEIGHT ; y++) {
        p = index + y * raster;
        for(int x = 0 ; x < BLOCK_WIDTH ; x++) {
          code = ((7 * code) + (pixels[p + x] & 0xffffff)) & 0x0fffffff;
        }
      }

      if (code <= 0) {
        if (code > 1) {
          code++;
        }
      }

      return code;
    }


    void copyFromBuffer(int pos, int[] dst, int index, int raster) {
      int src = pos * PIXELS_PER_BLOCK;

      imageDataCopy(dst, dataBuffer, index, src, BLOCK_WIDTH, BLOCK_HEIGHT, raster, BLOCK_WIDTH);
      promote(pos);
    }


    void copyFromBufferClipped(int pos, int[] dst, int index, int raster,
            int offx, int offy, int width, int height) {
       // offx and offy select a sub-rectangle of the block; the same offset is applied to the
       // destination, so that part lands where it would in a full copy.
       int src = pos * PIXELS_PER_BLOCK + offx + offy * BLOCK_WIDTH;

       index = index + offx + offy * raster;

       imageDataCopy(dst, dataBuffer, index, src, width, height, raster, BLOCK_WIDTH);
       promote(pos);
    }


    boolean isPixelDataSame (int[] pixels1, int index1, int raster1,
            int[] pixels2, int index2, int raster2) {
      int width = BLOCK_WIDTH;
      int height = BLOCK_HEIGHT;
      int y, x;
      int p1, p2;

      for( y = 0; y < height; ++y ) {
        p1 = index1 + y*raster1;
        p2 = index2 + y*raster2;
        for( x = 0; x < width; ++x ) {
          // Compares all 32 bits of each pixel, unlike the hashes, which ignore the top byte, and
          // returns at the first difference.
          if( pixels1[p1 + x] != pixels2[p2 + x] ) {
            return false;
          }
        }
      }

      return true;
    }


    /**
     * Stores a new tile for region and returns the cache entry index it used; region must be below
     * regionCount.
     */
    int add(int[] newPixels, int newIndex, int newRaster, int region) {
      int myIndex = region * MAX_BLOCKS_PER_REGION;
      int myOrder = -1;
      int lastAvailable = -1;
      int order;
      int index, indexInner;
      int oldestBufferIndex;
      int oldestRegion;
      int localIndex;

      // look for a free slot of the current region
      for(int i = 0 ; i < MAX_BLOCKS_PER_REGION ; i++) {
          if (dataBufferIndexes[ i + myIndex ] == -1) {
              lastAvailable = i;
              break;
          }
      }

      // When all eight slots are taken, the region's own lowest-ranked entry is swapped into order
      // 767, so that entry is reused below rather than another region's block.
      if( lastAvailable == -1 ) // not found
      {
        // all slots used: move this region's least important block to the last order
        for(int i = 0 ; i < MAX_BLOCKS_PER_REGION ; i++) {
          // find the largest order
          index = dataBufferIndexes[ i + myIndex ];
          order = orderFromDataBufferIndex[ index ];
          if( order > myOrder) {
            myOrder = order;
            lastAvailable = i;
          }
        }

        index = dataBufferIndexes[ lastAvailable + myIndex ];
        indexInner = dataBufferIndexFromOrder[ BLOCK_COUNT - 1 ];
        dataBufferIndexFromOrder[ BLOCK_COUNT - 1 ] = index;
        dataBufferIndexFromOrder[ myOrder ] = indexInner;
        orderFromDataBufferIndex[ indexInner ] = myOrder;
        orderFromDataBufferIndex[ index ] = BLOCK_COUNT - 1; // now moved to the last order
      }

      localIndex = lastAvailable;
      // When a free slot was found, this is the globally least valuable entry, which may belong to
      // another region.
      oldestBufferIndex = dataBufferIndexFromOrder[BLOCK_COUNT - 1];

      // release the slot previously holding the reused block
      oldestRegion = regionIndexes[ oldestBufferIndex ];
      // Clears the old owner's slot; when the entry came from this same region, that slot is
      // refilled straight away below.
      if( oldestRegion != -1 ) {
          dataBufferIndexes[ oldestRegion * MAX_BLOCKS_PER_REGION + regionLocalIndexes[ oldestBufferIndex ] ] = -1;
      }

      blockDataCopy(dataBuffer, oldestBufferIndex * BlockBuffer.PIXELS_PER_BLOCK, newPixels, newIndex, newRaster);

      // set the new value
      dataBufferIndexes[ lastAvailable + myIndex] = oldestBufferIndex;
      regionIndexes[ oldestBufferIndex ] = region;
      regionLocalIndexes[ oldestBufferIndex ] = localIndex;

      promote(oldestBufferIndex);

      return oldestBufferIndex;
    }


    /**
     * Moves the entry at the given buffer index up the ranking by swapping it with the entry at
     * its new order. Returns the increment in effect before the call, or 0 when the entry is
     * already at order 0. For example, with increment 1, order 500 becomes 499 and the increment
     * becomes 98; order 100 becomes 50 whatever the increment.
     */
    int promote(int region) {
      int old = orderFromDataBufferIndex[region];

      if (old == 0) {
        /* already at highest importance */
        return 0;
      }

      int dn = old;
      int ti = currentOrderIncrement; // returns old increment

      if (old >= PROMOTION_MAX_STEP_SIZE * 2) {
        old -= currentOrderIncrement;
      } else {
        old /= 2;
      }

      // The increment cycles 1, 98, then 195 wraps to 3, then 100, and so on, keeping the step
      // between 1 and 192.
      currentOrderIncrement += PROMOTION_CYCLING_STEP;
      if (currentOrderIncrement > PROMOTION_MAX_STEP_SIZE) {
        currentOrderIncrement -= PROMOTION_MAX_STEP_SIZE;
      }

      int orderedIndex = dataBufferIndexFromOrder[old];
      // swap -
      dataBufferIndexFromOrder[old] = region;
      dataBufferIndexFromOrder[dn] = orderedIndex;

      orderFromDataBufferIndex[region] = old;
      orderFromDataBufferIndex[orderedIndex] = dn;

      return ti;
    }
}
