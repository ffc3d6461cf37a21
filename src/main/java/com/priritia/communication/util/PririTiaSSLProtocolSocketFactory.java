package com.priritia.communication.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The socket factory that HttpClientUtility registers for "https": SSL sockets of the JVM's
 * default SSL context, honouring the connection timeout that commons-httpclient passes in.
 */
public class PririTiaSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory getSocketFactory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException {
		return getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException, UnknownHostException,
			ConnectTimeoutException {
		int timeout = (params == null) ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		SocketFactory factory = getSocketFactory();
		Socket socket = factory.createSocket();
		SocketAddress local = new InetSocketAddress(localAddress, localPort);
		SocketAddress remote = new InetSocketAddress(host, port);
		socket.bind(local);
		socket.connect(remote, timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		return getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	public boolean equals(Object obj) {
		return obj != null && obj.getClass().equals(getClass());
	}

	public int hashCode() {
		return getClass().hashCode();
	}
}
