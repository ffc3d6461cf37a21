/*
 * Holds a user account's status as one int of bit flags, with a has/set method pair for most
 * flags. Every has method tests status against a mask, and every per-flag setter goes through
 * setStatusBit, which changes only the one bit it is given. getInitialStatus picks the starting
 * bits for a new account from an alliance ID, and main prints a sample admin-bit toggle.
 */
package lorlelin.webTop.client.databaseObject;

/**
 * Bit flags describing the status of a user account.
 */
public class UserStatus{

	/**
	 * Each constant is a single power of two, so flags combine with bitwise OR; bit 0 (value 1)
	 * has no constant.
	 */
	public static final int STATUS_TRIAL	= 0x2;	// 00000000000000010;
	public static final int STATUS_LORLELIN_EMP = 0x4;	// 00000000000000100;
	public static final int STATUS_ADMIN = 0x8;	// 00000000000001000;
	public static final int STATUS_LORLELIN_EVALUATOR = 0x10;//00000000000010000
	public static final int STATUS_LIMITED = 0x20; //000000000000100000
	public static final int STATUS_ACTIVE = 0x40;  //00000000001000000
	public static final int STATUS_LIFE_TIME = 0x80; //00000000010000000
	public static final int STATUS_VIP = 0x100;//000000000100000000
	public static final int STATUS_EMAILVERIFIED = 0x200;//000000001000000000
	public static final int STATUS_TEST_ACCOUNT = 0x400;//000000000010000000000
	public static final int STATUS_SYSTEM_ADMIN = 0x0800;
	public static final int STATUS_TRIAL_45 = 0x1000;
	public static final int STATUS_TRIAL_60 = 0x2000;
	public static final int STATUS_TRIAL_90 = 0x4000;
	public static final int STATUS_TRIAL_365 = 0x80000;
	public static final int STATUS_VIEW_ONLY_ADMIN = 0x8000;
	public static final int STATUS_BETA	= 0x10000;
	public static final int STATUS_PRIRITIA_WEB_ON = 0x20000;
	public static final int STATUS_USED_PRODUCT_BEFORE = 0x40000;
	public static final int STATUS_HARD_BOUNCED_EMAIL = 0x80000;
	public static final int STATUS_DEMO_USER = 0x100000;//0000100000000000000000000;



	/**
	 * Starts with all flags cleared; the constructors overwrite it with the given value, keeping
	 * any bits exactly as passed.
	 */
	private int status = 0;

	/**
	 * getInitialStatus returns this for every alliance ID but one; it defaults to the STATUS_TRIAL
	 * bit alone (value 2).
	 */
	public static int INITIAL_STATUS = STATUS_TRIAL;

	public UserStatus(int status) 
	{
		this.status = status;
	}

	public UserStatus(Integer status) 
	{
		// Unboxing means a null Integer throws NullPointerException here.
		this(status.intValue());
	}

	public int getStatus() 
	{
		return status;
	}
	
	public String getStatusAsBinaryString()
	{
		// Leading zeros are dropped, so status 0x48 prints as 1001000.
		return Integer.toBinaryString(status);
	}

	public void setStatus(int status) 
	{
		this.status = status;
	}

	public boolean hasLorlelinEmpStatus()
	{
		return ((status & STATUS_LORLELIN_EMP) != 0); 
	}
	
	public void setLorlelinEmpStatus(boolean b)
	{
		setStatusBit(STATUS_LORLELIN_EMP, b);
	}

	public boolean hasDemoStatus()
	{
		// Comparing the masked value with the mask itself is the same test as != 0, because the
		// mask has a single bit.
		return (STATUS_DEMO_USER == (status & STATUS_DEMO_USER));		
	}
	
	public void setDemoStatus(boolean b)
	{
		setStatusBit(STATUS_DEMO_USER, b);
	}

	public boolean hasAdminStatus()
	{
		return (status & STATUS_ADMIN) != 0; 
	}
	
	public boolean hasSysAdminStatus()
	{
		return (status & STATUS_SYSTEM_ADMIN) != 0; 
	}
	public void setAdminStatus(boolean b)
	{
		setStatusBit(STATUS_ADMIN, b);
	}

	public void setSysAdminStatus(boolean b)
	{
		setStatusBit(STATUS_SYSTEM_ADMIN, b);
	}

	public boolean hasLorlelinEvaluatorStatus()
	{
		return (status & STATUS_LORLELIN_EVALUATOR) != 0; 
	}

	public void setLorlelinEvaluatorStatus(boolean b)
	{
		setStatusBit(STATUS_LORLELIN_EVALUATOR, b);
	}
	
	public boolean hasMoreThanBasicServiceLevel()
	{
		//default to be there unless explicitly changed
		if((status&STATUS_LIMITED) ==Integer.parseInt("100000",2))
		{
			return false;
		}else
			return true; 
	}

	public boolean hasActiveStatus()
	{
		return (status & STATUS_ACTIVE) != 0; 
	}

	public void setActiveStatus(boolean b)
	{
		setStatusBit(STATUS_ACTIVE, b);
	}

	public boolean hasLimitedStatus()
	{
		return (status & STATUS_LIMITED) != 0; 
	}

	public void setLimitedStatus(boolean b)
	{
		setStatusBit(STATUS_LIMITED, b);
	}
	
	public boolean hasTrialStatus()
	{
		// any of the 30, 45, 60, 90 and 365 day trial bits
		return (status & 0x87002) !=0; 
	}
	
	public boolean hasTrial30Status()
	{
		return (status & STATUS_TRIAL) !=0; 
	}

	public boolean hasTrial45Status()
	{
		return (status & STATUS_TRIAL_45) != 0; 
	}

	public boolean hasTrial60Status()
	{
		return (status & STATUS_TRIAL_60) != 0; 
	}

	public boolean hasTrial90Status()
	{
		return (status & STATUS_TRIAL_90) != 0; 
	}
	
	public boolean hasTrial365Status()
	{
		return (status & STATUS_TRIAL_365) != 0; 
	}

	public void setTrialStatus(boolean b)
	{
		setStatusBit(STATUS_TRIAL, b);
	}

	public void setTrial45Status(boolean b)
	{
		setStatusBit(STATUS_TRIAL_45, b);
	}

	public void setTrial60Status(boolean b)
	{
		setStatusBit(STATUS_TRIAL_60, b);
	}

	public void setTrial90Status(boolean b)
	{
		setStatusBit(STATUS_TRIAL_90, b);
	}

	public void setTrial365Status(boolean b)
	{
		setStatusBit(STATUS_TRIAL_365, b);
	}

	public boolean hasVIPStatus()
	{
		return (status & STATUS_VIP) != 0; 
	}

	public void setVIPStatus(boolean b)
	{
		setStatusBit(STATUS_VIP, b);
	}

	public boolean hasLifeTimeStatus()
	{
		return (status & STATUS_LIFE_TIME) != 0; 
	}

	public void setLifeTimeStatus(boolean b)
	{
		setStatusBit(STATUS_LIFE_TIME, b);
	}

	public boolean hasEmailVerifiedStatus()
	{
		return (status & STATUS_EMAILVERIFIED) != 0; 
	}

	public void setEmailVerifiedStatus(boolean b)
	{
		setStatusBit(STATUS_EMAILVERIFIED, b);
	}

	public boolean hasTestAccountStatus()
	{
		return (status & STATUS_TEST_ACCOUNT) != 0; 
	}

	public void setTestAccountStatus(boolean b)
	{
		setStatusBit(STATUS_TEST_ACCOUNT, b);
	}

	public boolean hasViewAOnlyAdminStatus()
	{
		return (status & STATUS_VIEW_ONLY_ADMIN) != 0; 
	}

	public void setViewOnlyAdminStatus(boolean b)
	{
		setStatusBit(STATUS_VIEW_ONLY_ADMIN, b);
	}

	public void setBetaStatus(boolean b)
	{
		setStatusBit(STATUS_BETA, b);
	}

	public boolean hasBetaStatus()
	{
		return (status & STATUS_BETA) != 0; 
	}

	public void setPririTiaWebOnStatus(boolean b)
	{
		setStatusBit(STATUS_PRIRITIA_WEB_ON, b);
	}

	public boolean hasPririTiaWebOnStatus()
	{
		return (status & STATUS_PRIRITIA_WEB_ON) == 0; 
	}
	
	public void setUsedProductBeforeStatus(boolean b)
	{
		setStatusBit(STATUS_USED_PRODUCT_BEFORE, b);
	}

	public boolean hasUsedProductBeforeStatus()
	{
		return (status & STATUS_USED_PRODUCT_BEFORE) != 0;
	}

	public void setHardBouncedEmailStatus(boolean b)
	{
		setStatusBit(STATUS_HARD_BOUNCED_EMAIL, b);
	}

	public boolean hasHardBouncedEmailStatus()
	{
		return (status & STATUS_HARD_BOUNCED_EMAIL) != 0;
	}

	private void setStatusBit(int bit, boolean b)
	{
		// Adds or subtracts the bit only when its current state differs, which makes the result
		// status | bit or status & ~bit and leaves repeated calls without effect; with status 1023
		// and the admin bit 8, setting leaves 1023 and clearing gives 1015.
		if(b && ((status & bit) == 0))	{status += bit;}
		else if(!b && ((status & bit) != 0)) {status -= bit;}
	}

	public static int getInitialStatus(String allianceID)
	{
		// equalsIgnoreCase returns false for a null allianceID, so null falls through to
		// INITIAL_STATUS; the match ignores case.
		if("AWDMBOFFICE".equalsIgnoreCase(allianceID)) 
		{
			return STATUS_HARD_BOUNCED_EMAIL;
		}else
		{
			return INITIAL_STATUS; 
		}
	}
	
	//for testing only
	public static void main(String[] args)
	{
		// 1023 has bits 0 through 9 set, so the admin bit (value 8) is already on: the print after
		// setAdminStatus(true) shows 1023, and the print after clearing shows 1015 (1111110111).
		int stat = 1023;
		System.out.println("status: " + stat + " (" + Integer.toBinaryString(stat) + ")");
		UserStatus status = new UserStatus(stat);
		status.setAdminStatus(true);
		System.out.println(">>> " + status.getStatus() + ": " + Integer.toBinaryString(status.getStatus()));
		System.out.println("getAdminStatus: " + status.hasAdminStatus()); 

		status.setAdminStatus(false);

		System.out.println(">>> " + status.getStatus() + ": "+Integer.toBinaryString(status.getStatus()));
		System.out.println("getAdminStatus: " + status.hasAdminStatus());

	}

}
