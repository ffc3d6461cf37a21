/*
 * Holds one tracked transfer: an identifier, its total size, a display name and the bytes done so
 * far, which callers keep current through setCurrentProgress.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

public class FileProgressPiece {

    private Object identifier;
    private long size;
    private String name;
    private long currentProgress = 0;

    public FileProgressPiece(Object id, long size, String name) {
        this.identifier = id;
        this.size = size;
        this.name = name;
    }

    public boolean identifierMatches(Object comparisonIdentifier) {
        // Matching uses equals on the stored identifier, so a null stored identifier makes this
        // throw NullPointerException.
        return (identifier.equals(comparisonIdentifier));
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(long currentProgress) {
        this.currentProgress = currentProgress;
    }
}
