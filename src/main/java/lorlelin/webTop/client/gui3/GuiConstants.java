/*
 * Holds shared constants for the client: short alliance codes, the names of the properties and URL
 * files, tag and attribute names for that XML URL file, IPC direction values, HTML markers, and
 * Windows registry key paths and value names. Every field is static final and the class has no
 * methods, so it holds no changing state and needs no order of calls.
 */
package lorlelin.webTop.client.gui3;

import java.util.Locale;

/**
 * Constants in the client code.
 */
public class GuiConstants {

    /**
     * The alliance codes are short uppercase strings and each is distinct, so any one of them can
     * be told apart from the others by plain string equality.
     */
    public static final String ALLIANCE_PHILIPS_NETWORKING = "AP";

    public static final String ALLIANCE_PHILIPS_CAMERA = "AP2";

    public static final String ALLIANCE_DEFAULT = "A1";

    public static final String ALLIANCE_PHILIPS_WEB = "APW";

    public static final String ALLIANCE_PHILIPS_USB = "APUSB";

    public static final String ALLIANCE_DOWNLOAD_COM = "AD";

    public static final String ALLIANCE_GOOGLE = "AG";

    public static final String ALLIANCE_SMC = "AS";

    public static final String ALLIANCE_WESTERN_DIGITAL = "AWD";

    public static final String ALLIANCE_WESTERN_DIGITAL_INTERNAL_HARD_DRIVE = "AWDI";

    public static final String ALLIANCE_WESTERN_DIGITAL_NAS = "AWDNAS";

    public static final String ALLIANCE_WESTERN_DIGITAL_DAS = "AWDDAS";

    public static final String ALLIANCE_WESTERN_DIGITAL_DAS_MB_OFFICE = "AWDMBOFFICE";

    public static final String ALLIANCE_WESTERN_DIGITAL_PASSPORT_3 = "AWDPP3";

    public static final String ALLIANCE_WESTERN_DIGITAL_DAS_MB_HOME = "AWDMBHOME";

    public static final String ALLIANCE_WESTERN_DIGITAL_DAS_MB_ESSENTIAL = "AWDMBESSENTIAL";

    public static final String ALLIANCE_WESTERN_DIGITAL_4NC = "AWD4NC";

    public static final String ALLIANCE_WESTERN_DIGITAL_NG = "AWDNG";

    public static final String ALLIANCE_SANDISK = "ASD";

    public static final String ALLIANCE_CSU_LOS_ANGELES = "ECSULA";

    public static final String ALLIANCE_CSU_SAN_BERNARDINO = "ECSUSB";

    public static final String ALLIANCE_OHIO_STATE_UNIVERSITY = "EOSU";

    public static final String ALLIANCE_HUTCHISON_RESIDENTIAL = "AHCR";

    public static final String ALLIANCE_HUTCHISON_CORPORATE = "AHCC";

    public static final String ALLIANCE_REAL_ESTATE = "ARE";
    
    /**
     * This is the only alliance code in lowercase with an underscore, so a check that expects the
     * uppercase form would not match it.
     */
    public static final String ALLIANCE_WEB_OTHER = "web_other";
    
    /**
     * The two invitee codes begin with "I" where the matching alliance codes begin with "A", so
     * the same suffix after the first letter pairs each invitee code with its alliance code.
     */
    public static final String ALLIANCE_HUTCHISON_CORPORATE_INVITEE = "IHCC";

    public static final String ALLIANCE_HUTCHISON_RESIDENTIAL_INVITEE = "IHCR";

    public static final String FILENAME_PROPERTIES = "PririTiaProperties.prp";

    /**
     * The names of the elements and attributes in this XML file are the XML_URL_FILE constants
     * below.
     */
    public static final String FILENAME_URLS = "PririTiaURLs.xml";
    
    /**
     * These locales are built from a language code alone, so they carry no country part.
     */
    public static final Locale LOCALE_SPANISH = new Locale("es");
    
    public static final Locale LOCALE_TURKISH = new Locale("tr");
    
    public static final Locale LOCALE_DUTCH = new Locale("nl");
    
    /**
     * This locale is the only one here with both a language and a region, "zh" and "HK".
     */
    public static final Locale LOCALE_TRADITIONAL_CHINESE_HK = new Locale("zh", "HK");
    
    public static final Locale LOCALE_RUSSIAN = new Locale("ru");
    
    public static final Locale LOCALE_PORTUGESE = new Locale("pt");
    
    /** 
     * Mime type for HTML content. 
     */
    public static final String MIME_TYPE_TEXT_HTML = "text/html";

    /**
     * The reserved IPC channel ID of the PririTia service.
     */
    public static final String XML_IPC_RESERVED_CHANNEL_ID_PRIRITIA_SERVICE = "PririTiaService";

    /**
     * The two IPC directions are the ints 0 and 1, so a stored direction can be compared with
     * these constants directly.
     */
    public static final int XML_IPC_DIRECTION_FROM_ROUTER = 0;

    public static final int XML_IPC_DIRECTION_TO_ROUTER = 1;

    /**
     * Tag names are uppercase while the attribute names below are lowercase, so both sets must
     * keep this case for exact matching.
     */
    public static final String XML_URL_FILE_TAG_NAME_URLS = "URLS";

    public static final String XML_URL_FILE_TAG_NAME_URL = "URL";

    public static final String XML_URL_FILE_TAG_NAME_DEFAULT = "DEFAULT";

    public static final String XML_URL_FILE_TAG_NAME_ALLIANCE = "ALLIANCE";

    public static final String XML_URL_FILE_PROPERTY_NAME_NAME = "name";

    public static final String XML_URL_FILE_PROPERTY_NAME_ID = "id";

    public static final String XML_URL_FILE_PROPERTY_NAME_LOCATION = "location";

    /**
     * The extension of the html document
     */
    public static final String EXTENSION_HTML = ".html";

    /**
     * The extension of the htm document
     */
    public static final String EXTENSION_HTM = ".htm";

    /**
     * The address of the server drive
     */
    public static final String SERVER_DRIVE_ADDRESS = "100.100.100.200";

    /**
     * the tag name for the opening html tag
     */
    public static final String TAG_HTML_OPEN = "<HTML>";

    /**
     * the tag name for the closing html tag
     */
    public static final String TAG_HTML_CLOSE = "</HTML>";

    /**
     * The base key (in lower case ) for all of keys that maintained by this product
     */
    public static final String REGISTRY_KEY_BASE_SOFTWARE_LORLELIN = "software\\senvid\\";

    /**
     * In Java source each doubled backslash is a single character, so this fragment ends in one
     * backslash and a following key part can be appended without adding a separator.
     */
    public static final String REGISTRY_KEY_BASE_NETWORK = "Network\\";

    public static final String REGISTRY_KEY_EXPLORER_APPLICATION = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\";

    /**
     * Unlike the other key paths, this full path has no trailing backslash, so a separator must be
     * added before anything is appended to it.
     */
    public static final String REGISTRY_KEY_EXPLORER_SHELL_FOLDERS = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

    public static final String REGISTRY_KEY_PART_MOUNT_POINTS = "MountPoints\\";

    /**
     * The two mount-point fragments differ only by the trailing "2".
     */
    public static final String REGISTRY_KEY_PART_MOUNT_POINTS2 = "MountPoints2\\";

    public static final String REGISTRY_KEY_PART_C = "C\\";

    /**
     * This part ends with a backslash, while the "_LabelFromReg" part below has none.
     */
    public static final String REGISTRY_KEY_PART_LABEL_FROM_DESKTOP = "_LabelFromDesktopINI\\";

    public static final String REGISTRY_KEY_PART_LABEL_FROM_REG = "_LabelFromReg";

    /**
     * From here on the constants are names of registry values, not key paths, so none of them
     * carries a backslash.
     */
    public static final String REGISTRY_ALLIANCE_VALUE = "alliance";
   
    public static final String REGISTRY_INSTALL_FLOW_VALUE = "installFlow";
    
    public static final String REGISTRY_REBOOT_SHOWN_VALUE = "hasRebootInfoBeenShown";
    
    public static final String REGISTRY_REBOOT_AFTER_INSTALL_VALUE = "rebootAfterInstall";
    
    public static final String REGISTRY_COMPUTER_NAME_VALUE = "computerName";

    /**
     * This value name contains spaces, so it must be passed exactly as written.
     */
    public static final String REGISTRY_LOGON_USER_NAME_VALUE = "Logon User Name";

    public static final String REGISTRY_BASE_CLASS_VALUE = "BaseClass";

    public static final String REGISTRY_VERSION_VALUE = "Version";

    public static final String REGISTRY_LAST_UPDATE_VALUE = "LastUpdate";
    
    public static final String REGISTRY_CACHE_VALUE = "Cache";

    public static final String REGISTRY_REMOTE_PATH_VALUE = "RemotePath";

    public static final String REGISTRY_SHELL_FOLDER_PERSONAL_VALUE = "Personal";

    public static final String REGISTRY_SHELL_FOLDER_DESKTOP_VALUE = "Desktop";

}
