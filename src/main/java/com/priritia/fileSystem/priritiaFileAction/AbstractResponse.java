/*
 * Adds a result code and an optional exception to a file action, for replies. toString appends the
 * code and its text. The packed form carries the exception as a class name and message, which
 * getFrom turns back into an instance of that class or, when that fails, into a PririTiaException.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.lang.reflect.Constructor;

public abstract class AbstractResponse
extends AbstractPririTiaFileAction
{
    private static final long serialVersionUID = 6397061156346744096L;
    

    protected int result;
    protected Exception exception = null;

    /**
     * Takes the given ID as its action ID instead of drawing a new one, so the reply carries
     * exactly the ID passed in.
     */
    public AbstractResponse
    (   FileIdentifier file
    ,   int requestID
    ,   int result
    )
    {
        super( file, requestID);
        this.result = result;
    }

    public AbstractResponse
    (   FileIdentifier file
    ,   int requestID
    ,   int result
    ,   Exception e
    )
    {
        this( file, requestID, result);
        exception = e;
    }

    /**
     * This form draws a fresh global action ID through the one-argument superclass constructor.
     */
    public AbstractResponse
    (   FileIdentifier file
    ,   int result
    )
    {
        super( file);
        this.result = result;
    }

    public int getResult()
    {
        return result;
    }
    
    public Exception getException()
    {
        return exception;
    }

    public void setException
    (   Exception e
    )
    {
        exception = e;
    }

    public String toString()
    {
        final StringBuffer responseString = new StringBuffer( 100);
        responseString.append( super.toString());
        responseString.append( ", result: ");
        appendRightPaddedString( responseString, Integer.toString( result), paddedResultLength);
        // result must lie between RESULT_MIN and RESULT_MAX for this array lookup.
        responseString.append( " (" + RESULT_STRING_ARRAY[result] + ")");
        return responseString.toString();
    }

    // added for Packable
    public void addTo
    (   PackedClass packer
    )
    {
        super.addTo( packer);
        packer.addInt( result);
        // The int after the result is a marker: 0 means no exception, and -1 is followed by the
        // exception's class name and message.
        if (exception == null)
        {
            packer.addInt( 0);
        }
        else
        {
            packer.addInt( -1);
            packer.addString( exception.getClass().getName());
            packer.addString( exception.getMessage());
        }
    }

    public void getFrom
    (   PackedClass packer
    )
            throws IOException
    {
        super.getFrom( packer);
        result = packer.getInt();
        // Any marker other than -1 leaves the exception field unchanged.
        if (packer.getInt() == -1)
        {
            String className = packer.getString();
            String message = packer.getString();
            try
            {
                // Loading without initialization means the class's static initializers do not run
                // before the Exception check below.
                Class clazz = Class.forName( className, false, AbstractResponse.class.getClassLoader());
                // only exception types may be built from received data
                if (!Exception.class.isAssignableFrom( clazz))
                {
                    throw new ClassCastException( clazz.getName());
                }
                Constructor[] constructors = clazz.getConstructors();
                Constructor constructor = null;
                // The first public constructor taking exactly one String is used. If none exists,
                // constructor stays null and the newInstance call fails into the catch below.
                for (int i = 0; i < constructors.length; ++i)
                {
                    Class[] classes = constructors[i].getParameterTypes();
                    if ((classes.length) == 1  &&  (String.class.equals( classes[0])) )
                    {
                        constructor = constructors[i];
                        break;
                    }
                }
                exception = (Exception) constructor.newInstance( new Object[]{ message});
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Any failure to rebuild the exception is replaced by a PririTiaException rather
                // than thrown.
                exception = new PririTiaException( "Fail to unpack exception.");
            }
        }
    }
}
