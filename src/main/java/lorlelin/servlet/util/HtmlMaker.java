package lorlelin.servlet.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Fills an HtmlTemplate in order: reset writes the text up to the first mark, then each
 * doReplace, doSwitchDecision and doContinueLoop answers the mark it has reached and writes on up
 * to the next one (see HtmlTemplate for the marks). One maker serves one request at a time; the
 * template may be shared.
 */
public class HtmlMaker {

	/** A node list being written, with the position in it; loop frames repeat. */
	private static class Frame {
		List nodes;
		int index;
		boolean loop;

		Frame(List nodes, boolean loop) {
			this.nodes = nodes;
			this.loop = loop;
		}
	}

	private final HtmlTemplate template;
	private StringBuffer buffer;
	private PrintWriter writer;
	private final List frames = new ArrayList();

	public HtmlMaker(HtmlTemplate template) {
		this.template = template;
	}

	/** Starts the template again, writing into buffer. */
	public void reset(StringBuffer buffer) {
		this.buffer = buffer;
		this.writer = null;
		start();
	}

	/** Starts the template again, writing to the response. */
	public void reset(HttpServletResponse response) {
		this.buffer = null;
		try {
			this.writer = response.getWriter();
		} catch (IOException e) {
			throw new IllegalStateException("cannot write the response: " + e);
		}
		start();
	}

	/** A PARAM value of the template, or null. */
	public String getParameterString(String name) {
		return template.getParameter(name);
	}

	/** Writes value into the slot reached. */
	public void doReplace(String value) {
		HtmlTemplate.Node node = current();
		if (node == null || node.kind != HtmlTemplate.SLOT)
			throw misplaced("doReplace");
		write(value);
		top().index++;
		advance();
	}

	public void doReplace(StringBuffer value) {
		doReplace(value.toString());
	}

	public void doReplace(int value) {
		doReplace(String.valueOf(value));
	}

	public void doReplace(long value) {
		doReplace(String.valueOf(value));
	}

	/** Writes the CASE section of value of the SWITCH reached (nothing when it has none). */
	public void doSwitchDecision(String value) {
		HtmlTemplate.Node node = current();
		if (node == null || node.kind != HtmlTemplate.SWITCH)
			throw misplaced("doSwitchDecision");
		top().index++;
		List chosen = (List) node.cases.get(value);
		if (chosen != null)
			frames.add(new Frame(chosen, false));
		advance();
	}

	/**
	 * At a LOOP, true writes its section once more and false goes past it; returns again.
	 */
	public boolean doContinueLoop(boolean again) {
		Frame top = top();
		HtmlTemplate.Node node = current();
		if (node != null && node.kind == HtmlTemplate.LOOP) {
			top.index++;
			if (again)
				frames.add(new Frame(node.body, true));
		} else if (top.loop && (node == null || !again)) {
			if (again)
				top.index = 0;
			else
				frames.remove(frames.size() - 1);
		} else {
			throw misplaced("doContinueLoop");
		}
		advance();
		return again;
	}

	/** Ends this filling: flushes a response. */
	public void close() {
		if (writer != null)
			writer.flush();
	}

	private void start() {
		frames.clear();
		frames.add(new Frame(template.getNodes(), false));
		advance();
	}

	/** Writes text and leaves finished case sections until a mark waits for the caller. */
	private void advance() {
		while (true) {
			Frame top = top();
			if (top.index >= top.nodes.size()) {
				if (top.loop || frames.size() == 1)
					return;
				frames.remove(frames.size() - 1);
				continue;
			}
			HtmlTemplate.Node node = (HtmlTemplate.Node) top.nodes.get(top.index);
			if (node.kind != HtmlTemplate.TEXT)
				return;
			write(node.text);
			top.index++;
		}
	}

	private Frame top() {
		if (frames.isEmpty())
			throw new IllegalStateException("reset was not called on the maker of " + template.getPath());
		return (Frame) frames.get(frames.size() - 1);
	}

	/** The mark the maker waits at, or null at the end of a loop section or the template. */
	private HtmlTemplate.Node current() {
		Frame top = top();
		return top.index < top.nodes.size() ? (HtmlTemplate.Node) top.nodes.get(top.index) : null;
	}

	private IllegalStateException misplaced(String call) {
		return new IllegalStateException(call + " does not match the next mark of " + template.getPath());
	}

	private void write(String text) {
		if (buffer != null)
			buffer.append(text);
		else if (writer != null)
			writer.write(text == null ? "null" : text);
	}
}
