/*
 * Integer codes for video commands and their values. Output settings use IDs 10, 20 and 30, and
 * input controls use 100, 40, 50 and 60. Relative pan, tilt and zoom take only the sign values +1
 * or -1.
 */
package lorlelin.ui.support;

public class VideoConstants {

    // 视频输出行为的命令标识
    public static final int VIDEO_COMMAND_ID_RESOLUTION = 10;
    public static final int VIDEO_COMMAND_ID_FRAME_RATE = 20;
    public static final int VIDEO_COMMAND_ID_QUALITY = 30;

    public static final int VIDEO_VALUE_RESOLUTION_HIGH = 640;
    public static final int VIDEO_VALUE_RESOLUTION_MEDIUM = 320;

    /**
     * A larger value is a higher frame rate.
     */
    public static final int VIDEO_VALUE_FRAME_RATE_HIGH = 10;
    public static final int VIDEO_VALUE_FRAME_RATE_MEDIUM = 5;
    public static final int VIDEO_VALUE_FRAME_RATE_LOW = 1;

    /**
     * Lower numbers are better: 1 is best and 4 is poor.
     */
    public static final int VIDEO_VALUE_QUALITY_BEST = 1;
    public static final int VIDEO_VALUE_QUALITY_GOOD = 2;
    public static final int VIDEO_VALUE_QUALITY_NORMAL = 3;
    public static final int VIDEO_VALUE_QUALITY_POOR = 4;

    // 视频输入行为的命令标识
    public static final int VIDEO_COMMAND_ID_STATUS = 100;
    public static final int VIDEO_COMMAND_ID_RELATIVE_ZOOM = 40;
    public static final int VIDEO_COMMAND_ID_RELATIVE_PAN = 50;
    public static final int VIDEO_COMMAND_ID_RELATIVE_TILT = 60;

    /**
     * The sign sets the direction: +1 means right, down or in, and -1 means left, up or out.
     */
    public static final int VIDEO_VALUE_PAN_RIGHT = 1;
    public static final int VIDEO_VALUE_PAN_LEFT = -1;
    public static final int VIDEO_VALUE_TILT_DOWN = 1;
    public static final int VIDEO_VALUE_TILT_UP = -1;
    public static final int VIDEO_VALUE_ZOOM_IN = 1;
    public static final int VIDEO_VALUE_ZOOM_OUT = -1;

}
