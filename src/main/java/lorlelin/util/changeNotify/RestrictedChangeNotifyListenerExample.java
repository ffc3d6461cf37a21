/*
 * Demo listener that prints changes only for names passing isFileOfInterest, which accepts every
 * name. doDemo hooks the same listener to three drive roots through TreeChangeNotifier, and it
 * returns without waiting.
 */
package lorlelin.util.changeNotify;

public class RestrictedChangeNotifyListenerExample implements ChangeNotifyListener
{
	private boolean isFileOfInterest(String fn)
	{
		return true;
	}
	
	public void notifyCreate(String filename)
	{
		if (isFileOfInterest(filename))
		System.out.println("Created: " + filename);
	}
	
	public void notifyDelete(String filename)
	{
		if (isFileOfInterest(filename))
		System.out.println("Deleted: " + filename);
	}
	
	public void notifyMove(String oldFilename,String newFilename)
	{
		// A move is filtered only on its old name.
		if (isFileOfInterest(oldFilename))
		System.out.println("Moved: " + oldFilename + " to " + newFilename);
	}
	
	public void notifyAdminDataChange(String filename)
	{
		if (isFileOfInterest(filename))
		System.out.println("Admin Data Change: " + filename);
	}
	
	public void notifyContentDataChange(String filename)
	{
		if (isFileOfInterest(filename))
		System.out.println("Content Data Change: " + filename);
	}
		
	public void doDemo()
	{
		if (!TreeChangeNotifier.isSupported())
		{
			return;
		}
		TreeChangeNotifier.setTreeListener("c:",this);
		TreeChangeNotifier.setTreeListener("e:",this);
		TreeChangeNotifier.setTreeListener("f:",this);
	}
	
	public static void main(String[] args)
	{
		RestrictedChangeNotifyListenerExample x = new RestrictedChangeNotifyListenerExample();
		x.doDemo();
	}
}
