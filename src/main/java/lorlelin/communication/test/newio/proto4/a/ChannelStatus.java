/*
 * Keeps the borrower IDs currently using a channel as a list without duplicates. add ignores an ID
 * that is already present, remove drops its single entry and does nothing when the ID is absent,
 * and both lock the instance.
 */
package lorlelin.communication.test.newio.proto4.a;

import java.util.Vector;

public class ChannelStatus {
    private Vector borrowers = null ;
    
    public ChannelStatus() {
        borrowers = new Vector( 2, 2 ) ;
    }
    
    public synchronized void add( int borrowerID ) {
    	for( int i=0; i < borrowers.size(); i++ ) {
    		if((( Integer )borrowers.elementAt(i)).intValue() == borrowerID ) {
    			return ;
    		}
    	}
        borrowers.addElement( new Integer( borrowerID )) ;
    }
    
    public synchronized void remove( int borrowerID ) {
    	for( int i=0; i < borrowers.size(); i++ ) {
    		if(((Integer)borrowers.elementAt( i)).intValue() == borrowerID ) {
    			borrowers.removeElementAt( i ) ;
    			return ;
    		}
    	}
    }

}
