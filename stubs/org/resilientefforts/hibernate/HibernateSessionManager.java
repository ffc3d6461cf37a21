/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.hibernate;

import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.resilientefforts.exceptions.WrappedException;

/**
 * Holds the default Hibernate 3 session factory, built once from hibernate.cfg.xml on the
 * class path, and rolls back failed transactions.
 */
public class HibernateSessionManager {

	private static SessionFactory defaultSessionFactory;

	public static synchronized SessionFactory getDefaultSessionFactory() {
		if (defaultSessionFactory == null)
			defaultSessionFactory = new Configuration().configure().buildSessionFactory();
		return defaultSessionFactory;
	}

	/**
	 * Rolls back tx (when there is one) and reports e to the caller as a WrappedException.
	 */
	public static void rollbackTransaction(Exception e, Transaction tx) throws WrappedException {
		try {
			if (tx != null && tx.isActive())
				tx.rollback();
		} catch (RuntimeException rollbackFailure) {
			throw new WrappedException("HibernateSessionManager.ErrorRollingBackTransaction", rollbackFailure);
		}
		throw new WrappedException("HibernateSessionManager.TransactionRolledBack", e);
	}
}
