package com.priritia.fileSystem.implementations.d;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * VirtualDirectoryDecorator.
 */
public class VirtualDirectoryDecorator implements com.priritia.fileSystem.FileSystemInterface  {
    /**
     * Listeners are held in a CopyOnWriteArrayList. Iteration in responseFileActions works on a
     * snapshot, so adding or removing a listener during delivery cannot break the loop.
     */
    private static final Logger log = LoggerFactory.getLogger(VirtualDirectoryDecorator.class);
    private final List fileActionListenerList = new CopyOnWriteArrayList();
    private VirtualDirectoryAdapter virtualDirectoryAdapter;


    /**
     * Standard VirtualDirectoryDecorator constructor.
     * Register FileActionListener with the m_FileSystem.
     *
     * @param supplier - iFileSystemSupplier reference to the file system.
     */
    //Registers a filesystem, with because we are a filesystem, this is how we are attached
    public VirtualDirectoryDecorator(com.priritia.fileSystem.FileSystemInterface supplier) {
        // create the listener (used by adapter)
        VirtualDirectoryListener listener = new VirtualDirectoryListener(this,supplier);
        // register listener with the file system
        supplier.addFileActionListener(listener);
        // create adapter
        virtualDirectoryAdapter = new VirtualDirectoryAdapter(this,supplier);
    }

    /**
     * Add a file action listener to the list of listeners.
     * For a file action listener to be informed of all file actions
     * all must have an implementation of addFileActionListener.
     *
     * @see com.priritia.fileSystem.FileSystemInterface#addFileActionListener
     */
    public void addFileActionListener(FileActionListener fileActionListener) {
        // if list doesn't contain fileActionListener then add fileActionListener
        if (!fileActionListenerList.contains(fileActionListener)){
            // A listener already in the list is ignored, so each listener receives a response list
            // at most once.
            fileActionListenerList.add(fileActionListener);
        }
    }

    /**
     * Remove a file action listener from the list of file listeners.
     *
     * @see com.priritia.fileSystem.FileSystemInterface#removeFileActionListener
     */

    public void removeFileActionListener(FileActionListener fileActionListener)  {
        // Failures while removing are logged and never reach the caller.
        try {
            // if list contains fileActionListener then remove it.
            if (fileActionListenerList.contains(fileActionListener)){
                fileActionListenerList.remove(fileActionListener);
            }
        }
        catch(Exception e){
            log.error("[removeFileActionListener] error:" + e.getMessage(),e);
        }
    }

    /**
     * Send a file action.
     * Perform on separate thread.
     *  @param fileActions a list of file actions
     *
     * @see com.priritia.fileSystem.FileSystemInterface#sendFileActions
     */
    public void sendFileActions(List fileActions) {
        // This check runs only when assertions are enabled.
        assert com.priritia.fileSystem.FileActionUtil.assertPririTiaFileActionList(fileActions);

        try {
            List tempFileActions = null;
            // The copy is taken under the caller's list lock. The worker thread then reads a
            // snapshot that the caller can no longer change.
            synchronized(fileActions) {
                tempFileActions = new ArrayList(fileActions);
                Collections.copy(tempFileActions,fileActions);
            }
            final List destFileActions = tempFileActions;
            // if there are no registered file action listeners
            // don't send the response back on a separate thread
            if (fileActionListenerList == null || fileActionListenerList.size() == 0 ) {
               return; // no file action listeners
            }
            else {
                // define a runnable for handling the file action request
                // and send a response back to the listeners.
                Runnable runnable = new Runnable() {
                    public void run() {
                         // This call sits outside the try, so an exception from analyzeRequest is
                         // not logged here and leaves run() to the work distributor.
                         List responseList = virtualDirectoryAdapter.analyzeRequest(destFileActions);
                        try {
                            responseFileActions(responseList);
                        } catch (Exception e) {
                            log.error("[sendFileActions] error:" + e.getMessage(),e);
                        }
                    }
                };
                // This returns before the adapter runs, so the caller gets no result and no error
                // from the analysis.
                WorkDistributor.getWorkDistributorSingleton().doWork(2,runnable); // perform request in a separate thread
            }
        }
        catch(Exception e){
            log.error("[sendFileActions] error:" + e.getMessage(),e);
        }
    }

    /**
     * Response file actions to the listeners.
     *
     * @param responseList the list of file actions provided by the virtualDirectoryAdapter
     * @throws PririTiaException thrown if there are problems sending.
     */
    void responseFileActions(List responseList) throws PririTiaException {

        // if there are no registered file action listeners
        // don't send the response back to anyone.
        if (fileActionListenerList == null || fileActionListenerList.size() == 0 ) {
                 return; // no file action listeners
        }
        // check to see there are file actions to send.
        else if (responseList != null && responseList.size() != 0 ) {
            // send response back
            Iterator iterator = fileActionListenerList.iterator();
            while(iterator.hasNext()) {
                FileActionListener fileActionListener = (FileActionListener)iterator.next();
                try {
                    fileActionListener.receiveFileActions(responseList);
                } catch (Exception e) {
                    log.error("[responseFileActions] receiveFileActions error:" + e.getMessage(),e);
                    log.error("[responseFileActions] fileActionListener error:" + fileActionListener.toString());
                    throw new PririTiaException("[responseFileActions] receiveFileActions error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Add a virtual directory pririTia directory.
     * A virtual directory points to some final destination fileIdentifier.
     * The virtual directory is not real, it is just a placeholder for
     * the translateToLogical and translateToVirtual methods.
     *
     * @param virtualParentDirectory   - parent virtual directory id to this new virtual directory
     *                             that points to the fileIdentifier specified for parameter logicalDirectory.
     *
     * @param virtualChildDirectory    - virtual child directory name that points to the fileIdentifier specified
     *                             for parameter logicalDirectory.
     * @param logicalDirectory - the fileIdentifier that the virtualDirectoryFileId points to.
     */
    public void addVirtualDirectory(FileIdentifier virtualParentDirectory, FileIdentifier virtualChildDirectory , FileIdentifier logicalDirectory)  throws PririTiaException {
        // Virtual directory bookkeeping and translation all go to the adapter. This class itself
        // only fans responses out to listeners.
        virtualDirectoryAdapter.addVirtualDirectory(virtualParentDirectory,virtualChildDirectory,logicalDirectory);
    }

    /**
     * Remove a virtual directory from the virtual directory source.
     *
     * @param virtualChildDirectoryFileId - the virtual directory id to remove.
     * @see VirtualDirectoryAdapter#removeVirtualDirectory
     */
    public void removeVirtualDirectory(FileIdentifier virtualChildDirectoryFileId) throws PririTiaException {
        virtualDirectoryAdapter.removeVirtualDirectory(virtualChildDirectoryFileId);
    }

    /**
     * Method that removes all virtual directories for a sessionIdentifier.
     * This method should be used to remove virtual directories when a
     * session is ended.
     *
     * @param sessionId - the session identifier which is associated with all of the virtual
     * directories you wish to remove.
     * @throws PririTiaException - if there are problems removing the virtual directories.
     * @see VirtualDirectoryAdapter#removeVirtualDirectoryList
     */
    public void removeVirtualDirectories(SessionIdentifier sessionId) throws PririTiaException {
        virtualDirectoryAdapter.removeVirtualDirectoryList(sessionId);
    }

    /**
     * Get a list of virtual directories for the sessionIdentifier provided.
     * This method is useful for pruning the virtual directory source of virtual directories.
     * Depending on the implementation of the virtual directory source, this may return
     * all of the virtual directories every defined.
     *
     * @param sessionId - sessionIdentifier for a virtual user.  All user are uniquely identified by their sessionIdentifier.
     * @return list of FileIdentifier(s)  - represents the virtual directories associated with the sessionId.
     * @throws PririTiaException - if there are problems getting the list.
     * @see VirtualDirectoryAdapter#getVirtualDirectoryList
     */
    public List getVirtualDirectoryList(SessionIdentifier sessionId) throws PririTiaException {
        return virtualDirectoryAdapter.getVirtualDirectoryList(sessionId);
    }

    /**
     * Translate a fileIdentifier to a FileIdentifier.
     * @param logicalFileId - the fileIdentifier to translate to a virtualDirectoryFileId.
     *
     * @return FileIdentifier - virtual translation of the logicalFileIdentifier
     * @throws PririTiaException - thrown if there are issues translating the fileIdentifier.
     * @see VirtualDirectoryAdapter#translateToVirtual
     */
    public FileIdentifier translateToVirtual(FileIdentifier logicalFileId) throws PririTiaException {
        return virtualDirectoryAdapter.translateToVirtual(logicalFileId);
    }

    /**
     * Translate a virtualDirectoryFileId to a FileIdentifier.
     *
     * @param virtualFileId - the FileIdentifier which represents a virtual directory.
     * @return FileIdentifier - represents the logicalFileId which is the translation of the fileId parameter.
     * @throws PririTiaException - if the fileIdentifier could not be translated.
     * @see VirtualDirectoryAdapter#translateToLogical
     */
    public FileIdentifier translateToLogical(FileIdentifier virtualFileId) throws PririTiaException {
        return virtualDirectoryAdapter.translateToLogical(virtualFileId);
    }

}
