package lorlelin.communication.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves servlets on a loopback port the way the web application maps them
 * (/servlet/[class name]): method, query parameters, body, content type, status and reply body.
 */
public class LoopbackServletHost {
	private HttpServer server;

	public LoopbackServletHost() throws IOException {
		this(0);
	}

	public LoopbackServletHost(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Base URL, ending with '/'. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void add(final HttpServlet servlet) {
		server.createContext("/servlet/" + servlet.getClass().getName(), new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(servlet, exchange);
			}
		});
	}

	public void stop() {
		server.stop(0);
	}

	private static void serve(HttpServlet servlet, final HttpExchange exchange) throws IOException {
		final InputStream body = exchange.getRequestBody();
		final Map parameters = new HashMap();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			String[] pairs = query.split("&");
			for (int i = 0; i < pairs.length; i++) {
				String[] pair = pairs[i].split("=", 2);
				parameters.put(java.net.URLDecoder.decode(pair[0], "UTF-8"),
						pair.length > 1 ? java.net.URLDecoder.decode(pair[1], "UTF-8") : "");
			}
		}
		final ByteArrayOutputStream reply = new ByteArrayOutputStream();
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				reply.write(b);
			}
		};
		final int[] status = { 200 };
		HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getMethod"))
					return exchange.getRequestMethod();
				if (name.equals("getInputStream"))
					return new ServletInputStream() {
						public int read() throws IOException {
							return body.read();
						}

						public int read(byte[] b, int off, int len) throws IOException {
							return body.read(b, off, len);
						}
					};
				if (name.equals("getParameter"))
					return parameters.get(args[0]);
				if (name.equals("getRemoteAddr"))
					return exchange.getRemoteAddress().getAddress().getHostAddress();
				if (name.equals("getHeader"))
					return exchange.getRequestHeaders().getFirst((String) args[0]);
				return null;
			}
		});
		HttpServletResponse response = (HttpServletResponse) proxy(HttpServletResponse.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getOutputStream"))
					return out;
				if (name.equals("getWriter"))
					return new PrintWriter(out, true);
				if (name.equals("setStatus") || name.equals("sendError"))
					status[0] = ((Integer) args[0]).intValue();
				if (name.equals("setContentType"))
					exchange.getResponseHeaders().set("Content-Type", (String) args[0]);
				return null;
			}
		});
		try {
			servlet.service(request, response);
		} catch (Exception e) {
			status[0] = 500;
		}
		byte[] data = reply.toByteArray();
		exchange.sendResponseHeaders(status[0], data.length == 0 ? -1 : data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}

	/** Methods the handler leaves unanswered return null, 0 or false. */
	private static Object proxy(Class type, final InvocationHandler handler) {
		return Proxy.newProxyInstance(LoopbackServletHost.class.getClassLoader(), new Class[] { type },
			new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					Object result = handler.invoke(proxy, method, args);
					Class returned = method.getReturnType();
					if (result != null || !returned.isPrimitive() || returned == void.class)
						return result;
					if (returned == boolean.class)
						return Boolean.FALSE;
					return returned == long.class ? (Object) new Long(-1) : (Object) new Integer(-1);
				}
			});
	}
}
