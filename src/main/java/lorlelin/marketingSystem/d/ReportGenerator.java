/*
 * Single-method contract through which a Job is turned into a report.
 */
package lorlelin.marketingSystem.d;

public interface ReportGenerator {
    public void generateReport(Job job);

}
