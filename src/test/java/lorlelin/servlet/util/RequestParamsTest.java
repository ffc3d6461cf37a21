package lorlelin.servlet.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * How the site's servlets read their request values: parameters, then attributes, then defaults.
 */
public class RequestParamsTest {

	/** A request with the given parameters (name, value, ...) and attributes set through it. */
	private static HttpServletRequest request(String... parameters) {
		final Map params = new HashMap();
		final Map attributes = new HashMap();
		for (int i = 0; i < parameters.length; i += 2)
			params.put(parameters[i], parameters[i + 1]);
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getParameter"))
							return params.get(args[0]);
						if (name.equals("getAttribute"))
							return attributes.get(args[0]);
						if (name.equals("setAttribute"))
							attributes.put(args[0], args[1]);
						if (name.equals("removeAttribute"))
							attributes.remove(args[0]);
						return null;
					}
				});
	}

	@Test
	public void missingNullOrBadParametersGiveTheDefault() {
		HttpServletRequest request = request("user", "alice", "none", "NULL", "count", "12", "bad", "1x");
		assertEquals("alice", RequestParams.getParameterString("user", "", request));
		assertEquals("dflt", RequestParams.getParameterString("absent", "dflt", request));
		assertEquals("dflt", RequestParams.getParameterString("none", "dflt", request));
		assertEquals(12, RequestParams.getParameterInt("count", -1, request));
		assertEquals(-1, RequestParams.getParameterInt("bad", -1, request));
		assertEquals(true, RequestParams.getParameterBoolean("count", true, request));
	}

	@Test
	public void aParameterWinsOverAnAttribute() {
		HttpServletRequest request = request("loginError", "3");
		RequestParams.setAttributeInt("loginError", 5, request);
		RequestParams.setAttributeInt("pageID", 7, request);
		RequestParams.setAttributeString("IS_EMPTY", "1", request);
		assertEquals(3, RequestParams.getValueInt("loginError", 0, request));
		assertEquals(7, RequestParams.getValueInt("pageID", 0, request));
		assertEquals(0, RequestParams.getValueInt("other", 0, request));
		assertEquals("1", RequestParams.getValueString("IS_EMPTY", "0", request));
		assertEquals("0", RequestParams.getValueString("absent", "0", request));
	}
}
