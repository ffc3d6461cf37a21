/*
 * Runs batches of file actions off the caller's thread. sendFileActions hands each list to the
 * shared WorkDistributor. The worker has the FileActionExecutor turn the actions into responses
 * and passes the response list to every registered listener. The synchronized listener list is
 * shared between the threads that register listeners and the workers. Transcoders are forwarded to
 * the executor.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.util.CollectionUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PririTiaJavaFileAdapter implements com.priritia.fileSystem.FileSystemInterface {
    private static final Logger logger = LoggerFactory.getLogger(PririTiaJavaFileAdapter.class);

    private final List fileActionListenerList = Collections.synchronizedList(new ArrayList(10));
    private final FileActionExecutor requestHandler = new FileActionExecutor();

    public void addFileActionListener(com.priritia.fileSystem.FileActionListener fileActionListener) {
        assert (fileActionListener != null);

        // A listener already present is not added a second time.
        if (!fileActionListenerList.contains(fileActionListener)) {
            fileActionListenerList.add(fileActionListener);
        }
    }
    public void removeFileActionListener(com.priritia.fileSystem.FileActionListener fileActionListener) {
        assert (fileActionListener != null);

        fileActionListenerList.remove(fileActionListener);
    }
    /**
     * Returns before any action runs. Null or empty lists are only logged. Errors raised while
     * handling a batch are logged and never reach the caller.
     */
    public void sendFileActions(final List fileActionList) {
    	if (CollectionUtil.isEmptyList(fileActionList)) {
			logger.debug("fileActionList is empty");
			return;
		}
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    handleRequest(fileActionList);
                } 
                catch (Exception e) {
					logger.error("", e);
                }
            }
        };
        WorkDistributor.getWorkDistributorSingleton().doWork(
			2,
			runnable);
    }
    
    private void handleRequest(List fileActionList){
    	List responseList = requestHandler.executeFileActionList(fileActionList);
    	
            // Iterating a copy lets listeners be added or removed while responses are delivered. A
            // listener that throws is logged, and the remaining listeners are still called.
            java.util.Iterator itr = new ArrayList(fileActionListenerList).iterator();
            while (itr.hasNext()) {
                com.priritia.fileSystem.FileActionListener fileActionListener =
                    (com.priritia.fileSystem.FileActionListener) itr.next();
                try {
                    fileActionListener.receiveFileActions(responseList);
                }
				catch (Exception e) {
					logger.error(
						"[executeFileActions] receiveFileActions error: " +
						e.getMessage());
				}
            }
    }
    void addTranscodingHandler(com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.Transcoder transcodingHandler){
    	requestHandler.addTranscodingHandler(transcodingHandler);
    }
    void removeTranscodingHandler(com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.Transcoder transcodingHandler){
    	requestHandler.removeTranscodingHandler(transcodingHandler);
    }
    
    FileActionExecutor getRequestHandler() {
        return requestHandler;
    }
}
