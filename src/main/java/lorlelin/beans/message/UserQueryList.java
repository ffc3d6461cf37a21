/*
 * Runs one large user query when constructed and hands its rows out in blocks as lists of
 * UserItemBean. The constructor splices the first where clause into the base select and into each
 * count subquery. It applies the second clause plus an allowemails check to the joined result and
 * orders by sign-up date. It then counts the rows and rewinds. getUsers converts rows from the
 * current cursor position until its block limit or the end, and returns null once rows run out or
 * on any error. The connection, statement and result set stay open between calls until close() is
 * called.
 */
package lorlelin.beans.message;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import lorlelin.beans.UserItemBean;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.marketingSystem.c.m;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.billingSystem.BillingStatusManager;

/**
 * Uses the query to pull users from a given list, one block at a time.
 * Usage:
 * 
 * UserQueryList uql = new UserQueryList("ui.csname is null", "count > 1");
 * List mUserTotal = new ArrayList();
 * List mUserSet = null;
 * while( ( mUserSet = uql.getUsers(100) ) != null ) mUserTotal.addAll( mUserSet );
 * uql.close();
 *
 */

public class UserQueryList
{

    /**
     * Owned by this instance from the constructor until close(); getUsers sets it to null once the
     * rows are exhausted.
     */
    private ResultSet resultSet;
    private PreparedStatement ps;
    private Connection con;
    /**
     * Set true only when the query gives no result set or no first row; if the query throws, the
     * flag stays false.
     */
    private boolean isResultSetEmpty = false;
    /**
     * Row total from the counting pass in the constructor; stays 0 when the query is empty or
     * fails.
     */
    private int userCount = 0;

    public UserQueryList( String userWhereClause, String userWhereClause2 )
    {

        // Check the user where clause
        if( userWhereClause == null )
        {
            // A null clause becomes empty, which drops both the leading "where" and the joining "
            // and " below.
            userWhereClause = "";
        }
        String conditionalWhere  = ( "where " );
        if( userWhereClause.length() <= 0 )
        {
            conditionalWhere = "";
        }

        // Joins the user where clause to the fixed conditions
        String conditionalAnd = "";
        // For the clause "ui.csname is null", the count subquery gets "... and ui.csname is null"
        // and the base level gets "where ui.csname is null". With an empty clause, both additions
        // vanish.
        if( userWhereClause.length() > 0 )
        {
            conditionalAnd = " and ";
        }
        // A null or empty second clause is normalised to "", so the outer filter falls back to the
        // allowemails check alone.
        if (StringFunctions.isEmpty( userWhereClause2 ) )
        {
            userWhereClause2 = "";
        }

        // NOTE -- "count" is the count of computers. Don't be confused by the name.
        StringBuffer queryStr = new StringBuffer(
                "select m3.useritemid as useritemID, username, firstname, lastname, email, unverifiedemail, locale, csname, country, allowemails, status, allianceid, generation, signupdate, expiration, count, gr, gg, ga from (" +
                "select m2.useritemid, username, firstname, lastname, email, unverifiedemail, locale, csname, country, allowemails, status, allianceid, generation, signupdate, expiration, count, gr, gg from " +
                "(select m1.useritemid, username, firstname, lastname, email, unverifiedemail, locale, csname, country, allowemails, status, allianceid, generation, signupdate, expiration, count, gr from " +
                "(select ui.useritemID as useritemID, username, firstname, lastname, email, unverifiedemail, locale, ui.csname as csname, country, allowemails, status, allianceid, generation, signupdate, expiration, count " +
                "from useritem ui inner join userreferralinfo uri on ui.useritemid=uri.useritemid left join " +
                "(select ui.useritemid, count(*) as count " +
                "from useritem ui, node n, userreferralinfo uri where ui.useritemid=n.ownerid and n.flags != " + 256 + " and ui.useritemid=uri.useritemid " );
                // The same clause text is concatenated into five places: this count subquery, the
                // base level and the three grant subqueries. It must therefore be valid SQL
                // wherever the aliases ui and uri are in scope. Node rows whose flags equal 256
                // are left out of the computer count and out of all three grant counts.
                queryStr.append( conditionalAnd + userWhereClause );
                queryStr.append( " group by n.ownerid) nc on ui.useritemid = nc.useritemid " + conditionalWhere);
                queryStr.append( userWhereClause );
                // Each later level left-joins one count keyed by user ID, so users with no
                // matching grants keep their row and get a null count.
                queryStr.append( ") m1 " +


                // Grants received: grants this user holds on
                // computers owned by other users.
                "left join (select g.useritemid, count(*) gr " +
                "from deviceitem d, grantitem g, node n, useritem ui, userreferralinfo uri " +
                "where ui.useritemid=uri.useritemid and g.useritemid=ui.useritemid  and " +
                "g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid " +
                "and n.flags != " + 256 + " and n.ownerid != g.useritemid " + conditionalAnd + userWhereClause + " group by g.useritemid) grc " +
                "on grc.useritemid=m1.useritemid ) m2 " +


                // Grants given: grants on this user's computers
                // held by other users.
                "left join (select n.ownerid, count(*) gg " +
                "from grantitem g, deviceitem d, node n, useritem ui, userreferralinfo uri " +
                "where ui.useritemid=uri.useritemid and n.ownerid=ui.useritemid and g.DeviceItemID=d.deviceItemID " +
                "and d.NodeID = n.NodeID and d.nodeid=n.nodeid " +
                "and n.flags != " + 256 + " and n.ownerid != g.useritemid " + conditionalAnd + userWhereClause + " group by n.ownerid) ggv " +
                "on ggv.ownerid=m2.useritemid) m3 " +

                // Grants accepted: received grants with status 0.
                "left join (select g.useritemid, count(*) ga " +
                "from deviceitem d, grantitem g, node n, useritem ui, userreferralinfo uri " +
                "where ui.useritemid=uri.useritemid and g.useritemid=ui.useritemid and " +
                "g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid " +
                "and n.flags != " + 256 + " and n.ownerid != g.useritemid and g.status = 0 " + conditionalAnd + userWhereClause +
                " group by g.useritemid ) gac " +
                "on gac.useritemid=m3.useritemid " );

                if( !StringFunctions.isEmpty( userWhereClause2 ) )
                {
                    // The second clause filters the outermost joined columns, so it can test
                    // count, gr, gg or ga, as in "gr > 0".
                    queryStr = queryStr.append( " where " + userWhereClause2 );
                    // And allow emails only.
                    queryStr.append( " and allowemails is not null " );
                } // If user Where clause 2 not empty
                else
                {
                    // Just allow emails.
                    queryStr.append( " where allowemails is not null " );
                } // If user Where clause 2 empty
                // Blocks therefore come out in ascending sign-up order.
                queryStr.append( " order by signupdate" );

                // Debug code to validate query.
                System.out.println( "***UserQueryList() query: " + queryStr );

                try
                {
                    con = ConnectionPools.getConnectionSlave();
                    ps = con.prepareStatement( queryStr.toString() );
                    resultSet = ps.executeQuery();
                    System.out.println( "***UserQueryList() query: " + ps.toString() );

                    if( resultSet != null )
                    {
                        // Reading the first row tells an empty result apart from a non-empty one;
                        // beforeFirst then rewinds so the counting loop starts from the top.
                        if( resultSet.next() )
                        {   
                          resultSet.beforeFirst();
                          
                          // Count the rows, then rewind for getUsers()
                          int count = 0; 
                          while( resultSet.next() )
                          {
                              count = count + 1; 
                          } // while
                          setUserCount( count );               
                          
                          // The second rewind puts the cursor back before row one, so the first
                          // getUsers call starts at the beginning.
                          resultSet.beforeFirst();
                        } // if records to print
                        else
                        {
                            isResultSetEmpty = true;
                        }
                    } // if query returned a result set
                    else
                        isResultSetEmpty = true;
                } // try create connection
                catch( Exception e )
                {
                    // After a failure resultSet can remain null, in which case getUsers returns
                    // null on its first call.
                    e.printStackTrace();
                }// catch error in getting connection.



    } // constructor

    /**
     * Returns the next block of UserItemBeans. It returns null when no rows remain, on every call
     * after that, and on any error. Callers loop until null and then call close(), as main does.
     */
    public List getUsers( int maximumUserCount )
    {

        int count = 0;

        // Create a new user set
        List userSet = new ArrayList( 100 );

        try
        {
            if( resultSet != null )
                if( resultSet.next() )
                {
                  int userItemID;
                  String username;
                  String firstname;
                  String lastname;
                  String email;
                  String unverifiedEmail;
                  String locale;
                  String csname;
                  String country;
                  String allowEmailsStr;
                  boolean allowEmails;
                  int status;
                  String allianceID;
                  int generation;
                  long signupDate;
                  long expirationDate;
                  int numRegComputers;
                  int grantsReceived;
                  int grantsGiven;
                  int grantsAccepted;
        
                  // Columns are read by position, 1 to 19, in the select-list order of the
                  // outermost query; reordering that list shifts every field below.
                  do
                  {
                      count = count + 1;
                      
                      userItemID = resultSet.getInt( 1 );
                      username = resultSet.getString( 2 );
                      firstname = resultSet.getString( 3 );
                      lastname = resultSet.getString( 4 );
                      email = resultSet.getString( 5 );
                      unverifiedEmail = resultSet.getString( 6 );
                      locale = resultSet.getString( 7 );
                      csname = resultSet.getString( 8 );
                      country = resultSet.getString( 9 );
                      allowEmailsStr = resultSet.getString( 10 );
                      // Only "Y", in any letter case, means true; null or any other text gives
                      // false.
                      if( allowEmailsStr != null && allowEmailsStr.equalsIgnoreCase( "Y" ) )
                      {
                          allowEmails = true;
                      } // if Y
                      else
                      {
                          allowEmails = false;
                      } // if not Y
                      status = resultSet.getInt( 11 );
                      allianceID = resultSet.getString( 12 );
                      generation = resultSet.getInt( 13 );
                      signupDate = resultSet.getLong( 14 );
                      
                      // The expiration column may be null or zero; in that
                      // case derive the expiration from the user's status.
                      expirationDate = 0;
                      if( resultSet.getObject( 15 ) != null )
                          expirationDate = resultSet.getLong( 15 );
                      // A null column and a stored 0 are handled alike: both lead to deriving the
                      // expiration here. If the status is neither evaluator nor trial, the
                      // expiration stays 0.
                      if( expirationDate == 0 )
                      {
                          // Evaluators get the preferred end date; trial users
                          // expire the trial length in days after signup.
                          UserStatus uStatus = new UserStatus( status );
                          // Evaluator status is tested first, so it wins over trial status when a
                          // user has both.
                          if( uStatus.hasLorlelinEvaluatorStatus() )  {
                              expirationDate = lorlelin.webTop.server.billingSystem.b.getPririTiaPreferredEndDate();
                          } // if has lorlelin evaluator status
                          else if( BillingStatusManager.isTrial( uStatus ) )
                          {
                              // Looks up the trial length in days by trial type. A missing key
                              // makes intValue throw, and the catch below then ends the call with
                              // null.
                              int trialLength = ( (Integer) lorlelin.webTop.server.billingSystem.b.TRIAL_LENGTH_LOOKUP
                                  .get( new Integer( BillingStatusManager.getTrialType( uStatus))  ) )
                                  .intValue();
                              
                              // The long literals keep the product in long arithmetic. A 30-day
                              // trial adds 30 × 86,400,000 = 2,592,000,000 ms, which is too large
                              // for an int.
                              expirationDate = signupDate + 1000l * 60l * 60l * 24l * trialLength;
                          } // if trial
                      }
    
                      // Left-joined counts that are SQL NULL come back as 0 from getInt.
                      numRegComputers = resultSet.getInt( 16 );
                      grantsReceived = resultSet.getInt( 17 );
                      grantsGiven = resultSet.getInt( 18 );
                      grantsAccepted = resultSet.getInt( 19 );
                      UserItemBean userItem = new UserItemBean();
                      userItem.setUserItemID( userItemID );
        
                      userItem.setUsername( username );
                      userItem.setFirstName( firstname );
                      userItem.setLastName( lastname );
                      userItem.setEmail( email );
                      userItem.setUnverifiedEmail( unverifiedEmail );
                      userItem.setLocale( locale );
                      userItem.setCsName( csname );
                      userItem.setCountry( country );
                      userItem.setAllowEmails( allowEmails );
                      userItem.setStatus( status );
                      userItem.setAllianceID( allianceID );
                      userItem.setGeneration( generation );
                      userItem.setSignupDate( signupDate );
                      userItem.setExpiration( expirationDate );
                      
        
                      userItem.setNumRegComputers( numRegComputers );
                      userItem.setGrantsReceived( grantsReceived );
                      userItem.setGrantsGiven( grantsGiven );
                      userItem.setGrantsAccepted( grantsAccepted );
                      userSet.add( userItem );
                  } // do
                  while( count <= 100 && resultSet.next() );

                  // The loop condition tests count before calling next(). When the limit ends a
                  // block, no row is consumed, and the following call resumes at that row.
                  return( userSet ); // get next block of users

                } // if records to print

                else
                {
                    // Nulling the field sends every later call to the outer else, which also
                    // returns null.
                    resultSet = null;
                    return( null );
                }

            else
            {
                resultSet = null;
                return( null );
            }
        }
        catch( Throwable t )
        {
            // Any failure, even mid-block, discards the partial block and returns null, which
            // callers cannot tell apart from the end of the data.
            t.printStackTrace();
            return( null );
        }
    }

    /**
     * Releases the result set, statement and connection once iteration is done; if any close
     * throws, closeAndCatch is given all three.
     */
    public void close()
    {
        try
        {
            resultSet.close();
            ps.close();
            ConnectionPools.closeConnection( con );
            
        } // try
        catch( Throwable t )
        {
            t.printStackTrace();
            ConnectionPools.closeAndCatch( resultSet, ps, con );
        } // catch
    }
    
    public boolean getIsResultSetEmpty()
    {
        return( isResultSetEmpty );
    } // getIsResultSetEmpty()
    
    public void setUserCount( int newValue )
    {
        userCount = newValue;
    } // setUserCount()
    
    public int getUserCount()
    {
        return( userCount );
    } // getUserCount()
    
    
    /**
     * Drains the query block by block until getUsers returns null, casting each element to m, then
     * closes the query.
     */
    public static void main( String args[] )
    {
      UserQueryList myUserList = new UserQueryList( "bleep", "glorp" );
      
      while( true )
      {
      
          List mUserTotal = myUserList.getUsers( 100 );
          
          if( mUserTotal == null )
              break;
          
          for( int i = 0; i < mUserTotal.size(); ++i)
          {
              m myUserItem = (m)mUserTotal.get(i);
          }
          
      } // while true
      
      myUserList.close();
      
      
    } // main()
}
