package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.MoveChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.TimeoutChangeNotification;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.smb.server.notify.NotifyRequest;
import com.drabedor.smb.server.notify.NotifyRequestListener;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Title: NotificationHandler</p>
 *
 * <p>Description: Notification Handler. </p>
 *  
 */

class NotificationHandler implements NotificationListener, NotifyRequestListener {

	/**
	 * Bridges PririTia change notifications to the JLAN change handler and keeps a reference-counted
	 * watch per folder, keyed by PririTia path.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(NotificationHandler.class);

	/**
	 * Keys are FileIdentifiers already turned into PririTia paths; values are WatchEntry objects.
	 */
	private Map watchedFileMap = new ConcurrentHashMap();

	private final DiskDeviceContext deviceContext;

	private final FileActionSender fileActionSender;

	private final String deviceName;

	/**
	 * Folder watch entry. 
	 */
	private class WatchEntry {
		/**
		 * Equality and hash use only actionID, so notifyChange can test membership with a fresh
		 * entry whatever the count.
		 */
		private final int actionID;

		private int count = 0;

		private WatchEntry(int actionID) {
			this.actionID = actionID;
			// The first requester of a watch counts as one.
			count = 1;
		}

		private void increaseCount() {
			this.count++;
		}

		public int hashCode() {
			return actionID;
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj instanceof WatchEntry) {
				return this.actionID == ((WatchEntry) obj).actionID;
			} else {
				return false;
			}
		}

		/**
		 * Reduce count by one. 
		 * @return true if count is more than zero; 
		 *         and false if count is zero and less than.
		 */
		private boolean reduceCount() {
			// The count never drops below zero; false means the last watcher has left.
			this.count--;
			if (this.count <= 0) {
				this.count = 0;
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param ctx
	 *            Device context.
	 * @param sender
	 *            File action sender.
	 */
	NotificationHandler(DiskDeviceContext ctx,
			FileActionSender sender) {
		this.deviceContext = ctx;
		// A device named "share" gives "/share", which is used both to filter incoming paths and
		// to strip them for JLAN.
		this.deviceName = "/" + deviceContext.getDeviceName();
		this.fileActionSender = sender;

		// Registration happens in the constructor, so notifications can arrive as soon as
		// construction ends.
		this.fileActionSender.addNotificationListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.priritia.fileSystem.implementations.pririTiaJlanAdapter.NotificationListener#notifyChange(java.util.List)
	 */
	public void notifyChange(List notificationList) {
		int n = notificationList.size();
		for (int i = 0; i < n; i++) {
			// Each element is cast to PririTiaChangeNotification; one failing notification is caught
			// and logged without stopping the rest.
			notifyChange((PririTiaChangeNotification) notificationList.get(i));
		}
	}

	/**
	 * put file in the folder watch list.
	 * 
	 * @param file
	 *            File identifier.
	 * @param actionID
	 *            PririTia action id.
	 * @return true if add succeeds, false otherwise.
	 */
	private boolean putWatch(FileIdentifier file, int actionID) {
		FileIdentifier fileID = JLanAdapterUtil.changeToPririTiaFilePath(file);
		WatchEntry entry = (WatchEntry) this.watchedFileMap.get(fileID);
		if (entry != null) {
			entry.increaseCount();
			// Later watchers of an already watched path only raise the count; their actionID is
			// not stored, and false tells the caller not to send the request again.
			return false;
		} else {
			entry = new WatchEntry(actionID);
			this.watchedFileMap.put(fileID, entry);
			return true;
		}
	}

	/**
	 * Remove the file from the folder watch list.
	 * 
	 * @param file
	 *            File identifier.
	 * @return action ID if file is removed, -1 if it fails to remove the file.
	 */
	private int removeWatch(FileIdentifier file) {
		FileIdentifier fileID = JLanAdapterUtil.changeToPririTiaFilePath(file);
		WatchEntry entry = (WatchEntry) this.watchedFileMap.get(fileID);
		// Returns the stored actionID only when the last watcher leaves; -1 while others remain or
		// when the path is not watched.
		if (entry != null && !entry.reduceCount()) {
			this.watchedFileMap.remove(fileID);
			return entry.actionID;
		}
		return -1;
	}

	/**
	 * Notify file change.
	 * 
	 * @param notification
	 *            Change notification information.
	 */
	private void notifyChange(PririTiaChangeNotification notification) {
		// Notifications are dropped unless a change handler exists and the path starts with the
		// device name, compared without case.
		if (this.deviceContext != null && this.deviceContext.hasChangeHandler() == true) {
			if (notification.getFile() != null
					&& StringUtils.startsWithIgnoreCase(notification.getFile().getPathName(),
							this.deviceName)) {
				
				// Type 33 is handled as a timeout update before the watch check, so it applies
				// even to actions that are not watched.
				if (notification.getFileActionType() == FileActionType.TIMEOUTCHANGENOTIFICATION_TYPE) {
					TimeoutChangeNotification changeNotification = (TimeoutChangeNotification) notification;
					updateTimeout(changeNotification);
					return;
				} else if (!watchedFileMap.values().contains(
						new WatchEntry(notification.getActionID()))) {
					return;
				}

				try {
					if (notification instanceof MoveChangeNotification) {
						MoveChangeNotification changeNotification = (MoveChangeNotification) notification;
						notifyFileMoved(
								changeNotification.getSourceFileIdentifier(),
								changeNotification.getDestinationFileIdentifier());
					} else if (notification.getFileActionType() == FileActionType.FILEDATACHANGENOTIFICATION_TYPE
							|| notification.getFileActionType() == FileActionType.FILEINFOCHANGENOTIFICATION_TYPE) {
						notifyFileChanged(notification.getFile(), 3);
					} else if (notification.getFileActionType() == FileActionType.ONLINECHANGENOTIFICATION_TYPE
							|| notification.getFileActionType() == FileActionType.COPYCHANGENOTIFICATION_TYPE
							|| notification.getFileActionType() == FileActionType.CREATECHANGENOTIFICATION_TYPE) {
						notifyFileChanged(notification.getFile(), 1);
					} else if (notification.getFileActionType() == FileActionType.DELETECHANGENOTIFICATION_TYPE
							|| notification.getFileActionType() == FileActionType.OFFLINECHANGENOTIFICATION_TYPE) {
						// The watch is dropped before JLAN is told, so later notifications for
						// that action are ignored.
						fileDelete(notification.getFile());
						notifyFileChanged(notification.getFile(), 2);
					}
				} catch (Exception e) {
					LOGGER.error("Fail to notify change.", e);
				}
			}
		}
	}

	private void updateTimeout(TimeoutChangeNotification changeNotification) {
		TimeoutMap.getInstance().addTimeoutValue(
				changeNotification.getFile().getPathName(),
				changeNotification.getTimeout());
	}

	/**
	 * Call JLAN to notify change.
	 * 
	 * @param file
	 *            File information.
	 * @param changeType
	 *            Type of the change.
	 */
	private void notifyFileChanged(FileIdentifier file, int changeType) {
		deviceContext
				.getChangeHandler()
				.notifyFileChanged(changeType,
						splitDeviceName(JLanAdapterUtil
								.changeToJLanFilePath(file.getPathName())));
		// Pause to throttle consecutive change notifications.
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
	}

	/**
	 * Call JLAN to notify rename.
	 * 
	 * @param sourceFile
	 *            Source file information.
	 * @param destinationFile
	 *            Destination file information.
	 */
	private void notifyFileMoved(FileIdentifier sourceFile,
			FileIdentifier destinationFile) {
		// A move with either side missing is skipped.
		if (sourceFile != null && destinationFile != null) {
			String newFileName = JLanAdapterUtil
					.changeToJLanFilePath(destinationFile.getPathName());
			String oldFileName = JLanAdapterUtil
					.changeToJLanFilePath(sourceFile.getPathName());
			deviceContext.getChangeHandler().notifyRename(
					splitDeviceName(oldFileName), splitDeviceName(newFileName));

			// Pause to throttle consecutive change notifications.
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Remove device name from file path. PririTia request will contain device
	 * name, but JLan will not include it. Thus, we need to remove it before
	 * sending to JLan.
	 * 
	 * @param pathName
	 *            File path.
	 * @return Return file path without device path.
	 */
	private String splitDeviceName(String pathName) {
		// Cuts by length only: "/share/docs/a.txt" with device "/share" becomes "/docs/a.txt";
		// callers have already checked the prefix.
		return StringUtils.substring(pathName, deviceName.length());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabedor.smb.server.notify.NotifyRequestListener#addNotifyRequest(com.drabedor.smb.server.notify.NotifyRequest)
	 */
	public void addNotifyRequest(NotifyRequest req) {
		NetworkFile networkFile = req.getDirectory();
		// Only PririTia directories can be watched; other requests are ignored.
		if (networkFile.isDirectory() && networkFile instanceof PririTiaNetworkFile) {
			if (fileActionSender == null)
				return;
			FileIdentifier fileID = ((PririTiaNetworkFile) networkFile)
					.getFileIdentifier();

			PririTiaFileActionHandler handler = DiskDriverManager
					.getFileActionHandler();
			int actionID = handler.addChangeNotificationRequest(fileID);
			// The asynchronous request is sent only for the first watch on a path.
			if (putWatch(fileID, actionID)) {
				handler.sendAsynch(this.fileActionSender);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drabedor.smb.server.notify.NotifyRequestListener#removeNotifyRequest(com.drabedor.smb.server.notify.NotifyRequest)
	 */
	public void removeNotifyRequest(NotifyRequest req) {
		NetworkFile file = req.getDirectory();
		if (file.isDirectory()) {
			if (!(file instanceof PririTiaNetworkFile) || fileActionSender == null)
				return;

			PririTiaFileActionHandler handler = DiskDriverManager
					.getFileActionHandler();
			FileIdentifier fileID = ((PririTiaNetworkFile) file)
					.getFileIdentifier();
			// The removal is sent only when the last watcher of the path leaves.
			int actionID = removeWatch(fileID);
			if (actionID == -1)
				return;
			handler.addRemoveChangeNotificationRequest(fileID, actionID);
			handler.sendAsynch(this.fileActionSender);
		}
	}

	/**
	 * Remove folder from watch and stop listening change.
	 * 
	 * @param file
	 *            File Identifier.
	 */
	public void fileDelete(FileIdentifier file) {
		try {
			FileIdentifier fileID = JLanAdapterUtil.changeToPririTiaFilePath(file);
			// Drops the watch whatever its count, then cancels it by its stored actionID.
			WatchEntry entry = (WatchEntry) this.watchedFileMap.remove(fileID);
			if (entry == null) {
				LOGGER.debug(new StringBuffer("Watched map does not contain ")
						.append(fileID.getPathName()).toString());
				return;
			}

			PririTiaFileActionHandler handler = DiskDriverManager
					.getFileActionHandler();
			handler.addRemoveChangeNotificationRequest(fileID, entry.actionID);
			handler.sendAsynch(this.fileActionSender);
		} catch (Exception e) {
			LOGGER.error("Fail to process file delete event.");
		}
	}

}
