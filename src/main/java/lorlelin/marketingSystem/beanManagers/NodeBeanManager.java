package lorlelin.marketingSystem.beanManagers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.marketingSystem.c.NodeFilterBean;
import lorlelin.marketingSystem.c.RowData;

/**
 * Builds up to five per-owner count queries over the node table and merges their counts into one RowData
 * per ownerid.
 */
public class NodeBeanManager extends BeanManager
{
  private UserReferralBeanManager    userItemReferralBeanManager;
  private NodeFilterBean          nodeFilterBean;


  /**
   * These are indexes into the parallel select, from and where lists and also the switch cases in
   * setResults. ARRAY_LIST_SIZE must stay one above the highest index.
   */
  public static final int NUM_NODES  = 0;
  public static final int NUM_PC     = 1;
  public static final int NUM_NAS    = 2;
  public static final int NUM_ONLINE_PC = 3;
  public static final int NUM_ONLINE_NAS = 4;
  public static final int ARRAY_LIST_SIZE = 5;  //this is also the num nodes selects used
  
  

  public NodeBeanManager(UserReferralBeanManager userItemReferralBeanManager, 
                                 NodeFilterBean nodeFilterBean,
                                 lorlelin.marketingSystem.c.DisplayFieldsBean displayFieldsBean)
  {
    //set parameters to private vars
    this.userItemReferralBeanManager = userItemReferralBeanManager;
    // displayFieldsBean is an inherited field. It must be set before the clause builders run,
    // because they all read it.
    this.displayFieldsBean = displayFieldsBean;
    this.nodeFilterBean = nodeFilterBean;

    //setup sql select, from and where clauses
    setSelectClauses();
    setFromClauses();
    // Order matters: the three clause lists must exist before runQueries reads them. The referral
    // manager must already hold its from and where clauses, because index 0 of each is read.
    setWhereClauses();

    //run sql to get result set
    runQueries();
  }

   
  public void runQueries()
  {    
    //run queries and populate query results
    setResults(getSelectClauses(), getFromClauses(), getWhereClauses());
  }    
  
  
  /**
   * A slot stays null unless its count is displayed, and setResults skips any slot with a null
   * part. Each query returns ownerid and count(*), read as columns 1 and 2.
   */
  public void setSelectClauses()
  {
    //instantiate var
    selectClauses = new ArrayList();
    StringBuffer select = new StringBuffer();
    select.append("select ownerid, count(*)");

    //set all to null so that we never have too few elements
    for (int i = 0; i < ARRAY_LIST_SIZE; i++)
    {
      // Padding to full size lets remove(index) followed by add(index) replace in place. On a
      // shorter list, remove(3) would throw IndexOutOfBoundsException.
      selectClauses.add(null);  
    }

    //check we select anything from node table here
    if (isNodeTableSelected())
    {

      if (displayFieldsBean.getSelectNumNodes())
      {
        //remove null and replace with non-null
        selectClauses.remove(NUM_NODES);
        selectClauses.add(NUM_NODES, select.toString());
      }
    
      if (displayFieldsBean.getSelectNumPC())
      {
        //remove null and replace with non-null
        selectClauses.remove(NUM_PC);
        selectClauses.add(NUM_PC, select.toString());
      }
    
      if (displayFieldsBean.getSelectNumNas())
      {
        //remove null and replace with non-null
        selectClauses.remove(NUM_NAS);
        selectClauses.add(NUM_NAS, select.toString());
      }

      if (displayFieldsBean.getSelectOnlineNumPC())
      {
        //remove null and replace with non-null
        selectClauses.remove(NUM_ONLINE_PC);
        selectClauses.add(NUM_ONLINE_PC, select.toString());
      }
    
      if (displayFieldsBean.getSelectOnlineNumNas())
      {
        //remove null and replace with non-null
        selectClauses.remove(NUM_ONLINE_NAS);
        selectClauses.add(NUM_ONLINE_NAS, select.toString());
      }
    }
  }

  
  /**
   * The from text stays empty unless the node table is selected. In that case the select slots
   * stay null, so those queries are skipped.
   */
  public void setFromClauses()
  {
    //instantiate var
    fromClauses = new ArrayList();
    for (int i = 0; i < ARRAY_LIST_SIZE; i++)
    {
      fromClauses.add(null);
    }    
 
    StringBuffer from = new StringBuffer();

    //check we ask anything from node table here
    if (isNodeTableSelected())
    {
      //get first element of the user item referral from clauses
      String userItemReferralFromClause = 
        (String)userItemReferralBeanManager.getFromClauses().get(0);

      // The where clauses use aliases n, u and r, so the referral from clause must define u, and r
      // when that table is selected.
      from.append(userItemReferralFromClause).append(", ").append("node n");
    }

    if (displayFieldsBean.getSelectNumNodes())
    {
      //remove null and replace with non-null
      fromClauses.remove(NUM_NODES);
      fromClauses.add(NUM_NODES, from.toString());
    }
   
    if (displayFieldsBean.getSelectNumPC())
    {
      //remove null and replace with non-null
      fromClauses.remove(NUM_PC);
      fromClauses.add(NUM_PC, from.toString());
    }

    if (displayFieldsBean.getSelectNumNas())
    {
      //remove null and replace with non-null
      fromClauses.remove(NUM_NAS);
      fromClauses.add(NUM_NAS, from.toString());
    }

    if (displayFieldsBean.getSelectOnlineNumPC())
    {
      //remove null and replace with non-null
      fromClauses.remove(NUM_ONLINE_PC);
      fromClauses.add(NUM_ONLINE_PC, from.toString());
    }

    if (displayFieldsBean.getSelectOnlineNumNas())
    {
      //remove null and replace with non-null
      fromClauses.remove(NUM_ONLINE_NAS);
      fromClauses.add(from.toString());
    }      
  }

  
  public void setWhereClauses()
  {
    //instantiate var
    whereClauses = new ArrayList();
 
    for (int i = 0; i < ARRAY_LIST_SIZE; i++)
    {
      whereClauses.add(null);
    }

    StringBuffer where1 = new StringBuffer();
    // Fragments are joined without separators, so the leading and trailing spaces are needed. For
    // example, "and " follows the trailing space here.
    where1.append(" n.ownerid=u.useritemid ");
          
    if (userItemReferralBeanManager.isUserReferralInfoTableSelected())
    {
      where1.append(" and n.ownerid=r.useritemid ");
    }

    //get first element of the user item referral where clauses
    String UserItemReferralWhereClause =
      (String)userItemReferralBeanManager.getWhereClauses().get(0);
    
    //append the user item referral where clause
    where1.append("and ")
          .append(UserItemReferralWhereClause);

    // Grouping by n.ownerid makes count(*) a per-owner count, one row for each owner.
    if (displayFieldsBean.getSelectNumNodes())
    {
      StringBuffer where = new StringBuffer("where ");
      where.append(where1).append(" group by n.ownerid");
      
      //remove null and replace with non-null
      whereClauses.remove(NUM_NODES);
      whereClauses.add(NUM_NODES, where.toString());
    }
    
   
    // A clear flag bit 8 counts as PC and a set bit as NAS. The online counts also require bit 2
    // to be set.
    if (displayFieldsBean.getSelectNumPC())
    {
      StringBuffer where = new StringBuffer("where ");
      where.append(where1).append(" and n.flags&8 = 0 group by n.ownerid");
      //remove null and replace with non-null
      whereClauses.remove(NUM_PC);
      whereClauses.add(NUM_PC, where.toString());
    }    

    if (displayFieldsBean.getSelectNumNas())
    {
      StringBuffer where = new StringBuffer("where ");
      where.append(where1).append(" and n.flags&8 != 0 group by n.ownerid");
      //remove null and replace with non-null
      whereClauses.remove(NUM_NAS);
      whereClauses.add(NUM_NAS,where.toString());
    }

    if (displayFieldsBean.getSelectOnlineNumPC())
    {
      StringBuffer where = new StringBuffer("where ");
      where.append(where1).append(" and n.flags&8 = 0 and n.flags&2 != 0 group by n.ownerid");
      //remove null and replace with non-null
      whereClauses.remove(NUM_ONLINE_PC);
      whereClauses.add(NUM_ONLINE_PC, where.toString());
    }

    if (displayFieldsBean.getSelectOnlineNumNas())
    {
      StringBuffer where = new StringBuffer("where ");
      where.append(where1).append(" and n.flags&8 != 0 and n.flags&2 != 0 group by n.ownerid");
      //remove null and replace with non-null
      whereClauses.remove(NUM_ONLINE_NAS);
      whereClauses.add(NUM_ONLINE_NAS, where.toString());
    }
    
  }

  
  /**
   * Runs each complete slot's query and merges its rows into one map keyed by ownerid.
   * queryResults is replaced on every call.
   */
  public void setResults(ArrayList selects, ArrayList froms, ArrayList wheres)
  {
    //local vars
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    StringBuffer sql = null;
    String select = null;
    String from = null;
    String where = null;
    RowData userRowData = null;
    
    //instantiate new bean
    queryResults = new QueryResults();

    //local var
    HashMap results = new HashMap();
 
    //loop through selects and other lists and run the queries.
    for (int i = 0; selects != null && i < selects.size(); i++)
    {
      if (selects.get(i) != null && froms.get(i) != null && wheres.get(i) != null)
      {
        select = (String)selects.get(i);
        from = (String)froms.get(i);
        where = (String)wheres.get(i);
        userRowData = new RowData();
        sql = new StringBuffer();
        sql.append(select).append(" ").append(from).append(" ").append(where);
        System.out.println("***NodeBeanManager sql" + i + ": " + sql);
  
        try
        {
          con = ConnectionPools.getConnectionSlave();

          //generate sql query
          ps = con.prepareStatement(sql.toString());
          rs= ps.executeQuery();
          while (rs != null && rs.next())
          {
            // Reusing the existing row lets counts from earlier queries for the same owner collect
            // on one object.
            if (results.get(new Long(rs.getLong(1))) != null)
            {
              userRowData = (RowData)results.get(new Long(rs.getLong(1)));
            }
            else
            {
              userRowData = new RowData();
            }
  
          // i is the list index, so each case must match the constant used when the clauses were
          // built.
          switch (i)
            {
              case NUM_NODES:     //returns ownerid, numnodes
              {
                 userRowData.setUseritemID(rs.getLong(1));
                 userRowData.setNumNodes(rs.getInt(2));
                 break;
              }
              
              case NUM_PC:        //returns ownerid, numpc
              {
                 userRowData.setUseritemID(rs.getLong(1));
                 userRowData.setNumPC(rs.getInt(2));
                 break;
              }
  
              case NUM_NAS:       //returns ownerid, numnas
              {
                 userRowData.setUseritemID(rs.getLong(1));
                 userRowData.setNumNas(rs.getInt(2));
                 break;
              }
  
              case NUM_ONLINE_PC : //returns ownerid, numonlinepc
              {
                 userRowData.setUseritemID(rs.getLong(1));
                 userRowData.setNumOnlinePC(rs.getInt(2));
                 break;
              }
  
              case NUM_ONLINE_NAS : //returns ownerid, numonlinenas
              {
                 userRowData.setUseritemID(rs.getLong(1));
                 userRowData.setNumOnlineNas(rs.getInt(2));
                 break;
              }
  
              default:  
              {
                userRowData.setUseritemID(rs.getLong(1));
                break; 
              }
            }
            
            //remove old
            results.remove(new Long(rs.getLong(1)));
            //add new one at ownerid key
            results.put(new Long(rs.getLong(1)), userRowData);
          }
  
          //populate the queryResults Bean with the results
          queryResults.setIsDistinctUser(true);
          // The same map is stored after each query, so queryResults holds all merges done so far.
          queryResults.setResults(results);
        }
        catch (Throwable t)
        {
          // A failed query is printed and skipped, and the remaining count queries still run.
          t.printStackTrace();
        }
        finally
        {
          ConnectionPools.closeAndCatch(rs, ps, con);
          rs = null;
          ps = null;
          con = null;
        }
      }
    }
  }

  /**
   * True when any node column is displayed or any node filter is set.
   */
  public boolean isNodeTableSelected()
  {
    return (displayFieldsBean.isNodeTableFieldsSelected() ||
            nodeFilterBean.isNodeTableFilterSelected())? true : false;
  }  
}
