/*
 * Reads UserBean records through the Hibernate session dbSession inherited from HibernateDAO: one
 * by user item id, a list by example, or a list from a named query. Every failure, including a
 * cast error when the argument is not a UserBean, is rethrown as a WrappedException carrying a DAO
 * message key, and list results are wrapped in a GenericListBean.
 */
package lorlelin.daos;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Expression;
import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.hibernate.HibernateDAO;

import lorlelin.beans.UserBean;

/**
 * Hibernate DAO for user items.
 * 
 */
public class UserItemDAO extends HibernateDAO
{
    private static Log log = LogFactory.getLog(UserItemDAO.class);

    @Override
    protected Object doGetSingle(Object bean) throws WrappedException
    {
        UserBean criteriaUserItem = null;
        UserBean userItemBean = null;

        try
        {
            criteriaUserItem = (UserBean) bean;
            
            // uniqueResult gives null when no row matches and throws when more than one does,
            // which surfaces as DAO.ErrorGettingSingle.
            userItemBean = (UserBean) dbSession.createCriteria(UserBean.class).
                    add(Expression.eq("userItemID", criteriaUserItem.getUserItemId())).
                    uniqueResult();
        }
        catch (Exception e)
        {
            throw new WrappedException("DAO.ErrorGettingSingle", e);
        }

        return userItemBean;
    }

    @Override
    protected Object doGetList(Object bean) throws WrappedException
    {
        UserBean criteriaUserItem = null;
        List userItemBeanList = null;
        ListBean listBean = null;

        try
        {
            criteriaUserItem = (UserBean) bean;
            
            // Example matching leaves out null properties, so a criteria bean with every property
            // null returns all rows.
            userItemBeanList = dbSession.createCriteria(UserBean.class).add(Example.create(criteriaUserItem)).list();
            listBean = new GenericListBean(userItemBeanList);
        }
        catch (Exception e)
        {
           throw new WrappedException("DAO.ErrorGettingList", e);
        }

        return listBean;
    }
    
    /**
     * Runs the named query; for "UserItemFromCanId" the can id of the bean is bound as the first parameter.
     */
    protected Object doGetNamedQueryList(String queryName, Object bean) throws WrappedException
    {
        UserBean criteriaUserItem = null;
        List userItemBeanList = null;
        ListBean listBean = null;

        try
        {
            criteriaUserItem = (UserBean) bean;
            
            Query query = dbSession.getNamedQuery(queryName);
            
            // Only this query name gets a bound parameter; any other named query runs with none,
            // so it must declare no parameters. A null can id fails here and is rethrown as
            // DAO.ErrorGettingList.
            if(queryName.equals("UserItemFromCanId"))
            {
                query.setInteger(0, criteriaUserItem.getCanId().intValue());
            }

            userItemBeanList = query.list();
            
            listBean = new GenericListBean(userItemBeanList);
        }
        catch (Exception e)
        {
           throw new WrappedException("DAO.ErrorGettingList", e);
        }

        return listBean;
    }
}
