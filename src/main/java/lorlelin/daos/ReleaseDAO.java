/*
 * Stores and reads release records through Hibernate by overriding HibernateDAO's protected hooks,
 * each of which uses the inherited dbSession. Insert, update and delete each commit one change in
 * their own transaction and return the bean they received. A single release is found by its
 * releaseType and version together. The list hook matches an example bean, and the named-query
 * hook binds the bean's release type to two positional parameters. main looks up one release by
 * type and version, then logs the releases returned by the LatestOfReleaseType query for that
 * type.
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
import org.resilientefforts.datastructures.numeric.DateTime;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.hibernate.HibernateDAO;
import org.resilientefforts.hibernate.HibernateSessionManager;

import lorlelin.beans.ReleaseBean;

public class ReleaseDAO extends HibernateDAO {
	
	/**
	 * Shared by every instance and by main for logging lookup results and errors.
	 */
	private static Log log = LogFactory.getLog(ReleaseDAO.class);

	
	
	/**
	 * Insert a new Release 
	 */	
	protected Object doExecuteInsert(Object bean) throws WrappedException {
		// Kept outside the try so the catch can pass it to rollbackTransaction, where it is null
		// if beginTransaction threw.
		Transaction tx = null;
		
		try {
			tx = dbSession.beginTransaction();
			// The cast runs inside the try, so a bean of another class triggers the same rollback
			// path as a failed save.
			dbSession.save( (ReleaseBean)bean );
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		
		return bean;		
	}

	/**
	 * Update an existing Release
	 */	
	protected Object doExecuteUpdate(Object bean) throws WrappedException {
		Transaction tx = null;
		
		try {
			tx = dbSession.beginTransaction();
			// saveOrUpdate inserts or updates depending on the identifier, so a release with no
			// stored row is also written here.
			dbSession.saveOrUpdate( (ReleaseBean)bean );
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		
		return bean;		
	}	
	
	/**
	 * Delete a Release
	 */	
	protected Object doExecuteDelete(Object bean) throws WrappedException {
		Transaction tx = null;
		
		try {
			tx = dbSession.beginTransaction();
			dbSession.delete( (ReleaseBean)bean );
			tx.commit();
		} catch (Exception e) {
			HibernateSessionManager.rollbackTransaction(e, tx);
		}
		
		return bean;		
	}	
	
	
	/**
	 * Get single Release
	 */
	protected Object doGetSingle(Object bean) throws WrappedException {
		ReleaseBean release = null;
	
		try {
			ReleaseBean criteriaRelease = (ReleaseBean)bean;
			
			// The two conditions are joined with AND, so a row must match both releaseType and
			// version; other bean fields are ignored, no match gives null, and several matches
			// throw, which is rethrown as DAO.ErrorGettingSingle.
			release = (ReleaseBean)dbSession
				.createCriteria(ReleaseBean.class)
				.add( Expression.eq("releaseType",criteriaRelease.getReleaseType()) )
				.add( Expression.eq("version",criteriaRelease.getVersion()) )
				.uniqueResult();
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingSingle", e);
		}
		
		return release;
	}

	/**
	 * Get list of Releases
	 */
	protected Object doGetList(Object bean) throws WrappedException {
		ListBean listBean = null;
		
		try {
			ReleaseBean criteriaRelease = (ReleaseBean)bean;
			
			// Example.create compares each non-null, non-identifier property, so a bean with only
			// releaseType set lists every release of that type.
			List connectionReleaseBeanList = 
				dbSession
					.createCriteria(ReleaseBean.class)
					.add( Example.create(criteriaRelease) )
					.list();
			
			listBean = new GenericListBean(connectionReleaseBeanList);
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingList", e);
		}
		
		return listBean;
	}
	
	
	
	/**
	 * Get entire list of Releases from the named query
	 */
	protected Object doGetNamedQueryList(String queryName, Object bean) throws WrappedException {
		ListBean listBean = null;
		
		try {
			ReleaseBean criteriaRelease = (ReleaseBean)bean;
			
			// The named query must accept positional parameters 0 and 1, and both receive the same
			// release type; a query lacking either position fails in setParameter, which is
			// rethrown as DAO.ErrorGettingList.
			Query query = dbSession
				.getNamedQuery(queryName)
				.setParameter(0, criteriaRelease.getReleaseType())
				.setParameter(1, criteriaRelease.getReleaseType());
			
			List releaseBeanList = query.list();
			
			listBean = new GenericListBean(releaseBeanList);
		} catch (Exception e) {
			throw new WrappedException("DAO.ErrorGettingList", e);
		}
		
		return listBean;		
	}
	
	
	
	
	public static void main(String[] args) {
		try {
			DAO dao = new ReleaseDAO();
			
			/*
			 * Look up release by type and version
			 */
			ReleaseBean release = new ReleaseBean();
			release.setReleaseType("PririTiaClient");
			release.setVersion("1.6.7");
			release.setFilePath("/Releases/PririTiaClient/install_PririTia_ver1_6_7.exe");
			// enteredOn is parsed from text using the given pattern, but getSingle does not use it
			// because only type and version reach the query.
			release.setEnteredOn(DateTime.getDateInFormat("2005-05-25 11:10:00","yyyy-MM-dd HH:mm:ss"));
				
			// The whole bean is passed, yet the lookup depends only on its releaseType and
			// version.
			ReleaseBean result = (ReleaseBean)dao.getSingle(release);
			
			log.info("Release Id = " + result.getReleaseId());
			log.info("Release Type = " + result.getReleaseType());
			log.info("Version = " + result.getVersion());
			log.info("File Path = " + result.getFilePath());
			log.info("Entered On = " + result.getEnteredOn());
				
			
			/*
			 * Get latest version of the given release type 
			 */
			ReleaseBean criteria = new ReleaseBean();
			// The named-query hook reads only the release type from the bean, so no other property
			// needs to be set.
			criteria.setReleaseType("PririTiaClient");
			
			ListBean resultsBean = (ListBean)dao.getNamedQueryList("LatestOfReleaseType",criteria);
			
			Iterator i = resultsBean.iterator();
			while(i.hasNext()) {
				ReleaseBean tmpRelease = (ReleaseBean)i.next();
				
				log.info("Release Id = " + tmpRelease.getReleaseId());
				log.info("Release Type = " + tmpRelease.getReleaseType());
				log.info("Version = " + tmpRelease.getVersion());
				log.info("File Path = " + tmpRelease.getFilePath());
				log.info("Entered On = " + tmpRelease.getEnteredOn());
			}
		} catch (WrappedException e) {
			// Only WrappedException is caught; any other exception propagates out of main.
			log.error(e);
		}
	}	
	
}
