/*
 * Times each batch of file actions from send to response and logs it, while passing every batch
 * through to the wrapped file system unchanged. sendFileActions stores a record under the first
 * request's action ID in a shared concurrent map and stamps its start time before forwarding.
 * receiveFileActions removes the record with the first response's action ID, stamps the end time
 * and logs it. Change-notification subscriptions and notifications are never timed. Any failure
 * while recording is logged and swallowed, so forwarding always goes ahead.
 */
package com.priritia.fileSystem.implementations.h;

import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileSystemDecorator;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.RemoveChangeNotificationRequest;
import com.priritia.util.CollectionUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PerformanceFileSystem extends FileSystemDecorator {
    private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceFileSystem.class);

    /**
     * Holds the open records, keyed by the Integer action ID of each batch's first request; the
     * concurrent map lets the send and receive paths use it without extra locking, and an entry
     * whose response never comes stays here.
     */
    public final Map fileActionMap = new ConcurrentHashMap();

    public PerformanceFileSystem(FileSystemInterface fileAdapter) {
        super(fileAdapter);
    }

    /**
     * Recording comes before forwarding, so the map entry and start time exist before any response
     * can arrive.
     */
    public void sendFileActions(List requestList) {
        if (CollectionUtil.isEmpty(requestList)) {
            return;
        }
        startRecord(requestList);
        super.sendFileActions(requestList);
    }

    /**
     * Record the request here
     */
    private void startRecord(List requestList) {
        try {
            // Only the first action decides whether the batch is timed and which ID it is filed
            // under.
            final PririTiaFileAction request = (PririTiaFileAction) requestList.get(0);
            if (request instanceof AddChangeNotificationRequest
                    || request instanceof RemoveChangeNotificationRequest) {
                // We don't care about this.
                return;
            }
            final PerformanceRecord entry = new PerformanceRecord(requestList);

            // A second batch with the same action ID replaces the earlier record, so the earlier
            // one is never logged.
            fileActionMap.put(new Integer(request.getActionID()), entry);

            entry.start();
        } catch (Exception e) {
            // Any exception, including a ClassCastException for an element that is not a
            // PririTiaFileAction, is only logged, so the caller's forwarding still runs.
            LOGGER.error(requestList, e);
        }
    }

    public void receiveFileActions(List responseList) {
        if (CollectionUtil.isEmpty(responseList)) {
            return;
        }
        endRecord(responseList);
        super.receiveFileActions(responseList);
    }

    /**
     * End the recording
     */
    private void endRecord(List responseList) {
        try {
            final PririTiaFileAction response = (PririTiaFileAction) responseList.get(0);
            if (response instanceof PririTiaChangeNotification) {
                // We don't care about this here.
                return;
            }
            // Removing rather than reading means each record is logged at most once; a later
            // response with the same ID finds nothing.
            final PerformanceRecord entry = (PerformanceRecord) fileActionMap.remove(new Integer(response
                    .getActionID()));
            // Responses with no open record, such as replies to the skipped subscription requests,
            // are forwarded without logging.
            if (entry == null) {
                return;
            }
            entry.end(responseList);
            LOGGER.info(entry.toString());

        } catch (Exception e) {
            LOGGER.error(responseList, e);
        }
    }

    /**
     * Holds one round trip. Both lists are copied, so later changes to the caller's lists do not
     * alter what gets logged.
     */
    private class PerformanceRecord {
        private List requestList = null;

        private List responseList = null;

        private long startTime = 0;

        private long endTime = 0;

        private PerformanceRecord(List requestList) {
            super();
            this.requestList = new ArrayList(requestList);
        }

        private void start() {
            startTime = System.currentTimeMillis();
        }

        private void end(List responseList) {
            endTime = System.currentTimeMillis();
            this.responseList = new ArrayList(responseList);
        }

        public String toString() {
            String result = "\nPerformance log:\n";
            result += "Reqeust list:\n" + requestList + "\n";
            result += "response list:\n" + responseList + "\n";
            result += "Start at " + startTime + "\n";
            result += "End at   " + endTime + "\n";
            // For example, a start at 1000 and an end at 1250 print "During 250 milliseconds".
            result += "During " + (endTime - startTime) + " milliseconds\n";
            return result;
        }
    }
}
