/*
 * Base for file actions: it holds the target FileIdentifier and an integer action ID, formats both
 * into a fixed-width log line, and writes and reads them with PackedClass. Subclasses supply the
 * type flags and append their own fields in addTo and getFrom after calling the superclass, so the
 * packed layout is this class's fields first, then the subclass's. Action IDs either come from the
 * caller, as responses do with the ID they are given, or are drawn from the shared GlobalActionID.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.io.Serializable;

abstract public class AbstractPririTiaFileAction
implements PririTiaFileAction, Serializable
{
    /**
     * Java serialization calls this after reading an object; returning this keeps the deserialized
     * instance as it is.
     */
    private Object readResolve() { return this; }
    private static final long serialVersionUID = 6397061156346748192L;
    

    /**
     * Result codes run from RESULT_MIN to RESULT_MAX and index RESULT_STRING_ARRAY, so 0 prints
     * "ok" and 1 prints "failure". A new code needs a matching entry in the array.
     */
    public static final int RESULT_MIN = 0;
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_MAX = 1;
    public static final String[] RESULT_STRING_ARRAY = new String[]
    {   "ok",
        "failure",
    };

    // identifies this AbstractPririTiaFileAction.  
    // This value is unique for the current program run.
    private static final GlobalActionID actionIDGlobal = GlobalActionID.getInstance();
    protected int actionIDLocal;


    // file information
    protected FileIdentifier file;
     
    /**
     * @param file parameter specifies the file associated with the
     * PririTiaFileAction.  This value may be overridden.
     * @param actionID identifies this AbstractPririTiaFileAction.
     */
    public AbstractPririTiaFileAction
    (   FileIdentifier file
    ,   int actionID
    )
    {
        this.file = file;
        this.actionIDLocal = actionID;
    }

    public AbstractPririTiaFileAction
    (   FileIdentifier file
    )
    {
        this.file = file;
        // Locking on the shared generator serializes ID creation with any other code that locks on
        // the same instance.
        synchronized( actionIDGlobal)
        {
            actionIDLocal = actionIDGlobal.createNewID();
        }
    }
    
    abstract public boolean allowUnsecuredTransmission();
    
    abstract public boolean updatesFileSystem();

    // access functions
    public FileIdentifier getFile()
    {
        return file;
    }

    /**
     * returns the ActionID of this action.
     */
    public synchronized int getActionID()
    {
        return actionIDLocal;
    }

    public void setFile
    (   FileIdentifier file
    )
    {
        this.file = file;
    }

    /**
     * These are column widths used by toString; being instance fields, subclasses can change them
     * per object.
     */
    protected int paddedClassNameLength = 32;
    protected int paddedFileNameLength = 30;
    protected int paddedActionIDLength = 5;
    protected int paddedResultLength = 5;
    protected int paddedResultStringLength = 15;

    public static void appendLeftPaddedString
    (   StringBuffer stringBuffer
    ,   String string
    ,   int length
    )
    {
        // Too-long strings keep their tail. For example, "abcdefghij" at width 8 becomes "..."
        // plus the substring from index 5, giving "...fghij", exactly 8 characters.
        if (string.length() > length)
        {
            stringBuffer.append( "...");
            stringBuffer.append( string.substring( string.length() - length + 3));
        }
        else
        {
            // Shorter strings are left-aligned and filled with blanks up to the width.
            int nBlanks = length- string.length();
            stringBuffer.append( string);
            for (int i = 0; i < nBlanks; ++i)
            {
                stringBuffer.append(' ');
            }
        }
    }

    public static void appendRightPaddedString
    (   StringBuffer stringBuffer
    ,   String string
    ,   int length
    )
    {
         // Right-aligns by adding blanks on the left, so "42" at width 5 gives "   42". A longer
         // string is appended whole, since nBlanks is then negative and the loop does not run.
         int nBlanks = length - string.length();
        for (int i = 0; i < nBlanks; ++i)
        {
            stringBuffer.append(' ');
        }
        stringBuffer.append( string);
    }

    public String toString()
    {
        FileIdentifier file = getFile();
        String fileName = ( file == null)? "null FileIdentifier": file.getPathName();
        String className = getClass().getName();
        // Drops the package, so "com.priritia.fileSystem.priritiaFileAction.CopyRequest" becomes
        // "CopyRequest".
        className = className.substring( className.lastIndexOf( '.') + 1);
        StringBuffer responseString = new StringBuffer( 200);
        appendLeftPaddedString( responseString, className, paddedClassNameLength);
        responseString.append( " name: ");
        appendLeftPaddedString( responseString, fileName, paddedFileNameLength);
        responseString.append( " actionID: ");
        appendRightPaddedString( responseString, Integer.toString( getActionID()), paddedActionIDLength);
        return responseString.toString();
    }

    // added for Packable
    public void addTo
    (   PackedClass packer
    )
    {
        // The packing order is file, then action ID. getFrom reads in the same order, and
        // subclasses append their fields after these.
        file.addTo( packer);
        packer.addInt( actionIDLocal);
    }

    public void getFrom
    (   PackedClass packer
    )
            throws IOException
    {
        // A fresh FileIdentifier is filled from the stream, replacing whatever file was held
        // before.
        file = new FileIdentifier();
        file.getFrom( packer);
        actionIDLocal = packer.getInt();
    }
}
