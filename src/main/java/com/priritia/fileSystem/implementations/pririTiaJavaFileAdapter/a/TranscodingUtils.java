package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a;

import com.priritia.util.StringUtil;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class TranscodingUtils {

    private static Logger LOGGER = LoggerFactory.getLogger(TranscodingUtils.class);
    /**
     * Read once when the class loads, so later log level changes don't toggle the per-token debug
     * output.
     */
    private static boolean DEBUG = LOGGER.isDebugEnabled();
    /**
     * for transcoding parameter string
     */
    public static final String TRANSCODING_BLANK = " ";
    public static final String TRANSCODING_COMMA = ".";
    private static final String BLANK_PATTERN = "\\s+|\\t+|\\r+|\\n+";
    public static final String EQUAL_PATTERN = "=";
    private static final String DOUBLE_QUOTA = "\"";
    private static final String SINGLE_QUOTA = "'";
    /**
     * for transcoding parameter color number check
     */
    private static final int HEX_16 = 16;
    public static final String HEX_HEADER = "0x";
    public static final String CACHE_FILE_STARTNAME = "Cache";

    /**
     *
     * @param transcodingString
     * @return return a HashMap with String key and String value, both of them are without
     * single quote or double quote
     * @throws PririTiaException
     */
    public static Map getTranscodingParamMap(String transcodingString)
            throws PririTiaException {
        // Tokens are split on whitespace, so a quoted value cannot contain spaces. Example:
        // Width=100 color='0xFF0000' gives {width=100, color=0xFF0000}.
        Map map = new HashMap(11);
        try {
            if (StringUtil.isEmpty(transcodingString)) {
                throw new PririTiaException("TranscodingString  is null! ");
            }
            transcodingString = transcodingString.trim();
            StringTokenizer st = new StringTokenizer(transcodingString);
            int count = st.countTokens();
            String[] nameValueParam = new String[count];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                nameValueParam[i++] = token;
            }
            for (int j = 0; j < nameValueParam.length; j++) {
                if (DEBUG) {
                    StringBuffer debugInfo = new StringBuffer();
                    debugInfo.append("getTranscodingParamMap [").append(j).append("] ");
                    debugInfo.append(nameValueParam[j]);
                    LOGGER.debug(debugInfo.toString());
                }
                setNameValueString(nameValueParam[j], map, EQUAL_PATTERN);
            }
        } catch (Exception e) {
            LOGGER.debug(e.getMessage());
            // Every failure, including empty input and bad tokens, leaves as a PririTiaException
            // carrying only the original message.
            throw new PririTiaException(e.getMessage());
        }
        return map;

    }

    /**
     *
     * @param nameValueString
     *            the string whose format meets nameValue
     * @param map
     *            the map will store nameValueString,the map's key is nameValueString's
     *            left name,the map 's value is nameValueString's valued, both of them are
     *            without any single quote or any double quote
     * @param splitChar
     * @throws PririTiaException
     */
    public static void setNameValueString(String nameValueString, Map map, String splitChar)
            throws PririTiaException {
        if (nameValueString == null || map == null) {
            throw new PririTiaException("Parameter is null! ");
        }
        int length = nameValueString.length();
        // Split at the first separator only, matched literally, so a=b=c gives key a and value
        // b=c.
        int equalSignIndex = nameValueString.indexOf(splitChar);
        if (equalSignIndex == -1) {
            throw new PririTiaException("Format is not correct ");
        }
        // if equal index is 0, it is error
        // if equal index is the last one, it is error
        if ((equalSignIndex == 0) || (equalSignIndex == (length - 1))) {
            throw new PririTiaException("Format is not correct ");
        }

        String key = nameValueString.substring(0, equalSignIndex);

        String value = nameValueString.substring(equalSignIndex + 1);
        int valueLen = value.length();
        String start = value.substring(0, 1);
        String end = value.substring(valueLen - 1, valueLen);
        // if start or end contains single or double quota,then
        // check format is correct or not
        if (start.equals(SINGLE_QUOTA) || start.equals(DOUBLE_QUOTA)
                || end.equals(SINGLE_QUOTA)
                || end.equals(DOUBLE_QUOTA)) {
            // A value starting or ending with a quote must be wrapped in one matching pair; that
            // pair is stripped, so '' gives an empty value.
            if ((valueLen == 1) || (!start.equals(end))) {
                throw new PririTiaException("Format is not correct");
            }
            // delete single or double quota
            value = value.substring(1, (valueLen - 1));
        }
        // Keys are stored lowercased, so Width and width count as duplicates; the map is left
        // unchanged when this throws.
        if (map.containsKey(key.toLowerCase())) {
            throw new PririTiaException(
                    "This \"" + key + "\" have existed in HashMap, you can't set new value to it");
        }
        map.put(key.toLowerCase(), value);
    }

    public static int toHexInt(String value) throws PririTiaException {

        // Requires 0x plus exactly six digits, e.g. 0xFF8800 gives 16746496. The prefix is
        // case-sensitive.
        if (value.length() != 8) {
            throw new PririTiaException("TranscodingString's color incorrect");
        }

        if (value.startsWith(HEX_HEADER)) {
            int index = value.indexOf(HEX_HEADER);
            String temp = value.substring(index + HEX_HEADER.length());
            try {
                // parseInt also accepts a sign, so 0x-00001 gives -1, which isValidateColor
                // rejects.
                return Integer.parseInt(temp, HEX_16);
            } catch (Exception e) {
                throw new PririTiaException(e.getMessage());
            }
        } else {
            throw new PririTiaException("TranscodingString's color format incorrect");
        }
    }

    public static boolean isValidateColor(int value) {
        // True only for values fitting in 24 bits, 0 to 0xFFFFFF.
        return (value >= 0 && value <= 0xFFFFFF) ? true : false;
    }

}
