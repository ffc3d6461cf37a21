/*
 * Loads a native library and exposes its functions as static native methods for sessions, process
 * creation, window placement, drive information, firewall detection, power settings and IPC
 * channels created from a pipe name. loadLibrary has to succeed before any native method is
 * called; otherwise the call throws UnsatisfiedLinkError. For IPC, callers register listeners per
 * channel address in a shared vector, and incoming data reaches them through IpcDataSender.
 * Outgoing messages are posted once the channel reports that it is ready. A static table of known
 * firewalls with two-digit keys feeds the native firewall scan and maps keys back to display
 * names.
 */
package lorlelin.nativeCode;

import java.util.Vector;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.interProcessCommManager.IPCXMLMessage;
import lorlelin.webTop.client.interProcessCommManager.IPCChannelListener;

/**
 * Native Windows helpers, backed by the WindowsUtil2005 library.
 */
public
class WindowsUtil2005
{
    /**
     * Set only after a successful load, so a failed attempt leaves it false and a later call tries
     * again.
     */
    private static boolean isLibraryLoaded = false;

    /**
     * Because the method is synchronized and checks isLibraryLoaded, concurrent callers load the
     * library at most once. System.loadLibrary maps the base name to the platform file, for
     * example WindowsUtil2005.dll on Windows.
     */
    public synchronized static boolean loadLibrary()
    {
	final String libraryName = "WindowsUtil2005";

	if (isLibraryLoaded)
	{
	    return true;	// OK
	}
	// Each kind of failure prints its own message and returns false instead of propagating, so
	// callers must check the result.
	try
	{
	    System.loadLibrary(libraryName);
	    isLibraryLoaded = true;
	    return true;
	}
	catch (SecurityException se)
	{
	    System.out.println("ERROR: security exception " + libraryName);
	    return false;
	}
	catch (UnsatisfiedLinkError ule)
	{
	    System.out.println("ERROR: unsatisfied link " + libraryName);
	    return false;
	}
	catch (Throwable t)
	{
	    System.out.println("ERROR: failed to load library (other) " + libraryName);
	    return false;
	}
    }

    /**
     * Returns the session ID of the active console session.
     *
     * @return int
     */
    public static native int getActiveSessionId();

    /**
     * Returns the user session ID.
     *
     * @return int
     */
    public static native int getUserSessionID();

    /**
       Creates a new process from the given environment block and command.
     */
    public static native int createProcess(String i_envBlock, String i_command);


    public static native boolean setWindowAlwaysOnTop(String ptitle, boolean alwaysOnTop);

    /**
     * Returns the window station number.
     * @return int
     */
    public static native int getWindowStationNumber();


    /**
     * Return info about a particular drive on this system
     * @param driveLetter
     * @return String
     */
    public static native String getDriveVId(char driveLetter);
    public static native String getDrivePId(char driveLetter);


    /**
       Methods and structures for handling the interprocess communication between
       the WebTop service and it's client.
     */

    static
    class ListenerChannel
    {
	/**
	 * Compared by reference in ipcChannelRemoveListener and called directly by IpcDataSender.run.
	 */
	IPCChannelListener listener;
	/**
	 * Incoming data must carry exactly this address to be delivered to this listener.
	 */
	long channelAddress;

	public ListenerChannel(IPCChannelListener listenerIn, long channelAddressIn)
	{
	    listener = listenerIn;
	    channelAddress = channelAddressIn;
	}
    }

    /**
     * Shared list of ListenerChannel entries; every add, remove and snapshot in this class happens
     * while holding ipcSenderThreadSynch.
     */
    static Vector ipcListeners = new Vector(1, 5);
    /**
     * Does not check for duplicates, so registering the same listener and address twice creates
     * two entries and each incoming message reaches that listener twice.
     */
    public static
    void ipcChannelAddListener(long channelAddress, IPCChannelListener listener)
    {
	synchronized (ipcSenderThreadSynch)
	{
	    ipcListeners.addElement(new ListenerChannel(listener, channelAddress));
	}
    }
    /**
     * Removes only the first entry that matches both the listener reference and the address, then
     * returns. In the duplicate case, a second call is needed to stop delivery, and a pair with no
     * match is ignored.
     */
    public static
    void ipcChannelRemoveListener(long channelAddress, IPCChannelListener listener)
    {
	synchronized (ipcSenderThreadSynch)
	{
	    for (int i = 0; i < ipcListeners.size(); i++)
	    {
		ListenerChannel listenerChannel = (ListenerChannel) ipcListeners.elementAt(i);
		if ((listenerChannel.listener == listener) &&
		    (listenerChannel.channelAddress == channelAddress))
		{
		    ipcListeners.removeElementAt(i);
		    return;
		}
	    }
	}
    }

    static Object ipcSenderThreadSynch = new Object();
    /**
     * The IpcDataSender constructor copies the vector inside the lock, which gives a snapshot
     * consistent with add and remove; delivery itself goes through the sender's timer job.
     */
    public static
    void ipcSendReceivedDataToAllListeners(long channelAddress, String dataRead)
    {
	synchronized (ipcSenderThreadSynch)
	{
	    IpcDataSender sender = new IpcDataSender(channelAddress, ipcListeners, dataRead);
	    sender.send();
	}
    }

    static Object listenerDataSendSynch = new Object();

    static Object postSynch = new Object();
    static Object createSynch = new Object();
    /**
     * Blocks the caller until ipcChannelReadyToTalk returns true, sleeping 100 ms between checks
     * with no upper limit. It then posts the message's toString() text through the private native
     * overload.
     */
    public static
    void ipcChannelPostData(long channelAddress, IPCXMLMessage data)
    {
	long writeBegin = System.currentTimeMillis();

	String messageStr = data.toString();
	if (messageStr.length() > 256)
	{
	    messageStr = messageStr.substring(0, 256);
	}

	// wait until the channel is ready before posting
	while (!ipcChannelReadyToTalk(channelAddress))
	{
	    ThreadUtil.snore(100);
	}

	ipcChannelPostData(channelAddress, data.toString());
    }

    public native static
    boolean getServiceReadyForClientToStart();
    public native static
    boolean setServiceReadyForClientToStart(boolean readyFlag);
    public native static
    boolean ipcChannelCloseExisting(long channelId);

    public native static
    boolean ipcChannelShutdown(long channelId);

    /**
     * Polled by ipcChannelPostData every 100 ms until it returns true.
     */
    public native static
    boolean ipcChannelReadyToTalk(long processID);

    public native static
    boolean ipcChannelDisconnectAndRebuild(long channelId);

    /**
     * Private, so Java callers reach it only through the IPCXMLMessage overload, which waits for
     * readiness first.
     */
    private native static
    long ipcChannelPostData(long processID, String data);

    public native static
    String ipcChannelGetID(long channelId);

    /**
     * Delegates to the native two-argument version and returns the address it produces; callers
     * use that address as the key for listeners and posts.
     */
    public static
    long ipcChannelCreateNew(String pipeName, int pipeDirection, long timeout)
    {
	long channelAddress = -1;
	channelAddress = ipcChannelCreateNew(pipeName, pipeDirection);
	return channelAddress;
    }

    private native static
    long ipcChannelCreateNew(String pipeName, int pipeDirection);


    /**
     * Returns the firewalls from the given table that are running on this system.
     *
     * @return String
     */
    public native static
    String getAllFirewallsRunningOnThisSystem(String info[][]);


    public native static
    String getAllKnown3rdPartyFirewallsInstalledOnThisSystem();


    /**
     * createAndSelectNewPowerSettingWithoutStandby
     *
     * Creates a power setting without standby and selects it.
     */
    public native static
    boolean createAndSelectNewPowerSettingWithoutStandby();


    /**
     * Each row holds a display name, a two-digit key and then any number of executable names, so
     * rows differ in length.
     */
    public static String [][] knownFirewallInfo = {
	    // firewall long name, two digit key, all known exes using that firewall, don't forget the goofy last entry marked 'endoflist'
	    {"BullGuard 5","00","bullguard.exe","wmiprvse.exe"},
	    {"Kerio WinRoute Firewall", "01","kadmin.exe","wrctrl.exe"},
	    {"Sygate Personal Firewall","02","smc.exe","wmiprvse.exe"},
	    {"McAfee Internet Security 2006","03","mcagent.exe","Mcdetect.exe","McShield.exe","McVSEscn.exe","mcvsftsn.exe","mcvsshld.exe","MpfAgent.exe","MpfService.exe","MpfTray.exe","mscifapp.exe","MSKAgent.exe","MSKSrvr.exe","oasclnt.exe","wmiprvse.exe"},
	    {"Symantec AntiVirus","04","nvsvc32.exe"},
	    {"Panda Internet Security 2007","05","apvxdwin.exe","AVENGINE.EXE","PAVFNSVR.EXE","PavPrSrv.exe","PAVSRV51.exe","PNmSrv.exe","PsImSvc.exe","pskmssvc.exe","TPSrv.exe","WebProxy.exe"},
	    {"ZoneAlarm Internet Security 2007","06","isafe.exe","mantispm.exe","vsmon.exe","wmiprvse.exe","zlclient.exe"},
	    {"Trend Micro PC-Cillin Internet Security 2007","07","pccguide.exe","PcCtlCom.exe","PcScnSrv.exe","TMAS_OEMon.exe","Tmntsrv.exe","TmPfw.exe","tmproxy.exe"},
	    {"Norton Internet Security 2005 or 2006","08","ccSetMgr.exe","ccApp.exe","ccEvtMgr.exe","ccProxy.exe"},
	    {"Norton Internet Security 2007","09","AluSchedulerSvc.exe","AppSvc32.exe","ccApp.exe","ccSvcHst.exe"},
	    {"Kaspersky Personal Security Suite v1_0","10","kav.exe","KAVPF.exe","kavsvc.exe","OESpamTest.exe","wmiprvse.exe"},
	    {"Injoy","14","fxsrv.exe","gateway.exe"},
	    {"BlackIce","11","blackd.exe","blackice.exe","rapapp.exe"},
	    {"EZ Firewall","12","capfaem.exe","capfsem.exe","UmxAgent.exe","UmxCfg.exe","UmxFwHlp.exe","UmxPol.exe"},
	    {"F-Secure","13","fameh32.exe","fch32.exe","fsaua.exe","fsav32.exe","fsdfwd.exe","fsgk32.exe","fsgk32st.exe","fsguidll.exe","fsm32.exe","fsma32.exe","fsmb32.exe","fspc.exe","fsqh.exe","fssm32.exe","fsus.exe"},
	    {"Outpost","15","aupdrun.exe","outpost.exe","wmiprvse.exe"},
	    {"McAfee Internet Security 2007","16","HWAPI","mclogsrv.exe","McNASvc.exe","mcdocs.exe","mcpromgr.exe","McProxy.exe","mcregist.exe","mcsysmon.exe","mctskshd.exe","Mcshield.exe","mcupdmgr.exe","mcusrmgr.exe","mps.exe","mpsevh.exe","RedirSvc.exe","mcagent.exe"},
	    {"Norton Internet Security 2004","17","ccApp.exe","ccEvtMgr.exe","ccProxy.exe","ccSetMgr.exe","msmsgs.exe","navapsvc.exe","SAVScan.exe","SNDSrvc.exe"},
	    {"Norton 360","18","AluSchedulerSvc.exe","ccApp.exe","ccSvcHst.exe"},
	    {"Kaspersky Personal Security Suite 2007 v6_0","10","avp.exe","ctfmon.exe"},
	    {"Eset Nod32", "20", "nod32krn.exe", "nod32kui.exe"},
	    {"BitDefender", "21", "bdmcon.exe", "bdnagent.exe", "bdss.exe", "xcommsvr.exe"},
	    {"Norman Firewall", "22", "npfmsg.exe", "npfsvice.exe"},
	    {"Spy Sweeper by Webroot", "23", "SpySweeper.exe", "SpySweeperUI.exe", "ssu.exe"},
	    {"Spyware Doctor", "24", "SDTrayApp.exe", "svcntaux.exe"},
	    {"<endoflist>","xx","<endoflist>"} /* Don't forget this entry! */
    };

    /**
     * Scans every row without stopping, so the last row with a matching key wins; two rows use
     * "10", and the later row's name is returned. A null or unmatched key returns null, while "xx"
     * matches the sentinel row.
     */
    public static String getLongNameFromShortName(String shortName)
    {
	String longName=null;
	for (int i=0; i<knownFirewallInfo.length; i++)
	{
	    if (knownFirewallInfo[i][1].equals(shortName))
		longName = knownFirewallInfo[i][0];
	}
	return longName;
    }

    /**
     * Passes the built-in table whole to the native scan.
     */
    public static String getAllFirewallsRunningOnThisSystem()
    {
	return getAllFirewallsRunningOnThisSystem(knownFirewallInfo);
    }

    // two digit short names of the known firewalls
    public final static String BULLGUARD_5_SHORT = "00";
    /**
     * These values are compared with the key column of knownFirewallInfo by
     * getLongNameFromShortName.
     */
    public final static String KERIO_WINROUTE_FIREWALL_SHORT = "01";
    public final static String SYGATE_PERSONAL_FIREWALL_SHORT = "02";
    public final static String MCAFEE_INTERNET_SECURITY_2006_SHORT = "03";
    public final static String SYMANTEC_ANTIVIRUS_SHORT = "04";
    public final static String PANDA_INTERNET_SECURITY_2007_SHORT = "05";
    public final static String ZONEALARM_INTERNET_SECURITY_2007_SHORT = "06";
    public final static String TREND_MICRO_PC_CILLIN_INTERNET_SECURITY_2007_SHORT = "07";
    public final static String NORTON_SECURITY_2005_OR_2006_SHORT = "08";
    public final static String NORTON_SECURITY_2007_SHORT = "09";
    public final static String KASPERSKY_PERSONAL_SECURITY_SUITE_V1_SHORT = "10";
    public final static String BLACKICE_SHORT = "11";
    public final static String EZ_FIREWALL_SHORT = "12";
    public final static String F_SECURE_SHORT = "13";
    public final static String INJOY_SHORT = "14";
    public final static String OUTPOST_SHORT = "15";
    public final static String MCAFEE_INTERNET_SECURITY_2007_SHORT = "16";
    public final static String NORTON_INTERNET_SECURITY_2004_SHORT = "17";
    public final static String NORTON_360 = "18";
    public final static String KASPERSKY_PERSONAL_SECURITY_SUITE_2007_V6_SHORT = "19";
    public final static String ESET_NOD32 = "20";
    public final static String BIT_DEFENDER = "21";
  public final static String NORMAN_FIREWALL = "22";
  public final static String SPY_SWEEPER = "23";
  public final static String SPYWARE_DOCTOR = "24";



    /**
     * Manual check that loads the library, then prints the user session ID and the getDriveVId and
     * getDrivePId results for drive G.
     */
    public static void main(String[] args)
    {
	// The result is ignored; if loading failed, the first native call throws UnsatisfiedLinkError.
	loadLibrary();
	int blah = getUserSessionID();
	System.out.println("BLAH: " + blah);
	char driveLetter = 'G';
	String vid = getDriveVId(driveLetter);
	String pid = getDrivePId(driveLetter);
	System.out.println("Got drive info for " + driveLetter + ": vid: " + vid + " pid: " + pid);
	int z=1;
    }
}
