package lorlelin.webTop.device.disksharing;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaFileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShareNameTracker {
	private static String rootDir = "";
	
	public static final long MAX_UNUSED_AGE = 7776000000L;
    /* this number = 90 days in msec*/
    public static final int PRUNING_THRESHOLD = 10;
    
    private static Map driveLetterPreferences =  
    	new Hashtable(50);

	public static void setRootDir(String rootDir) {
		ShareNameTracker.rootDir = rootDir;
	}
	
	public static void setPreferredDriveLetter(char drv, String identifierStr){
		driveLetterPreferences.put(identifierStr, 
				new DriveLetterPreference(drv, System.currentTimeMillis()));
	}
	
	
	/**
	 * Use this method to get the preferred drive letter for the provided 
	 * 	identifieStr, if it is found. Otherwise the value '\u0000' 
	 * will be returned.
	 * @param identifierStr A string used to identify this share. It will 
	 * 			usually be the device id + the path to the dir selected by
	 * 			the user
	 * @return the preferred drive letter, if it is found; 
	 * 			otherwise the value '\u0000' will be returned.
	 */	
	public static char getPreferredDriveLetter(String identifierStr){		
		
		DriveLetterPreference existingPref = 
			(DriveLetterPreference)driveLetterPreferences.get(identifierStr); 
		if(existingPref != null){
			return existingPref.driveLetter;
		}else{
			return '\u0000';
		}		
	}
	
	
	public static boolean isDriverLetterReserved(char drv){
		Set identifiers =  driveLetterPreferences.keySet();
		for (Iterator it = identifiers.iterator(); it.hasNext();) {
			Object identifier = it.next();
			DriveLetterPreference existingPref = 
				(DriveLetterPreference)driveLetterPreferences.get(identifier);
			if(existingPref.driveLetter == drv){
				return true;
			}
		}
		return false;
	}
	
	private static String getPreferredDriveLettersFileName(long userItemID){
		String fileName = new StringBuffer().
				append(ShareNameTracker.rootDir).append("/")
				.append("DriveLetterPrefsV2").append(userItemID)
				.append(".txt").toString();
		
		return fileName;	
	}

	
	public static boolean loadPreferredDriveLetters(long userItemID) {
		try {
			String fileName = getPreferredDriveLettersFileName(userItemID);
			FileInputStream is = new FileInputStream(fileName);
        	ObjectInputStream ois = new ObjectInputStream(is);       	
        	driveLetterPreferences = (Hashtable)ois.readObject();
        	is.close();    	
		} catch (Exception e) {
			return false;
		}
		
		removeInvalidDriveLetters();
		return true;
	}

	private static void removeInvalidDriveLetters(){	
		
		if (driveLetterPreferences.size() < PRUNING_THRESHOLD) {
			return;
		}
		try {
			Set identifiers = driveLetterPreferences.keySet();
			Iterator it = identifiers.iterator();
			long now = System.currentTimeMillis();
			while(it.hasNext()) {	
				Object identifier = it.next();
				DriveLetterPreference existingPref = (DriveLetterPreference) driveLetterPreferences
						.get(identifier);
				long dateDifference = now - existingPref.lastDateUsed;
				if (dateDifference > ShareNameTracker.MAX_UNUSED_AGE) {
					it.remove();
				}
			}	//while	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static boolean deviceExists(long deviceItemId){
		  List availableGrantItems = AuthorizationUtil.getRootUser().getGrants();
		  for (int i = 0; i < availableGrantItems.size(); i++) {
		    GrantItem item = (GrantItem) availableGrantItems.get(i);
		  	if(item.getDeviceItemId().longValue() == deviceItemId){
		  		return true;
		  	}
		  }
		  return false;
	}

	public static boolean savePreferredDriveNames(long userItemID) {
		try {
			String fileName = getPreferredDriveLettersFileName(userItemID);
	        FileOutputStream os  = new FileOutputStream(fileName);
	        ObjectOutputStream oos = new ObjectOutputStream(os);
	        oos.writeObject(driveLetterPreferences);
	        os.flush();	        	
	        os.close();	
	        
		} catch (Exception e) {
			return false;
		}
		
		return true;
    }
	
	/**
	 * Use this method to get the drive letters that seem to be mounted as 
	 * network shares. Note: It does not check if this drive letter maps
	 * to an existing share.
	 * 
	 * @return the drive letters that seem to be mounted as 
	 * network shares. The drive letters can be converted to Character objects
	 * and have a primitive value of type char. The type of the returned 
	 * object should not be depended on.
	 */
	public static Set getMountedDriveLetters(){
		Set driveLetters = new HashSet();
		Map drivePreferences = loadPreferredDriveLetters();
		if(drivePreferences.isEmpty()){
			return driveLetters;
		}
		Iterator it = drivePreferences.values().iterator();
		while (it.hasNext()) {
			DriveLetterPreference drivePref = (DriveLetterPreference) it.next();
			driveLetters.add(new Character(drivePref.driveLetter));
		}
		return driveLetters;
	}
	
	private static Map loadPreferredDriveLetters(){
		Map interimDriveLetterPreference = new Hashtable();
		File root = new File(rootDir);
		FileFilter fileFilter = 
			PririTiaFileUtils.getSingleton().
				fileFilter("DriveLetterPrefsV2*.txt");
		File[] files = root.listFiles(fileFilter);
		if ((files == null) || (files.length == 0)) {
			return interimDriveLetterPreference;
		}
		FileInputStream is; 
		for(int i=0; i<files.length; i++){
			is = null;
			try{
				is = new FileInputStream(files[i]);
				ObjectInputStream ois = new ObjectInputStream(is);		
				interimDriveLetterPreference.putAll((Hashtable)ois.readObject());
			}catch(Exception e){
			}finally{
				if(is!= null){
					try{
						is.close();
					}catch(Exception e){	
					}
				}
			}
		}
				
		return interimDriveLetterPreference; 
	}
}
