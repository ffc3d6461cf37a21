package lorlelin.util.changeNotify;

/**
 * Callbacks for file system changes, each given the affected file name; moves give both names.
 */
public interface ChangeNotifyListener
{
	// example: create u:/dir1/abc.txt
	public void notifyCreate(String filename);

	// example: delete u:/dir1/abc.txt
	public void notifyDelete(String filename);

	// file moved from filename1 to filename2
	public void notifyMove(String filename1,String filename2);

	public void notifyAdminDataChange(String filename);

	public void notifyContentDataChange(String filename);
}
