package lorlelin.servlet.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page template read once from a file, filled by an HtmlMaker. Besides plain text, the file
 * holds these marks, written as HTML comments:
 * <ul>
 * <li>{@code <!--R-->} a slot that HtmlMaker.doReplace fills, in file order;</li>
 * <li>{@code <!--SWITCH-->}, then {@code <!--CASE value-->} sections, then {@code <!--ENDSWITCH-->}:
 * HtmlMaker.doSwitchDecision(value) writes the section of that value only;</li>
 * <li>{@code <!--LOOP-->} ... {@code <!--ENDLOOP-->}: a section written once for each
 * HtmlMaker.doContinueLoop(true);</li>
 * <li>{@code <!--PARAM name=value-->} a value that HtmlMaker.getParameterString(name) returns; it
 * is not written.</li>
 * </ul>
 * Marks nest. The file is read as UTF-8.
 */
public class HtmlTemplate {

	static final int TEXT = 0, SLOT = 1, SWITCH = 2, LOOP = 3;

	/** One piece of the template: text, a slot, a switch (cases) or a loop (body). */
	static class Node {
		int kind;
		String text;
		Map cases;
		List body;

		Node(int kind) {
			this.kind = kind;
		}
	}

	private static boolean alwaysReload;

	private final String path;
	private List nodes;
	private final Map parameters = new HashMap();

	public HtmlTemplate(String path) {
		this.path = path;
		nodes = read();
	}

	/** When on, each HtmlMaker.reset reads the template's file again (for editing pages). */
	public static void setAlwaysReload(boolean reload) {
		alwaysReload = reload;
	}

	public static boolean getAlwaysReload() {
		return alwaysReload;
	}

	/** A hidden form field: {@code <input type="hidden" name="name" value="value">}. */
	public static StringBuffer constructHiddenTag(String name, String value) {
		StringBuffer tag = new StringBuffer("<input type=\"hidden\" name=\"").append(name).append("\" value=\"");
		for (int i = 0; value != null && i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"')
				tag.append("&quot;");
			else if (c == '&')
				tag.append("&amp;");
			else if (c == '<')
				tag.append("&lt;");
			else
				tag.append(c);
		}
		return tag.append("\">");
	}

	private List read() {
		String content;
		try {
			InputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					bytes.write(buffer, 0, n);
				content = new String(bytes.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read template " + path + ": " + e);
		}
		parameters.clear();
		return parse(content, new int[] { 0 }, null);
	}

	/** The template of the file at path, or null when it cannot be read. */
	public static HtmlTemplate newHTMLMaker(String path) {
		try {
			return new HtmlTemplate(path);
		} catch (IllegalStateException e) {
			return null;
		}
	}

	String getPath() {
		return path;
	}

	synchronized List getNodes() {
		if (alwaysReload)
			nodes = read();
		return nodes;
	}

	synchronized String getParameter(String name) {
		return (String) parameters.get(name);
	}

	/** Parses from position[0] up to the given closing mark (null: the end of the text). */
	private List parse(String content, int[] position, String closing) {
		List result = new ArrayList();
		List current = result;
		Node switchNode = null;
		while (true) {
			int start = content.indexOf("<!--", position[0]);
			int end = start < 0 ? -1 : content.indexOf("-->", start);
			if (start < 0 || end < 0) {
				addText(current, content.substring(position[0]));
				position[0] = content.length();
				if (closing != null)
					throw new IllegalStateException("template " + path + " lacks " + closing);
				return result;
			}
			String mark = content.substring(start + 4, end).trim();
			String word = mark.indexOf(' ') < 0 ? mark : mark.substring(0, mark.indexOf(' '));
			boolean isMark = word.equals("R") || word.equals("SWITCH") || word.equals("CASE") || word.equals("ENDSWITCH")
					|| word.equals("LOOP") || word.equals("ENDLOOP") || word.equals("PARAM");
			if (!isMark) {
				addText(current, content.substring(position[0], end + 3));
				position[0] = end + 3;
				continue;
			}
			addText(current, content.substring(position[0], start));
			position[0] = end + 3;
			if (word.equals("R")) {
				current.add(new Node(SLOT));
			} else if (word.equals("PARAM")) {
				String assignment = mark.substring(5).trim();
				int equals = assignment.indexOf('=');
				if (equals > 0)
					parameters.put(assignment.substring(0, equals).trim(), assignment.substring(equals + 1).trim());
			} else if (word.equals("LOOP")) {
				Node loop = new Node(LOOP);
				loop.body = parse(content, position, "ENDLOOP");
				current.add(loop);
			} else if (word.equals("SWITCH")) {
				Node node = new Node(SWITCH);
				node.cases = new HashMap();
				node.body = parse(content, position, "ENDSWITCH");
				// the switch's own parse returns its cases through the node list of each CASE
				for (int i = 0; i < node.body.size(); i++) {
					Node c = (Node) node.body.get(i);
					if (c.kind == SWITCH && c.cases == null)
						node.cases.put(c.text, c.body);
				}
				node.body = null;
				current.add(node);
			} else if (word.equals("CASE")) {
				if (!"ENDSWITCH".equals(closing))
					throw new IllegalStateException("template " + path + ": CASE outside SWITCH");
				switchNode = new Node(SWITCH);
				switchNode.text = mark.substring(4).trim();
				switchNode.body = new ArrayList();
				result.add(switchNode);
				current = switchNode.body;
			} else if (word.equals(closing)) {
				return result;
			} else {
				throw new IllegalStateException("template " + path + ": unexpected " + word);
			}
		}
	}

	private static void addText(List nodes, String text) {
		if (text.length() == 0)
			return;
		Node node = new Node(TEXT);
		node.text = text;
		nodes.add(node);
	}
}
