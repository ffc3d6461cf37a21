/*
 * Persists and queries MessageMember records in the same way as the other message DAOs. A numeric
 * MessageMemberID request parameter is parsed into a criteria bean for the inherited getSingle,
 * and the overridden do-methods act on the inherited dbSession. Writes commit one operation per
 * transaction and pass failures to HibernateSessionManager.rollbackTransaction. Reads build
 * Hibernate criteria or run a named query whose parameter 0 is a MessageSet, and wrap any
 * exception in WrappedException with a DAO error key.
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
import lorlelin.beans.message.MessageMember;

/**
 * Data Access Object for the bean {@link c}.
 */

public class MessageMemberDAO	extends HibernateDAO		
{
	private static Log log = LogFactory.getLog(MessageMemberDAO.class);
	
	/** Parameter name for the method getMessageMemberBean - the messageMemberID */
	public static final String PARAMETER_MESSAGE_MEMBER_ID = "MessageMemberID";

	
	/**
	 * Static shortcut that creates a throwaway DAO per call; its result and exceptions are those
	 * of getMessageMemberBean.
	 */
	public static MessageMember getStaticMessageMemberBean(HttpServletRequest request)
	{
		MessageMemberDAO messageMemberDAO = new MessageMemberDAO();
		return messageMemberDAO.getMessageMemberBean(request);		
	}

	
	public static int getMessageMemberID(HttpServletRequest request)
	{
		// Same parsing as getMessageMemberBean but with no lookup, so callers get just the id or a
		// NumberFormatException.
		return Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_MEMBER_ID));
	}
	
	
	public MessageMember getMessageMemberBean(HttpServletRequest request)
	{
		MessageMember messageMemberBean = null;
		try
		{
			int messageMemberID = Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_MEMBER_ID));
		
			MessageMember critetiaMessageMemberBean = new MessageMember();
			critetiaMessageMemberBean.setMessageMemberID(messageMemberID);
			// Returns null when getSingle throws a WrappedException, after printing its stack
			// trace; parse errors above are not caught.
			messageMemberBean = (MessageMember)getSingle(critetiaMessageMemberBean);
		}
		catch(WrappedException e)
		{ e.printStackTrace(); }
		
		return messageMemberBean;
	}
	
	
	/* (non-Javadoc)
	 * @see org.resilientefforts.hibernate.HibernateDAO#doExecuteInsert(java.lang.Object)
	 */
	public Object doExecuteInsert(Object bean) throws WrappedException	
	{
		org.hibernate.Transaction tx  = null;
		
		try
		{
			tx = dbSession.beginTransaction();
			// save schedules an INSERT that is flushed at commit; a ClassCastException or a
			// database error ends in rollbackTransaction instead.
			dbSession.save((MessageMember)bean);
			tx.commit();
		}
		catch(Exception e)
		{ HibernateSessionManager.rollbackTransaction(e, tx); }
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
			// An update call on a transient bean inserts it, since saveOrUpdate decides by the
			// identifier's unsaved-value.
			dbSession.saveOrUpdate((MessageMember)bean);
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
			// After a successful commit, the returned bean no longer has a matching row.
			dbSession.delete((MessageMember)bean);
			tx.commit();
		}
		catch(Exception e)
		{ HibernateSessionManager.rollbackTransaction(e, tx); }
		return bean;
	}


	public Object doGetSingle(Object bean) throws WrappedException
	{
		MessageMember currentMessageMember = null;
		try
		{
			MessageMember criteriaMessageSet = (MessageMember)bean;
			// Only getMessageMemberID() is read from the criteria bean; more than one matching row
			// makes uniqueResult throw, which is reported as DAO.ErrorGettingSingle.
			currentMessageMember = (MessageMember)dbSession.createCriteria(MessageMember.class)
						.add(Expression.eq("messageMemberID", new Integer(criteriaMessageSet.getMessageMemberID()))).uniqueResult();
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingSingle", e); }
		return currentMessageMember;
	}


	public Object doGetList(Object bean) throws WrappedException
	{
		ListBean listBean = null;
		List connectionMessageMemberBeanList = null;
		
		try
		{
			MessageMember criteriaMessageSet = (MessageMember)bean;
			// Matching rows come back in the order the database returns them, because no ordering
			// is added to the criteria.
			connectionMessageMemberBeanList = dbSession.createCriteria(MessageMember.class)
						.add(Example.create(criteriaMessageSet)).list();
			// list() yields an empty list, not null, when no row matches, so the ListBean returned
			// on success is never null.
			listBean = new GenericListBean(connectionMessageMemberBeanList);
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingList", e); }
		
		return listBean;
	}


	public Object doGetNamedQueryList(String queryName, Object bean) throws WrappedException
	{
		ListBean connectionMsrBean = null;
		List connectionMsrBeanList = null;
		
		try
		{
			// The query name must be mapped in the Hibernate configuration; an unknown name throws
			// and is reported as DAO.ErrorGettingList.
			org.hibernate.Query query = dbSession.getNamedQuery(queryName);
			MessageSet connMessageMsrBean  = (MessageSet)bean;
			// The MessageSet bean is bound to the first positional parameter, index 0, of the named
			// query.
			query.setParameter(0, connMessageMsrBean);
			connectionMsrBeanList = query.list();
			connectionMsrBean = new GenericListBean(connectionMsrBeanList);
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingList", e); }
		
		return connectionMsrBean;
	}
}
