/*
 * Stores and reads failure contact records through Hibernate by overriding HibernateDAO's
 * protected hooks, all of which work on the inherited dbSession. Insert, update and delete each
 * run inside a transaction of their own and return the bean that was passed in. A single lookup
 * goes by contactId, a list lookup matches an example bean, and a named-query lookup runs a stored
 * query by name with no parameters. main fills two contact beans and then logs each contact
 * returned by the query named AllFailureContactsOrderByFirstName.
 */
package lorlelin.daos;

import java.util.Iterator;
import java.util.List;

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

import lorlelin.beans.FailureContactBean;

public class FailureContactDAO extends HibernateDAO {

	/**
	 * Shared by every instance and by the static main method, which reports results and errors
	 * through it.
	 */
	private static Log log = LogFactory.getLog(FailureContactDAO.class);

	
	
	/**
	 * Insert a new Failure Contact
	 */	
	protected Object doExecuteInsert(Object bean) throws WrappedException {
		// Kept outside the try so the catch can hand it to rollbackTransaction; it is null there
		// when beginTransaction itself failed.
		Transaction tx = null;
		
		try {
			tx = dbSession.beginTransaction();
			// A bean that is not a FailureContactBean fails at this cast inside the try, so it
			// takes the rollback path like any database error.
			dbSession.save( (FailureContactBean)bean );
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		
		return bean;		
	}

	/**
	 * Update an existing Failure Contact
	 */	
	protected Object doExecuteUpdate(Object bean) throws WrappedException {
		Transaction tx = null;
		
		try {
			tx = dbSession.beginTransaction();
			// saveOrUpdate decides between insert and update from the identifier, so this override
			// also accepts a contact that was never saved.
			dbSession.saveOrUpdate( (FailureContactBean)bean );
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		
		return bean;		
	}	
	
	/**
	 * Delete a Failure Contact
	 */	
	protected Object doExecuteDelete(Object bean) throws WrappedException {
		Transaction tx = null;
		
		try {
			tx = dbSession.beginTransaction();
			dbSession.delete( (FailureContactBean)bean );
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		
		return bean;		
	}	
	
	
	/**
	 * Get single Failure Contact
	 */
	protected Object doGetSingle(Object bean) throws WrappedException {
		FailureContactBean failureContact = null;
	
		try {
			FailureContactBean criteriaFailNotification = (FailureContactBean)bean;
			
			// Only contactId is compared, so the other fields on the bean do not affect the
			// lookup; no match gives null, and more than one match throws and is rethrown as
			// DAO.ErrorGettingSingle.
			failureContact = (FailureContactBean)dbSession
				.createCriteria(FailureContactBean.class)
				.add( Expression.eq("contactId",criteriaFailNotification.getContactId()) )
				.uniqueResult();
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingSingle", e);
		}
		
		return failureContact;
	}

	/**
	 * Get list of Failure Contacts that match the criteria
	 */
	protected Object doGetList(Object bean) throws WrappedException {
		ListBean listBean = null;
		
		try {
			FailureContactBean criteriaFailNotification = (FailureContactBean)bean;
			
			// Example.create compares each non-null, non-identifier property for equality, so a
			// bean with only email set returns every contact with that email.
			List failureContactBeanList = 
				dbSession.createCriteria(FailureContactBean.class)
					.add( Example.create(criteriaFailNotification) )
					.list();
			
			listBean = new GenericListBean(failureContactBeanList);
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingList", e);
		}
		
		return listBean;
	}
	
	
	/**
	 * Get entire list of Failure Contacts from the named query
	 */
	protected Object doGetNamedQueryList(String queryName, Object bean) throws WrappedException {
		ListBean listBean = null;
		
		try {
			FailureContactBean criteriaFailNotification = (FailureContactBean)bean;
			
			// Nothing is bound to the query, so only named queries without parameters work here;
			// every row they return is wrapped unchanged.
			Query query = dbSession
				.getNamedQuery(queryName);
			
			List failureContactBeanList = query.list();
			
			listBean = new GenericListBean(failureContactBeanList);
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingList", e);
		}
		
		return listBean;		
	}
	
	
	public static void main(String[] args) {
		try {
			DAO dao = new FailureContactDAO();
			
			/*
			 * Build a Failure Contact
			 */
			FailureContactBean failureContact = new FailureContactBean();
			failureContact.setFirstName("Jane");
			failureContact.setLastName("Doe");
			failureContact.setEmail("jdoe@mail.example");
			failureContact.setEnabled(true);
			
			/*
			 * Build another Failure Contact
			 */
			FailureContactBean failureContact2 = new FailureContactBean();
			failureContact2.setFirstName("John");
			failureContact2.setLastName("Smith");
			failureContact2.setEmail("jsmith@mail.example");
			failureContact2.setEnabled(true);
			
			/*
			 * Get all failure contacts
			 */
			FailureContactBean criteria = new FailureContactBean();
			
			// The query's name is looked up in the Hibernate mappings, and the empty criteria bean
			// only has to pass the FailureContactBean cast.
			ListBean resultsBean = (ListBean)dao.getNamedQueryList("AllFailureContactsOrderByFirstName",criteria);
			
			Iterator i = resultsBean.iterator();
			while(i.hasNext()) {
				FailureContactBean tmpFailureContact = (FailureContactBean)i.next();
			
				log.info("Contact Id = " + tmpFailureContact.getContactId());
				log.info("First Name = " + tmpFailureContact.getFirstName());
				log.info("Last Name = " + tmpFailureContact.getLastName());
				log.info("Email = " + tmpFailureContact.getEmail());
				log.info("Enabled = " + tmpFailureContact.isEnabled());
			}
		} catch (WrappedException e) {
			// Only WrappedException is caught; any other exception propagates out of main.
			log.error(e);
		}
	}
	
}
