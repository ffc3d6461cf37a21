/*
 * Wraps Hibernate persistence for Routingagent rows, using the current session of a SessionFactory
 * looked up in JNDI under the name SessionFactory. Each operation logs at debug level. On a
 * RuntimeException it logs the error and rethrows the same exception, so callers see the original
 * failure. Because the session comes from getCurrentSession, calls work only where the configured
 * current-session context can supply one.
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
 * Home object for domain model class Routingagent.
 * @see com.priritia.communication.server.database.hibernate.Routingagent
 */
public class RoutingagentHome {

  private static final Log log = LogFactory.getLog(RoutingagentHome.class);

  /**
   * The lookup runs once per instance during field initialisation, so a failed lookup makes
   * construction throw.
   */
  private final SessionFactory sessionFactory = getSessionFactory();

  protected SessionFactory getSessionFactory() {
    try {
      // A new InitialContext is created on each call. Any failure, including a failed cast, is
      // logged and replaced by IllegalStateException without the cause attached.
      return (SessionFactory) new InitialContext().lookup("SessionFactory");
    }
    catch (Exception e) {
      log.error("Could not locate SessionFactory in JNDI", e);
      throw new IllegalStateException("Could not locate SessionFactory in JNDI");
    }
  }

  public void persist(Routingagent transientInstance) {
    log.debug("persisting Routingagent instance");
    try {
      // persist makes the transient object managed by the session; the insert itself may wait
      // until the session flushes.
      sessionFactory.getCurrentSession().persist(transientInstance);
      log.debug("persist successful");
    }
    catch (RuntimeException re) {
      log.error("persist failed", re);
      throw re;
    }
  }

  public void attachDirty(Routingagent instance) {
    log.debug("attaching dirty Routingagent instance");
    try {
      // saveOrUpdate inserts or updates, depending on whether Hibernate sees the instance as new.
      sessionFactory.getCurrentSession().saveOrUpdate(instance);
      log.debug("attach successful");
    }
    catch (RuntimeException re) {
      log.error("attach failed", re);
      throw re;
    }
  }

  public void attachClean(Routingagent instance) {
    log.debug("attaching clean Routingagent instance");
    try {
      // Locking with LockMode.NONE reattaches a detached instance as unmodified, with no version
      // check and no SQL.
      sessionFactory.getCurrentSession().lock(instance, LockMode.NONE);
      log.debug("attach successful");
    }
    catch (RuntimeException re) {
      log.error("attach failed", re);
      throw re;
    }
  }

  public void delete(Routingagent persistentInstance) {
    log.debug("deleting Routingagent instance");
    try {
    	sessionFactory.getCurrentSession().delete(persistentInstance);
      log.debug("delete successful");
    }
    catch (RuntimeException re) {
      log.error("delete failed", re);
      throw re;
    }
  }

  public Routingagent merge(Routingagent detachedInstance) {
    log.debug("merging Routingagent instance");
    try {
      // The state is copied onto a persistent instance and that instance is returned; the argument
      // stays detached, so callers must use the result.
      Routingagent result = (Routingagent) sessionFactory.getCurrentSession().merge(detachedInstance);
      log.debug("merge successful");
      return result;
    }
    catch (RuntimeException re) {
      log.error("merge failed", re);
      throw re;
    }
  }

  public Routingagent findById( String id) {
    log.debug("getting Routingagent instance with id: " + id);
    try {
      // get returns null when no row matches instead of throwing.
      Routingagent instance = (Routingagent) sessionFactory.getCurrentSession()
              .get("com.priritia.communication.server.database.hibernate.Routingagent", id);
      if (instance == null) {
        log.debug("get successful, no instance found");
      }
      else {
        log.debug("get successful, instance found");
      }
      return instance;
    }
    catch (RuntimeException re) {
      log.error("get failed", re);
      throw re;
    }
  }

  public List findByExample(Routingagent instance) {
    log.debug("finding Routingagent instance by example");
    try {
      // Query by example matches on the non-null simple properties and leaves out the identifier
      // and associations; no match gives an empty list.
      List results = sessionFactory.getCurrentSession()
              .createCriteria("com.priritia.communication.server.database.hibernate.Routingagent")
              .add(Example.create(instance))
              .list();
      log.debug("find by example successful, result size: " + results.size());
      return results;
    }
    catch (RuntimeException re) {
      log.error("find by example failed", re);
      throw re;
    }
  }
}
