/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.injection;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import org.resilientefforts.exceptions.WrappedException;

/**
 * Beans by name from Spring application contexts on the class path, one context per file.
 */
public class SpringApplicationContext {

	private static final Map contexts = new HashMap();

	public static synchronized Object getBeanByName(String contextFile, String beanName) throws WrappedException {
		try {
			ClassPathXmlApplicationContext context = (ClassPathXmlApplicationContext) contexts.get(contextFile);
			if (context == null) {
				context = new ClassPathXmlApplicationContext(contextFile);
				contexts.put(contextFile, context);
			}
			return context.getBean(beanName);
		} catch (BeansException e) {
			throw new WrappedException("SpringApplicationContext.BeanNotFound", e);
		}
	}
}
