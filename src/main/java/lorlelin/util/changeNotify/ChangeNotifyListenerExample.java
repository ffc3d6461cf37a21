/*
 * Demo listener that prints each change it hears about. doDemo watches one drive root through the
 * shared ChangeNotify and quits once terminate is called. doWork uses a fixed set of three files
 * to create, delete, rename and rewrite at random for a given time. The fileArr flags record which
 * files it takes to exist, and each branch runs only when those flags allow it.
 */
package lorlelin.util.changeNotify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import lorlelin.util.ThreadUtil;

public class ChangeNotifyListenerExample implements ChangeNotifyListener
{

	public void notifyCreate(String filename)
	{
		System.out.println("Created: " + filename);
	}
	
	public void notifyDelete(String filename)
	{
		System.out.println("Deleted: " + filename);
	}
	
	public void notifyMove(String oldFilename,String newFilename)
	{
		System.out.println("Moved: " + oldFilename + " to " + newFilename);
	}
	
	public void notifyAdminDataChange(String filename)
	{
		System.out.println("Admin Data Change: " + filename);
	}
	
	public void notifyContentDataChange(String filename)
	{
		System.out.println("Content Data Change: " + filename);
	}
	
	/**
	 * Folds a random int into the range below maxVal: for example, -7 becomes 7, and 7 % 4 = 3.
	 */
	int getRandInt(Random r,int maxVal)
	{
		int val = r.nextInt();
		if (val < 0)
		{
			val = -val;
		}
		return (val % maxVal);
	}
	
	
	private String getFilename(int index)
	{
		String rootDir = "R:/";
		return(rootDir+ "JunkFile" + index +".bin");
	}
	
	void doWork(int timeMSecs)
	{
		int numJunkFiles = 3;
		int maxFileSize = 10000;
		long startT = System.currentTimeMillis();
		
		Random  r= new Random(System.currentTimeMillis());
		// fileArr[i] is true when file i is taken to exist. Files left from earlier runs are
		// deleted first, so every flag starts out false.
		boolean[] fileArr = new boolean[numJunkFiles];
		for (int i=0; i< numJunkFiles;i++)
		{
			fileArr[i] = false;
			File fObj = new File(getFilename(i));
			fObj.delete();
		}
		
		int successCount = 0;
		while( (System.currentTimeMillis() - startT) < timeMSecs)
		{
			// Prints progress each time the count is a multiple of 100, including the first pass
			// at zero.
			if (successCount % 100 == 0)
			{
				System.out.println("Success count: " + successCount);
			}
			int op = getRandInt(r,4);
			int src = getRandInt(r,numJunkFiles);
			File fObj = new File(getFilename(src));
			switch (op)
			{
				case 0:
					if (fileArr[src])
					{
						boolean ok = fObj.delete();
						fileArr[src] = false;
						if (!ok)
						{
							System.out.println("Delete error on " + src);
						}
						else
						successCount++;
					}
				break;
				case 1:
					if (fileArr[src]) 
					{
						// Draws from 0 to numJunkFiles-2 and swaps a clash with src for the last
						// index, so dst never equals src. For example, with three files, src 1 and
						// a draw of 1 give dst 2.
						int dst = getRandInt(r,numJunkFiles-1);
						if (dst == src) dst = numJunkFiles-1;
						File fObj2 = new File(getFilename(dst));
						// Any file already at the target is deleted first, so the rename has a
						// free name.
						if (fileArr[dst]) 
						{
							fObj2.delete();
							fileArr[dst] = false;
						}
						fileArr[dst] = true;
						fileArr[src] = false;
						boolean ok = fObj.renameTo(fObj2);
						if (!ok)
						{
							System.out.println("Move error from " + src + " to " + dst);
						}
						else
						successCount++;
					}
					break;
				case 2:
					if (!fileArr[src]) 
					{
						boolean ok = false;
						try
						{
							ok = fObj.createNewFile();
							fileArr[src] = true;
							if (!ok)
							{
								System.out.println("Create error on " + src);
							}
							else
							successCount++;
						}
						catch(IOException e)
						{
							// creation failure is ignored
						}
					}
					break;
				case 3:
					if (fileArr[src]) 
					{
						try
						{
							OutputStream fos = new FileOutputStream(fObj);
							// Size is random, from 0 to maxFileSize-1 bytes.
							byte[] data = new byte[getRandInt(r,maxFileSize)];
							r.nextBytes(data);
							fos.write(data);
							fos.close();
							successCount++;
						}
						catch (IOException e)
						{
							System.out.println("Write error on " + src);
						}
					}
					break;
				default:
					break;
			}
		}
	}
		
	public void doDemo()
	{
		ChangeNotify cn = ChangeNotify.getChangeNotify();
		// Without support, no listener is added and nothing is watched.
		if (!cn.isSupported())
		{
			return;
		}
		cn.addChangeNotifyListener(this);
		
		cn.addWatchedTree("G:\\");
		ThreadUtil.snore(300000);
		ChangeNotify.terminate();
	}
	
	public static void main(String[] args)
	{
		ChangeNotifyListenerExample x = new ChangeNotifyListenerExample();
		x.doDemo();
	}
}
