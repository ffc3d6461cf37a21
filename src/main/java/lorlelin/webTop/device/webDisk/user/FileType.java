/*
 * Maps a file name to a MIME content type and to small, medium and large icon IDs by matching its
 * extension against a fixed table built once when the class loads. Each public lookup goes through
 * getFileType, which lowercases the name and takes the first table entry whose extensions end it.
 * When nothing matches, the lookups fall back to an unknown-type icon ID or the content type
 * "application". The icon getters turn those IDs into ImageIcon objects through ImageUtilities.
 * isCompressible works separately, checking only the last extension against its own list of media
 * formats.
 */
package lorlelin.webTop.device.webDisk.user;

import java.util.Vector;

import javax.swing.ImageIcon;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

/**
 * Class identifies common file types and tags them with MIME content types, associating them with
 * images used to iconify them.
 */
public class FileType
{
    /**
     * Table of FileType entries searched in insertion order; it is filled exactly once, by the
     * static block below, before any static method can run.
     */
    private static Vector contentTypes = null;
    static
    {
        initializeContentTypes();
    }

    private static void initializeContentTypes()
    {
        // Entries are appended in a fixed order, and getFileType returns the first match, so an
        // earlier entry wins when two lists could claim the same ending. All extensions here are
        // lowercase because matching compares them against a lowercased name.
        contentTypes = new Vector( 10 );

        contentTypes.add( new FileType( new String []{ "htm", "html" }, "text/html",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_CHM,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_CHM,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_CHM ) );

        contentTypes.add( new FileType( new String []{ "txt" }, "text/plain",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_TXT,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_TXT,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_TXT ) );

        contentTypes.add( new FileType( new String []{ "jpg", "jpeg" }, "image/jpeg",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_JPG,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_JPG,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_JPG ) );

        contentTypes.add( new FileType( new String []{ "gif" }, "image/gif",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_GIF,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_GIF,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_GIF ) );

        // Several entries below share the content type "application", which is also what
        // getContentType returns for unknown names. Callers therefore cannot tell a known office
        // or archive type from an unmatched one by content type alone; the icon IDs are what set
        // them apart.
        contentTypes.add( new FileType( new String []{ "png" }, "image/png",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_GIF,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_GIF,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_GIF ) );

        contentTypes.add( new FileType( new String []{ "mp3", "ram", "wma", "wav" }, "audio/mpeg",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_AUDIO,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_AUDIO,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_AUDIO ) );

        contentTypes.add( new FileType( new String []{ "doc", "dot", "docx", "docm", "dotx", "dotm" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_DOC,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_DOC,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_DOC ) );

        contentTypes.add( new FileType( new String []{ "rtf" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_DOC,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_DOC,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_DOC ) );

        contentTypes.add( new FileType( new String []{ "xls", "xlt", "xla", "xlsx", "xlsm", "xltx", "xltm", "xlsb", "xlam" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_XLS,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_XLS,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_XLS ) );

        contentTypes.add( new FileType( new String []{ "csv" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_CSV,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_CSV,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_CSV ) );

        contentTypes.add( new FileType( new String []{ "ppt", "pot", "ppa", "pps", "pptx", "pptm", "potx", "potm","ppam", "ppsx", "ppsm",  "sldx", "sldm", "thmx" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_PPT,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_PPT,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_PPT ) );

        contentTypes.add( new FileType( new String []{ "pst", "ost", "nk2", "otm" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_PST,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_PST,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_PST ) );

        contentTypes.add( new FileType( new String []{ "pub" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_PUB,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_PUB,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_PUB ) );

        contentTypes.add( new FileType( new String []{ "mdb", "mde", "mdw", "mdt", "adn", "ldb", "accdb", "accde", "accdt", "accdr", "laccdb" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_MDB,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_MDB,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_MDB ) );

        contentTypes.add( new FileType( new String []{ "msg", "eml", "oft" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_MSG,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_MSG,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_MSG ) );

        contentTypes.add( new FileType( new String []{ "vcf" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_VCF,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_VCF,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_VCF ) );

        contentTypes.add( new FileType( new String []{ "vsd" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_VSD,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_VSD,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_VSD ) );

        contentTypes.add( new FileType( new String []{ "pdf" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_PDF,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_PDF,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_PDF ) );

        contentTypes.add( new FileType( new String []{ "psd" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_PSD,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_PSD,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_PSD ) );

        contentTypes.add( new FileType( new String []{ "zip" }, "application",
                ImageUtilities.IMAGE_SMALL_FILE_TYPE_ZIP,
                ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_ZIP,
                ImageUtilities.IMAGE_LARGE_FILE_TYPE_ZIP ) );
    }

    /**
     * Lowercasing first makes the match case-insensitive: "Report.DOCX" becomes "report.docx",
     * which ends with ".docx" and selects the Word entry. A name such as "report.docx.bak" matches
     * nothing, because only the final ending is compared. A null name throws NullPointerException
     * here.
     */
    private static FileType getFileType( String fileName )
    {
        fileName = fileName.toLowerCase();

        for ( int i = 0; i < contentTypes.size(); i++ )
        {
            FileType fileType = (FileType)contentTypes.elementAt( i );
            if ( fileType.isMatch( fileName ) )
            {
                return fileType;
            }
        }

        // No entry matched; each caller turns this null into its own fallback value.
        return null;
    }

    public static int getSmallImageID( String fileName )
    {
        FileType fileType = getFileType( fileName );
        if ( fileType != null )
        {
            return fileType.smallImageID;
        }
        else
        {
            // Unmatched names, and names without any extension, get the generic small icon rather
            // than null.
            return ImageUtilities.IMAGE_SMALL_FILE_TYPE_UNK;
        }
    }

    public static ImageIcon getSmallImageIcon( String fileName )
    {
        return ImageUtilities.getImageIcon( getSmallImageID( fileName ) );
    }

    public static int getMediumImageID( String fileName )
    {
        FileType fileType = getFileType( fileName );
        if ( fileType != null )
        {
            return fileType.mediumImageID;
        }
        else
        {
            return ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_UNK;
        }
    }

    public static ImageIcon getMediumImageIcon( String fileName )
    {
        return ImageUtilities.getImageIcon( getMediumImageID( fileName ) );
    }

    public static int getLargeImageID( String fileName )
    {
        FileType fileType = getFileType( fileName );
        if ( fileType != null )
        {
            return fileType.largeImageID;
        }
        else
        {
            return ImageUtilities.IMAGE_LARGE_FILE_TYPE_UNK;
        }
    }

    public static ImageIcon getLargeImageIcon( String fileName )
    {
        return ImageUtilities.getImageIcon( getLargeImageID( fileName ) );
    }

    public static String getContentType( String fileName )
    {
       FileType fileType = getFileType( fileName );
       if ( fileType != null )
       {
           return fileType.contentsType;
       }
       else
       {
           // Unknown types are reported with the same broad value as the many application entries,
           // so this method never returns null for a non-null name.
           return "application";
       }
    }

    private String contentsType;
    private int    smallImageID;
    private int    mediumImageID;
    private int    largeImageID;
    private String [] extensions;

    /**
     * The constructor keeps the extensions array by reference rather than copying it, so later
     * changes to that array change what isMatch accepts.
     */
    public FileType(
            String [] extensions, String contentsType,
            int smallImageID, int mediumImageID, int largeImageID )
    {
        this.contentsType = contentsType;

        this.extensions = extensions;

        // -1 means "no separate image for this size". A missing medium image falls back to the
        // small one. The large-image check runs second, so it sees the already filled medium ID:
        // with small=5, medium=-1 and large=-1, both medium and large end up as 5.
        if ( mediumImageID == -1 )
        {
            mediumImageID = smallImageID;
        }
        if ( largeImageID == -1 )
        {
            largeImageID = mediumImageID;
        }

        this.smallImageID = smallImageID;
        this.mediumImageID = mediumImageID;
        this.largeImageID = largeImageID;
    }

    /**
     * Matching is case-sensitive, so the name must already be lowercased, as getFileType does. The
     * leading dot is added so that the name must end in ".extension"; this stops "catalog" from
     * matching "log".
     */
    public boolean isMatch(String filename)
    {
        for ( int i = 0; i < extensions.length; i++ )
        {
            String extension = extensions[i];
            if ( filename.endsWith( "." + extension ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Tells whether a file is worth compressing, judged by its extension.
     * @param filename the name of the file.
     * @return true if the file may be compressed.
     */
    public static boolean isCompressible( String filename )
    {
        // Files are treated as compressible unless their extension is on the list below.
        boolean defaultValue = true;

        String[] uncompressibleExtensions = {
                "mp3", "wma", "ogg", "avi",
                "jpg", "gif", "jpeg", "png",
                "mpeg", "mpg", "qt", "qt1",
                "voc", "wmv", "vob",
                "mov", "mpv2", "mpga",
            };

        // Only the text after the last dot counts: "backup.tar.gz" yields "gz" and stays
        // compressible. A name ending in a dot yields an empty extension, which matches nothing
        // and so also stays compressible.
        int dotIndex = filename.lastIndexOf( '.' );

        if ( dotIndex == -1 )
        {
            return defaultValue;
        }

        String extension = filename.substring( dotIndex + 1 );

        for ( int i = 0; i < uncompressibleExtensions.length; i++ )
        {
            String uncompressibleExtension = uncompressibleExtensions[i];
            // Unlike isMatch, this comparison ignores case, so "Photo.JPG" is reported as not
            // compressible.
            if ( extension.equalsIgnoreCase( uncompressibleExtension ) )
            {
                return false;
            }
        }

        return defaultValue;
    }
}
