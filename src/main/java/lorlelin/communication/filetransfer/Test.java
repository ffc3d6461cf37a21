/*
 * Runs a whole transfer in one process. The user picks files, FileSourceManagement splits them,
 * and a ReceiveSession takes each fragment directly. Each round, the receiver's acknowledgement
 * status is handed back to the source. Progress ratios from both sides are printed on every pass,
 * and the loop ends once the source reports done.
 */
package lorlelin.communication.filetransfer;

import java.awt.Frame;
import java.util.Vector;

import lorlelin.util.io.FileList;

public class Test
    {

    public static void main(String[] args)
        {
        Frame frame = new Frame("Hello World");

        FileList fl = new FileList();

        boolean show = fl.getUserSelection(frame);
        if(show)
            {
            int sourceID = -15;

            // Source
            FileSourceManagement fsm = new FileSourceManagement(34, sourceID, fl.getRootDirectory(),
                    fl.getDirectoryNames(), fl.getFileNames(), fl.getFileSizes());
            fsm.loadFiles();
            
            // Destination
            ReceiveSession fdm = new ReceiveSession(sourceID,
                    "C:\\filetest\\destination/folder1", fsm.getDirectoryNames(),
                    fsm.getFileNames(), fsm.getFileSizes(),fsm.getNumberOfSequences());

            Vector fragments=null;
            FileFragment seq = null;
            int[] acknowlegement = null;
            while (true)
                {
                System.out.println("Send......................................................");
                fragments = fsm.getTransferData();
                // null means the window is full or nothing is ready; acknowledgements are still
                // exchanged below so the window can reopen.
                if(fragments != null)
                    {
                    fsm.printFragments(fragments);
                    for(int i=0; i < fragments.size(); i++)
                        {
                        seq = (FileFragment)fragments.elementAt(i);
                        fdm.receiveFileSequence(seq);    
                        }    
                    System.out.println(" ");
                    }

                acknowlegement = fdm.getAcknowledgmentStatus();
                // This feedback is what lowers the source's unacknowledged count and lets the next
                // getTransferData return more fragments.
                fsm.receiveAcknowlegement(acknowlegement);

                System.out.println("************** Sent     : " + fsm.getTransferRatio());
                System.out.println("************** Recieved : " + fdm.getTransferRatio() );
                if(fdm.isDone()) System.out.println("Destination: All Done !!!"); 
                // The loop ends on the source's completion; the destination's state is only
                // printed.
                if(fsm.isDone()) 
	                {
                    System.out.println("Source: All Done !!!");
                    break;
	                }

                try
                    {
                    Thread.currentThread();
                    // A 2 ms pause between rounds.
                    Thread.sleep(2);
                    }
                catch (Exception e1)
                    {
                    }
                }
            }
        else
            {
            System.out.println("Cancelled");
            }
        System.exit(1);
        }

    }
