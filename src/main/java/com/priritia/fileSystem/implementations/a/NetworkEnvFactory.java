package com.priritia.fileSystem.implementations.a;

/**
 * the factory to create network environment.
 */
public final class NetworkEnvFactory {

	/**
	 * With every value 0, latency draws return 0 and the zero rate adds no transmit time, so every
	 * delay is 0.
	 */
	private static NetworkEnvironment zeroDelay =
		new NetworkEnvironment(0L, 0L, 0.0, 0.0, 0.0, 0.0, false);

	/**
	 * Each preset is one shared instance, so every caller of its getter receives the same object.
	 * The presets pass false as the last argument, while the six-argument createNetworkEnv passes
	 * true.
	 */
	private static NetworkEnvironment lanEnv =
		new NetworkEnvironment(50L, 50L, 5461.33, 16384.0, 10.0, 50.0, false);

	/**
	 * At 400 bytes/ms download, a 4000-byte response adds about 10 ms on top of a latency drawn
	 * around 200 ms.
	 */
	private static NetworkEnvironment wanEnv =
		new NetworkEnvironment(200L, 200L, 133.33, 400.0, 200.0, 300.0, false);

	private static NetworkEnvironment slowWanEnv =
		new NetworkEnvironment(4000L, 4000L, 2.0, 6.0, 1000.0, 4.0, false);

	/**
	 * @return the defalut network environment of the zero delay, bandwidth is unlimited, latency is zero.
	 */
	public static NetworkEnvironment getZeroDelay() {
		return zeroDelay;
	}


	/**
	 * @return the defalut LAN network environment, 5461.33/16384 bytes/ms upload/download bandwidth, 50ms latency,
	 * 10ms latency and 50 bytes/ms rate standard deviations;
	 */
	public static NetworkEnvironment getDefaultLanEnv() {
		return lanEnv;
	}

	/**
	 * @return the default WAN network environment, 133.33/400 bytes/ms upload/download bandwidth, 200ms latency,
	 * 200ms latency and 300 bytes/ms rate standard deviations;
	 */
	public static NetworkEnvironment getDefaultWanEnv() {
		return wanEnv;
	}

	/**
	 * @return a very slow internet connection, 2/6 bytes/ms upload/download bandwidth, 4 second latency.
	 */
	public static NetworkEnvironment getDefaultSlowWanEnv() {
		return slowWanEnv;
	}

	/**
	 * create a network environment according to the parameters.
	 *
	 * @param uploadLatencyMs the upload average latency time before the first byte of data reaches the opposite end.
	 * @param downloadLatencyMs the download average latency time before the first byte of data reaches local end.
	 * @param uploadRateBytesPerMs the upload bandwidth capability of this network.
	 * @param downloadRateBytesPerMs the download bandwidth capability of this network.
	 * @param latencyStandardDeviationsMs the latency standard deviation
	 * @param rateStandardDeviationsBytesPerMs the rate standard deviation
	 *
	 * @return a network environment object.
	 */
	public static NetworkEnvironment createNetworkEnv(
		long uploadLatencyMs, long downloadLatencyMs, double uploadRateBytesPerMs,
		double downloadRateBytesPerMs, double latencyStandardDeviationsMs, double rateStandardDeviationsBytesPerMs
	) {

		// Unlike the preset getters, this builds a new instance on every call.
		return new NetworkEnvironment (
			uploadLatencyMs, downloadLatencyMs, uploadRateBytesPerMs, downloadRateBytesPerMs, latencyStandardDeviationsMs,
			rateStandardDeviationsBytesPerMs, true
		);

	}

	/**
	 * create a network environment according to the parameters, using the same latency and rate for upload and
	 * download.
	 *
	 * @param symmetricLatencyMs the upload and download average latency time before the first byte of data reaches the opposite end.
	 * @param symmetricRateBytesPerMs the upload and download bandwidth capability of this network.
	 * @param latencyStandardDeviationsMs the latency standard deviation
	 * @param rateStandardDeviationsBytesPerMs the rate standard deviation
	 *
	 * @return a network environment object.
	 */
	public static NetworkEnvironment createNetworkEnv(
		long symmetricLatencyMs, double symmetricRateBytesPerMs, double latencyStandardDeviationsMs,
		double rateStandardDeviationsBytesPerMs
	) {

		return new NetworkEnvironment (
			symmetricLatencyMs, symmetricRateBytesPerMs, latencyStandardDeviationsMs,
			rateStandardDeviationsBytesPerMs
		);
	}

	/**
	 * create a network environment with the default value.
	 *
	 * @return the default network environment.
	 */
	public static NetworkEnvironment createNetworkEnv() {

		return new NetworkEnvironment();
	}
}
