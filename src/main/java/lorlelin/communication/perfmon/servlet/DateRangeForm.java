/*
 * Builds the HTML form for choosing a start and end hour, as a single string for a servlet to
 * embed. The start and end are parsed from the given strings with GraphGenerator's date format. If
 * either string is missing or unparsable, the range falls back to hour 0 through the last hour of
 * today. The form posts to the given action, with year, month, day and hour selects for each end.
 * Hidden fields carry the server name, server id, can id and connection id through to the next
 * request.
 */
package lorlelin.communication.perfmon.servlet;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateRangeForm {

    public static String genDateRangeForm(String action,String startDateStr,
                                          String endDateStr,int csId,String csName,int canId,int connId) {

        StringBuffer buffer = new StringBuffer();

        GregorianCalendar today    = new GregorianCalendar();
        GregorianCalendar startDay = new GregorianCalendar();
        GregorianCalendar endDay   = new GregorianCalendar();
        // Strict parsing rejects values such as month 13 or day 31 in a 30-day month instead of
        // rolling them into the next month.
        SimpleDateFormat  sdf      = new SimpleDateFormat( GraphGenerator.DATE_RANGE_FORMAT );
        sdf.setLenient(false);

        try {
            if ((startDateStr != null) && (endDateStr != null)) {
                // With a ParsePosition, parse returns null instead of throwing on bad input, and
                // setTime then fails on the null. The catch below picks that up as the fallback.
                startDay.setTime(sdf.parse(startDateStr, new ParsePosition(0)));
                endDay.setTime(sdf.parse(endDateStr, new ParsePosition(0)));
            } else {
                // Both calendars start as now, so this makes a range from hour 0 to hour 23 of
                // today. The minutes are left at their current values.
                startDay.set(Calendar.HOUR_OF_DAY,today.getMinimum(Calendar.HOUR_OF_DAY));
                endDay.set(Calendar.HOUR_OF_DAY,today.getMaximum(Calendar.HOUR_OF_DAY));
            }
        } catch (Exception ex) {
            // If only the end string failed, startDay keeps its parsed day but is also reset to
            // hour 0 here.
            startDay.set(Calendar.HOUR_OF_DAY,today.getMinimum(Calendar.HOUR_OF_DAY));
            endDay.set(Calendar.HOUR_OF_DAY,today.getMaximum(Calendar.HOUR_OF_DAY));
        }

        buffer.append(  "<form name=\"systemviewform\" method=\"post\" action=\""+action+"\">" );
        buffer.append(  "Start Date:" );
        buffer.append(  "<select name=\"startyear\">");
        // Years run from 2004 up to the current year. A parsed year outside that span leaves no
        // option selected, so the browser shows the first one.
        for(int i=2004; i <= today.get(Calendar.YEAR); ++i){
           // The options carry a name attribute but no value, so a browser submits the option
           // text, which is the number itself.
           buffer.append("<option name=\"" + i + "\"");
           if( i == startDay.get(Calendar.YEAR) )
              buffer.append(" selected");
           buffer.append(">"+ i);
        }
        buffer.append("</select>");

        buffer.append("-");
        buffer.append("<select name=\"startmonth\">");
        // Calendar.MONTH counts from 0, so the options are shifted by one to show 1 to 12. The
        // selected test adds the same 1, so month index 2 selects option 3.
        for(int i=startDay.getMinimum(Calendar.MONTH) + 1;
                           i <= startDay.getMaximum(Calendar.MONTH) + 1; ++i) {
           buffer.append("<option name=\"" + i + "\"");
           if( i == startDay.get(Calendar.MONTH) + 1)
              buffer.append(" selected");
           buffer.append(">" + i);
        }
        buffer.append("</select>");

        buffer.append("-");
        buffer.append("<select name=\"startday\">");
        // Days always run from 1 to 31 whatever the month. An impossible pick such as 30 in
        // February reaches the strict parser next time and triggers the fallback.
        for(int i=startDay.getMinimum(Calendar.DATE);
                           i <= startDay.getMaximum(Calendar.DATE); ++i) {
           buffer.append("<option name=\"" + i + "\"");
           if( i == startDay.get(Calendar.DATE) )
              buffer.append(" selected");
           buffer.append(">" + i);
        }
        buffer.append("</select>");

        buffer.append(".");
        buffer.append("<select name=\"starthour\">");
        // Hours run from 0 to 23, matching HOUR_OF_DAY.
        for(int i=startDay.getMinimum(Calendar.HOUR_OF_DAY);
                           i <= startDay.getMaximum(Calendar.HOUR_OF_DAY); ++i) {
           buffer.append("<option name=\"" + i + "\"");
           if( i == startDay.get(Calendar.HOUR_OF_DAY) )
              buffer.append(" selected");
           buffer.append(">" + i);
        }
        buffer.append("</select>");

        buffer.append(  "End Date:" );
        buffer.append(  "<select name=\"endyear\">");
        // The end selects mirror the start selects but read endDay, so both ends can be changed
        // independently.
        for(int i=2004; i <= today.get(Calendar.YEAR); ++i ) {
           buffer.append("<option name=\"" + i + "\"");
           if( i == endDay.get(Calendar.YEAR))
              buffer.append(" selected");
           buffer.append(">" + i);
        }
        buffer.append("</select>");

        buffer.append("-");
        buffer.append("<select name=\"endmonth\">");
        for(int i=endDay.getMinimum(Calendar.MONTH) + 1;
                           i<=endDay.getMaximum(Calendar.MONTH) + 1; ++i) {
           buffer.append("<option name=\"" + i + "\"");
           if( i == endDay.get(Calendar.MONTH) + 1)
              buffer.append(" selected");
           buffer.append(">" + i);
        }
        buffer.append("</select>");

        buffer.append("-");
        buffer.append("<select name=\"endday\">");
        for(int i=endDay.getMinimum(Calendar.DATE);
                           i<=endDay.getMaximum(Calendar.DATE); ++i ){
           buffer.append("<option name=\"" + i + "\"");
           if( i == endDay.get(Calendar.DATE) )
              buffer.append(" selected");
           buffer.append(">" + i);
        }
        buffer.append("</select>");

        buffer.append(".");
        buffer.append("<select name=\"endhour\">");
        for(int i=endDay.getMinimum(Calendar.HOUR_OF_DAY);
                           i <= endDay.getMaximum(Calendar.HOUR_OF_DAY); ++i) {
           buffer.append("<option name=\"" + i + "\"");
           if( i == endDay.get(Calendar.HOUR_OF_DAY) )
              buffer.append(" selected");
           buffer.append(">" + i);
        }
        buffer.append("</select>");

        buffer.append("<br><p>");

        // Fill out the hidden fields for navigation
        buffer.append( "<input type=\"hidden\" name=\"csName\" value=\""+SystemView.escapeHtml(csName) + "\">" );
        // The ids are written as plain ints. A caller with no server, can or connection passes -1
        // for each.
        buffer.append( "<input type=\"hidden\" name=\"csId\"   value=\""+csId+"\">" );
        buffer.append( "<input type=\"hidden\" name=\"canId\"  value=\""+canId+"\">" );
        buffer.append( "<input type=\"hidden\" name=\"connId\" value=\""+connId+"\">" );

        // Input Buttons
        buffer.append( "<input type=\"submit\" value=\"Go\">" );
        buffer.append( "<input type=\"reset\" value=\"Reset\">" );
        buffer.append("</form><br><p>");

        // Only the form and its trailing break are returned; the caller places it inside its own
        // page.
        return buffer.toString();
    }
}
