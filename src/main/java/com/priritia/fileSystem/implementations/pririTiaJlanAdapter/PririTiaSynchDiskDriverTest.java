/*
 * JUnit 3 tests that drive PririTiaSynchDiskDriver through mock server session, tree connection
 * and device objects, against a real directory tree on disk. setUp builds the fixture tree under
 * the working directory, maps the volume name onto its root with the adapter's registry, and
 * builds the driver over a PririTiaJavaFileAdapter; tearDown deletes the tree again, so each test
 * method starts from freshly created, empty fixture files. Driver calls use the volume name
 * followed by a relative path, and results are checked either through the driver's own return
 * values or through java.io.File on pathName plus the same relative path. Many negative cases
 * count a thrown IOException as the expected outcome.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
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
 * Each relative name in the fields is joined in two ways: appended to pathName for direct disk
 * access, and appended to volume for driver calls.
 */
public class PririTiaSynchDiskDriverTest extends TestCase
{
	/**
	 * Forty ASCII characters; testWriteFile appends its bytes to a file, and testTruncateFile
	 * doubles its length to get a target size.
	 */
	private String testStr = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW";
	
	private byte[] testdata;
	
	/**
	 * Root of the fixture tree, beneath the process working directory; setUp registers it as the
	 * target of volume, and tearDown removes its parent directory.
	 */
	private String pathName = System.getProperty("user.dir") + '/' + "java/unittestdata/test/mionetjavafileadapter";
	
	/**
	 * Volume name that prefixes every driver path; the mapping added in setUp is what lets volume
	 * + X in a driver call and pathName + X on disk name the same entry.
	 */
	private String volume = "D1111";
	
	private String fileName = "/testdata.txt";

	private String nullDirName = "/nulldir";

	private String dirName = "/dir";

	private String childDirName = "/childdir";

	/**
	 * Both size files are created under dirName as empty files by initPath, so each test sees them
	 * at length 0 unless it writes to them itself.
	 */
	private String zeroFileName = "sizeequals0.txt";

	private String largeFileName = "sizelarge10.txt";

	/**
	 * Mock server objects are rebuilt in setUp and passed unchanged to every driver call.
	 */
	private SrvSession sess;

	private TreeConnection tree;

	private MockDeviceContext ctx;

	/**
	 * Driver under test, rebuilt by setUp before each test method.
	 */
	private PririTiaSynchDiskDriver driver;

	/**
	 * Class constructor
	 * 
	 * @param name java.lang.String
	 */
	public PririTiaSynchDiskDriverTest( String name)
	{
		super( name);

	}

	protected void setUp()
	{
		// JUnit 3 calls setUp before every test method, so the fixture files, the mocks and the
		// driver are all recreated for each one.
		testdata = testStr.getBytes();
		initPath();

		sess = new MockSrvSession();
		ctx = new MockDeviceContext();
		// The mock device is built around ctx, and the tree connection around that device.
		MockSharedDevice d = new MockSharedDevice( ctx);
		tree = new MockTreeConnection( d);

		FileSystemInterface supplier = new PririTiaJavaFileAdapter();
		
		// The mapping goes into a singleton registry, so it outlives a single test, and addMapping
		// runs again with the same pair on every setUp.
		com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance()
			.addMapping(volume, pathName);

		
		SessionIdentifier sessionId = new SessionIdentifier("testSessionName", "testUserName"); 
		
		// Session and supplier reach the driver class through static setters before its
		// constructor runs. The same supplier also backs the FileActionSender and the mock manager
		// passed to the constructor.
		PririTiaSynchDiskDriver.setStaticSession(sessionId); 
		
		PririTiaSynchDiskDriver.setStaticSupplier(supplier);

		try
		{
			driver = new PririTiaSynchDiskDriver(new FileActionSender(supplier),
					new MockDiskDriverManager(null, supplier, sessionId));
		}
		catch (PririTiaException e)
		{
			// The exception is only printed. The driver field then stays null, and every test
			// method would throw NullPointerException at its first driver call.
			e.printStackTrace();
		}
	}

	protected void tearDown()
	{
		// Deletes the parent of pathName, so the whole fixture tree is removed after each test
		// method, including files a test created and left behind.
		String mainPath = System.getProperty("user.dir") + '/' + "java/unittestdata/test";
		File file = new File(mainPath);
		delInitPath(file);
	}
	
	

	/**
	 * Creates pathName, then dir, dir/childdir and nulldir, then the empty files testdata.txt at
	 * the root and the two size files inside dir. Each step is skipped when the entry already
	 * exists. Only the root uses mkdirs, because its parents may be missing; the later mkdir calls
	 * rely on the parent having just been made. Any exception is printed and ends the remaining
	 * steps.
	 */
	public void initPath()
	{
		File tmpDir = null;
		File tmpFile = null;

		try
		{
			tmpDir = new File(pathName);
			if (!tmpDir.exists())
			{
				tmpDir.mkdirs();
			}

			tmpDir = new File(pathName + dirName);
			if (!tmpDir.exists())
			{
				tmpDir.mkdir();
			}

			tmpDir = new File(pathName + dirName + childDirName);
			if (!tmpDir.exists())
			{
				tmpDir.mkdir();
			}

			tmpDir = new File(pathName + nullDirName);
			if (!tmpDir.exists())
			{
				tmpDir.mkdir();
			}

			// fileName already starts with '/', so this yields a doubled separator, which
			// java.io.File collapses when it normalizes the path.
			tmpFile = new File(pathName + '/' + fileName);
			if (!tmpFile.exists())
			{
				tmpFile.createNewFile();
			}

			tmpFile = new File(pathName + dirName + '/' + zeroFileName);
			if (!tmpFile.exists())
			{
				tmpFile.createNewFile();
			}

			tmpFile = new File(pathName + dirName + '/' + largeFileName);
			if (!tmpFile.exists())
			{
				tmpFile.createNewFile();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes depth first: a directory's children go before the directory itself, because
	 * File.delete refuses a non-empty directory. Returns true when the entry is already absent.
	 * Stops with false at the first entry that cannot be deleted and leaves the rest in place.
	 */
	public boolean delInitPath(File file)
	{
		if (!file.exists())
		{
			return true;
		}

		if (file.isDirectory())
		{
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (!delInitPath(files[i]))
				{
					return false;
				}
			}
		}

		return file.delete();
	}

	/**
	 * test public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile
	 * file)
	 * 
	 */
	public void testCloseFile()
	{
		NetworkFile netFile = null;
		FileOpenParams params = null;
		String path = null;

		// test normal file.
		path = volume + dirName + File.separator + largeFileName;
		// Opens a size file created by initPath. The third argument, 2, is the value testOpenFile
		// later expects back as the granted access.
		params = new FileOpenParams(path, 0, 2, 0);

		try
		{
			netFile = driver.openFile(sess, tree, params);
			assertNotNull(netFile);

			try
			{
				// Closing a null file must not raise IOException. The same tolerance lets the
				// finally blocks in other tests call closeFile when openFile never returned a
				// handle.
				driver.closeFile(sess, tree, null);

			}
			catch (IOException e)
			{

				fail("Parameter is null,close file fail");
			}

			// After a real close, the handle itself must report that it is closed.
			driver.closeFile(sess, tree, netFile);
			assertTrue(netFile.isClosed());

		}
		catch (IOException e)
		{

			fail("Failed,Close this file");
		}
	}

	/**
	 * test public void createDirectory(SrvSession sess, TreeConnection tree,
	 * FileOpenParams params);
	 * 
	 */
	public void testCreateDirectory()
	{
		FileOpenParams params = null;
		String path = null;
		File currentFile;

		try
		{
			currentFile = new File(this.pathName + File.separator + path);
			if (currentFile.exists())
			{
				fail("Fail already exists");
			}

			// d) the path is invalid normal path
			try
			{
				// Builds a new entry 'test' beneath dir/childdir. fileExists returning 2 means an
				// existing directory (see testFileExists); that directory is deleted first, so
				// createDirectory always starts from absence.
				path = volume + dirName + childDirName + File.separator
						+ "test";
				if (driver.fileExists(sess, tree, path) == 2) // if directory exists, delete it.
				{
					driver.deleteDirectory(sess, tree, path);
				}
				params = new FileOpenParams(path, 0, 2, 0);
				driver.createDirectory(sess, tree, params);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				fail("create directory fail,because the path is invalid");
			}

			// e) parameter params = null
			try
			{
				// A null params object must be rejected with IOException; returning normally
				// reaches fail.
				driver.createDirectory(sess, tree, null);
				fail("create directory fail");
			}
			catch (IOException e)
			{
				// success .
			}

			try
			{
				path = dirName + "\\tempDirectory";
				// The directory is checked and removed on disk through pathName, but created
				// through the driver with the volume prefix, so the assertion also checks that the
				// volume resolves to pathName.
				File oldDirectory = new File(this.pathName + File.separator + path);
				if (oldDirectory.exists())
				{
					oldDirectory.delete();
				}
				params = new FileOpenParams(volume+path, 0, 2, 0);

				driver.createDirectory(sess, tree, params);
				File newDirectory = new File(this.pathName + File.separator + path);
				assertTrue(newDirectory.exists());
				newDirectory.delete();
			}
			catch (IOException e)
			{

				fail("Failed,create normal directory fail");
			}

		}
		catch (Exception e)
		{
			fail("Failed,create this directory fail");
		}
	}

	/**
	 * test public NetworkFile createFile(SrvSession sess, TreeConnection tree,
	 * FileOpenParams params);
	 */
	public void testCreateFile()
	{
		FileOpenParams params = null;
		String path = null;
		File tmpFile = null;
		NetworkFile netFile = null;
		// a) the file exists
		try
		{
			path = dirName + File.separator + zeroFileName;
			params = new FileOpenParams(volume+path, 0, 2, 0);
			// A result of 1 marks an existing regular file. Creating over it must not raise
			// IOException. The finally block closes whatever handle came back, or null if
			// createFile threw.
			assertTrue(driver.fileExists(sess, tree, volume+path) == 1);
			netFile = driver.createFile(sess, tree, params);
		}
		catch (IOException e)
		{
			fail("Failed,this \""+volume + path+"\" file is not exists");
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		// b) the file does not exists.
		try
		{
			path = nullDirName + File.separator + "tttttcffile.txt";
			// Any nonzero answer, file or directory, leads to a delete, so the following check for
			// 0 holds before the create.
			if (driver.fileExists(sess, tree, volume+path) != 0)
			{
				driver.deleteFile(sess, tree, volume+path);
			}
			params = new FileOpenParams(volume+path, 0, 2, 0);
			assertTrue(driver.fileExists(sess, tree, volume+path) == 0);
			// After createFile the entry must read as a regular file (1). A FileExistsException
			// from createFile is accepted as success; any other IOException fails the case.
			netFile = driver.createFile(sess, tree, params);
			assertTrue(driver.fileExists(sess, tree, volume+path) == 1);
		}
		catch (FileExistsException e)
		{
			// success.
		}
		catch (IOException e)
		{
			fail("testCreateFile: file not exist");
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
				// Removal goes through pathName + path on disk, after the handle is closed.
				tmpFile = new File(this.pathName + path);
				if(tmpFile!=null && tmpFile.exists())
				{
					tmpFile.delete();
				}
			}
			catch (Exception e1)
			{
				fail("testCreateFile: file not exist");
			}
		}
	}

	/**
	 * test public void deleteDirectory(SrvSession sess, TreeConnection tree,
	 * String dir);
	 * 
	 */
	public void testDeleteDirectory()
	{
		File tmpDir = null;
		String name = null;
		// a) the dir exists
		try
		{
			name = "\\nulldir\\newdir";
			// The directory is made directly on disk and then removed through the driver. A
			// FileNotFoundException is accepted; any other exception fails the case.
			tmpDir = new File(pathName+name);
			tmpDir.mkdir();
			driver.deleteDirectory(sess, tree, volume+name);
		}
		catch (FileNotFoundException e1)
		{
			// success.
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fail("An Exception here");
		}

		// b) the dir param = "", total path is current path
		try
		{
			// Cases b to d contain no fail call, so they pass whether or not the driver throws;
			// they only require that nothing other than IOException escapes. With an empty name
			// the driver path is the volume name alone, the root of the mapping.
			name = "";
			driver.deleteDirectory(sess, tree, volume+name);
		}
		catch (IOException e)
		{
			// success.
		}

		// c) the path is null
		try
		{
			name = null;
			// String concatenation turns the null into the text "null", so the driver receives
			// "D1111null", not a null reference.
			driver.deleteDirectory(sess, tree, volume+name);
		}
		catch (IOException e1)
		{
			// success.
		}

		// d) the dir is not exist
		try
		{
			name = "aabbccdd";
			// No separator follows the volume here, so the driver path is "D1111aabbccdd", which
			// initPath never creates.
			driver.deleteDirectory(sess, tree, volume+name);
		}
		catch (IOException e1)
		{
			// success.
		}
	}

	/**
	 * test public void deleteFile(SrvSession sess, TreeConnection tree, String
	 * file);
	 */

	public void testDeleteFile()
	{
		File tmpFile = null;
		String name = null;
		// a) the file exists
		try
		{
			name = "\\nulldir\\newfile.txt";
			// The file is created on disk and then deleted through the driver. As with
			// directories, a FileNotFoundException is accepted and other exceptions fail.
			tmpFile = new File(pathName+name);
			tmpFile.createNewFile();
			driver.deleteFile(sess, tree, volume+name);
		}
		catch (FileNotFoundException e1)
		{
			// success.
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fail("An Exception here");
		}

		// b) the path = "", total path is current path
		try
		{
			name = "";
			// As in testDeleteDirectory, cases b to d only require that nothing other than
			// IOException escapes; concatenation makes the null name "D1111null".
			driver.deleteFile(sess, tree, volume+name);
		}
		catch (IOException e)
		{
			// success.
		}

		// c) the path is null
		try
		{
			name = null;
			driver.deleteFile(sess, tree, volume+name);
		}
		catch (IOException e1)
		{
			// success.
		}

		// d) the file is not exits
		try
		{
			name = "aabbccdd";
			driver.deleteFile(sess, tree,volume+name);
		}
		catch (IOException e1)
		{
			// success.
		}
	}

	

	/**
	 * test public FileInfo getFileInformation(SrvSession sess, TreeConnection tree,
	 * String name);
	 */
	public void testGetFileInfomation()
	{
		FileInfo info = null;
		File tmpFile = null;
		String tmpFileName = null;

		// a) test name = null
		try
		{
			// A null name must return null info rather than throw.
			info = driver.getFileInformation(sess, tree, null);
			assertNull("testGetFileInfomation: test null", info);
		}
		catch (IOException e)
		{
			fail("testGetFileInfomation: test null, unexcepted exception thrown");
		}

		// b) test file, exist, name not include path
		try
		{
			// For an existing file, the reported size must equal java.io.File.length of the mapped
			// path; for the empty fixtures both are 0.
			info = driver.getFileInformation(sess, tree, volume+fileName);
			assertNotNull("testGetFileInfomation: test file, exist, name not includ path",
					info);
			assertFalse("testGetFileInfomation: test file, exist, name not includ path",
					info.isDirectory());
			tmpFile = new File(pathName + fileName);
			assertTrue("", tmpFile.length() == info.getSize());
		}
		catch (IOException e)
		{
			fail("testGetFileInfomation: test file, exist, name not includ path, unexcepted exception thrown");
		}
		
		// c) test file, exist, name include path
		try
		{
			tmpFileName = dirName + File.separator + largeFileName;
			// Same check one level deeper, with the relative path carrying dir before the file
			// name.
			info = driver.getFileInformation(sess, tree, volume+tmpFileName);
			assertNotNull("testGetFileInfomation: test file, exist, name includ path",
					info);
			assertFalse("testGetFileInfomation: test file, exist, name includ path",
					info.isDirectory());
			tmpFile = new File(pathName + tmpFileName);
			assertTrue("", tmpFile.length() == info.getSize());
		}
		catch (IOException e)
		{
			fail("testGetFileInfomation: test file, exist, name includ path, unexcepted exception thrown");
		}

		// d) test file, not exist
		try
		{
			// A missing entry yields null info, not an exception.
			info = driver.getFileInformation(sess, tree, volume+nullDirName + File.separator
					+ "tgfifile.txt");
			assertNull("testGetFileInfomation: test file, not exist", info);

		}
		catch (IOException e)
		{
			fail("testGetFileInfomation: test file, not exist, unexcepted exception thrown");
		}

		// e) test directory, exist, name not include path
		try
		{
			// Directories must come back with isDirectory set, both at the root of the mapping and
			// one level deeper.
			info = driver.getFileInformation(sess, tree, volume+nullDirName);
			assertNotNull("testGetFileInfomation: test directory, exist, name not includ path",
					info);
			assertTrue("testGetFileInfomation: test directory, exist, name not includ path",
					info.isDirectory());
		}
		catch (IOException e)
		{
			fail("testGetFileInfomation: test directory, exist, name not includ path, unexcepted exception thrown");
		}

		// f) test directory, exist, name include path
		try
		{
			tmpFileName = dirName + childDirName;
			info = driver.getFileInformation(sess, tree, volume+tmpFileName);
			assertNotNull("testGetFileInfomation: test directory, exist, name includ path",
					info);
			assertTrue("testGetFileInfomation: test directory, exist, name includ path",
					info.isDirectory());
		}
		catch (IOException e)
		{
			fail("testGetFileInfomation: test directory, exist, name includ path, unexcepted exception thrown");
		}

		// g) test directory, not exist
		try
		{
			// A missing directory, like a missing file, yields null info without an exception.
			info = driver.getFileInformation(sess, tree, volume+nullDirName + File.separator
					+ "tgfidir");
			assertNull("testGetFileInfomation: test directory, not exist", info);
		}
		catch (IOException e)
		{
			fail("testGetFileInfomation: test directory, not exist, unexcepted exception thrown");
		}
	}

	/**
	 * test public void setFileInformation(SrvSession sess, TreeConnection tree,
	 * String name, FileInfo info)
	 */
	public void testSetFileInformation()
	{
		FileInfo getInfo = null;
		FileInfo setInfo = null;

		// a) test info = null
		try
		{
			// With info null the call must leave the modify time untouched: the time is read
			// before and after and compared exactly.
			getInfo = driver.getFileInformation(sess, tree, volume+fileName);
			driver.setFileInformation(sess, tree, volume+fileName, setInfo);
			assertTrue("testSetFileInformation: test info=null", getInfo
					.getModifyDateTime() == driver.getFileInformation(sess,
					tree, volume+fileName).getModifyDateTime());
		}
		catch (IOException e)
		{
			fail("testSetFileInformation: test info=null, unexcepted exception thrown");
		}

		// b)test name = null
		setInfo = new FileInfo();
		// The flag value 8 together with the current time make up the info applied in the next two
		// cases. A null name must not produce an IOException.
		setInfo.setFileInformationFlags(8);
		setInfo.setModifyDateTime(System.currentTimeMillis());
		try
		{
			driver.setFileInformation(sess, tree, null, setInfo);
		}
		catch (IOException e)
		{
			fail("testSetFileInformation: test name=null, unexcepted exception thrown");
		}

		// c)test data
		try
		{
			// The driver must store the exact millisecond modify time from setInfo; the value read
			// back after a 100 ms pause is compared with ==.
			driver.setFileInformation(sess, tree, volume+fileName, setInfo);
			Thread.sleep(100);
			getInfo = driver.getFileInformation(sess, tree, volume+fileName);
			assertTrue("testSetFileInformation: test file", setInfo
					.getModifyDateTime() == getInfo.getModifyDateTime());
		}
		catch (Exception e)
		{
			fail("testSetFileInformation: test file, unexcepted exception thrown");
		}
	}

	/**
	 * test public NetworkFile openFile(SrvSession sess, TreeConnection tree,
	 * FileOpenParams params);
	 */
	public void testOpenFile()
	{
		NetworkFile netFile = null;
		FileOpenParams params = null;
		String path = null;
		File tmpFile = null;

		// a) file exist
		path = dirName + File.separator + largeFileName;
		// The handle must echo the driver path as its full name, report the granted access value 2
		// passed in params, be a regular file, and report the on-disk length as its size.
		params = new FileOpenParams(volume+path, 0, 2, 0);
		try
		{

			netFile = driver.openFile(sess, tree, params);
			assertNotNull("testOpenFile: file, exist", netFile);
			assertEquals("testOpenFile: file, exist", volume+path, netFile
					.getFullName());
			assertEquals("testOpenFile: file, exist", 2, netFile
					.getGrantedAccess());
			assertFalse("testOpenFile: file, exist", netFile.isDirectory());
			tmpFile = new File(pathName + path);
			assertEquals("", tmpFile.length(), netFile.getFileSize());
			
		}
		catch (IOException e)
		{

			fail("testOpenFile: file, exist, unexcepted exception thrown");
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		//==============================================
		// b) file not exist
		path = nullDirName + File.separator + "tofile.txt";
		// Opening a missing file must throw IOException.
		params = new FileOpenParams(volume+path, 0, 2, 0);
		try
		{
			netFile = driver.openFile(sess, tree, params);
			fail("testOpenFile: file, not exist, no exception thrown");
		}
		catch (IOException e)
		{
			// success.
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		
		//==============================================
		
		// c) dir exist
		path = dirName + childDirName;
		// Opening an existing directory must succeed; any exception fails the case.
		params = new FileOpenParams(volume+path, 0, 2, 0);
		try
		{
			netFile = driver.openFile(sess, tree, params);
		}
		catch (Exception e)
		{
			fail("No exception threw out.");
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		
		//==============================================
		// d) dir not exist
		path = nullDirName + File.separator + "todir"; 
		// Opening a missing directory must throw IOException, just as for a missing file.
		params = new FileOpenParams(volume+path, 0, 2, 0);
		try
		{
			netFile = driver.openFile(sess, tree, params);
			fail("testOpenFile: dic, not exist, no exception thrown");
		}
		catch (IOException e)
		{
			// success.
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		
		//==============================================
		// e) params = null
		try
		{
			// A null params object must be rejected with IOException.
			netFile = driver.openFile(sess, tree, null);
			fail("testOpenFile: params=null, no exception thrown");
		}
		catch (IOException e)
		{
			// success.
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		//==============================================
		
		
	}

	/**
	 * test public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile
	 * file, byte[] buf, int bufoff, int siz, long filoff);
	 */

	public void testWriteFile()
	{
		NetworkFile netFile = null;
		File tmpFile = null;
		FileOpenParams params = null;
		String path = null;

		// a)~b)write dir, so, file is dir
		try
		{
			// A handle opened on a directory must refuse writes with IOException; exceptions of
			// any other type fail the case.
			path = nullDirName;
			params = new FileOpenParams(volume+path, 0, 2, 0);
			netFile = driver.openFile(sess, tree, params);
			driver.writeFile(sess, tree, netFile, testdata, 0, testdata.length, 0);
			fail("testWriteFile: dir, no exception thrown");
		}
		catch (IOException e)
		{

		}
		catch (Exception e)
		{
			fail("testWriteFile: dir, unexcepted exception thrown");
		}

		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// c)~d)write file but not exist

		try
		{
			path = nullDirName + File.separator + "twffile.txt";
			params = new FileOpenParams(volume+path, 0, 2, 0);
			// The backing file is deleted before opening, so openFile or writeFile must throw
			// IOException for the case to pass.
			tmpFile = new File(pathName + path);
			if (tmpFile.exists())
			{
				try {
				 tmpFile.delete();
				} catch (Exception e) {}
			}
			netFile = driver.openFile(sess, tree, params);

			driver.writeFile(sess, tree, netFile, testdata, 0, testdata.length, 0);
			fail("testWriteFile: file, not exist, no exception thrown");
		}
		catch (IOException e)
		{
			// success.
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fail("testWriteFile: file, not exist, unexcepted exception thrown");
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
				if (tmpFile != null && tmpFile.exists())
				{
					tmpFile.delete();
				}
				
			}
			catch (IOException e1)
			{

			}
		}

		// e) append to an existing file
		try
		{
			path = dirName + File.separator + largeFileName;
			
			params = new FileOpenParams(volume+path, 0, 2, 0);
				tmpFile = new File(pathName + path);
				
			netFile = driver.openFile(sess, tree, params);

			// Writing at offset oldSize appends. initPath creates this file empty and tearDown
			// removes it after each test, so oldSize is normally 0, and with 40 bytes of testdata
			// the handle must report 0 + 40 = 40 once flushFile has run.
			long oldSize = tmpFile.length();
			driver.writeFile(sess, tree, netFile, testdata, 0, testdata.length, oldSize);
			driver.flushFile(sess, tree, netFile);
			assertEquals("testWriteFile: file, exis",
					(oldSize + testdata.length), netFile.getFileSize());
		}
		catch (Exception e)
		{
			fail("testWriteFile: file  exist, unexcepted exception thrown");
		}

		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * test public int readFile(SrvSession sess, TreeConnection tree, NetworkFile
	 * file, byte[] buf, int bufoff, int siz, long filoff);
	 * 
	 */
	public void testReadFile()
	{
		NetworkFile netFile = null;

		// A 10-byte buffer, read at buffer position 0 from file offset 0 in every case below.
		byte[] buf = new byte[10];
		int bufPos = 0;
		int siz = buf.length;
		long filePos = 0;
		int amount = 0;
		String tmpFileName = null;
		File tmpFile = null;
		FileOpenParams params = null;
		String path = null;

		// a)~b)read dir, so, file is dir
		try
		{
			path = nullDirName;
			params = new FileOpenParams(volume+path, 0, 2, 0);
			// A handle opened on a directory must refuse reads with IOException.
			netFile = driver.openFile(sess, tree, params);
			amount = driver.readFile(sess, tree, netFile, buf, bufPos, siz, filePos);
			fail("testReadFile: dir, no exception thrown");
		}
		catch (IOException e)
		{

		}
		catch (Exception e)
		{

			fail("testReadFile: dir, unexcepted exception thrown");
		}

		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// c)~d)read file but not exit

		try
		{
			path = nullDirName + File.separator + "trffile.txt";
			params = new FileOpenParams(volume+path, 0, 2, 0);
			tmpFile = new File(pathName + tmpFileName);
			if (tmpFile.exists())
			{
				tmpFile.delete();
			}
			// The read must fail with IOException when the file is missing, either at open or at
			// read.
			netFile = driver.openFile(sess, tree, params);

			amount = driver.readFile(sess, tree, netFile, buf, bufPos, siz, filePos);
			fail("testReadFile: file, not exist, no exception thrown");
		}
		catch (IOException e)
		{
			// success.
		}
		catch (Exception e)
		{

			fail("testReadFile: file, not exist, unexcepted exception thrown");
		}

		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
				if (tmpFile != null && tmpFile.exists())
				{
					tmpFile.delete();
				}
			}
			catch (IOException e)
			{

			}
			catch (Exception e1)
			{
				fail("testReadFile: file, not exist, unexcepted exception thrown");
			}
		}
// -----------------------------------------------------
		// e) read file size = 0.

		try
		{
			path = dirName + File.separator + zeroFileName;
			params = new FileOpenParams(volume+path, 0, 2, 0);
			netFile = driver.openFile(sess, tree, params);
			// An empty file must give 0 bytes read, not an exception.
			amount = driver.readFile(sess, tree, netFile, buf, bufPos, siz, filePos);
			assertEquals("testReadFile: file, exist, filesize=0", 0, amount);
		}
		catch (IOException e)
		{
			fail("testReadFile: file, exist, filesize=0, unexcepted exception thrown");
		}
		catch (Exception e)
		{
			fail("testReadFile: file, exist, filesize=0, unexcepted exception thrown");
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
// -----------------------------------------------------		
		// f) read file size > 0.
		try
		{
			String dataStr = "asdfgasdfg";
			byte[] data = dataStr.getBytes();

			path = dirName + File.separator + largeFileName;
			params = new FileOpenParams(volume+path, 0, 2, 0);
			netFile = driver.openFile(sess, tree, params);

			// Ten bytes are written at offset 0 and read back through the same handle into the
			// 10-byte buffer, so the expected amount is 10, filling the buffer.
			driver.writeFile(sess, tree, netFile, data, 0, data.length, 0L);
			amount = driver.readFile(sess, tree, netFile, buf, bufPos, siz, filePos);
			assertEquals("testReadFile: file, exist, filesize>0", dataStr
					.length(), amount);
		}
		catch (IOException e)
		{
			fail("testReadFile: file, exist, filesize>0, unexcepted exception thrown");
		}
		catch (Exception e)
		{
			fail("testReadFile: file, exist, filesize>0, unexcepted exception thrown");
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * test public void renameFile(SrvSession sess, TreeConnection tree, String
	 * from, String to);
	 */
	public void testRenameFile()
	{
		String oldName = null;
		String newName = null;
		File tmpFrom = null;
		File tmpTo = null;

		// a) test oldName=null
		try
		{

			oldName = null;
			newName = nullDirName + File.separator + "trnfile1.txt";
			// volume + null becomes "D1111null", a name that initPath never creates, so the rename
			// must throw IOException.
			driver.renameFile(sess, tree, volume+oldName, volume+newName);
			fail("testRenameFile: oldName=null, no exception throw");
		}
		catch (IOException e)
		{
			// success.
		}

		// b) test oldName not exist
		try
		{
			oldName = nullDirName + File.separator + "trnfile2.txt";
			newName = nullDirName + File.separator + "trnfile3.txt";
			// A missing source must be refused with IOException.
			driver.renameFile(sess, tree, volume+oldName, volume+newName);
			fail("testRenameFile: oldName not exist, no exception throw");
		}
		catch (IOException e)
		{
			// success.
		}

		// c) test newName=null
		try
		{
			oldName = dirName + File.separator + zeroFileName;
			newName = null;
			// Here the target becomes "D1111null"; the rename from an existing source must still
			// throw IOException.
			driver.renameFile(sess, tree, volume+oldName, volume+newName);
			fail("testRenameFile: newName=null, no exception throw");
		}
		catch (IOException e)
		{
			// success.
		}

		// d) test newName exist
		try
		{
			oldName = dirName + File.separator + largeFileName;
			newName = dirName + File.separator + zeroFileName;
			// Renaming onto an existing file must throw IOException.
			driver.renameFile(sess, tree, volume+oldName, volume+newName);
			fail("testRenameFile: newName exist, no exception throw");
		}
		catch (IOException e)
		{
			// success.
		}

		// e) test oldName = newName
		try
		{
			oldName = dirName + File.separator + largeFileName;
			newName = oldName;
			tmpFrom = new File(pathName + oldName);
			// Renaming a file onto itself may throw IOException, which is swallowed. If the call
			// returns, the file must still exist with its length unchanged.
			driver.renameFile(sess, tree, volume+oldName, volume+newName);
			tmpTo = new File(pathName + newName);
			assertTrue("testRenameFile: oldName=newName", (tmpFrom.exists()));
			assertEquals("", tmpFrom.length(), tmpTo.length());
		}
		catch (IOException e)
		{

		}

		// f) all right
		try
		{
			oldName = nullDirName + File.separator + "trnfile4.txt";
			newName = nullDirName + File.separator + "trnfile5.txt";
			// The source is created on disk, renamed through the driver, then checked on disk:
			// gone at the old name, present at the new name with the same length, 0 for a freshly
			// created file.
			tmpFrom = new File(pathName + oldName);
			if (!tmpFrom.exists())
			{
				tmpFrom.createNewFile();
			}

			long oldSize = tmpFrom.length();

			driver.renameFile(sess, tree, volume+oldName, volume+newName);

			tmpTo = new File(pathName + newName);
			assertFalse("testRenameFile: all is right", tmpFrom.exists());// source must be gone after rename
			assertTrue("testRenameFile: all is right "+tmpTo.getName(), tmpTo.exists());
			assertEquals("testRenameFile: all is right", oldSize, tmpTo
					.length());
		}

		catch (IOException e)
		{
			e.printStackTrace();
			fail("An IOException here. " + e.getMessage());
		}
		finally
		{
			// Both names are removed whichever way the case ended.
			if (  tmpTo != null && tmpTo.exists())
			{
				tmpTo.delete();
			}
			if (tmpFrom != null && tmpFrom.exists())
			{
				tmpFrom.delete();
			}
		}
	}

	/**
	 * test public SearchContext startSearch(SrvSession sess, TreeConnection
	 * tree, String searchPath, int attr);
	 */
	@SuppressWarnings( value = "unused")
	public void testSearchContext()
	{
		String searchPath = null;
		// The attribute value 22 is passed unchanged to every startSearch call.
		int attrib = 22;
		PririTiaSearchContext search = null;

		// a) -- filename has a '*/*' expression
		try
		{
			// Wildcard patterns, '*' at the root and '*.*' inside dir, must yield a context that
			// is not a single-file search. A failed cast to PririTiaSearchContext would also land
			// in the catch and fail.
			searchPath = "\\*";
			search = (PririTiaSearchContext) driver.startSearch(sess, tree, volume+searchPath,
					attrib);
			assertFalse("It isn't a single file search.", search
					.isSingleFileSearch());
		}
		catch (Exception e1)
		{
			fail("An Exception here.");
		}

		try
		{
			searchPath = "\\dir\\*.*";
			search = (PririTiaSearchContext) driver.startSearch(sess, tree, volume+searchPath,
					attrib);
			assertFalse("It isn't a single file search.", search
					.isSingleFileSearch());
		}
		catch (Exception e)
		{
			fail("An Exception here.");
		}

		// b) -- filename only a specific file
		try
		{
			// A plain file name must yield a single-file search.
			searchPath = "\\dir\\sizeequals0.txt";
			search = (PririTiaSearchContext) driver.startSearch(sess, tree, volume+searchPath,
					attrib);
			assertTrue("It is a single file search.", search
					.isSingleFileSearch());
		}
		catch (Exception e)
		{
			fail("An Exception here.");
		}

		// c) -- filename is "" -- dir
		try
		{
			// An empty path leaves just the volume name, which must also yield a single-file
			// search.
			searchPath = "";
			search = (PririTiaSearchContext) driver.startSearch(sess, tree,volume+ searchPath,
					attrib);
			assertTrue("It is a single file search.", search
					.isSingleFileSearch());
		}
		catch (Exception e)
		{
			fail("An exception here.");
		}

		// d) path without volume, then path = null
		try
		{
			searchPath = "\\*";
			// Without a volume prefix, or with a real null (not concatenated here), startSearch
			// must not throw; the returned context is not checked.
			search = (PririTiaSearchContext) driver.startSearch(sess, tree, searchPath,
					attrib);
		}
		catch (Exception e)
		{
			fail("An exception here.");
		}
		try
		{
			searchPath = null;
			search = (PririTiaSearchContext) driver.startSearch(sess, tree, searchPath,
					attrib);
		}
		catch (Exception e1)
		{
			fail("An exception here.");
		}

	}

	/**
	 * test public void truncateFile(SrvSession sess, TreeConnection tree,
	 * NetworkFile file, long siz);
	 */
	public void testTruncateFile()
	{
		NetworkFile netFile = null;
		File tmpFile = null;
		// siz changes per case: 1, then -1, 0, 1, and finally twice the length of testdata.
		int siz = 1;
		FileOpenParams params = null;
		String path = null;

		// a) truncate dir, so file is a dir
		try
		{
			path = nullDirName;
			params = new FileOpenParams(volume+path, 0, 2, 0);
			netFile = driver.openFile(sess, tree, params);
			// Truncating a handle opened on a directory: any exception, IOException or not, counts
			// as success.
			driver.truncateFile(sess, tree, netFile, siz);
			fail("testTruncateFile: dir, no exception thrown");
		}
		catch (Exception e)
		{
			// success.
		}

		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// b) truncate file, but file is not exist

		try
		{
			path = nullDirName + File.separator + "ttcfile1.txt";
			params = new FileOpenParams(volume+path, 0, 2, 0);
			tmpFile = new File(pathName + path);
			if (tmpFile.exists())
			{
				try {
				tmpFile.delete();
				} catch (Exception e) {}
			}
			// With the backing file deleted first, openFile or truncateFile must throw
			// IOException.
			netFile = driver.openFile(sess, tree, params);
			driver.truncateFile(sess, tree, netFile, siz);
			fail("testTruncateFile: file not exist, no exception thrown");
		}
		catch (IOException e)
		{
			// success.
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
				 if(tmpFile!=null && tmpFile.exists())
					 {
						tmpFile.delete();
					}
					
				}

			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// c) siz = -1
		try
		{
			path = fileName;
			params = new FileOpenParams(volume+path, 0, 2, 0);
			// A negative size must be rejected with IOException.
			siz = -1;
			netFile = driver.openFile(sess, tree, params);
			driver.truncateFile(sess, tree, netFile, siz);
			fail("testTruncateFile: file, siz=-1, no exception thrown");
		}
		catch (IOException e)
		{
			// success.
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// d) siz = 0
		try
		{
			// siz 0 on a newly created file: the expected on-disk length is 0. An IOException from
			// the driver is also accepted.
			siz = 0;
			path = nullDirName + File.separator + "ttcfile2.txt";
			params = new FileOpenParams(volume+path, 0, 2, 0);
			tmpFile = new File(pathName+path);
			// A failure to create the fixture is rethrown as PririTiaFileIOException so it reaches
			// its own catch and fails the case. The IOException branch below counts as success, so
			// a setup failure would otherwise pass unnoticed.
			try
			{
				tmpFile.createNewFile();
			}
			catch (IOException e)
			{
				throw new PririTiaFileIOException();
			}

			netFile = driver.openFile(sess, tree, params);
			driver.truncateFile(sess, tree, netFile, siz);
			assertEquals("testTruncateFile: file, siz(" + siz + ") = 0)", siz,
					tmpFile.length());

		}
		catch (IOException e)
		{
			// success.
		}
		catch (PririTiaFileIOException e)
		{
			fail("testTruncateFile: file, siz=0, unexcepted exception thrown");
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
				if (tmpFile != null && tmpFile.exists())
				{
					tmpFile.delete();
				}
				
			}
			catch (IOException e)
			{
				fail("testTruncateFile: file, siz=0, unexcepted exception thrown");
			}
		}

		// e) siz <= file.length()
		try
		{
			// The file is newly created and empty, so truncating to 1 lengthens it from 0 to 1
			// byte; the assertion expects length 1. An IOException from the driver is again
			// accepted.
			siz = 1;
			path = nullDirName + File.separator + "ttcfile3.txt";
			params = new FileOpenParams(volume+path, 0, 2, 0);
			tmpFile = new File(pathName + path);
			try
			{
				if (!tmpFile.exists())
				{
					tmpFile.createNewFile();
				}
			}
			catch (IOException e)
			{
				throw new PririTiaFileIOException();

			}

			netFile = driver.openFile(sess, tree, params);
			driver.truncateFile(sess, tree, netFile, siz);
			assertEquals("testTruncateFile: file, siz(" + siz
					+ ") <= file.length(" + tmpFile.length() + ")", siz, tmpFile
					.length());
		}
		catch (IOException e)
		{
			// success.
		}
		catch (PririTiaFileIOException e)
		{
			fail("testTruncateFile: file, siz<=file.length, unexcepted exception thrown");
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
				if (tmpFile != null && tmpFile.exists())
				{
					tmpFile.delete();
				}
				
			}
			catch (IOException e)
			{
				fail("testTruncateFile: file, siz=0, unexcepted exception thrown");
			}
		}

		// f) siz > file.length()
		try
		{
			// siz is 40 * 2 = 80 for a new empty file, so the driver must extend it to 80 bytes on
			// disk. Unlike the two cases before, an IOException fails here.
			siz = testdata.length * 2;
			path = nullDirName + File.separator + "ttcfile4.txt";
			params = new FileOpenParams(volume+path, 0, 2, 0);
			
			tmpFile = new File(pathName + path);
			try
			{
				tmpFile.createNewFile();
			}
			catch (IOException e)
			{
				throw new PririTiaFileIOException();
			}

			netFile = driver.openFile(sess, tree, params);
			driver.truncateFile(sess, tree, netFile, siz);
			assertEquals("testTruncateFile: file, siz(" + siz
					+ ") <= file.length(" + tmpFile.length() + ")", siz, tmpFile
					.length());
		}
		catch (IOException e)
		{
			fail("An exception here");
		}
		catch (PririTiaFileIOException e)
		{
			fail("testTruncateFile: file, siz>file.length, unexcepted exception thrown");
		}
		finally
		{
			try
			{
				driver.closeFile(sess, tree, netFile);
				if (tmpFile != null && tmpFile.exists())
				{
					tmpFile.delete();
				}
				
			}

			catch (IOException e)
			{
				fail("testTruncateFile: file, siz=0, unexcepted exception thrown");
			}
		}
	}

	public void testFileExists()
	{
		// The local fileName shadows the field. Expected codes are 2 for a directory, 1 for a
		// regular file and 0 for an absent entry.
		String fileName = File.separator + "dir";
		assertTrue(driver.fileExists(sess, tree,volume+fileName) == 2);
		fileName = File.separator + "testdata.txt";
		assertTrue(driver.fileExists(sess, tree,volume+fileName) == 1);
		fileName = File.separator + "dir/sizeequals0.txt";
		assertTrue(driver.fileExists(sess, tree,volume+fileName) == 1);
		// volume + null is the text "D1111null", which initPath never creates, so 0 is expected.
		fileName = null;
		assertTrue(driver.fileExists(sess, tree,volume+fileName) == 0);
		try
		{
			// An empty name leaves the volume root, which must be reported as a directory.
			fileName = "";
			assertTrue(driver.fileExists(sess, tree,volume+fileName) == 2);
		}
		catch (Exception e)
		{
			fail("An exception here.");
		}
		// A name that no fixture creates must report 0.
		fileName = File.separator + "aaa.bbb";
		assertTrue(driver.fileExists(sess, tree,volume+fileName) == 0);

	}

}
