/*
 * Wraps basic Hibernate operations on Centralserver objects: persist, reattach, delete, merge, and
 * lookup by id or by example. Every operation runs in the current session of a SessionFactory that
 * is looked up once from JNDI when the home is built, so a session must already be bound to the
 * calling context. Each failure is logged, and the same RuntimeException is rethrown.
 */
package com.priritia.communication.server.database.hibernate;

import java.util.List;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.LockMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Example;

/**
 * Home object for domain model class Centralserver.
 * 
 * @see Centralserver
 */
public class CentralserverHome {

	private static final Log log = LogFactory.getLog(CentralserverHome.class);

	/**
	 * This is resolved during construction, so building a home outside a JNDI environment fails at
	 * once with IllegalStateException.
	 */
	private final SessionFactory sessionFactory = getSessionFactory();

	protected SessionFactory getSessionFactory() {
		try {
			return (SessionFactory) new InitialContext().lookup("SessionFactory");
		} catch (Exception e) {
			log.error("Could not locate SessionFactory in JNDI", e);
			// The cause is logged here but is not chained into the thrown exception.
			throw new IllegalStateException("Could not locate SessionFactory in JNDI");
		}
	}

	public void persist(Centralserver transientInstance) {
		log.debug("persisting Centralserver instance");
		try {
			sessionFactory.getCurrentSession().persist(transientInstance);
			log.debug("persist successful");
		} catch (RuntimeException re) {
			log.error("persist failed", re);
			throw re;
		}
	}

	public void attachDirty(Centralserver instance) {
		log.debug("attaching dirty Centralserver instance");
		try {
			// saveOrUpdate inserts a transient instance or schedules an update for a detached one,
			// whether or not it changed.
			sessionFactory.getCurrentSession().saveOrUpdate(instance);
			log.debug("attach successful");
		} catch (RuntimeException re) {
			log.error("attach failed", re);
			throw re;
		}
	}

	public void attachClean(Centralserver instance) {
		log.debug("attaching clean Centralserver instance");
		try {
			// LockMode.NONE reassociates an unmodified detached instance without a version check
			// or database access, so changes made while it was detached are not written.
			sessionFactory.getCurrentSession().lock(instance, LockMode.NONE);
			log.debug("attach successful");
		} catch (RuntimeException re) {
			log.error("attach failed", re);
			throw re;
		}
	}

	public void delete(Centralserver persistentInstance) {
		log.debug("deleting Centralserver instance");
		try {
			sessionFactory.getCurrentSession().delete(persistentInstance);
			log.debug("delete successful");
		} catch (RuntimeException re) {
			log.error("delete failed", re);
			throw re;
		}
	}

	public Centralserver merge(Centralserver detachedInstance) {
		log.debug("merging Centralserver instance");
		try {
			// merge copies the detached state onto a persistent instance and returns that
			// instance, while the argument itself stays detached.
			Centralserver result = (Centralserver) sessionFactory.getCurrentSession().merge(detachedInstance);
			log.debug("merge successful");
			return result;
		} catch (RuntimeException re) {
			log.error("merge failed", re);
			throw re;
		}
	}

	public Centralserver findById(java.lang.String id) {
		log.debug("getting Centralserver instance with id: " + id);
		try {
			// get returns null rather than throwing when no row has this id.
			Centralserver instance = (Centralserver) sessionFactory.getCurrentSession().get(
					"com.priritia.communication.server.database.hibernate.Centralserver", id);
			if (instance == null) {
				log.debug("get successful, no instance found");
			} else {
				log.debug("get successful, instance found");
			}
			return instance;
		} catch (RuntimeException re) {
			log.error("get failed", re);
			throw re;
		}
	}

	public List findByExample(Centralserver instance) {
		log.debug("finding Centralserver instance by example");
		try {
			// Example.create skips null properties but keeps primitive ones, so a fresh
			// Centralserver used as a probe also requires maxLoad 10000, and currentLoad, active
			// and pipeType all 0.
			List results = sessionFactory.getCurrentSession().createCriteria(
					"com.priritia.communication.server.database.hibernate.Centralserver").add(Example.create(instance))
					.list();
			log.debug("find by example successful, result size: " + results.size());
			return results;
		} catch (RuntimeException re) {
			log.error("find by example failed", re);
			throw re;
		}
	}

}
