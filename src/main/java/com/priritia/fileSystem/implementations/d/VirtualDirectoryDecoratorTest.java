/*
 * Exercises a VirtualDirectoryDecorator that wraps a PririTiaJavaFileAdapter, using JUnit 3 tests
 * that send file actions through a SynchManager and check the result codes. Before each test,
 * setUp creates fixture files under a folder in the working directory and maps three device names
 * to that same folder. It then builds a session tree in which /v11/v21, /v12 and /v13/v21/v31/v41
 * are linked to devices, while /v11 and /v11/v22 stay purely virtual. Actions on linked paths
 * reach real files; actions on purely virtual or unregistered paths are expected to answer with
 * result 1, and success is 0. The last three tests build their own decorator and use the inner
 * listener to check the change notifications that adding and removing virtual directories produce.
 */
package com.priritia.fileSystem.implementations.d;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchManager;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.UnsupportedFileAction;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CreateChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.TruncateFileRequest;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Each test method runs on a fresh setUp and tearDown pair. VolumeMappingRegistry and
 * ChangeNotificationRequestManager are reached through getInstance, so their state is shared
 * across tests, while the decorator and synch manager are rebuilt for every test.
 */
public class VirtualDirectoryDecoratorTest extends TestCase{
	 /**
	  * Physical folder that all three devices map to. Every path built from pathName or volumeName
	  * ends up here, and tearDown deletes its parent folder after each test.
	  */
	 private static String rootPath = System.getProperty("user.dir")+"/java/unittestdata/test/mionetjavafileadapter";
	 private static Logger log = LoggerFactory.getLogger(VirtualDirectoryDecoratorTest.class);
	 private String name;
	 /**
	  * Wait limit handed to SynchManager.sendAndWait for every batch that the tests send.
	  */
	 private static final int TIMEOUT = 100;
	 /**
	  * Forty bytes in four runs of ten. testSetFileDataRequest copies the first ten, and
	  * testTruncateFileRequest truncates to length - 1 = 39.
	  */
	 private static final String TESTDATA = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW";
	 private byte[] testdata; 
	 public static String BIAS_SEP = String.valueOf('/');
	 String Default_NAME = "Default"; 
	 String  Default_VirtualDirectory = BIAS_SEP+Default_NAME;
	 /**
	  * Linked to device1 in setUp, so paths below it resolve into rootPath.
	  */
	 private String virtualDir1 = "/v11/v21";
	 /**
	  * Purely virtual, with no device link. Most tests use it as the case where a file action has
	  * to fail.
	  */
	 private String virtualDir4 = "/v11/v22";
	 /**
	  * Top-level virtual directory linked to device2, which maps to the same rootPath.
	  */
	 private String virtualDir2 = "/v12";
	 /**
	  * Four levels deep, and only this last level is linked to device3.
	  */
	 private String virtualDir3 = "/v13/v21/v31/v41";
	 /**
	  * Never added to the tree, so any action or lookup on it has nothing to resolve to.
	  */
	 private String errVirtualDir = "/v14";
	 private String device1 = "D1111";
	 private String device2 = "D2222";
	 private String device3 = "D3333";
	 /**
	  * Not registered in VolumeMappingRegistry, unlike the other three device names.
	  */
	 private String errDevice = "/D4444";
	 /**
	  * volumeName is the virtual view and pathName the disk view of the same files. For example,
	  * volumeName + "/nulldir/x" is "/v11/v21/nulldir/x", which goes through device1 to rootPath +
	  * "/nulldir/x".
	  */
	 private String volumeName = virtualDir1;
	 private String pathName = rootPath;
	 /**
	  * All fixture names begin with '/' so that they can be appended directly to pathName,
	  * volumeName or dirName.
	  */
	 private String fileName = "/testdata.txt";
	 private String nullDirName = "/nulldir";
	 private String dirName = "/dir";
	 private String zeroFileName = "/sizeequals0.txt";
	 private String largeFileName = "/sizelarge10.txt";
	 private String wordFileName = "/word.doc";
	 private SessionIdentifier sessionId;
	 private SynchManager synchManager;
	 private VirtualDirectoryDecorator virtualDirectoryDecorator;
	 /**
	  * Milliseconds passed to Thread.sleep after each asynchronous sendFileActions call, giving
	  * the change-notification registration time to take effect before the tree is changed.
	  */
	 private static final long WAIT_PERIOD_FOR_SEND_ACTION = 1000;

	/**
	 * The name is kept in a separate field and returned by getName below, alongside the copy that
	 * TestCase keeps.
	 */
	public VirtualDirectoryDecoratorTest(String name){
		 super(name);
		 this.name =name;
	 }
	 
	 public String getName(){
	  	return this.name ;	 
	 } 
	 
	 /** 
	*  Creating initialized objects. 
	*/ 
	 protected void setUp() throws IOException {
		 // Fixture files are created before the adapter and mappings exist, so that the adapter
		 // finds them on its first access.
		 initializationEvir();
		 testdata = TESTDATA.getBytes();
		 sessionId = new SessionIdentifier("test","testuser");		
		 PririTiaJavaFileAdapter fileAdapter = new PririTiaJavaFileAdapter();
		 // All three devices point at one folder. That is why /v12, /v13/v21/v31/v41 and /v11/v21
		 // all list the same three entries in testGetChildListRequest.
		 VolumeMappingRegistry.getInstance().addMapping(device1,rootPath);
		 VolumeMappingRegistry.getInstance().addMapping(device2,rootPath);
		 VolumeMappingRegistry.getInstance().addMapping(device3,rootPath);
		 // The decorator owns the adapter. Every request from the tests passes through the
		 // decorator's path translation before it reaches the disk.
		 virtualDirectoryDecorator = new VirtualDirectoryDecorator(fileAdapter);		  
		 synchManager = new SynchManager(virtualDirectoryDecorator);
		 // The synch manager both sends through the decorator and listens to it, and sendAndWait
		 // gathers the responses it returns through this link.
		 virtualDirectoryDecorator.addFileActionListener(synchManager); 
		try{ 
			// Clears any virtual directories stored for this session so that the tree below is
			// built from empty. An exception here, for example when nothing is stored yet, is
			// ignored.
			virtualDirectoryDecorator.removeVirtualDirectories(sessionId);
		}catch(Exception e){
		}
		try{
			// The third argument of addVirtualDirectory is either null, for a purely virtual
			// directory, or an identifier "/" + device that links the new directory to a mapped
			// device. Parents are always added before their children.
			FileIdentifier rootFI = new FileIdentifier(sessionId,String.valueOf('/'));
			FileIdentifier virdirFI11 = new FileIdentifier(sessionId,"/v11");
			FileIdentifier virdirFI1121 = new FileIdentifier(sessionId,"/v11/v21");
			FileIdentifier virdirFI1122 = new FileIdentifier(sessionId,"/v11/v22");
			FileIdentifier logdirFI = new FileIdentifier(sessionId,"/"+device1);
			virtualDirectoryDecorator.addVirtualDirectory(rootFI,virdirFI11,null);
			// /v11 is added as virtual only, then its child /v11/v21 is linked to "/D1111", and
			// its sibling /v11/v22 is left unlinked.
			virtualDirectoryDecorator.addVirtualDirectory(virdirFI11,virdirFI1121,logdirFI);
			virtualDirectoryDecorator.addVirtualDirectory(virdirFI11,virdirFI1122,null);
			FileIdentifier virdirFI12 = new FileIdentifier(sessionId,"/v12");
			logdirFI = new FileIdentifier(sessionId,"/"+device2);
			virtualDirectoryDecorator.addVirtualDirectory(rootFI,virdirFI12,logdirFI);
			FileIdentifier virdirFI13 = new FileIdentifier(sessionId,"/v13");
			FileIdentifier virdirFI1321 = new FileIdentifier(sessionId,"/v13/v21");
			FileIdentifier virdirFI132131 = new FileIdentifier(sessionId,"/v13/v21/v31");
			FileIdentifier virdirFI13213141 = new FileIdentifier(sessionId,"/v13/v21/v31/v41");
			logdirFI = new FileIdentifier(sessionId,"/"+device3);
			// The /v13 chain is added one level at a time, each level under the one before it, and
			// only the deepest level is linked to "/D3333".
			virtualDirectoryDecorator.addVirtualDirectory(rootFI,virdirFI13,null);
			virtualDirectoryDecorator.addVirtualDirectory(virdirFI13,virdirFI1321,null);
			virtualDirectoryDecorator.addVirtualDirectory(virdirFI1321,virdirFI132131,null);
			virtualDirectoryDecorator.addVirtualDirectory(virdirFI132131,virdirFI13213141,logdirFI);
		} catch(Exception  e){
			e.printStackTrace();
			// Because setUp runs before every test, a failure while building the tree fails each
			// test before its body starts.
			fail("SetUp: unexcepted exception");
		}	   
	}

	/** 
	* Destroying the objects after test. 
	*/
	 protected void tearDown() throws Exception { 
	 	super.tearDown(); 
		// Deletes the whole unittestdata/test folder, which contains rootPath. The next setUp then
		// recreates the fixtures from nothing, so files left by a failed test do not carry over.
		File clearPath = new File(System.getProperty("user.dir")+"/java/unittestdata/test/");
		clearFolders(clearPath);				
	} 

	 /**
	  * Closes the file through the decorator before clearFiles deletes it on disk. If a response
	  * comes back, the numeric result of the first one is logged and otherwise ignored.
	  */
	 private void closeFile(FileIdentifier file){
		CloseRequest request = new CloseRequest(file);
		List result = sendRequest(request);
		if(result.size()>0){
			log.print((new Integer(((ConfirmationResponse)result.get(0)).getResult())).toString());
		} 
	}
	
	 /**
	  * Wraps one action in a one-element list so that single requests and batches go through the
	  * same sendAndWait path.
	  */
	 private List sendRequest(PririTiaFileAction action){
		ArrayList fileActions = new ArrayList();
		fileActions.add(action);
		return sendRequests(fileActions);
	}
	
	 private List sendRequests(List actions){
		// Every action from the tests passes through here. The tests read the returned list by
		// index, in the same order as the actions they put in.
		return synchManager.sendAndWait(actions,TIMEOUT);
	}
	
	/**
	 * clear||delete temp files used in testcase
	 * @param paths
	 * @throws InterruptedException
	 */
	private void clearFiles(Vector paths)throws InterruptedException{
		// A null or empty list does nothing.
		if(paths==null||paths.size()==0)
			return;
		File tmpFile = null;
		String path = null;
		for(int i=0;i<paths.size();i++){
			path = (String)paths.elementAt(i);
			// Each entry is relative. The disk file is pathName + entry, and the close request
			// goes to the virtual path volumeName + entry. Entries that no longer exist are
			// skipped, and File.delete leaves a non-empty directory in place, so callers list
			// children before their parents.
			tmpFile = new File(pathName+path);
			if(tmpFile.exists()){
				closeFile(new FileIdentifier(sessionId,volumeName+path,null));
				tmpFile.delete();
			}
		}
	}
	
	/**
	 * create directories
	 * @param path
	 */
	private void createDirectory(String path){
		// mkdirs creates any missing parent folders, and its boolean result is ignored.
		File tmpFile = new File(path);
		tmpFile.mkdirs();
	}	

	/**
	 * create file
	 * @param path
	 * @throws IOException
	 */
	private File createFile(String path) throws IOException{
		File tmpFile = new File(path);
		// createNewFile leaves an existing file untouched and throws IOException when the parent
		// folder is missing. The nulldir and dir folders that the tests create files in are made
		// by initializationEvir.
		tmpFile.createNewFile();
		return tmpFile;
	}
	
    /**
    * create directories and files for testcase
    * @throws IOException
    */
    private void initializationEvir()throws IOException{  
    	// Builds the fixture layout: an empty nulldir, a dir folder holding sizeequals0.txt,
    	// word.doc and sizelarge10.txt, and an empty testdata.txt. That leaves rootPath with
    	// exactly three entries.
    	File nullDir = new File( rootPath+"/"+"nulldir");
    	nullDir.mkdirs();
    	File dir = new File( rootPath+"/"+"dir");
    	dir.mkdirs();
    	File sizeEquals0 = new File( rootPath+"/"+"dir"+"/"+"sizeequals0.txt");
    	sizeEquals0.createNewFile();
    	File wordFile = new File( rootPath+"/"+"dir"+"/"+"word.doc");
    	wordFile.createNewFile();
    	File sizeLarge10 = new File( rootPath+"/dir/sizelarge10.txt");
    	sizeLarge10.createNewFile();
    	// FileWriter without append replaces the content with these 29 characters, so the 10-byte
    	// read in testGetFileDataRequest finds data.
    	FileWriter fw = new FileWriter(rootPath+"/dir/sizelarge10.txt");
    	fw.write("asflaskdfjlksajflkajsfsaldkfj");
    	fw.close();
    	File testData = new File( rootPath+"/"+"testdata.txt");
    	testData.createNewFile();	
    }
    
    /**
     * delet the directory and file
     * @param file
     * @return true if the file no longer exists
     */
    public boolean clearFolders(File file){
		// A path that does not exist counts as already cleared.
		if (!file.exists())
			return true;
		// Children are deleted depth-first, and the first failure stops the walk and returns
		// false, leaving the remaining entries in place.
		if (file.isDirectory()){
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++){
				if (!clearFolders(files[i]))
					return false;
			}
		}
        // Runs last because File.delete cannot remove a directory that still has entries.
        return file.delete();
	}
    
    /**
     * write the contents to the file from position 0
     * @param file 
     * @param contents
     * @throws IOException
     */
    private void writeFile(File file , byte[] contents)throws IOException{
    	// Mode "rw" creates the file if it is missing. Writing starts at position 0 without
    	// truncating, so any existing bytes beyond contents.length stay in place.
    	RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
    	FileChannel fileChannel = randomAccessFile.getChannel();
		fileChannel.position(0);
		ByteBuffer byteBuf = ByteBuffer.wrap(contents,0,contents.length);
		fileChannel.write(byteBuf);
		fileChannel.close();	
		randomAccessFile.close();
    }
    
    /**
     * assert the result of file action which failed
     * @param desc
     * @param result
     */
    private void assertCommonFail(String desc,List result){
    	// Only the first response is examined, and result code 1 counts as failure. An empty list
    	// makes get(0) throw IndexOutOfBoundsException, which the tests' catch blocks turn into a
    	// failure.
    	assertNotNull(desc,result);
        assertTrue(desc,result.get(0) instanceof ConfirmationResponse);
        assertEquals(desc, ((ConfirmationResponse)result.get(0)).getResult(), 1);    	
    }
    
    /**
     * assert the result of file action which success
     * @param desc
     * @param result
     */
    private void assertCommonSuccess(String desc,List result){
    	// Same check as assertCommonFail with result code 0. A failed assertion raises an Error,
    	// so the tests' catch(Exception) blocks let it through while their finally blocks still
    	// run.
    	assertNotNull(desc,result);
        assertTrue(desc,result.get(0) instanceof ConfirmationResponse);
        assertEquals(desc, ((ConfirmationResponse)result.get(0)).getResult(), 0);    	
    }
    
    /**
	 * test create directory 
	*/ 
	 public void testCreateDirectoryRequest() {
	 	// Directory creation is refused on an existing purely virtual directory and on an
	 	// unregistered virtual path, so the virtual tree cannot be extended this way. Below a
	 	// linked directory, the request creates a real folder.
	 	String assertMsg = null; 
		FileIdentifier fileId = null; 
		CreateDirectoryRequest request = null;
		List result = null;
		Vector paths = new Vector();
		try{
			// #1-> check the virtual dirName exist
			assertMsg="testCreateDirectoryRequest: new vitual dir exist";
			fileId = new FileIdentifier(sessionId,virtualDir4,null);
			request = new CreateDirectoryRequest(fileId);
			result = sendRequest(request);
			assertCommonFail(assertMsg, result);
			// #2-> check the dir not exist in the virtual dir
			assertMsg="testCreateDirectoryRequest: new vitual dir not exist";
			fileId = new FileIdentifier(sessionId,errVirtualDir,null);
			request = new CreateDirectoryRequest(fileId);
			result = sendRequest(request);
			assertCommonFail(assertMsg, result);
			//#3-> check the dir not exist in the logical dir
			assertMsg = "testCreateDirectoryRequest: new logical dir not exist";
			// The resolved path is "/v11/v21/nulldir/tcddir1", which becomes rootPath +
			// "/nulldir/tcddir1" on disk.
			fileId = new FileIdentifier(sessionId,volumeName+nullDirName+'/'+"tcddir1",null);
			request = new CreateDirectoryRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess(assertMsg, result);
		}catch(Exception e){
			e.printStackTrace();
			fail("testCreateDirectoryRequest: unexcepted exception thrown");
		}finally{
			// The finally block removes the created folder even when an assertion has failed.
			// clearFiles first closes the folder through the decorator and then deletes it, which
			// works because it is empty.
			try{
				paths.add(nullDirName+'/'+"tcddir1");
				clearFiles(paths);
			}catch(InterruptedException e){
				fail("testCreateDirectoryRequest: unexcepted exception thrown");
			}	
		}
	 }
	 
	 /**
		 * test create file 
		*/ 
	 public void testCreateFileRequest() {
	 	String assertMsg = null; 
		FileIdentifier fileId = null; 
		CreateFileRequest request = null;
		List result = null;
		Vector paths = new Vector();
		try{
			// #1-> check the virtual dirName exist
			assertMsg="testCreateFileRequest: exist vitual dir";
			// Same three cases as the directory test: an existing virtual directory, an
			// unregistered virtual path, and a new file below the device-linked /v11/v21.
			fileId = new FileIdentifier(sessionId,virtualDir4,null);
			request = new CreateFileRequest(fileId);
			result = sendRequest(request);
			assertCommonFail(assertMsg, result);
			// #2-> check the dir not exist in the virtual dir
			assertMsg="testCreateFileRequest: not exist vitual filename";
			fileId = new FileIdentifier(sessionId,errVirtualDir,null);
			request = new CreateFileRequest(fileId);
			result = sendRequest(request);
			assertCommonFail(assertMsg, result);
			//#3-> check the dir not exist in the logical dir
			assertMsg = "testCreateFileRequest: not exist logical filename";
			fileId = new FileIdentifier(sessionId,volumeName+nullDirName+'/'+"tcffile1.txt",null);
			request = new CreateFileRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess(assertMsg, result);
		}catch(Exception e){
			fail("testCreateFileRequest: unexcepted exception thrown");
		}finally{
			try{
				paths.add(nullDirName+'/'+"tcffile1.txt");
				clearFiles(paths);
			}catch(InterruptedException e){
				fail("testCreateDirectoryRequest: unexcepted exception thrown");
			}			
		}
	 }
	 
	 /**
	 * test delete file  
	 *
	 */ 
	 public void testDeleteRequest() {
	 	// The delete test adds a file under the purely virtual /v11/v22, which is also expected to
	 	// fail. The two success cases work on items created directly on disk first.
	 	String assertMsg = null; 
		FileIdentifier fileId = null; 
		DeleteRequest request = null;
		List result = null;
		String tmpName = null;
		Vector paths = new Vector();
		try{
			//#1-> check the virtual dir exist
			assertMsg = "testDeleteRequest: exist virtual dir";
			fileId = new FileIdentifier(sessionId,virtualDir4,null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertCommonFail(assertMsg, result);
			//#2-> check the virtual dir not exist 
			assertMsg = "testDeleteRequest: not exist virtual dir";
			fileId = new FileIdentifier(sessionId,errVirtualDir,null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertCommonFail(assertMsg, result);
			//#3-> check the virtual file not exist
			assertMsg = "testDeleteRequest: not exist virtual file";
			fileId = new FileIdentifier(sessionId,virtualDir4+'/'+"tdfile1.txt",null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertCommonFail(assertMsg, result);
			//#4-> test exist null logical dir
			tmpName = nullDirName+'/'+"tddir1";
			// createFile makes an ordinary empty file named tddir1, not a folder. The name goes
			// into paths before the delete is sent, so that the finally block can still remove it
			// if the delete does not happen.
			createFile(pathName+tmpName);
			paths.add(tmpName);
			fileId = new FileIdentifier(sessionId,volumeName+tmpName,null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess("testDeleteRequest: test exist null logical directory", result);
			//#5-> test exist logical file
			tmpName = nullDirName+'/'+"tdfile2.txt";
			createFile(pathName+tmpName);
			paths.add(tmpName);
			fileId = new FileIdentifier(sessionId,volumeName+tmpName,null);
			request = new DeleteRequest(fileId);
			result = sendRequest(request);
			assertCommonSuccess("testDeleteRequest: test exist logical file", result);			
		}catch(Exception e){
			fail("testDeleteRequest: unexcepted exception thrown");
		}finally{
			try{
				clearFiles(paths);
			}catch(InterruptedException e){
				fail("testDeleteRequest: unexcepted exception thrown");
			}
		}
	 }
	 
	 /**
		 * test get file data
		*/ 
	 public void testGetFileDataRequest() {
	 	// Reads use offset 0, a 10-byte length and an empty FileHash. Even a failed read comes
	 	// back as a GetFileDataResponse, which is why the failure cases cast it.
	 	String assertMsg = null; 
		FileIdentifier fileId = null; 
		GetFileDataRequest request = null;
		List result = null;
		long fileOffset = 0;
		int size = 10;
		FileHash currentHash = new FileHash();
		try{
			//#1->  the virtual dir exist
			fileId = new FileIdentifier(sessionId,virtualDir4,null);
			request = new GetFileDataRequest(fileId,fileOffset,size,currentHash);
			result = sendRequest(request);
			assertNotNull(assertMsg, result);
			// assertMsg is still null for the first two cases, so a failure here carries no
			// message.
			assertEquals(assertMsg, 1, ((GetFileDataResponse)result.get(0)).getResult());			
			//#2->  the virtual file not exist 
			fileId = new FileIdentifier(sessionId,virtualDir4+'/'+"tgfdfile1.txt",null);
			request = new GetFileDataRequest(fileId,fileOffset,size,currentHash);
			result = sendRequest(request);
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 1, ((GetFileDataResponse)result.get(0)).getResult());			
			//#3-> logical file size>0
			assertMsg = "testGetFileDataRequest: logical file, filesize>0";
			// The path "/v11/v21/dir/sizelarge10.txt" resolves to the 29-character fixture.
			fileId = new FileIdentifier(sessionId,volumeName+dirName+largeFileName,null);
			request = new GetFileDataRequest(fileId,fileOffset,size,currentHash);
			CloseRequest closeRequest = new CloseRequest(fileId);
			List requests = new ArrayList();
			requests.add(request);
			requests.add(closeRequest);
			// The read and a close of the same file go in one batch. Only response 0, the read, is
			// checked, and its size has to be positive.
			result = sendRequests(requests);
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, 0, ((GetFileDataResponse)result.get(0)).getResult());
			assertTrue(assertMsg, ((GetFileDataResponse)result.get(0)).getSize()>0);		
		}catch(Exception e){
			e.printStackTrace();
			fail("testGetFileDataRequest: unexcepted exception thrown");
		}
	 }
	 
	 /**
		 * test move file or dir from oldPath to newPath
		*/ 
	 public void testMoveRequest() {
	 	// MoveRequest takes the source identifier and the destination as a virtual path string.
	 	// Moves are expected to fail for virtual directories and for anything below /v11/v22, and
	 	// to succeed within the device-linked /v11/v21.
	 	String assertMsg = null; 
		FileIdentifier fileId = null; 
		MoveRequest request = null;
		List result = null;
		String tmpName = null;
		Vector paths = new Vector();
		try{
			//#1->  the virtual dir exist
			fileId = new FileIdentifier(sessionId,virtualDir4,null);
			request = new MoveRequest(fileId,virtualDir2);
			result = sendRequest(request);
			assertCommonFail("testMoveRequest: exist vitual dir", result);	
			//#2->  the virtual dir not exist
			fileId = new FileIdentifier(sessionId,errVirtualDir,null);
			request = new MoveRequest(fileId,virtualDir2);
			result = sendRequest(request);
			assertCommonFail("testMoveRequest: exist vitual dir", result);
			//#3-> the virtual file exist
			fileId = new FileIdentifier(sessionId,virtualDir4+'/'+"tmfile1.txt",null);
			request = new MoveRequest(fileId,virtualDir2+'/'+"tmfile1.txt");
			result = sendRequest(request);
			assertCommonFail("testMoveRequest: exist vitual dir", result);
			//#4-> the null logical dir 
			tmpName = nullDirName+'/'+"tmdir1";
			// The folder is made on disk, then renamed through the decorator from nulldir/tmdir1
			// to nulldir/tmdir2.
			createDirectory(pathName+tmpName);
			fileId = new FileIdentifier(sessionId,volumeName+tmpName,null);
			request = new MoveRequest(fileId,volumeName+nullDirName+'/'+"tmdir2");
			result = sendRequest(request);
			assertCommonSuccess("testMoveRequest: test logical directory", result);
			//#5-> the logical file
			tmpName = dirName+'/'+"tmfile3.txt";
			// A file is created in dir and moved to nulldir, which crosses folders inside the same
			// device.
			createFile(pathName+tmpName);
			fileId = new FileIdentifier(sessionId,volumeName+tmpName,null);
			request = new MoveRequest(fileId,volumeName+nullDirName+'/'+"tmfile3.txt");
			result = sendRequest(request);
			assertCommonSuccess("testMoveRequest: test logical file, newPathName not exist", result);
		}catch(Exception e){
			fail("testMoveRequest: unexcepted exception thrown");
		}finally{
			try{
				// Nested paths are listed before their parents so that the parent is empty when
				// its turn comes. Entries that do not exist, such as the source of a successful
				// move, are skipped by clearFiles.
				paths.add(nullDirName+'/'+"tmdir2"+'/'+"tmdir1");
				paths.add(nullDirName+'/'+"tmdir2");
				paths.add(dirName+'/'+"tmfile3.txt");
				paths.add(nullDirName+'/'+"tmfile3.txt");
				clearFiles(paths);
			}catch(InterruptedException e){
				fail("testDeleteRequest: unexcepted exception thrown");
			}
		}
	 }
	 
	 /**
		 * test set file data
		*/ 
	 public void testSetFileDataRequest() {
	 	String assertMsg = null; 
		FileIdentifier fileId = null; 
		SetFileDataRequest request = null;
		List result = null;
		long fileOffset = 0;
		int size = 10;
		byte[] dataBuffer = new byte[10];
		// Copies bytes 0 to 9 of TESTDATA, which are the ten 'a' bytes, to match size 10 at offset
		// 0.
		for(int i=0;i<10;i++){
			dataBuffer[i] = testdata[i];
		}
		FileHash currentHash = new FileHash();
		try{
			//#1->  the virtual dir exist
			fileId = new FileIdentifier(sessionId,virtualDir4,null);
			request = new SetFileDataRequest(fileId,fileOffset,size,dataBuffer,currentHash);	
			result = sendRequest(request);
			assertCommonFail("testSetFileDataRequest: exist virtual dir", result);
			//#2->  the virtual file not exist
			fileId = new FileIdentifier(sessionId,virtualDir4+'/'+"tsfdfile1.txt",null);
			request = new SetFileDataRequest(fileId,fileOffset,size,dataBuffer,currentHash);	
			assertCommonFail("testSetFileDataRequest: not exist virtual file", result);
			//#3-> test exist logical file
			fileId = new FileIdentifier(sessionId,volumeName+fileName,null);
			// Writes to "/v11/v21/testdata.txt", which is the empty testdata.txt fixture in
			// rootPath.
			request = new SetFileDataRequest(fileId,fileOffset,size,dataBuffer,currentHash);
			CloseRequest closeRequest = new CloseRequest(fileId);
			List requests = new ArrayList();
			requests.add(request);
			requests.add(closeRequest);
			// The close goes in the same batch as the write. Only response 0, the write result, is
			// checked for 0.
			result = sendRequests(requests);
			assertCommonSuccess("testSetFileDataRequest: test exist logical file", result);
		}catch(Exception e){
			fail("testSetFileDataRequest: unexcepted exception thrown");
		}
	 }
	 
	 /**
		 * test truncate file
		*/ 
	 public void testTruncateFileRequest() {
	 	String assertMsg = null; 
		FileIdentifier fileId = null; 
		TruncateFileRequest request = null;
		List result = null;
		String tmpName = null;
		Vector paths = new Vector();
		int size = 1;
		try{
			//#1->  the virtual dir exist
			fileId = new FileIdentifier(sessionId,virtualDir4,null);
			request = new TruncateFileRequest(fileId,size);	
			result = sendRequest(request);
			assertCommonFail("testTruncateFileRequest: exist virtual dir", result);
			//#2-> not exist virutal file
			fileId = new FileIdentifier(sessionId,virtualDir4+"ttffile1.txt",null);
			request = new TruncateFileRequest(fileId,size);
			result = sendRequest(request);
			assertCommonFail("testTruncateFileRequest: not exist virtual file", result);
			//#3-> test logical file, size<filesize
			size = testdata.length-1;
			tmpName = nullDirName+'/'+"ttffile3.txt";
			writeFile(createFile(pathName+tmpName),testdata);
			paths.add(tmpName);
			fileId = new FileIdentifier(sessionId,volumeName+tmpName,null);
			request = new TruncateFileRequest(fileId,size);
			result = sendRequest(request);
			assertCommonSuccess("testTruncateFileRequest: test logical file, size<filesize", result);
		}catch(Exception e){
			fail("testTruncateFileRequest: unexcepted exception thrown");
		}finally{
			try{
				clearFiles(paths);	
			}catch(InterruptedException e){
				fail("testDeleteRequest: unexcepted exception thrown");
			}
		}
	 }
	 
	 /**
		 * test set file info
		*/ 
	 public void testSetFileInfoRequest() {
	 	// File attributes are sent as "key=value" strings. The three times are the current epoch
	 	// milliseconds, formatted as text.
	 	String assertMsg = null; 
		FileIdentifier fileId = null; 
		SetFileInfoRequest request = null;
		List result = null;
		String tmpName = null;
		Vector paths = new Vector();
		try{
			String date = Long.valueOf(new Date().getTime()).toString();
			ArrayList fileInfo = new ArrayList();
			fileInfo.add("createdTime="+date);
			fileInfo.add("accessTime="+date);
			fileInfo.add("modifiedTime="+date);
			fileInfo.add("readOnly=true");
			fileInfo.add("hidden=true");
			fileInfo.add("archive=true");
			fileInfo.add("system=true");
			//#1->  the virtual dir not exist
			fileId = new FileIdentifier(sessionId,errVirtualDir,null);
			request = new SetFileInfoRequest(fileId,fileInfo);	
			result = sendRequest(request);
			assertCommonFail("testSetFileInfoRequest: exist virtual dir", result);
			//#2-> not exist virutal file
			fileId = new FileIdentifier(sessionId,errVirtualDir+'/'+"tsfifile2.txt",null);
			request = new SetFileInfoRequest(fileId,fileInfo);
			result = sendRequest(request);
			assertCommonFail("testSetFileInfoRequest: not exist virtual file", result);
			//#3-> test correct set
			tmpName = nullDirName+'/'+"tsfifile1.txt";
			writeFile(createFile(pathName+tmpName),testdata);
			fileId = new FileIdentifier(sessionId,volumeName+tmpName,null);
			request = new SetFileInfoRequest(fileId,fileInfo);
			result = sendRequest(request);
			assertCommonSuccess("testSetFileInfoRequest: test correct set", result);
		}catch(Exception e){
			fail("testSetFileInfoRequest: unexcepted exception thrown");
		}finally{
			try{
				paths.add(tmpName);
				clearFiles(paths);	
			}catch(InterruptedException e){
				fail("testDeleteRequest: unexcepted exception thrown");
			}
		}
	 }
	 
	 /**
		 * test unsupported request
		*/ 
	 public void testUnsupportedRequest() {
	 	// An action type that the adapter does not support is expected to fail with result 1, both
	 	// on a virtual directory and on a device-linked folder.
	 	String assertMsg = null; 
		FileIdentifier fileId = null; 
		UnsupportedFileAction request = null;
		List result = null;
		try{
			//#1->  the virtual dir exist
			fileId = new FileIdentifier(sessionId,virtualDir4,null);
			request = new UnsupportedFileAction(fileId);	
			result = sendRequest(request);
			assertCommonFail("testUnsupportedRequest: exist virtual dir", result);
			//#2-> exist logical dir
			fileId = new FileIdentifier(sessionId,volumeName+nullDirName,null);
			request = new UnsupportedFileAction(fileId);
			result = sendRequest(request);
			assertCommonFail("testUnsupportedRequest: exist logical dir", result);
		}catch(Exception e){
			e.printStackTrace();
			fail("testUnsupportedRequest");
		}
	 }
	 
	 /**
	  * test get child file lise request
	  */
	 public void testGetChildListRequest(){
	 	// Every listing uses the pattern "*" and starts at index 0. The expected size equals
	 	// maxCount in every success case, so each case also needs at least that many children.
	 	String assertMsg = null; 
		FileIdentifier fileId = null; 
		GetChildListRequest request = null;
		List result = null;
		String pattern = "*";
		int index = 0;
		int maxCount = 1;
		// Passed unchanged into every GetChildListRequest.
		short getFileInfo = 20;
		try{
			//#1-> virtual dir not exist
			fileId = new FileIdentifier(sessionId,errVirtualDir,null);
			request = new GetChildListRequest(fileId,pattern,index,maxCount,getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: not exist virtual dir";
			assertNotNull(assertMsg,result);
			assertEquals(assertMsg, ((GetChildListResponse)result.get(0)).getResult(), 1);
			//#2-> exist virtual dir, have two children
			index = 0;
			maxCount = 2;
			// /v11 has exactly two virtual children, v21 and v22, which gives the expected count
			// of 2.
			fileId = new FileIdentifier(sessionId,"/v11",null);
			request = new GetChildListRequest(fileId,pattern,index,maxCount,getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: exist virtual dir, have two children";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, maxCount, ((GetChildListResponse)result.get(0)).getPririTiaFileList().size());
			//#3-> exist virtual dir,  the first level relates to a logical device
			index = 0;
			maxCount = 3;
			// /v12 is linked to device2, so its listing is the contents of rootPath: nulldir, dir
			// and testdata.txt, which gives 3.
			fileId = new FileIdentifier(sessionId,virtualDir2,null);
			request = new GetChildListRequest(fileId,pattern,index,maxCount,getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: exist virtual dir,  the first level relates to a logical device";
			assertNotNull(assertMsg, result);			
			assertEquals(assertMsg, maxCount, ((GetChildListResponse)result.get(0)).getPririTiaFileList().size());
			//#4-> exist virtual dir, are 4 levels deep
			index = 0;
			maxCount = 3;
			// The deepest level of the /v13 chain is linked to device3, which maps to the same
			// folder, so the listing again has 3 entries.
			fileId = new FileIdentifier(sessionId,virtualDir3,null);
			request = new GetChildListRequest(fileId,pattern,index,maxCount,getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: exist virtual dir, are 4 levels deep";
			assertNotNull(assertMsg, result);			
			assertEquals(assertMsg, maxCount, ((GetChildListResponse)result.get(0)).getPririTiaFileList().size());
			//#5-> test logical directory, child include file & dir
			index = 0;
			maxCount = 3;
			// volumeName is /v11/v21, which is linked to device1 and lists the same three entries.
			fileId = new FileIdentifier(sessionId,volumeName,null);
			request = new GetChildListRequest(fileId,pattern,index,maxCount,getFileInfo);
			result = sendRequest(request);
			assertMsg = "testGetChildListRequest: test logical directory, child include file & dir";
			assertNotNull(assertMsg, result);
			assertEquals(assertMsg, maxCount, ((GetChildListResponse)result.get(0)).getPririTiaFileList().size());
		}catch(Exception e){
			fail("testGetChildListRequest: unexcepted exception thrown");
		}
	 }
	 
	 /**
	  * test send mix request which are virtual directory and logical file
	  */
	 public void testVirtualAndLogicalActions(){
		String assertMsg = null; 
		FileIdentifier fileId = null; 
		GetFileInfoRequest request = null;
		List result = null;
		try{
			// Five GetFileInfoRequests go in one batch, mixing a missing virtual path, three
			// virtual directories and one file on a device. The responses are checked by position.
			ArrayList requests = new ArrayList();
			//#1-> virtual dir not exist
			fileId = new FileIdentifier(sessionId,errVirtualDir,null);
			requests.add(new GetFileInfoRequest(fileId));
			//#2-> exist virtual dir, have two children
			fileId = new FileIdentifier(sessionId,"/v11",null);
			request = new GetFileInfoRequest(fileId);
			sendRequest(request);
			requests.add(request);
			//#3-> exist virtual dir,  the first level relates to a logical device
			fileId = new FileIdentifier(sessionId,virtualDir2,null);
			requests.add(new GetFileInfoRequest(fileId));
			//#4-> exist virtual dir, are 4 levels deep
			fileId = new FileIdentifier(sessionId,virtualDir3,null);
			requests.add(new GetFileInfoRequest(fileId));
			//#5-> logical file
			fileId = new FileIdentifier(sessionId,volumeName+fileName,null);
			requests.add(new GetFileInfoRequest(fileId));
			// send variety of fileaction
			List response = sendRequests(requests);
			assertNotNull("testVirtualActions",response);
			assertEquals("testVirtualActions",5,response.size());
			Object obj = response.get(0);
			assertNotNull("testVirtualActions: logical dir",obj);
			assertTrue("testVirtualActions: logical dir", obj instanceof GetFileInfoResponse);
			assertEquals("testVirtualActions: logical dir", 1, ((GetFileInfoResponse)obj).getResult());
			String[] detailed = new String[5];
			detailed[0] = "testVirtualActions: ";
			detailed[1] = "exist virtual dir, have two children";
			detailed[2] = "exist virtual dir,  the first level relates to a logical device";
			detailed[3] = "exist virtual dir, are 4 levels deep";
			detailed[4] = "logical dir";
			// The loop starts at 1 because response 0 is checked above. detailed[0] is the message
			// prefix, and detailed[1] to detailed[4] describe responses 1 to 4, each of which must
			// have result 0.
			for(int i=1;i<5;i++){
				System.out.println("current is "+i);
				Object testObj = response.get(i);
				assertNotNull(detailed[0]+detailed[i],testObj);
				assertTrue(detailed[0]+detailed[i], testObj instanceof GetFileInfoResponse);
				assertEquals(detailed[0]+detailed[i], 0, ((GetFileInfoResponse)testObj).getResult());
			}			
		}catch(Exception e){
			fail("testVirtualAndLogicalActions: unexcepted exception thrown");
		}
	 }
	 
	 /**
	  * test sending a set-file-info request followed by a get-file-info request for the same logical file
	  */
	 public void testLogicalActions(){
	 	  // Sends a set-info request and a get-info request on the same file in one batch. The
	 	  // checks only hold if the batch runs in order, so that the get sees what the set
	 	  // changed.
	 	  String assertMsg = null;
	 	  Vector filesUsed = new Vector();
	 	  Object result = null;
	 	  String tmpName = null;
		  try{
		 	  // create a test file and write the test data
			  tmpName = nullDirName+'/'+"tsagfifile1.txt";
			  writeFile(createFile(pathName+tmpName),testdata);
			  String date = Long.valueOf(new Date().getTime()).toString();
			  ArrayList fileInfo = new ArrayList();
			  fileInfo.add("modifiedTime="+date);
			  fileInfo.add("readOnly=true");
			  // set modified time and read-only, then read the file info back
			  FileIdentifier fileId = new FileIdentifier(sessionId,volumeName+tmpName,null);
			  SetFileInfoRequest setFileRequest = new SetFileInfoRequest(fileId,fileInfo);
			  GetFileInfoRequest getFileRequest = new GetFileInfoRequest(fileId);
			  ArrayList requests = new ArrayList();
			  requests.add(setFileRequest);
			  requests.add(getFileRequest);
			  List response = sendRequests(requests);
			  assertMsg="testLogicalActions";
			  assertNotNull(assertMsg,response);
			  assertEquals(assertMsg,2,response.size());
			  // assertCommonSuccess looks only at response 0, the set request. Response 1 is
			  // checked separately below.
			  assertCommonSuccess(assertMsg, response);
			  assertTrue(assertMsg, response.get(1) instanceof GetFileInfoResponse);			  
			  GetFileInfoResponse getResponse = (GetFileInfoResponse)response.get(1);
			  // The modified time that is read back may equal the requested time or be earlier,
			  // but not later.
			  assertTrue(assertMsg, Long.valueOf(date).longValue()>=getResponse.getModifiedTime());
			  assertTrue(assertMsg, getResponse.isReadOnly());
		  }catch(Exception e){
			  fail("testLogicalActions: unexcepted exception thrown");
		  }finally{
			  try{
				  filesUsed.add(tmpName);
				  clearFiles(filesUsed);
			  }catch(InterruptedException e){
				  fail("testSetFileInfoRequest: unexcepted exception thrown");
			  }
		  }		  
	 }
	 
	 /**
		 * test path translate form logical to virtualactions
		 */
	 public void testTranslateToVirtual(){
		// translateToVirtual maps a device-based path back into the virtual tree and returns null
		// when nothing maps. Here null input gives null.
		FileIdentifier pathIn = null;
		try{
			assertNull("testTranslateToLogical: virtual path is null",virtualDirectoryDecorator.translateToVirtual(null));
			// The input is "D1111/dir", without a leading slash, and the result is expected to be
			// "/v11/v21/dir" because device1 is linked at /v11/v21.
			pathIn = new FileIdentifier(sessionId,device1+dirName,null);
			FileIdentifier pathOut = virtualDirectoryDecorator.translateToVirtual(pathIn);
			assertEquals("testTranslateToVirtual: logical path map to virtual path",virtualDir1+dirName,pathOut.getPathName());
			// "/D4444/dir" is expected to give null because no virtual directory is linked to
			// D4444.
			pathIn = new FileIdentifier(sessionId,'/'+"D4444"+dirName,null);
			assertNull("testTranslateToVirtual: logical path not map to virtual path",virtualDirectoryDecorator.translateToVirtual(pathIn));
		}catch(Exception e){
			e.printStackTrace();
			fail("testTranslateToVirtual: unexcepted exception");
		} 
	}
	
	/**
	 * test path translate form virtual to logical actions
	 */
	public void testTranslateToLogical(){
		// The reverse direction: "/v11/v21/dir" becomes "/D1111/dir". A path below the unlinked
		// /v11/v22 gives null, and so does null input.
		FileIdentifier pathIn = null;
		try{
			assertNull("testTranslateToLogical: virtual path is null",virtualDirectoryDecorator.translateToLogical(null));
			pathIn = new FileIdentifier(sessionId,virtualDir1+dirName,null);
			FileIdentifier pathOut = virtualDirectoryDecorator.translateToLogical(pathIn);
			assertEquals("testTranslateToLogical: virtual path mapping to logical path",'/'+device1+dirName,pathOut.getPathName());
			pathIn = new FileIdentifier(sessionId,virtualDir4+dirName,null);
			assertNull("testTranslateToLogical: virtual path not mapping to logical path",virtualDirectoryDecorator.translateToLogical(pathIn));
		}catch(Exception e){
			e.printStackTrace();
			fail("testTranslateToLogical: unexcepted exception");
		}
	}
	
	/**
	 * test adding a vitual directory action.
	 */
	 public void testAddVirtualDirectory(){
		// Uses its own decorator from MockVirtualTreeBuilder rather than the one from setUp. The
		// listener expects only CreateChangeNotification objects.
		VirtualDirectoryDecorator decorator = createDefaultVirtualDirectoryDecorator(sessionId);
		ChangeNotificationListener listener = new ChangeNotificationListener();
		listener.expectedNotificationType = ChangeNotificationListener.EXPECTED_TYPE_CREATE;
		decorator.addFileActionListener(listener);
		
		// add '/v1'
		FileIdentifier parent = new FileIdentifier(sessionId, String.valueOf('/'));
		FileIdentifier root = new FileIdentifier(sessionId, "/v1");
		try {			
			// The expectation map is empty at this point, so any notification delivered for adding
			// /v1 would fail in the listener.
			decorator.addVirtualDirectory(parent, root, null);
		} catch (PririTiaException e) {
			e.printStackTrace();
			fail("Fail unexpected exception when add virtual direcory:" + e);
		}			
		
		// 1. register change notification on '/v1', act id->A
		// send AddChangeNotificationRequest
        AddChangeNotificationRequest request = new AddChangeNotificationRequest(root);
        List toSendList = new ArrayList();
        toSendList.add(request);
        // sendFileActions is used here instead of the synch manager. The registration (action A)
        // is picked up asynchronously, hence the sleep that follows.
        decorator.sendFileActions(toSendList);
        
        try {
        	// wait so that the above request is handled.
        	Thread.currentThread().sleep(WAIT_PERIOD_FOR_SEND_ACTION);
		} catch (InterruptedException e) {
			e.printStackTrace();
			fail("Fail when waiting send adding change notification request: " + e);
		}
        
		// add '/v1/v11'
        FileIdentifier child = new FileIdentifier(sessionId, "/v1/v11");
        // Adding /v1/v11 under the watched /v1 should produce exactly one create notification,
        // with action id A and file /v1/v11.
        listener.addExpectedFile(request.getActionID(), child);
		try {
			decorator.addVirtualDirectory(root, child, null);
		} catch (PririTiaException e) {
			e.printStackTrace();
			fail("Fail unexpected exception:" + e);
		}
		
		// 2. add '/v1/v12', expect file->'/v1/v12', act id->A
		// add '/v1/v12'			
		child = new FileIdentifier(sessionId, "/v1/v12");
		// Clearing first keeps the /v1/v11 entry from staying in the map, which would raise the
		// expected count to 2.
		listener.clearExpectedNotificationInfoMap();
        listener.addExpectedFile(request.getActionID(), child);
		try {
			decorator.addVirtualDirectory(root, child, null);
		} catch (PririTiaException e) {
			e.printStackTrace();
			fail("Fail unexpected exception when add virtual direcory:" + e);
		}
		
		// With the map empty again, nothing is expected while the second registration (action B)
		// is handled.
		listener.clearExpectedNotificationInfoMap();

		// 3. register a second change notification on '/v1', act id->B
	    AddChangeNotificationRequest request1 = new AddChangeNotificationRequest(root);
	    toSendList = new ArrayList();
	    toSendList.add(request1);
	    decorator.sendFileActions(toSendList);
		
        try {
        	// wait so that the above request is handled.
        	Thread.currentThread().sleep(WAIT_PERIOD_FOR_SEND_ACTION);
		} catch (InterruptedException e) {
			e.printStackTrace();
			fail("Fail when waiting send adding change notification request: " + e);
		}
        
		// add '/v1/v13'
        child = new FileIdentifier(sessionId, "/v1/v13");
        // Both registrations on /v1 are still active, so adding /v1/v13 expects two notifications:
        // one with id A and one with id B, each carrying /v1/v13.
        listener.addExpectedFile(request.getActionID(), child);
        listener.addExpectedFile(request1.getActionID(), child);
        System.out.println("detector.shouldTrigger(): " + listener.shouldTrigger());
		try {
			decorator.addVirtualDirectory(root, child, null);
		} catch (PririTiaException e) {
			e.printStackTrace();
			fail("Fail unexpected exception when add virtual direcory:" + e);
		}
	}
	 
	 /**
	 * test removing a vitual directory action
	 */
	 public void testRemoveVirtualDirectory(){
		// Records kept for this session in the ChangeNotificationRequestManager singleton are
		// removed first, so earlier registrations cannot add unexpected notifications.
		VirtualDirectoryDecorator decorator = createDefaultVirtualDirectoryDecorator(sessionId);
		ChangeNotificationRequestManager.getInstance().removeChangeNotificationRecord(sessionId);
		ChangeNotificationListener listener = new ChangeNotificationListener();
		listener.expectedNotificationType = ChangeNotificationListener.EXPECTED_TYPE_DELETE;
		decorator.addFileActionListener(listener);
		
		
		FileIdentifier parent = new FileIdentifier(sessionId, String.valueOf('/'));
		FileIdentifier root = new FileIdentifier(sessionId, "/v1");
		FileIdentifier child = new FileIdentifier(sessionId, "/v1/v11");
		FileIdentifier child1 = new FileIdentifier(sessionId, "/v1/v12");
		FileIdentifier child2 = new FileIdentifier(sessionId, "/v1/v13");
		
		try {
			// /v1 is built with three children. /v1/v13 is then removed before any registration
			// exists, while the map is still empty.
			decorator.addVirtualDirectory(parent, root, null);
			decorator.addVirtualDirectory(root, child, null);			
			decorator.addVirtualDirectory(root, child1, null);
			decorator.addVirtualDirectory(root, child2, null);
		} catch (PririTiaException e) {
			e.printStackTrace();
			fail("Fail unexpected exception when add virtual direcory:" + e);
		}

		try {				
			decorator.removeVirtualDirectory(child2);
		} catch (PririTiaException e) {
			e.printStackTrace();
			fail("Fail unexpected exception when remove virtual direcory:" + e);
		}
		
		// send AddChangeNotificationRequest for root folder
        AddChangeNotificationRequest request = new AddChangeNotificationRequest(root);
        List toSendList = new ArrayList();
        toSendList.add(request);
        decorator.sendFileActions(toSendList);
        
        try {
        	// wait so that the above request is handled.
        	Thread.currentThread().sleep(WAIT_PERIOD_FOR_SEND_ACTION);
		} catch (InterruptedException e) {
			e.printStackTrace();
			fail("Fail when waiting send removing change notification request: " + e);
		}
		
		// After registration A on /v1, removing /v1/v12 should produce one
		// DeleteChangeNotification with id A.
		listener.addExpectedFile(request.getActionID(), child1);
		try {				
			decorator.removeVirtualDirectory(child1);
		} catch (PririTiaException e) {
			e.printStackTrace();
			fail("Fail unexpected exception when remove virtual direcory:" + e);
		}

		listener.clearExpectedNotificationInfoMap();
		// send AddChangeNotificationRequest for root folder
        AddChangeNotificationRequest request1 = new AddChangeNotificationRequest(root);
        toSendList = new ArrayList();
        toSendList.add(request1);
        decorator.sendFileActions(toSendList);
        
        try {
        	// wait so that the above request is handled.
        	Thread.currentThread().sleep(WAIT_PERIOD_FOR_SEND_ACTION);
		} catch (InterruptedException e) {
			e.printStackTrace();
			fail("Fail when waiting send removing change notification request: " + e);
		}
		
		// After registration B, removing /v1/v11 should notify both A and B, showing that A is
		// still active after it has fired once.
		listener.addExpectedFile(request.getActionID(), child);
        listener.addExpectedFile(request1.getActionID(), child);
		try {
			
			decorator.removeVirtualDirectory(child);
		} catch (PririTiaException e) {
			e.printStackTrace();
			fail("Fail unexpected exception when remove virtual direcory:" + e);
		}
	}	 
	 
	 /**
	 * test removing all virtual directories of a session
	 */
	public void testRemoveVirtualDirectories() {
		// Same reset and tree as the previous test. The listener first expects create
		// notifications and is switched to delete before the removal.
		VirtualDirectoryDecorator decorator = createDefaultVirtualDirectoryDecorator(sessionId);
		// clear change notification records left over for this session
		ChangeNotificationRequestManager.getInstance().removeChangeNotificationRecord(sessionId);
		ChangeNotificationListener listener = new ChangeNotificationListener();
		listener.expectedNotificationType = ChangeNotificationListener.EXPECTED_TYPE_CREATE;
		decorator.addFileActionListener(listener);

		FileIdentifier parent = new FileIdentifier(sessionId, String.valueOf('/'));
		FileIdentifier root = new FileIdentifier(sessionId, "/v1");
		FileIdentifier child = new FileIdentifier(sessionId, "/v1/v11");
		FileIdentifier child1 = new FileIdentifier(sessionId, "/v1/v12");
		FileIdentifier child2 = new FileIdentifier(sessionId, "/v1/v13");

		try {
			decorator.addVirtualDirectory(parent, root, null);
			decorator.addVirtualDirectory(root, child, null);
			decorator.addVirtualDirectory(root, child1, null);
			decorator.addVirtualDirectory(root, child2, null);
		} catch (PririTiaException e) {
			e.printStackTrace();
			fail("Fail unexpected exception when add virtual direcory:" + e);
		}

		// A watches "/" and B watches "/v1". Both are sent in one batch before the sleep.
		AddChangeNotificationRequest request = new AddChangeNotificationRequest(
				parent);
		AddChangeNotificationRequest request1 = new AddChangeNotificationRequest(
				root);
		List toSendList = new ArrayList();
		toSendList.add(request);
		toSendList.add(request1);
		decorator.sendFileActions(toSendList);

		try {
			// wait so that the above requests are handled.
			Thread.currentThread().sleep(WAIT_PERIOD_FOR_SEND_ACTION);
		} catch (InterruptedException e) {
			e.printStackTrace();
			fail("Fail when waiting send removing change notification request: "
					+ e);
		}

		// The expectations encode that each watch sees only its direct children. A gets /v1, and B
		// gets v11, v12 and v13, so the count check in the listener expects 1 + 3 = 4
		// notifications.
		listener.expectedNotificationType = ChangeNotificationListener.EXPECTED_TYPE_DELETE;
		listener.addExpectedFile(request.getActionID(), root);
		int act1 = request1.getActionID();
		listener.addExpectedFile(act1, child);
		listener.addExpectedFile(act1, child1);
		listener.addExpectedFile(act1, child2);
		try {
			// Removes every virtual directory of the session. The whole tree under /v1 should be
			// reported within a single delivered batch.
			decorator.removeVirtualDirectories(sessionId);
		} catch (PririTiaException e) {
			e.printStackTrace();
			fail("Fail unexpected exception when remove virtual direcories:" + e);
		}
	}
	 
	 /**
	  * Builds a decorator whose tree comes from MockVirtualTreeBuilder for the given session,
	  * separate from the one setUp wires to the synch manager.
	  */
	 private static VirtualDirectoryDecorator createDefaultVirtualDirectoryDecorator(SessionIdentifier session){
		MockVirtualTreeBuilder creator = new MockVirtualTreeBuilder(session);
		return creator.createDefaultVirtualDirectoryDecorator();

	}
	 
	 /**
	  * Holds the expected notifications as lists of FileIdentifier keyed by action id, plus an
	  * expected notification class. Each delivered batch is checked against them: the map must be
	  * non-empty, the total count must match, every element must be of the right class, and each
	  * id must carry exactly its expected files.
	  */
	 private class ChangeNotificationListener implements FileActionListener {
		/**
		 * Only 1 and 2 trigger a type check. The field starts at 0, and with 0
		 * assertTypeOfChangeNotification checks nothing.
		 */
		private static final int EXPECTED_TYPE_CREATE = 1;
		private static final int EXPECTED_TYPE_DELETE = 2;
		private int expectedNotificationType;
		/**
		 * Keys are Integer action ids, and values are lists of FileIdentifier in the order they
		 * were added.
		 */
		private Map expectedNotificationInfoMap = new HashMap();

		public void receiveFileActions(List priritiaFileActionList) {
			// An empty map means no delivery is expected, so any call to this method fails.
			if(!shouldTrigger()){
				Assert.fail("This listener method[receiveFileActions] should not be triggered.");
			}
			// The expected count is summed across all ids, so every notification in the batch must
			// be accounted for by some expected file.
			Assert.assertEquals("The count of receiving change notificatons is unexpected",
				getNotificationCount(), priritiaFileActionList.size());

			assertTypeOfChangeNotification(priritiaFileActionList);

			// Only ids in the map are checked one by one. Notifications with other ids are caught
			// by the total count check above.
			Iterator iter = expectedNotificationInfoMap.entrySet().iterator();
			List filesInChangeNotification;
			Map.Entry entry = null;
			while (iter.hasNext()) {
				entry = (Map.Entry) iter.next();
				filesInChangeNotification = findFilesAssociatedActionId(
						priritiaFileActionList, (Integer) entry.getKey());
				assertForSingleId((Integer) entry.getKey(), (List) entry
						.getValue(), filesInChangeNotification);
			}
		}

		private boolean shouldTrigger() {
			return (expectedNotificationInfoMap.size() > 0);
		}

		private void assertTypeOfChangeNotification(List changeNotificaitoList) {
			int size = changeNotificaitoList.size();
			Object changeNotification = null;
			String typeName = null;
			for (int i = 0; i < size; i++) {
				changeNotification = changeNotificaitoList.get(i);
				typeName = changeNotification.getClass().getName();

				if (expectedNotificationType == EXPECTED_TYPE_CREATE) {
					Assert.assertTrue("Expected change notification type "
							+ "[CreateChangeNotification], but it's ["
							+ typeName +"].",
							(changeNotification instanceof CreateChangeNotification));
				} else if (expectedNotificationType == EXPECTED_TYPE_DELETE) {
					Assert.assertTrue("Expected change notification type "
							+ "[DeleteChangeNotification], but it's ["
							+ typeName +"].",
							(changeNotification instanceof DeleteChangeNotification));
				}
			}
		}

		/**
		 * Sizes are compared first, then each expected file must appear in the list, which relies
		 * on FileIdentifier.equals. Order does not matter.
		 */
		private void assertForSingleId(Integer id, List expectedFiles, List filesInChangeNotification) {
			Assert
					.assertEquals(
							"The files count in change notification is not equals expected for action id:"
									+ id, expectedFiles.size(),
							filesInChangeNotification.size());
			
			int size = expectedFiles.size();
			FileIdentifier file = null;
			for(int i =0; i < size; i++){
				file = (FileIdentifier)expectedFiles.get(i);
				Assert.assertTrue("The expected file is not contained in change nofification: " 
						+ file.toString(), filesInChangeNotification.contains(file));
			}
		}

		/*
		 * return: [FileIdentifier, FileIdentifier...]
		 */
		private List findFilesAssociatedActionId(List changeNotificationList,
				Integer id) {
			// Every element of the batch is cast to PririTiaChangeNotification, so a batch holding
			// any other action type throws ClassCastException here.
			List result = new ArrayList();
			int idInt = id.intValue();
			int size = changeNotificationList.size();
			PririTiaChangeNotification changeNotification = null;
			for (int i = 0; i < size; i++) {
				changeNotification = (PririTiaChangeNotification) changeNotificationList
						.get(i);
				// A notification is matched by comparing its getActionID with the id of the
				// AddChangeNotificationRequest that registered the watch.
				if (changeNotification.getActionID() == idInt) {
					result.add(changeNotification.getFile());
				}
			}
			return result;
		}

		/**
		 * Adds up the sizes of all lists. For example, the A→[/v1/v13] and B→[/v1/v13]
		 * expectations give 2.
		 */
		private int getNotificationCount() {
			if (expectedNotificationInfoMap.size() == 0) {
				return 0;
			}
			Iterator iter = expectedNotificationInfoMap.values().iterator();
			int count = 0;
			while (iter.hasNext()) {
				List fileList = (List) iter.next();
				count += fileList.size();
			}
			return count;
		}

		/**
		 * The list for an id is created the first time that id is used. Adding the same file twice
		 * under one id expects it twice.
		 */
		private void addExpectedFile(int id, FileIdentifier file) {
			Integer idInteger = new Integer(id);
			List fileList = (List) expectedNotificationInfoMap.get(idInteger);
			if (fileList == null) {
				fileList = new ArrayList();
				expectedNotificationInfoMap.put(idInteger, fileList);
			}
			fileList.add(file);
		}
		
		/**
		 * Empties all expectations, which makes shouldTrigger false until the next
		 * addExpectedFile.
		 */
		private void clearExpectedNotificationInfoMap(){
			expectedNotificationInfoMap.clear();
		}
	}

}
