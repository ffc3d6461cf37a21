/*
 * Wraps one GetFileInfoResponse as an entry in the web disk file list, supplying its name, icons
 * at three sizes and a thumbnail when one is cached. The constructor chooses the icons once.
 * Directories share the class-wide closed-folder icons, and other entries get icons that FileType
 * looks up from their path name. Thumbnails are not stored here: getThumbnail asks ThumbnailCache
 * on each call, so it returns nothing until that file has been fetched at the requested
 * resolution.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import java.awt.Image;

import javax.swing.ImageIcon;

public class FileListItem implements lorlelin.webTop.device.webDisk.user.frameUI.list.SimpleListItem {

    /**
     * Loaded once for the class, so every directory item holds the same three ImageIcon instances
     * rather than its own copies.
     */
    private static final ImageIcon smallFolderIcon = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_SMALL_FILE_TYPE_FOLDER_CLOSED);
    private static final ImageIcon mediumFolderIcon = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_FOLDER_CLOSED);
    private static final ImageIcon largeFolderIcon = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_LARGE_FILE_TYPE_FOLDER_CLOSED);
    //
    //  Instance variables
    //
    private GetFileInfoResponse getFileInfoResponse;
    /**
     * Assigned only by updateImageIcons during construction, and the response reference is never
     * replaced afterwards, so these stay fixed for the life of the item.
     */
    private ImageIcon smallImageIcon;
    private ImageIcon mediumImageIcon;
    private ImageIcon largeImageIcon;

    //
    //  Public methods
    //
    /**
     * Constructor.
     */
    public FileListItem(GetFileInfoResponse getFileInfoResponse) {
        this.getFileInfoResponse = getFileInfoResponse;
        updateImageIcons();
    }

    /**
     * Updates the image icons to match the child type.
     */
    private void updateImageIcons() {
        // FileType receives the path name from the file identifier, not the display name that
        // getName returns.
        String relativePath = getFileInfoResponse.getFile().getPathName();
        if (getFileInfoResponse.isDirectory()) {
            smallImageIcon = smallFolderIcon;
            mediumImageIcon = mediumFolderIcon;
            largeImageIcon = largeFolderIcon;
        } else {
            smallImageIcon = lorlelin.webTop.device.webDisk.user.FileType.getSmallImageIcon(relativePath);
            mediumImageIcon = lorlelin.webTop.device.webDisk.user.FileType.getMediumImageIcon(relativePath);
            largeImageIcon = lorlelin.webTop.device.webDisk.user.FileType.getLargeImageIcon(relativePath);
        }
    }

    /**
     * Returns the child name.
     */
    public String getName() {
        return getFileInfoResponse.getFile().getName();
    }

    /**
     * Returns the small image icon for the child.
     */
    public ImageIcon getSmallImageIcon() {
        return smallImageIcon;
    }

    /**
     * Returns the medium image icon for the child.
     */
    public ImageIcon getMediumImageIcon() {
        return mediumImageIcon;
    }

    /**
     * Returns the large image icon for the child.
     */
    public ImageIcon getLargeImageIcon() {
        return largeImageIcon;
    }

    public Image getThumbnail(int resX, int resY) {
        // The cache key combines the file with this exact resolution, so asking at a size that was
        // never fetched yields no image even if another size is cached.
        return ThumbnailCache.getThumbnailImage(getFileInfoResponse.getFile(), resX, resY);
    }

    public GetFileInfoResponse getGetFileInfoResponse() {
        return getFileInfoResponse;
    }

    public String toString() {
        // List text comes from the response's own string form, not from getName.
        return getFileInfoResponse.toString();
    }
}
