/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.hibernate;

import org.hibernate.Session;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.exceptions.WrappedException;

/**
 * DAO over a Hibernate session. Each public operation opens a session of the default factory
 * into dbSession, runs the subclass's hook and closes the session. Hooks a subclass does not
 * override return null.
 */
public abstract class HibernateDAO implements DAO {

	protected Session dbSession;

	protected Object doExecuteInsert(Object bean) throws WrappedException {
		return null;
	}

	protected Object doExecuteUpdate(Object bean) throws WrappedException {
		return null;
	}

	protected Object doExecuteDelete(Object bean) throws WrappedException {
		return null;
	}

	protected Object doGetSingle(Object bean) throws WrappedException {
		return null;
	}

	protected Object doGetList(Object bean) throws WrappedException {
		return null;
	}

	protected Object doGetNamedQueryList(String queryName, Object bean) throws WrappedException {
		return null;
	}

	public Object executeInsert(Object bean) throws WrappedException {
		return run(0, null, bean);
	}

	public Object executeUpdate(Object bean) throws WrappedException {
		return run(1, null, bean);
	}

	public Object executeDelete(Object bean) throws WrappedException {
		return run(2, null, bean);
	}

	public Object getSingle(Object bean) throws WrappedException {
		return run(3, null, bean);
	}

	public Object getList(Object bean) throws WrappedException {
		return run(4, null, bean);
	}

	public Object getNamedQueryList(String queryName, Object bean) throws WrappedException {
		return run(5, queryName, bean);
	}

	private synchronized Object run(int operation, String queryName, Object bean) throws WrappedException {
		try {
			dbSession = HibernateSessionManager.getDefaultSessionFactory().openSession();
		} catch (RuntimeException e) {
			throw new WrappedException("DAOBase.ProblemCreatingDBSession", e);
		}
		try {
			switch (operation) {
			case 0: return doExecuteInsert(bean);
			case 1: return doExecuteUpdate(bean);
			case 2: return doExecuteDelete(bean);
			case 3: return doGetSingle(bean);
			case 4: return doGetList(bean);
			default: return doGetNamedQueryList(queryName, bean);
			}
		} finally {
			try {
				dbSession.close();
			} catch (RuntimeException e) {
				// the hook's result or exception stands
			}
			dbSession = null;
		}
	}
}
