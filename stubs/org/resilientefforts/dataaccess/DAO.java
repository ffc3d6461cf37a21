/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.dataaccess;

import org.resilientefforts.exceptions.WrappedException;

/**
 * Data access object: the bean passed in is both the data and the search criteria.
 */
public interface DAO {

	Object executeInsert(Object bean) throws WrappedException;

	Object executeUpdate(Object bean) throws WrappedException;

	Object executeDelete(Object bean) throws WrappedException;

	Object getSingle(Object bean) throws WrappedException;

	Object getList(Object bean) throws WrappedException;

	Object getNamedQueryList(String queryName, Object bean) throws WrappedException;
}
