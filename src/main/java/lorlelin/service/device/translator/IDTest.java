/*
 * Holds the numeric IDs for the services and messages used with the physical translator. Each
 * operation gets a Service ID and message IDs for its Input, Output and, where present, Exception.
 * Translator reads these constants to match an incoming service ID and message ID pair, and its
 * test routines use them to build requests. Many operations share the same common success, error
 * and input values.
 */
package lorlelin.service.device.translator;

public class IDTest
{
	/**
	 * Translator.processInputMessage replies with the literal 1141, the same value as this
	 * constant. Most Output IDs below reuse it too.
	 */
	public static final long COMMON_RespondSuccessOutput = 1141;
	public static final long COMMON_RespondErrorException = 1143;
	public static final long COMMON_RespondExecuteInput = 1142;
	/**
	 * These three values are the negatives of readMemoryService, writeMemoryService and
	 * GetRecordCountService.
	 */
	public static final long COMMON_BusyException = -(1152921504606846976L);
	public static final long COMMON_NotImplementedException = -(1152921504606846975L);
	public static final long COMMON_InvalidFormatException = -(1152921504606846974L);
	
	/**
	 * Several Input IDs here repeat COMMON_RespondExecuteInput (1142), so an input ID alone does
	 * not name the operation. It has to be read together with its Service ID.
	 */
	public static final long PreparePropertyUpdateService = 1041;
	public static final long PreparePropertyUpdateInput = 1158;
	public static final long PreparePropertyUpdateOutput = 1141;
	public static final long PreparePropertyUpdateException = 1143;
	public static final long CommitPropertyUpdateService = 1043;
	public static final long CommitPropertyUpdateInput = 1142;
	public static final long CommitPropertyUpdateOutput = 1141;
	public static final long CancelPropertyUpdatesService = 1042;
	public static final long CancelPropertyUpdatesInput = 1142;
	public static final long CancelPropertyUpdatesOutput = 1141;
	public static final long getDeviceIDsService = 1057;
	public static final long getDeviceIDsInput = 1142;
	public static final long getDeviceIDsOutput = 1173;
	public static final long OpenDeviceConnectionService = 1058;
	public static final long OpenDeviceConnectionInput = 1174;
	public static final long OpenDeviceConnectionOutput = 1141;
	/**
	 * The three connection exceptions share 1179, so this ID does not show which connection call
	 * failed.
	 */
	public static final long OpenDeviceConnectionException = 1179;
	public static final long CloseDeviceConnectionService = 1060;
	public static final long CloseDeviceConnectionInput = 1176;
	public static final long CloseDeviceConnectionOutput = 1141;
	public static final long CloseDeviceConnectionException = 1179;
	public static final long IsDeviceConnectionValidService = 1061;
	public static final long IsDeviceConnectionValidInput = 1177;
	public static final long IsDeviceConnectionValidOutput = 1178;
	public static final long IsDeviceConnectionValidException = 1179;
	
	
	public static final long addDeviceService = 1056;
	public static final long addDeviceInput = 1171;
	public static final long addDeviceOutput = 1141;
	public static final long addDeviceException = 1143;

	/**
	 * From here on, each operation uses one value for its service, input and output alone, one
	 * higher than the operation before. An input cannot be told from an output by ID. Translator's
	 * tests pass these values to MessageFactory.createInputMessage and processService.
	 */
	public static final long readMemoryService = 1152921504606846976L;
	public static final long readMemoryInput = 1152921504606846976L;
	public static final long readMemoryOutput = 1152921504606846976L;
	public static final long writeMemoryService = 1152921504606846977L;
	public static final long writeMemoryInput = 1152921504606846977L;
	public static final long writeMemoryOutput = 1152921504606846977L;

	public static final long GetRecordCountService = 1152921504606846978L;
	public static final long GetRecordCountInput = 1152921504606846978L;
	public static final long GetRecordCountOutput = 1152921504606846978L;
	public static final long getRecordIDsService = 1152921504606846979L;
	public static final long getRecordIDsServiceInput = 1152921504606846979L;
	public static final long getRecordIDsServiceOutput = 1152921504606846979L;
	public static final long getCurrentRecordIDService = 1152921504606846980L;
	public static final long getCurrentRecordIDInput = 1152921504606846980L;
	public static final long getCurrentRecordIDOutput = 1152921504606846980L;
	public static final long deleteRecordService = 1152921504606846981L;
	public static final long deleteRecordInput = 1152921504606846981L;
	public static final long deleteRecordOutput = 1152921504606846981L;
	public static final long getFCSpecificRecordService = 1152921504606846982L;
	public static final long getFCSpecificRecordInput = 1152921504606846982L;
	public static final long getFCSpecificRecordOutput = 1152921504606846982L;
	public static final long getFCSpecificDataService = 1152921504606846983L;
	public static final long getFCSpecificDataInput = 1152921504606846983L;
	public static final long getFCSpecificDataOutput = 1152921504606846983L;
	
	/**
	 * When processInputMessage matches this service and input pair, a source device ID of -2 sends
	 * the alarm to every registered agent. Any other ID sends it only to that device's agent.
	 */
	public static final long notifyAlarmService = 1077;
	public static final long notifyAlarmInput = 1190;
	public static final long notifyAlarmOutput = 1141;
	public static final long notifyAlarmException = 1143;

	/**
	 * This service paired with input 1142 makes Translator set a property refresh on the source
	 * device's agent.
	 */
	public static final long getPropertiesService = 1076;
	public static final long getPropertiesInput = 1142;
	public static final long getPropertiesOutput = 1141;
	public static final long getPropertiesException = 1143;

	
	/**
	 * Empty entry point, so running this class does nothing.
	 */
	public static void main(String args[]) {}
}
