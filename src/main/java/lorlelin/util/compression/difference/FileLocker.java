package lorlelin.util.compression.difference;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import lorlelin.util.ThreadUtil;

/**
 * This puts a shared read lock on the file which will prevent other programs from writing
 * to the file.
 */
public class FileLocker {
	
	String filename;
	RandomAccessFile randomAccessFile;
	FileChannel channel;
	FileLock lock;
	
	boolean isLocked=false;
	boolean isDone=false;
	
	/**
	 * Initialize the object with the given filename
	 * @param filename The file to be locked
	 */
	public FileLocker(String filename) {
		this.filename=filename;
	}
	
	/**
	 * Lock the file.  This function blocks
	 * @return true if the file was locked successfully
	 */
	public boolean lock() {
		try {
			randomAccessFile = new RandomAccessFile(filename, "r");
			channel = randomAccessFile.getChannel();
			// A shared lock needs a channel open for reading, hence mode "r". The range from 0 to
			// Long.MAX_VALUE also covers bytes appended later. The call blocks until the lock is
			// granted.
			lock = channel.lock(0,Long.MAX_VALUE,true);
			return true;
		} catch ( Exception e) {
			System.out.println("Could not lock file: "+filename);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Lock the file.  The lock call blocks, so it runs in its own thread; on
	 * timeout the thread is interrupted and the file channel is closed.
	 * @param timeoutMS the time in milliseconds to wait for the lock
	 * @return true if the file was locked successfully
	 */
	public boolean lock(long timeoutMS) {
		try {
			randomAccessFile = new RandomAccessFile(filename, "r");
			channel = randomAccessFile.getChannel();
			final long startTime=System.currentTimeMillis();
			isLocked=false;
			isDone=false;
			//Create a new thread
			Thread lockerThread=new Thread("FileLocker") {
				public void run() {
					try {
						lock = channel.lock(0,Long.MAX_VALUE,true);
						// If the caller has already given up, the lock is released at once,
						// because no one would ever unlock it.
						if (isDone) {
							//we've timed out, so release
							System.out.println("Aborting timed out lock of "+filename);
							lock.release();
							isLocked=false;
							return;
						}
					} catch ( IOException e) {
						e.printStackTrace();
						isLocked=false;
						isDone=true;
						return;
					}
					isLocked=true;
					isDone=true;
				}
			};
			// Daemon, so a thread still blocked in lock() does not keep the JVM alive.
			lockerThread.setDaemon(true);
			//try to get the lock
			lockerThread.start();
			//block until we got the lock, or until we have timed out
			while (!isDone && System.currentTimeMillis()-startTime<=timeoutMS) {
				// Polls every 10 ms until the locker thread finishes or the timeout passes.
				ThreadUtil.snore(10);
			}
			if (( System.currentTimeMillis()-startTime>timeoutMS)) {
				//the lock call is blocking, so interrupt the thread and
				//close the channel to stop it
				lockerThread.interrupt();
				// Closing the channel makes the blocked lock call fail with an IOException, which
				// the locker thread catches.
				channel.close();
				isDone=true;	//hope the timer sees it
				return false;
			} else {
				if (isLocked==true) {
					return true;
				} else {
					return false;
				}
			}
		} catch ( Exception e) {
			System.out.println("Could not lock file: "+filename);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Unlocks the file
	 */
	public void unlock() {
		// Does nothing if no lock was ever obtained.
		if (lock!=null) {
			try {
				lock.release();
			} catch ( IOException e) {
				//can't help this
			}
			try {
				randomAccessFile.close();
			} catch ( IOException e) {
				//can't help this
			}
		}
	}
	

	/**
	 * This is a simple test main()
	 * @param args
	 */
	public static void main(String[] args) {
		
		String filename="c:\\Test1.xls";
		FileLocker locker=new FileLocker(filename);
		System.out.println("LOCKING");
		boolean isSuccessful=locker.lock(2000);
		System.out.println("LOCKED: "+isSuccessful);
		if (isSuccessful) {
			ThreadUtil.snore(5000);
			System.out.println("UNLOCKING");
			locker.unlock();
		}
		System.out.println("EXITING");
	}

}
