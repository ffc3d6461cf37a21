package lorlelin.servlet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The template engine of the site's pages, filling a template the way the servlets do.
 */
public class HtmlMakerTest {

	private static HtmlTemplate template(String text) throws IOException {
		File file = File.createTempFile("template", ".html");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return new HtmlTemplate(file.getPath());
	}

	@Test
	public void fillsSlotsSwitchesAndLoopsInOrder() throws IOException {
		HtmlTemplate template = template("<!--PARAM focus=login-->"
				+ "<title><!--R--></title><!-- a comment -->"
				+ "<!--SWITCH--><!--CASE 0-->ok<!--CASE 1-->error <!--R--><!--ENDSWITCH-->"
				+ "<select><!--LOOP--><option value=\"<!--R-->\"><!--R--></option><!--ENDLOOP--></select>"
				+ "<!--LOOP-->never<!--ENDLOOP-->.");
		HtmlMaker maker = new HtmlMaker(template);
		StringBuffer page = new StringBuffer();
		maker.reset(page);
		maker.doReplace("Title");
		maker.doSwitchDecision("1");
		maker.doReplace(7);
		String[] values = { "a", "b" };
		for (int i = 0; maker.doContinueLoop(i < values.length); i++) {
			maker.doReplace(values[i]);
			maker.doReplace(values[i].toUpperCase());
		}
		maker.doContinueLoop(false);
		maker.close();
		assertEquals("<title>Title</title><!-- a comment -->error 7"
				+ "<select><option value=\"a\">A</option><option value=\"b\">B</option></select>.", page.toString());
		assertEquals("login", maker.getParameterString("focus"));
		assertNull(maker.getParameterString("Subject"));

		// reset starts the same template again
		maker.reset(page = new StringBuffer());
		maker.doReplace("Again");
		maker.doSwitchDecision("0");
		assertEquals("<title>Again</title><!-- a comment -->ok<select>", page.toString());
	}

	@Test
	public void nestedLoopsRepeatTheirSections() throws IOException {
		HtmlMaker maker = new HtmlMaker(template("<!--LOOP--><tr><!--LOOP--><td><!--R--></td><!--ENDLOOP--></tr><!--ENDLOOP-->"));
		StringBuffer table = new StringBuffer();
		maker.reset(table);
		for (int row = 0; row < 2; row++) {
			maker.doContinueLoop(true);
			for (int cell = 0; cell < 2; cell++) {
				maker.doContinueLoop(true);
				maker.doReplace(row + "" + cell);
			}
			maker.doContinueLoop(false);
		}
		maker.doContinueLoop(false);
		assertEquals("<tr><td>00</td><td>01</td></tr><tr><td>10</td><td>11</td></tr>", table.toString());
	}

	@Test(expected = IllegalStateException.class)
	public void aCallThatDoesNotMatchTheTemplateIsRefused() throws IOException {
		HtmlMaker maker = new HtmlMaker(template("<!--SWITCH--><!--CASE a-->A<!--ENDSWITCH-->"));
		maker.reset(new StringBuffer());
		maker.doReplace("x");
	}

	@Test
	public void aMissingTemplateFileGivesNoTemplate() {
		assertNull(HtmlTemplate.newHTMLMaker("/nonexistent/Calendar.html"));
	}
}
