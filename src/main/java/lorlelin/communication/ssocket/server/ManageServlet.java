package lorlelin.communication.ssocket.server;

import java.io.DataInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.communication.ssocket.client.SSocket;

/**
 * Manages the SSocket tunnels of FetchServlet. The request it takes is close: op code,
 * destination host, session id.
 */
public class ManageServlet extends HttpServlet {

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		DataInputStream in = new DataInputStream(request.getInputStream());
		byte[] reply;
		if (in.readInt() == SSocket.REQUEST_CLOSE_SOCKET_CONNECTION) {
			in.readUTF();	// destination host
			reply = FetchServlet.close(in.readInt());
		} else {
			reply = FetchServlet.codes(SSocket.RESPONSE_CLOSE_SOCKET_CONNECTION_FAIL, 0, 0);
		}
		response.setContentType("application/octet-stream");
		response.setContentLength(reply.length);
		response.getOutputStream().write(reply);
	}
}
