/*
 * Overloads that take a string path build a FileIdentifier in this object's session and hand off
 * to the FileIdentifier versions. Operations that return a confirmation pass the reply to
 * handleConfirmation, while reads and info queries check the reply's class and return its payload.
 * Every call goes through the one SynchManager made in the constructor, and close detaches it from
 * the file system.
 */
package com.priritia.fileSystem;

import com.priritia.fileSystem.priritiaFileAction.AbstractPririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileInfoRequest;

import java.util.List;

/**
 * Blocking file operations: each call sends one request through SynchManager, waits for the reply, and throws
 * when the reply is missing or not a success.
 */
public class SynchronizedFileSystem
{
   /**
    * In milliseconds and passed to each wait. For most action types SynchManager waits again after a timeout,
    * so this is not a hard limit.
    */
   protected int timeout = 10000;
   protected SynchManager synchManager;
   protected FileSystemInterface fileSystem;
   protected SessionIdentifier session;

   protected final static String indentStr = "   ";

   public SynchronizedFileSystem(FileSystemInterface fsi, SessionIdentifier session)
   {
      this.fileSystem = fsi;
      this.session = session;
      // SynchManager registers itself as a listener on fsi; close() removes it.
      synchManager = new SynchManager(fsi);
   }

   public SessionIdentifier getSession()
   {
      return session;
   }

   public FileSystemInterface getFileSystem()
   {
      return fileSystem;
   }

   public void close()
   {
      synchManager.close();
   }

   /**
    * Applies to calls made after it; a value of 0 makes each wait in SynchManager unbounded.
    */
   public void setTimeout(int timeout)
   {
      this.timeout = timeout;
   }

   public int getTimeout()
   {
      return timeout;
   }

   public void createDirectory(String directoryPathString) throws Exception
   {
      FileIdentifier fid = new FileIdentifier(session, directoryPathString);
      createDirectory(fid);
   }

   /**
    * A missing reply reaches handleConfirmation as null and fails there like any other error.
    */
   public void createDirectory(FileIdentifier fid) throws Exception
   {
      PririTiaFileAction cfr = new CreateDirectoryRequest(fid);
      cfr =
         synchManager.sendAndWaitSingle(cfr, timeout);
      handleConfirmation(cfr);
   }

   public void delete(String filePathString) throws Exception
   {
      FileIdentifier fid = new FileIdentifier(session, filePathString);
      delete(fid);
   }

   public void delete(FileIdentifier fid) throws Exception
   {
      PririTiaFileAction cfr = new DeleteRequest(fid);
      cfr =
         synchManager.sendAndWaitSingle(cfr, timeout);
      handleConfirmation(cfr);
   }

   /**
    * The new identifier returned by the FileIdentifier overload is discarded here.
    */
   public void move(String srcFileString, String newPathNameString) throws Exception
   {
      FileIdentifier fid = new FileIdentifier(session, srcFileString);
      move(fid, newPathNameString);
   }

   /**
    * The returned identifier keeps sourceFile's session, not this object's session, and is built
    * from newPathNameString rather than read from the reply.
    */
   public FileIdentifier move(FileIdentifier sourceFile, String newPathNameString) throws Exception
   {
      PririTiaFileAction cfr = new MoveRequest(sourceFile, newPathNameString);
      cfr =
         synchManager.sendAndWaitSingle(cfr, timeout);
      handleConfirmation(cfr);

      // answer new file identifier
      return new FileIdentifier(sourceFile.getSession(), newPathNameString);
   }

   public void createFile(String filePathString) throws Exception
   {
      FileIdentifier fid = new FileIdentifier(session, filePathString);
      createFile(fid);
   }

   public void createFile(FileIdentifier fid) throws Exception
   {
      PririTiaFileAction cfr = new CreateFileRequest(fid);
      cfr =
         synchManager.sendAndWaitSingle(cfr, timeout);
      handleConfirmation(cfr);
   }

   public void writeFile(String filePathString, long fileOffset,
      int count, byte[] byteBuffer, int amountValid) throws Exception
   {
      FileIdentifier fid = new FileIdentifier(session, filePathString);
      writeFile(fid, fileOffset, count, byteBuffer, amountValid);
   }

   /**
    * count, byteBuffer and amountValid go to SetFileDataRequest unchanged; success needs a
    * ConfirmationResponse with RESULT_OK.
    */
   public void writeFile(FileIdentifier fid, long fileOffset,
      int count, byte[] byteBuffer, int amountValid) throws Exception
   {
      PririTiaFileAction sfd = new SetFileDataRequest(fid, fileOffset,
         count, byteBuffer, amountValid, null);
      sfd =
         synchManager.sendAndWaitSingle(sfd, timeout);
      handleConfirmation(sfd);
   }

   public void closeFile(FileIdentifier file) throws Exception
   {
      PririTiaFileAction cfr = new CloseRequest(file);
      cfr = synchManager.sendAndWaitSingle(cfr, timeout);
      handleConfirmation(cfr);
   }

   /**
    * nameValuePairs is passed to SetFileInfoRequest as given; a failure throws from
    * handleConfirmation.
    */
   public void setFileInfoRequest(FileIdentifier fid, List nameValuePairs) throws Exception
   {
	   PririTiaFileAction sfir = new SetFileInfoRequest(fid, nameValuePairs);
	   sfir = synchManager.sendAndWaitSingle(sfir, timeout);
	   handleConfirmation(sfir);
   }

   public byte[] readFile(String filePathString, long fileOffset, int count)
      throws Exception
   {
      FileIdentifier fid = new FileIdentifier(session, filePathString);
      return readFile(fid, fileOffset, count);
   }

   /**
    * Returns the reply's data as it is; any other reply, including none at all, throws with the
    * reply in the message.
    */
   public byte[] readFile(FileIdentifier fid, long fileOffset, int count)
      throws Exception
   {
      PririTiaFileAction mfa =
         new GetFileDataRequest(fid, fileOffset, count, null);
      mfa = synchManager.sendAndWaitSingle(mfa, timeout);
      if(mfa instanceof GetFileDataResponse)
      {
         GetFileDataResponse gfdr = (GetFileDataResponse) mfa;
         return gfdr.getFileData();
      }
      throw new Exception("GetFileDataRequest failed repsonse: " + mfa);
   }

   public List getChildren(String pathName) throws Exception
   {
      FileIdentifier fid = new FileIdentifier(session, pathName);
      return getChildren(fid);
   }

   public List getChildren(FileIdentifier dirFileIdentifier) throws Exception
   {
	   // The pattern "*" and the other arguments are fixed as written, and callers cannot change
	   // them.
	   PririTiaFileAction cflr = new GetChildListRequest(dirFileIdentifier,
         	"*", 0, 100000, (short) 1);
	   PririTiaFileAction mfa = synchManager.sendAndWaitSingle(cflr, timeout);
	   // A null reply also fails this instanceof test, so it throws here with Error: null.
	   if(!(mfa instanceof GetChildListResponse))
         throw new Exception("Error: " + mfa);

      GetChildListResponse myResponse = (GetChildListResponse) mfa;
      if(myResponse == null)
         throw new Exception("Error: did not get response to GetChildListRequest.  Now Aborting test.");
      return myResponse.getPririTiaFileList();
   }

   /**
    * Returns SynchManager's raw result list, which is null if no reply came; nothing here checks
    * the reply types.
    */
   public List getResponse(List mfas)
   {
      return synchManager.sendAndWait(mfas, timeout);
   }

   public GetFileInfoResponse getFileInfoResponse(String pathName) throws Exception
   {
      FileIdentifier fid = new FileIdentifier(session, pathName);
      return getFileInfoResponse(fid);
   }

   /**
    * A timeout or an unexpected reply type throws. A GetFileInfoResponse is returned whatever its
    * result code, so callers check getResult themselves.
    */
   public GetFileInfoResponse getFileInfoResponse(FileIdentifier fid) throws Exception
   {
      PririTiaFileAction gfir = new GetFileInfoRequest(fid);
      gfir =
         synchManager.sendAndWaitSingle(gfir, timeout);
      if(gfir instanceof GetFileInfoResponse)
         return (GetFileInfoResponse) gfir;
      else
         throw new Exception("GetFileInfoRequest failed repsonse: " + gfir);
   }

   public boolean exists(FileIdentifier fid) throws Exception
   {
      GetFileInfoResponse gfir = null;
      try
	  {
        // Any exception, a timeout included, is swallowed, so the method answers false instead of
        // throwing.
        gfir = getFileInfoResponse(fid);
      }
      catch(Exception fillIn) { }
      // True only for a GetFileInfoResponse whose result is RESULT_OK.
      return (gfir != null && gfir.getResult() == AbstractPririTiaFileAction.RESULT_OK);
   }

   /**
    * Any reply that is not a ConfirmationResponse, null included, throws with the reply's string
    * form; a ConfirmationResponse throws unless its result is RESULT_OK.
    */
   private static void handleConfirmation(PririTiaFileAction mfa) throws Exception
   {
      if(mfa instanceof ConfirmationResponse)
      {
         ConfirmationResponse cr = (ConfirmationResponse) mfa;
         if(cr.getResult() == AbstractPririTiaFileAction.RESULT_OK)
            return;
         throw new Exception("Error " + cr);
      }
      throw new Exception("Error " + mfa);
   }
}
