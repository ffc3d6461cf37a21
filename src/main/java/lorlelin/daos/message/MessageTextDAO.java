/*
 * Stores and fetches MessageText records, which carry at least an id and a subject, through the
 * inherited Hibernate session dbSession. Request helpers parse MessageTextID from a servlet
 * request and look the text up by id through the inherited getSingle. Each do-method runs one
 * transactional write or one read. Unlike the other message DAOs here, its named query binds a
 * MessageMember rather than a MessageSet. A main method lists stored texts to the log and to a
 * UTF-8 file.
 */
package lorlelin.daos.message;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Expression;
import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.hibernate.HibernateDAO;
import org.resilientefforts.hibernate.HibernateSessionManager;

import lorlelin.beans.message.MessageMember;
import lorlelin.beans.message.MessageText;

public class MessageTextDAO	extends HibernateDAO		
{
	/**
	 * Static logger; main writes each text's id and subject at info level and any failure at error
	 * level.
	 */
	private static Log log = LogFactory.getLog(MessageTextDAO.class);
	
	/** Parameter name for the method getMessageTextBean - the messageTextID */
	public static final String PARAMETER_MESSAGE_TEXT_ID = "MessageTextID";
	
	
	public static MessageText getStaticMessageTextBean(HttpServletRequest request)
	{
		MessageTextDAO messageTextDAO = new MessageTextDAO();
		return messageTextDAO.getMessageTextBean(request);		
	}
	
	
	public static int getMessageTextID(HttpServletRequest request)
	{
		return Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_TEXT_ID));
	}
	
	
	public MessageText getMessageTextBean(HttpServletRequest request)
	{
		MessageText messageTextBean = null;
		try
		{
			// A missing or non-numeric MessageTextID throws NumberFormatException out of this
			// method, because only WrappedException is caught below.
			int messageTextID = Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_TEXT_ID));
		
			MessageText critetiaMessageTextBean = new MessageText();
			critetiaMessageTextBean.setMessageTextID(messageTextID);
			messageTextBean = (MessageText)getSingle(critetiaMessageTextBean);
		}
		catch(WrappedException e)
		{ e.printStackTrace(); }
		
		return messageTextBean;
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
			// Prints the bean's toString to standard output before saving, so each insert leaves a
			// console trace.
			System.out.println(bean);			
			dbSession.save((MessageText)bean);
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
			System.out.println(bean);			
			// saveOrUpdate lets one call serve both new texts and edited ones loaded earlier.
			dbSession.saveOrUpdate((MessageText)bean);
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
			dbSession.delete((MessageText)bean);
			tx.commit();
			
		}
		catch(Exception e)
		{ HibernateSessionManager.rollbackTransaction(e, tx); }
		return bean;
	}


	public Object doGetSingle(Object bean) throws WrappedException
	{
		MessageText currentMessageText = null;
		try
		{
			MessageText criteriaMessageSet = (MessageText)bean;
			// Looks up by messageTextID alone; no match yields null, which the println after the
			// try prints as "null", and several matches are wrapped as DAO.ErrorGettingSingle.
			currentMessageText = (MessageText)dbSession.createCriteria(MessageText.class)
						.add(Expression.eq("messageTextID", new Integer(criteriaMessageSet.getMessageTextID()))).uniqueResult();
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingSingle", e); }
		System.out.println(currentMessageText);
		return currentMessageText;
	}


	public Object doGetList(Object bean) throws WrappedException
	{
		ListBean listBean = null;
		List messageTextBeanList = null;
		
		try
		{
			MessageText criteriaMessageSet = (MessageText)bean;
			// Non-null, non-identifier fields of the criteria bean act as equality filters on the
			// MessageText rows.
			messageTextBeanList = dbSession.createCriteria(MessageText.class)
						.add(Example.create(criteriaMessageSet)).list();
			listBean = new GenericListBean(messageTextBeanList);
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
			// Parameter 0 of the named query takes a MessageMember, so queries used here must be
			// written against a member; passing a MessageSet fails the cast and becomes
			// DAO.ErrorGettingList.
			MessageMember connMessageMsrBean  = (  MessageMember)bean;
			query.setParameter(0, connMessageMsrBean);
			esBeanList = query.list();
			
			esBean = new GenericListBean(esBeanList);
		}
		catch(Exception e)
		{ throw new WrappedException("DAO.ErrorGettingList", e); }
		
		return esBean;
	}
	
	public static void main(String[] args)
	{
		try
		{
			// Typed as DAO, so getList is called through that type; a freshly constructed
			// MessageText serves as the example criteria.
			DAO tmpDAO = new MessageTextDAO();
			MessageText criteriaMessageBean = new MessageText();
			ListBean resultsBean = (ListBean)tmpDAO.getList(criteriaMessageBean);
			
			FileOutputStream fos = new FileOutputStream("D:\\utf-8.txt");
			// An explicit UTF-8 writer keeps non-ASCII subjects intact whatever the platform's
			// default charset is.
			OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName("UTF-8"));

			// For each result two lines are written, for example "Id = 5" then "Subject = Hello",
			// each ending in a newline.
			for(Iterator it = resultsBean.iterator(); it.hasNext();)
			{
				MessageText tmpBean = (MessageText)it.next();
				log.info("Id = " + tmpBean.getMessageTextID());
				log.info("Subject = " + tmpBean.getSubject());
				
				osw.write("Id = " + tmpBean.getMessageTextID() + "\n");
				osw.write("Subject = " + tmpBean.getSubject() + "\n");
			}
			// Any exception from the query or the file writes is caught below and logged at error
			// level.
			osw.flush();
			osw.close();
		}
		catch(Exception e)
		{ log.error(e); }
	}
}
