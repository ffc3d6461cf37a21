/*
 * Serves one subscribing disk client, identified by the pair subscriberID and subsriberInternalID,
 * on behalf of the local disk device. processIncomingDiskRequest picks a handler by message ID;
 * each handler reads positional parameters, works on the per-file disk data groups from the
 * DiskDeviceDiskDataGroupUserManager and builds an output Message. Outbound content takes two
 * requests: openFileSubscription parks DiskData sets in the DiskDataTransmissionRegistry and
 * returns unit IDs, then openFileSubscriptionStart turns those units into processes that the
 * TransmissionWorker sends. Inbound content arrives through the ReceivingProcessManager, which
 * calls back getDiskData, diskDataUpdate and diskDataComplete, where stored DiskDataInstructions
 * are applied. Changes reach other subscribers' processors through UpdateCollection batches, and
 * write ownership of a file is decided through the shared ActiveSyncerManager.
 */
package lorlelin.webTop.device.disksharing.diskDevice.fileSubscription;

import java.io.File;
import java.util.Vector;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.util.g.LoggingFlags;
import lorlelin.util.Log;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.cache.CacheOperations;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroup;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupSubscriberInfo;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupUser;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceComm;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceDiskDataGroupUser;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceDiskDataGroupUserManager;
import lorlelin.webTop.device.disksharing.diskDevice.LocalDetectionWorker;
import lorlelin.webTop.device.disksharing.util.DiskDataGroupTransmissionObject;
import lorlelin.webTop.device.disksharing.util.DiskDataTransmissionObject;
import lorlelin.webTop.device.disksharing.util.ReceivingProcessListener;
import lorlelin.webTop.device.disksharing.util.ReceivingProcessManager;
import lorlelin.webTop.device.disksharing.util.TransmissionProcess;
import lorlelin.webTop.device.disksharing.util.TransmissionProcessManager;
import lorlelin.webTop.device.disksharing.util.TransmissionWorker;
import lorlelin.webTop.device.disksharing.util.TransmissionWorkerListener;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataGroupQueryResult;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataInstruction;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataInstructionManager;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataInstructionStorage;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.FileUpdateResponse;
import lorlelin.webTop.device.disksharing.util.drm.tracking.TrackingManager;
import lorlelin.webTop.device.disksharing.util.drm.tracking.TrackingSource;
import lorlelin.webTop.device.disksharing.util.drm.tracking.rule.Rule;
import lorlelin.webTop.device.disksharing.util.dynamicTracking.DynamicTracking;

/**
 * This class is responsible for processing any Disk Data communication from the associated Disk Device
 */
public class FileSubscriptionProcessor implements ReceivingProcessListener, TransmissionWorkerListener
{
	/**
	 * Together with subsriberInternalID this forms the identity of the served client; the code
	 * always compares both values as a pair to tell this subscriber apart from others in syncers,
	 * subscriber infos and update batches.
	 */
	private long subscriberID = -1;
	private long subsriberInternalID = -1;

	/**
	 * Source of the DiskDeviceDiskDataGroupUser for a file ID; nearly every handler goes through
	 * it, and a null result from it is treated as an unknown or unavailable file.
	 */
	private DiskDeviceDiskDataGroupUserManager diskDataGroupUserManager = null;
	/**
	 * Link to the local disk device; its device ID is compared with incoming device IDs to turn
	 * away requests for another device, and it carries outgoing disk data updates to this client.
	 */
	private DiskDeviceComm diskDeviceComm = null;

	/**
	 * Shared by all processors; it supplies the ActiveSyncerManager that decides who may write a
	 * file, and the processors of other subscribers that receive fanned-out updates.
	 */
	private FileSubscriptionProcessorManager fileSubscriptionProcessorManager = null;
	/**
	 * The four components below are created per subscriber in the constructor and shut down
	 * together in terminate.
	 */
	private TransmissionProcessManager transmissionProcessManager = null;
	private TransmissionWorker tranmissionWorker = null;
	private ReceivingProcessManager receivingProcessManager = null;
	private DiskDataInstructionManager diskDataInstructionManager = null;

	/**
	 * Limit compared with a new file's announced size in processNewFileRequest: 300 * 100000000 =
	 * 30,000,000,000; the L suffixes keep the product in long arithmetic, since an int product
	 * would overflow.
	 */
	public final static long MAX_TRANSFER_ALLOWABLE_SIZE = 300L * 100000000L;

	/**
	 * Outgoing queue of update items for this client; other processors add to it through
	 * getFileOverhadUpdateDistribution.
	 */
	private UpdateDistribution updateDistribution = null;

	/**
	 * Holds DiskData sets chosen by processOpenFileSubscription until openFileSubscriptionStart
	 * claims them by unit ID.
	 */
	private DiskDataTransmissionRegistry diskDataTransmissionRegistry = null;

	/**
	 * Builds the per-subscriber pipeline from the identity, the group manager, the device link and
	 * the shared manager; nothing is sent or received until requests arrive.
	 */
	public FileSubscriptionProcessor(long a_subscriberID, long a_subsriberInternalID, DiskDeviceDiskDataGroupUserManager a_diskDataGroupUserManager, DiskDeviceComm a_diskDeviceComm, FileSubscriptionProcessorManager a_fileSubscriptionProcessorManager)
	{
		subscriberID = a_subscriberID;
		subsriberInternalID = a_subsriberInternalID;
		diskDataGroupUserManager = a_diskDataGroupUserManager;
		diskDeviceComm = a_diskDeviceComm;

		fileSubscriptionProcessorManager = a_fileSubscriptionProcessorManager;

		// Created first because both the TransmissionWorker and the UpdateDistribution are handed
		// this same manager, so they share one set of transmission processes.
		transmissionProcessManager = new TransmissionProcessManager(a_subscriberID, a_subsriberInternalID);
		tranmissionWorker = new TransmissionWorker(transmissionProcessManager, this, a_subsriberInternalID, true);
		receivingProcessManager = new ReceivingProcessManager();
		// Instructions are stored under the device ID and this subscriber's pair, so
		// getDiskDataInstruction calls elsewhere only see instructions made for this client.
		diskDataInstructionManager = new DiskDataInstructionManager(new DiskDataInstructionStorage(diskDeviceComm.getDeviceID(), subscriberID, subsriberInternalID, 1));

		// init runs here so the distribution is ready before any handler queues update items on
		// it.
		updateDistribution = new UpdateDistribution(a_subscriberID, a_subsriberInternalID, a_diskDeviceComm, a_diskDataGroupUserManager, transmissionProcessManager, tranmissionWorker);
		updateDistribution.init();

		diskDataTransmissionRegistry = new DiskDataTransmissionRegistry();
	}

	public long getSubscriberID()
	{
		return subscriberID;
	}

	public long getSubsriberInternalID()
	{
		return subsriberInternalID;
	}

	/**
	 * Other processors reach this client's outgoing update queue through this getter when they fan
	 * out changes.
	 */
	public UpdateDistribution getFileOverhadUpdateDistribution()
	{
		return updateDistribution;
	}

	/**
	 * Shuts down every component the constructor created; the shared manager and the device link
	 * are not touched here because other code also uses them.
	 */
	public void terminate()
	{
		transmissionProcessManager.terminate();
		tranmissionWorker.terminate();
		diskDataInstructionManager.terminate();
		receivingProcessManager.terminate();
		updateDistribution.terminate();
		diskDataTransmissionRegistry.terminate();
	}

	/**
	 * Returns the reply for one request; any unrecognized message ID leaves responseMessage null,
	 * and null is returned.
	 */
	public Message processIncomingDiskRequest(Message a_requestMessage)
	{
		Message responseMessage = null;
		long messageID = a_requestMessage.getMessageID();
		if (messageID == DiskConstants.UPDATE_DISK_DATAS_REQUEST_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() UPDATE_DISK_DATAS_REQUEST_MSG_ID_IN");

			// The receiving manager writes its answer into the message it is handed, so an empty
			// output message is created first and returned as is.
			responseMessage = MessageFactory.createOutputMessage();
			receivingProcessManager.receiveDiskDataUpdates(a_requestMessage, responseMessage, this, diskDataInstructionManager, subsriberInternalID, subscriberID, diskDeviceComm.getDeviceID(), TrackingManager.get().getCurrentOwnerUserID());
			return responseMessage;
		}
		else if (messageID == DiskConstants.OPEN_FILE_SUBSCRIPTION_REQUEST_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() OPEN_FILE_SUBSCRIPTION_REQUEST_MSG_ID_IN");
			responseMessage = openFileSubscription(a_requestMessage);
		}
		else if (messageID == DiskConstants.OPEN_FILE_SUBSCRIPTION_START_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() OPEN_FILE_SUBSCRIPTION_START_MSG_ID_IN");
			responseMessage = openFileSubscriptionStart(a_requestMessage);
		}
		else if (messageID == DiskConstants.VERIFY_FILE_SUBSCRIPTION_REQUEST_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() VERIFY_FILE_SUBSCRIPTION_REQUEST_MSG_ID_IN");
			responseMessage = verifyFileSubscription(a_requestMessage);
		}
		else if (messageID == DiskConstants.OBTAIN_FILE_OVERHEAD_INFO_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() OBTAIN_FILE_OVERHEAD_INFO_MSG_ID_IN");
			responseMessage = obtainFileOverheadInfo(a_requestMessage);
		}
		else if (messageID == DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_INIT_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() SEND_FILE_UPDATE_REQUEST_MSG_INIT_ID_IN");
			responseMessage = fileUpdateRequestInit(a_requestMessage);
		}
		else if (messageID == DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_CANCEL_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() SEND_FILE_UPDATE_REQUEST_MSG_CANCEL_ID_IN");
			responseMessage = fileUpdateRequestCancel(a_requestMessage);
		}
		else if (messageID == DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() SEND_FILE_UPDATE_REQUEST_MSG_CANCEL_ID_IN");
			responseMessage = fileUpdateRequest(a_requestMessage);
		}
		else if (messageID == DiskConstants.SEND_NEW_FILE_REQUEST_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() SEND_NEW_FILE_REQUEST_MSG_ID_IN");
			responseMessage = newFileRequest(a_requestMessage);
		}
		else if (messageID == DiskConstants.SEND_DELETE_FILE_REQUEST_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() SEND_DELETE_FILE_REQUEST_MSG_ID_IN");
			responseMessage = deleteFileRequest(a_requestMessage);
		}
		else if (messageID == DiskConstants.SEND_RENAME_REQUEST_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() SEND_RENAME_REQUEST_MSG_ID_IN");
			responseMessage = renameRequest(a_requestMessage);
		}
		else if (messageID == DiskConstants.SEND_CREATE_DIRECTORY_REQUEST_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() SEND_CREATE_DIRECTORY_REQUEST_MSG_ID_IN");
			responseMessage = createDirectoryRequest(a_requestMessage);
		}
		else if (messageID == DiskConstants.SEND_CHECK_SUBSCRIPION_REQUEST_MSG_ID_IN)
		{
			Log.log("DISKMOUNT", "FileSubscriptionProcessor:processIncomingDiskRequest() SEND_CHECK_SUBSCRIPION_REQUEST_MSG_ID_IN");
			responseMessage = checkSubscriptionRequest(a_requestMessage);
		}

		return responseMessage;
	}

	/**
	 * Answers with an empty reply that only carries the outgoing message ID; the request's
	 * parameters are not read.
	 */
	private Message checkSubscriptionRequest(Message a_requestMessage)
	{
		return MessageFactory.createOutputMessage(DiskConstants.SEND_CHECK_SUBSCRIPION_REQUEST_MSG_ID_OUT);
	}

	/**
	 * Parameter 0 is the device ID and parameter 1 the array of directory paths; the reply holds
	 * one long per path, in the same order, either the directory's file ID or Long.MIN_VALUE on
	 * failure.
	 */
	private Message createDirectoryRequest(Message a_requestMessage)
	{
		int index = 0;

		long deviceID = a_requestMessage.getParameterLong(index);
		index++;

		String[] newDirectoryNames = a_requestMessage.getParameterStringArray(index);
		index++;

		long[] ressultFileIDS = new long[newDirectoryNames .length];

		// One collection gathers the notices for all directories, so each other subscriber gets
		// them in a single distribution after the loop.
		UpdateCollection updateCollection = new UpdateCollection();

		for (int i = 0; i < newDirectoryNames.length; i++)
		{
			ressultFileIDS[i] = processCreateDirectoryRequest(deviceID, newDirectoryNames[i], updateCollection);
		}

		distributeFileOverheadInfoUpdateToOtherDiskClients(updateCollection);

		Message returnMessage = MessageFactory.createOutputMessage(DiskConstants.SEND_CREATE_DIRECTORY_REQUEST_MSG_ID_OUT);
		returnMessage.addParameterLongArray(ressultFileIDS);
		return returnMessage;
	}

	/**
	 * Creates one directory and returns its file ID, or Long.MIN_VALUE on failure. A path already
	 * known to the NameIDMapper returns its existing ID and creates nothing. On success the
	 * directory joins the watch tree and every active subscriber of the parent directory gets a
	 * new-directory notice. Any failure, whether a thrown exception or createNewDirectory
	 * returning false, falls through to permamentTermination of a group user created here, so no
	 * half-made group stays behind.
	 */
	private long processCreateDirectoryRequest(long a_deviceID, String a_newDirectoryName, UpdateCollection updateCollection)
	{
		DiskDeviceDiskDataGroupUser diskDataGroupUser = null;
		try
		{
			System.out.println("Create new directory ===>: " + a_deviceID + ":" + a_newDirectoryName);

			// Throwing sends a null name down the same path as other failures, so the caller
			// receives Long.MIN_VALUE.
			if (a_newDirectoryName == null)
			{
				throw new Exception("Invalid new directory name");
			}

			// A null filename makes this a lookup of the path alone; Long.MIN_VALUE from the
			// mapper means the path has no file ID yet.
			long fileID = NameIDMapper.getNameIDMapper().getFileID(a_deviceID, a_newDirectoryName, null);
			if (fileID != Long.MIN_VALUE)
			{
				return fileID;
			}

			// A fresh sequence number from the CacheManager becomes the new directory's file ID
			// when the group user is created.
			diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(CacheManager.getCacheManager().getNextSequence());
			if (diskDataGroupUser == null)
			{
				throw new Exception("Error in creating new DDiskDataGroupUser");
			}

			DiskDataGroupAppsInterface diskDataGroup = diskDataGroupUser.getDiskDataGroupAppsInterface();
			if (diskDataGroup.createNewDirectory(a_newDirectoryName, true))
			{
				diskDataGroupUserManager.addFolderToWatchTree(diskDataGroup.getFileID());

				// construct FileOverheadInfoUpdate for the parent directory to send to active subscribers

				File aFile = new File(diskDataGroup.getFilepath());
				String parentDir = aFile.getParent();

				// The parent is looked up as a path with a null filename; if it has no file ID,
				// nobody is notified but the new ID is still returned.
				long parentDirFileID = NameIDMapper.getNameIDMapper().getFileID(a_deviceID, parentDir, null);
				if (parentDirFileID != Long.MIN_VALUE)
				{
					DiskDataGroupAppsInterface parentDiskDataGroup = diskDataGroupUserManager.getDiskDataGroupUser(parentDirFileID).getDiskDataGroupAppsInterface();
					Vector subscriberInfos = parentDiskDataGroup.subscriberInfoGetActive();
					if (subscriberInfos != null)
					{
						DiskDataGroupSubscriberInfo subscriberInfo = null;

						for (int i = 0; i < subscriberInfos.size(); i++)
						{
							subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);

							// Each active subscriber of the parent gets a new-directory notice and
							// is then marked in the new directory's subscriber info with the
							// current time, so the new directory starts out as seen by them.
							updateCollection.addNewDirectoryUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), diskDataGroup.getDeviceID(), diskDataGroup.getFileID());

							// update each subscriber subcription status to indicate he is up-to-date on this directory
							diskDataGroup.subscriberInfoUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), System.currentTimeMillis(), false, Integer.MIN_VALUE);
						}
					}
				}

				return diskDataGroupUser.getFileID();
			}
		}
		catch (Throwable err)
		{
			err.printStackTrace();
		}

		if (diskDataGroupUser != null)
		{
			diskDataGroupUser.permamentTermination();
		}

		return Long.MIN_VALUE;
	}

	/**
	 * Parameter 0 is the device ID and parameter 1 the file IDs; each file then has its own string
	 * array at position 2 + i, so a request for 3 files reads positions 2, 3 and 4. The reply is
	 * one boolean per file in request order.
	 */
	private Message renameRequest(Message a_requestMessage)
	{
		int index = 0;

		long deviceID = a_requestMessage.getParameterLong(index);
		index++;

		long[] fileIDs = a_requestMessage.getParameterLongArray(index);
		index++;

		Vector newnames = new Vector(fileIDs.length);
		for (int i = 0; i < fileIDs.length; i++)
		{
			String[] name = a_requestMessage.getParameterStringArray(i + index);

			// The marker string is the one obtainFileOverheadInfo writes in place of a null
			// filename, so a name array coming back from the client with it gets its null filename
			// restored.
			if (name[1].equals("PDG21pyk93bkt02")) // unique string
			{
				name[1] = null;
			}

			newnames.addElement(name);
		}

		boolean[] result = new boolean[fileIDs.length];
		long fileID;
		String[] newNames = null;

		UpdateCollection updateCollection = new UpdateCollection();

		for (int i = 0; i < fileIDs.length; i++)
		{
			fileID = fileIDs[i];
			newNames = (String[]) newnames.elementAt(i);

			result[i] = processRenameRequest(deviceID, fileID, newNames, updateCollection);
		}

		distributeFileOverheadInfoUpdateToOtherDiskClients(updateCollection);

		Message returnMessage = MessageFactory.createOutputMessage(DiskConstants.SEND_RENAME_REQUEST_MSG_ID_OUT);
		returnMessage.addParameterBooleanArray(result);
		return returnMessage;
	}

	/**
	 * Renames one file and returns whether it worked. A file ID with no group user makes the
	 * lookup return null; the call that follows throws, and the catch turns that into false. After
	 * a successful rename the file ID is removed from the watch tree and added again so its watch
	 * entry is rebuilt for the new name, and each active subscriber gets a rename notice.
	 */
	private boolean processRenameRequest(long a_deviceID, long a_fileID, String[] a_newNames, UpdateCollection updateCollection)
	{
		DiskDeviceDiskDataGroupUser diskDataGroupUser = null;
		try
		{
			System.out.println("Rename Rename Rename Rename Rename ===>: " + a_deviceID + ":" + a_fileID);

			if (a_newNames == null)
			{
				return false;
			}

			diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_fileID);
			DiskDataGroupAppsInterface diskDataGroup = diskDataGroupUser.getDiskDataGroupAppsInterface();
			if (diskDataGroup.renameFile(a_newNames, true, null) == false)
			{
				return false;
			}
			else
			{
				diskDataGroupUserManager.removeFolderFromWatchTree(a_fileID);
				diskDataGroupUserManager.addFolderToWatchTree(a_fileID);

				// notify all subscriber on the renamed directory.

				Vector subscriberInfos = diskDataGroup.subscriberInfoGetActive();
				if (subscriberInfos != null)
				{
					DiskDataGroupSubscriberInfo subscriberInfo = null;

					for (int i = 0; i < subscriberInfos.size(); i++)
					{
						subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);

						updateCollection.addRenameUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), a_deviceID, a_fileID);
					}
				}
			}

			return true;
		}
		catch (Throwable err)
		{
			err.printStackTrace();
		}

		return false;
	}

	/**
	 * Parameter 0 is the device ID and parameter 1 the file IDs to delete; the reply holds one
	 * boolean per file in request order, and notices are distributed once after all deletions.
	 */
	private Message deleteFileRequest(Message a_requestMessage)
	{
		int index = 0;

		long deviceID = a_requestMessage.getParameterLong(index);
		index++;

		long[] deleteFileIDs = a_requestMessage.getParameterLongArray(index);
		index++;

		boolean[] result = new boolean[deleteFileIDs.length];

		UpdateCollection updateCollection = new UpdateCollection();

		for (int i = 0; i < deleteFileIDs.length; i++)
		{
			result[i] = processDeleteFileRequest(deviceID, deleteFileIDs[i], updateCollection);
		}

		distributeFileOverheadInfoUpdateToOtherDiskClients(updateCollection);

		Message returnMessage = MessageFactory.createOutputMessage(DiskConstants.SEND_DELETE_FILE_REQUEST_MSG_ID_OUT);
		returnMessage.addParameterBooleanArray(result);
		return returnMessage;
	}

	/**
	 * Deletes one file and returns whether it counts as done. A file ID with no name mapping on
	 * this device returns true right away and is treated as already gone. A refused delete returns
	 * false and queues no notices; a successful one queues a delete notice for each active
	 * subscriber. Exceptions are printed and yield false.
	 */
	private boolean processDeleteFileRequest(long a_deviceID, long a_deleteFileID, UpdateCollection updateCollection)
	{
		DiskDeviceDiskDataGroupUser diskDataGroupUser = null;
		try
		{
			DiskDataGroupAppsInterface diskDataGroup = null;

			String[] fileName = NameIDMapper.getNameIDMapper().getFilename(diskDataGroupUserManager.getDeviceID(), a_deleteFileID);
			if (fileName == null)
			{
				return true;
			}

			diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_deleteFileID);
			diskDataGroup = diskDataGroupUser.getDiskDataGroupAppsInterface();
			if (diskDataGroup.deleteFile(true) == false)
			{
				return false;
			}
			else
			{
				// notify all subscriber on the deleted file.

				Vector subscriberInfos = diskDataGroup.subscriberInfoGetActive();
				if (subscriberInfos != null)
				{
					DiskDataGroupSubscriberInfo subscriberInfo = null;

					for (int i = 0; i < subscriberInfos.size(); i++)
					{
						subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);

						updateCollection.addDeleteUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), a_deviceID, a_deleteFileID);
					}
				}
			}

			return true;
		}
		catch (Throwable err)
		{
			err.printStackTrace();
		}

		return false;
	}

	/**
	 * Reads seven positional parameters: device ID, then parallel arrays of temp file IDs, temp
	 * versions, paths, filenames, sizes and DRM file extensions, all indexed by the same i. The
	 * reply holds the count, then per file its device ID, file ID, response code, official version
	 * and official file ID.
	 */
	private Message newFileRequest(Message a_requestMessage)
	{
		int index = 0;

		long deviceID = a_requestMessage.getParameterLong(index);
		index++;

		long[] tempFileIDs = a_requestMessage.getParameterLongArray(index);
		index++;

		int[] tempVersionNumbers = a_requestMessage.getParameterIntArray(index);
		index++;

		String[] paths = a_requestMessage.getParameterStringArray(index);
		index++;

		String[] filenames = a_requestMessage.getParameterStringArray(index);
		index++;

		long[] filesizes = a_requestMessage.getParameterLongArray(index);
		index++;

		String[] drmFileExtentions = a_requestMessage.getParameterStringArray(index);
		index++;

		FileUpdateResponse[] result = new FileUpdateResponse[tempFileIDs.length];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = processNewFileRequest(deviceID, tempFileIDs[i], tempVersionNumbers[i], paths[i], filenames[i], filesizes[i], drmFileExtentions[i]);
		}

		Message returnMessage = MessageFactory.createOutputMessage(DiskConstants.SEND_NEW_FILE_REQUEST_MSG_ID_OUT);
		returnMessage.addParameterInt(result.length);
		FileUpdateResponse fileUpdateResponse = null;

		for (int i = 0; i < result.length; i++)
		{
			fileUpdateResponse = result[i];

			returnMessage.addParameterLong(fileUpdateResponse.deviceID);
			returnMessage.addParameterLong(fileUpdateResponse.fileID);
			returnMessage.addParameterByte(fileUpdateResponse.responseCode);
			returnMessage.addParameterInt(fileUpdateResponse.officialVersionNumberAfterSuccessfulTransmission);
			returnMessage.addParameterLong(fileUpdateResponse.officialFileIDForNewFileOnly);
		}

		return returnMessage;
	}

	/**
	 * Decides whether a client may upload a new file. It answers code 3 when the size is over the
	 * limit, the target already exists, a probe file can't be created in the directory, group
	 * creation fails or anything throws. On success it answers code 2 with the official file ID
	 * and version, stores a DiskDataInstruction that diskDataComplete will later apply when the
	 * content arrives, and registers this client as the file's active syncer.
	 */
	private FileUpdateResponse processNewFileRequest(long a_deviceID, long a_tempFileID, int a_tempVersionNumber, String a_path, String a_filename, long a_filesize, String a_drmFileExtention)
	{
		FileUpdateResponse fileUpdateResponse = new FileUpdateResponse();

		fileUpdateResponse.deviceID = a_deviceID;
		fileUpdateResponse.fileID = a_tempFileID;

		System.out.println("TTTTTTTTTTTTTTTTT processNewFileRequest 10 devID: " + a_deviceID + " tmpFID:" + a_tempFileID + " tmpverN:" + a_tempVersionNumber);
		System.out.println("TTTTTTTTTTTTTTTTT processNewFileRequest 20 path: " + a_path + "  filename:" + a_filename + "  fileSize:" + a_filesize);

		DiskDataInstruction diskDataInstruction = null;

		long newFileID = Long.MIN_VALUE;
		try
		{
			if (a_filesize > FileSubscriptionProcessor.MAX_TRANSFER_ALLOWABLE_SIZE)
			{
				fileUpdateResponse.responseCode = 3;
				return fileUpdateResponse;
			}

			File testFile = new File(a_path, a_filename);
			if (testFile.exists())
			{
				fileUpdateResponse.responseCode = 3;
				return fileUpdateResponse;
			}

			// The probe name is the filename with a fixed prefix; it is deleted before creation to
			// clear a leftover, and deleted again afterwards, so only the ability to create a file
			// in that directory is tested.
			testFile = new File(a_path, "test_create_dr888123_" + a_filename); // test to see if you can create a file in this directory; if these fails we won't create a new file
			testFile.delete();
			if (testFile.createNewFile() == false)
			{
				testFile.delete();
				fileUpdateResponse.responseCode = 3;
				return fileUpdateResponse;
			}
			testFile.delete();

			// A negative temp ID asks the device to allocate an ID, so -5 gets the next cache
			// sequence number, while a non-negative temp ID such as 42 becomes the official file
			// ID unchanged.
			if (a_tempFileID < 0)
			{
				newFileID = CacheManager.getCacheManager().getNextSequence();
			}
			else
			{
				newFileID = a_tempFileID;
			}

			// The file was shown not to exist on disk above, so a name mapping that still points
			// at this path and name is stale and is dropped before the new file is created under
			// it.
			long fileIDCheck = NameIDMapper.getNameIDMapper().getFileID(diskDataGroupUserManager.getDeviceID(), a_path, a_filename);
			if (fileIDCheck != Long.MIN_VALUE)
			{ // this file must have been deleted
				NameIDMapper.getNameIDMapper().remove(diskDataGroupUserManager.getDeviceID(), fileIDCheck);
			}

			DiskDataGroupAppsInterface diskDataGroup = FileSubscriptionProcessorManager.createNewFile(diskDataGroupUserManager, newFileID, a_path, a_filename, a_filesize);
			if (diskDataGroup == null)
			{
				fileUpdateResponse.responseCode = 3;
				return fileUpdateResponse;
			}

			diskDataGroup.setDrmRuleFileExtention(a_drmFileExtention);

			// Process next sequence version
			int officialVersionNumberAfterSuccess = diskDataGroup.getNextSequenceVersion();

			fileUpdateResponse.officialVersionNumberAfterSuccessfulTransmission = officialVersionNumberAfterSuccess;
			fileUpdateResponse.officialFileIDForNewFileOnly = newFileID;
			fileUpdateResponse.responseCode = 2;

			// create instruction
			diskDataInstruction = new DiskDataInstruction(a_deviceID, newFileID, -2147483644, new int[]
			{
					1
			}, new int[]
			{
				officialVersionNumberAfterSuccess
			}, officialVersionNumberAfterSuccess);
			diskDataInstruction.setNewFileName(a_filename);
			diskDataInstruction.setNewDirPath(a_path);
			diskDataInstruction.setIsMe(false);
			diskDataInstruction.setIsRead(false);

			diskDataInstructionManager.addDiskDataInstruction(diskDataInstruction); // store instruction
			// Registers this client as the file's active syncer; the boolean result is not
			// checked, so the response stays code 2 even when someone else holds the file.
			fileSubscriptionProcessorManager.getActiveSyncerManager().add(diskDataGroup.getDeviceID(), diskDataGroup.getFileID(), subscriberID, subsriberInternalID);

			return fileUpdateResponse;
		}
		catch (Throwable err)
		{
			System.out.println("Error in processFileUpdateRequest: " + err);
			err.printStackTrace();

			// An instruction that was already built is removed again, so a failed request leaves
			// no pending instruction for this file.
			if (diskDataInstruction != null)
			{
				diskDataInstructionManager.removeDiskDataInstruction(diskDataInstruction);
			}

			fileUpdateResponse.responseCode = 3;

			return fileUpdateResponse;
		}
	}

	/**
	 * Parameter 0 is the device ID, 1 the file IDs and 2 the client's reference version per file;
	 * the reply is one status byte per file, produced by processFileUpdateRequestInit.
	 */
	private Message fileUpdateRequestInit(Message a_requestMessage)
	{
		int index = 0;
		long deviceID = a_requestMessage.getParameterLong(index);
		index++;
		long[] fileIDs = a_requestMessage.getParameterLongArray(index);
		index++;
		int[] referenceVersionNumbers = a_requestMessage.getParameterIntArray(index);
		index++;

		System.out.println("Init Delta update update update: " + deviceID + ":" + fileIDs[0] + ":" + referenceVersionNumbers[0]);

		byte[] result = new byte[fileIDs.length];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = processFileUpdateRequestInit(deviceID, fileIDs[i], referenceVersionNumbers[i]);
		}

		Message returnMessage = MessageFactory.createOutputMessage(DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_INIT_ID_OUT);
		returnMessage.addParameterByteArray(result);
		return returnMessage;
	}

	/**
	 * Asks for permission to start an update of one file. Returns 3 for another device, a missing
	 * group user or a missing reference DiskData, 4 when the file ID has no name mapping, 2 when
	 * the client's reference version differs from the device's, 0 when this client now holds the
	 * file's syncer, and 1 when someone else keeps it. For example, a device reference version of
	 * 7 against a client's 6 gives 2.
	 */
	private byte processFileUpdateRequestInit(long a_deviceID, long a_fileID, int a_referenceVersionNumber)
	{
		if (a_deviceID != diskDeviceComm.getDeviceID())
		{
			return 3;
		}

		String[] serverPath = NameIDMapper.getNameIDMapper().getFilename(a_deviceID, a_fileID);
		if (serverPath == null)
		{
			return 4;
		}

		DiskDeviceDiskDataGroupUser diskDeviceDiskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_fileID);
		if (diskDeviceDiskDataGroupUser == null)
		{
			return 3;
		}

		DiskData refDiskData = diskDeviceDiskDataGroupUser.getDiskDataGroupAppsInterface().getReferenceDiskData();
		if (refDiskData == null)
		{
			return 3;
		}

		if (refDiskData.getVersionNumber() != a_referenceVersionNumber)
		{
			return 2;
		}

		// add returns true only when the file had no active syncer, in which case this client
		// becomes the holder.
		if (fileSubscriptionProcessorManager.getActiveSyncerManager().add(a_deviceID, a_fileID, subscriberID, subsriberInternalID))
		{
			return 0;
		}
		else
		{
			ActiveSyncer activeSyncer = fileSubscriptionProcessorManager.getActiveSyncerManager().get(a_deviceID, a_fileID);
			if (activeSyncer != null)
			{
				// take over a syncer that has been inactive for more than 10 minutes
				if (System.currentTimeMillis() - activeSyncer.getLastUpdateTime() > 600000L && (activeSyncer.getSubscriberID() != subscriberID || activeSyncer.getSubscriberInternalID() != subsriberInternalID))
				{
					System.out.println("SWAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPPPPPPPP Avtive Syncer.........  !!!");
					fileSubscriptionProcessorManager.cancelReceivingProcess(activeSyncer);

					if (fileSubscriptionProcessorManager.getActiveSyncerManager().add(a_deviceID, a_fileID, subscriberID, subsriberInternalID))
					{ // grab it
						return 0;
					}
				}
			}
		}

		return 1;
	}

	/**
	 * Releases the syncers for the listed files, but only those held by this client; syncers of
	 * other subscribers are left alone. The reply is always an empty message.
	 */
	private Message fileUpdateRequestCancel(Message a_requestMessage)
	{
		int index = 0;
		long deviceID = a_requestMessage.getParameterLong(index);
		index++;
		long[] fileIDs = a_requestMessage.getParameterLongArray(index);
		index++;

		System.out.println("Cancel Delta update update update: " + deviceID + ":" + fileIDs[0]);

		ActiveSyncer activeSyncer = null;

		for (int i = 0; i < fileIDs.length; i++)
		{
			activeSyncer = fileSubscriptionProcessorManager.getActiveSyncerManager().get(deviceID, fileIDs[i]);
			if (activeSyncer != null)
			{
				if (activeSyncer.getSubscriberID() == subscriberID && activeSyncer.getSubscriberInternalID() == subsriberInternalID)
				{
					fileSubscriptionProcessorManager.getActiveSyncerManager().remove(activeSyncer);
				}
			}
		}

		return MessageFactory.createOutputMessage(DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_CANCEL_ID_OUT);
	}

	/**
	 * Parameters are device ID, file IDs, new temp versions and reference versions, then one int
	 * array per file at position 4 + i. The reply holds the count and per file its device ID, file
	 * ID, response code and official version; unlike the new-file reply there is no official file
	 * ID.
	 */
	private Message fileUpdateRequest(Message a_requestMessage)
	{
		int index = 0;
		long deviceID = a_requestMessage.getParameterLong(index);
		index++;
		long[] fileIDs = a_requestMessage.getParameterLongArray(index);
		index++;

		int[] newTempVersionNumbers = a_requestMessage.getParameterIntArray(index);
		index++;

		int[] referenceVersionNumbers = a_requestMessage.getParameterIntArray(index);
		index++;

		Vector reversableVersions = new Vector(fileIDs.length);
		for (int i = 0; i < fileIDs.length; i++)
		{
			reversableVersions.addElement(a_requestMessage.getParameterIntArray(i + index));
		}

		FileUpdateResponse[] result = new FileUpdateResponse[fileIDs.length];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = processFileUpdateRequest(deviceID, fileIDs[i], newTempVersionNumbers[i], referenceVersionNumbers[i], (int[]) reversableVersions.elementAt(i));
		}

		Message returnMessage = MessageFactory.createOutputMessage(DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_ID_OUT);
		returnMessage.addParameterInt(result.length);
		FileUpdateResponse fileUpdateResponse = null;

		for (int i = 0; i < result.length; i++)
		{
			fileUpdateResponse = result[i];

			returnMessage.addParameterLong(fileUpdateResponse.deviceID);
			returnMessage.addParameterLong(fileUpdateResponse.fileID);
			returnMessage.addParameterByte(fileUpdateResponse.responseCode);
			returnMessage.addParameterInt(fileUpdateResponse.officialVersionNumberAfterSuccessfulTransmission);
		}

		return returnMessage;
	}

	/**
	 * Answers one update request. Code 1 means the reference versions match; a code-type-2
	 * instruction with the client's temp version is then stored for diskDataComplete. Code 2 means
	 * there is no reference DiskData or the versions differ. In both cases the official version
	 * comes from getNextSequenceVersion, so a version number is used up even on refusal. An
	 * exception, including a file ID with no group user, gives code 3.
	 */
	private FileUpdateResponse processFileUpdateRequest(long a_deviceID, long a_fileID, int a_newTempVersionNumbers, int a_referenceVersionNumber, int[] a_reversableVersionNumbers)
	{
		FileUpdateResponse fileUpdateResponse = new FileUpdateResponse();
		fileUpdateResponse.deviceID = a_deviceID;
		fileUpdateResponse.fileID = a_fileID;
		try
		{
			DiskDataGroupAppsInterface diskDataGroup = diskDataGroupUserManager.getDiskDataGroupUser(a_fileID).getDiskDataGroupAppsInterface();
			DiskData referenceDiskData = diskDataGroup.getReferenceDiskData();
			if (referenceDiskData == null)
			{
				fileUpdateResponse.responseCode = 2;
				fileUpdateResponse.officialVersionNumberAfterSuccessfulTransmission = diskDataGroup.getNextSequenceVersion();
				return fileUpdateResponse;
			}

			// if current version is the same as reference version, we are fine
			if (referenceDiskData.getVersionNumber() == a_referenceVersionNumber)
			{
				// get the next sequence version
				int versionNumberUponCompletion = diskDataGroup.getNextSequenceVersion();

				fileUpdateResponse.responseCode = 1;
				fileUpdateResponse.officialVersionNumberAfterSuccessfulTransmission = versionNumberUponCompletion;

				// The instruction is found again by device and file ID when the uploaded DiskData
				// completes, and the version it carries becomes the file's version after the
				// update is applied.
				DiskDataInstruction diskDataInstruction = new DiskDataInstruction(a_deviceID, a_fileID, a_referenceVersionNumber, new int[]
				{
					2
				}, new int[]
				{
					a_newTempVersionNumbers
				}, versionNumberUponCompletion);
				diskDataInstruction.setIsMe(false);
				diskDataInstruction.setIsRead(false);
				diskDataInstructionManager.addDiskDataInstruction(diskDataInstruction); // store instruction

				return fileUpdateResponse;
			}

			fileUpdateResponse.responseCode = 2;
			fileUpdateResponse.officialVersionNumberAfterSuccessfulTransmission = diskDataGroup.getNextSequenceVersion();
			return fileUpdateResponse;
		}
		catch (Throwable err)
		{
			System.out.println("Error in processFileUpdateRequest: " + err);
			err.printStackTrace();

			fileUpdateResponse.responseCode = 3;

			return fileUpdateResponse;
		}
	}

	/**
	 * Builds the reply from processObtainingFileOverheadInfo: the count, then per entry its path,
	 * filename, file ID, size, attribute, last modified time and content IDs, then a trailing
	 * feature string. A null result becomes an exception message instead.
	 */
	private Message obtainFileOverheadInfo(Message a_requestMessage)
	{
		FileOverheadInfo[] infos = processObtainingFileOverheadInfo(a_requestMessage.getParameterLong(0),
		 a_requestMessage.getParameterString(1), a_requestMessage.getParameterString(2));
		if (infos != null)
		{
			Message returnMessage = MessageFactory.createOutputMessage(DiskConstants.OBTAIN_FILE_OVERHEAD_INFO_MSG_ID_OUT);

			returnMessage.addParameterInt(infos.length);

			FileOverheadInfo info = null;
			for (int i = 0; i < infos.length; i++)
			{
				info = infos[i];

				returnMessage.addParameterString(info.path);
				// A null filename is sent as the marker string, and renameRequest and
				// processObtainingFileOverheadInfo turn that marker back into null.
				if (info.filename == null)
				{
					returnMessage.addParameterString("PDG21pyk93bkt02");
				}
				else
				{
					returnMessage.addParameterString(info.filename);
				}
				returnMessage.addParameterLong(info.fileID);
				returnMessage.addParameterLong(info.fileSize);
				returnMessage.addParameterInt(info.fileAttribute);
				returnMessage.addParameterLong(info.lastModifiedDate);

				// An empty content list is sent as a one-element array holding Long.MIN_VALUE, so
				// the client always receives a non-empty array.
				if (info.contentFileIDs.length > 0)
				{
					returnMessage.addParameterLongArray(info.contentFileIDs);
				}
				else
				{
					returnMessage.addParameterLongArray(new long[]
					{
						Long.MIN_VALUE
					});
				}
			}

			// add feature indicator;
			returnMessage.addParameterString("SUPPORT_DYNAMIC_LOADING");
			return returnMessage;
		}
		else
		{
			Message exception = MessageFactory.createExceptionMessage(DiskConstants.OBTAIN_FILE_OVERHEAD_INFO_MSG_ID_EXP);
			exception.addParameterString("Sorry can not obtain file overhead info at this time.");
			return exception;
		}
	}

	/**
	 * Returns the requested item first, followed by the items its content list points to that this
	 * client may browse, or null on a wrong device, a failed ID mapping, a missing group user or
	 * missing info. Items whose group user or info can't be had are neither listed nor removed
	 * from the content IDs; items refused by browse permission are left out of the list and
	 * removed from the first entry's content IDs. For example, content IDs 10, 11 and 12 with 11
	 * refused give the directory info with contents 10 and 12, then the info of 10, then 12.
	 */
	private FileOverheadInfo[] processObtainingFileOverheadInfo(long a_deviceID, String a_path, String a_filename)
	{
		if (diskDeviceComm.getDeviceID() != a_deviceID)
		{
			return null;
		}

		// The client sends the marker string where it means a null filename; after this, a null
		// name is used in the path-only lookup.
		if (a_filename.equals("PDG21pyk93bkt02"))
		{
			a_filename = null;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{
			System.out.println("processObtainingFileOverheadInfo 10: " + a_deviceID + " - " + a_path + " - " + a_filename);
		}

		long fileID = -1;
		try
		{
			// add returns the file ID for the path and name; any exception from it ends the
			// request with null.
			fileID = NameIDMapper.getNameIDMapper().add(a_deviceID, a_path, a_filename);
		}
		catch (Exception err)
		{
			return null;
		}

		DiskDeviceDiskDataGroupUser diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(fileID);
		if (diskDataGroupUser == null)
		{
			return null;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{
			System.out.println("processObtainingFileOverheadInfo 11: ");
		}

		// Obtain the FileOverheadInfo however don't obtain the contentFileIDs yet, we may need to filter them based on subscriber permission
		FileOverheadInfo info = diskDataGroupUser.getDiskDataGroupAppsInterface().obtainLocalFileOverheadInfo(subscriberID, subsriberInternalID, false);

		if (LoggingFlags.isLoggingFileSystem())
		{
			System.out.println("processObtainingFileOverheadInfo 12: ");
		}

		if (info == null)
		{
			return null;
		}

		// An entry with a null filename whose content IDs include one unknown to the NameIDMapper
		// is fetched again with true as the last argument, and that second result replaces the
		// first.
		if (info.filename == null && (info.contentFileIDs != null))
		{ // check compatibility;

			boolean containFileID = true;
			NameIDMapper nameIDMapper = NameIDMapper.getNameIDMapper();
			for (int i = 0, length = info.contentFileIDs.length; i < length; i++)
			{
				if (nameIDMapper.doesNameIDExist(a_deviceID, info.contentFileIDs[i]) == false)
				{
					containFileID = false;
					break;
				}
			}

			if (containFileID == false)
			{
				info = diskDataGroupUser.getDiskDataGroupAppsInterface().obtainLocalFileOverheadInfo(subscriberID, subsriberInternalID, true);
				if (info == null)
				{
					return null;
				}
			}
		}

		Vector infoList = new Vector();
		infoList.addElement(info);

		if (info.filename == null)
		{
			DiskDeviceDiskDataGroupUser contentDiskDataGroupUser = null;
			FileOverheadInfo contentInfo = null;

			long tempA = 0;
			long tempB = 0;
			long tempC = 0;

			if (info != null && info.contentFileIDs != null)
			{
				if (LoggingFlags.isLoggingFileSystem())
				{
					System.out.println("processObtainingFileOverheadInfo 20: " + info.contentFileIDs.length + ":" + diskDataGroupUserManager.getCount());
				}

				// This list holds Integer positions into contentFileIDs, not file IDs;
				// removeContentFileIDs reads them back as Integers.
				Vector indexesToRemove = new lorlelin.util.b.LongVector();
				for (int i = 0; i < info.contentFileIDs.length; i++)
				{
					// tempA and tempB measure the group lookup and the whole per-item check; they
					// only appear in log output.
					tempC = System.currentTimeMillis();
					if (LoggingFlags.isLoggingFileSystem())
					{
						System.out.println("processObtainingFileOverheadInfo 20 a");
					}

					contentDiskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(info.contentFileIDs[i]);
					if (LoggingFlags.isLoggingFileSystem())
					{
						System.out.println("processObtainingFileOverheadInfo 20 b");
					}
					tempA = System.currentTimeMillis() - tempC;

					if (contentDiskDataGroupUser != null)
					{

						contentInfo = contentDiskDataGroupUser.getDiskDataGroupAppsInterface().obtainLocalFileOverheadInfo(subscriberID, subsriberInternalID, false);
						if (contentInfo != null)
						{
							// check authorization here for starting content fileID, if not allowed specify the fileID to be omitted in the contentFileIDs after
							if (TrackingManager.get().isBrowseAllow(contentInfo.path, contentInfo.filename, diskDataGroupUserManager.getOwnerUserID(), contentDiskDataGroupUser.getDeviceID(), contentDiskDataGroupUser.getFileID(), subscriberID, subsriberInternalID))
							{
								infoList.addElement(contentInfo);
								tempB = System.currentTimeMillis() - tempC;

								if (LoggingFlags.isLoggingFileSystem())
								{
									System.out.println("processObtainingFileOverheadInfo 21 a: " + tempA + " : " + tempB);
								}
							}
							else
							{
								indexesToRemove.addElement(new Integer(i));
								tempB = System.currentTimeMillis() - tempC;
								if (LoggingFlags.isLoggingFileSystem())
								{
									System.out.println("processObtainingFileOverheadInfo 21 b: " + tempA + " : " + tempB);
								}
							}
						}
						else
						{
							tempB = System.currentTimeMillis() - tempC;
							if (LoggingFlags.isLoggingFileSystem())
							{
								System.out.println("processObtainingFileOverheadInfo 21 c: " + tempA + " : " + tempB);
							}

						}
					}
				}
				// Replaces the requested item in slot 0 with a filtered copy, so the info held by
				// the group user is not changed.
				infoList.setElementAt(removeContentFileIDs((FileOverheadInfo) infoList.elementAt(0), indexesToRemove), 0);

				if (infoList.size() < 50)
				{
				}
			}
		}

		if (LoggingFlags.isLoggingFileSystem())
		{
			System.out.println("processObtainingFileOverheadInfo 80: " + infoList.size());
		}

		// Copies the Vector into an array in order, keeping the requested item at index 0.
		FileOverheadInfo[] infos = new FileOverheadInfo[infoList.size()];
		for (int i = 0; i < infos.length; i++)
		{
			infos[i] = (FileOverheadInfo) infoList.elementAt(i);
		}

		System.out.println("processObtainingFileOverheadInfo 100: " + NameIDMapper.getNameIDMapper().getCount());

		return infos;
	}

	/**
	 * Returns the given info unchanged when the index list is null or empty; otherwise it returns
	 * a copy without the listed positions. The new array length is the old length minus the number
	 * of indexes, which only fits because each index was recorded once and is in range. For
	 * example, 3 IDs with index 1 listed give an array of 2 holding the IDs at positions 0 and 2.
	 */
	private FileOverheadInfo removeContentFileIDs(FileOverheadInfo a_info, Vector a_indexFileIDsToRemove)
	{
		if (a_indexFileIDsToRemove == null)
		{
			return a_info;
		}

		if (a_indexFileIDsToRemove.size() <= 0)
		{
			return a_info;
		}

		FileOverheadInfo newinfo = new FileOverheadInfo();
		newinfo.path = a_info.path;
		newinfo.filename = a_info.filename;
		newinfo.fileID = a_info.fileID;
		newinfo.fileSize = a_info.fileSize;
		newinfo.fileAttribute = a_info.fileAttribute;
		newinfo.lastModifiedDate = a_info.lastModifiedDate;

		// remove contentFileIDs
		int tempIndex = 0;
		newinfo.contentFileIDs = new long[a_info.contentFileIDs.length - a_indexFileIDsToRemove.size()];
		boolean isAdd = true;
		for (int i = 0; i < a_info.contentFileIDs.length; i++)
		{
			isAdd = true;
			for (int j = 0; j < a_indexFileIDsToRemove.size(); j++)
			{
				if (i == ((Integer) a_indexFileIDsToRemove.elementAt(j)).intValue())
				{
					isAdd = false;
					break;
				}
			}
			if (isAdd)
			{
				newinfo.contentFileIDs[tempIndex] = a_info.contentFileIDs[i];
				tempIndex++;
			}
		}

		return newinfo;
	}

	/**
	 * Parameter 0 is the array of file IDs the client believes it subscribes to; the reply echoes
	 * back those still backed by a group user.
	 */
	private Message verifyFileSubscription(Message a_requestMessage)
	{
		long[] activeFileID = processVerifyFileSubscription(a_requestMessage.getParameterLongArray(0));
		Message resultMessage = MessageFactory.createOutputMessage(DiskConstants.VERIFY_FILE_SUBSCRIPTION_REQUEST_MSG_ID_OUT);
		resultMessage.addParameterLongArray(activeFileID);
		return resultMessage;
	}

	/**
	 * Each file ID that still has a group user has this client's subscriber info refreshed with
	 * the current time and is kept in the result. When none survive, a single Long.MIN_VALUE is
	 * returned, so the reply never carries an empty array.
	 */
	private long[] processVerifyFileSubscription(long[] a_activeFileID)
	{
		DiskDeviceDiskDataGroupUser diskDataGroupUser = null;
		lorlelin.util.b.LongVector result = new lorlelin.util.b.LongVector();

		for (int i = 0; i < a_activeFileID.length; i++)
		{
			diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_activeFileID[i]);
			if (diskDataGroupUser != null)
			{
				diskDataGroupUser.getDiskDataGroupAppsInterface().subscriberInfoUpdate(subscriberID, subsriberInternalID, System.currentTimeMillis(), false, Integer.MIN_VALUE);
				result.addElement(new Long(a_activeFileID[i]));
			}
		}

		if (result.size() > 0)
		{
			return result.getArray();
		}
		else
		{
			return new long[]
			{
				Long.MIN_VALUE
			};
		}
	}

	/**
	 * Parameters: device ID, file IDs, current versions, priorities and the dynamic-loading flag
	 * at positions 0 to 4, then one int array per file, then, only in dynamic mode, one byte array
	 * per file. With two files in dynamic mode the int arrays sit at 5 and 6 and the status arrays
	 * at 7 and 8. The reply holds the count, then eight fields per file taken from its
	 * instruction.
	 */
	private Message openFileSubscription(Message a_requestMessage)
	{
		int index = 0;

		long deviceID = a_requestMessage.getParameterLong(index);
		index++;
		long[] fileIDs = a_requestMessage.getParameterLongArray(index);
		index++;

		int[] currentVersions = a_requestMessage.getParameterIntArray(index);
		index++;
		int[] transmissionPriority = a_requestMessage.getParameterIntArray(index);
		index++;
		boolean dynamicLoading = a_requestMessage.getParameterBoolean(index);
		index++;

		Vector reversableVersions = new Vector(fileIDs.length);
		for (int i = 0; i < fileIDs.length; i++)
		{
			reversableVersions.addElement(a_requestMessage.getParameterIntArray(index));
			index++;
		}

		Vector dynamicStatuses = null;
		if (dynamicLoading)
		{
			dynamicStatuses = new Vector(fileIDs.length);

			for (int i = 0; i < fileIDs.length; i++)
			{
				byte[] dynamicStatus = a_requestMessage.getParameterByteArray(index);

				index++;
				// A missing status array is replaced by an empty one, so
				// processOpenFileSubscription receives a non-null array for every file in dynamic
				// mode.
				if (dynamicStatus != null)
				{
					dynamicStatuses.addElement(dynamicStatus);
				}
				else
				{
					dynamicStatuses.addElement(new byte[]
					{
					});
				}
			}

		}

		DiskDataInstruction[] result = new DiskDataInstruction[fileIDs.length];

		if (dynamicLoading)
		{
			for (int i = 0; i < result.length; i++)
			{
				result[i] = processOpenFileSubscription(deviceID, fileIDs[i], currentVersions[i], (int[]) reversableVersions.elementAt(i), transmissionPriority[i], dynamicLoading, (byte[]) dynamicStatuses.elementAt(i));
			}
		}
		else
		{
			for (int i = 0; i < result.length; i++)
			{
				result[i] = processOpenFileSubscription(deviceID, fileIDs[i], currentVersions[i], (int[]) reversableVersions.elementAt(i), transmissionPriority[i], dynamicLoading, null);
			}
		}

		Message returnMessage = MessageFactory.createOutputMessage(DiskConstants.OPEN_FILE_SUBSCRIPTION_REQUEST_MSG_ID_OUT);
		returnMessage.addParameterInt(result.length);
		DiskDataInstruction diskDataInstruction = null;

		for (int i = 0; i < result.length; i++)
		{
			diskDataInstruction = result[i];
			returnMessage.addParameterLong(diskDataInstruction.getDeviceID());
			returnMessage.addParameterLong(diskDataInstruction.getFileID());
			returnMessage.addParameterInt(diskDataInstruction.getReferenceVersion());
			returnMessage.addParameterIntArray(diskDataInstruction.getCodeTypes());
			returnMessage.addParameterIntArray(diskDataInstruction.getVersionNumbers());
			returnMessage.addParameterInt(diskDataInstruction.getVersionNumberUponCompletion());
			returnMessage.addParameterInt(diskDataInstruction.getTransmissionRegistryUnitID());
			returnMessage.addParameterString(diskDataInstruction.getDrmRuleFileExtention());
		}

		// Wakes the transmission worker after all files have been processed.
		tranmissionWorker.signal();
		return returnMessage;
	}

	/**
	 * Returns the instruction the client needs to bring one file up to date. Failures are encoded
	 * as fixed negative values in the reference and completion versions: -2147483647 when the file
	 * ID has no name mapping, -2147483642 when access is refused, and -2147483646 for other
	 * failures. The versionNumberUponCompletion parameter carries the client's current version
	 * from openFileSubscription.
	 */
	private DiskDataInstruction processOpenFileSubscription(long a_deviceID, long a_fileID, int a_versionNumberUponCompletion, int[] a_reversableVersionNumbers, int a_transmissionPriority, boolean isDynamicLoadingMode, byte[] a_dynamicStatus)
	{
		System.out.println("dynamicLoading dynamicLoading dynamicLoading MODE: " + isDynamicLoadingMode);
		// first make sure the file exist locally and obtain the filename
		String[] serverPath = NameIDMapper.getNameIDMapper().getFilename(a_deviceID, a_fileID);
		if (serverPath == null)
		{
			return new DiskDataInstruction(a_deviceID, a_fileID, -2147483647, null, null, -2147483646);
		}

		// Checks that the mapped path and name still exist on this device before any group work is
		// done.
		if (NameIDMapper.getNameIDMapper().checkFileLocally(serverPath[0], serverPath[1]) == false)
		{
			return new DiskDataInstruction(a_deviceID, a_fileID, -2147483646, null, null, -2147483646); // treated as an error case
		}

		DiskDeviceDiskDataGroupUser diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_fileID);
		if (diskDataGroupUser == null)
		{
			return new DiskDataInstruction(a_deviceID, a_fileID, -2147483646, null, null, -2147483646); // treated as an error case
		}

		DiskDataGroupAppsInterface diskDataGroupAppsInterface = diskDataGroupUser.getDiskDataGroupAppsInterface();

		// check authorization here before a request is to move forward		
		int accessAllow = TrackingManager.get().isAccessAllow(diskDataGroupAppsInterface.getFilepath(), diskDataGroupAppsInterface.getFilename(), diskDataGroupUserManager.getOwnerUserID(), a_deviceID, a_fileID, subscriberID, subsriberInternalID);

		if (accessAllow == 0)
		{
			return new DiskDataInstruction(a_deviceID, a_fileID, -2147483642, null, null, -2147483642); // treated as an error case, but we provide access flag				
		}

		System.out.println("Prior Sync Activation Activation Activation - check.");
		// check to see if the original file has changed since last time
		if (diskDataGroupAppsInterface.getReferenceDiskData() != null)
		{ // there is somthing to sync with
			if (diskDataGroupAppsInterface.isNeedSynced() || diskDataGroupAppsInterface.isOriginalFileAttributesChanges())
			{
				System.out.println("Prior Sync Activation Activation Activation 2 !!!!!!");

				File originalFile = new File(diskDataGroupAppsInterface.getFilepath(), diskDataGroupAppsInterface.getFilename());
				if (originalFile.exists())
				{
					boolean performed = false;
					ActiveSyncerManager activeSyncerManager = fileSubscriptionProcessorManager.getActiveSyncerManager();
					if (activeSyncerManager.add(diskDataGroupAppsInterface.getDeviceID(), diskDataGroupAppsInterface.getFileID(), diskDataGroupUserManager.getDeviceID(), -9223372036854774574L))
					{
						performed = LocalDetectionWorker.performTemporalCompression(diskDataGroupAppsInterface, originalFile);

						System.out.println("Prior Sync Activation Activation Activation 10 !!!!!!: " + performed);

						activeSyncerManager.remove(activeSyncerManager.get(diskDataGroupAppsInterface.getDeviceID(), diskDataGroupAppsInterface.getFileID()));
					}

					System.out.println("Prior Sync Activation Activation Activation 20 !!!!!!: " + performed);
				}
			}
		}


		// The group decides which DiskDatas this client needs from its current version and
		// reversible versions; a null result is treated as an error.
		DiskDataGroupQueryResult result = diskDataGroupAppsInterface.openFileSubscriptionQuery(subscriberID, subsriberInternalID, a_versionNumberUponCompletion, a_reversableVersionNumbers, isDynamicLoadingMode, a_dynamicStatus);
		if (result == null)
		{
			return new DiskDataInstruction(a_deviceID, a_fileID, -2147483646, null, null, -2147483646); // treated as an error case
		}


		// In dynamic mode with nothing selected, the reference DiskData alone is pushed when the
		// first status byte is not 80, no transmission to this file is running, and the client's
		// version equals the reference version.
		if (isDynamicLoadingMode && result.diskDatas == null)
		{
			// dynamic loading: unless the first segment status is 80, push out the reference disk data to the client

			if (a_dynamicStatus != null && a_dynamicStatus.length > 0)
			{
				if (a_dynamicStatus[0] != 80)
				{
					if(!transmissionProcessManager.isTranmissionProcessExist(a_deviceID, a_fileID))
					{
						// make sure no tranmission process are going to the same deviceID and fileID
						DiskData referenceDiskData = diskDataGroupAppsInterface.getReferenceDiskData();
						if (referenceDiskData != null)
						{
							if (a_versionNumberUponCompletion == referenceDiskData.getVersionNumber())
							{
								// only the reference DiskData is sent
								result.diskDatas = new DiskData[]
								{
									referenceDiskData
								};
								result.versionNumberUponCompletion = a_versionNumberUponCompletion;
	
								//update DyanmicTracking.
								DynamicTracking dynamicTracking = new DynamicTracking(referenceDiskData.getTotalFileSize(), subscriberID, subsriberInternalID);
								dynamicTracking.setSegmentStatus(a_dynamicStatus);
								referenceDiskData.getDynamicTrackingManager().removeDynamicTracking(subscriberID, subsriberInternalID);
								referenceDiskData.getDynamicTrackingManager().addSenderDynamicTracking(dynamicTracking);
								referenceDiskData.store();
							}
						}
					}
				}
			}
		}

		if (result.diskDatas != null)
		{
			// we have diskData is then processed
			int registryUnitID = diskDataTransmissionRegistry.add(result.diskDatas, a_deviceID, a_fileID, a_transmissionPriority, result.versionNumberUponCompletion);
			if (registryUnitID != Integer.MIN_VALUE)
			{
				int[] codeTypes = new int[result.diskDatas.length];
				int[] versionNumbers = new int[codeTypes.length];
				DiskData diskData = null;
				DiskData referenceDiskData = null;

				for (int i = 0; i < codeTypes.length; i++)
				{
					diskData = result.diskDatas[i];
					codeTypes[i] = diskData.getCodetype();
					versionNumbers[i] = diskData.getVersionNumber();

					System.out.println("processOpenFileSubscription mmmmm mmmm mmm mm m: " + codeTypes[i] + ":" + versionNumbers[i]);

					// For a code-type-1 entry this client is recorded as a downloader of the
					// group's current reference; checkReferenceDiskDataDownloaderRegistry removes
					// it again when the transmission ends.
					if (diskData.getCodetype() == 1)
					{

						referenceDiskData = diskDataGroupAppsInterface.getReferenceDiskData();
						referenceDiskData.getReferenceDiskDataDownloaderRegistry().add(subscriberID, subsriberInternalID);

						// In dynamic mode a finished sender tracking for this client is removed
						// before a fresh one is added, and the reference is only stored when the
						// add returns true.
						if (isDynamicLoadingMode)
						{
							//clean the sender Dynamier Tracking for the same subscriber.
							DynamicTracking dynamicTracking = referenceDiskData.getDynamicTrackingManager().getSenderDynamicTracking(subscriberID, subsriberInternalID);
							if (dynamicTracking != null)
							{
								if (dynamicTracking.isAllReceived())
								{
									referenceDiskData.getDynamicTrackingManager().removeDynamicTracking(subscriberID, subsriberInternalID);

								}
							}
							if (true == referenceDiskData.getDynamicTrackingManager().addSenderDynamicTracking(new DynamicTracking(referenceDiskData.getTotalFileSize(), subscriberID, subsriberInternalID)))
							{
								referenceDiskData.store();
							}
						}

					}
				}

				DiskDataInstruction returnDiskDataInstruction = new DiskDataInstruction(a_deviceID, a_fileID, result.referenceVersion, codeTypes, versionNumbers, result.versionNumberUponCompletion);
				returnDiskDataInstruction.setTransmissionRegistryUnitID(registryUnitID);
				setDrmRuleFileExtention(accessAllow, returnDiskDataInstruction, diskDataGroupUserManager.getOwnerUserID(), a_deviceID, a_fileID);

				return returnDiskDataInstruction;
			}
			else
			{
				return new DiskDataInstruction(a_deviceID, a_fileID, -2147483646, null, null, -2147483646); // treated as an error case
			}

		}
		else
		{
			// no disk data are needed
			DiskDataInstruction returnDiskDataInstruction = new DiskDataInstruction(a_deviceID, a_fileID, result.referenceVersion, new int[]
			{
				Integer.MIN_VALUE
			}, new int[]
			{
				Integer.MIN_VALUE
			}, result.versionNumberUponCompletion);
			setDrmRuleFileExtention(accessAllow, returnDiskDataInstruction, diskDataGroupUserManager.getOwnerUserID(), a_deviceID, a_fileID);
			return returnDiskDataInstruction;
		}
	}

	/**
	 * Only an access status of 2 copies the rule's file extension onto the instruction; a missing
	 * tracking source or rule leaves it unset.
	 */
	private void setDrmRuleFileExtention(int drmAllowStatus, DiskDataInstruction diskDataInstruction, long ownerUserIDL, long deviceID, long fileID)
	{
		if (drmAllowStatus == 2)
		{
			TrackingSource trackingSource = TrackingManager.get().getTrackingSource(ownerUserIDL, deviceID, fileID);
			if (trackingSource != null)
			{
				Rule rule = trackingSource.getRule();
				if (rule != null)
				{
					diskDataInstruction.setDrmRuleFileExtention(rule.getFileExtention());
				}
			}
		}
	}

	/**
	 * Parameter 0 is a request ID, used only in the log line, and parameter 1 the registry unit
	 * IDs from earlier openFileSubscription replies. The reply holds one boolean per unit, true
	 * when a transmission process was created for it; an unknown unit ID gives false.
	 */
	private Message openFileSubscriptionStart(Message a_requestMessage)
	{
		int index = 0;

		long requestID = a_requestMessage.getParameterLong(index);
		index++;
		int[] registryUnitIDs = a_requestMessage.getParameterIntArray(index);
		index++;

		DiskDataTransmissionRegistryUnit registryUnit = null;

		String[] path = null;

		boolean[] results = new boolean[registryUnitIDs.length];

		String path_0 = "null";
		String serverPath_1 = "null";

		for (int i = 0; i < results.length; i++)
		{
			// obtain looks up the DiskData set that processOpenFileSubscription parked under this
			// ID; null means no such unit is present.
			registryUnit = diskDataTransmissionRegistry.obtain(registryUnitIDs[i]);

			System.out.println("openFileSubscriptionStart START START START ======>: " + requestID + ":" + registryUnitIDs[i]);
			if (registryUnit == null)
			{
				// registry unit not found; report failure to the client
				results[i] = false;
				continue;
			}

			path = NameIDMapper.getNameIDMapper().getFilename(registryUnit.getDeviceID(), registryUnit.getFileID());
			if (path != null && path.length == 2)
			{
				path_0 = path[0];
				serverPath_1 = path[1];
			}

			// A non-null process means the unit's DiskDatas, priority and completion version were
			// queued for the transmission worker, which is signalled once after the loop.
			if (transmissionProcessManager.addTransmissionProcess(registryUnit.getDiskDatas(), registryUnit.getDeviceID(), registryUnit.getFileID(), registryUnit.getTransmissionPriority(), registryUnit.getVersionNumberUponCompletion()) != null)
			{
				results[i] = true;
			}
			else
			{
				results[i] = false;
			}
		}

		Message returnMessage = MessageFactory.createOutputMessage(DiskConstants.OPEN_FILE_SUBSCRIPTION_START_MSG_ID_OUT);
		returnMessage.addParameterBooleanArray(results);
		tranmissionWorker.signal();
		return returnMessage;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	public Message sendDiskDataUpdateFromTransmissionWorker(Message a_outMessage, long a_expectTotalReceivingTransmission)
	{
		return diskDeviceComm.sendDiskDataUpdate(new SubscriberKey(subscriberID, subsriberInternalID), a_outMessage, 120000);
	}

	/**
	 * Records a completed send. This client's subscriber info gets the delivered version; an
	 * active data user keeps its previous last access time, others get the current time. The
	 * reference downloader registry is then cleaned up before compactCache persists the group.
	 */
	public void tranmissionProcessReceivedSuccessfully(TransmissionProcess a_transmissionObject)
	{
		DiskDeviceDiskDataGroupUser diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_transmissionObject.getFileID());
		if (diskDataGroupUser != null)
		{
			DiskDataGroupAppsInterface diskDataGroupAppsInterface = diskDataGroupUser.getDiskDataGroupAppsInterface();

			// keep the last access time of an active data user, otherwise use the current time
			if (diskDataGroupAppsInterface.subscriberInfoIsActiveDataUser(subscriberID, subsriberInternalID) == false)
			{
				diskDataGroupAppsInterface.subscriberInfoUpdate(subscriberID, subsriberInternalID, System.currentTimeMillis(), true, a_transmissionObject.getVersionNumberUponSuccededTransmission());
			}
			else
			{
				long lastAccessTime = diskDataGroupAppsInterface.subscriberInfoGetLastAccessTime(subscriberID, subsriberInternalID);
				diskDataGroupAppsInterface.subscriberInfoUpdate(subscriberID, subsriberInternalID, lastAccessTime, true, a_transmissionObject.getVersionNumberUponSuccededTransmission());
			}

			// check to see if the reference diskData needs to be deleted
			checkReferenceDiskDataDownloaderRegistry(a_transmissionObject, diskDataGroupAppsInterface);

			diskDataGroupAppsInterface.compactCache(); // store update
			System.out.println("tranmissionProcessReceivedSuccessfully 1: " + subscriberID);
			System.out.println("tranmissionProcessReceivedSuccessfully 2: " + subsriberInternalID);
			System.out.println("tranmissionProcessReceivedSuccessfully 3: " + diskDataGroupUser.getDeviceID());
			System.out.println("tranmissionProcessReceivedSuccessfully 4: " + diskDataGroupUser.getFileID());
			System.out.println("tranmissionProcessReceivedSuccessfully 5: " + a_transmissionObject.getVersionNumberUponSuccededTransmission());
			System.out.println("tranmissionProcessReceivedSuccessfully 6: " + diskDataGroupUser.getDiskDataGroupAppsInterface().getCurrentFileVersionNumber());
		}
	}

	/**
	 * Removes this client from the downloaders of the reference DiskData the process carried. When
	 * no downloaders remain and that reference's hash code differs from the group's current
	 * reference, its cache file is deleted, so the current reference is kept. For example, if
	 * reference A is replaced by B while two clients download A, A's cache file goes once the
	 * second one finishes.
	 */
	private void checkReferenceDiskDataDownloaderRegistry(TransmissionProcess a_transmissionObject, DiskDataGroupAppsInterface diskDataGroupAppsInterface)
	{
		DiskData referenceDiskData = a_transmissionObject.getReferenceDiskData();
		if (referenceDiskData != null)
		{
			referenceDiskData.getReferenceDiskDataDownloaderRegistry().remove(subscriberID, subsriberInternalID);
			System.out.println("checkReferenceDiskDataDownloaderRegistry 1***** remove: " + subscriberID + ":" + referenceDiskData.getReferenceDiskDataDownloaderRegistry().getCount());
			if (referenceDiskData.getReferenceDiskDataDownloaderRegistry().getCount() == 0)
			{ // if there are no more downloader delete this referenceDiskData

				// only delete it when it is no longer the group's current reference DiskData
				if (diskDataGroupAppsInterface.getReferenceDiskData().hashCode() != referenceDiskData.hashCode())
				{
					DiskDataGroup.deleteCacheFile(referenceDiskData.getDeviceID(), referenceDiskData.getFileID(), referenceDiskData.getStorageSequence());
					System.out.println("checkReferenceDiskDataDownloaderRegistry 2***** remove: " + subscriberID);
				}
			}
		}
	}

	/**
	 * A failed send still releases this client's downloader entry, so an old reference can be
	 * deleted, but the subscriber info is not updated.
	 */
	public void tranmissionProcessReceivedError(TransmissionProcess a_transmissionObject)
	{
		System.out.println("tranmissionProcessReceivedInteruupted ()()>>> 10");
		DiskDeviceDiskDataGroupUser diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_transmissionObject.getFileID());
		if (diskDataGroupUser == null)
		{
			return;
		}

		// check to see if the reference diskData needs to be deleted
		checkReferenceDiskDataDownloaderRegistry(a_transmissionObject, diskDataGroupUser.getDiskDataGroupAppsInterface());

		System.out.println("tranmissionProcessReceivedInteruupted ()()>>> 20");
	}

	/**
	 * Returns null for every argument.
	 */
	public DiskDataGroupUser getDiskDataGroupUser(long a_deviceID, long a_fileID)
	{
		return null;
	}

	/**
	 * Returns the group's current reference DiskData, or null for another device, a missing group
	 * user or a missing interface.
	 */
	public DiskData getRefereceDiskData(long a_deviceID, long a_fileID)
	{
		if (a_deviceID != diskDeviceComm.getDeviceID())
		{
			return null;
		}

		DiskDeviceDiskDataGroupUser diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_fileID);
		if (diskDataGroupUser == null)
		{
			return null;
		}

		DiskDataGroupAppsInterface diskDataGroupAppsInterface = diskDataGroupUser.getDiskDataGroupAppsInterface();
		if (diskDataGroupAppsInterface == null)
		{
			return null;
		}

		return diskDataGroupAppsInterface.getReferenceDiskData();
	}

	/**
	 * Supplies the DiskData that incoming content for a version and code type is written into. An
	 * existing one in the group is reused as is. Otherwise a new one is initialised and given a
	 * fresh storage sequence, an empty cache file named from the device ID, file ID and sequence
	 * is created, dynamic tracking is set up, and the DiskData is added to the group. Returns null
	 * for another device, a missing group user, a failed file creation or any exception.
	 */
	public DiskData getDiskData(DiskDataGroupTransmissionObject a_diskDataGroupTransmissionObject, DiskDataTransmissionObject a_transmissionObject)
	{
		try
		{
			if (a_diskDataGroupTransmissionObject.deviceID != diskDeviceComm.getDeviceID())
			{
				return null;
			}

			DiskDeviceDiskDataGroupUser diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_diskDataGroupTransmissionObject.fileID);
			if (diskDataGroupUser == null)
			{
				return null;
			}

			// check to see if we have this data already
			int versionNumber = a_transmissionObject.versionNumber;
			int codeType = a_transmissionObject.codeType;
			DiskData diskData = diskDataGroupUser.getDiskDataGroupAppsInterface().getDiskData(versionNumber, codeType);

			if (diskData != null)
			{ // found it
				return diskData;
			}

			// we don't have it, create a new one
			diskData = new DiskData();
			diskData.init(a_diskDataGroupTransmissionObject.deviceID, a_diskDataGroupTransmissionObject.fileID, versionNumber, codeType, a_transmissionObject.totalSize);

			long storageSequence = CacheManager.getCacheManager().getNextSequence();
			File file = new File(DiskData.getCacheDataLocation() + "/" + CacheOperations.constructCacheFileName(diskData.getDeviceID(), diskData.getFileID(), storageSequence));

			// overwrite any existing file
			file.delete();

			if (file.createNewFile() == false)
			{
				// failed creation
				return null;
			}

			diskData.setStorageSequence(storageSequence);

			beforeOpenReceiveDataFile(a_transmissionObject, diskData);

			// save this and return it
			diskDataGroupUser.getDiskDataGroupAppsInterface().addDiskData(diskData);

			return diskData;
		}
		catch (Throwable err)
		{
			System.out.println("Error in processDiskDataUpdate: " + err);
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * A receiver tracking sized to the total size is created only for a reference DiskData in a
	 * dynamic transfer, and only if it has none yet, so an existing tracking is kept.
	 */
	private void beforeOpenReceiveDataFile(DiskDataTransmissionObject a_transmissionObject, DiskData diskData)
	{
		// process Dynamic Loading
		if (a_transmissionObject.isDynamicLoading && diskData.isReferenceDiskData())
		{
			System.out.println("Dynamic Dynamic Dynamic Dynamic Dynamic");
			if (diskData.getDynamicTrackingManager().getReceiverDynamicTracking() == null)
			{
				diskData.getDynamicTrackingManager().addReceiverDynamicTracking(new DynamicTracking(a_transmissionObject.totalSize));
			}
		}
		else
		{
			System.out.println("Static Static Static static Static Static");
		}
	}

	/**
	 * Only the two master-sync failure statuses act: one UpdateItem whose action code matches the
	 * status is queued on this client's own distribution. Every other status does nothing.
	 */
	private void checkMasterSyncStatus(DiskDataInstruction diskDataInstruction)
	{
		System.out.println(" STATUS_MASTER_SYNC !!! 10: " + diskDataInstruction.getMasterSyncStatus());
		switch (diskDataInstruction.getMasterSyncStatus())
		{
			case DiskDataInstruction.STATUS_MASTER_SYNC_FAIL_WITH_BACKUP:
			case DiskDataInstruction.STATUS_MASTER_SYNC_FAIL_NO_BACKUP:
				UpdateItem updateItem = null;

				if (diskDataInstruction.getMasterSyncStatus() == DiskDataInstruction.STATUS_MASTER_SYNC_FAIL_WITH_BACKUP)
				{
					updateItem = new UpdateItem(subscriberID, subsriberInternalID, diskDataInstruction.getDeviceID(), diskDataInstruction.getFileID(), UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP);
					System.out.println(" STATUS_MASTER_SYNC_FAIL_WITH_BACKUP Y Y Y Y Y Y Y Y");
				}
				else
				{
					updateItem = new UpdateItem(subscriberID, subsriberInternalID, diskDataInstruction.getDeviceID(), diskDataInstruction.getFileID(), UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_NO_BACK_UP);
					System.out.println(" STATUS_MASTER_SYNC_FAIL_NO_BACKUP    N N N N N N N N");
				}

				Vector vector = new Vector();
				vector.addElement(updateItem);

				updateDistribution.addUpdateItems(vector);

				break;
			default:
				break;
		}

		System.out.println(" STATUS_MASTER_SYNC !!! 20: " + diskDataInstruction.getMasterSyncStatus());
	}

	/**
	 * Runs when a received DiskData is complete. Without a stored instruction for the file, only
	 * the receiving process is dropped. Once the group reports every DiskData of the instruction
	 * present, the process and instruction are removed, a missing name mapping is restored, the
	 * instruction is applied, the master-sync status is reported, and this client's syncer is
	 * released. Only if applying succeeded is the cache compacted and other subscribers notified.
	 */
	public void diskDataComplete(DiskData a_diskData) // called after diskData is transferred successfully
	{
		try
		{
			if (a_diskData.getDeviceID() != diskDeviceComm.getDeviceID())
			{
				return;
			}

			System.out.println("DiskData Complete %%% %%% %%% %%% %%% %%% %%% %%% 10: " + a_diskData.getFileID());
			DiskDataInstruction diskDataInstruction = diskDataInstructionManager.getDiskDataInstruction(a_diskData.getDeviceID(), a_diskData.getFileID());
			if (diskDataInstruction == null)
			{
				receivingProcessManager.removeReceivingProcess(a_diskData.getDeviceID(), a_diskData.getFileID());
				return;
			}

			System.out.println("DiskDataInstructions Complete %%%%%%%%%%%%%%%%%%%%%%%% ******** *** *** 10:" + a_diskData.getFileID());
			DiskDeviceDiskDataGroupUser diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_diskData.getFileID());
			DiskDataGroupAppsInterface diskDataGroup = diskDataGroupUser.getDiskDataGroupAppsInterface();
			// check to see if all diskDatas has been completed
			if (diskDataGroup.isDiskDataInstructionComplete(diskDataInstruction))
			{
				receivingProcessManager.removeReceivingProcess(diskDataInstruction.getDeviceID(), diskDataInstruction.getFileID());
				diskDataInstructionManager.removeDiskDataInstruction(diskDataInstruction);
				String[] serverPath = NameIDMapper.getNameIDMapper().getFilename(diskDataGroup.getDeviceID(), diskDataGroup.getFileID());
				// A file whose name mapping is gone, as happens for a new file, gets it back from
				// the group's path and name before the instruction is applied.
				if (serverPath == null)
				{
					NameIDMapper.getNameIDMapper().set(diskDataGroup.getDeviceID(), diskDataGroup.getFileID(), diskDataGroup.getFilepath(), diskDataGroup.getFilename());
				}

				boolean performDiskDataInstruction = diskDataGroup.performDiskDataInstructionDeviceSide(subscriberID, subsriberInternalID, diskDataInstruction);

				checkMasterSyncStatus(diskDataInstruction);

				// done with this instruction
				ActiveSyncer activeSyncer = fileSubscriptionProcessorManager.getActiveSyncerManager().get(a_diskData.getDeviceID(), a_diskData.getFileID());
				if (activeSyncer != null)
				{
					if (activeSyncer.getSubscriberID() == subscriberID && activeSyncer.getSubscriberInternalID() == subsriberInternalID)
					{
						fileSubscriptionProcessorManager.getActiveSyncerManager().remove(activeSyncer);
					}
				} 

				if (performDiskDataInstruction)
				{
					diskDataGroup.compactCache();
					// diskDataInstruction is performed

					UpdateCollection updateCollection = null;

					// The reference version set by processNewFileRequest marks a new file, so the
					// subscribers of the parent directory are notified and marked as up to date on
					// it.
					if (diskDataInstruction.getReferenceVersion() == -2147483644)
					{ // new file
						// construct FileOverheadInfoUpdate for the directory holding the file to send to its active subscribers

						long deviceID = diskDeviceComm.getDeviceID();
						long parentDirFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, diskDataGroup.getFilepath(), null);
						if (parentDirFileID != Long.MIN_VALUE)
						{
							Vector subscriberInfos = diskDataGroupUserManager.getDiskDataGroupUser(parentDirFileID).getDiskDataGroupAppsInterface().subscriberInfoGetActive();
							if (subscriberInfos != null)
							{
								DiskDataGroupSubscriberInfo subscriberInfo = null;

								for (int i = 0; i < subscriberInfos.size(); i++)
								{
									subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);

									if (updateCollection == null)
									{
										updateCollection = new UpdateCollection();
									}

									updateCollection.addNewFileUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), diskDataGroup.getDeviceID(), diskDataGroup.getFileID());

									// update each subscriber subcription status to indicate he is up-to-date on this file
									diskDataGroup.subscriberInfoUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), System.currentTimeMillis(), false, Integer.MIN_VALUE);
								}
							}
						}

					}
					else
					{
						// For an existing file, data subscribers other than this client get the
						// file ID queued straight on their own distribution for a binary update,
						// while other subscribers get an attribute-change notice through the
						// collection.
						Vector subscriberInfos = diskDataGroup.subscriberInfoGetActive();
						if (subscriberInfos != null)
						{
							DiskDataGroupSubscriberInfo subscriberInfo = null;

							for (int i = 0; i < subscriberInfos.size(); i++)
							{
								subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);

								// add to update collection distribution
								if (subscriberInfo.isDataSubcription())
								{
									System.out.println("RRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR 10*: " + subscriberInfo.getSubcriberDeviceID() + ":" + subscriberInfo.getSubcriberInternalDeviceID());
									// skip the subscriber that sent this update
									if (subscriberInfo.getSubcriberDeviceID() != subscriberID || subscriberInfo.getSubcriberInternalDeviceID() != subsriberInternalID)
									{
										fileSubscriptionProcessorManager.get(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID()).getFileOverhadUpdateDistribution().addFileIDForBinaryUpdate(diskDataGroup.getFileID());
										System.out.println("RRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR 20: " + subscriberInfo.getSubcriberDeviceID() + ":" + subscriberInfo.getSubcriberInternalDeviceID());
									}
								}
								else
								{
									System.out.println("RRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR 50: " + subscriberInfo.getSubcriberDeviceID() + ":" + subscriberInfo.getSubcriberInternalDeviceID());
									if (updateCollection == null)
									{
										updateCollection = new UpdateCollection();
									}
									updateCollection.addAttributeChangeUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), diskDataGroup.getDeviceID(), diskDataGroup.getFileID());
								}
							}
						}
					}

					if (updateCollection != null)
					{
						distributeFileOverheadInfoUpdateToOtherDiskClients(updateCollection);
					}
				}

				System.out.println("DiskDataInstructions Complete %%%%%%%%%%%%%%%%%%%%%%%% ************** 22: " + performDiskDataInstruction);
			}
		}
		catch (Exception err)
		{
			System.out.println("Error in diskDataComplete: " + err);
			err.printStackTrace();
		}
	}

	/**
	 * Called while data arrives; refreshing the syncer time keeps the 10 minute takeover in
	 * processFileUpdateRequestInit from firing while this client is still sending.
	 */
	public void diskDataUpdate(DiskData a_diskData)
	{
		if (a_diskData.getDeviceID() != diskDeviceComm.getDeviceID())
		{
			return;
		}

		updateActiveSyncer(a_diskData.getFileID());

		System.out.println("Disk DAta Update XXXXXX 10: " + a_diskData.getFileID() + ":" + a_diskData.getCodetype());
	}

	/**
	 * Resets the idle time only when this client holds the syncer, so a client can't keep
	 * another's hold alive.
	 */
	private void updateActiveSyncer(long a_fileID)
	{
		ActiveSyncer activeSyncer = fileSubscriptionProcessorManager.getActiveSyncerManager().get(diskDeviceComm.getDeviceID(), a_fileID);
		if (activeSyncer == null)
		{
			return;
		}

		if (activeSyncer.getSubscriberID() == subscriberID && activeSyncer.getSubscriberInternalID() == subsriberInternalID)
		{
			activeSyncer.resetLastUpdateTime();
		}
	}

	/**
	 * Stops receiving a file from this client. With a stored instruction, the instruction is
	 * removed, the receiving process cancelled, and each partly received DiskData of code type 0
	 * to 3 removed from the group; an exception on one entry is printed and the rest are still
	 * removed. Without an instruction, only the process is cancelled. Another device ID is
	 * ignored.
	 */
	public void cancelRecevingProcess(long a_deviceID, long a_fileID)
	{
		System.out.println("CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC 1111 cancel: " + subscriberID + ":" + subsriberInternalID);
		if (diskDeviceComm.getDeviceID() != a_deviceID)
		{
			return;
		}

		DiskDataInstruction diskDataInstruction = diskDataInstructionManager.getDiskDataInstruction(a_deviceID, a_fileID);
		if (diskDataInstruction != null)
		{
			diskDataInstructionManager.removeDiskDataInstruction(diskDataInstruction);
			receivingProcessManager.cancelReceivingProcess(a_deviceID, a_fileID);
			DiskDeviceDiskDataGroupUser diskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(a_fileID);

			int[] codeTypes = diskDataInstruction.getCodeTypes();
			int[] versionNumbers = diskDataInstruction.getVersionNumbers();

			if (codeTypes != null && versionNumbers != null && diskDataGroupUser != null)
			{
				for (int i = 0; i < codeTypes.length; i++)
				{

					// add code type check
					if (codeTypes[i] == 2 || codeTypes[i] == 1 || codeTypes[i] == 3 || codeTypes[i] == 0)
					{
						try
						{
							diskDataGroupUser.getDiskDataGroupAppsInterface().removeDiskData(a_deviceID, a_fileID, versionNumbers[i], codeTypes[i]);
						}
						catch (Throwable err)
						{
							err.printStackTrace();
						}
					}
				}
			}
		}
		else
		{ // cancel this
			receivingProcessManager.cancelReceivingProcess(a_deviceID, a_fileID);
		}
	}

	//	distribute the file overhead info update to all active disk clients
	private void distributeFileOverheadInfoUpdateToOtherDiskClients(UpdateCollection a_updateCollection)
	{
		FileSubscriptionProcessor fileSubscriptionProcessor = null;
		UpdateItem updateItem = null;
		Vector updateItems = null;

		// Rewinds the collection so the loop starts with the first batch.
		a_updateCollection.resetCollectionRetrival();

		while ((updateItems = a_updateCollection.getNextUpdateCollection()) != null)
		{ // for each batch/disk group

			if (updateItems.size() > 0)
			{
				updateItem = (UpdateItem) updateItems.elementAt(0);
				if (updateItem.getSubcriberDeviceID() == subscriberID && updateItem.getSubcriberInternalDeviceID() == subsriberInternalID)
				{
					// skip this subscriber
					continue;
				}

				fileSubscriptionProcessor = fileSubscriptionProcessorManager.get(updateItem.getSubcriberDeviceID(), updateItem.getSubcriberInternalDeviceID()); // assumes no one is unsubscribing any time soon
				fileSubscriptionProcessor.getFileOverhadUpdateDistribution().addUpdateItems(updateItems);
			}
		}
	}
}
