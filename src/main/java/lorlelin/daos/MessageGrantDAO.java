/*
 * Persists and loads MessageGrant records through the Hibernate session held by the HibernateDAO
 * base class. Each of the three write methods wraps one session call (save, saveOrUpdate or
 * delete) in its own transaction. On any exception it hands the exception and the transaction to
 * HibernateSessionManager.rollbackTransaction. The read methods build a Criteria or run a named
 * query and turn any failure into a WrappedException. Class objects are looked up by name on first
 * use and cached in static fields.
 */
package lorlelin.daos;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Expression;
import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.hibernate.HibernateDAO;
import org.resilientefforts.hibernate.HibernateSessionManager;

import lorlelin.beans.UserDeliveryBean;
import lorlelin.beans.message.MessageGrant;
import lorlelin.beans.message.MessageSet;

public class MessageGrantDAO extends HibernateDAO {
// --------------------------- STATIC FIELDS ---------------------------
    private static Log log =
        LogFactory.getLog((MessageGrantDAO.messageGrantDAOClass == null
            ? (MessageGrantDAO.messageGrantDAOClass = classForName("lorlelin.daos.message.MessageGrantDAO"))
            : MessageGrantDAO.messageGrantDAOClass));

// --------------------- CONCRETE METHODS ---------------------
    public Object doExecuteInsert(Object bean)
        throws WrappedException {
        Transaction tx = null;

        try {
            // The transaction is opened inside the try, so if beginTransaction itself fails, tx is
            // still null when it is passed to rollbackTransaction.
            tx = dbSession.beginTransaction();
            dbSession.save((MessageGrant)bean);
            tx.commit();
         } catch (Exception e) {
             HibernateSessionManager.rollbackTransaction(e, tx);
         }

        return bean;
    }

    public Object doExecuteUpdate(Object bean)
        throws WrappedException {
        Transaction tx = null;

        try {
            tx = dbSession.beginTransaction();
            // saveOrUpdate lets Hibernate choose between insert and update from the bean's
            // identifier state, so a bean that was never saved is inserted here.
            dbSession.saveOrUpdate((MessageGrant)bean);
            tx.commit();
         } catch (Exception e) {
             HibernateSessionManager.rollbackTransaction(e, tx);
         }

        return bean;
    }

    public Object doExecuteDelete(Object bean)
        throws WrappedException {
        Transaction tx = null;

        try {
            tx = dbSession.beginTransaction();
            dbSession.delete((MessageGrant)bean);
            tx.commit();
        } catch (Exception e) {
            HibernateSessionManager.rollbackTransaction(e, tx);
        }

        return bean;
    }

    public Object doGetSingle(Object bean)
        throws WrappedException {
        MessageGrant messageGrant = null;

        try {
            MessageGrant criteriaMessageGrant = (MessageGrant)bean;

            // Matches on messageGrantID alone. uniqueResult returns null when no row matches and
            // throws when more than one does, and the catch below turns that into a
            // WrappedException.
            messageGrant = (MessageGrant)dbSession.createCriteria(
                messageGrantBeanClass == null 
                ? (messageGrantBeanClass = classForName("lorlelin.beans.message.MessageGrant"))
                : messageGrantBeanClass)
            .add(Expression.eq("messageGrantID", new Integer(criteriaMessageGrant.getMessageGrantID())))
            .uniqueResult();

            return messageGrant;

        } catch (Exception e) {
            throw new WrappedException(
                "DAO.ErrorGettingSingle", e);
        }

    }

    public Object doGetList(Object bean)
        throws WrappedException {
        ListBean listBean = null;

        try {
            MessageGrant criteriaUserDelivery = (MessageGrant)bean;

            // Query by example: Hibernate's Example compares the bean's non-null properties and
            // ignores its identifier, so messageGrantID plays no part in this lookup.
            List connectionMessageSetBeanList = dbSession.createCriteria(
                messageGrantBeanClass == null 
	                ? (messageGrantBeanClass = classForName("lorlelin.beans.message.MessageGrant"))
                : messageGrantBeanClass)
            .add(Example.create(criteriaUserDelivery))
            .list();
			
			
            listBean = new GenericListBean(connectionMessageSetBeanList);

            return listBean;

        } catch (Exception e) {
            throw new WrappedException("DAO.ErrorGettingList", e);
        }

    }

    public Object doGetNamedQueryList(String queryName, Object bean)
        throws WrappedException {
        ListBean listBean = null;

        try {
            // The named query is run without binding any parameters, so queryName must name a
            // query from the Hibernate mapping that takes none.
            Query query = dbSession.getNamedQuery(queryName);
			List messageSetBeanList = query.list();

            listBean = new GenericListBean(messageSetBeanList);

            return listBean;

        } catch (Exception e) {
            throw new WrappedException("DAO.ErrorGettingList", e);
        }

    }

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * cause attached, so it can be called from static initializers and inline expressions that
	 * cannot throw checked exceptions.
	 */
	static Class classForName(String x0) {
		try {
			return Class.forName(x0);
		}
		catch (ClassNotFoundException x1) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x1);
		}
	}

   /**
    * Lazily filled caches of Class objects; each is set the first time its null check in a lookup
    * expression runs.
    */
   static Class messageGrantDAOClass;
   static Class messageSetBeanClass;
   static Class messageGrantBeanClass;


}
