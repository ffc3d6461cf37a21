package lorlelin.communication.perfmon;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * The system statistics are read from the latest Windows performance monitor log (a .csv file
 * in the logs folder of perfmon.properties): the row sampled nearest the time asked for.
 */
public class PerfmonProviderTest {

	@Test
	public void theRowNearestTheTimeIsReadFromTheLog() throws Exception {
		File dir = Files.createTempDirectory("PerfLogs").toFile();
		PerfmonConfig cfg = new PerfmonConfig();
		cfg.setWinPerfMonLogsDir(dir.getPath());
		File log = new File(dir, cfg.getWinPerfMonLogsFilename() + "000001" + cfg.getWinPerfMonLogsSuffix());
		FileOutputStream out = new FileOutputStream(log);
		out.write(("\"(PDH-CSV 4.0) (Coordinated Universal Time)(0)\",\"\\\\HOST\\Processor(_Total)\\% Processor Time\"\r\n"
				+ "\"05/21/2007 10:00:00.000\",\"12.5\"\r\n"
				+ "\"05/21/2007 10:05:00.000\",\"30.9\"\r\n").getBytes("US-ASCII"));
		out.close();

		Date at = new SimpleDateFormat(PerfLogReader.DATE_FORMAT).parse("05/21/2007 10:00:20.000");
		assertEquals(Arrays.asList("05/21/2007 10:00:00.000", "12.5"), new PerfmonProviderImpl().getSystemStatistics(at, cfg));
		log.delete();
		dir.delete();
	}
}
