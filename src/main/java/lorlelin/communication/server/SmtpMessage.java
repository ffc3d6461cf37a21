package lorlelin.communication.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A plain SMTP client that sends one message: connect, from(), to() for each recipient, write
 * the message (contents() or getOutputStream()), sendMessage(), close().
 * Headers written by the caller come first in the data; contents(subject, body) writes the
 * Subject header and the body.
 */
public class SmtpMessage {
	public static final int DEFAULT_PORT = 25;

	private Socket socket;
	private BufferedReader reader;
	private OutputStream out;
	private String encoding = "ISO-8859-1";
	private StringWriter data = new StringWriter();
	private PrintWriter dataWriter = new PrintWriter(data);

	public SmtpMessage(String server, String heloName) throws IOException {
		this(server, DEFAULT_PORT, heloName);
	}

	public SmtpMessage(String server, int port, String heloName) throws IOException {
		this(server, port, false, null, heloName);
	}

	/**
	 * @param useEncoding when true, the message data is written in the given Java encoding.
	 */
	public SmtpMessage(String server, int port, boolean useEncoding, String encoding) throws IOException {
		this(server, port, useEncoding, encoding, null);
	}

	private SmtpMessage(String server, int port, boolean useEncoding, String encoding, String heloName) throws IOException {
		if (useEncoding && encoding != null)
			this.encoding = encoding;
		socket = new Socket(server, port);
		try {
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			out = socket.getOutputStream();
			expect(220);
			if (heloName == null)
				heloName = InetAddress.getLocalHost().getHostName();
			command("HELO " + heloName, 250);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	public void from(String address) throws IOException {
		command("MAIL FROM:<" + address + ">", 250);
	}

	public void to(String address) throws IOException {
		command("RCPT TO:<" + address + ">", 250);
	}

	/** Writes the message data; the caller writes headers first, then an empty line and the body. */
	public PrintWriter getOutputStream() {
		return dataWriter;
	}

	public void contents(String subject, String message) {
		dataWriter.println("Subject: " + subject);
		dataWriter.println();
		dataWriter.print(message);
	}

	public void contents(String message) {
		dataWriter.print(message);
	}

	/** Sends the written data as the message. */
	public void sendMessage() throws IOException {
		dataWriter.flush();
		command("DATA", 354);
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, encoding));
		BufferedReader lines = new BufferedReader(new java.io.StringReader(data.toString()));
		String line;
		while ((line = lines.readLine()) != null) {
			if (line.startsWith("."))
				line = "." + line;
			writer.print(line + "\r\n");
		}
		writer.print(".\r\n");
		writer.flush();
		expect(250);
		data.getBuffer().setLength(0);
	}

	public void close() throws IOException {
		try {
			command("QUIT", 221);
		} finally {
			socket.close();
		}
	}

	private void command(String command, int expected) throws IOException {
		out.write((command + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
		expect(expected);
	}

	/** Reads a reply (all its lines) and fails unless its code is the expected one. */
	private void expect(int expected) throws IOException {
		String line;
		do {
			line = reader.readLine();
			if (line == null)
				throw new IOException("SMTP server closed the connection");
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith(String.valueOf(expected)))
			throw new IOException("SMTP error: " + line);
	}
}
