/*
 * Reads and writes MessageGrant records through the Hibernate session dbSession inherited from
 * HibernateDAO. The request helpers parse the MessageGrantID parameter into an int and set it on a
 * new MessageGrant used as criteria. They then pass that bean to the inherited getSingle. The
 * do-methods do the session work: each write wraps one save, saveOrUpdate or delete in its own
 * transaction. Each read looks up by id, by example or through a named query bound to a
 * MessageSet, and reports errors as WrappedException.
 */
package lorlelin.daos.message;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Expression;
import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.hibernate.HibernateDAO;
import org.resilientefforts.hibernate.HibernateSessionManager;

import lorlelin.beans.message.MessageSet;
import lorlelin.beans.message.MessageGrant;

/**
 * Data Access Object for the bean {@link b}.
 */

public class MessageGrantDAO	extends HibernateDAO
{
	private static Log log = LogFactory.getLog(MessageGrantDAO.class);
	
	/** Parameter name for the method getMessageGrantBean - the messageGrantID */
	public static final String PARAMETER_MESSAGE_GRANT_ID = "MessageGrantID";
	
	
	public static MessageGrant getStaticMessageGrantBean(HttpServletRequest request)
	{
		MessageGrantDAO messageGrantDAO = new MessageGrantDAO();
		return messageGrantDAO.getMessageGrantBean(request);		
	}

	
	public static int getMessageGrantID(HttpServletRequest request)
	{
		// A missing value (null) or non-numeric text such as "12a" makes parseInt throw
		// NumberFormatException, while "12" yields 12.
		return Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_GRANT_ID));
	}

	
	public MessageGrant getMessageGrantBean(HttpServletRequest request)
	{
		MessageGrant messageGrantBean = null;
		try
		{
			// A NumberFormatException here is not a WrappedException, so it escapes the catch
			// below and reaches the caller instead of giving null.
			int messageGrantID = Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_GRANT_ID));
			System.out.println("***MessageGrantDAO.getMessageGrantBean() messageGrantID: " + messageGrantID);			
			MessageGrant critetiaMessageGrantBean = new MessageGrant();
			critetiaMessageGrantBean.setMessageGrantID(messageGrantID);
			// A WrappedException from the lookup is printed and swallowed, so the method then
			// returns null.
			messageGrantBean = (MessageGrant)getSingle(critetiaMessageGrantBean);
		}
		catch(WrappedException e)
		{ e.printStackTrace(); }
		
		return messageGrantBean;
	}
	
	
	/* (non-Javadoc)
	 * @see org.resilientefforts.hibernate.HibernateDAO#doExecuteInsert(java.lang.Object)
	 */
	public Object doExecuteInsert(Object bean) throws WrappedException	
	{
		org.hibernate.Transaction tx  = null;
		
		try
		{
			// Each write commits in a transaction of its own on the shared session, so a call that
			// returns normally has already persisted its change.
			tx = dbSession.beginTransaction();
			dbSession.save((MessageGrant)bean);
			tx.commit();
		}
		catch(Exception e)
		{ HibernateSessionManager.rollbackTransaction(e, tx); }
		// The same instance passed in is returned; if beginTransaction itself threw, tx is still
		// null when it is handed to rollbackTransaction.
		return bean;
	}

	/* (non-Javadoc)
	 * @see org.resilientefforts.hibernate.HibernateDAO#doExecuteUpdate(java.lang.Object)
	 */
	public Object doExecuteUpdate(Object bean) throws WrappedException	
	{
		org.hibernate.Transaction tx  = null;
		
		try
		{
			tx = dbSession.beginTransaction();
			// saveOrUpdate lets Hibernate choose INSERT or UPDATE from the bean's identifier
			// state, so this path can also create a row.
			dbSession.saveOrUpdate((MessageGrant)bean);
			tx.commit();
		}
		catch(Exception e)
		{ HibernateSessionManager.rollbackTransaction(e, tx); }
		return bean;
	}


	/* (non-Javadoc)
	 * @see org.resilientefforts.hibernate.HibernateDAO#doExecuteDelete(java.lang.Object)
	 */
	public Object doExecuteDelete(Object bean) throws WrappedException	
	{
		org.hibernate.Transaction tx  = null;
		
		try
		{
			tx = dbSession.beginTransaction();
			dbSession.delete((MessageGrant)bean);
			tx.commit();
		}
		catch(Exception e)
		{ HibernateSessionManager.rollbackTransaction(e, tx); }
		return bean;
	}


	public Object doGetSingle(Object bean) throws WrappedException
	{
		MessageGrant currentMessageGrant = null;
		try
		{
			MessageGrant criteriaMessageGrant = (MessageGrant)bean;
			// Restricts only on messageGrantID: uniqueResult gives null when no row matches, for
			// example id 7 with no grant 7, and throws when several rows match, which the catch
			// wraps as DAO.ErrorGettingSingle.
			currentMessageGrant = (MessageGrant)dbSession.createCriteria(MessageGrant.class)
						.add(Expression.eq("messageGrantID", new Integer(criteriaMessageGrant.getMessageGrantID()))).uniqueResult();
		
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingSingle", e); }
		return currentMessageGrant;
	}


	public Object doGetList(Object bean) throws WrappedException
	{
		ListBean listBean = null;
		List connectionMessageSetBeanList = null;
		
		try
		{
			MessageGrant criteriaMessageGrant = (MessageGrant)bean;
			// Query by example: each non-null property of the criteria bean except its identifier
			// becomes an equality test, so an id set on the criteria does not narrow this list.
			connectionMessageSetBeanList = dbSession.createCriteria(MessageGrant.class)
						.add(Example.create(criteriaMessageGrant)).list();
			listBean = new GenericListBean(connectionMessageSetBeanList);
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingList", e); }
		
		return listBean;
	}


	public Object doGetNamedQueryList(String queryName, Object bean) throws WrappedException
	{
		ListBean listBean = null;
		List messageGrantBeanList = null;
		
		try
		{
			org.hibernate.Query query = dbSession.getNamedQuery(queryName);
			MessageSet messageSetBean  = (MessageSet)bean;
			// The named query must take the MessageSet bean as positional parameter 0. A cast failure is
			// wrapped as DAO.ErrorGettingList.
			query.setParameter(0, messageSetBean);
			messageGrantBeanList = query.list();
			listBean = new GenericListBean(messageGrantBeanList);
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingList", e); }
		
		return listBean;
	}

}
