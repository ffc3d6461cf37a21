/*
 * Times repeated file-system requests against a module that a subclass supplies through
 * loadModule. JUnit 3 calls setUp before each test to store that module as the target, and calls
 * tearDown afterwards to pass it to unloadModule. Each test builds a FileIdentifier for the shared
 * session from one of the path fields, which start null and hold whatever loadModule set. The test
 * wraps that identifier in one or two requests and calls testSendRequest, which loops testCount
 * times through a SynchManager and prints the totals through showPerformance. testCount is static,
 * so one value governs every instance and subclass.
 */
package com.priritia.fileSystem.implementations.performancetester;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.SynchManager;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.FlushFileRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.TruncateFileRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public abstract class FileSystemPerformanceTest extends TestCase {

    /**
     * Built with needResponse true, so each batch sent to it is answered within the same call;
     * subclasses read it through getLowerLayer when loadModule stacks the module on it.
     */
    private MockLowerFileSystem lowerLayer = new MockLowerFileSystem(true);
    private final SessionIdentifier sessionID = new SessionIdentifier(
            "TestSessionName", "TestUserName");
    /**
     * Stays null until setUp stores what loadModule returns, and stays null if that load returns
     * null.
     */
    private FileSystemInterface target = null;

    /**
     * 测试的次数，默认为1000次
     */
    private static long testCount = 1000;

    /**
     * 测试文件夹的最多的层次数，默认为1000层
     */
    private int childCount = 1000;

    /**
     * 测试用如目录名
     */
    private String testParentFolder = null;

    /**
     * 测试用子目录（深层次测试时，testChildFolder是
     * {@link #testParentFolder}的子文件夹）
     */
    private String testChildFolder = null;

    /**
     * 测试文件
     */
    private String testFile = null;

    /**
     * Creates the a test unit.
     */
    public FileSystemPerformanceTest() {
    }

    /**
     * JUnit 3 calls this before each test method, so every test works on a freshly loaded module
     * and on the path fields that this load set.
     */
    public void setUp() {
        target = loadModule();
    }

    /**
     * Receives the current target, which may be null or one swapped in through setTarget.
     */
    public void tearDown() {
        unloadModule(target);
    }

    /**
     * 加载目标测试用a_2并构建测试环境
     */
    public abstract FileSystemInterface loadModule();

    /**
     * 卸载目标测试用a_2
     */
    public abstract void unloadModule(FileSystemInterface fileSystem);

    public void testGetDirectoryInfo() {
        FileIdentifier fileID = new FileIdentifier(sessionID,
                testParentFolder);

        testSendRequest(new GetFileInfoRequest(fileID), target);
    }

    /**
     * Sends a create and then a delete of the same path in one batch, so the two-action path is
     * used and the average is divided by twice the count.
     */
    public void testCreateDirectory() {
        FileIdentifier fileID = new FileIdentifier(sessionID,
                testChildFolder);

        testSendRequest(new CreateDirectoryRequest(fileID),
                new DeleteRequest(fileID), target);
    }

    /**
     * Uses the child folder path, not testFile, as the new file's path, paired with a delete of
     * it.
     */
    public void testCreateFile() {
        FileIdentifier fileID = new FileIdentifier(sessionID,
                testChildFolder);

        testSendRequest(new CreateFileRequest(fileID),
                new DeleteRequest(fileID), target);
    }

    public void testFlushFile() {
        FileIdentifier fileID = new FileIdentifier(sessionID, testFile);

        testSendRequest(new FlushFileRequest(fileID), target);
    }

    public void testGetFileDataFile() {
        FileIdentifier fileID = new FileIdentifier(sessionID, testFile);

        testSendRequest(new GetFileDataRequest(fileID, 0, 1024, new FileHash()),
                target);
    }

    public void testSetFileDataFile() {
        FileIdentifier fileID = new FileIdentifier(sessionID, testFile);
        byte[] data = new byte[1024];
        Arrays.fill(data, (byte) 'a');

        testSendRequest(new SetFileDataRequest(fileID, 0, 1024, data, 0,
                new FileHash()), target);
    }

    public void testGetFileInfo() {
        FileIdentifier fileID = new FileIdentifier(sessionID, testFile);

        testSendRequest(new GetFileInfoRequest(fileID), target);
    }

    public void testMoveFile() {
        FileIdentifier sourceFileID = new FileIdentifier(sessionID, testFile);
        // Appending the int 1 adds the digit as text, so "/V11/V2999/aaa.txt" becomes
        // "/V11/V2999/aaa.txt1".
        FileIdentifier destinationFileID = new FileIdentifier(sessionID,
                testFile + 1);

        // The second move swaps source and destination, so each batch moves the file there and
        // back.
        testSendRequest(new MoveRequest(sourceFileID, destinationFileID
                .getPathName()), new MoveRequest(destinationFileID, sourceFileID
                .getPathName()), target);
    }

    public void testOpenAndCloseFile() {
        FileIdentifier fileID = new FileIdentifier(sessionID, testFile);

        testSendRequest(new OpenRequest(fileID, 3),
                new CloseRequest(fileID), target);
    }

    public void testOpenDirectory() {
        FileIdentifier fileID = new FileIdentifier(sessionID,
                testParentFolder);

        // Unlike the file test, the directory open has no matching close, so it goes through the
        // single-request path.
        testSendRequest(new OpenRequest(fileID, 1),
                target);
    }

    public void testTruncateFile() {
        FileIdentifier fileID = new FileIdentifier(sessionID, testFile);

        testSendRequest(new TruncateFileRequest(fileID, 2048), target);
    }

    public void testGetChildList() {
        FileIdentifier fileID = new FileIdentifier(sessionID, testParentFolder);

        testSendRequest(new GetChildListRequest(fileID, // folder
                "*", // filePattern
                0, // startPosition
                1024, // requestCount
                (short) 0), // detailLevel
                target);
    }

    /**
     * Builds a new SynchManager over the target on each call and one single-element list that
     * every iteration reuses, then calls sendAndWait testCount times.
     */
    private static void testSendRequest(PririTiaFileAction fileAction,
            FileSystemInterface target) {
        // Captured before the loop so that each iteration can put the original identifier back.
        // This undoes any change the send makes to the shared request object before it goes out
        // again.
        FileIdentifier fileID = fileAction.getFile();
        SynchManager synchManager = new SynchManager(target);

        List fileActionList = new ArrayList(1);
        fileActionList.add(fileAction);

        // The clock starts after the manager and list exist, so only the loop is measured; at
        // millisecond resolution a very fast run can show 0.
        long startAt = System.currentTimeMillis();
        for (int i = 0; i < testCount; i++) {
            synchManager.sendAndWait(fileActionList, 1000);

            fileAction.setFile(fileID);
        }
        long duringTime = System.currentTimeMillis() - startAt;

        showPerformance(duringTime, fileAction, target);
    }

    private static void testSendRequest(PririTiaFileAction fileActionA,
            PririTiaFileAction fileActionB, FileSystemInterface target) {
        FileIdentifier fileIDA = fileActionA.getFile();
        FileIdentifier fileIDB = fileActionB.getFile();
        SynchManager synchManager = new SynchManager(target);

        // Here timing starts before the list is built, so list construction falls inside the
        // measured span.
        long startAt = System.currentTimeMillis();
        List fileActionList = new ArrayList(1);
        fileActionList.add(fileActionA);
        fileActionList.add(fileActionB);
        for (int i = 0; i < testCount; i++) {
            synchManager.sendAndWait(fileActionList, 1000);

            // Each batch carries A then B in that order, and both identifiers are restored after
            // every batch.
            fileActionA.setFile(fileIDA);
            fileActionB.setFile(fileIDB);
        }
        long duringTime = System.currentTimeMillis() - startAt;

        showPerformance(duringTime, fileActionA, fileActionB, target);
    }

    /**
     * Each iteration sent two requests, so the average divides by testCount * 2: 1000 iterations
     * in 500 ms give 500 / 2000 = 0.25 ms. With testCount 0 the double division yields NaN or
     * Infinity and does not throw.
     */
    protected static void showPerformance(long duringTime,
            PririTiaFileAction fileActionA, PririTiaFileAction fileActionB,
            FileSystemInterface target) {
        System.out
                .println("------------------------ test result -----------------------------");
        System.out.println("Test module: " + target.getClass() + ";");
        System.out.println("send " + fileActionA.getClass() + " & "
                + fileActionB.getClass() + " " + testCount + " times;");
        System.out.println("cost time " + duringTime + " milliseconds;");
        System.out.println("average time " + (duringTime / (double) (testCount * 2))
                + " milliseconds per time");
    }

    /**
     * Divides by testCount alone: 1000 sends in 250 ms give 0.25 ms per request.
     */
    protected static void showPerformance(long duringTime,
            PririTiaFileAction fileAction, FileSystemInterface target) {
        System.out
                .println("------------------------ test result -----------------------------");
        System.out.println("Test module: " + target.getClass() + ";");
        System.out.println("send " + fileAction.getClass() + " " + testCount
                + " times;");
        System.out.println("cost time " + duringTime + " milliseconds;");
        System.out.println("average time " + (duringTime / (double) testCount)
                + " milliseconds per time");
    }

    public static long getTestCount() {
        return testCount;
    }

    /**
     * Static, so the new value applies to every instance and must be set before a test method
     * runs; zero or a negative value skips the send loop.
     */
    public static void setTestCount(long newTestCount) {
        testCount = newTestCount;
    }

    public MockLowerFileSystem getLowerLayer() {
        return lowerLayer;
    }

    /**
     * Subclasses read the layer inside loadModule during setUp, so a replacement must be set
     * before then to take effect.
     */
    public void setLowerLayer(MockLowerFileSystem lowerLayer) {
        this.lowerLayer = lowerLayer;
    }

    public SessionIdentifier getSessionID() {
        return sessionID;
    }

    public String getTestChildFolder() {
        return testChildFolder;
    }

    public void setTestChildFolder(String testChildFolder) {
        this.testChildFolder = testChildFolder;
    }

    public String getTestFile() {
        return testFile;
    }

    public void setTestFile(String testFile) {
        this.testFile = testFile;
    }

    public String getTestParentFolder() {
        return testParentFolder;
    }

    public void setTestParentFolder(String testParentFolder) {
        this.testParentFolder = testParentFolder;
    }

    public int getChildCount() {
        return childCount;
    }

    /**
     * Read by subclasses while they build the module; VirtualDirectoryPerformanceTest adds
     * childCount - 1 child directories.
     */
    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public FileSystemInterface getTarget() {
        return target;
    }

    /**
     * Replacing the target after setUp changes where later requests go and what tearDown unloads.
     */
    public void setTarget(FileSystemInterface target) {
        this.target = target;
    }
}
