package com.priritia.fileSystem.implementations.a;

import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileInfoRequest;
import com.priritia.util.Converter;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.List;
import java.util.Random;

/**
 * to calculate various delay based on the network environment.
 *
 */
class DelayCalculator {

	/**
	 * Static, so every DelayCalculator draws from one shared sequence.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	/** network environment */
	private NetworkEnvironment networkEnv = null;

	private static Logger logger = LoggerFactory.getLogger(DelayCalculator.class);

	/** <code>FileActionRequest</code> and <code>FileActionResponse</code> will have many attributes of String,
	 * pagebuffer size,  defaultFileActionSize contain their size.
	 */
	private int defaultFileActionSize = 700;

	/**
	 * Constructor
	 * @param networkEnv the network environment on which the delay time will be calculated.
	 */
	DelayCalculator(NetworkEnvironment networkEnv) {
		this.networkEnv = networkEnv;
	}

	/**
	 * re-seed the field <code> random</code>
	 * @param seed
	 */
	void reSeed(long seed) {
		// Reseeding affects every instance. With a fixed seed, the same calls in the same order
		// give the same delays.
		random.setSeed(seed);
	}


	/**
	 * @return the defaultFileActionSize
	 */
	int getDefaultFileActionSize() {
		return this.defaultFileActionSize;
	}


	/**
	 * @param defaultFileActionSize the defaultFileActionSize to set
	 */
	void setDefaultFileActionSize(int defaultFileActionSize) {
		// Negative sizes are ignored and the previous value stays.
		if(defaultFileActionSize >= 0) {
			this.defaultFileActionSize = defaultFileActionSize;
		}
	}


	/**
	 * @param obj the object whose byte size will be calculated.
	 * @return the size, in byte, of the object.
	 */
	private int getObjectSize(Object obj) {
		try {
			// If conversion throws, the object counts as 0 bytes and the delay is still
			// calculated.
			return Converter.getBytes(obj).length;
		}
		catch(Exception e) {
			logger.error("failed while getting object length", e);
			return 0;
		}
	}

	/**
	 * @return the networkEnv
	 */
	NetworkEnvironment getNetworkEnv() {
		return this.networkEnv;
	}

	/**
	 * @param networkEnv the networkEnv to set
	 */
	void setNetworkEnv(NetworkEnvironment networkEnv) {
		if (networkEnv != null) {
			this.networkEnv = networkEnv;
		}
	}

	/**
	 * @param mu the mean of the gaussian distribution.
	 * @param sigma the standard deviation of the gaussian distribution.
	 * @return the result of the next Gaussian distribution pseudorandom number.
	 */
	private static long nextRandom(long mu, double sigma) {
		// For example, mu 50 and sigma 10 mostly lands between 40 and 60.
		double randomPoint = random.nextGaussian() * sigma + mu;

		// Draws at or below zero become 0, and positive draws are truncated, so 57.9 gives 57.
		return ( (randomPoint > 0.0)? (long)(randomPoint) : 0L );
	}

	/**
	 * @param byteCount the number of bytes that should be transmitted.
	 * @param rateBytesPerMs the number of bytes should be transmitted per millisecond.
	 * @return the time in millisecond cost to transmit the bytes on the special rate.
	 */
	private long getTransmitTimeMs(int byteCount, double rateBytesPerMs) {
		// A rate of 0 or below adds no transmit time, so a zero rate acts as unlimited bandwidth.
		// Division truncates: 700 bytes at 133 bytes/ms gives 5 ms.
		return (rateBytesPerMs > 0.0)? ( (long)(byteCount/rateBytesPerMs) ) : 0L;
	}

	/**
	 * @param requestList the <code>List</code> of file action request packet, each element should be a
	 * <code>FileActionRequest</code>.
	 *
	 * @return the delay, in millisecond, need by transmit the file action request <code>List</code>.
	 */
	long getDelayRequestListMs(List requestList) {
		// Any exception, such as a null list or a null environment, is logged and counts as a
		// delay of 0. The constructor accepts null.
		try {
			/*
			 * the time consumer by transmit the requestList over the network, is
			 * <network latency time> + <transmit time>
			 */
			long delayRequestListSumMs = 0L;
			int byteCountSum = 0;
			double uploadRateBytesPerMs;

			// delay of the network
			delayRequestListSumMs +=
				nextRandom(networkEnv.getUploadLatencyMs(), networkEnv.getLatencyStandardDeviationsMs());

			// the total number of bytes should be transmitted
			for (int i = 0, n = requestList.size(); i < n; i++) {
				Object fileAction = requestList.get(i);

				// Info requests are measured by their serialized size. Every other type counts at
				// least the fixed default.
				if(fileAction instanceof SetFileInfoRequest) {
					byteCountSum += getObjectSize(fileAction);
				}
				else if(fileAction instanceof SetFileDataRequest) {
					// not just the data, but also there are various other infomations, use an
					// default value.
					byteCountSum += this.defaultFileActionSize;

					// the buffer part
					SetFileDataRequest setFileDataRequest = (SetFileDataRequest) fileAction;
					// With the default size, a data request of size 4096 counts 700 + 4096 = 4796
					// bytes.
					byteCountSum += setFileDataRequest.getSize();
				}
				else {
					byteCountSum += this.defaultFileActionSize;
				}
			}
			// Latency and rate are each drawn once per list, not once per element. The mean rate
			// is cast to long first, so 133.33 becomes 133.
			uploadRateBytesPerMs =
				nextRandom((long)networkEnv.getUploadRateBytesPerMs(), networkEnv.getRateStandardDeviationsBytesPerMs());
			// calculate the transmit time
			delayRequestListSumMs += getTransmitTimeMs(byteCountSum, uploadRateBytesPerMs);

			return delayRequestListSumMs;
		}
		catch(Exception e) {
			logger.error("Failed while getting file action request list delay time.", e);
			return 0L;
		}
	}

	/**
	 * @param responseList the <code>List</code> of file action response packet, each element should be a
	 * <code>FileActionResponse</code>.
	 *
	 * @return the delay, in millisecond, need by transmit the file action response <code>List</code>.
	 */
	long getDelayResponseListMs(List responseList) {
		// This mirrors the request side but uses download latency and rate, with the same latency
		// and rate deviations.
		try {
			long delayResponseListSumMs = 0L;
			int byteCountSum = 0;
			double downloadRateBytesPerMs;

			// delay of the network
			delayResponseListSumMs +=
				nextRandom(networkEnv.getDownloadLatencyMs(), networkEnv.getLatencyStandardDeviationsMs());

			// the total number of bytes should be transmitted
			for (int i = 0, n = responseList.size(); i < n; i++) {
				Object fileAction = responseList.get(i);

				// Info and child-list responses are measured by their serialized size. Data
				// responses count the default plus their buffer size.
				if(fileAction instanceof GetFileInfoResponse) {
					byteCountSum += getObjectSize(fileAction);
				}
				else if (fileAction instanceof GetFileDataResponse) {
					byteCountSum += this.defaultFileActionSize;

					// the buffer part
					GetFileDataResponse getFileDataResponse = (GetFileDataResponse) fileAction;
					byteCountSum += getFileDataResponse.getSize();
				}
				else if(fileAction instanceof GetChildListResponse) {
					byteCountSum += getObjectSize(fileAction);
				}
				else {
					byteCountSum += this.defaultFileActionSize;
				}
			}
			downloadRateBytesPerMs =
				nextRandom((long)networkEnv.getDownloadRateBytesPerMs(), networkEnv.getRateStandardDeviationsBytesPerMs());
			// calculate the transmit time
			delayResponseListSumMs += getTransmitTimeMs(byteCountSum, downloadRateBytesPerMs);

			return delayResponseListSumMs;
		}
		catch(Exception e) {
			logger.error("Failed while getting file action response list delay time.", e);
			return 0L;
		}
	}
}
