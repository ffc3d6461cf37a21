/*
 * Source side of a file transfer with windowed flow control. The constructor records parallel
 * arrays of directory names, file names and sizes, and sums the sizes. loadFiles must run next: it
 * creates one SourceFile per entry, and most other methods walk that array. A sender repeatedly
 * calls getTransferData to collect fragments, capped by a byte budget and by the count of
 * unacknowledged sequences. It feeds per-file acknowledgement values back through
 * receiveAcknowlegement until isDone reports every file complete. Those three methods are
 * synchronized, so sending and acknowledging may run on different threads.
 */
package lorlelin.communication.filetransfer;

import java.awt.Frame;
import java.util.Vector;

import lorlelin.communication.client.p;
import lorlelin.util.io.FileList;

/**
 * Source side of a file transfer: splits the selected files into fragments.
 */
public class FileSourceManagement
    {

    public int destinationID = 0;

    public int sourceID = -1;

    private String rootDirectory = "";

    private String directoryNames[] = null;

    private String fileNames[] = null;

    private long fileSizes[] = null;

    private long totalFileSize = 0;

    private int totalNumberOfFiles = 0;

    private SourceFile[] sourceFile = null;

    public p client = null;

    public FileSourceManagement(int destinationID, int sourceID, String rootDirectory, String[] directoryNames,
            String[] fileNames, long[] fileSizes)
        {
        // With null fileNames every field keeps its default, so totalNumberOfFiles is 0, loadFiles
        // builds an empty array and isDone is immediately true.
        if(fileNames != null)
            {
            this.destinationID = destinationID;
            this.sourceID = sourceID;
            this.rootDirectory = rootDirectory;
            this.directoryNames = directoryNames;
            this.fileNames = fileNames;
            this.fileSizes = fileSizes;

            // The file count comes from fileSizes, so directoryNames and fileNames need at least
            // as many entries, in the same order.
            totalNumberOfFiles = fileSizes.length;
            for (int i = 0; i < totalNumberOfFiles; i++)
                {
                // Example: sizes 20000 and 5000 give a totalFileSize of 25000 bytes.
                totalFileSize += fileSizes[i];
                }
            }
        }

    /**
     * Opens all source files; stops at the first one that fails to load.
     */
    public boolean loadFiles()
        {
        // Each call replaces the array; SourceFiles from an earlier call are not closed here.
        sourceFile = new SourceFile[totalNumberOfFiles];

        for (int i = 0; i < totalNumberOfFiles; i++)
            {
            sourceFile[i] = new SourceFile(sourceID, rootDirectory, directoryNames[i],
                    fileNames[i]);
            // On a failure the remaining slots stay null, which is why closeFiles checks each
            // entry.
            if(!sourceFile[i].loadFile())
                return false;
            }
        return true;
        }
    
	public void closeFiles(){
		if(sourceFile != null){
			for (int i=0; i < sourceFile.length; i++){
				if(sourceFile[i] != null)
					sourceFile[i].closeFile();
			}//end for (int i=0...)
		}//end outter if
	}
	
    public long getTotalFileSize()
        {
        return totalFileSize;
        }

    /**
     * Sums each file's outstanding count; this is the window measured against
     * MAXIMUM_NUMBER_OF_UNACKNOWLEDGE_PACKETS.
     */
    private int getTotalNumberOfNonAcknowlegdeSequence()
        {
        int total = 0;
        for (int i = 0; i < totalNumberOfFiles; i++)
            {
            total += sourceFile[i].getNumberOfNonAcknowlegdeSequence();
            }
        return (total);
        }

    /**
     * Entry i of the array belongs to file i, so it needs at least totalNumberOfFiles entries in
     * the constructor's order.
     */
    public synchronized void receiveAcknowlegement(int acknowlegement[])
        {
        for (int i = 0; i < totalNumberOfFiles; i++)
            {
            sourceFile[i].receiveAcknowledgement(acknowlegement[i]);
            }
        }

    /**
     * Collects the next fragments to send, limited by the transfer size and the number
     * of unacknowledged sequences; null if there is nothing to send.
     */
    public synchronized Vector getTransferData()
        {
        // null therefore means either done or window full; callers tell these apart with isDone.
        if(isDone()) return(null);

        int totalNonAck = getTotalNumberOfNonAcknowlegdeSequence();
        // The window is checked before anything is taken, so a full window returns at once.
        if(totalNonAck >= FileTransferUtils.MAXIMUM_NUMBER_OF_UNACKNOWLEDGE_PACKETS)
            return(null);
        
        int fragmentLength = 0;
        int transferSize = 0;
        FileFragment seq = null;
        Vector v = new Vector();

        for (int i = 0; i < totalNumberOfFiles; i++)
            {
            if(sourceFile[i].getStatus() != FileTransferUtils.STATUS_COMPLETE)
                {
                // Takes fragments from one file until it has none ready, then moves on to the next
                // incomplete file.
                while ((seq = sourceFile[i].getNextFileSequence()) != null)
                    {
                    v.addElement(seq);

                    byte[] frag = seq.getFragment();
                    fragmentLength = frag.length;
                    // The size is added before the limit check, so a batch can pass the limit by
                    // up to one fragment. With SEQUENCE_SIZE 16384 and a limit of 24576, the first
                    // fragment (16384) continues and the second (32768 total) stops.
                    transferSize += fragmentLength;

                    // Check for maximum allowable transfer size
                    if(transferSize >= FileTransferUtils.MAXIMUM_TRANSFER_SIZE)
                        {
                        // Setting i to the file count makes the outer loop end right after this
                        // break.
                        i = totalNumberOfFiles; // jump out
                        break;
                        }
                    
                    // The window is checked again after each fragment, not only once at the start.
                    totalNonAck = getTotalNumberOfNonAcknowlegdeSequence();
                    if(totalNonAck >= FileTransferUtils.MAXIMUM_NUMBER_OF_UNACKNOWLEDGE_PACKETS)
                        {
                        i = totalNumberOfFiles; // jump out
                        break;
                        }
                    }
                }
            }

        // An empty batch is reported as null rather than as an empty Vector.
        if(v.size() > 0)
            return (v);
        else
            return (null);
        }

    public SourceFile getSourceFile(String sourcefileIndentifier)
        {
        for (int i = 0; i < totalNumberOfFiles; i++)
            {
            // Linear search over the identifiers built by createSourceFileIdentifier; a null
            // argument throws NullPointerException, and no match gives null.
            if(sourcefileIndentifier.equals(sourceFile[i]
                    .getSourceFileIdentifier()))
                return (sourceFile[i]);
            }
        return (null);
        }

    public boolean isDone()
        {
        for (int i = 0; i < totalNumberOfFiles; i++)
            {
            if(sourceFile[i].getStatus() != FileTransferUtils.STATUS_COMPLETE)
                return false;
            }
        return true;
        }

    public int getTotalNumberOfFiles()
        {
        return totalNumberOfFiles;
        }

    public String[] getDirectoryNames()
        {
        return directoryNames;
        }

    public String[] getFileNames()
        {
        return fileNames;
        }

    public long[] getFileSizes()
        {
        return fileSizes;
        }

    public int[] getNumberOfSequences()
        {
        // Return number of sequences for each file
        int[] numberOfsequences = null;
        // With no files the result is null rather than an empty array.
        if(sourceFile.length > 0)
            {
            numberOfsequences = new int[sourceFile.length];
            for (int i = 0; i < sourceFile.length; i++)
                {
                numberOfsequences[i] = sourceFile[i].getTotalSequenceNumber();
                }
            }
        return( numberOfsequences );
        }

	/**
     * Transferred share of the total size, weighted by file size.
     */
    public float getTransferRatio()
        {
		long total = 0;
		double ratio = 0;
		for(int i=0; i < sourceFile.length; i++){
			// Each file's ratio is weighted by its size. Example: files of 1000 and 3000 bytes at
			// 0.5 and 0.25 give 500 + 750 = 1250. The long cast drops fractional bytes at each
			// step.
			total = (long)(total + sourceFile[i].getTransferRatio() * fileSizes[i]);
		}//end for(int i=0; i < sourceFile.length; i++)
		try{
			// Continuing the example, 1250 / 4000 = 0.3125. With a totalFileSize of 0, the double
			// division yields NaN instead of throwing, so NaN is returned.
			ratio = (double)total / (double)totalFileSize;
			return (float)(ratio);
		}catch(Exception e){
			return (float)(0);
		}//end catch(Exception e)
        }

    public void printFiles()
        {
        for (int i = 0; i < getTotalNumberOfFiles(); i++)
            {
            System.out.println(sourceFile[i].getSourceFileIdentifier());
            }
        System.out.println("");
        System.out.println("Root Directory        : " + rootDirectory);
        System.out.println("Total Number of Files : " + getTotalNumberOfFiles());
        System.out.println("Total File Size       : " + getTotalFileSize());
        }

    /**
     * fragments must be a non-null Vector of FileFragment; each line shows sequence number, byte
     * length and file identifier.
     */
    public void printFragments(Vector fragments)
        {
        FileFragment seq = null;
        int totalSize = 0;
        for (int i = 0; i < fragments.size(); i++)
            {
            seq = (FileFragment) fragments.elementAt(i);
            totalSize += seq.getFragment().length;
            System.out.println("Fragment (" + i + ") :" + seq.getSequenceNumber() + " : "
                            + seq.getFragment().length + " ; "
                            + seq.getSourceFileIdentifier() );
            }
        System.out.println("Fragment total Size: " + totalSize);
        }

    /**
     * Interactive demo: the user picks files, and batches are then drawn and printed every 50 ms
     * until every file is complete.
     */
    public static void main(String[] args)
        {
        Frame frame = new Frame("Hello World");

        int sourceID = -15;
        FileList fl = new FileList();
        boolean show = fl.getUserSelection(frame);
        if(show)
            {
            FileSourceManagement fsm = new FileSourceManagement(23, sourceID, fl
                    .getRootDirectory(), fl.getDirectoryNames(), fl.getFileNames(), fl
                    .getFileSizes());
            if(fsm.loadFiles())
                {
                while (!fsm.isDone())
                    {
                    fsm.printFragments(fsm.getTransferData());
                    System.out.println(" ");
                    try
                        {
                        Thread.sleep(50);
                        }
                    catch (Exception e)
                        {
                        }
                    }
                fsm.printFiles();
                }
            else
                {
                System.out.println("Error in loading files.");
                }
            }
        else
            {
            System.out.println("Cancelled");
            }
        // Exits with status 1 on every path; this also ends the AWT thread started by creating the
        // Frame.
        System.exit(1);
        }
    }
