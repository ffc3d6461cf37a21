package com.priritia.fileSystem.implementations.a;

/**
 * NetworkEnvironment represents a set of variables that are used to describe
 * network characteristics between two hosts.
 * <p>
 * The idea is to construct a NetworkEnvironment and apply it to a
 * {@link DelaySimulator} to provide a direction of transit latency on data
 * moving up and down the file system, as well as its average throughput (rate).
 * </p>
 * <p>
 * A network environment may have standard deviations which describe
 * some random jitter to the simulation.  A perfect network would set standard
 * deviation to 0.
 * </p>
 *
 */
public class NetworkEnvironment {

    /**
     * Every constructor except the full one passes true; when false, all setters ignore new values
     * without error.
     */
    private boolean changeable = false;
    private long uploadLatencyMs = 0;
    private long downloadLatencyMs = 0;
    private double uploadRateBytesPerMs = 0;
    private double downloadRateBytesPerMs = 0;
    private double latencyStandardDeviationsMs = 0;
    private double rateStandardDeviationsBytesPerMs = 0;
    
    /**
     * Constructs a Network Environment from a list of variables.
     * <p>
     * A NetworkEnvironment constructed in this way is symmetric.  Meaning
     * that upload values are the same as the download values.
     * </p>
     * 
     * @param symmetricLatencyMs The latency from the low to high and high to
     *        low layers expressed in milliseconds.
     * @param symmetricRateBytesPerMs The rate expressed in (Avg) bytes per
     *        millisecond from low to high and high to low.
     * @param latencyStandardDeviationsMs The standard deviations expressed from
     *        the average (symmetricLatencyMs)
     * @param rateStandardDeviationsBytesPerMs The standard deviations expressed
     *        from the average (symmetricRateBytesPerMs)
     */
    NetworkEnvironment(long symmetricLatencyMs, 
        double symmetricRateBytesPerMs, double latencyStandardDeviationsMs,
        double rateStandardDeviationsBytesPerMs) {
        // Upload and download share one latency and one rate; the two standard deviations always
        // apply to both directions.
        this(symmetricLatencyMs, symmetricLatencyMs, 
            symmetricRateBytesPerMs, symmetricRateBytesPerMs, 
            latencyStandardDeviationsMs, rateStandardDeviationsBytesPerMs,
            true);
    }

    /**
     * Constructs a Network Environment from a list of variables.
     * <p>
     * This network environment is asymmetric.  Meaning that the
     * directions of transit may have different characteristics, such as
     * upload rates that differ from download rates.
     * </p>
     * 
     * @param uploadLatencyMs The latency for upload to the file system.
     * @param downloadLatencyMs The latency for download from the file system.
     * @param uploadRateBytesPerMs The rate expressed in (Avg) bytes per
     *        millisecond moving up to the file system.
     * @param downloadRateBytesPerMs The rate expressed in (Avg) bytes per
     *        millisecond moving down from the file system.
     * @param latencyStandardDeviationsMs The standard deviations expressed from
     *        the average latency
     * @param rateStandardDeviationsBytesPerMs The standard deviations expressed
     *        from the average rate
     */
    NetworkEnvironment(long uploadLatencyMs, long downloadLatencyMs,
        double uploadRateBytesPerMs, double downloadRateBytesPerMs,
        double latencyStandardDeviationsMs, 
        double rateStandardDeviationsBytesPerMs) {
        // Changeable by default, so values given here can still be replaced through the setters.
        this(uploadLatencyMs, downloadLatencyMs, 
            uploadRateBytesPerMs, downloadRateBytesPerMs, 
            latencyStandardDeviationsMs, rateStandardDeviationsBytesPerMs,
            true);
    }

    /**
     * Creates a network with the properties being assigned as a list
     * of parameters and the ability to determine if the properties are
     * changeable after construction or not.
     * @param uploadLatencyMs The latency for upload to the file system.
     * @param downloadLatencyMs The latency for download from the file system.
     * @param uploadRateBytesPerMs The rate expressed in (Avg) bytes per
     *        millisecond moving up to the file system.
     * @param downloadRateBytesPerMs The rate expressed in (Avg) bytes per
     *        millisecond moving down from the file system.
     * @param latencyStandardDeviationsMs The standard deviations expressed from
     *        the average latency
     * @param rateStandardDeviationsBytesPerMs The standard deviations expressed
     *        from the average rate
     * @param changeable Whether or not the properties of this network are
     *        changeable after their initial assignment.
     */
    NetworkEnvironment(long uploadLatencyMs, long downloadLatencyMs,
        double uploadRateBytesPerMs, double downloadRateBytesPerMs,
        double latencyStandardDeviationsMs, 
        double rateStandardDeviationsBytesPerMs, 
        boolean changeable) {
        super();
        // Values are stored as given; unlike the setters, negatives are not rejected here.
        this.uploadLatencyMs = uploadLatencyMs;
        this.uploadRateBytesPerMs = uploadRateBytesPerMs;
        this.downloadLatencyMs = downloadLatencyMs;
        this.downloadRateBytesPerMs = downloadRateBytesPerMs;
        this.latencyStandardDeviationsMs = latencyStandardDeviationsMs;
        this.rateStandardDeviationsBytesPerMs =
            rateStandardDeviationsBytesPerMs;
        this.changeable = changeable;
    }

    /**
     * Default Constructor.
     */
    NetworkEnvironment() {
        // All zero: no latency, no rate and no jitter, and still changeable.
        this(0, 0, 0, 0, 0, 0, true);
    }

    /**
     * Returns the latency to the file system from the others.
     * @return milliseconds
     */
    public long getUploadLatencyMs() {
        return this.uploadLatencyMs;
    }

    /**
     * Sets the latency between delivery to the file system from the others. 
     * @param uploadLatencyMs Value expressed in milliseconds.
     */
    public void setUploadLatencyMs(long uploadLatencyMs) {
        // A negative value, or any value on a non-changeable instance, leaves the field unchanged
        // with no error.
        if (changeable && uploadLatencyMs >= 0)
            this.uploadLatencyMs = uploadLatencyMs;
    }

    /**
     * Returns the latency from the file system to the others.
     * @return milliseconds
     */
    public long getDownloadLatencyMs() {
        return this.downloadLatencyMs;
    }

    /**
     * Sets the latency between delivery from the file system to the others.
     * @param downloadLatencyMs Value expressed in milliseconds.
     */
    public void setDownloadLatencyMs(long downloadLatencyMs) {
        // Same rule as the upload latency: negatives and locked instances are ignored.
        if (changeable && downloadLatencyMs >= 0)
            this.downloadLatencyMs = downloadLatencyMs;
    }

    /**
     * Returns the upload rate to the file system from the others.
     * @return Bytes per Millisecond
     */
    public double getUploadRateBytesPerMs() {
        return this.uploadRateBytesPerMs;
    }

    /**
     * Sets the upload rate to the file system from the others.
     * @param uploadRateBytesPerMs
     */
    public void setUploadRateBytesPerMs(float uploadRateBytesPerMs) {
        // The float argument widens to double; 1.5 bytes per millisecond equals 1500 bytes per
        // second.
        if (changeable && uploadRateBytesPerMs >= 0)
            this.uploadRateBytesPerMs = uploadRateBytesPerMs;
    }

    /**
     * Returns the download rate from the file system to the others.
     * @return Bytes per Millisecond
     */
    public double getDownloadRateBytesPerMs() {
        return this.downloadRateBytesPerMs;
    }

    /**
     * Sets the download rate from the file system to the others.
     * @param downloadRateBytesPerMs Value in Bytes per Millisecond
     */
    public void setDownloadRateBytesPerMs(float downloadRateBytesPerMs) {
        // Negative rates and locked instances are ignored; zero is accepted.
        if (changeable && downloadRateBytesPerMs >= 0)
            this.downloadRateBytesPerMs = downloadRateBytesPerMs;
    }

    /**
     * Returns the standard deviations of latency (MS) that latency has from
     * the average.
     * @return Standard Deviations.
     */
    public double getLatencyStandardDeviationsMs() {
        return this.latencyStandardDeviationsMs;
    }

    /**
     * Sets the standard deviations for the latency rate.
     * @param latencyStandardDeviationsMs
     */
    public void setLatencyStandardDeviationsMs(
        double latencyStandardDeviationsMs) {
        // Zero means no latency jitter; negative values are ignored.
        if (changeable && latencyStandardDeviationsMs >= 0)
            this.latencyStandardDeviationsMs = latencyStandardDeviationsMs;
    }

    /**
     * Returns the standard deviations of bytes per millisecond that the rate
     * has from the average.
     * @return Standard deviations.
     */
    public double getRateStandardDeviationsBytesPerMs() {
        return this.rateStandardDeviationsBytesPerMs;
    }

    /**
     * Sets the standard deviations for the rate.
     * @param rateStandardDeviationsBytesPerMs
     */
    public void setRateStandardDeviationsBytesPerMs(
        double rateStandardDeviationsBytesPerMs) {
        // Zero means no rate jitter; negative values and locked instances leave the value
        // unchanged.
        if (changeable && rateStandardDeviationsBytesPerMs >= 0)
            this.rateStandardDeviationsBytesPerMs =
                rateStandardDeviationsBytesPerMs;
    }

    /**
     * Returns whether the values of this NetworkEnvironment are
     * changeable or not.
     * @return <code>true</code> if they can change, or <code>false</code>
     *         if they cannot.
     */
    public boolean isChangeable() {
        // When false, every setter call is a no-op.
        return this.changeable;
    }
    
}
