/*
 * Manages MessageScheduledDelivery records through the HibernateDAO base class and its dbSession
 * field. A servlet request supplies the MessageScheduledDeliveryID parameter, which is set on a
 * fresh criteria bean and sent to the inherited getSingle. Insert, update and delete each run one
 * session call inside a new transaction and return the bean they were given. Single, example-based
 * and named-query reads return a MessageScheduledDelivery or a GenericListBean and wrap failures
 * in WrappedException.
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
import lorlelin.beans.message.MessageScheduledDelivery;

/**
 * Holds no instance state of its own; all session work goes through the inherited dbSession.
 */
public class MessageScheduledDeliveryDAO	extends HibernateDAO	
{
	private static Log log = LogFactory.getLog(MessageScheduledDeliveryDAO.class);
	
	/** Parameter name for the method getMessageScheduledDeliveryBean - the messageScheduledDeliveryID */
	public static final String PARAMETER_MESSAGE_SCHEDULED_DELIVERY_ID = "MessageScheduledDeliveryID";
	
	public static MessageScheduledDelivery getStaticMessageScheduledDeliveryBean(HttpServletRequest request)
	{
		MessageScheduledDeliveryDAO messageScheduledDeliveryDAO = new MessageScheduledDeliveryDAO();
		// Wraps a new DAO per call around getMessageScheduledDeliveryBean and returns its result
		// unchanged.
		return  messageScheduledDeliveryDAO.getMessageScheduledDeliveryBean(request);		
	}
	

	public static int getMessageScheduledDeliveryID(HttpServletRequest request)
	{
		// Throws NumberFormatException for a missing or non-integer value; for
		// MessageScheduledDeliveryID=42 it returns 42.
		return Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_SCHEDULED_DELIVERY_ID));
	}
	
	
	public MessageScheduledDelivery getMessageScheduledDeliveryBean(HttpServletRequest request)
	{
		MessageScheduledDelivery messageScheduledDeliveryBean = null;
		try
		{
			int messageScheduledDeliveryID = Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_SCHEDULED_DELIVERY_ID));
		
			MessageScheduledDelivery critetiaMessageScheduledDeliveryBean = new MessageScheduledDelivery();
			critetiaMessageScheduledDeliveryBean.setMessageScheduledDeliveryID(messageScheduledDeliveryID);
			// A lookup failure is printed and leaves the result null, so callers must check for
			// null; bad parameter text still throws.
			messageScheduledDeliveryBean = (MessageScheduledDelivery)getSingle(critetiaMessageScheduledDeliveryBean);
		}
		catch(WrappedException e)
		{ e.printStackTrace(); }
		
		return messageScheduledDeliveryBean;
	}
	
	
	/* (non-Javadoc)
	 * @see org.resilientefforts.hibernate.HibernateDAO#doExecuteInsert(java.lang.Object)
	 */
	public Object doExecuteInsert(Object bean) throws WrappedException	
	{
		org.hibernate.Transaction tx  = null;
		
		try
		{
			// The transaction begins before the cast, so even a wrong bean type is reported
			// through rollbackTransaction together with this transaction.
			tx = dbSession.beginTransaction();
			dbSession.save((MessageScheduledDelivery)bean);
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
			// Unlike save in doExecuteInsert, saveOrUpdate also reattaches a detached bean, such
			// as one read in an earlier request, and writes its changes.
			dbSession.saveOrUpdate((MessageScheduledDelivery)bean);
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
			// Hibernate removes the row named by the bean's identifier when the transaction
			// commits.
			dbSession.delete((MessageScheduledDelivery)bean);
			tx.commit();
		}
		catch(Exception e)
		{ HibernateSessionManager.rollbackTransaction(e, tx); }
		return bean;
	}


	public Object doGetSingle(Object bean) throws WrappedException
	{
		MessageScheduledDelivery currentMessageScheduledDelivery = null;
		try
		{
			MessageScheduledDelivery criteriaMessageScheduledDelivery = (MessageScheduledDelivery)bean;
			// Equality on messageScheduledDeliveryID only: with id 3 and no such row the result is
			// null, and duplicate rows make uniqueResult throw.
			currentMessageScheduledDelivery = (MessageScheduledDelivery)dbSession.createCriteria(MessageScheduledDelivery.class)
						.add(Expression.eq("messageScheduledDeliveryID", new Integer(criteriaMessageScheduledDelivery.getMessageScheduledDeliveryID()))).uniqueResult();
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingSingle", e); }
		return currentMessageScheduledDelivery;
	}


	public Object doGetList(Object bean) throws WrappedException
	{
		ListBean listBean = null;
		List connectionMessageScheduledDeliveryBeanList = null;
		
		try
		{
			MessageScheduledDelivery criteriaMessageScheduledDelivery = (MessageScheduledDelivery)bean;
			// Query by example over the criteria bean's non-null, non-identifier properties; the
			// matches are wrapped in a GenericListBean.
			connectionMessageScheduledDeliveryBeanList = dbSession.createCriteria(MessageScheduledDelivery.class)
						.add(Example.create(criteriaMessageScheduledDelivery)).list();
			listBean = new GenericListBean(connectionMessageScheduledDeliveryBeanList);
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingList", e); }
		
		return listBean;
	}


	public Object doGetNamedQueryList(String queryName, Object bean) throws WrappedException
	{
		ListBean esBean = null;
		List esBeanList = null;
		
		try
		{
			org.hibernate.Query query = dbSession.getNamedQuery(queryName);
			MessageSet messageSetBean  = (MessageSet)bean;
			// The MessageSet bean fills positional parameter 0. A bean of another type fails the cast and
			// is reported as DAO.ErrorGettingList.
			query.setParameter(0, messageSetBean);
			// The result rows go to GenericListBean as Hibernate returns them, with no filtering
			// or conversion in this method.
			esBeanList = query.list();
			esBean = new GenericListBean(esBeanList);
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingList", e); }
		
		return esBean;
	}
}
