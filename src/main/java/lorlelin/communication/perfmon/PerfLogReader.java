package lorlelin.communication.perfmon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import lorlelin.webTop.server.allianceManagement.BatchProcessor;

/**
 * This class parses a performance log file in .csv format and provides access 
 * to the columns and rows.
 * 
 */
public class PerfLogReader {
	
	/* this is the date format used in the perfmon logs */
	public static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss.SSS";
	
	/* the column index for the date */
	private static final int DATE_COLUMN_INDEX = 0;
	
	/* one minute in milliseconds */
	private static final int MINUTE_MS = 60000;
	
	/* the list of columns */
	private Vector columns = null;
	
	/* the list of rows */
	private Vector rows = null;
	
	/**
	 * Both lists exist before the file is opened, so a constructed reader never returns null from
	 * getColumns or getRows.
	 */
	public PerfLogReader(File filename) throws IOException {
		
		/* instantiate list of columns */
		columns = new Vector();
		
		/* instantiate list of rows */
		rows = new Vector();
		
		/* initialize objects */
		InputStream in = null;
		String[] labels = null;
		String[][] values = null;
		
		try {
		
			/* open the CSV file */
			in = new FileInputStream(filename);
			
			/* parse the file line by line: the first line holds the labels, the others the rows */
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			Vector lines = new Vector();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.addAll(BatchProcessor.parseCSVData(line));
			}
			labels = (String[]) ((List) lines.remove(0)).toArray(new String[0]);
			values = new String[lines.size()][];
			for (int i=0; i < values.length; i++) {
				values[i] = (String[]) ((List) lines.get(i)).toArray(new String[0]);
			}
		
		}
		/* catch just incase the file doesn't exist */
		catch (IOException ie) {
			if (in != null) {
				in.close();
			}
			throw ie;
		}
		finally {
			if (in != null) {
				in.close();
			}
		}
		
		/* put the columns in a vector */
		Vector cols = new Vector();
		for (int i=0; i < labels.length; i++) {
			cols.add(labels[i]);
		}
		setColumns(cols);
		
		/* put the data rows in a vector */
		for (int i=0; i < values.length; i++) {
			Vector row = new Vector();
			for (int j=0; j < values[i].length; j++) {
				// Cells are trimmed so padded values still match the strict date format and parse
				// as numbers later.
				row.add(values[i][j].trim());
			}
			addRow(row);
		}
		
	}
	
	/**
	 * @return the columns
	 */
	public List getColumns() {
		// The internal vector itself is returned; changes made through it alter this reader.
		return columns;
	}

	/**
	 * @param cols the columns to set
	 */
	private void setColumns(Vector cols) {
		columns = cols;
	}

	/**
	 * @return the rows
	 */
	public List getRows() {
		return rows;
	}

	/**
	 * @param row the row to add
	 */
	private void addRow(Vector row) {
		// Guard only; the constructor has already created the list.
		if (rows == null) {
			rows = new Vector();
		}
		rows.add(row);
	}	
	
	/**
	 * Returns the first row, in file order, whose date lies within one minute either side of
	 * reqDate, else the last row. An empty log throws ArrayIndexOutOfBoundsException.
	 */
	protected Vector getRowByDate(Date reqDate) throws NullPointerException, ArrayIndexOutOfBoundsException {
		
		/* initialize variables */
		SimpleDateFormat sdf = new SimpleDateFormat(PerfLogReader.DATE_FORMAT);
		// Strict parsing rejects dates such as 13/40 rather than rolling them into a later month.
		sdf.setLenient(false);
		
		/* grab the rows */
		List rows = getRows();
		
		/* iterate through the rows */
		for (int i=0; i < rows.size(); i++) {
			
			/* get current row */
			Vector row = (Vector) rows.get(i);
			
			/* grab the date */
			String val = (String) row.elementAt(PerfLogReader.DATE_COLUMN_INDEX);
			// An unparseable date yields null, so getTime below throws NullPointerException.
			// Example: request 10:00:30.000 and row 10:01:20.000 differ by 50000 ms, within the
			// 60000 ms window.
			Date logDate = sdf.parse(val, new ParsePosition(0));
			
			/* compare the dates */
			if ( Math.abs(reqDate.getTime() - logDate.getTime()) <= PerfLogReader.MINUTE_MS ) {
				return row;
			}
			
		}
		
		/* 
		 * this should be the most recent status record
		 * if all else fails, return this record 
		 */
		return (Vector) rows.get(rows.size()-1);		
		
	}
	
}
