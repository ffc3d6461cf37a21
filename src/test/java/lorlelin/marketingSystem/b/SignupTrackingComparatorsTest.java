package lorlelin.marketingSystem.b;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lorlelin.marketingSystem.c.RowData;

import org.junit.Test;

/** The orders the sign-up tracking results are sorted in (the comparators SearchResults keys by field ID). */
public class SignupTrackingComparatorsTest {

	private static RowData row(String username, String lastname, long signupdate, int numNodes) {
		RowData row = new RowData();
		row.setUsername(username);
		row.setLastname(lastname);
		row.setSignupdate(signupdate);
		row.setNumNodes(numNodes);
		return row;
	}

	private static String order(Comparator comparator) {
		List rows = new ArrayList();
		rows.add(row("B", "miller", 300L, 4));
		rows.add(row("A", "Baker", 100L, 5));
		rows.add(row("C", "Adams", 200L, 3));
		rows.add(row("D", "baker", 400L, 0));
		Collections.sort(rows, comparator);
		StringBuffer order = new StringBuffer();
		for (int i = 0; i < rows.size(); i++)
			order.append(((RowData) rows.get(i)).getUsername());
		return order.toString();
	}

	@Test
	public void textFieldsAscendIgnoringCaseAndTiesKeepTheirOrder() {
		assertEquals("CADB", order(new LastnameComparator()));
		assertEquals("ABCD", order(new UsernameComparator()));
	}

	@Test
	public void datesAscendAndCountsDescend() {
		assertEquals("ACBD", order(new SignupdateComparator()));
		assertEquals("ABCD", order(new NumNodesComparator()));
	}
}
