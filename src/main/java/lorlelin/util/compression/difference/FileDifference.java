package lorlelin.util.compression.difference;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import lorlelin.nativeCode.DifferenceCompression;

/**
 * <p>This class provides native hooks to certain numerical file processing
 * functions for usage by other classes.  It is a very thin class which
 * contains only static methods.  The main methods are {@link #subtractAbsFromAbs}
 * and {@link #addDeltaToAbs}.</p>
 */
public class FileDifference {
	private static final boolean isVerbose=true;
	
	/**
	 * Set only after the native load returns, so a load that throws is tried again on the next
	 * call.
	 */
	private static boolean isLibraryLoaded=false;
	public static String sourceURLDirectory="";

	/**
	 * Loads the required native libraries for these functions
	 */
	public static void loadLibrary() {
		if (isLibraryLoaded) {
			return;
		}
		if (isVerbose) {
			System.out.println("FileDifference.loadLibrary started");
		}
		DifferenceCompression.loadLibrary();
		if (isVerbose) {
			System.out.println("FileDifference.loadLibrary done");
		}
		isLibraryLoaded=true;
	}

	/**
	 * Computes the delta between two absolute files natively and writes it to
	 * the destination delta file.
	 * @param data2SourceFileName the second absolute file
	 * @param data1SourceFileName the first absolute file
	 * @param del12DestFileName the file the delta is written to
	 * @return the native result code, 0 if the delta shows no change, or -1 if
	 * a source file was modified during the operation
	 */
	public static int subtractAbsFromAbs(
			String data2SourceFileName,
			String data1SourceFileName,
			String del12DestFileName ) {
		if (isVerbose) {
			System.out.println("FileDifference.subtractAbsFromAbs SrcAbs1: "+data1SourceFileName);
			System.out.println("FileDifference.subtractAbsFromAbs SrcAbs2: "+data2SourceFileName);
			System.out.println("FileDifference.subtractAbsFromAbs DstDel : "+del12DestFileName );
		}
		//load the library if not loaded yet
		if (!isLibraryLoaded) {
			loadLibrary();
		}
		int result;

		//record the modification dates to detect changes to the sources
		File srcAbs1File=new File(data1SourceFileName);
		// Timestamps are taken before and after the native call. Any change means a source changed
		// during the diff, and -1 is returned whatever the native code said.
		long srcAbs1TimeBefore=srcAbs1File.lastModified();
		File srcAbs2File=new File(data2SourceFileName);
		long dstAbs2TimeBefore=srcAbs2File.lastModified();

		//do the diff
		result = DifferenceCompression.
			subtractAbsFromAbs(data2SourceFileName,data1SourceFileName,del12DestFileName);

		//check the modified date after
		long srcAbs1TimeAfter=srcAbs1File.lastModified();
		long dstAbs2TimeAfter=srcAbs2File.lastModified();

		if ((srcAbs1TimeAfter != srcAbs1TimeBefore) ||
			(dstAbs2TimeAfter != dstAbs2TimeBefore) ) {

			//a source file was modified during the diff
			System.out.println("FileDifference.subtractAbsFromAbs modificationError");
			return -1;
		} else {

			//was the return result the magick no change code?
			if (result==11) {
				//check the delta file header for a copy of the whole first file
				byte[] tempIntArray=new byte[10];
				//on errors, fall through and return the native result
				try {
					// Only for native result 11: the delta header must also show a copy of the
					// entire first file before no change is reported.
					FileInputStream fis=new FileInputStream(del12DestFileName);
					// A file shorter than 10 bytes leaves the remaining slots zero, so the byte 9
					// check fails and the native result is kept.
					fis.read(tempIntArray);
					fis.close();
					//make sure byte 0 and 9 were what we thought they were
					if (tempIntArray[9]==10) {
						if (tempIntArray[0]==1) {
							//the copy length is stored little endian; reverse bytes 1-4 for DataInputStream
							byte temp=tempIntArray[1];tempIntArray[1]=tempIntArray[4];tempIntArray[4]=temp;
							temp=tempIntArray[2];tempIntArray[2]=tempIntArray[3];tempIntArray[3]=temp;
							// After the swap, bytes 1-4 are big-endian as readInt expects. For
							// example, stored bytes 10 00 00 00 read as 16.
							DataInputStream dis=new DataInputStream(new ByteArrayInputStream(tempIntArray,1,4));
							int copyLength=dis.readInt();
							dis.close();
							//make sure this is a valid copyLength
							File srcAbs1 = new File(data1SourceFileName);
							int srcAbs1Length = (int)srcAbs1.length();
							// A copy length equal to the first file's length means the delta
							// reproduces it unchanged.
							if (copyLength==srcAbs1Length) {
								//the delta copies the whole file, so report no change
								System.out.println("FileDifference.subtractAbsFromAbs noChange");
								// Reported as 0 instead of the native 11.
								return 0;
							}
						}
					}
				} catch ( Exception e) {
				}
			}
			System.out.println("FileDifference.subtractAbsFromAbs done");
			return result;
		}
	}

	// inverseDelta: inv21 from data1 and del12
	public static int  inverseDelta(
			String data1SourceFileName,
			String del12SourceFileName,
			String inv21DestFileName) {

		//print a header
		if (isVerbose) {
			System.out.println("FileDifference.inverseDelta SrcAbs : "+data1SourceFileName);
			System.out.println("FileDifference.inverseDelta SrcDel : "+del12SourceFileName);
			System.out.println("FileDifference.inverseDelta DstInv : "+inv21DestFileName);
		}
		//load the library if not loaded yet
		if (!isLibraryLoaded) {
			loadLibrary();
		}
		int result;

		// call the function
		result = DifferenceCompression.
			inverseDelta(data1SourceFileName,del12SourceFileName,inv21DestFileName);

		//print a footer
		if (isVerbose) {
			System.out.println("FileDifference.inverseDelta done");
		}

		return result;
	}

	// addDeltaToAbs: data2 = data1 + del12
	public static int addDeltaToAbs(
			String data1SourceFileName,
			String del12SourceFileName,
			String data2DestFileName ) {

		//print a header
		if (isVerbose) {
			System.out.println("FileDifference.addDeltaToAbs SrcAbs : "+data1SourceFileName);
			System.out.println("FileDifference.addDeltaToAbs SrcDel : "+del12SourceFileName);
			System.out.println("FileDifference.addDeltaToAbs DstAbs : "+data2DestFileName);
		}
		//load the library if not loaded yet
		if (!isLibraryLoaded) {
			loadLibrary();
		}
		int result;

		// call the function
		result = DifferenceCompression.
			addDeltaToAbs(data1SourceFileName,del12SourceFileName,data2DestFileName);

		//print a footer
		if (isVerbose) {
			System.out.println("FileDifference.addDeltaToAbs done");
		}

		return result;
	}

	// addDeltaToDelta: del13 = del12 + del23
	public static int addDeltaToDelta(
			String del12SourceFileName,
			String del23SourceFileName,
			String del13DestFileName ) {

		//print a header
		if (isVerbose) {
			System.out.println("FileDifference.addDeltaToDelta SrcDel1 : "+del12SourceFileName);
			System.out.println("FileDifference.addDeltaToDelta SrcDel2 : "+del23SourceFileName);
			System.out.println("FileDifference.addDeltaToDelta DstDel  : "+del13DestFileName);
		}
		//load the library if not loaded yet
		if (!isLibraryLoaded) {
			loadLibrary();
		}
		int result;

		//call the function
		result = DifferenceCompression.
			addDeltaToDelta(del12SourceFileName,del23SourceFileName,del13DestFileName);

		//print a footer
		if (isVerbose) {
			System.out.println("FileDifference.addDeltaToDelta done");
		}

		return result;
	}

	// asks the native code whether the delta can be applied to a single file
	public static boolean canUseSingleFile(String del12SourceFileName) {
		if (!isLibraryLoaded) {
			loadLibrary();
		}

		// The native library is loaded on first use, so this works before any other call.
		return DifferenceCompression.canUseSingleFile(del12SourceFileName);
	}

	// addDeltaToAbs: data1 = data1 + del12, in place
	public static int addDeltaToAbs(
			String del12SourceFileName,
			String data1FileName ) {

		//print a header
		if (isVerbose) {
			System.out.println("FileDifference.addDeltaToAbs BthAbs : "+data1FileName);
			System.out.println("FileDifference.addDeltaToAbs SrcDel : "+del12SourceFileName);
		}
		//load the library if not loaded yet
		if (!isLibraryLoaded) {
			loadLibrary();
		}
		// The delta comes first here, the reverse of the three-argument overload. data1FileName is
		// both input and output.
		int result;

		// call the function
		result = DifferenceCompression.
			addDeltaToAbsSingle(del12SourceFileName,data1FileName);

		//print a footer
		if (isVerbose) {
			System.out.println("FileDifference.addDeltaToAbs done");
		}

		return result;
	}


}
