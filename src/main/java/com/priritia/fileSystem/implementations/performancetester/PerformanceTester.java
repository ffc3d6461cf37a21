/*
 * Times each kind of file action against the Java file adapter, with each of the child volumes
 * mapped to one local folder. loadModule registers volume mappings D0 to D(n-1) in the global
 * VolumeMappingRegistry, points the test paths at the last of them and returns the adapter wrapped
 * in a NotificationFileSystem; unloadModule removes the same mappings. multipleTest runs six timed
 * phases in a fixed order (create, open, write, read, close, delete), because each phase needs the
 * files left by the one before. Every phase sends one action at a time through a SynchManager and
 * reports the elapsed milliseconds.
 */
package com.priritia.fileSystem.implementations.performancetester;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.NotificationFileSystem;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Measures the time taken by each kind of file action against the Java file adapter,
 * with one mapped directory per child.
 */
public class PerformanceTester extends FileSystemPerformanceTest {
    public com.priritia.fileSystem.FileSystemInterface loadModule() {
        PririTiaJavaFileAdapter fs = new PririTiaJavaFileAdapter();
        // With a child count of 3, keys D0, D1 and D2 are all mapped to the same local folder.
        for(int i=0; i<getChildCount(); i++){
            String directory = "D" + i;
            com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().addMapping(directory,
                                                                  "c:/temp/mionetjavafileadapter");
        }


        // The last mapped volume holds the test paths, e.g. "/D2", "/D2/sharedFile.txt" and
        // "/D2/testfolder111".
        setTestParentFolder("/D" + (getChildCount() - 1));
        setTestFile(getTestParentFolder() + "/sharedFile.txt");
        setTestChildFolder(getTestParentFolder() + "/testfolder" + (111));

        // The mappings live in a singleton registry, not in the returned object, so they outlast
        // it until unloadModule runs.
        return new NotificationFileSystem(fs);
    }
    
    public void unloadModule(com.priritia.fileSystem.FileSystemInterface fs) {
        // Removes the keys by index again, so getChildCount must return the same value here as
        // during loadModule.
        for(int i=0; i<getChildCount(); i++){
            String directory = "D" + i;
            com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().removeMapping(directory);
        }
    }
    
    /**
     * Creates, opens, writes, reads, closes and deletes files named after the test file,
     * timing each kind of action separately.
     */
    public void multipleTest() {
        PririTiaFileAction fileAction = null;
        // One list is reused: each action is added, sent alone, then removed at index 0 so the
        // next send again carries exactly one action.
        List fileActionList = new ArrayList(1);
        com.priritia.fileSystem.SynchManager synchManager = new com.priritia.fileSystem.SynchManager(getTarget());

        // Each phase indexes this array up to getTestCount, so the test count must not exceed
        // 1000.
        FileIdentifier fileIDs[] = new FileIdentifier[1000];
        for(int j=0; j<fileIDs.length; j++){
            // Appends the index to the test file path, e.g. "/D2/sharedFile.txt0" through
            // "/D2/sharedFile.txt999".
            fileIDs[j] = new FileIdentifier(getSessionID(),
                getTestFile() + j);
        }

        //Create file
        long decodetimeinms = System.currentTimeMillis();
        // The measured time includes building each request and the list handling, not only the
        // round trip.
        for(int j=0; j<getTestCount(); j++) {
            fileAction = new CreateFileRequest(fileIDs[j]);
            fileActionList.add(fileAction);
            synchManager.sendAndWait(fileActionList, 1000);
            fileActionList.remove(0);
        }
        // Elapsed wall-clock milliseconds for the whole phase; showPerformance receives the last
        // action built, whose type matches the phase.
        decodetimeinms = System.currentTimeMillis() - decodetimeinms;
        showPerformance(decodetimeinms,
                        fileAction, getTarget());

        //Open file
        decodetimeinms = System.currentTimeMillis();
        for(int j=0; j<getTestCount(); j++) {
            fileAction = new OpenRequest(fileIDs[j],
                           3);
            fileActionList.add(fileAction);
            synchManager.sendAndWait(fileActionList, 1000);
            fileActionList.remove(0);
        }
        decodetimeinms = System.currentTimeMillis() - decodetimeinms;
        showPerformance(decodetimeinms,
                        fileAction, getTarget());

        //Write
        byte[] data = new byte[1000];
        // Filling the buffer with a repeated byte value happens before the timer starts, so it is
        // not counted.
        Arrays.fill(data, (byte)97);
        decodetimeinms = System.currentTimeMillis();
        for(int j=0; j<getTestCount(); j++) {
            // Writes the whole 1000-byte buffer at offset 0 of each file opened in the previous
            // phase.
            fileAction = new SetFileDataRequest(fileIDs[j], 0, data.length,
                data, null);
            fileActionList.add(fileAction);
            synchManager.sendAndWait(fileActionList, 1000);
            fileActionList.remove(0);
        }
        decodetimeinms = System.currentTimeMillis() - decodetimeinms;
        showPerformance(decodetimeinms,
                        fileAction, getTarget());

        //Read
        decodetimeinms = System.currentTimeMillis();
        for(int j=0; j<getTestCount(); j++) {
            // Reads from offset 100, using a new FileHash for each request.
            fileAction = new GetFileDataRequest(fileIDs[j], 100, data.length,
                new FileHash());
            fileActionList.add(fileAction);
            synchManager.sendAndWait(fileActionList, 1000);
            fileActionList.remove(0);
        }
        decodetimeinms = System.currentTimeMillis() - decodetimeinms;
        showPerformance(decodetimeinms,
                        fileAction, getTarget());

        //Close
        decodetimeinms = System.currentTimeMillis();
        for(int j=0; j<getTestCount(); j++) {
            fileAction =new CloseRequest(fileIDs[j]);
            fileActionList.add(fileAction);
            synchManager.sendAndWait(fileActionList, 1000);
            fileActionList.remove(0);
        }
        decodetimeinms = System.currentTimeMillis() - decodetimeinms;
        showPerformance(decodetimeinms,
                        fileAction, getTarget());

        //Delete
        decodetimeinms = System.currentTimeMillis();
        // Runs last, after close, so every created file is removed.
        for(int j=0; j<getTestCount(); j++) {
            fileAction = new DeleteRequest(fileIDs[j]);
            fileActionList.add(fileAction);
            synchManager.sendAndWait(fileActionList, 1000);
            fileActionList.remove(0);
        }
        decodetimeinms = System.currentTimeMillis() - decodetimeinms;
        showPerformance(decodetimeinms,
                        fileAction, getTarget());
    }
}
