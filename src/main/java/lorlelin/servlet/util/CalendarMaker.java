package lorlelin.servlet.util;

import java.io.FileOutputStream;
import java.util.Calendar;

import lorlelin.db.SimpleDateFunctions;

/**
 * Builds the HTML of a month calendar from a template file.
 */
public class CalendarMaker {    
    private long activeDate = -1; // Day that is shown as the active date
    private long startDate = 0; // Time from which to get the month that will be printed
    /**
     * Zone used for every rounding and field lookup, so the active date and the cells are compared
     * in the same zone.
     */
    private String timeZone = "PST";
    private HtmlTemplate htmlMaker;
    private String urlStrStart = "";
    private String urlStrFinish = "";
    private String relativeSourceFileName = "/privateTemplates/level1/eHome/Calendar.html";
    
    CalendarMaker(){
        setActiveDate( System.currentTimeMillis());
        setStartDate( System.currentTimeMillis());
        String sourceFile = lorlelin.summit.util.ServerConfig.getRootDirectory() + relativeSourceFileName;
        htmlMaker = HtmlTemplate.newHTMLMaker( sourceFile);
        // With no template, getCalendarHTML returns null instead of HTML.
        if( htmlMaker == null){
            System.out.println( "Could not find source text file '" + sourceFile + "' for CalendarMaker.java");
        }
    }

    /**
     * Get the HTML for the calendar of the month containing the start date.
     * Each day is rendered as "active", "normal" or "gray" (outside the month)
     * and receives the click URL and the day of the month.
     * 
     * @return HTML String of the calendar, or null if the template could not be loaded
     */
    public String getCalendarHTML(){
        // Both rounded values are written back to the fields, so the getters return them
        // afterwards. Rounding activeDate to the start of its day lets the exact == test below
        // match a cell.
        activeDate = SimpleDateFunctions.roundDownToNearestDay( activeDate, timeZone);
        startDate = SimpleDateFunctions.roundDownToNearestMonth( startDate, timeZone);

        if( htmlMaker == null) {
            return null;
        }
        StringBuffer result = new StringBuffer( 1000); // Initialize the string buffer with a minimum of 1000 characters                                                             
        HtmlMaker localHtmlMaker = new HtmlMaker( htmlMaker);
        localHtmlMaker.reset( result);
        int thisMonth = SimpleDateFunctions.getField( startDate, timeZone, Calendar.MONTH);
        // Start at the beginning of the week containing the first day of the month
        long currentDate = SimpleDateFunctions.roundDownToNearestWeek( startDate, timeZone);

        // At least 35 cells: five weeks of seven days, beginning with the week that holds the first
        // of the month, plus a sixth week when the month still continues into it.
        for( int weekIndex = 0; weekIndex < 5 || SimpleDateFunctions.getField( currentDate, timeZone, Calendar.MONTH) == thisMonth; weekIndex++) {
            localHtmlMaker.doContinueLoop( true);
            // Each step adds 26 hours (93,600,000 ms) and rounds down. From a midnight this passes
            // the next midnight on a 25-hour day and stays short of the one after on a 23-hour
            // day.
            for( int dayIndex = 0; dayIndex < 7; dayIndex++) {
                localHtmlMaker.doContinueLoop( true);

                int dateField = SimpleDateFunctions.getField( currentDate, timeZone, Calendar.DAY_OF_MONTH);
          int monthField =  SimpleDateFunctions.getField( currentDate, timeZone, Calendar.MONTH);
                // Days of the neighbouring months that fall in these weeks are shown as "gray".
                if( monthField == thisMonth) {
                    // Select the special color for the ACTIVE DATE
                    if( currentDate == activeDate){
                        localHtmlMaker.doSwitchDecision( "active");
                    } else {
                        localHtmlMaker.doSwitchDecision( "normal");
                    }
                } else {
                    localHtmlMaker.doSwitchDecision( "gray");
                }
                // Each cell gets the switch choice, then the click URL around the cell's start
                // time in milliseconds, then the day number. Gray cells get the same three calls
                // in the same order.
                localHtmlMaker.doReplace( urlStrStart + currentDate + urlStrFinish);
                localHtmlMaker.doReplace( dateField);
                // Advance 26 hours and round down, so daylight saving changes still land on the next day
                currentDate = SimpleDateFunctions.roundDownToNearestDay((currentDate + 26 * 3600000L) , timeZone);
            }
            // Ends the day loop of this week. The call after the week loop ends the week loop.
            localHtmlMaker.doContinueLoop( false);
        }
        localHtmlMaker.doContinueLoop( false);
        return result.toString();
    }

    /**
     * 
     * @param timeZone
     *            PST, GMT, or GMT-0800
     */
    public void setTimeZone( String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setActiveDate( long activeDate) {
        this.activeDate = activeDate;
    }
    public long getActiveDate() {
        return activeDate;
    }

    public void setStartDate( long startDate) {
        this.startDate = startDate;
    }
    public long getStartDate() {
        return startDate;
    }
    
    /**
     * The URL Start and Finish are placed before and after the date value
     * that is inserted for each day of the calendar.
     */
    public void setDateClickURLStart( String urlStrStart) {
        this.urlStrStart = urlStrStart;
    }
    
    public void setDateClickURLFinish( String urlStrFinish) {
        this.urlStrFinish = urlStrFinish;
    }
   
    /**
     * Reloads the template at once. Unlike the constructor, it prints nothing when the lookup
     * gives null.
     */
    public void setRelativeSourceFileName( String relativeSourceFileName){
        this.relativeSourceFileName = relativeSourceFileName;
        String sourceFile = lorlelin.summit.util.ServerConfig.getRootDirectory() + relativeSourceFileName;
        htmlMaker = HtmlTemplate.newHTMLMaker( sourceFile);
    }
    

    public static void main( String[] args) {
        CalendarMaker calendarMaker = new CalendarMaker();
        String result = calendarMaker.getCalendarHTML();
        calendarMaker.setDateClickURLStart( "/servlet/bleep?time=");
        calendarMaker.setDateClickURLFinish( "&other=42");

        FileOutputStream out;
        try {
            out = new FileOutputStream( "c:\\CalendarTest.html");
            String appendStr = "<html><body>";
            out.write( appendStr.getBytes());
            out.write( result.getBytes());
            appendStr = "</html></body>";
            out.write( appendStr.getBytes());
            out.close();
        }
        catch( Exception e) {
            System.out.println( "IO Exception");
        }

    }

}
