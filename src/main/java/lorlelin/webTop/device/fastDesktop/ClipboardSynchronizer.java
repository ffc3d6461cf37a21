/*
 * Keeps one shared clipboard between a device and the client computers connected to it. The
 * current owner lists its supported flavors, and other machines fetch the contents only when they
 * need them. When a machine takes ownership, setGlobalOwner broadcasts its flavors. Each receiver
 * installs a ClipboardTransferable, whose getTransferData pulls data through makeServiceCall. The
 * owner answers in processServiceCall; a device that does not own the clipboard relays such
 * requests onward. Payloads are stored in clipboardDatas under a generated hash and sent as
 * deflated 256 KB chunks. The receiver reassembles them in shared destination fields, then sends a
 * finish request so the owner can drop its copy. run, scheduled by startSynchingThread, broadcasts
 * again whenever the local clipboard hash changes.
 */
package lorlelin.webTop.device.fastDesktop;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import lorlelin.service.b.Message;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.databaseObject.TableSetManager;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.device.disksharing.util.drm.tracking.rule.RuleManager;
import lorlelin.webTop.device.FileNameUtil;

/**
 * Provides mechanism for two computers to update a global clipboard.
 * The local clipboard contents are set from the timer thread.
 */
public abstract class ClipboardSynchronizer implements ClipboardOwner, Runnable{
    public static final int KILO_BYTES = 1024;
    public static final int MEGA_BYTES = 1024*KILO_BYTES;    
    /**
     * Total byte budget for files packed by makeFileContentMessage: 256*1048576 = 268435456. A
     * file larger than the remaining budget is skipped, not truncated.
     */
    private static final int MAXIMUM_CLIPBOARD_DATA_SIZE = 256*MEGA_BYTES;
    /**
     * Byte cut-off (128*1048576 = 134217728) that readString applies to stream data before
     * decoding, so a longer stream yields a string built from only its first bytes.
     */
    private static int MAXIMUM_CLIPBOARD_STRING_LENGTH = 128*MEGA_BYTES;

    /**
     * Set by setGlobalOwner and cleared by processMessage; run does nothing unless it is true.
     */
    public boolean isGlobalOwner;//this computer is the clipboard owner
    /**
     * True while the device holds the clipboard. A device with this false relays clipboard and
     * chunk requests in processServiceCall instead of answering them itself.
     */
    boolean isDeviceGlobalOwner=false;
    public boolean isClient;
    /**
     * Owner id taken from the notify message; processMessage resets it to -1 when the device
     * becomes owner.
     */
    long globalClipboardOwnerID =-1;
    public SubscriberKey globalOwnerSubscriberIdentifier;
    /**
     * Sum of flavor hashes recorded when ownership was last taken; run compares it with the
     * current sum to detect a changed local clipboard.
     */
    private long lastClipboardFlavorHashCode=-1;

    private Transferable transferable;
    private Clipboard clipboard;

    private static final String defaultCharEncoding="UTF-8";
    private static final int CHUNK_INDEX_FINISHED=-1;
    /**
     * Fixed chunk length (262144 bytes) placed in every initial message; the receiver reuses the
     * value it receives as dstChunkSize to compute offsets.
     */
    private static final int chunkSize=256*KILO_BYTES;

    //use a thread to synch computers

    public void startSynchingThread(){
        // Registers this Runnable with the scheduler using the arguments 0 and 3*1000, so run is
        // called repeatedly until stopSynchingThread removes it.
        lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(this, 0, 3*1000);
    }

    public void stopSynchingThread(){
        lorlelin.util.thread.TimerScheduler.getSingleton().removeTimerJob(this);
    }

    private boolean isClient(){return isClient;}
    private boolean isDevice(){return !isClient;}

    public abstract Message makeServiceCall(Message m);

    /**
     * Answers remote requests on the owning side. Contents requests carry the MIME type at index 0
     * and the requester's owner flag at index 1. Chunk requests carry a hash and a chunk index.
     */
    public void processServiceCall(Message msgIn, Message messageToReturn){
        if (msgIn.getMessageID()==FastDesktopConstants.MESSAGE_ID_REQUEST_CLIPBOARD_CONTENTS){ //clipboard contents request
            String requestedMimeType =msgIn.getParameterString(0);
            boolean isOwner=msgIn.getParameterBoolean(1);
            // A device that does not own the clipboard has no data of its own, so it forwards the
            // request with makeServiceCall and copies the owner's reply back into messageToReturn.
            if (isDevice() && !isDeviceGlobalOwner){
                Message inputMessage = makeServiceCall(msgIn);
                copyClipboardContentsMessage(inputMessage,messageToReturn);
            }else{
                Message outputMessage = getContentsResponseMessage(requestedMimeType,isOwner);
                copyClipboardContentsMessage(outputMessage, messageToReturn);
            }
        }
        if(msgIn.getMessageID()==FastDesktopConstants.MESSAGE_ID_REQUEST_CLIPBOARD_CHUNK){ //chunk request
            if (isDevice() && !isDeviceGlobalOwner){
                Message inputMessage = makeServiceCall(msgIn);
                copyClipboardContentsMessage(inputMessage,messageToReturn);
            }else{
                Message outputMessage = getChunkResponseMessage(msgIn);
                copyClipboardContentsMessage(outputMessage, messageToReturn);
            }
        }
    }

    /**
     * Copies a response parameter by parameter into the caller's reply message, with one layout
     * per response id; a null source leaves dst untouched.
     */
    private static boolean copyClipboardContentsMessage(Message src, Message dst){
        if (src==null) return false;

        long MID=src.getMessageID();
        dst.setMessageID(MID);
        // String layout: total size, storage hash, chunk size, first deflated chunk.
        if (MID==FastDesktopConstants.MESSAGE_ID_RESPONSE_CLIPBOARD_CONTENTS_STRING){ //string contents response
            dst.setParameterInt(src.getParameterInt(0),0);
            dst.setParameterLong(src.getParameterLong(1),1);
            dst.setParameterInt(src.getParameterInt(2),2);
            dst.setParameterByteArray(src.getParameterByteArray(3), 3);
            return true;

        }else if (MID==FastDesktopConstants.MESSAGE_ID_RESPONSE_CLIPBOARD_CONTENTS_FILES){ //file contents response
            dst.setParameterIntArray(src.getParameterIntArray(0),0);
            dst.setParameterStringArray(src.getParameterStringArray(1),1);
            dst.setParameterInt(src.getParameterInt(2),2);
            dst.setParameterLong(src.getParameterLong(3),3);
            dst.setParameterInt(src.getParameterInt(4),4);
            dst.setParameterByteArray(src.getParameterByteArray(5), 5);
            return true;

        }else if (MID==FastDesktopConstants.MESSAGE_ID_RESPONSE_CLIPBOARD_CHUNK){ //chunk response
            // Chunk layout: abort flag at 0 and deflated bytes at 1. An abort reply carries no
            // bytes.
            dst.setParameterBoolean(src.getParameterBoolean(0),0);
            dst.setParameterByteArray(src.getParameterByteArray(1), 1);
        }
        return false;
    }

    /**
     * Applies ownership broadcasts. Each one discards the stored source payloads, updates the
     * ownership fields and installs a new remote transferable from the flavor lists.
     */
    public void processMessage(Message msgIn, SubscriberKey sender){
        if (msgIn.getMessageID()== FastDesktopConstants.MESSAGE_ID_NOTIFY_CLIPBOARD_OWNER_IS_DEVICE){ //device clipboard flavors update
            // The device sends this notice itself, so a device receiving it ignores it.
            if (isDevice()) return;
            removeAllDataSources();    
            isGlobalOwner=false;
            isDeviceGlobalOwner=true;
            globalClipboardOwnerID =-1;
            processFlavorInfo(msgIn,0);
        }
        if (msgIn.getMessageID()== FastDesktopConstants.MESSAGE_ID_NOTIFY_CLIPBOARD_OWNER_IS_CLIENT){ //computer clipboard flavors update
            // Client notices carry the sender's owner id first, which is why processFlavorInfo
            // below starts at index 1.
            long cipboardOwnerID =msgIn.getParameterInt(0);
            //check to see if the update is from my computer -- don't update myself
            if (isClient() && (cipboardOwnerID == getMyClipboardOwnerID()))return;
            removeAllDataSources();

            //if this is received on the device, then it is from another computer, so make an update message to clients
            this.isGlobalOwner=false;
            this.isDeviceGlobalOwner=false;
            this.globalClipboardOwnerID =cipboardOwnerID;
            this.globalOwnerSubscriberIdentifier=sender;

            processFlavorInfo(msgIn,1);

            // The device passes another computer's notice on to the rest through
            // sendUpdateMessage; failures are only printed.
            if (isDevice()){
                try{ sendUpdateMessage(msgIn);}
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the local clipboard and keeps only flavors that getLorlelinType maps to string or file
     * list. Receivers therefore never see formats that getContentsResponseMessage could not serve.
     */
    private Message addFlavorsToMessage(Message ret){
        Transferable transferable=clipboard.getContents(this);

        DataFlavor[] flavors=transferable.getTransferDataFlavors();

        System.out.println();
        System.out.println("-------------------------------------------------------------------------------");

        //for easier handling, only include flavors supported by the ClipboardSynchronizer
        Vector<DataFlavor> vFlavors=new Vector<DataFlavor>();
        for (int i=0;i<flavors.length;i++){
            DataFlavor flavor=flavors[i];
            int lorlelinType=getLorlelinType(flavor);
            if (lorlelinType==LORLELIN_FLAVOR_NOT_SUPPORTED) continue;
            vFlavors.addElement(flavor);
        }
        return addFlavorsToMessage(ret, vFlavors);
    }

    /**
     * Appends four parallel arrays: types, MIME types, human-readable names and per-flavor content
     * hashes. processFlavorInfo reads them back in the same order.
     */
    public Message addFlavorsToMessage(Message ret, Vector vFlavors) {
        Transferable transferable=clipboard.getContents(this);

        int n=vFlavors.size();
        int[] lorlelinTypes=new int[n];
        String[] sMimeTypes=new String[n];
        String[] sHumanNames=new String[n];
        long[] hashCodes=new long[n];
        
        for (int i=0;i<n;i++){
            DataFlavor flavor=(DataFlavor)vFlavors.elementAt(i);

            int lorlelinType=getLorlelinType(flavor);
            String mimeType=flavor.getMimeType();
            String humanName=flavor.getHumanPresentableName();
            // The hash is computed from the actual content, so getTransferData on the receiving
            // side can spot two flavors that carry identical data.
            long hashCode=getHashCode(flavor,transferable);

            lorlelinTypes[i]=lorlelinType;
            sMimeTypes[i]=mimeType;
            sHumanNames[i]=humanName;
            hashCodes[i]=hashCode;
        }
        
        // The hashes have already been computed by this point; a null message still yields null.
        if (ret==null) return null;

        ret.addParameterIntArray(lorlelinTypes);
        ret.addParameterStringArray(sMimeTypes);
        ret.addParameterStringArray(sHumanNames);
        ret.addParameterLongArray(hashCodes);
        return ret;
    }    
    
    /**
     * Rebuilds the remote transferable from the four arrays beginning at startingIndex: 0 for
     * device notices, 1 for client notices.
     */
    private void processFlavorInfo(Message msgIn, int startingIndex){
        int startIndex=startingIndex;
        int[] lorlelinTypes=msgIn.getParameterIntArray(startIndex++);
        String[] sMimeTypes=msgIn.getParameterStringArray(startIndex++);
        String[] sHumanNames=msgIn.getParameterStringArray(startIndex++);
        long[] hashCodes=msgIn.getParameterLongArray(startIndex++);
        transferable=new ClipboardTransferable(lorlelinTypes,sMimeTypes,sHumanNames,hashCodes);

        // The system clipboard is set from a scheduled job, not the calling thread. This instance
        // is passed as owner, so lostOwnership fires when another application replaces the
        // contents.
        Runnable runner=new Runnable(){
            public void run() {
                ClipboardSynchronizer.this.clipboard.setContents(ClipboardSynchronizer.this.transferable, ClipboardSynchronizer.this);
            }
        };
        lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(runner);
    }

    /**
     * used by getContentsResponseMessage
     */
    private DataFlavor getDataFlavor(String requestedMimeType){
        // Returns the first local flavor whose MIME type matches the request, ignoring case, or
        // null if none matches.
        Transferable transferable=clipboard.getContents(this);
        DataFlavor[] flavors=transferable.getTransferDataFlavors();

        for (int i=0;i<flavors.length;i++){
            DataFlavor searchFlavor=flavors[i];
            String searchMimeType=searchFlavor.getMimeType();
            if (!searchMimeType.equalsIgnoreCase(requestedMimeType)) continue;

            return searchFlavor;
        }
        return null;
    }

    /**
     * used by addFlavorsToMessage and getClipboardFlavorHashCode
     */
    private long getHashCode(DataFlavor flavor, Transferable transferable){
        // String flavors hash to String.hashCode of the decoded text, and a null read gives 0.
        // File lists use getFileSetHashCode. Any other flavor gives -1.
        Object objContent=null;
        try{ objContent=transferable.getTransferData(flavor);}
        catch(Exception e){e.printStackTrace();}

        int lorlelinType=getLorlelinType(flavor);
        if (lorlelinType==LORLELIN_FLAVOR_STRING){
            String s=readString(transferable,flavor);
            if (s==null) return 0;
            return s.hashCode();
        }
        else if(lorlelinType==LORLELIN_FLAVOR_FILES){
            return getFileSetHashCode(objContent);
        }
        return -1;
    }

    /**
     * sums the file name hashes and the last modified times of all files in the list
     */
    private long getFileSetHashCode(Object objContent){
        // Adds each file's name hash and lastModified value, so renaming or touching a file
        // changes the sum. Full paths and contents are not included.
        if (!(objContent instanceof List)) return 0;
        List l=(List)objContent;
        long ret=0;

        int n=l.size();
        for (int i=0;i<n;i++){
            File file=(File)l.get(i);
            String sFileName=file.getName();
            ret+=sFileName.hashCode();

            long lastModString=file.lastModified();
            ret+=lastModString;
        }

        return ret;
    }

    /**
     * used by ClipboardSynchronizer.processServiceCall
     */
    private Message getContentsResponseMessage(String requestedMimeType, boolean isClipboardOwner){
        // Builds the owner's first reply for one MIME type. The payload is stored via
        // addMessageParametersForInitialMessage, so later chunk requests can find it by hash.
        Transferable transferable=null;
        try{
            transferable=clipboard.getContents(this);
        }catch(Exception err){
            System.out.println("ClipboardSynchronizer.getContentsResponseMessage error "+err);
            return null;
        }
        DataFlavor flavor=getDataFlavor(requestedMimeType);
        // An unknown MIME type yields null, which copyClipboardContentsMessage turns into no copy.
        if (flavor==null) return null;

        Object objContent=null;
        try{ objContent=transferable.getTransferData(flavor);}
        catch(Exception e){e.printStackTrace();}

        int lorlelinType=getLorlelinType(flavor);

        if (lorlelinType==LORLELIN_FLAVOR_STRING){
            String sData=readString(transferable,flavor);
            // A failed read still produces a valid message with size 0 rather than no reply.
            if (sData==null) sData=""; //force a blank string on null
            Message ret=lorlelin.service.b.MessageFactory.createOutputMessage(FastDesktopConstants.MESSAGE_ID_RESPONSE_CLIPBOARD_CONTENTS_STRING);
            byte[] dataBuffer=new byte[0];
            try{
                // Text always crosses the wire as UTF-8 regardless of the source flavor's charset;
                // getTransferData decodes it with the same encoding.
                dataBuffer=sData.getBytes(defaultCharEncoding);
            }catch(UnsupportedEncodingException e){e.printStackTrace();}
            if (dataBuffer.length==0) System.out.println("ClipboardSynchronizer: warning: empty string sent of flavor"+requestedMimeType);

            addMessageParametersForInitialMessage(ret,dataBuffer);
            return ret;
        }
        else if(lorlelinType==LORLELIN_FLAVOR_FILES){
            // The requester's ownership flag decides whether extension blocking applies to the
            // packed files.
            return makeFileContentMessage(objContent, isClipboardOwner);
        }
        return null;
    }


    private static final int LORLELIN_FLAVOR_NOT_SUPPORTED=-1;
    private static final int LORLELIN_FLAVOR_STRING=1;
    private static final int LORLELIN_FLAVOR_FILES=2;

    private static boolean isFlavorClassString(DataFlavor flavor){
        String classParameter=flavor.getParameter("class");
        return classParameter.equals("java.lang.String");
    }
    private static boolean isFlavorClassInputStream(DataFlavor flavor){
        String classParameter=flavor.getParameter("class");
        return classParameter.equals("java.io.InputStream");
    }
    private static boolean isFlavorClassList(DataFlavor flavor){
        String classParameter=flavor.getParameter("class");
        return classParameter.equals("java.util.List");
    }
    private static String getCharSet(DataFlavor flavor){
        return flavor.getParameter("charset");
    }
    /**
     * Maps a flavor to the two kinds the synchronizer can carry. Text flavors represented as
     * String or InputStream become STRING. application/x-java-file-list represented as List
     * becomes FILES. Everything else is NOT_SUPPORTED.
     */
    private static int getLorlelinType(DataFlavor flavor){
        String primaryType=flavor.getPrimaryType();
        String subType=flavor.getSubType();

        if (primaryType.equals("text")){
            if (isFlavorClassString(flavor)||isFlavorClassInputStream(flavor)) return LORLELIN_FLAVOR_STRING;
        }
        else if (primaryType.equals("application")){
            if (subType.equals("x-java-file-list") && isFlavorClassList(flavor)) return LORLELIN_FLAVOR_FILES;
        }

        return LORLELIN_FLAVOR_NOT_SUPPORTED;
    }

    /**
     * used by getContentsResponseMessage and getHashCode
     */
    public static String readString(Transferable content, DataFlavor flavor){
        // Decodes a text flavor to a String. Streams are read fully, clipped to
        // MAXIMUM_CLIPBOARD_STRING_LENGTH bytes and decoded with the flavor's charset parameter,
        // or the platform default if it has none. Any exception returns null.
        try{
            Object retrievedObject=content.getTransferData(flavor);

            String sRet=null;
            if (retrievedObject instanceof InputStream) {
                InputStream stream=(InputStream)retrievedObject;
                String charSet = getCharSet(flavor);
                byte[] data = readStreamToArray(stream);
                int l=data.length;
                // The clip counts bytes, not characters. For example, 200 MB of stream data
                // decodes only its first 134217728 bytes.
                if (l>MAXIMUM_CLIPBOARD_STRING_LENGTH) l=MAXIMUM_CLIPBOARD_STRING_LENGTH;
                if (charSet==null) sRet = new String(data,0,l);
                else sRet = new String(data,0,l,charSet);

            }else if (retrievedObject instanceof String){
                sRet=(String)retrievedObject;

            }else return null;

            return sRet;
        }catch(Exception err){return null;}
    }

    /**
     * Reads the stream to its end in 16 KB pieces and closes it. Any exception returns null
     * instead of a partial array.
     */
    public static byte[] readStreamToArray (InputStream in) {
        try{
            int BUF_SIZE=16*KILO_BYTES;
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte [] buffer = new byte[BUF_SIZE];
          int bytesRead = -1;
          while ( (bytesRead = in.read(buffer)) > -1) {
            out.write(buffer, 0, bytesRead);
          }
          in.close();
          return out.toByteArray();

      }catch(Exception err){
          return null;
      }
    }

    /**
     * Binds to the system clipboard once; every later read and setContents goes through this
     * reference.
     */
    public ClipboardSynchronizer(){
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    //********************************************* Client Clipboard Management ****************************************

    /**
     * transferable that retrieves the remote clipboard contents on demand
     */
    public class ClipboardTransferable implements Transferable{
        /**
         * Per-flavor content hashes from the owner, parallel to flavors and objects.
         */
        private  long[] hashCodes;

        DataFlavor[] flavors;
        /**
         * Cache of already fetched data per flavor index, filled lazily by getTransferData.
         */
        Object[] objects;

        public  ClipboardTransferable(int[] lorlelinTypes,
                                      String[] sMimeTypes, String[] sHumanNames, long[] hashCodes){
            this.hashCodes=hashCodes;
            int n=lorlelinTypes.length;
            flavors=new DataFlavor[n];
            objects=new Object[n];

            // Only MIME type and human-readable name are used to rebuild each flavor;
            // lorlelinTypes only sets the array length.
            for (int i=0;i<sMimeTypes.length;i++){
                String sMimeType=sMimeTypes[i];
                String sHumanName=sHumanNames[i];
                flavors[i]=new DataFlavor(sMimeType,sHumanName);
            }
        }
        public  DataFlavor[]getTransferDataFlavors(){return flavors;}

        private int getFlavorIndex(DataFlavor searchFlavor) {
            return getFlavorIndex(searchFlavor.getMimeType());
        }

        /**
         * Matches by MIME type, ignoring case, and returns the first index or -1.
         */
        private int getFlavorIndex(String mimeType) {
            for (int i=0;i<flavors.length;i++){
                DataFlavor dataFlavor=flavors[i];
                if (!mimeType.equalsIgnoreCase(dataFlavor.getMimeType())) continue;
                return i;
            }
            return -1;

        }
        
        public boolean isDataFlavorSupported(DataFlavor searchFlavor){
            int index = getFlavorIndex(searchFlavor);
            if (index==-1) return false;
            return true;
        }
        
        /**
         * Serializes fetches on this transferable, because getClipboardData reassembles data in
         * the enclosing synchronizer's shared destination fields.
         */
        private Object retrieverLocker=new Object();
                
        /**
         * called when the data of a supported flavor is requested
         */
        public synchronized Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException,IOException{
            synchronized(retrieverLocker){
                if (!isClient() && !isDevice()){
                    releaseClipboard();
                    return null;
                }

                int flavorIndex=getFlavorIndex(flavor);
                if (flavorIndex==-1) return null;

                // Cached byte streams are rewound so that every caller reads from the start.
                if (objects[flavorIndex] instanceof ByteArrayInputStream) ((ByteArrayInputStream)objects[flavorIndex]).reset();
                if (objects[flavorIndex]!=null) return objects[flavorIndex];

                long hashCode=hashCodes[flavorIndex];    //see if this hashcode already exists somewhere in the clipboard

                // Reuses data already fetched for another flavor with the same owner hash, if it
                // fits the requested representation class. For example, two String flavors of the
                // same text share one fetch.
                for (int i=0;i<hashCodes.length;i++){
                    if (objects[i]!=null && hashCode==hashCodes[i] && flavor.getRepresentationClass().isInstance(objects[i])){
                        objects[flavorIndex]=objects[i];
                        if (objects[i] instanceof ByteArrayInputStream) ((ByteArrayInputStream)objects[i]).reset();
                        return objects[i];
                    }
                }

                //make a synchronous service call to grab the remote clipboard
                String requestedMimeType=flavor.getMimeType();
                // Request layout expected by processServiceCall: MIME type, then whether this
                // machine is the clipboard owner.
                Message outMessage=lorlelin.service.b.MessageFactory.createInputMessage(FastDesktopConstants.MESSAGE_ID_REQUEST_CLIPBOARD_CONTENTS);
                outMessage.addParameterString(requestedMimeType);
                outMessage.addParameterBoolean(isOwner());
                Message inMessage=null;

                inMessage=makeServiceCall(outMessage);
                if (inMessage ==null) return null;
                // Message type 2 is treated as an error reply and returns null without caching, so
                // a later call retries.
                if (inMessage.getMessageType()==2) return null; //error response

                if (inMessage.getMessageID()== FastDesktopConstants.MESSAGE_ID_RESPONSE_CLIPBOARD_CONTENTS_STRING){
                    byte[] dataBuffer=getClipboardData(inMessage, 0);
                    if (dataBuffer==null) return null;
                    String sData=null;
                    // Bytes arrive UTF-8 encoded. For an InputStream flavor they are encoded again
                    // in the flavor's own charset before being wrapped.
                    sData=new String(dataBuffer,defaultCharEncoding);

                    if (isFlavorClassString(flavor)) objects[flavorIndex]=sData;

                    if (isFlavorClassInputStream(flavor)){
                        String charSet=getCharSet(flavor);
                        byte[] bytes=sData.getBytes(charSet);
                        ByteArrayInputStream bis=new ByteArrayInputStream(bytes);
                        objects[flavorIndex]=bis;
                    }
                }//if text
                else if (inMessage.getMessageID()== FastDesktopConstants.MESSAGE_ID_RESPONSE_CLIPBOARD_CONTENTS_FILES){
                    // Files are written to the local unpack directory, and the returned list of
                    // top-level entries becomes the cached value.
                    List files=unpackFiles(inMessage);
                    objects[flavorIndex]=files;
                }

                return objects[flavorIndex];                
            }//synchronized            
        }//func
    }//class

    /**
     * called when global clipboard ownership has been lost
     * attempt to take global clipboard ownership back
     */
    public void lostOwnership(Clipboard clipboard,Transferable transferable){
        // Stored source payloads are dropped at once, so chunk requests for the old contents are
        // answered with abort.
        this.removeAllDataSources();

        System.out.println("ClipboardSynchronizer: lostOwnership");

        // If the subclass allows it, a scheduled job waits with ThreadUtil.snore(100) and then
        // claims global ownership for the new local contents.
        boolean isValidToTakeGlobalOwnership=isValidToTakeGlobalOwnership();
        if (isValidToTakeGlobalOwnership){
            Runnable runner=new Runnable(){
                public void run(){
                    ThreadUtil.snore(100);
                    setGlobalOwner();
                }
            };
            lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(runner);
        }
        
    }

    /**
     * called by lostOwnership
     */
    public abstract boolean isValidToTakeGlobalOwnership();

    /**
     * Checks to see if the clipboard format is blocked for non-owners of the clip file
     * The determination is based upon the file extension
     * @param fileStr path of the copied file
     * @return true if the file is blocked from being put in the clipboard for non-owners
     */
    public static boolean isFileBlockedForNonOwner(String fileStr){
        // Lower-cases the name and checks whether it ends with "." plus a black-listed extension.
        // For example, "Report.EXE" with "exe" finds ".exe" at index 6 = 10 - 4 and is blocked.
        fileStr=fileStr.toLowerCase();
        int len=fileStr.length();

        String[] blackListedFileExtensions=RuleManager.blackListedFileExtensions2;
        for (int i = 0; i < blackListedFileExtensions.length; i++) {
            String extensionStr = new StringBuffer().append(".").append(blackListedFileExtensions[i].toLowerCase()).toString();
            int extensionLen=extensionStr.length();
            int foundIndex=fileStr.lastIndexOf(extensionStr);

            if (foundIndex==-1) continue;
            // A match anywhere but the end, as in "a.exe.txt", does not block.
            if (foundIndex!=len-extensionLen) continue;
            return true;    //this filename ends with one of the blocked extensions
        }
        return false;
    }

    /**
     * Mutable holder that lets recursive appendChildFiles calls draw down one shared byte budget.
     */
    public class SizeLimit{
        public long value;
        public SizeLimit(long x){value=x;}
    }

    /**
     * used by getContentsResponseMessage
     * packs the clipboard files and their children into a single message
     */
    private Message makeFileContentMessage(Object objContent, boolean isClipboardOwner){
        // Packs the selected files and their directory contents into one buffer. Any exception,
        // including an empty selection after filtering, makes the method return null.
        if (!(objContent instanceof List)) return null;
        List l=(List)objContent;
        try{
            //determine the number of files to pack
            int size=l.size();
            // One budget covers the whole selection. For example, with 268435456 bytes left, a 300
            // MB file is skipped while a later 10 MB file is still packed.
            SizeLimit sizeRemaining=new SizeLimit(MAXIMUM_CLIPBOARD_DATA_SIZE);
            Vector filesWithChildren=new Vector(size);

            for (int i=0;i<size;i++){
                File file=(File)l.get(i);

                // Blocking by extension is skipped when the requester owns the clipboard.
                boolean isBlockedByExtension = isClipboardOwner?false:FileNameUtil.isFileBlockedForNonOwner(file.getName());

                if (isBlockedByExtension) continue;

                long len=file.length();
                if (len>sizeRemaining.value) continue; //limit the transfer size

                sizeRemaining.value-=len;
                filesWithChildren.add(file);
                // Children are appended right after their parent, so a directory always comes
                // before its contents, and unpackFiles can create it first.
                appendChildFiles(filesWithChildren, isClipboardOwner, sizeRemaining);
            }//i

            //get the parent directory name
            File parentFile=(File)filesWithChildren.get(0);
            // Names are made relative to the first kept entry's parent directory; the leading
            // separator is stripped below.
            String sParentDirectory=parentFile.getParentFile().getAbsolutePath();
            System.out.println("Parent Directory: "+sParentDirectory);

            //determine the total size of the message
            int n=filesWithChildren.size();
            int[] fileSizes=new int[n];
            String[] sFileNames=new String[n];
            int dataSize=0;
            for (int i=0;i<filesWithChildren.size();i++){
                parentFile=(File)filesWithChildren.get(i);
                String sName=parentFile.getAbsolutePath();
                sName=sName.substring(sParentDirectory.length());
                if (sName.charAt(0)==File.separatorChar) sName=sName.substring(1);

                int len=-1;
                // Directories are recorded with size -1 and add no data bytes. Regular files add
                // their length, cast to int.
                if(!parentFile.isDirectory()){
                    len=(int)parentFile.length();
                    dataSize+=len;
                }
                fileSizes[i]=len;
                sFileNames[i]=sName;

                System.out.println("   File: "+sName);
            }

            // File contents are laid back to back in list order; unpackFiles walks the same order
            // to find each file's offset.
            byte[] buffer=new byte[dataSize];
            int read=0;
            for (int i=0;i<filesWithChildren.size();i++){
                parentFile=(File)filesWithChildren.get(i);
                int len=fileSizes[i];

                if (len>0){
                    InputStream in=new FileInputStream(parentFile);

                    int lenLeft=len;
                    while(lenLeft>0){
                        int br=in.read(buffer,read,lenLeft);
                        // On an early end of stream the offset still advances by the missing
                        // length, so later files stay at their expected offsets.
                        if (br<0){
                            read+=lenLeft;
                            break;
                        }
                        if (br>0){
                            lenLeft-=br;
                            read+=br;
                        }
                    }
                    in.close();
                }
            }//i

            //put the file names, the file sizes, and the data into the message
            Message messageReply=lorlelin.service.b.MessageFactory.createOutputMessage(FastDesktopConstants.MESSAGE_ID_RESPONSE_CLIPBOARD_CONTENTS_FILES);
            // The size and name arrays go first, then addMessageParametersForInitialMessage
            // appends the four chunk-transfer fields.
            messageReply.addParameterIntArray(fileSizes);
            messageReply.addParameterStringArray(sFileNames);
            addMessageParametersForInitialMessage(messageReply, buffer);

            return messageReply;
        }catch(Exception err){
        }

        return null;
    }

    /**
     * used by ClipboardTransferable and unpackFiles
     */
    private byte[] getClipboardData(Message inMessage, int startingIndex) {
        // Reassembles a chunked payload from the parameters starting at startingIndex. The first
        // chunk arrives in the message; the rest are pulled one by one with chunk requests
        // carrying the hash and index.
        int cnt=startingIndex;
        int size=inMessage.getParameterInt(cnt++);
        long hash=inMessage.getParameterLong(cnt++);
        int dstChunkSize=inMessage.getParameterInt(cnt++);
        byte[] buffer=inMessage.getParameterByteArray(cnt++);
        // The first chunk is deflated; a failed inflate is replaced by an empty array so
        // reassembly can still start.
        buffer=inflateData(buffer);
        if (buffer==null){
            System.out.println("ClipboardSynchronizer: warning: empty string received of size"+size);
            buffer=new byte[0];
        }
        setDestFirstChunk(size, dstChunkSize, buffer);
        {
            // Requests the lowest missing chunk each time. For example, 600000 bytes at 262144 per
            // chunk means chunk 0 is inline and chunks 1 and 2 are requested.
            while(!isDestComplete()){
                int chunkIndex=getDestNextNeededChunkIndex();

                Message reqMessage=lorlelin.service.b.MessageFactory.createInputMessage(FastDesktopConstants.MESSAGE_ID_REQUEST_CLIPBOARD_CHUNK);
                reqMessage.addParameterLong(hash);
                reqMessage.addParameterInt(chunkIndex);
                Message inChunkMessage=null;
                byte[] bufferChunk=null;

                if (chunkIndex>=0) System.out.println("CHUNK Request: "+chunkIndex);
                inChunkMessage=makeServiceCall(reqMessage);

                // A missing reply or an abort flag from the owner ends the transfer with null.
                boolean isAbort=inChunkMessage==null;
                if (!isAbort) isAbort=inChunkMessage.getParameterBoolean(0);
                if (isAbort){
                    System.out.println("CHUNK Request: aborting");
                    return null;
                }

                bufferChunk=inChunkMessage.getParameterByteArray(1);

                bufferChunk=inflateData(bufferChunk);

                setDestChunk(chunkIndex, bufferChunk);
            }//!isDestComplete

            //response to let owner know transfer is complete
            Message reqMessage=lorlelin.service.b.MessageFactory.createInputMessage(FastDesktopConstants.MESSAGE_ID_REQUEST_CLIPBOARD_CHUNK);
            // The finish request lets the owner remove the stored payload. The owner replies with
            // an abort flag, which is not checked here.
            reqMessage.addParameterLong(hash);
            reqMessage.addParameterInt(CHUNK_INDEX_FINISHED);
            System.out.println("CHUNK Request: DONE");
            makeServiceCall(reqMessage);
        }//chunked transfer
        
        // The result lives in a shared field, so it must be used before another transfer starts.
        return this.clipboardDataRecovery;
    }    

    /**
     * used by getContentsResponseMessage and makeFileContentMessage
     * stores the data and adds its size, hash, chunk size and the first chunk to the message
     */
    private void addMessageParametersForInitialMessage(Message ret, byte[] dataBuffer) {
        // Stores the whole payload under a new hash so later chunk requests can find it, then
        // sends size, hash, chunk size and the first deflated chunk.
        long hash=addSourceData(dataBuffer);
        ret.addParameterInt(dataBuffer.length);
        ret.addParameterLong(hash);
        ret.addParameterInt(chunkSize);
        // For empty data, chunk 0 has length 0.
        byte[] firstChunk=getSourceDataChunk(0, hash);
        firstChunk=deflateData(firstChunk);
        ret.addParameterByteArray(firstChunk);
    }

    /**
     * used by ClipboardSynchronizer.processServiceCall(h, h)
     */
    private Message getChunkResponseMessage(Message inMessage){
        // A finish request removes the stored payload and, because chunkData stays null, gets an
        // abort-flagged reply.
        if (inMessage.getMessageID()!=FastDesktopConstants.MESSAGE_ID_REQUEST_CLIPBOARD_CHUNK) return null;
        long hash=inMessage.getParameterLong(0);
        int chunkIndex=inMessage.getParameterInt(1);
        byte[] chunkData=null;
        if (chunkIndex==CHUNK_INDEX_FINISHED) removeSourceData(hash);
        else chunkData=getSourceDataChunk(chunkIndex, hash);

        Message messageReturn=lorlelin.service.b.MessageFactory.createOutputMessage(FastDesktopConstants.MESSAGE_ID_RESPONSE_CLIPBOARD_CHUNK);
        // The abort flag is true whenever no chunk could be produced, for example after
        // lostOwnership has cleared the store.
        messageReturn.addParameterBoolean(chunkData==null);

        if (chunkData==null){
            System.out.println("ClipboardSynchronizer: clipboard owner sending abort due to chunk not found "+chunkIndex);
            // Aborting also discards the payload, so a failed transfer does not keep it in memory.
            removeSourceData(hash);
            return messageReturn;
        }

        chunkData=deflateData(chunkData);
        messageReturn.addParameterByteArray(chunkData);

        return messageReturn;
    }

    //============================ Source Clipboard Buffer Management ====================================
    Hashtable clipboardDatas=new Hashtable(10);

    /**
     * Called on every ownership change, so hashes from earlier contents stop resolving.
     */
    private void removeAllDataSources(){
        clipboardDatas.clear();
    }

    int hashOffset=0;
    /**
     * Key is the array's hashCode plus a counter, which is then incremented. For example, hashCode
     * 1000 with hashOffset 3 gives key 1003, and the next payload uses offset 4.
     */
    private long addSourceData(byte[] clipboardData){
        long ret;
        synchronized(clipboardDatas){
            ret=clipboardData.hashCode() + hashOffset;
            ++hashOffset;
            clipboardDatas.put(new Long(ret), clipboardData);
        }
        return ret;
    }
    private boolean removeSourceData(long hash){
        synchronized(clipboardDatas){
            Object object=clipboardDatas.remove(new Long(hash));
            return object!=null;
        }
    }
    private byte[] getSourceData(long hash){
        return (byte[])clipboardDatas.get(new Long(hash));
    }
    /**
     * Copies the bytes of chunk chunkIndex; the last chunk is shorter. For example, chunk 2 of
     * 600000 bytes covers 524288 to 600000, which is 75712 bytes.
     */
    private byte[] getSourceDataChunk(int chunkIndex, long hash) {
        byte[] clipboardData=getSourceData(hash);
        if (clipboardData==null){
            System.out.println("ClipboardSynchronizer: clipboard owner couldn't find data for requested hash "+hash);
            return null;//abort
        }

        int start=chunkIndex*chunkSize;
        int end=start+chunkSize;
        if (end>clipboardData.length) end=clipboardData.length;
        int len=end-start;
        byte[] bufferChunk=new byte[len];
        for (int i=0;i<len;i++) bufferChunk[i]=clipboardData[i+start];
        return bufferChunk;
    }

    //============================ Destination Clipboard Buffer Management ====================================
    private byte[] clipboardDataRecovery=null;
    int dstChunkSize;
    int dstChunkCount;
    boolean[] isChunkDone;

    /**
     * Resets the receiver state for a new payload of size bytes and stores chunk 0.
     */
    private void setDestFirstChunk(int size, int cSize, byte[] bufferChunk) {
        clipboardDataRecovery=new byte[size];
        dstChunkSize=cSize;
        // Rounds up: (600000+262143)/262144 = 3 chunks. A size of 0 gives 0 chunks, so the
        // transfer is complete at once.
        dstChunkCount=(size+cSize-1)/cSize;
        isChunkDone=new boolean[dstChunkCount+1];//+1 so the first chunk can be marked even for empty data

        for (int c=0;c<dstChunkCount;c++) isChunkDone[c]=false;
        setDestChunk(0, bufferChunk);
    }

    /**
     * True when every chunk below dstChunkCount is marked; the extra slot for empty data is never
     * checked.
     */
    private boolean isDestComplete() {
        for (int c=0;c<dstChunkCount;c++){
            if (!isChunkDone[c]) return false;
        }
        return true;
    }

    private int getDestNextNeededChunkIndex() {
        for (int c=0;c<dstChunkCount;c++){
            if (!isChunkDone[c]) return c;
        }
        return CHUNK_INDEX_FINISHED;
    }

    /**
     * Writes the chunk at chunkIndex*dstChunkSize and marks it done; the chunk length decides how
     * many bytes are copied.
     */
    private void setDestChunk(int chunkIndex, byte[] bufferChunk) {
        int start=chunkIndex*dstChunkSize;
        int l=bufferChunk.length;
        for (int i=0;i<l;i++){
            this.clipboardDataRecovery[i+start]=bufferChunk[i];
        }
        isChunkDone[chunkIndex]=true;
    }

    /**
     * used by unpackFiles and releaseClipboard
     */
    public static String getUnpackDir(){
        // Fixed folder under the install directory; unpackFiles wipes it on every unpack, and
        // releaseClipboard deletes it.
        return new StringBuffer().append(lorlelin.webTop.client.apps.AppRegistry.getInstallDirectoryStr()).append(File.separatorChar).append("tempRemoteClipboard").toString();
    }
    
    /**
     * used by ClipboardTransferable
     */
    public List unpackFiles(Message inMessage){
        String sUnpackDir=getUnpackDir();
        return unpackFiles(inMessage, sUnpackDir);
    }

    /**
     * used by ClipboardTransferable
     */
    public List unpackFiles(Message inMessage, String sUnpackDir) {
        // Expects file sizes at index 0, names at 1 and the chunk-transfer fields from index 2,
        // matching makeFileContentMessage.
        int[] fileSizes=inMessage.getParameterIntArray(0);
        String[] sFileNames=inMessage.getParameterStringArray(1);
        byte[] buffer=getClipboardData(inMessage, 2);
        if (buffer==null) return null;

        int n=fileSizes.length;

        //clean up the current recovery directory
        lorlelin.webTop.client.apps.FileUtil.deleteDirectory(sUnpackDir);
        //re-create the recover directory (the file can now be found at sUnpackDir)
        File destinationDirectory=new File(sUnpackDir);
        // The directory is recreated empty, so files from an earlier paste never mix with this
        // one.
        destinationDirectory.mkdir();

        Vector vRootFiles=new Vector(10);
        FileOutputStream out=null;

        // Offset into the concatenated buffer; it advances by each file's length in the same order
        // the owner packed them.
        int read=0;
        for (int j=0;j<n;j++){
            String sFileName=sFileNames[j];

            //write the 'recovered' file
            String targetPath=new StringBuffer().append(sUnpackDir)
                        .append(File.separatorChar).append(sFileName).toString();

            File f=new File(targetPath);

            int len=fileSizes[j];
            // Entries whose canonical path falls outside the unpack directory are not written, but
            // their bytes are still skipped so later offsets stay aligned.
            if (!isWithinDirectory(destinationDirectory, f)){
                if (len!=-1) read+=len;
                continue;
            }

            //detect root level directories
            int index=sFileName.indexOf(File.separatorChar);
            boolean isRootFile=index==-1;
            if (isRootFile){
                vRootFiles.add(f);
            }

            // Size -1 marks a directory. It is created here, and because the sender lists parents
            // first, its files can be written afterwards.
            if (len==-1){
                f.mkdir();

            }else{

                try{
                    out = new FileOutputStream(targetPath);
                    out.write(buffer,read,len);
                    out.close();
                }catch(IOException err){
                    err.printStackTrace();
                }

                read+=len;
            }//file specifed in recovery message
        }//j
        
        return vRootFiles;
    }
    
    /**
     * used by unpackFiles
     * @return true if the file lies below the given directory
     */
    private static boolean isWithinDirectory(File directory, File file){
        // Appends a separator before the prefix test. Without it, /tmp/x would also match
        // /tmp/xy/a, and the directory itself would count as inside.
        try{
            String sDirectory=directory.getCanonicalPath();
            if (!sDirectory.endsWith(File.separator)) sDirectory=sDirectory+File.separator;
            return file.getCanonicalPath().startsWith(sDirectory);
        }catch(IOException err){
            return false;
        }
    }

    /**
     * used by makeFileContentMessage
     * appends the children of the last file in the list, recursing into directories
     */
    private void appendChildFiles(List currentFiles, boolean isClipboardOwner, SizeLimit sizeRemaining) {
        // Expands only the most recently added entry, so each call handles the file its caller
        // just appended.
        File file=(File)currentFiles.get(currentFiles.size()-1);
        if (!file.isDirectory()) return;
        File[] children=file.listFiles();

        for (int i=0;i<children.length;i++){
            File child=children[i];
            long l=child.length();
            // The child's length is taken from the shared budget before the extension check.
            if (l>sizeRemaining.value) continue;//limit transfer size
            sizeRemaining.value-=l;

            boolean isBlockedByExtension = isClipboardOwner?false:FileNameUtil.isFileBlockedForNonOwner(child.getName());
            if (isBlockedByExtension) continue;

            currentFiles.add(child);
            if (file.isDirectory()) appendChildFiles(currentFiles,isClipboardOwner, sizeRemaining);//dig a level deeper
        }
    }//appendChildFiles


    //********************************************* Abstract Communication Helpers *************************************

    /**
     * used by ClipboardSynchronizer.setGlobalOwner
     * @return true if successful
     */
    public abstract boolean sendUpdateMessage(Message msgIn);



    //********************************************* Misc *************************************

    /**
     * used by ClipboardTransferable.getTransferData
     * @return true, if this cpu is the owner of the clipboardContents
     */
    public abstract boolean isOwner();

    /**
     * called by setGlobalOwner and processMessage
     */
    private int getMyClipboardOwnerID(){
        // Uses the root node id, or the negated root user item id when the node id is -1, so the
        // two kinds of id do not collide.
        int ret= TableSetManager.getRootNodeID();
        if (ret==-1) ret=-TableSetManager.getRootUserItemID();
        return ret;
    }

    /**
     * Claims global ownership: records the current flavor hash for run, then broadcasts the
     * supported flavors. Returns sendUpdateMessage's result, or false if anything throws.
     */
    public boolean setGlobalOwner(){
        isGlobalOwner=true;
        lastClipboardFlavorHashCode=getClipboardFlavorHashCode();
        try{
            Message messageUpdateClipboardFlavors;
            // The device sends an owner-is-device notice with flavors from index 0. A client first
            // adds its owner id, which processMessage uses to ignore the client's own notice.
            if (isDevice()){
                this.isDeviceGlobalOwner=true;
                this.globalClipboardOwnerID =getMyClipboardOwnerID();
                messageUpdateClipboardFlavors=lorlelin.service.b.MessageFactory.createInputMessage(FastDesktopConstants.MESSAGE_ID_NOTIFY_CLIPBOARD_OWNER_IS_DEVICE);
                addFlavorsToMessage(messageUpdateClipboardFlavors);
            }else {
                this.isDeviceGlobalOwner=false;
                messageUpdateClipboardFlavors=lorlelin.service.b.MessageFactory.createInputMessage(FastDesktopConstants.MESSAGE_ID_NOTIFY_CLIPBOARD_OWNER_IS_CLIENT);
                messageUpdateClipboardFlavors.addParameterInt(getMyClipboardOwnerID());
                addFlavorsToMessage(messageUpdateClipboardFlavors);
            }
            return sendUpdateMessage(messageUpdateClipboardFlavors);
        }catch(Exception err){err.printStackTrace();}
        return false;
    }//setGlobalOwner


    /**
     * Sums getHashCode over all supported flavors. Returns -1 when no clipboard is bound or it
     * cannot be read. Unsupported flavors add nothing.
     */
    public long getClipboardFlavorHashCode(){
        if (clipboard==null) return -1;
        Transferable content=null;
        try{
            content=clipboard.getContents(this);
        }catch(Exception err){
            System.out.println("ClipboardSynchronizer.getClipboardFlavorHashCode error: "+err);
            return -1;
        }
        DataFlavor[] flavors=content.getTransferDataFlavors();
        long hashCode=0;
        for (int i=0;i<flavors.length;i++){
            DataFlavor flavor=flavors[i];
            int lorlelinType=getLorlelinType(flavor);
            if (lorlelinType==LORLELIN_FLAVOR_NOT_SUPPORTED) continue;
            hashCode+=this.getHashCode(flavor, content);
        }//i
        return hashCode;
    }

    //********************************************* Clipboard Management ************************
    class EmptyTransferable implements ClipboardOwner, Transferable{
        /**
         * Taking no action on lost ownership means clearing the clipboard starts no further
         * exchange.
         */
        public void lostOwnership(Clipboard clipboard, Transferable contents) {}
        public DataFlavor [] getTransferDataFlavors(){return new DataFlavor[0];}
        public boolean isDataFlavorSupported(DataFlavor flavor){return false;}
        public Object getTransferData(DataFlavor flavor)throws UnsupportedFlavorException, IOException{return null;}
    }//empty transferable

    /**
     * Empties the system clipboard on a separate thread and deletes the unpacked remote files.
     */
    public void releaseClipboard() {
        Thread thread=new Thread(){
            public void run(){
                EmptyTransferable emptyTransferable=new EmptyTransferable();
                System.out.println("ClipboardSynchronizer: Setting Empty Contents");
                ClipboardSynchronizer.this.clipboard.setContents(emptyTransferable,emptyTransferable);
                System.out.println("ClipboardSynchronizer: Setting Empty Contents Done");
            }
        };
        thread.start();

        lorlelin.webTop.client.apps.FileUtil.deleteDirectory(getUnpackDir());

        
    }//release gClipboardOwnership

    //================================ Data Compression Helper ============================
    public static byte[] deflateData(byte[] unDeflatedData){
        return deflateData(unDeflatedData, Deflater.DEFAULT_COMPRESSION);
    }
    /**
     * Compresses the whole input in 4 KB output steps. Any exception returns null.
     */
    public static byte[] deflateData(byte[] unDeflatedData, int desiredCompression){
        try{
            Deflater compresser=new Deflater(desiredCompression);
            compresser.setInput(unDeflatedData);
            compresser.finish();
            // The output buffer starts at the input length and grows as needed.
            ByteArrayOutputStream baos=new ByteArrayOutputStream(unDeflatedData.length);

            byte[] buf=new byte[4*KILO_BYTES];
            while(!compresser.finished()){
                int bytesWritten=compresser.deflate(buf);
                if(bytesWritten<=0) break;

                baos.write(buf, 0, bytesWritten);
            }//while
            baos.close();
            return baos.toByteArray();

        }catch(Exception err){}
        return null;
    }

    /**
     * Inflates until the stream reports it is finished. Any exception, such as a null or corrupt
     * input, returns null, which callers treat as a failed chunk.
     */
    public static byte[] inflateData(byte[] compressedData){
        try{
            Inflater inflater=new Inflater();
            inflater.setInput(compressedData);

            // Starts at the compressed length and grows as the inflated data is written.
            ByteArrayOutputStream baos=new ByteArrayOutputStream(compressedData.length);
            byte[] buf=new byte[4*KILO_BYTES];
            while(!inflater.finished()){
                int bytesWritten=inflater.inflate(buf);
                baos.write(buf, 0, bytesWritten);
            }

            baos.close();
            return baos.toByteArray();
        }catch(Exception err){return null;}


    }

    //================================ Autonomous Updater ===================================
    private Object lock=new Object();

    /**
     * Set while a run pass is active, so that overlapping timer calls return at once.
     */
    private boolean isLocked=false;
    /**
     * Scheduled pass: while this machine owns the clipboard, it compares the current flavor hash
     * sum with the one recorded by setGlobalOwner. If they differ, it broadcasts again, so local
     * copies by other applications reach the other machines.
     */
    public void run(){
        //only want a single thread in this routine
        if (!isGlobalOwner) return;
        // Test and set happen under one lock, so only one thread gets past this point at a time.
        synchronized(lock){
            if (isLocked) return;
            isLocked=true;
        }
        try{
            //check to see if the clipboard has really changed
            if (this.lastClipboardFlavorHashCode!=getClipboardFlavorHashCode()) setGlobalOwner();
        }catch(Exception err){
            err.printStackTrace();}
        // The flag is cleared even after an exception, so later timer calls can run again.
        synchronized(lock){isLocked=false;}
    }//run

}//Class
