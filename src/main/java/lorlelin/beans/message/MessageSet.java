/*
 * Describes a group of messages of one type (email, alert or grant), along with its user filter
 * clauses and its member, schedule and grant collections. randomlySelectMessageMember narrows the
 * members by alliance. It asks generateMap for an order that spreads picks in proportion to each
 * member's density, then steps through that order with a counter shared by all instances.
 * getEventDrivenMessageSets reads the IDs of enabled sets scheduled for an event type by JDBC,
 * then loads each set through MessageSetDAO.
 */
package lorlelin.beans.message;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.resilientefforts.beans.ListBean;

import lorlelin.daos.message.MessageSetDAO;
import lorlelin.db.connection.ConnectionPools;

public class MessageSet
{
    public static final int MESSAGE_TYPE_EMAIL = 1;
    public static final int MESSAGE_TYPE_ALERT = 2;
    public static final int MESSAGE_TYPE_GRANT = 3;
    
    private int messageSetID;
    /**
     * Both clauses are stored as raw SQL text rather than as bound parameters.
     */
    private String userWhereClause;
    private String userWhereClause2;
    private int messageType;
    private String name;
    private Set messageMembers;
    private Set messageScheduledDeliverys;
    private Set messageGrants;
    
    /**
     * Static, so every MessageSet in the JVM advances this one counter; each call that reaches the
     * pick step in randomlySelectMessageMember adds one.
     */
    private static int cycleCounter = 0;
    
    public MessageSet()
    {
    }
    
    public MessageSet( int MsgSetID )
    {
        setMessageSetID( MsgSetID );
    }
    
    public int getMessageSetID()
    {
        return messageSetID;
    }
    
    public void setMessageSetID( int MsgSetID )
    {
        messageSetID = MsgSetID;
    }
    
    public String getUserWhereClause()
    {
        return userWhereClause;
    }
    
    public void setUserWhereClause( String UserWhereClause )
    {
        userWhereClause = UserWhereClause;
    }

    public String getUserWhereClause2()
    {
        return userWhereClause2;
    }
    
    public void setUserWhereClause2( String UserWhereClause )
    {
        userWhereClause2 = UserWhereClause;
    }

    
    public int getMessageType()
    {
        return messageType;
    }
    
    public void setMessageType( int type )
    {
        messageType = type;
    }
    
    public Set getMessageMembers()
    {
        return messageMembers;
    }
    
    public void setMessageMembers( Set MsgMbr )
    {
        messageMembers = MsgMbr;
    }

    public Set getMessageScheduledDeliverys()
    {
        return messageScheduledDeliverys;
    }
    
    public void setMessageScheduledDeliverys( Set MsgSchdDelv )
    {
        messageScheduledDeliverys = MsgSchdDelv;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName( String name )
    {
        this.name = name;
    }

    public Set getMessageGrants()
    {
        return messageGrants;
    }
    
    public void setMessageGrants( Set MsgGrnt )
    {
        messageGrants = MsgGrnt;
    }
    
    /**
     * Returns an array with one slot per unit of total density. Each slot holds the index that is
     * furthest behind its proportional share at that point. An empty densities array gives an
     * empty map.
     */
    public static int[] generateMap( int[] densities )
    {
        int messageCount = densities.length;
        int totalDensity = 0;
        int messageIndex;
        
        for( messageIndex = 0; messageIndex < messageCount; ++messageIndex )
        {
            totalDensity += densities[ messageIndex ];
        }
        
        int[] messageUsageCount = new int[ messageCount ];
        for( messageIndex = 0; messageIndex < messageCount; ++messageIndex )
        {
            messageUsageCount[ messageIndex ] = 0;
        }
        
        int[] messageIndexes = new int[ totalDensity ];
        for( int x = 0; x < totalDensity; ++x )
        {
            int bestMessageIndex = 0;
            double bestErrorReduction = -( 1000.0 * 1000.0 );
            for( messageIndex = 0; messageIndex < messageCount; ++messageIndex )
            {
                // For slot x, the gap of index i is its use count minus
                // densities[i]*x/totalDensity. The comparison is between the squared gap now and
                // the squared gap after one more use.
                double currentError = ( (double) messageUsageCount[ messageIndex ] - ( (double) densities[ messageIndex ] * (double) x ) / (double)totalDensity );
                double newError = ( (double) ( 1 + messageUsageCount[ messageIndex ] ) - ( (double) densities[ messageIndex ] * (double) ( x + 1 ) ) / (double)totalDensity );
                // The index whose squared gap shrinks most wins, and >= gives ties to the later
                // index. With densities {2,1}, slot 0 goes to index 0 (reductions -1/9 vs -4/9),
                // slot 1 to index 1 (-1/3 vs 0) and slot 2 to index 0 (1/9 vs -8/9), so the map is
                // [0,1,0].
                double errorReduction = currentError * currentError - newError * newError;
                if( errorReduction >= bestErrorReduction )
                {
                    bestErrorReduction = errorReduction;
                    bestMessageIndex = messageIndex;
                }
            }
            ++messageUsageCount[ bestMessageIndex ];
            messageIndexes[ x ] = bestMessageIndex;
        }
        return( messageIndexes );
    }
    
    /**
     * Counts the members whose alliance set contains allianceID; messageMembers must already be
     * set.
     */
    private int getMessageMemberCount( String allianceID )
    {
        System.out.println( "***getMessageMemberCount()***allianceID: " + allianceID );
        int foundCount = 0;
        Iterator iterator = messageMembers.iterator();
        while( iterator.hasNext() )
        {
            MessageMember MessageMemberBean = (MessageMember) iterator.next();
            if( MessageMemberBean.containsAlliance( allianceID ) )
            {
                ++foundCount;
            }
        }
        System.out.println( "***getMessageMemberCount() foundCount: " + foundCount );
        return( foundCount );
    }
    
    public MessageMember randomlySelectMessageMember( String allianceID )
    {
        // Determine if we have any message members with the specified alliance ID
        boolean doAllianceFiltering = getMessageMemberCount( allianceID ) > 0;
        
        // Add up all the densities of message members with the same alliance -- note that
        // allianceID will be null for normal messages
        int totalDensity = 0;
        // When at least one member matches allianceID, only matching members are kept. Otherwise
        // only members with no alliance at all are kept.
        Iterator iterator = messageMembers.iterator();
        // densities and MessageMemberBeans are filled in the same order, so an index taken from
        // the map addresses the matching member.
        lorlelin.util.b.IntVector densities = new lorlelin.util.b.IntVector( 10 );
        Vector MessageMemberBeans = new Vector( 10 );
        while( iterator.hasNext() )
        {
            MessageMember MessageMemberBean = (MessageMember) iterator.next();
            if( ( doAllianceFiltering && !MessageMemberBean.containsAlliance( allianceID ) ) ||
                ( !doAllianceFiltering && MessageMemberBean.hasAlliance() ) )
            {
                continue;
            }
            totalDensity += MessageMemberBean.getDensity();
            MessageMemberBeans.addElement( MessageMemberBean );
            densities.add( MessageMemberBean.getDensity() );
            System.out.println( "***addded messagememebrID: " + MessageMemberBean.getMessageMemberID() );
        }
        // Returns null when no member is eligible or every eligible density is zero, which also
        // keeps the modulo below from dividing by zero.
        if( totalDensity == 0 )
        {
            return( null );
        }
        
        // Generate an efficient density map
        int[] map = generateMap( densities.getArray() );
        
        // The pick is deterministic and no random source is used. With map [0,1,0] and a counter
        // starting at 0, successive calls return members 0, 1, 0, 0, 1, 0, provided nothing else
        // advances the shared counter.
        int mapIndex = cycleCounter++ % totalDensity;
        
        int beanIndex = map[ mapIndex ];
        
        return( MessageMember ) MessageMemberBeans.elementAt( beanIndex );
    }
    
    /**
     * Returns all enabled message sets scheduled for the specified event type
     */
    public static Vector getEventDrivenMessageSets( int EventType ) throws Exception
    {
        System.out.println( "***Send event driver type: " + EventType );
        String queryStr;
        lorlelin.util.b.IntVector messageSetIDs = new lorlelin.util.b.IntVector();
        Vector messageSets = new Vector();
        
        // First, get all the message set IDs
        queryStr = "select distinct ms.messagesetid from MessageSet ms, MessageScheduledDelivery md " +
            "where ms.messagesetid=md.messagesetid and md.daytype = ? and md.isenabled = 1";
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try
        {
            con = ConnectionPools.getConnection();
            
            // Joins each set to its MessageScheduledDelivery rows whose daytype equals the event
            // type and whose isenabled is 1. distinct keeps a set with several matching schedules
            // from appearing twice.
            ps = con.prepareStatement( queryStr );
            ps.setInt( 1, EventType );
            System.out.println( "***Query to get all message set of this type: " + ps.toString() );
            rs = ps.executeQuery();

            while( rs.next() ) 
            {
                messageSetIDs.add( rs.getInt( 1 ) );
            }
            // Each resource is nulled right after closing, so closeAndCatch in the catch block
            // receives null for anything already released.
            rs.close(); rs = null;
            ps.close(); ps = null;
            ConnectionPools.closeConnection( con ); con = null;
            
        } // try
        catch( Throwable t )
        {
            // The failure is printed and not rethrown, so loading continues with the IDs read
            // before it, possibly none.
            t.printStackTrace();
            ConnectionPools.closeAndCatch( rs, ps, con );
        } // catch        

        
        // One MessageSet is reused as the query argument, with only its ID changed on each pass.
        MessageSet messageSet = new MessageSet();
        MessageSetDAO dao = new MessageSetDAO();
        ListBean list = null;
        
        for( int i = 0; i< messageSetIDs.size(); ++i )
        {
            System.out.println( "***message set id: " + messageSetIDs.getInt( i ) );
            messageSet.setMessageSetID( messageSetIDs.getInt( i ) );
            // Now, load the message sets
            list = (ListBean) dao.getNamedQueryList("messageSetByMessageSetID", messageSet);
            // Every set the named query returns for an ID is appended, so the result follows the
            // order in which the IDs were read.
            Iterator it = list.iterator();
            while(it.hasNext())
            {
                messageSets.add( (MessageSet)it.next() );
            }
            
        }
        return messageSets;
    }
    
}
