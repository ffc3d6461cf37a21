/*
 * Drives the device-side usage logger with made-up users and devices. main gets the logger and
 * info provider from the factory, builds the fake data, then runs one scenario that logs 100 units
 * of filesystem use over a date range. All state lives in static fields, so setupFakeData must run
 * before any scenario reads bob or fs. The date helpers all change one shared calendar in place.
 */
package lorlelin.webTop.device.usageSystemClient.internals.testing;

import java.util.Calendar;
import java.util.Date;

import lorlelin.webTop.client.databaseObject.UserData;
import lorlelin.webTop.client.databaseObject.DeviceData;
import lorlelin.webTop.device.usageSystemClient.UsageInfoProvider;
import lorlelin.webTop.device.usageSystemClient.UsageLogger;
import lorlelin.webTop.device.usageSystemClient.UsageSystemFactory;

public class UsageSystemTest {

	public static final int USER_ID_BOB 	= 1001;
	public static final int USER_ID_FRED 	= 1002;
	
	public static void main(String[] args) {
		usageLogger 	= UsageSystemFactory.getDeviceSideUsageLogger();
		usageInfo 		= UsageSystemFactory.getDeviceSideUsageInfoProvider() ;
		
		// test_usage_ok passes bob and fs to logUsage, and both stay null until this call fills
		// them.
		setupFakeData();
		System.out.println("---- test: usage ok");
		test_usage_ok();		
	}

	private static Date getDateFor (			 
			int year, 
			int month, 
			int date, 
			int hour, 
			int min, 
			int sec) {				
	
		// Reuses the shared calendar, so fields not set here, such as milliseconds, keep whatever
		// value the calendar already held.
		calendar.set(year, month, date, hour, min, sec);
		return calendar.getTime();
	}
	
	/**
	 * Moves the time of day to hour 0, minute 0, second 0 and leaves the date fields and
	 * milliseconds as they were.
	 */
	public static void nullOutTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE,       0);
		cal.set(Calendar.SECOND,       0);
	}

	/**
	 * Moves the time to the last second of the day, 23:59:59 on a Gregorian calendar, and leaves
	 * the date and milliseconds untouched.
	 */
	public static void maxOutTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE,      calendar.getActualMaximum(Calendar.MINUTE));
		cal.set(Calendar.SECOND,      calendar.getActualMaximum(Calendar.SECOND));
	}
		
	private static void test_usage_ok() {
		calendar.set(Calendar.YEAR, 2004);		
		calendar.set(Calendar.MONTH, Calendar.AUGUST);
		calendar.set(Calendar.DAY_OF_MONTH, 29);
		nullOutTime(calendar);	// start of the day
		Date janOne = calendar.getTime();	
		maxOutTime(calendar);	// end of the day
		// Trace: from 29 August 2004 23:59:59, adding one month gives 29 September, and setting
		// the day to 2 then gives 2 September 23:59:59. The logged range therefore runs from 29
		// August 00:00:00 to 2 September 23:59:59.
		calendar.add(Calendar.MONTH, 1); 	// one month later
		calendar.set(Calendar.DAY_OF_MONTH, 2);
		Date janOne_plusOneMonth = calendar.getTime();	
				
		// bob consumes 100 units of the filesystem 
		usageLogger.logUsage(bob, fs, 100, janOne, janOne_plusOneMonth, 0, 0);		

		System.out.println("Done calling logUsage()!");		
	}

	private static void test_usage_not_ok() {
		// bob adds 50 additional units to the filesystem
		usageLogger.logUsage(bob, fs, 50, now, then, 0, 0);
		
		// bob adds 74 additional units to the filesystem
		usageLogger.logUsage(bob, fs,  74, now, then, 0, 0);
		
		System.out.println("Bob is using " + usageInfo.getCurrentUsage(fs) + " " + usageInfo.getFriendlyUsageUnitName(fs) + " of the filesystem");
		System.out.println("Bob is allowed a maximum of " + usageInfo.getMaximumUsage(fs) + " " + usageInfo.getFriendlyUsageUnitName(fs) + " of the filesystem");
		System.out.println("So, can Bob use the fielsystem? " + usageInfo.isDeviceAvailableForUsage(fs));
	}	
		
	private static Date generateDate() {
		return Calendar.getInstance().getTime();
	}	
	
	/**
	 * now and then both take the current time at this point. Every device gets type 101, so usage
	 * logged for any of them is counted under the same type.
	 */
	private static void setupFakeData() {
		now  			= generateDate();
		then 			= generateDate();		
		bob    			= new UserData();
		bob.setUserID(USER_ID_BOB);
		
		fred   			= new UserData();
		fred.setUserID(USER_ID_BOB);
		
		fs 				= new DeviceData();
		fs.setDeviceType(101);
		
		desktop			= new DeviceData();				
		desktop.setDeviceType(101);
		
		camera			= new DeviceData();				
		camera.setDeviceType(101);		
	}
	
	private static UserData         bob, fred; 	 	// Clients 

	private static DeviceData fs; 			 	// Device Instances 
	private static DeviceData desktop;
	private static DeviceData camera;		

	private static UsageLogger       		usageLogger;
	private static UsageInfoProvider 		usageInfo;
		
	private static Date             now, then;	
	/**
	 * Created when the class loads and then changed by getDateFor, nullOutTime, maxOutTime and
	 * test_usage_ok.
	 */
	private static Calendar         calendar = Calendar.getInstance();
}
