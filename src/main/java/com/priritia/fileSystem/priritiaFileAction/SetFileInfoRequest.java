/*
 * Carries name/value attributes to apply to a file, kept in a Hashtable created on first use.
 * Values arrive singly, as "name=value" strings, or as a list of such strings, and a later put for
 * the same name replaces the earlier one. Packing writes the entry count, then each key with a
 * flag choosing between class name plus Packable encoding and plain object encoding; unpacking
 * mirrors that order. It updates the file system and is never sent unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SetFileInfoRequest extends AbstractPririTiaFileAction {

    private static final long serialVersionUID = 6916819599999894122L;
    
    /**
     * Null until the first value is set or the request is unpacked, so the getters return null
     * rather than an empty result.
     */
    private Hashtable hashTable;
	public static final int fileActionType = FileActionType.SETFILEINFOREQUEST_TYPE;

   	public SetFileInfoRequest() {
   	    super( null );
   	    hashTable = null;
   	}

   	public SetFileInfoRequest( FileIdentifier file, List nameValueStringList ) {
   	    super( file );
   	    hashTable = null;
   	    setNameValueStringList( nameValueStringList );
   	}

   	public SetFileInfoRequest( FileIdentifier file ) {
   	    super( file );
   	    hashTable = null;
   	}

    public void setNameValue( String name, String value ) {
        if( hashTable == null ) {
            hashTable = new Hashtable();
        }
        hashTable.put( name, value );
    }
    
    /**
     * Returns the entry set, so each element is a Map.Entry holding both name and value.
     */
    public Set getNameSet() {
        return ( hashTable == null ? null : hashTable.entrySet() );
    }

    public String getValue( String name ) {
        return ( hashTable == null ? null : (String)hashTable.get( name ) );
    }

    // String "index=3"
    public void setNameValueString( String nameValueString ) {
        // Splits at the first '=': "index=3" gives name "index" and value "3". Null input, input
        // shorter than three characters, input without '=' or input starting with '=' all throw
        // NullPointerException.
        if( nameValueString == null ) {
            throw( new NullPointerException() );
        }
        int length = nameValueString.length();
        if( length < 3 ) {
            throw( new NullPointerException() );
        }
        int equalSignIndex = nameValueString.indexOf( "=" );
        if( equalSignIndex == -1 ) {
            throw( new NullPointerException() );
        }
        if(( equalSignIndex == 0 ) || ( equalSignIndex - 1 == length )) {
            throw( new NullPointerException() );
        }
        String name = nameValueString.substring( 0, equalSignIndex );
        String value = nameValueString.substring( equalSignIndex + 1 );
        setNameValue( name, value );
    }
    
    /**
     * Each element's toString is parsed, so a malformed element throws part way and leaves earlier
     * entries already stored.
     */
    public void setNameValueStringList( List nameValueStringList ) {
        Iterator iterator = nameValueStringList.iterator();
        while( iterator.hasNext() ) {
            setNameValueString( iterator.next().toString() );
        }
    }

 	public boolean allowUnsecuredTransmission() {
   	    return false;
   	}
   	
   	public boolean updatesFileSystem() {
   	    return true;
   	}
   	
	public int getFileActionType() { 
		return FileActionType.SETFILEINFOREQUEST_TYPE;
	}
	
    public void addTo( PackedClass packed ) {
        super.addTo( packed );
        // A null table is packed as a count of zero, which getFrom turns into an empty table.
        if( hashTable != null ) {
            packed.addInt( hashTable.size() );
            Iterator iter = hashTable.keySet().iterator();
            while( iter.hasNext() ) {
                String key = (String)iter.next();
                packed.addString( key );

                // a flag tells whether the value is packed as a Packable or as a plain object
                Object value = hashTable.get(key);
                if(value instanceof Packable) {
                	packed.addBoolean(true);
                	packed.addString(value.getClass().getName());
                	((Packable)value).addTo(packed);
                }else{
                	packed.addBoolean(false);
                	packed.addObject( hashTable.get(key) );
                }
            }
        }
        else{
            packed.addInt( 0 );
        }
    }
	
    public void getFrom( PackedClass packed ) throws IOException {
        super.getFrom( packed );
        int attrMapSize = packed.getInt();
        hashTable = new Hashtable();

        for( int i = 0; i < attrMapSize; i++ ) {
            String mapKey = packed.getString();
            Object mapValue = null;
            
            // if boolean == true => Packable object
            boolean isPackable = packed.getBoolean();
            if(isPackable){
				// A fresh PackedClass unpacks the value from the stream, which here holds what the
				// Packable branch of addTo wrote.
				PackedClass pc = new PackedClass();
				mapValue = pc.unpack(packed);
            }
            else{
            	mapValue = packed.getObject();
            }

            // Entries whose key or value comes back null are dropped, so the table can end up
            // smaller than the packed count.
            if(mapKey!=null && mapValue!=null){
            	hashTable.put( mapKey, mapValue );                	
            }
        }
    }
    
}
