package lorlelin.util.logmessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Appends message batches to path/filename and rolls the file into numbered filename.N.bak backups
 * once it grows past maxFileSize.
 */
public class LogFileWriter implements LogWriteListener{
	
	private String	path = null;
	private String	filename = null;
	private int		maxFileSize = 1000000;	//default 1M BYTE
	private int		maxFileNum = 50;	//if # of exceeds, delete oldest record then create newer
	
	private int		currentBackupFileNum = 0;
	
	public static final String BACK_UP_EXT = "bak";
	
	public LogFileWriter(String path, String filename, int maxFileSize, int maxFileNum){
		this.path = path;
		this.filename =filename;

		//get current backup file number
		currentBackupFileNum = getCurrentBackupFileNumber(path, filename);
		// Sizes under 10000 bytes are raised to 10000. A count under 1 becomes 1, so the modulo in
		// getNextBackupFileSeqNum never divides by zero.
		if(maxFileSize < 10000) //at leat set it to this value
			this.maxFileSize = 10000;
		else
			this.maxFileSize = maxFileSize;

		if(maxFileNum < 1) this.maxFileNum = 1;
		else this.maxFileNum = maxFileNum;
	}
	
	/**
	 * Keeps the defaults of 1000000 bytes and 50 backup files.
	 */
	public LogFileWriter(String path, String filename){
		this.path = path;
		this.filename =filename;
		
		//get current backup file number
		currentBackupFileNum = getCurrentBackupFileNumber(path, filename);
	}
	
	/**
	 * get the next backup file sequence number, range is 1 to maxFileNum;
	 * next number is 1 if currentNum == maxFileNum, otherwise return next value
	 */
	private int getNextBackupFileSeqNum(int currentNum){
		// With maxFileNum 20: 0 gives 1, 19 gives 20, 20 gives 1.
		return currentNum % maxFileNum + 1;
	}
	
	/**
	 * get the current backup file number <currentBackupFileNum> so used to create the next backup file
	 * ex, if the newest backup file is "abc.txt.1.bak", then the current backup file number is "1", next will be "2"
	 * 
	 */
	private int getCurrentBackupFileNumber(String path, String filename){
		try{
			File dir = new File(path);
			// list() gives null when the folder doesn't exist yet, so numbering starts at 0.
			String filenames[] = dir.list();
			
			long newestLastModified = 0;
			long lastModified = 0;
			int indexOfNewestFile = -1;

			//check if file name matching
			if(filenames != null){
				String backupFilename = null;
				
				for(int i=0; i<filenames.length; i++){
					backupFilename = filenames[i];
					
					// Any name containing filename and ending in "bak" counts; the most recently
					// modified one sets the number.
					if(backupFilename.indexOf(filename, 0) != -1 &&
							backupFilename.substring(backupFilename.length() - BACK_UP_EXT.length(),
							backupFilename.length()).equals(BACK_UP_EXT)){
						//this LOOKS like the backup file
						//read the last modify time, get the most recent file
						lastModified = new File(path, filenames[i]).lastModified();
						if(lastModified > newestLastModified){
							newestLastModified = lastModified;
							indexOfNewestFile = i;
						}
					}
				}
			}	
			
			if(indexOfNewestFile == -1){
				//no backup file yet
				return 0;
			}

			//extract the sequence number between the file name and the extension
			String currentFilename = filenames[indexOfNewestFile];
			// For "abc.txt.7.bak" with filename "abc.txt" this yields "7". A middle part that is
			// not a number throws, and the method returns 0.
			String filenum = currentFilename.substring(filename.length() + 1, 
					currentFilename.length() - (BACK_UP_EXT.length() + 1));
			
			return (new Integer(filenum)).intValue();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return 0;
			
	}
	
	/**
	 * backup files are named: filename.NUMBER.bak, in which NUMBER is 
	 * the sequence number of the backup file.
	 */
	private String getBackupFilename(String filename, int sequence){
		return filename + "." + sequence + "." + BACK_UP_EXT;
	}
	
	/**
	 * write the log entries into the file
	 */
	public synchronized boolean writeMessage(Vector messages){
		try{
			System.out.println("writeMessageToLogFile: " + filename);
			if(path == null) return false;
			if(filename == null) return false;
			
			//convert to a byte buffer
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(bout);
			
			for(int i=0; i<messages.size(); i++)
				pw.println((String)messages.elementAt(i));

			pw.flush();
			byte result[] = bout.toByteArray();
			pw.close();
			bout.close();		
			
			//open file
			File file = new File(path);
			if(!file.exists()) //create it
				file.mkdirs();

			//log file
			file = new File(path, filename);
			if(!file.exists()){ 	//create it
				file.createNewFile();
			}else{ //got file
				
				//check to see if exceed limit, if so
				//delete the oldest file, make this file to be that name, create a new one
				
				if(file.length() > maxFileSize){
					//delete oldest log file (.bak)
					currentBackupFileNum = getNextBackupFileSeqNum(currentBackupFileNum);
					// The number advances before the rename, so each rollover uses the slot after
					// the newest backup and overwrites it if it exists.
					File backupfile = 
						new File(path, getBackupFilename(filename, currentBackupFileNum));
					
					// If the old backup can't be deleted, nothing is written and false is
					// returned, so LogMessage keeps the messages for the next try.
					if(backupfile.exists())
						if(!backupfile.delete()){
							return false;
						}
					
					// If the rename fails, the batch is still appended to the oversized main file.
					if(file.renameTo(backupfile)){	//OK
						//then delete main log file
						file.delete();
						
						//and create it again
						file.createNewFile();
						System.out.println("writeMessageToLogFile (create back up): " + backupfile);
					}
				}
			}

			//write to file
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			// The size check runs before this append, so a file can exceed maxFileSize by up to
			// one batch.
			raf.seek(raf.length()); //seek the end
			raf.write(result);
			raf.close();

			return true;
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static void main(String[] args){
		LogFileWriter logFile = new LogFileWriter("c:/testloggg", "loooooog.txt");
		Vector messages = new Vector();
		
		messages = new Vector();
		for(int i=0; i<200000; i++){
			try{
				Thread.currentThread().sleep(100);
			}catch(Exception e){}
			
			messages.removeAllElements();
			
			for(int j=0; j<50; j++)
				messages.addElement("kdsfksd flksdjflkjsd lfjdslfjsdlfkjsdlkf dsfkl dsjfkdsjfl: " 
						+ System.currentTimeMillis());
			
			logFile.writeMessage(messages);
		}
		
	}
}
