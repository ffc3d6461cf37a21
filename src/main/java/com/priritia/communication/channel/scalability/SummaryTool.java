/*
 * Reads scalability log files line by line, turns each "key=value;" line into a map and adds its
 * success or failure count and elapsed time to a per-action Summary, while widening a shared
 * start/end time window. The constructor creates one Summary for each entry of
 * ScalabilityLogger.ACTIONS and loads per-action repeat counts from the "program" resource;
 * currentRepeat is read from tmp_repeat.txt during field initialization, before the constructor
 * body runs. getSummaryInfo then renders each action's success count, average time and acceptable
 * range, built from ScalabilityMain constants. main summarizes every given file, prints the report
 * and writes it, plus an optional formula file, into a new timestamped directory under the log
 * path.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.communication.scalability.ScalabilityLogger;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;

public class SummaryTool {
  private static transient Logger log = LoggerFactory.getLogger(SummaryTool.class);

  /**
   * Report text uses CRLF line endings throughout, including the formula lines that main appends.
   */
  private static final String NEW_LINE = "\r\n";
  private static final String SPLIT_LINE = "==============\r\n\r\n";

  private static final String FORMULA_SPLIT_LINE =
      "\r\n\r\n========================Acceptable arrage formula========================\r\n\r\n";

  /**
   * Closed interval [min, max] that a count is checked against; when no action branch sets it,
   * both ends stay 0.
   */
  class AcceptableRange {
    private long min;
    private long max;

    public AcceptableRange() {

    }

    
    public String toString() {
      return new StringBuffer().append("[").append(min).append(",").append(max).append("]")
          .toString();
    }


    /**
     * Both ends are inclusive and the int widens to long for the comparison, so with [90,110] the
     * value 90 passes and 111 fails.
     */
    public boolean isAcceptable(int realValue) {
      boolean isAcceptable = false;
      if(realValue >= this.min && realValue <= this.max) {
        isAcceptable = true;
      }
      return isAcceptable;
    }

    public long getMin() {
      return min;
    }


    public void setMin(long min) {
      this.min = min;
    }


    public long getMax() {
      return max;
    }


    public void setMax(long max) {
      this.max = max;
    }

  }

  /**
   * Accumulates counts and elapsed time for one action name; the counters are atomic, but the
   * start/end window it updates lives in unsynchronized fields of the outer tool.
   */
  protected class Summary {
    private final String action;

    private AtomicInteger successCount = new AtomicInteger(0);

    private AtomicLong successExpend = new AtomicLong(0);

    private AtomicInteger failedCount = new AtomicInteger(0);

    private AtomicLong failedExpend = new AtomicLong(0);

    public Summary(String action) {
      this.action = action;
    }

    /**
     * Only a result of exactly "SUCCESS" counts as success, so a missing or different result goes
     * to the failure side. A missing or unparsable count or Time silently stays 0, and an
     * unparsable datetime is logged and left null, so the time window is not touched.
     */
    public void update(Map map) {
      final boolean success = "SUCCESS".equals(map.get("result"));

      int count = 0;
      try {
        String value = (String) map.get("count");
        if(StringUtils.isNotEmpty(value)) {
          count = Integer.parseInt(value);
        }
      }
      catch (NumberFormatException ex) {

      }

      long expend = 0;
      try {
        String value = (String) map.get("Time");
        if(StringUtils.isNotEmpty(value)) {
          expend = Long.parseLong(value);
        }
      }
      catch (NumberFormatException ex) {

      }

      Date datetime = null;
      try {
        String value = (String) map.get("datetime");
        if(StringUtils.isNotEmpty(value)) {
          // Uses the outer tool's single SimpleDateFormat, so every log line must share its
          // millisecond pattern.
          datetime = sdf.parse(value);
        }
      }
      catch (ParseException e) {
        log.error(e);
      }

      update(success, datetime, expend, count);
    }


    /**
     * The first non-null datetime sets both ends; later ones only push startTime earlier or
     * endTime later, e.g. 10:05 then 10:01 gives start 10:01 and end 10:05.
     */
    public void update(boolean success, Date datetime, long expend, int count) {
      if(datetime != null) {
        if(SummaryTool.this.startTime == null || SummaryTool.this.startTime.after(datetime)) {
          SummaryTool.this.startTime = datetime;
        }

        if(SummaryTool.this.endTime == null || SummaryTool.this.endTime.before(datetime)) {
          SummaryTool.this.endTime = datetime;
        }
      }

      // The line's count is added rather than 1, so a line with count=5 adds five and a line
      // without a count adds nothing.
      if(success) {
        successCount.addAndGet(count);
        successExpend.addAndGet(expend);
      } else {
        failedCount.addAndGet(count);
        failedExpend.addAndGet(expend);
      }

    }

    private int getTotalCount() {
      return successCount.intValue() + failedCount.intValue();
    }

    /**
     * Only the success side is reported; the average is successExpend divided by successCount,
     * e.g. 10 ms over 4 successes gives "2.50".
     */
    public synchronized String toString() {
      StringBuffer buffer = new StringBuffer();

      buffer.append("action = ").append(action).append(NEW_LINE);

      buffer.append("successCount = ").append(successCount.intValue());
      String average = average(successCount.intValue(), successExpend.longValue());
      // A nonzero success count whose average rounds to 0.00 is shown as N/A; zero successes keep
      // the "0.0" returned by average.
      if(successCount.intValue() > 0 && average.equals("0.00")){
        average = "N/A";
      }
      buffer.append("; successAverage = ").append(average).append(" ms/c").append(NEW_LINE);
      AcceptableRange successRange = getSuccessRange();
      buffer.append("accceptable range = ").append(successRange.toString()).append("; ");
      // The verdict compares the success count, not the total, with the range from
      // getSuccessRange.
      buffer.append("result in range = ").append(successRange.isAcceptable(successCount.intValue()))
          .append(NEW_LINE);

      return buffer.toString();
    }

    /**
     * Expected success counts come from the action counts in actionMap (0 when absent) and
     * ScalabilityMain sizes and deviations, rounded and then multiplied by currentRepeat. For
     * example, if users plus nodes were 100, PIPE_NUM 2, the deviation 0.1 and currentRepeat 3,
     * RAMPUP would give min round(180)*3 = 540 and max round(220)*3 = 660.
     */
    private AcceptableRange getSuccessRange() {
      AcceptableRange acceptableRange = new AcceptableRange();

      int authorizationActionTimes = 0;
      int sharingActionTimes = 0;
      int presenceTimes = 0;

      Integer authorizationInteger = (Integer) actionMap.get("authorization");
      Integer sharingInteger = (Integer) actionMap.get("sharing");
      Integer presenceInteger = (Integer) actionMap.get("presence");

      if(authorizationInteger != null) {
        authorizationActionTimes = authorizationInteger;
      }

      if(sharingInteger != null) {
        sharingActionTimes = sharingInteger;
      }

      if(presenceInteger != null) {
        presenceTimes = presenceInteger;
      }

      if("RAMPUP".equals(action)) {
        acceptableRange.setMin(
            Math.round((ScalabilityMain.USER_LOAD_SIZE + ScalabilityMain.NODE_LOAD_SIZE)
                * ScalabilityMain.PIPE_NUM * (1.0 - ScalabilityMain.RAMP_UP_COUNT_DEVIATION))
                * currentRepeat);
        acceptableRange.setMax(
            Math.round((ScalabilityMain.USER_LOAD_SIZE + ScalabilityMain.NODE_LOAD_SIZE)
                * ScalabilityMain.PIPE_NUM * (1.0 + ScalabilityMain.RAMP_UP_COUNT_DEVIATION))
                * currentRepeat);
      } else if("RAMPDOWN".equals(action)) {
        acceptableRange.setMin(
            Math.round((ScalabilityMain.USER_LOAD_SIZE + ScalabilityMain.NODE_LOAD_SIZE)
                * ScalabilityMain.PIPE_NUM * (1.0 - ScalabilityMain.RAMP_DOWN_COUNT_DEVIATION))
                * currentRepeat);
        acceptableRange.setMax(
            Math.round((ScalabilityMain.USER_LOAD_SIZE + ScalabilityMain.NODE_LOAD_SIZE)
                * ScalabilityMain.PIPE_NUM * (1.0 + ScalabilityMain.RAMP_DOWN_COUNT_DEVIATION))
                * currentRepeat);
      } else if("ONLINE".equals(action)) {
        // Presence actions scale only with NODE_LOAD_SIZE and the number of "presence" entries in
        // the program resource.
        acceptableRange
            .setMin(Math.round(ScalabilityMain.NODE_LOAD_SIZE * presenceTimes
                * (1.0 - ScalabilityMain.ONLINE_COUNT_DEVIATION))
                * currentRepeat);
        acceptableRange
            .setMax(Math.round(ScalabilityMain.NODE_LOAD_SIZE * presenceTimes
                * (1.0 + ScalabilityMain.ONLINE_COUNT_DEVIATION))
                * currentRepeat);
      } else if("OFFLINE".equals(action)) {
        acceptableRange
            .setMin(Math.round(ScalabilityMain.NODE_LOAD_SIZE * presenceTimes
                * (1.0 - ScalabilityMain.OFFLINE_COUNT_DEVIATION))
                * currentRepeat);
        acceptableRange
            .setMax(Math.round(ScalabilityMain.NODE_LOAD_SIZE * presenceTimes
                * (1.0 + ScalabilityMain.OFFLINE_COUNT_DEVIATION))
                * currentRepeat);
      } else if("AUTHORIZATION".equals(action)) {
        // Authorization expects users and nodes once per "authorization" entry, plus users once
        // per "sharing" entry.
        acceptableRange
            .setMin(Math.round(((ScalabilityMain.USER_LOAD_SIZE + ScalabilityMain.NODE_LOAD_SIZE)
                * authorizationActionTimes + ScalabilityMain.USER_LOAD_SIZE * sharingActionTimes)
                * (1.0 - ScalabilityMain.AUTHORIZATION_COUNT_DEVIATION))
                * currentRepeat);
        acceptableRange
            .setMax(Math.round(((ScalabilityMain.USER_LOAD_SIZE + ScalabilityMain.NODE_LOAD_SIZE)
                * authorizationActionTimes + ScalabilityMain.USER_LOAD_SIZE * sharingActionTimes)
                * (1.0 + ScalabilityMain.AUTHORIZATION_COUNT_DEVIATION))
                * currentRepeat);
      } else if("AUTHORIZATION-UPDATE".equals(action)) {
        // This range comes from the observed total, not from configuration, and is not multiplied
        // by currentRepeat.
        acceptableRange
            .setMin(Math.round(getTotalCount() * (1.0 - ScalabilityMain.AUTHORIZATION_UPDATE_COUNT_DEVIATION)));
        acceptableRange
            .setMax(Math.round(getTotalCount() * (1.0 + ScalabilityMain.AUTHORIZATION_UPDATE_COUNT_DEVIATION)));
      } else if("DIRECT-TCP-MESSAGE".equals(action)) {
        // For message actions min and max both equal successes plus failures, so the result is in
        // range only when nothing failed.
        acceptableRange.setMin(getTotalCount());
        acceptableRange.setMax(getTotalCount());
      } else if("RELAY-TCP-MESSAGE".equals(action)) {
        acceptableRange.setMin(getTotalCount());
        acceptableRange.setMax(getTotalCount());
      } else if("DIRECT-UDP-MESSAGE".equals(action)) {
        acceptableRange.setMin(getTotalCount());
        acceptableRange.setMax(getTotalCount());
      } else if("ONLINE-LISTENER".equals(action)) {
        acceptableRange.setMin(0);
        // All operands here are int, so the maximum is computed in int arithmetic before it is
        // widened to long.
        acceptableRange.setMax(
            ScalabilityMain.USER_LOAD_SIZE * 10 * presenceTimes * currentRepeat);
      } else if("OFFLINE-LISTENER".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(
            ScalabilityMain.USER_LOAD_SIZE * 10 * presenceTimes * currentRepeat);
      }

      return acceptableRange;
    }
    
    /**
     * Mirrors getSuccessRange for failures: for every listed action the minimum is 0, the maximum
     * comes from the *_FAIL_COUNT_DEVIATION fractions, and message and listener actions allow no
     * failures.
     */
    private AcceptableRange getFailRange() {
      AcceptableRange acceptableRange = new AcceptableRange();

      int authorizationActionTimes = 0;
      int sharingActionTimes = 0;
      int presenceTimes = 0;

      Integer authorizationInteger = (Integer) actionMap.get("authorization");
      Integer sharingInteger = (Integer) actionMap.get("sharing");
      Integer presenceInteger = (Integer) actionMap.get("presence");

      if(authorizationInteger != null) {
        authorizationActionTimes = authorizationInteger;
      }

      if(sharingInteger != null) {
        sharingActionTimes = sharingInteger;
      }

      if(presenceInteger != null) {
        presenceTimes = presenceInteger;
      }

      if("RAMPUP".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(
            Math.round((ScalabilityMain.USER_LOAD_SIZE + ScalabilityMain.NODE_LOAD_SIZE)
                * ScalabilityMain.PIPE_NUM * ScalabilityMain.RAMP_UP_FAIL_COUNT_DEVIATION)
                * currentRepeat);
      } else if("RAMPDOWN".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(
            Math.round((ScalabilityMain.USER_LOAD_SIZE + ScalabilityMain.NODE_LOAD_SIZE)
                * ScalabilityMain.PIPE_NUM * ScalabilityMain.RAMP_DOWN_FAIL_COUNT_DEVIATION)
                * currentRepeat);
      } else if("ONLINE".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(Math.round(ScalabilityMain.NODE_LOAD_SIZE * presenceTimes
            * ScalabilityMain.ONLINE_FAIL_COUNT_DEVIATION) * currentRepeat);
      } else if("OFFLINE".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(Math.round(ScalabilityMain.NODE_LOAD_SIZE * presenceTimes
            * ScalabilityMain.OFFLINE_FAIL_COUNT_DEVIATION) * currentRepeat);
      } else if("AUTHORIZATION".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(
            Math.round(((ScalabilityMain.USER_LOAD_SIZE + ScalabilityMain.NODE_LOAD_SIZE)
                * authorizationActionTimes + ScalabilityMain.USER_LOAD_SIZE * sharingActionTimes)
                * ScalabilityMain.AUTHORIZATION_COUNT_DEVIATION) * currentRepeat);
      } else if("AUTHORIZATION-UPDATE".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange
            .setMax(Math.round(getTotalCount() * ScalabilityMain.AUTHORIZATION_UPDATE_FAIL_COUNT_DEVIATION));
      } else if("DIRECT-TCP-MESSAGE".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(0);
      } else if("RELAY-TCP-MESSAGE".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(0);
      } else if("DIRECT-UDP-MESSAGE".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(0);
      } else if("ONLINE-LISTENER".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(0);
      } else if("OFFLINE-LISTENER".equals(action)) {
        acceptableRange.setMin(0);
        acceptableRange.setMax(0);
      }

      return acceptableRange;
    }


    /**
     * A zero count returns "0.0" before the division, which prevents dividing by zero; otherwise
     * the value is formatted to two decimals, e.g. 7 ms over 2 gives "3.50".
     */
    private String average(int count, long expend) {
      if(count == 0) {
        return "0.0";
      }
      double value = ((expend + 0.0) / count);

      NumberFormat formatter = new DecimalFormat("#0.00");
      return formatter.format(value);
    }

  }

  /**
   * Insertion order follows ScalabilityLogger.ACTIONS, and getSummaryInfo prints summaries in this
   * order.
   */
  private final Map summaryMap;

  /**
   * Shared by log parsing and report formatting; SimpleDateFormat keeps internal state, so
   * parallel use of one tool needs outside locking.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Earliest and latest parsed datetimes across all summarized files; null until a line carries a
   * parsable datetime.
   */
  private Date startTime;
  private Date endTime;

  /**
   * Runs as a field initializer, so tmp_repeat.txt is read, and deleted once opened, as each tool
   * is built; a later tool gets 1 unless the file is written again.
   */
  private int currentRepeat = this.getCurrentRepeat();
  /**
   * Maps program entry names to their summed counts as Integer values; the range methods look up
   * "authorization", "sharing" and "presence" exactly.
   */
  private final Map actionMap;

  public SummaryTool() {
    this.summaryMap = new LinkedHashMap();
    actionMap = new LinkedHashMap();

    for (int i = 0; i < ScalabilityLogger.ACTIONS.length; i++) {
      String action = ScalabilityLogger.ACTIONS[i];
      Summary summary = new Summary(action);
      this.summaryMap.put(action, summary);
    }

    storeActionInfo();

  }

  /**
   * The resource value is a comma-separated list of "name count" entries separated by spaces, with
   * the count defaulting to 1 and a bad count logged and left at 1. Repeated names add up, so
   * "authorization 2, sharing, authorization 3" stores authorization=5 and sharing=1.
   */
  private void storeActionInfo() {
    String value =
        ResourceUtilities.getResourceString("priritia4_test_scalability", "program");

    if(!StringUtil.isEmpty(value)) {
      String[] actions = StringUtils.split(value, ",");
      for (int i = 0; i < actions.length; i++) {
        String field = actions[i].trim();
        String[] values = StringUtils.split(field, ' ');
        if(values.length >= 1) {
          String action = values[0].trim();
          int count = 1;
          if(values.length >= 2) {
            try {
              count = Integer.parseInt(values[1]);
            }
            catch (NumberFormatException e) {
              log.warn(e);
            }
          }
          if(this.actionMap.containsKey(action)) {
            count = count + ((Integer) actionMap.get(action));
          }
          this.actionMap.put(action, new Integer(count));
        }
      }
    }
  }

  /**
   * Only the first line is read; a missing file or empty first line gives 1, and an unparsable
   * number prints a trace and also gives 1.
   */
  private int getCurrentRepeat() {
    int currentRepeat = 1;
    File tmp = new File("tmp_repeat.txt");

    if(tmp.exists()) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(tmp));

        String repeatStr = reader.readLine();
        if(repeatStr != null) {
          currentRepeat = Integer.parseInt(repeatStr);
        }

      }
      catch (Exception e) {
        e.printStackTrace();
      } finally {
        if(reader != null) {
          try {
            reader.close();
            tmp.delete();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

    }
    return currentRepeat;
  }

  /**
   * Can be called for several files, and all of them add into the same summaries and time window.
   * startRampdown is local, so the RAMPDOWN filter starts off at the top of each file and is
   * cleared again by any TEST-STARTED line.
   */
  public void summarize(final String filePath) {
    System.out.println("Analyzing '" + filePath + "' ...");

    BufferedReader reader = null;

    try {
      reader = new BufferedReader(new FileReader(filePath));

      String line = null;
      int lineNum = 1;

      boolean startRampdown = false;
      
      while (true) {
        line = reader.readLine();
        if(line == null) {
          break;
        }

        try {
          if(StringUtils.isNotBlank(line)) {

            Map map = toMap(line);

            String action = (String) map.get("action");

            if("TEST-STARTED".equals(action)) {
              startRampdown = false;
            }

            if("RAMPDOWN".equals(action)) {
              startRampdown = true;
            }
            
            // A line with no action key or with a name outside ACTIONS gets null here and is
            // dropped.
            Summary summary = (Summary) this.summaryMap.get(action);
            if(summary != null) {
              if(startRampdown && ("RAMPUP".equals(action) || "ONLINE".equals(action))) {
                // RAMPUP and ONLINE entries after a RAMPDOWN are ignored until the next TEST-STARTED
              } else {
                summary.update(map);
              }
            }
          }
        }
        catch (Exception e) {
          // A failure on one line is logged with its number and reading continues; lineNum also
          // counts blank lines, so it matches the physical line in the file.
          log.error(filePath + " line number:" + lineNum, e);
        }

        lineNum++;

      }
    }
    catch (FileNotFoundException e) {
      log.error("filePath=" + filePath, e);
    }
    catch (IOException e) {
      log.error("filePath=" + filePath, e);
    } finally {
      if(reader != null) {
        try {
          reader.close();
        }
        catch (IOException e) {
          log.error("", e);
        }
      }
    }

  }

  public void exportTxt(String filename) {

  }

  public void exportExcel(String filename) {

  }

  /**
   * Start, end and duration appear only once a datetime has been seen; formatDurationHMS writes
   * HH:mm:ss.SSS, so 90500 ms becomes 00:01:30.500.
   */
  public String getSummaryInfo() {
    StringBuffer buffer = new StringBuffer();

    if(this.startTime != null) {
      buffer.append("start time = ").append(this.sdf.format(this.startTime)).append(NEW_LINE);
    }

    if(this.endTime != null) {
      buffer.append("end time = ").append(sdf.format(this.endTime)).append(NEW_LINE);
    }

    if(this.startTime != null && this.endTime != null) {
      long duration = this.endTime.getTime() - this.startTime.getTime();
      buffer.append("duration = ").append(DurationFormatUtils.formatDurationHMS(duration))
          .append(NEW_LINE);
    }

    buffer.append("repeat times = ").append(currentRepeat).append(NEW_LINE);

    buffer.append(SPLIT_LINE);

    Iterator iterator = summaryMap.values().iterator();
    while (iterator.hasNext()) {
      Summary summary = (Summary) iterator.next();
      buffer.append(summary.toString()).append(NEW_LINE);

    }

    return buffer.toString();
  }

  /**
   * Each ';'-separated field is split on '=', keeping only the first two parts, so "action=RAMPUP;
   * count=3" gives action and count. Fields without '=' are dropped, text after a second '=' is
   * lost, and a repeated key keeps its last value.
   */
  public static Map toMap(String line) {
    String[] fields = StringUtils.split(line, ';');

    Map map = new HashMap();

    for (int i = 0; i < fields.length; i++) {
      String[] strs = StringUtils.split(fields[i], '=');
      if(strs.length >= 2) {
        map.put(strs[0].trim(), strs[1].trim());
      }
    }

    return map;
  }

  /**
   * Overwrites pathinfo.txt in the working directory with the backup path.
   */
  private static void backupPath(String pathInfo) {
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new FileWriter("pathinfo.txt"));
      writer.write(pathInfo);
      writer.flush();

    }
    catch (IOException e) {
      e.printStackTrace();
    } finally {
      if(writer != null) {
        try {
          writer.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

  }

  /**
   * With no arguments it falls back to scalability.log under the log4j logpath, with slashes
   * turned into the platform separator.
   */
  public static void main(String[] args) {
    final String logPath =
        ResourceUtilities.getResourceString("log4j", "logpath");

    String[] myArgs;
    if(args.length <= 0) {
      System.out.println("[USAGE]  summary.bat [[scalability log file path]...]");
      System.out
          .println("EXAMPLE: summary.bat C:\\Program Files\\PririTia\\scalability.log");
      myArgs = new String[1];

      myArgs[0] =
          StringUtils.replace(logPath + "/scalability.log", "/",
              File.separator);
    } else {
      myArgs = args;
    }

    final SummaryTool tool = new SummaryTool();

    for (int i = 0; i < myArgs.length; i++) {
      tool.summarize(myArgs[i]);
    }

    StringBuffer info = new StringBuffer();

    info.append(tool.getSummaryInfo());

    System.out.println("============ Priritia 4 Scalability testing ============");

    System.out.println();
    System.out.println();
    System.out.println(info);

    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    final String dateStr = sdf.format(new Date());

    final File backupDir = new File(logPath + File.separator + dateStr);
    // mkdirs also returns false when the directory already exists, so two runs within the same
    // second stop here without writing a report.
    if(!backupDir.mkdirs()) {
      System.out.println("Could not make dir'" + backupDir.toString() + "'!");
      return;
    }

    backupPath(backupDir.getAbsolutePath());

    String summaryReport = "summary-report-" + dateStr + ".txt";
    File reportFile = new File(backupDir, summaryReport);

    BufferedWriter writer = null;
    BufferedReader reader = null;
    try {
      writer = new BufferedWriter(new FileWriter(reportFile));

      File formulaFile = new File("Fomula_acceptable_range.txt");
      if(formulaFile.exists()) {
        reader = new BufferedReader(new FileReader(formulaFile));
        // The formula text is appended after the report was printed, so it appears only in the
        // report file.
        info.append(FORMULA_SPLIT_LINE);
        String line = null;
        while ((line = reader.readLine()) != null) {
          info.append(line).append(SummaryTool.NEW_LINE);
        }
      }

      writer.write(info.toString());

      writer.flush();
    }
    catch (IOException e) {
      e.printStackTrace();
    } finally {
      if(reader != null) {
        try {
          reader.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }

      if(writer != null) {
        try {
          writer.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }

    }
    System.out.println();
    System.out.println();

    System.out.println("The report has been output to " + reportFile.getAbsolutePath()
        + ".");

  }
}
