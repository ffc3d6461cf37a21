/*
 * Fetches scaled thumbnail images for the children of the web disk frame's current folder and
 * keeps them in a static table shared by all callers. getOrFetchChildThumbnails sends up to
 * THUMBNAILS_PER_REQUEST data requests in one batch. Each request is for a child that needs a
 * thumbnail and is not yet cached, addressed by a resolution-specific identifier. The method then
 * decodes the results and stores them. getThumbnailImage reads the same table using the same
 * identifier derivation, so a thumbnail is found only at the resolution it was fetched for. A
 * return of 0 means either that nothing was left to fetch or that the attempt failed.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SynchronizedFileSystem;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ThumbnailCache {

    public static final int MAX_THUMBNAIL_BYTE_LENGTH = 10000;
    public static final Color BKGD_COLOR = Color.LIGHT_GRAY;
    public static final int THUMBNAILS_PER_REQUEST = 3;
    private static final int MAX_CACHED_THUMBNAIL_COUNT = 200;
    /**
     * Keys are transcoded FileIdentifiers, so one file can have a separate entry for each
     * requested resolution; Hashtable's methods are synchronized.
     */
    private static Map cachedThumbnailImages = new Hashtable(MAX_CACHED_THUMBNAIL_COUNT);

    /**
     * Returns the number of thumbnails actually fetched
     */
    public static int getOrFetchChildThumbnails(WebDiskFrame webDiskFrame, int resX, int resY) {
        try {
            List requestList = new ArrayList(THUMBNAILS_PER_REQUEST);
            SynchronizedFileSystem synchronizedFileSystem = webDiskFrame.getSynchronizedFileSystem();
            // Children are scanned in list order, so earlier children in the current folder get
            // their thumbnails first.
            List children = synchronizedFileSystem.getChildren(webDiskFrame.getCurrentFileIdentifier());
            int childCount = children.size();
            for (int i = 0;
                    i < childCount;
                    i++) {
                GetFileInfoResponse childInfo = (GetFileInfoResponse) children.get(i);
                if (ThumbnailUtil.isNoThumbnailNeeded(childInfo) == false) {
                    FileIdentifier transcodedFileId = getThumbnailIdentifier(childInfo.getFile(), resX, resY);
                    // Cached entries are skipped, so repeated calls advance through the folder.
                    // With 7 children needing thumbnails, successive calls fetch 3, 3 and 1, then
                    // return 0.
                    if (isThumbnailAlreadyFetched(transcodedFileId) == false) {
                        GetFileDataRequest request = new GetFileDataRequest(transcodedFileId, 0L, MAX_THUMBNAIL_BYTE_LENGTH, null);
                        requestList.add(request);
                        // The scan ends once the batch is full, which bounds each round trip to
                        // THUMBNAILS_PER_REQUEST files.
                        if (requestList.size() >= THUMBNAILS_PER_REQUEST) {
                            break;
                        }
                    }
                }
            }
            // When nothing is left to fetch, the method returns 0 without contacting the file
            // system.
            if (requestList.size() == 0) {
                return 0;
            }
            // All requests go out in one call, and the responses are then decoded in the order
            // they were returned.
            List responseList = synchronizedFileSystem.getResponse(requestList);
            for (int i = 0;
                    i < responseList.size();
                    i++) {
                GetFileDataResponse getFileDataResponse = (GetFileDataResponse) responseList.get(i);
                byte[] thumbData = getFileDataResponse.getFileData();
                Image image = Toolkit.getDefaultToolkit().createImage(thumbData, 0, thumbData.length);
                lorlelin.webTop.client.gui.a.ImageResources.waitForImage(image, webDiskFrame);
                // The image is stored under the identifier that the response carries.
                // getThumbnailImage finds it only if that identifier equals the transcoded
                // identifier built for the same resolution.
                addThumbnail(getFileDataResponse.getFile(), image);
            }
            // Counts responses received rather than requests sent.
            return responseList.size();
        } catch (Exception e) {
            // A failure while listing, fetching or decoding is printed and reported as 0, the same
            // result as having nothing to fetch.
            e.printStackTrace();
            return 0;
        }
    }

    private static void addThumbnail(FileIdentifier transcodedFileId, Image image) {
        // A later fetch for the same key replaces the earlier image.
        cachedThumbnailImages.put(transcodedFileId, image);
        if (cachedThumbnailImages.size() > MAX_CACHED_THUMBNAIL_COUNT) {
        // cache size is not limited yet
        }
    }

    public static Image getThumbnailImage(FileIdentifier fileId, int resX, int resY) {
        return (Image) cachedThumbnailImages.get(getThumbnailIdentifier(fileId, resX, resY));
    }

    private static FileIdentifier getThumbnailIdentifier(FileIdentifier file, int resX, int resY) {
        try {
            // Built from the requested width and height and placed as the identifier's third part,
            // so each resolution of the same path yields a distinct key.
            String transcodingString = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingTranscodingHelper.generateTranscodingString(resX, resY);
            return new FileIdentifier(file.getSession(), file.getPathName(), transcodingString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isThumbnailAlreadyFetched(FileIdentifier transcodedFileId) {
        return cachedThumbnailImages.containsKey(transcodedFileId);
    }
}
