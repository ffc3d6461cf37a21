package lorlelin.communication.filetransfer;

import java.io.File;

/**
 * Constants and helpers shared by the file transfer classes.
 */
public class FileTransferUtils
    {
    /**
     * Statuses are negative.
     */
    public static final int STATUS_IN_PROGRESS = -1;

    public static final int STATUS_NON_INIT = -2;

    public static final int STATUS_COMPLETE = -3;

    public static final int STATUS_ERROR = -4;

    private static final String IDENTIFIEER_FILE_SEPARATOR = "-";

    public static final int SEQUENCE_SIZE = 16384; // Number of bytes in each file sequence

    /**
     * One and a half times SEQUENCE_SIZE, so a batch reaches the limit after two full sequences.
     */
    public static final int MAXIMUM_TRANSFER_SIZE = 24576; // Maximum number of bytes to be transfered

    public static final int MAXIMUM_NUMBER_OF_ACKNOWLEDEGEMENT_FOR_RETRANMISSION = 3;

    public static final int MAXIMUM_NUMBER_OF_UNACKNOWLEDGE_PACKETS = 12; // Maximum number of unacknowledged sequences

    /**
     * Returns the name unchanged.
     */
    public static String naturalizeFileName(String name)
        {
        return name;
        }

    /**
     * Builds the identifier "sourceID--directoryName--fileName".
     */
    public static String createSourceFileIdentifier(int sourceID, String directoryName, String fileName)
        {
        // The separator is appended twice. sourceID -15, directory "a" and file "b.txt" give
        // "-15--a--b.txt".
        return new StringBuffer().append(sourceID).append(IDENTIFIEER_FILE_SEPARATOR)
                .append(IDENTIFIEER_FILE_SEPARATOR).append(directoryName).append(IDENTIFIEER_FILE_SEPARATOR)
                .append(IDENTIFIEER_FILE_SEPARATOR).append(fileName).toString();
        }

    /**
     * Number of sequences needed for the file, rounding up a partial last sequence.
     */
    public static int calculateTotalSequenceNumber(File file)
        {
        try
            {
            int counter = 0;
            // 40000 bytes: 40000 % 16384 = 7232, so 40000 / 16384 = 2 plus 1 gives 3. Exactly
            // 32768 gives 2. An empty or missing file (length 0) gives 0.
            long rem = file.length() % SEQUENCE_SIZE;
            if(rem > 0)
                {
                counter = (int) (Math.floor((file.length() / SEQUENCE_SIZE)) + 1);
                }
            else
                {
                counter = Math.round(file.length() / SEQUENCE_SIZE);
                }
            return counter;
            }
        catch (Exception e)
            {
            return (0);
            }
        }
    }
