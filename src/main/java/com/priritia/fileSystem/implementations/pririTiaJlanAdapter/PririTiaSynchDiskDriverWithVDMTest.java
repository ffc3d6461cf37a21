/*
 * Tests the synchronous disk driver through a virtual directory mapping. setUp builds a small
 * directory tree under the working directory and registers that tree under three volume keys. It
 * then installs a static session identifier and file-system supplier, and builds the driver over a
 * FileActionSender and a mock driver manager. Each test method passes paths prefixed with the
 * virtual directory to one driver operation, then checks the return value, the expected exception
 * or the real file on disk. tearDown removes the whole test tree, and JUnit runs setUp and
 * tearDown around every test method, so each method starts from the layout initPath creates.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.fileSystem.FileSystemFactory;
import com.priritia.util.exception.PririTiaException;
import com.drabedor.server.SrvSession;
import com.drabedor.server.filesys.FileExistsException;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.TreeConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * Drives PririTiaSynchDiskDriver with paths under the virtual volume "/v11/v21" and checks the
 * results on local files under pathName. Each case expects "/v11/v21" + p to reach pathName + p.
 */
public class PririTiaSynchDiskDriverWithVDMTest extends TestCase {
	/**
	 * This string has 40 ASCII characters, ten each of a, A, w and W. setUp turns it into
	 * testdata, which the write test appends to a file and the truncate test doubles to a target
	 * size of 80.
	 */
	private String testStr = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW";
	/**
	 * Filled in setUp from testStr. Tests read only its contents and length.
	 */
	private byte[] testdata;

	/**
	 * A public, non-final static, so any code in the JVM can reassign it. Default_VirtualDirectory
	 * below is built from it when the test instance is created and evaluates to "/Default".
	 */
	public static String BIAS_SEP = "" + '/';
	String Default_NAME = "Default";
	String Default_VirtualDirectory = BIAS_SEP + Default_NAME;
	/**
	 * virtualDir1 and volumeName hold the same "/v11/v21" value, and the tests use them
	 * interchangeably as the driver-side prefix. A name without a leading slash joins directly
	 * onto it: "aabbccdd" becomes "/v11/v21aabbccdd".
	 */
	private String virtualDir1 = "/v11/v21";
	private String volumeName = virtualDir1;
	
	
	/**
	 * This is the local root that the mappings point to. For example, if user.dir is "/work", it
	 * is "/work/java/unittestdata/test/mionetjavafileadapter". tearDown deletes its parent,
	 * "/work/java/unittestdata/test".
	 */
	private String pathName = System.getProperty("user.dir") + '/'
			+ "java/unittestdata/test/mionetjavafileadapter";
	/**
	 * Every relative name starts with "/" so that pathName + name and volumeName + name form full
	 * paths. Where code adds another "/", java.io.File collapses the doubled separator, but the
	 * driver receives the doubled form.
	 */
	private String fileName = "/testdata.txt";
	private String nullDirName = "/nulldir";
	private String dirName = "/dir";
	private String childDirName = "/childdir";
	private String zeroFileName = "/sizeequals0.txt";
	/**
	 * initPath creates this file with createNewFile, so each test starts with it at length 0.
	 * testReadFile writes 10 bytes into it; testWriteFile appends at its current length.
	 */
	private String largeFileName = "/sizelarge10.txt";
	
	/**
	 * These four fixtures are rebuilt in every setUp. tree wraps a shared device, and that device
	 * wraps ctx.
	 */
	private SrvSession sess;
	private TreeConnection tree;
	private MockDeviceContext ctx;
	/**
	 * This stays null if the constructor in setUp throws PririTiaException. The first driver call
	 * in any test then throws NullPointerException.
	 */
	private PririTiaSynchDiskDriver driver;

	/**
	 * JUnit 3 needs this constructor to run a single named test method.
	 */
	public PririTiaSynchDiskDriverWithVDMTest(String name) {
		super(name);
	}

	/**
	 * The local files must exist before the mappings and the driver are set up, because every test
	 * checks results against these real files.
	 */
	protected void setUp() throws Exception {
		this.initPath();
		this.testdata = this.testStr.getBytes();

		
		this.sess = new MockSrvSession();
		this.ctx = new MockDeviceContext();
		MockSharedDevice d = new MockSharedDevice(this.ctx);
		this.tree = new MockTreeConnection(d);
		
		// The registry is reached through getInstance, so these mappings are shared state across
		// tests. All three keys map to the same pathName, and setUp adds them again before every
		// test method.
		com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().addMapping("D1111", this.pathName);
        com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().addMapping("D2222", this.pathName);
        com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().addMapping("D3333", this.pathName);
        
        // The session is stored statically on the driver class before the driver instance is
        // constructed. Every driver call below then runs under this session.
        SessionIdentifier sessionId = new SessionIdentifier("testSessionName", "testUserName");
		PririTiaSynchDiskDriver.setStaticSession(sessionId);

		// The same supplier instance is installed statically, wrapped by the FileActionSender and
		// handed to the mock manager, so all three paths reach one file system.
		com.priritia.fileSystem.FileSystemInterface supplier = FileSystemFactory.getFileSystemInstance(1);
		PririTiaSynchDiskDriver.setStaticSupplier(supplier);
		
        try {
			this.driver = new PririTiaSynchDiskDriver(new FileActionSender(supplier),
					new MockDiskDriverManager(null, supplier, sessionId));
		} catch (PririTiaException e) {
			// A construction failure is only printed, so setUp still succeeds and the failure
			// shows up later as a NullPointerException in the test.
			e.printStackTrace();
		}
	}

	protected void tearDown() throws Exception {
		super.tearDown();

		// This is the parent of pathName, so deleting it also removes every file and directory a
		// test created, including leftovers from assertions that failed before their own cleanup.
		String mainPath = System.getProperty("user.dir") + '/'
				+ "java/unittestdata/test" ;
		File file = new File(mainPath);
		this.delInitPath(file);
	}

	/**
	 * The order matters: mkdirs creates the root together with any missing parents, but the later
	 * mkdir calls only create one level. So dir must exist before childdir. Existing entries are
	 * left as they are. Any exception is printed and swallowed, so a partial tree lets the test
	 * continue.
	 */
	public void initPath() {
		File tmpDir = null;
		File tmpFile = null;
		try {
			
			tmpDir = new File(this.pathName);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			tmpDir = new File(this.pathName + this.dirName);
			if (!tmpDir.exists()) {
				tmpDir.mkdir();
			}
			tmpDir = new File(this.pathName + this.dirName + this.childDirName);
			if (!tmpDir.exists()) {
				tmpDir.mkdir();
			}
			tmpDir = new File(this.pathName + this.nullDirName);
			if (!tmpDir.exists()) {
				tmpDir.mkdir();
			}
			// The extra "/" yields "...mionetjavafileadapter//testdata.txt", which File normalises
			// to a single separator.
			tmpFile = new File(this.pathName + "/" + this.fileName);
			if (!tmpFile.exists()) {
				tmpFile.createNewFile();
			}
			tmpFile = new File(this.pathName + this.dirName + "/"
					+ this.zeroFileName);
			if (!tmpFile.exists()) {
				tmpFile.createNewFile();
			}
			tmpFile = new File(this.pathName + this.dirName + "/"
					+ this.largeFileName);
			if (!tmpFile.exists()) {
				tmpFile.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes depth-first and returns whether everything went. A missing file counts as success.
	 * Children go first because File.delete does not remove a non-empty directory, and the first
	 * child that cannot be deleted stops the walk with false.
	 */
	public boolean delInitPath(File file) {
		if (!file.exists()) {
			// 文件未找到
			return true;
		} else {
			// 当前正在处理对象是一个目录
			if (file.isDirectory()) {
				File[] toDeletedFiles = file.listFiles();
				for (int i = 0; i < toDeletedFiles.length; i++) {
					// The method stops at the first child that fails and leaves its siblings and
					// the parent in place.
					if (!this.delInitPath(toDeletedFiles[i])) {
						return false;
					}
				}
			}
			return file.delete();
		}
	}

	/**
	 * This opens the empty large file through the volume path, closes it, and checks that the
	 * returned handle reports itself closed.
	 */
	public void testCloseFile() {

		NetworkFile netFile = null;
		FileOpenParams params = null;
		String path = null;

		path = this.volumeName + this.dirName + this.largeFileName;
		params = new FileOpenParams(path,0,2,0);
		try {
			netFile = this.driver.openFile(this.sess, this.tree, params);
			assertNotNull(netFile);
			// ////////////////////////////////////////////////////////////////////////////////
			// Test param is null
			try {
				// Passing a null file to closeFile must return normally. An IOException here fails
				// the test.
				this.driver.closeFile(this.sess, this.tree, null);
			} catch (IOException e) {
				// 에러 발생
				this.fail("Parameter is null,close file fail");
			}
			this.driver.closeFile(this.sess, this.tree, netFile);
			assertTrue(netFile.isClosed());
		} catch (IOException e) {
			// 에러 발생
			e.printStackTrace();
			this.fail("Failed,Close this file");
		}
	}

	/**
	 * There are three cases: a nested new directory where any outcome passes, null params that
	 * must throw IOException, and a normal create that must produce a real directory under
	 * pathName.
	 */
	public void testCreateDirectory() {

		FileOpenParams params = null;
		String path = null;
		try {
			// path is still null here, so the concatenation yields "/v11/v21/null", and that path
			// is checked directly on the local file system.
			File currentFile = new File(this.volumeName+ '/' + path);
			if (currentFile.exists()) {
				this.fail("Fail already exists");
			} else {
				// ////////////////////////////////////////////////////////////////////////////////
				// ////////////////////////////////////////////////////////////////////////////////
				// Test param is no path directory name
				try {
					// Any exception is caught and accepted, and a normal return also passes. This
					// case only shows that the call does not escape the test.
					path = this.volumeName+ this.dirName + this.childDirName  + '/' + "test";
					params = new FileOpenParams(path,0,2,0);
					this.driver.createDirectory(this.sess, this.tree, params);
					
				} catch (Exception e) {
					// Excepted
					assertTrue(true);
				}

				// ////////////////////////////////////////////////////////////////////////////////
				// Test param is null
				try {
					this.driver.createDirectory(this.sess, this.tree, null);
					this.fail("create directory fail");
				} catch (IOException e) {
					// Excepted
				}

				// ////////////////////////////////////////////////////////////////////////////////
				// ////////////////////////////////////////////////////////////////////////////////
				// Test param is normal params
				try {
					// Example: the driver receives "/v11/v21/dir/tempDirectory", and the test
					// looks for pathName + "//dir/tempDirectory" on disk. A leftover copy is
					// removed first so that exists() proves the driver created it.
					path = this.dirName + "/" + "tempDirectory";
					File oldDirectory = new File(this.pathName + '/'+ path);
					if(oldDirectory.exists())
					{
						oldDirectory.delete();
					}
					
					params = new FileOpenParams(this.volumeName + path,0,2,0);
					this.driver.createDirectory(this.sess, this.tree, params);
					File newDirectory = new File(this.pathName + '/'+ path);
					assertTrue(newDirectory.exists());
					// Delete dir
					newDirectory.delete();
					
				} catch (IOException e) {
					// Failed
					// Failed
					this.fail("Failed,create normal directory fail");
				}
			}
		} catch (Exception e) {
			this.fail("Failed,create this directory fail");
		}
	}

	/**
	 * The first block calls createFile on the existing zero-length file after checking that
	 * fileExists reports 1. The second block creates a new file in nulldir and checks it on disk.
	 */
	public void testCreateFile() 
	{

		FileOpenParams params = null;
		String path = null;
		File tmpFile = null;
		NetworkFile netFile = null;
		try 
		{
			// ////////////////////////////////////////////////////////////////////////////////
			// Test param is normal params
			path = this.volumeName + this.dirName + this.zeroFileName;
			params = new FileOpenParams(path,0,2,0);
			
			// The test expects fileExists to return 1 for a regular file, as testFileExists also
			// asserts.
			assertTrue(this.driver.fileExists(this.sess, this.tree, path) == 1);
			
			netFile = this.driver.createFile(this.sess, this.tree, params);
		} 
		catch (IOException e) {
			// Any IOException from createFile fails the test. netFile then stays null, and the
			// finally passes null to closeFile, which testCloseFile expects to return normally.
			this.fail("testCreateFile: file is not exist");
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// ////////////////////////////////////////////////////////////////////////////////
			// Test param is valid filename
			path = this.nullDirName + '/' + "tcffile.txt";
			params = new FileOpenParams(this.volumeName + path,0,2,0);
			// A FileExistsException is tolerated. Any other IOException fails the test, and a
			// normal return must leave the real file under pathName.
			netFile = this.driver.createFile(this.sess, this.tree, params);

			tmpFile = new File(this.pathName + path);
			assertTrue("testCreateFile: file not exist", tmpFile.exists());
		} catch (FileExistsException e) {
			// Excepted
		} catch (IOException e) {
			// Failed
			this.fail("testCreateFile: file not exist");
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
				// The created file is removed here. tearDown would also remove it with the rest of
				// the tree.
				if (tmpFile != null && tmpFile.exists())
				{
					tmpFile.delete();
				}					
			} 
			catch (Exception e) 
			{
				this.fail("testCreateFile: file not exist");
			}
		}

		
	}

	/**
	 * Four cases: a real directory created on disk then removed through the driver, an empty name,
	 * a null name and a missing name. Only an exception other than FileNotFoundException in the
	 * first case fails the test.
	 */
	public void testDeleteDirectory() {
		File tmpDir = null;
		String name = null;

		// ////////////////////////////////////////////////////////////////////////////////
		try {
			// Test normal name
			name = "/nulldir/newdir";
			tmpDir = new File(this.pathName + name);
			// The directory is created directly on disk so that the driver is asked to delete
			// something that exists.
			tmpDir.mkdir();
			this.driver.deleteDirectory(this.sess, this.tree,
					this.volumeName + name);
			// Test directory is not exist
		} catch (FileNotFoundException e) {
			
		} catch (Exception e) {
			e.printStackTrace();
			this.fail("An Exception here");
		}

		// ////////////////////////////////////////////////////////////////////////////////
		try {
			// Test name=""
			name = "";
			// With an empty name the driver receives "/v11/v21" itself. The test passes whether or
			// not it throws IOException.
			this.driver.deleteDirectory(this.sess, this.tree,
					this.volumeName + name);
		} catch (IOException e) {
			// Excepted
		}

		// ////////////////////////////////////////////////////////////////////////////////
		try {
			// Test name="null"
			name = null;
			// String concatenation turns null into "null", so the driver receives "/v11/v21null",
			// not a null path.
			this.driver.deleteDirectory(this.sess, this.tree,
					this.volumeName + name);
		} catch (IOException e) {
			// Excepted
		}

		// ////////////////////////////////////////////////////////////////////////////////
		try {
			// Test name is not exist
			name = "aabbccdd";
			// No separator is added, so the driver receives "/v11/v21aabbccdd".
			this.driver.deleteDirectory(this.sess, this.tree,
					this.volumeName + name);
		} catch (IOException e) {
			// Excepted
		}
	}

	/**
	 * This mirrors testDeleteDirectory for files. A real file is created in nulldir and deleted
	 * through the driver, then empty, null and missing names are tried. Only the first case can
	 * fail the test.
	 */
	public void testDeleteFile() {

		File tmpFile = null;
		String name = null;

		// ////////////////////////////////////////////////////////////////////////////////
		try {
			// Test normal name
			name = "/nulldir" + "/" + "newfile.txt";
			tmpFile = new File(this.pathName + name);
			// The file is created on disk first so that the first case is a delete of an existing
			// file.
			tmpFile.createNewFile();
			this.driver.deleteFile(this.sess, this.tree, this.volumeName
					+ name);

		} catch (FileNotFoundException e) {
			// Excepted
		} catch (Exception e) {
			e.printStackTrace();
			// Error
			this.fail("An Exception here");
		}

		// //////////////////////////////////////////////////////////////////////////
		try {
			// Test name=""
			name = "";
			// The driver receives "/v11/v21". Both a return and an IOException pass.
			this.driver.deleteFile(this.sess, this.tree, this.volumeName
					+ name);
		} 
		catch (IOException e) 
		{
			
			// Excepted
		}

		// ///////////////////////////////////////////////////////////////////////////////////
		try {
			// Test name="null"
			name = null;
			this.driver.deleteFile(this.sess, this.tree, this.volumeName
					+ name);
		} 
		catch (IOException e) 
		{
			
			// Excepted
		}

		// ///////////////////////////////////////////////////////////////////////////////////
		try {
			// Test name is not exist
			name = "aabbccdd";
			this.driver.deleteFile(this.sess, this.tree, this.volumeName
					+ name);
		} 
		catch (IOException e) 
		{
			
			// Excepted
		}
	}

	/**
	 * The expected codes are 2 for a directory, 1 for a regular file and 0 for a missing path. The
	 * local fileName shadows the field of the same name.
	 */
	public void testFileExists() {

		String fileName = "/dir";
		assertTrue(this.driver.fileExists(this.sess, this.tree, this.virtualDir1 + fileName) == 2);
		fileName = "/testdata.txt";
		assertTrue(this.driver.fileExists(this.sess, this.tree, this.virtualDir1 + fileName) == 1);
		fileName = "/dir/sizeequals0.txt";
		assertTrue(this.driver.fileExists(this.sess, this.tree, this.virtualDir1 + fileName) == 1);
		// Test param is null
		fileName = null;
		// null concatenates to "null", so the driver checks "/v11/v21null", which does not exist
		// and must give 0.
		assertTrue(this.driver.fileExists(this.sess, this.tree, this.virtualDir1 + fileName) == 0);
		// Test param is ""
		try {
			fileName = "";
			// An empty suffix leaves the volume root "/v11/v21", which must be reported as a
			// directory (2).
			assertTrue(this.driver.fileExists(this.sess, this.tree, this.virtualDir1 + fileName) == 2);
		} catch (Exception e) {
			this.fail("An exception here.");
		}
		// Test param is not exist
		fileName = "/aaa.bbb";
		assertTrue(this.driver.fileExists(this.sess, this.tree, this.virtualDir1 + fileName) == 0);
	}

	/**
	 * getFileInformation must return null, without throwing, for a null or missing path. For
	 * existing entries it must report the directory flag correctly, and for files a size equal to
	 * the local length.
	 */
	public void testGetFileInformation() {

		FileInfo info = null;
		File tmpFile = null;
		String tmpFileName = null;

		// ////////////////////////////////////////////////////////////////////////////////
		// Test type: null
		try {
			// A null path must return null info. An IOException counts as a failure here.
			info = this.driver.getFileInformation(this.sess, this.tree, null);
			assertNull("testGetFileInfomation: test null", info);
		} catch (IOException e) {
			this.fail("testGetFileInfomation: test null, unexcepted exception thrown");
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test type: file
		try {
			// File exist, not includ path
			info = this.driver.getFileInformation(this.sess, this.tree,
					this.virtualDir1 + this.fileName);
			assertNotNull(
					"testGetFileInfomation: test file, exist, name not includ path",
					info);
			assertFalse(
					"testGetFileInfomation: test file, exist, name not includ path",
					info.isDirectory());
			tmpFile = new File(this.pathName + this.fileName);
			// Both sizes are 0 after initPath, so this checks that the driver's size matches the
			// disk and not a cached value.
			assertTrue("", tmpFile.length() == info.getSize());
		} catch (IOException e) {
			this
					.fail("testGetFileInfomation: test file, exist, name not includ path, unexcepted exception thrown");
		}
		try {
			// File exist, includ path
			tmpFileName = this.dirName + '/' + this.largeFileName;
			info = this.driver.getFileInformation(this.sess, this.tree,
					this.volumeName + tmpFileName);
			assertNotNull(
					"testGetFileInfomation: test file, exist, name includ path",
					info);
			assertFalse(
					"testGetFileInfomation: test file, exist, name includ path",
					info.isDirectory());
			tmpFile = new File(this.pathName + tmpFileName);
			assertTrue("", tmpFile.length() == info.getSize());
		} catch (IOException e) {
			this
					.fail("testGetFileInfomation: test file, exist, name includ path, unexcepted exception thrown");
		}
		try {
			// File not exist
			info = this.driver.getFileInformation(this.sess, this.tree,
					this.volumeName + this.nullDirName + '/' + "tgfifile.txt");
			// A missing file gives null info, not FileNotFoundException.
			assertNull("testGetFileInfomation: test file, not exist", info);
		} catch (IOException e) {
			this
					.fail("testGetFileInfomation: test file, not exist, unexcepted exception thrown");
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test type: directory
		try {
			// Directory exist, not includ path
			info = this.driver.getFileInformation(this.sess, this.tree,
					this.volumeName + this.nullDirName);
			assertNotNull(
					"testGetFileInfomation: test directory, exist, name not includ path",
					info);
			assertTrue(
					"testGetFileInfomation: test directory, exist, name not includ path",
					info.isDirectory());
		} catch (IOException e) {
			this
					.fail("testGetFileInfomation: test directory, exist, name not includ path, unexcepted exception thrown");
		}
		try {
			// Directory exist, includ path
			tmpFileName = this.dirName + this.childDirName;
			info = this.driver.getFileInformation(this.sess, this.tree,
					this.volumeName + tmpFileName);
			assertNotNull(
					"testGetFileInfomation: test directory, exist, name includ path",
					info);
			assertTrue(
					"testGetFileInfomation: test directory, exist, name includ path",
					info.isDirectory());
		} catch (IOException e) {
			this
					.fail("testGetFileInfomation: test directory, exist, name includ path, unexcepted exception thrown");
		}
		try {
			// Directory not exist
			info = this.driver.getFileInformation(this.sess, this.tree,
					this.volumeName + this.nullDirName + '/' + "tgfidir");
			// A missing directory is also reported as null info.
			assertNull("testGetFileInfomation: test directory, not exist", info);
		} catch (IOException e) {
			this
					.fail("testGetFileInfomation: test directory, not exist, unexcepted exception thrown");
		}
	}

	/**
	 * Covers an existing file, a missing file, an existing directory, a missing directory and null
	 * params. Each block closes netFile in its finally.
	 */
	public void testOpenFile() {

		NetworkFile netFile = null;
		FileOpenParams params = null;
		String path = null;
		File tmpFile = null;

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file: exist ; FILE_READWRITE
		path = this.volumeName + this.dirName + this.largeFileName;
		params = new FileOpenParams(path,0,3,0);
		
		try {
			netFile = this.driver.openFile(this.sess, this.tree, params);
			assertNotNull("testOpenFile: file, exist", netFile);
			// path already includes the volume prefix here, so this File points below pathName +
			// "/v11/v21", and the test does not use it afterwards.
			tmpFile = new File(this.pathName + path);
			
		} catch (IOException e) {
			e.printStackTrace();
			this
					.fail("testOpenFile: file, exist, unexcepted exception thrown");
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//////////////////////////////////////////////////////////////////////////////////
		// Test file: not exist ; FILE_READWRITE
		path = this.nullDirName + '/' + "tofile.txt";
		params = new FileOpenParams(this.volumeName + path,0,2,0);
		try {
			// When openFile throws, netFile keeps the handle from the previous block, so the
			// finally calls closeFile on that earlier handle again.
			netFile = this.driver.openFile(this.sess, this.tree, params);
			// - This will not be returned.
			this.fail("testOpenFile: file, not exist, no exception thrown");
		} catch (IOException e) {
			// - Excepted
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		///////////////////////////////////////////////////////////////////////////////////////
		// Test dic: exist ; FILE_READWRITE
		path = this.dirName;
		params = new FileOpenParams(this.volumeName + path,0,2,0);
		try {
			// Opening an existing directory must succeed. Any IOException fails the test.
			netFile = this.driver.openFile(this.sess, this.tree, params);
			// - Maybe it will be returned.
		} catch (IOException e) {
			this.fail("No exception threw out.");
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test dic: not exist ; FILE_READWRITE
		path = this.nullDirName + '/' + "todir";
		params = new FileOpenParams(this.volumeName + path,0,2,0);
		try {
			netFile = this.driver.openFile(this.sess, this.tree, params);
			// - This will not be returned.
			this.fail("testOpenFile: dic, not exist, no exception thrown");
		} catch (IOException e) {
			// - Excepted
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		///////////////////////////////////////////////////////////////////////////////////////
		// Test param: null ; FILE_READWRITE
		try {
			// Null params must be rejected with IOException, not a NullPointerException, which
			// this handler would not catch.
			netFile = this.driver.openFile(this.sess, this.tree, null);
			//  This will not be returned.
			this.fail("testOpenFile: params=null, no exception thrown");
		} catch (IOException e) {
			// - Excepted
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	
	/**
	 * Reads up to 10 bytes (buf.length) from offset 0 into buf starting at index 0. A directory or
	 * a missing file must throw IOException. The empty file must return 0. A file just written
	 * with 10 bytes must return 10.
	 */
	public void testReadFile() {
		NetworkFile netFile = null;

		byte[] buf = new byte[10];
		int bufPos = 0;
		int siz = buf.length;
		long filePos = 0;
		int amount = 0;

		File tmpFile = null;

		FileOpenParams params = null;
		String path = null;

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file type: dir
		try {
			
			path = this.nullDirName;
			params = new FileOpenParams(this.volumeName + path,0,2,0);
			
			netFile = this.driver.openFile(this.sess, this.tree, params);
			// The IOException may come from openFile or from readFile. Either passes, while any
			// other exception fails.
			amount = this.driver.readFile(this.sess, this.tree, netFile, buf,
					bufPos, siz, filePos);
			// - This will not be returned.
			this.fail("testReadFile: dir, no exception thrown");
		} catch (IOException e) {
			// - Excepted
		} catch (Exception e) {
			this.fail("testReadFile: dir, unexcepted exception thrown");
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file type: file, not exist
		try {
			
			path = this.nullDirName + '/' + "trffile.txt";
			params = new FileOpenParams(this.volumeName + path,0,2,0);
			
			tmpFile = new File(this.pathName + path);
			// The file is deleted first so that openFile is given a path that does not exist.
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			netFile = this.driver.openFile(this.sess, this.tree, params);
			amount = this.driver.readFile(this.sess, this.tree, netFile, buf,
					bufPos, siz, filePos);
			// - This will not be returned.
			this.fail("testReadFile: file, not exist, no exception thrown");
		} catch (IOException e) {
			// - Excepted
		} catch (Exception e) {
			this.fail("testReadFile: file, not exist, unexcepted exception thrown");
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
				if (tmpFile != null && tmpFile.exists())
				{
					tmpFile.delete();
				}
			} catch (IOException e) {
				
			} catch (Exception e) {
				this.fail("testReadFile: file, not exist, unexcepted exception thrown");
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file: exist ; length=0
		try {
			path = this.dirName + '/'  + this.zeroFileName;
			params = new FileOpenParams(this.volumeName + path,0,2,0);
			netFile = this.driver.openFile(this.sess, this.tree, params);
			amount = this.driver.readFile(this.sess, this.tree, netFile, buf,
					bufPos, siz, filePos);
			// A read from position 0 of a 0-byte file must report 0 bytes read, not end-of-file or
			// -1.
			assertEquals("testReadFile: file, exist, filesize=0", 0, amount);
		} catch (IOException e) {
			this.fail("testReadFile: file, exist, filesize=0, unexcepted exception thrown");
		} catch (Exception e) {
			this.fail("testReadFile: file, exist, filesize=0, unexcepted exception thrown");
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file: exist ; length>0 ; FILE_READ
		try {
			String dataStr = "asdfgasdfg";
			byte[] data = dataStr.getBytes();
			path = this.dirName + '/'  + this.largeFileName;
			params = new FileOpenParams(this.volumeName + path,0,2,0);
			netFile = this.driver.openFile(this.sess, this.tree, params);
			// This writes the 10 bytes of "asdfgasdfg" at offset 0 of the empty file, through the
			// same handle that is read next.
			this.driver
					.writeFile(this.sess, this.tree, netFile, data, 0, data.length, 0);
			amount = this.driver.readFile(this.sess, this.tree, netFile, buf,
					bufPos, siz, filePos);
			// Example: 10 bytes written, a 10-byte buffer and position 0 give amount 10, equal to
			// dataStr.length().
			assertEquals("testReadFile: file, exist, filesize>0", dataStr
					.length(), amount);
		} catch (IOException e) {
			this.fail("testReadFile: file, exist, filesize>0, unexcepted exception thrown");
		} catch (Exception e) {
			this.fail("testReadFile: file, exist, filesize>0, unexcepted exception thrown");
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The null, missing-source, null-target and existing-target cases must throw IOException.
	 * Renaming a file to itself must keep it, and a normal rename must move the file with its size
	 * unchanged.
	 */
	public void testRenameFile() {
		String oldName = null;
		String newName = null;
		File tmpFrom = null;
		File tmpTo = null;

		// ////////////////////////////////////////////////////////////////////////////////
		// Test params are null
		try {
			oldName = null;
			newName = this.nullDirName + '/' + "trnfile1.txt";
			// oldName is null, so the source path is "/v11/v21null", which does not exist.
			this.driver.renameFile(this.sess, this.tree, this.volumeName
					+ oldName, this.volumeName + newName);
			this.fail("testRenameFile: oldName=null, no exception throw");
		} catch (IOException ioe) {
			// - Excepted
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file, srcFile is not exist
		try {
			oldName = this.nullDirName + '/' + "trnfile2.txt";
			newName = this.nullDirName + '/' + "trnfile3.txt";
			this.driver.renameFile(this.sess, this.tree, this.volumeName
					+ oldName, this.volumeName + newName);
			this
					.fail("testRenameFile: oldName not exist, no exception throw");
		} catch (IOException ioe) {
			// Excepted
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file, newName is null
		try {
			oldName = this.dirName + '/' + this.zeroFileName;
			newName = null;
			this.driver.renameFile(this.sess, this.tree, this.volumeName
					+ oldName, this.volumeName + newName);
			this.fail("testRenameFile: newName=null, no exception throw");
		} catch (IOException ioe) {
			// Excepted
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file, newName is exist
		try {
			oldName = this.dirName + '/' + this.largeFileName;
			newName = this.dirName + '/' + this.zeroFileName;
			// Both files exist after initPath, so the driver must refuse to overwrite
			// sizeequals0.txt.
			this.driver.renameFile(this.sess, this.tree, this.volumeName
					+ oldName, this.volumeName + newName);
			this.fail("testRenameFile: newName exist, no exception throw");
		} catch (IOException ioe) {
			// Excepted
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file, srcFile.equals(dstFile)
		try {
			oldName = this.dirName + '/' + this.largeFileName;
			newName = oldName;
			tmpFrom = new File(this.pathName + oldName);
			// An IOException here is swallowed, and the assertions run only when renameFile
			// returns normally.
			this.driver.renameFile(this.sess, this.tree, this.volumeName
					+ oldName, this.volumeName + newName);
			tmpTo = new File(this.pathName + newName);

			assertTrue("testRenameFile: oldName=newName", tmpFrom.exists());
			assertEquals("", tmpFrom.length(), tmpTo.length());
		} catch (IOException ioe) {

		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file, all are right params
		try {
			oldName = this.nullDirName + '/' + "trnfile4.txt";
			newName = this.nullDirName + '/' + "trnfile5.txt";

			tmpFrom = new File(this.pathName + oldName);
			if (!tmpFrom.exists()) {
				// The source is created empty, so oldSize is 0, and the renamed file must also
				// have length 0.
				tmpFrom.createNewFile();
			}
			long oldSize = tmpFrom.length();
			this.driver.renameFile(this.sess, this.tree, this.volumeName
					+ oldName, this.volumeName + newName);
			tmpTo = new File(this.pathName + newName);

			assertFalse("testRenameFile: all is right", tmpFrom.exists());
			assertTrue("testRenameFile: all is right " + tmpTo.getName(), tmpTo
					.exists());
			assertEquals("testRenameFile: all is right", oldSize, tmpTo
					.length());
			
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
			// An Exception here
			this.fail("An IOException here. " + ioe.getMessage());
		}
		finally
		{
			
			// Cleanup runs on success and on failure, so a half-done rename does not leave either
			// file in nulldir.
			if(tmpTo != null && tmpTo.exists() )
			{
				tmpTo.delete();
			}
			if(tmpFrom != null && tmpFrom.exists() )
			{
				tmpFrom.delete();
			}
		}

	}

	/**
	 * A null FileInfo must leave the modify time unchanged. A null path must not throw. A set with
	 * a current timestamp must leave a stored time no later than the one requested.
	 */
	public void testSetFileInformation() {
		FileInfo getInfo = null;
		FileInfo setInfo = null;

		// ////////////////////////////////////////////////////////////////////////////////
		// Test info: FileInfo = null
		try {
			getInfo = this.driver.getFileInformation(this.sess, this.tree,
					this.volumeName + this.fileName);
			this.driver.setFileInformation(this.sess, this.tree, this.volumeName
					+ this.fileName, setInfo);
			// The two long timestamps are compared with ==, so any change caused by the null-info
			// call fails this check.
			assertTrue("testSetFileInformation: test info=null", getInfo
					.getModifyDateTime() == this.driver.getFileInformation(this.sess,
							this.tree, this.volumeName + this.fileName)
					.getModifyDateTime());
		} catch (IOException e) {
			this
					.fail("testSetFileInformation: test info=null, unexcepted exception thrown");
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test name: null
		try {
			setInfo = new FileInfo();
			setInfo.setFileInformationFlags(8);
			setInfo.setModifyDateTime(System.currentTimeMillis());
			
			// Passing a null path must return normally. Any IOException fails the test.
			this.driver.setFileInformation(this.sess, this.tree, null, setInfo);
		
		} catch (IOException e) {
			this
					.fail("testSetFileInformation: test name=null, unexcepted exception thrown");
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file: file information are exist
		try {
			setInfo = new FileInfo();
			setInfo.setFileInformationFlags(8);
			setInfo.setModifyDateTime(System.currentTimeMillis());

			this.driver.setFileInformation(this.sess, this.tree, this.volumeName
					+ this.fileName, setInfo);
			getInfo = this.driver.getFileInformation(this.sess, this.tree,
					this.volumeName + this.fileName);
			System.out.println("setInfo.getModifiedDateTime: "
					+ setInfo.getModifyDateTime());
			System.out.println("getInfo.getModifiedDateTime: "
					+ getInfo.getModifyDateTime());
			// The assertion accepts a stored time equal to or below the requested one, so a file
			// system that stores coarser times and rounds down still passes.
			assertTrue("testSetFileInformation: test file", setInfo
					.getModifyDateTime() >= getInfo.getModifyDateTime());
		} catch (IOException e) {
			this
					.fail("testSetFileInformation: test file, unexcepted exception thrown");
		}

	}

	/**
	 * The attribute mask is passed to startSearch unchanged, and the path is only the volume root
	 * "/v11/v21".
	 */
	public void testSearchContext() {
		String searchPath = null;
		int attrib = 22;
		PririTiaSearchContext search = null;
		
		try {
			// ////////////////////////////////////////////////////////////////////////////////
			// Test param is empty path
			searchPath = "";
			// The driver must return a PririTiaSearchContext; a ClassCastException falls into the
			// handler and fails. A search on the volume root alone is expected to be a single-file
			// search.
			search = (PririTiaSearchContext) this.driver.startSearch(this.sess, this.tree,
					this.volumeName + searchPath, attrib);
			assertTrue("It is a single file search.", search
					.isSingleFileSearch());
		} catch (Exception e) {
			this.fail("An exception here.");
		}
	}

	/**
	 * siz starts at 1. A directory, a missing file and a negative size must throw IOException.
	 * Sizes 0 and 1 on an empty file must leave the file at exactly that length. Size 80 (twice
	 * testdata's 40) must extend the file, and there an IOException fails the test.
	 */
	public void testTruncateFile() {
		NetworkFile netFile = null;

		File tmpFile = null;
		int siz = 1;
		
		FileOpenParams params = null;
		String path = null;
		
		// ////////////////////////////////////////////////////////////////////////////////
		// Test file type: dir
		try 
		{
			path = this.nullDirName;
			params = new FileOpenParams(this.volumeName+path,0,2,0);
			
			netFile = this.driver.openFile(this.sess, this.tree, params);
			// Truncating a handle opened on a directory must raise IOException.
			this.driver.truncateFile(this.sess, this.tree, netFile, siz);
			// - This will not be returned.
			this.fail("testTruncateFile: dir, no exception thrown");
		} 
		catch (IOException e) 
		{
			// - Excepted
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file type: noExistent
		try 
		{
			path = this.nullDirName + '/' + "ttcfile1.txt";
			params = new FileOpenParams(this.volumeName+path,0,2,0);
			
			tmpFile = new File(this.pathName + path);
			// The file is deleted first so that openFile is given a path that does not exist; a
			// failed delete is ignored.
			if (tmpFile.exists()) 
			{
				try 
				{
					tmpFile.delete();
				} 
				catch (Exception e) 
				{
				}
			}
			netFile = this.driver.openFile(this.sess, this.tree, params);
			this.driver.truncateFile(this.sess, this.tree, netFile, siz);
			// - This will not be returned.
			this.fail("testTruncateFile: file not exist, no exception thrown");
		} 
		catch (IOException e) 
		{
			// - Excepted
		}
		finally
		{
			try 
			{
				this.driver.closeFile(this.sess, this.tree, netFile);
				if (tmpFile != null && tmpFile.exists()) 
				{
					tmpFile.delete();
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file: siz<0
		try 
		{
			path = this.fileName;
			params = new FileOpenParams(this.volumeName+path,0,2,0);
			
			siz = -1;
			netFile = this.driver.openFile(this.sess, this.tree, params);
			// A size of -1 on the root test file must be rejected with IOException.
			this.driver.truncateFile(this.sess, this.tree, netFile, siz);
			// - This will not be returned.
			this.fail("testTruncateFile: file, siz=-1, no exception thrown");
		} 
		catch (IOException e) 
		{
			// - Excepted
		}
		finally
		{
			try 
			{
				this.driver.closeFile(this.sess, this.tree, netFile);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		// ////////////////////////////////////////////////////////////////////////////////
		// Test file: siz=0
		try 
		{
			siz = 0;
			path = this.nullDirName + '/' + "ttcfile2.txt";
			params = new FileOpenParams(this.volumeName+path,0,2,0);
			
			tmpFile = new File(this.pathName + path);
			try 
			{
				tmpFile.createNewFile();
			} 
			catch (IOException e) 
			{
				// Setup failures are rethrown as PririTiaFileIOException so they reach the failing
				// handler below, not the IOException handler that treats a throw as expected.
				// Because the IOException handler comes first and still compiles, this type is not
				// an IOException.
				throw new PririTiaFileIOException();
			}
			netFile = this.driver.openFile(this.sess, this.tree, params);
			this.driver.truncateFile(this.sess, this.tree, netFile, siz);
			// After truncating the new empty file to 0, its local length must be 0. An IOException
			// from the driver is accepted by the first handler.
			assertEquals("testTruncateFile: file, siz(" + siz + ") = 0)", siz,
					tmpFile.length());
		} 
		catch (IOException e) 
		{
			// - Excepted
		} 
		catch (PririTiaFileIOException e) 
		{
			this.fail("testTruncateFile: file, siz=0, unexcepted exception thrown");
		}
		finally
		{
			try 
			{
				this.driver.closeFile(this.sess, this.tree, netFile);
				if (tmpFile != null && tmpFile.exists()) 
				{
					tmpFile.delete();
				}
			} 
			catch (IOException e) 
			{
				this.fail("testTruncateFile: file, siz=0, unexcepted exception thrown");
			} 
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file: siz<=file.length
		try 
		{
			siz = 1;
			path = this.nullDirName + '/' + "ttcfile3.txt";
			params = new FileOpenParams(this.volumeName+path,0,2,0);
			
			tmpFile = new File(this.pathName + path);
			try 
			{
				if (!tmpFile.exists()) 
				{
					tmpFile.createNewFile();
				}
			} 
			catch (IOException e) 
			{
				// Rethrown as PririTiaFileIOException so a setup failure fails the test instead of
				// passing as an expected IOException.
				throw new PririTiaFileIOException();
			}
			netFile = this.driver.openFile(this.sess, this.tree, params);
			// Truncating the empty file to size 1 must grow it to 1 byte, as the following
			// assertEquals on the local length shows.
			this.driver.truncateFile(this.sess, this.tree, netFile, siz);
			assertEquals("testTruncateFile: file, siz(" + siz
					+ ") <= file.length(" + tmpFile.length() + ")", siz,
					tmpFile.length());
		} 
		catch (IOException e) 
		{
			// - Excepted
		} 
		catch (PririTiaFileIOException e) 
		{
			this.fail("testTruncateFile: file, siz<=file.length, unexcepted exception thrown");
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
				if (tmpFile != null && tmpFile.exists()) 
				{
					tmpFile.delete();
				}
			} 
			catch (IOException e) 
			{
				this.fail("testTruncateFile: file, siz=0, unexcepted exception thrown");
			} 
		}
		// ////////////////////////////////////////////////////////////////////////////////
		// Test file: siz>file.length
		try 
		{
			// 40 bytes of testdata times 2 gives 80. Unlike the cases above, an IOException here
			// fails the test, so growing past the current length must succeed.
			siz = this.testdata.length * 2;
			path = this.nullDirName + '/' + "ttcfile4.txt";
			params = new FileOpenParams(this.volumeName+path,0,2,0);
			
			tmpFile = new File(this.pathName + path);
			try 
			{
				tmpFile.createNewFile();
			} 
			catch (IOException e) 
			{
				throw new PririTiaFileIOException();
			}
			netFile = this.driver.openFile(this.sess, this.tree, params);
			this.driver.truncateFile(this.sess, this.tree, netFile, siz);
			assertEquals("testTruncateFile: file, siz(" + siz
					+ ") <= file.length(" + tmpFile.length() + ")", siz,
					tmpFile.length());
		} 
		catch (IOException e) 
		{
			this.fail("An exception here");
		} 
		catch (PririTiaFileIOException e) 
		{
			this.fail("testTruncateFile: file, siz>file.length, unexcepted exception thrown");
		}
		finally
		{
			try 
			{
				this.driver.closeFile(this.sess, this.tree, netFile);
				if (tmpFile != null && tmpFile.exists()) 
				{
					tmpFile.delete();
				}
			} 
			catch (IOException e) 
			{
				this.fail("testTruncateFile: file, siz=0, unexcepted exception thrown");
			} 
		}
	}

	/**
	 * A write to a directory or to a missing file must throw IOException. Appending testdata to
	 * the existing large file must grow it by exactly 40 bytes.
	 */
	public void testWriteFile() {
		NetworkFile netFile = null;

		File tmpFile = null;
		File fileWritten = null;
		
		FileOpenParams params = null;
		String path = null;

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file type: dir
		try 
		{
			path = this.nullDirName;
			params = new FileOpenParams(this.volumeName+path,0,2,0);
			
			netFile = this.driver.openFile(this.sess, this.tree, params);
			this.driver
					.writeFile(this.sess, this.tree, netFile, this.testdata, 0,
							this.testdata.length, 0);
			// - This will not be returned.
			this.fail("testWriteFile: dir, no exception thrown");
		} 
		catch (IOException ioe) 
		{
			// - Excepted
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			this.fail("testWriteFile: dir, unexcepted exception thrown");
		}
		finally
		{
			try 
			{
				this.driver.closeFile(this.sess, this.tree, netFile);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file: exist ; fileMode=FILE_WRITEONLY
		try 
		{
			// No separator is added because largeFileName already starts with "/", giving
			// "/dir/sizelarge10.txt".
			path = this.dirName + largeFileName;
			params = new FileOpenParams(this.volumeName+path,0,2,0);
			
			netFile = this.driver.openFile(this.sess, this.tree, params);
			tmpFile = new File(this.pathName + path);
			// oldSize is read from disk before the write and doubles as the write offset, so the
			// data is appended. Example: a fresh file has oldSize 0 and must end at 40 bytes.
			long oldSize = tmpFile.length();
			System.out.println("length of the file: " + tmpFile.length());
			this.driver.writeFile(this.sess, this.tree, netFile,
					this.testdata, 0, this.testdata.length, oldSize);
			this.driver.flushFile(this.sess, this.tree, netFile);
			// The test calls flushFile and then pauses 2000 ms before a new File object reads the
			// length. InterruptedException and any other exception fail the test through the
			// general handler.
			Thread.sleep(2000);
			fileWritten = new File(this.pathName + path);
			assertEquals("testWriteFile: file, exis", oldSize + testdata.length, fileWritten.length());
		} 
		catch (Exception e) 
		{

			this.fail("testWriteFile: file, exis, unexcepted exception thrown");
		}
		finally
		{
			try {
				this.driver.closeFile(this.sess, this.tree, netFile);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Test file: not exist
		try {
			path = this.nullDirName + '/'  + "twffile.txt";
			params = new FileOpenParams(this.volumeName+path,0,2,0);
			tmpFile = new File(pathName + path);
			if (tmpFile.exists()) 
			{
				try 
				{
					tmpFile.delete();
				} 
				catch (Exception e) 
				{
				}
			}
			// The file was deleted just above, so openFile must fail, and that IOException counts
			// as the expected outcome.
			netFile = this.driver.openFile(this.sess, this.tree, params);
			this.driver.writeFile(this.sess, this.tree, netFile,
					this.testdata, 0, this.testdata.length, 0);
			// - This will not be returned.
			this.fail("testWriteFile: file, not exist, no exception thrown");
		} 
		catch (IOException e) 
		{
			// - Excepted
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			this.fail("testWriteFile: file, not exist, unexcepted exception thrown");
		}
		finally
		{
			try 
			{
				this.driver.closeFile(this.sess, this.tree, netFile);
				if (tmpFile != null && tmpFile.exists()) 
				{
					tmpFile.delete();
				}
			} 
			catch (IOException e) 
			{
				
			} 
		}
	}
}
