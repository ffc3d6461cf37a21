/*
 * Stores and reads MessageSet records through the Hibernate session dbSession inherited from
 * HibernateDAO, and loads one named by an HTTP request. The request helpers parse the MessageSetID
 * parameter, put it on an otherwise empty MessageSet and look it up with the inherited getSingle.
 * Each write opens a transaction, saves, updates or deletes the bean and commits, handing the
 * exception and transaction to HibernateSessionManager.rollbackTransaction on any failure; reads
 * rethrow failures as WrappedException with a DAO message key. The two main methods are manual
 * drivers that insert, fetch and list records.
 */
package lorlelin.daos.message;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Expression;
import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.hibernate.HibernateDAO;
import org.resilientefforts.hibernate.HibernateSessionManager;

import lorlelin.beans.message.MessageSet;

public class MessageSetDAO extends HibernateDAO
{
	private static Log log = LogFactory.getLog(MessageSetDAO.class);
		
	/******************************************************************************
	 * HTTP Request Parameters
	 ******************************************************************************/
	public static final String PARAMETER_MESSAGE_SET_ID = "MessageSetID";
		
	/**
	 * Loads the message set named by the request, or returns null on failure.
	 * @param request
	 * @return
	 */
	public static MessageSet getStaticMessageSetBean(HttpServletRequest request)
	{
		MessageSetDAO messageSetDAO = null;
		
		// A fresh DAO per call; any exception, including a NumberFormatException that
		// getMessageSetBean lets through for a missing or non-numeric MessageSetID, is printed and
		// turned into null.
		try 
		{
			messageSetDAO = new MessageSetDAO();
			
			return messageSetDAO.getMessageSetBean(request);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		} 
	}
	
	public static int getMessageSetID(HttpServletRequest request)
	{
		// Integer.parseInt throws NumberFormatException when the parameter is absent or not a
		// number; for "12" the result is 12.
		return Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_SET_ID));	
	}
	
	/**
	 * Loads the message set whose ID is given in the request.
	 * @param request
	 * @return
	 */
	public MessageSet getMessageSetBean(HttpServletRequest request)
	{
		MessageSet messageSetBean = null;
		
		try
		{
			// Parse errors are not caught by the WrappedException handler below, so they reach the
			// caller.
			int messageSetID = Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_SET_ID));
			
			// Only the ID is set on the criteria bean; doGetSingle matches on messageSetID alone.
			MessageSet criteria = new MessageSet();
			criteria.setMessageSetID(messageSetID);
			
			messageSetBean = (MessageSet) this.getSingle(criteria);
		}
		catch(WrappedException e)
		{
			e.printStackTrace();
			messageSetBean = null;
		}
		
		return messageSetBean;
	}
	
	public Object doExecuteInsert(Object bean) throws WrappedException 
	{
		Transaction tx = null;
		
		try
		{
			// If beginTransaction itself fails, tx is still null when passed to
			// rollbackTransaction.
			tx = dbSession.beginTransaction();
			dbSession.save((MessageSet) bean);
			tx.commit();		  
		}	
		catch (Exception e) 
		{
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
			
		// The same bean is returned whether or not the commit succeeded, unless
		// rollbackTransaction throws.
		return bean;
	}

	public Object doExecuteUpdate(Object bean) throws WrappedException 
	{
		Transaction tx = null;
		
		try
		{
			tx = dbSession.beginTransaction();
			// saveOrUpdate inserts a transient bean and updates a detached one, so this also
			// accepts a bean never saved.
			dbSession.saveOrUpdate((MessageSet) bean);
			tx.commit();		  
		}	
		catch (Exception e) 
		{
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
			
		return bean;
	}
	
	public Object doExecuteDelete(Object bean) throws WrappedException 
	{
		Transaction tx = null;
		
		try
		{
			tx = dbSession.beginTransaction();
			dbSession.delete((MessageSet) bean);
			tx.commit();		  
		}	
		catch (Exception e) 
		{
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
			
		return bean;
	}
	
	public Object doGetSingle(Object bean) throws WrappedException 
	{
		MessageSet criteriaMessageSet = null;
		MessageSet messageSet = null;
		
		try
		{
			criteriaMessageSet = (MessageSet) bean;
			
			// The int ID is boxed because Expression.eq takes an object; uniqueResult yields null
			// for no match and throws for several.
			messageSet = (MessageSet) dbSession.createCriteria(MessageSet.class).
				add(Expression.eq("messageSetID", new Integer(criteriaMessageSet.getMessageSetID()))).uniqueResult();
		}
		catch (Exception e)
		{
			throw new WrappedException("DAO.ErrorGettingSingle", e);
		}
	
		return messageSet;
	}

	public Object doGetList(Object bean) throws WrappedException 
	{
		MessageSet criteriaMessageSet = null;
		List connectionMessageSetBeanList = null;
		ListBean listBean = null;
	
		try
		{
			criteriaMessageSet = (MessageSet) bean;
			
			// Null properties of the criteria are left out of the example, so fewer set properties
			// give broader matches.
			connectionMessageSetBeanList = dbSession.createCriteria(MessageSet.class).add(Example.create(criteriaMessageSet)).list();
			listBean = new GenericListBean(connectionMessageSetBeanList);
		}
		catch (Exception e)
		{
		   throw new WrappedException("DAO.ErrorGettingList", e);
		}
	
		return listBean;
	}
	
	public Object doGetNamedQueryList(String queryName, Object bean) throws WrappedException 
	{
		MessageSet criteria = null;
		List messageSetBeanList = null;
		ListBean listBean = null;
	
		try
		{
			criteria = (MessageSet) bean;
			
			Query query = dbSession.getNamedQuery(queryName);
			
			// Only this name binds the bean's ID to the first positional parameter; other named
			// queries run unbound.
			if(queryName.equals("messageSetByMessageSetID"))
			{
				query.setInteger(0, criteria.getMessageSetID());
			}

			messageSetBeanList = query.list();
			
			listBean = new GenericListBean(messageSetBeanList);
		}
		catch (Exception e)
		{
		   throw new WrappedException("DAO.ErrorGettingList", e);
		}
	
		return listBean;	
	}


	/**
	 * Prints the ID of each MessageSet matched by an empty criteria bean to standard output.
	 */
	public static void main2(String[] args) 
	{
		try 
		{
			MessageSetDAO dao = new MessageSetDAO();
			MessageSet criteria = new MessageSet();
			ListBean resultsBean = (ListBean) dao.getList(criteria);
			MessageSet tmpMessageSet;
			Iterator i = resultsBean.iterator();
			
			while(i.hasNext())
			{
				tmpMessageSet = (MessageSet) i.next();
				
				System.out.println("ID: " + tmpMessageSet.getMessageSetID());
			}	
		} 
		catch(Exception e) 
		{
			System.out.println(e);
			e.printStackTrace(System.out);
		}
	}
    
	public static void main(String[] args) 
	{
		
	    try
	    {	
	    	
	    	DAO dao = new MessageSetDAO();
	    	
	    	//Insertion test.
	    	MessageSet messageSet = new MessageSet();
	    	// Builds a new record with type 0, an empty user where clause and a name before
	    	// inserting it.
	    	messageSet.setMessageType(0);
	    	messageSet.setUserWhereClause("");
	    	messageSet.setName("Greeble2");
	    	
	    	dao.executeInsert(messageSet);
	    	
	  //Retrieval test.
	    	messageSet.setMessageSetID(1);
	    	
	    	// The inserted bean is reused with its ID overwritten to 1, so this fetches record 1
	    	// rather than the one just inserted.
	    	MessageSet result = (MessageSet) dao.getSingle(messageSet);
	    	
	        log.info("Message Set ID = " + result.getMessageSetID());
	        log.info("Message Type = " + result.getMessageType());
	        log.info("User Where Clause = " + result.getUserWhereClause());

	  //List test.
	        MessageSet criteria = new MessageSet();
	    	// With an empty criteria bean, each record the example query matches is logged with
	    	// three of its fields.
	    	ListBean resultsBean = (ListBean) dao.getList(criteria);
	    	MessageSet tmpMessageSet;
	    	Iterator i = resultsBean.iterator();
	    	
	    	while(i.hasNext())
	    	{
	    		tmpMessageSet = (MessageSet) i.next();
	    		
	            log.info("Message Set ID = " + tmpMessageSet.getMessageSetID());
	            log.info("Message Type = " + tmpMessageSet.getMessageType());
	            log.info("User Where Clause = " + tmpMessageSet.getUserWhereClause());

	    	}
	    }
	    catch(WrappedException e)
	    {
	    	log.error(e);
	    }
	}
}
