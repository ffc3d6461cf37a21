/*
 * Builds ImageMagick convert command lines that turn one image file into a thumbnail, runs them
 * through the native helper runtimeExec_native, and returns the bytes of the file that was
 * written. There are two entry paths. The string-parameter getThumbnailData assembles its options
 * one by one and can afterwards strip the embedded EXIF thumbnail with jhead. The int-parameter
 * overloads pick an output path and hand off to generateThumbnail, which uses fixed option sets.
 * Both paths end in readThumbnailFromFile, which loads the output and deletes it when
 * THUMBNAIL_REMOVE is set. Tool paths, the output directory and the test flags are static fields
 * shared by every call, and main loads the JNI library before any conversion runs.
 */
package lorlelin.webTop.device.webDisk.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import lorlelin.webTop.client.apps.nas.StreamGobbler;

public class ThumbnailGeneratorWithNativeTools {

    /**
     * Set once by the static initializer; every command array built here starts with this value as
     * the program to run.
     */
    private static String IMAGE_CONVERTER;
    private static String JHEAD_COMMAND;
    /**
     * Directory and name prefix for output files. They are not final because testTumbnailForIPhone
     * redirects them for the whole process.
     */
    private static String DEFAULT_THUMBNAIL_PATH;
    private static String DEFAULT_THUMBNAIL_PREFIX;

    private static final int EXEC_TIME_OUT = 30000;

    /**
     * A request for exactly this size selects the crop-to-fill branch of generateThumbnail; any
     * other size gets the plain fit-inside resize.
     */
    private static final int DEFAULT_THUMBNAIL_WIDTH = 96;
    private static final int DEFAULT_THUMBNAIL_HEIGHT = 96;

    /**
     * When true, runExec collects the process output through StreamGobbler threads instead of only
     * waiting for the exit.
     */
    private static boolean THUMBNAIL_GET_OUTPUT = false;
    /**
     * Test mode: getThumbnailData appends every option to the output file name, so each option
     * combination leaves a distinct file.
     */
    private static boolean THUMBNAIL_TEST = false;
    /**
     * When true, readThumbnailFromFile deletes the output file once it has been read, so the
     * temporary directory does not grow with each request.
     */
    private static boolean THUMBNAIL_REMOVE = true;

    /**
     * System property names read by testTumbnailForIPhone to override its defaults, for example
     * -Dwidth=200.
     */
    private static final String TRANSCODING_KEY_WIDTH = "width";
    private static final String TRANSCODING_KEY_HEIGHT = "height";
    private static final String TRANSCODING_KEY_COLOR = "color";
    private static final String TRANSCODING_KEY_FORMAT = "format";
    private static final String TRANSCODING_KEY_QUALITY = "quality";
    private static final String TRANSCODING_KEY_CANVAS_WIDTH = "canvas_width";
    private static final String TRANSCODING_KEY_CANVAS_HEIGHT = "canvas_height";
    private static final String TRANSCODING_KEY_FIT = "fit";
    private static final String TRANSCODING_KEY_META_DATA = "metadata";
    private static final String TRANSCODING_KEY_AUTO_ORIENT = "auto_orient";

    /**
     * Values compared against the fit and metaData arguments. Any fit other than FIT_MINIMUM or
     * FIT_EXACT, FIT_MAXIMUM included, adds no geometry suffix.
     */
    private static final String TRANSCODING_FORMAT_FIT_MINIMUM = "FIT_MINIMUM";
    private static final String TRANSCODING_FORMAT_FIT_MAXIMUM = "FIT_MAXIMUM";
    private static final String TRANSCODING_FORMAT_FIT_EXACT = "FIT_EXACT";
    private static final String TRANSCODING_FORMAT_MD_NO_META_DATA = "NO_META_DATA";
    private static final String TRANSCODING_FORMAT_MD_NO_THUMBNAIL = "NO_THUMBNAIL";

    /**
     * The jhead flag passed together with the output path when metaData is NO_THUMBNAIL.
     */
    private static final String JHEAD_REMOVE_THUMBNAIL = "-dt";

    public static int errorCount = 0;
    /**
     * Incremented each time readThumbnailFromFile finds no output file; the test loops print it on
     * every iteration.
     */
    public static int errorReadCount = 0;

    static {
        // The fixed install path is used if it exists; otherwise the bare command name is passed
        // to the native exec helper unchanged.
        String imCommand = "/usr/priritia/ImageMagick/bin/convert";
        File imFile = new File(imCommand);
        if (imFile.exists()) {
            IMAGE_CONVERTER = imCommand;
        } else {
            IMAGE_CONVERTER = "convert";
        }
        String jheadCommand = "/usr/priritia/jhead";
        File jheadFile = new File(jheadCommand);
        if (jheadFile.exists()) {
            JHEAD_COMMAND = jheadCommand;
        } else {
            JHEAD_COMMAND = "jhead";
        }
        // The output directory and prefix are set here rather than at their declarations so that
        // both sit with the tool lookup.
        DEFAULT_THUMBNAIL_PATH = "/tmp/priritiaThumb";
        DEFAULT_THUMBNAIL_PREFIX = "priritiaThumb_";
    }

    /**
     * Compares two paths after resolving them. If resolution fails, the comparison falls back to
     * the paths as given, so both may still point to one file through links.
     */
    private static boolean isFileEqual(File file1, File file2) {
        try {
            // Canonical form removes "." and ".." segments and resolves symbolic links, so
            // "/a/./b.jpg" and "/a/b.jpg" compare equal.
            file1 = file1.getCanonicalFile();
            file2 = file2.getCanonicalFile();
        } catch (IOException e) {
        }
        return file1.equals(file2);
    }

    /**
     * Builds the convert arguments in the order ImageMagick applies them: -size and -filter come
     * before the input is read, then the resize geometry, then optional orient, format, quality
     * and background, then a centred -extent to the canvas size. fit, metaData and autoOrient must
     * not be null, because equals is called on each of them; width, height, format and the other
     * strings are concatenated as given. Returns null when the input is missing.
     */
    public static byte[] getThumbnailData(String width, String height, String filter, String fileNamePath, 
                                   String color, String format, String quality, String canvasWidth, 
                                   String canvasHeight, String fit, String metaData, String autoOrient){
        if (com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler.getVerboseStatus()) {
            System.out.println(" New method for IPhone >");
        }

        // The map keys are decimal index strings. tmpCmdCount is always the next free slot and
        // ends as the argument count, which sizes the final array.
        HashMap tmpCmdMap = new HashMap();
        int tmpCmdCount = 0;
        
        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), IMAGE_CONVERTER);

        // -size is a hint given to the decoder before the input file is read, so it must come
        // before fileNamePath.
        tmpCmdMap.put(Integer.toString(tmpCmdCount++), "-size");
        String sizeOpt = width + "x" + height;
        tmpCmdMap.put(Integer.toString(tmpCmdCount++), sizeOpt);

        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), "-filter");
        String filterOpt = "Point";
        if (filter != null) {
            filterOpt = filter;
        }
        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), filterOpt);

        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), fileNamePath);

        // ImageMagick -thumbnail also strips profiles and comments, so NO_META_DATA swaps it in
        // for -resize while keeping the same geometry.
        String thumbnailOpt = "-resize";
        if (metaData.equals(TRANSCODING_FORMAT_MD_NO_META_DATA)) {
            thumbnailOpt = "-thumbnail";
        }
        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), thumbnailOpt);
        // These are ImageMagick geometry suffixes: "^" scales until the box is covered, and "!"
        // ignores the aspect ratio. With width 96, height 96 and FIT_EXACT the argument becomes
        // "96x96!".
        String fitOpt = null;
        if (fit.equals(TRANSCODING_FORMAT_FIT_MINIMUM)) {
            fitOpt = "^";
        } else if (fit.equals(TRANSCODING_FORMAT_FIT_EXACT)) {
            fitOpt = "!";
        }
        if (com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler.getVerboseStatus()) {
            System.out.println("fit= " + fit + ", fitOpt= " + fitOpt);
        }
        String thumbSizeOpt = sizeOpt;
        if (fitOpt != null) {
            thumbSizeOpt = thumbSizeOpt + fitOpt;
        }
        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), thumbSizeOpt);

        // Only the exact string "True" turns orientation on; "true" or an empty string leave it
        // off.
        String autoOrientOpt = null;
        if (autoOrient.equals("True")) {
            autoOrientOpt = "-auto-orient";
        }
        if (autoOrientOpt != null) {
            tmpCmdMap.put(Integer.toString(tmpCmdCount ++), autoOrientOpt);
        }

        // Each option and its value are added as a pair only when the value is non-null, so the
        // argument indices stay contiguous.
        if (format != null) {
            tmpCmdMap.put(Integer.toString(tmpCmdCount ++), "-format");
            tmpCmdMap.put(Integer.toString(tmpCmdCount ++), format);
        }
        if (quality != null) {
            tmpCmdMap.put(Integer.toString(tmpCmdCount ++), "-quality");
            tmpCmdMap.put(Integer.toString(tmpCmdCount ++), quality);
        }
        if (color != null) {
            tmpCmdMap.put(Integer.toString(tmpCmdCount ++), "-background");
            tmpCmdMap.put(Integer.toString(tmpCmdCount ++), color);
        }

        // -extent pads or crops the resized image to the canvas around its centre, filled with the
        // -background colour when one was given. Canvas 120x80 around a 96x96 image adds 12 pixels
        // on each side horizontally and crops 8 pixels top and bottom.
        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), "-gravity");
        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), "center");
        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), "-extent");
        String canvasSizeOpt = String.valueOf(canvasWidth) + "x" + String.valueOf(canvasHeight);
        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), canvasSizeOpt);

        // Called after the options are built but before the output argument is added; a missing
        // input or a failed lookup ends the request with null.
        String fileOutNamePath = createThumbnailOutName(fileNamePath);
        if (fileOutNamePath == null) {
            tmpCmdMap.clear();
            return null;
        }
        // Example with defaults, input /p/b.jpg, empty fit, metaData and autoOrient: the name
        // gains
        // "-size.96x96.-filter.Point.-resize.96x96.-format.jpg.-quality.90.-background.white.-gravity.center.-extent.96x96."
        // and then "jpg". Only arguments that start with "/" are skipped, so a relative input path
        // is appended as well.
        if (THUMBNAIL_TEST) {
            // In test mode the options are encoded into the output file name
            for (int i=1; i < tmpCmdCount; i ++) {
                if (!((String)tmpCmdMap.get(Integer.toString(i))).startsWith("/")) {
                    if (((String)tmpCmdMap.get(Integer.toString(i))).endsWith("!")) {
                        fileOutNamePath = fileOutNamePath + "FIT_EXACT.";
                    } else if (((String)tmpCmdMap.get(Integer.toString(i))).endsWith("^")) {
                        fileOutNamePath = fileOutNamePath + "FIT_MINIMUM.";
                    } else {
                        fileOutNamePath = fileOutNamePath + (String)tmpCmdMap.get(Integer.toString(i)) + ".";
                    }
                }
            }
            // Add the image format as extension
            fileOutNamePath = fileOutNamePath + format;
        }

        // A "jpg:" style prefix makes ImageMagick choose the output encoder from the prefix
        // instead of the file extension.
        tmpCmdMap.put(Integer.toString(tmpCmdCount ++), (format != null) ? format + ":" + fileOutNamePath : fileOutNamePath);

        // The map is copied into an array in key order 0 to tmpCmdCount-1, which is the argv order
        // the native helper receives.
        String[] finalCommandArray = new String[tmpCmdCount];
        if (com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler.getVerboseStatus()) {
            System.out.print("[Java side] ImageMagick finalCommandArray = ");
        }
        for (int i=0; i < tmpCmdCount; i ++) {
            finalCommandArray[i] = (String)tmpCmdMap.get(Integer.toString(i)); 
            System.out.print(finalCommandArray[i] + " ");
        }
        System.out.println();
        tmpCmdMap.clear();

        long t0 = System.currentTimeMillis();
        // Runs synchronously. The output file is checked only afterwards, by
        // readThumbnailFromFile, so a failed conversion shows up as a null return there.
        PriritiaNASNativeUtils.runtimeExec_native(finalCommandArray);
        int dt = (int)(System.currentTimeMillis() - t0);
        System.out.println("JNI ImageMagick convert: time elapsed dt=" + dt);

        // jhead -dt edits the converted file in place, removing its embedded EXIF thumbnail, so it
        // must run after convert and before the file is read.
        if (metaData.equals(TRANSCODING_FORMAT_MD_NO_THUMBNAIL)) {
            String[] jheadCommandArray = {
                JHEAD_COMMAND, 
                JHEAD_REMOVE_THUMBNAIL,
                fileOutNamePath
            };
            if (com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler.getVerboseStatus()) {
                System.out.print("[Java side] JHead CommandArray = ");
            }
            for (int i=0; i< jheadCommandArray.length; i++) {
                System.out.print(jheadCommandArray[i] + " ");
            }
            System.out.println();

            t0 = System.currentTimeMillis();
            PriritiaNASNativeUtils.runtimeExec_native(jheadCommandArray);
            dt = (int)(System.currentTimeMillis() - t0);
            System.out.println("JNI JHead convert: time elapsed dt=" + dt);
        }

        return readThumbnailFromFile(fileOutNamePath);
    }

    /**
     * Maps an input path to DEFAULT_THUMBNAIL_PATH/DEFAULT_THUMBNAIL_PREFIX plus the input's file
     * name; /x/b.jpg becomes "<dir>/<prefix>b.jpg". Inputs with the same name from different
     * folders share one output path. Returns null if the input does not exist. On any other
     * exception it logs and returns whatever path had been built, which may be null.
     */
    private static String createThumbnailOutName(String fileNamePath) {

        String fileOutPath = null;
        try {
            File file = new File(fileNamePath);
            if(!file.exists()){
                System.out.println("No Such File!!! : " + fileNamePath);
                return null;
            }

            String onlyFileName = file.getName();
            String priritiaThumbPath = DEFAULT_THUMBNAIL_PATH;
            String priritiaThumbFileName = DEFAULT_THUMBNAIL_PREFIX + onlyFileName;
            fileOutPath = priritiaThumbPath + File.separator + priritiaThumbFileName;

            // mkdir creates only the last path element. If it fails, the output goes straight into
            // /tmp, keeping the prefixed file name.
            if(!(new File(priritiaThumbPath).exists())) {
                boolean success = (new File(priritiaThumbPath)).mkdir();
                if (!success) {
                    System.out.println(" Directory creation failed :" + priritiaThumbPath);
                    fileOutPath = "/tmp" + File.separator + priritiaThumbFileName;
                }
            }
            if (com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler.getVerboseStatus()) {
                System.out.println("fileOutPath = " + fileOutPath);
            }
        } catch(Exception e){
            System.out.println("Thumbnail Error: '" + fileNamePath +"', " + e);
        }

        return fileOutPath;
    }

    /**
     * Computes the output path the same way createThumbnailOutName does, then hands off to the
     * four-argument overload. Returns null when the input is missing or when any exception is
     * thrown.
     */
    public static byte[] getThumbnailData(int width, int height, String fileNamePath){

        try {
            File file = new File(fileNamePath);
            if(!file.exists()){
                System.out.println("No Such a file!!! : " + fileNamePath);
                return null;
            }

            String onlyFileName = file.getName();
            String fileOutPath = null;
            String priritiaThumbPath = DEFAULT_THUMBNAIL_PATH;
            String priritiaThumbFileName = DEFAULT_THUMBNAIL_PREFIX + onlyFileName;
            fileOutPath = priritiaThumbPath + File.separator + priritiaThumbFileName;

            if(!(new File(priritiaThumbPath).exists())) {
                boolean success = (new File(priritiaThumbPath)).mkdir();
                if (!success) {
                    System.out.println(" Directory creation failed :" + priritiaThumbPath);
                    fileOutPath = "/tmp" + File.separator + priritiaThumbFileName;
                }
            }
            if (com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler.getVerboseStatus()) {
                System.out.println("fileOutPath = " + fileOutPath);
            }

            // The path chosen here is passed on unchanged; the overload below refuses it when it
            // resolves to the input file itself.
            return getThumbnailData(width, height, fileNamePath, fileOutPath);

        } catch(Exception e){
            System.out.println("Thumbnail Error: '" + fileNamePath +"', " + e);
            return null;
        }
    }

    /**
     * Generates into fileNameOutPath and returns that file's bytes. readThumbnailFromFile runs in
     * both branches, so its result depends on what exists at fileOutPath at that moment.
     */
    public static byte[] getThumbnailData(int width, int height, String fileNamePath, String fileNameOutPath){

        String fileInPath = fileNamePath;
        String fileOutPath = fileNameOutPath;

        try {
            File file1 = new File(fileInPath);
            File file2 = new File(fileOutPath); 

            // Keeps convert from writing its output over the source image when both paths resolve
            // to the same file.
            if (fileOutPath != null && !isFileEqual(file1, file2)) {
                generateThumbnail(width, height, fileInPath, fileOutPath);
            } else {
                System.out.println("Error! Wrong fileOutPath = " + fileOutPath);
            }

            return readThumbnailFromFile(fileOutPath);

        } catch(Exception e){
            System.out.println("Thumbnail JPEG Generating Error: '" + fileNamePath + "', " + e);
            return null;
        }
    }

    /**
     * Two fixed recipes. At 96x96, "^" scales until the box is covered and -extent crops the
     * centre: a 400x300 source becomes 128x96 and is cut to 96x96, with -strip removing metadata.
     * Other sizes only fit inside the box while keeping the aspect ratio: 400x300 at 200x200 gives
     * 200x150, with no extent and no strip.
     */
    private static void generateThumbnail(int width, int height, String fileInName, String fileOutName) {
        String sizeOpt = String.valueOf(width) + "x" + String.valueOf(height);

        String[] commandArray = null;
        if (width == DEFAULT_THUMBNAIL_WIDTH && height == DEFAULT_THUMBNAIL_HEIGHT) {
            commandArray = new String[] { 
                IMAGE_CONVERTER, 
                "-size", sizeOpt, 
                fileInName, 
                "-auto-orient",
                "-background", "\"#000000\"",
                "-quality", "0.80",
                "-strip",
                "-gravity", "center",
                "-resize", sizeOpt + "^",
                "-extent", sizeOpt, 
                fileOutName 
            };
        } else {
            commandArray = new String[] { 
                IMAGE_CONVERTER, 
                "-size", sizeOpt, 
                fileInName, 
                "-auto-orient",
                "-background", "\"#000000\"",
                "-quality", "0.85",
                "-gravity", "center",
                "-resize", sizeOpt, 
                fileOutName 
            };
        }

		String cmmdStr = " ";
		for (int i=0; i< commandArray.length; i++) {
		    cmmdStr = cmmdStr + commandArray[i] + " ";
		}
		System.out.println("commandArray = " +  cmmdStr);

        long t0 = System.currentTimeMillis();
        // Blocks until the native call returns; the elapsed time is printed on every call, not
        // only in verbose mode.
        PriritiaNASNativeUtils.runtimeExec_native(commandArray);
        int dt = (int)(System.currentTimeMillis() - t0);
        System.out.println("JNI ImageMagick convert: time elapsed dt=" + dt);
    }

    /**
     * A variant that resizes only when the source is larger than the box (">" suffix), then pads
     * to the exact size on a white background. A 50x40 source stays 50x40 and is centred on a
     * 96x96 canvas.
     */
    private static void thumbnailGeneratorImageMagickCommands(int width, int height, String fileInName, String fileOutName) {
        String sizeOpt = String.valueOf(width) + "x" + String.valueOf(height);
        String thumbSizeOpt = sizeOpt + ">";

        String[] commandArray = { 
                IMAGE_CONVERTER, 
                "-size", sizeOpt,
                "-filter", "Point",
                fileInName, 
                "-thumbnail", thumbSizeOpt,
                "-background", "white",
                "-gravity", "center",
                "-extent", sizeOpt, 
                fileOutName 
        };
        if (com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler.getVerboseStatus()) {
            String cmmdStr = " ";
            for (int i=0; i< commandArray.length; i++) {
                cmmdStr = cmmdStr + commandArray[i] + " ";
            }
            System.out.println("commandArray = " +  cmmdStr);
        }
        int timeout = 120000;

        long t0 = System.currentTimeMillis();
        PriritiaNASNativeUtils.runtimeExec_native(commandArray);
        int dt = (int)(System.currentTimeMillis() - t0);
        System.out.println("JNI ImageMagick convert: time elapsed dt=" + dt);
    }

    /**
     * Reads the whole file into a buffer sized from File.length, whose value is cast to int, and
     * returns it. Returns null and counts in errorReadCount when the file is missing; returns null
     * on any Throwable.
     */
    public static byte[] readThumbnailFromFile(String fullFileName) {
        if (com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler.getVerboseStatus()) {
            System.out.println("Reading " + fullFileName);
        }
        File file = null;
        FileInputStream fin = null;
        try {
            file = new File(fullFileName);
            if (!file.exists()) {
                System.out.println("Error!!! " + fullFileName + " NOT Exists!!!");
                errorReadCount ++;
                return null;
            }
            fin = new FileInputStream(file);
            // A single read call fills the buffer; the length is taken before reading, so it is
            // the size of the file at that moment.
            byte [] thumbData = new byte[((int) file.length())];
            fin.read(thumbData);
            // Deleting here comes after the bytes are already in memory, so the returned array
            // does not depend on the file.
            if (THUMBNAIL_REMOVE) {
                file.delete();
                if (com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingHandler.getVerboseStatus()) {
                    System.out.println("Temp thumbnail file is deleted.");
                }
            }
            return thumbData;
        } catch (Throwable e) {
            System.out.println("Error in fetchObject: " + e);
            return null;
        } finally {
            // The finally block also runs on the missing-file and error paths. It deletes again
            // when THUMBNAIL_REMOVE is set; File.delete on a file already removed just returns
            // false.
            System.out.println("readTumbnail from file Done!");
            try {
            	if (THUMBNAIL_REMOVE) {
            		if (file != null) {
            			file.delete();
            		}
            	}
            	if (fin != null) {
                	fin.close();
            	}
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Runs a command through Runtime.exec without a shell, so each array element reaches the
     * program as one argument. Exceptions are logged and give null.
     */
    private static String runExec(String[] command, int timeout) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            if (THUMBNAIL_GET_OUTPUT) {
                StreamGobbler stdinReader = new StreamGobbler("stdin", process.getInputStream());
                StreamGobbler stderrReader = new StreamGobbler("stderr", process.getErrorStream());
                stdinReader.start();
                stderrReader.start();
                process.waitFor();
                process.wait(timeout);
                String result = stdinReader.getResult(timeout);
                process.destroy();
                return result;
            } else {
                process.waitFor();
                process.destroy();
            }
        } catch (Exception e) {
            System.out.println("Exception while trying to execute e=" + e.getMessage());
        }
        return null;
    }

    /**
     * Deletes the direct entries of folder, then folder itself. File.delete fails on non-empty
     * directories, so a nested subfolder with content keeps both it and folder in place.
     */
    public static void deleteTmpTumbnial (String folder) {
        File file = new File(folder);

        File[] files = file.listFiles();

        if (files != null) {
            for(int fileInList=0; fileInList<files.length; fileInList++) {
                files[fileInList].delete();
            }
        }

        file.delete();

    }

    /**
     * A stress loop over the fixed directory: each pass generates a 96x96 thumbnail for every
     * entry and then clears the output directory. The directory must exist, because its listing is
     * used without a null check.
     */
    public static void test() {

        String dir = "/shares/Public/Pictures/ImageTest4Exec/blank";
        int iter = 100000;

        System.out.println("Image dir= " + dir + ", no. of iteration= " + iter);

        new ThumbnailGeneratorWithNativeTools();

        for(int i = 0; i < iter; i++) {

            System.out.println("\n\n    i= " + i + " ########  errorCount= " + errorCount + ", errorReadCount= " + errorReadCount + "\n");

            File file = new File(dir);

            File[] files = file.listFiles();


            for(int fileInList=0; fileInList<files.length; fileInList++) {


                String fileName = files[fileInList].getAbsolutePath();
                System.out.println("fileName= " + fileName);

                getThumbnailData(DEFAULT_THUMBNAIL_WIDTH, DEFAULT_THUMBNAIL_HEIGHT, fileName);


            }

            // Clearing after each pass empties the default directory; outputs that fell back to
            // /tmp are not touched.
            deleteTmpTumbnial(DEFAULT_THUMBNAIL_PATH);

        }

    }


    /**
     * Same loop as test, with the directory and iteration count taken from the caller.
     */
    public static void testOld(String dirPath, int it) {

        String dir = dirPath;
        int iter = it;

        System.out.println("Image dir= " + dir + ", no. of iteration= " + iter);

        new ThumbnailGeneratorWithNativeTools();

        for(int i = 0; i < iter; i++) {

            System.out.println("\n\n    i= " + i + " ########  errorCount= " + errorCount + ", errorReadCount= " + errorReadCount + "\n");

            File file = new File(dir);

            File[] files = file.listFiles();

            for(int fileInList=0; fileInList<files.length; fileInList++) {

                String fileName = files[fileInList].getAbsolutePath();
                System.out.println("fileName= " + fileName);

                getThumbnailData(DEFAULT_THUMBNAIL_WIDTH, DEFAULT_THUMBNAIL_HEIGHT, fileName);
            }

            deleteTmpTumbnial(DEFAULT_THUMBNAIL_PATH);

        }
    }

    /**
     * Switches the process into test mode and keeps output files. It writes to a relative
     * directory with no prefix, so the results land under the working directory and are named by
     * their options.
     */
    public static void testTumbnailForIPhone() {

        THUMBNAIL_TEST = true;
        THUMBNAIL_REMOVE = false;
        
        // These assignments change the static fields used by every later call in this JVM, not
        // only by this test.
        DEFAULT_THUMBNAIL_PATH = "./priritiaThumb";
        DEFAULT_THUMBNAIL_PREFIX = "";

        String width = "96";
        String height = "96";

        String filter = "Point";

        String fileNamePath = "";

        String color = "white";
        String format = "jpg";
        String quality = "90";

        String canvasWidth = width;
        String canvasHeight = height;

        // fit, metaData and autoOrient default to empty strings rather than null because
        // getThumbnailData calls equals on them.
        String fit = "";
        String metaData = "";
        String autoOrient = "";
        
        if (System.getProperty(TRANSCODING_KEY_WIDTH) != null) {
            width = System.getProperty(TRANSCODING_KEY_WIDTH);
        }
        if (System.getProperty(TRANSCODING_KEY_HEIGHT) != null) {
            height = System.getProperty(TRANSCODING_KEY_HEIGHT);
        }

        if (System.getProperty("filter") != null) {
            filter = System.getProperty("filter");
        }

        // The input file is the only required property; without it the JVM exits with status 0
        // before any command runs.
        if (System.getProperty("file") != null) {
            fileNamePath = System.getProperty("file");
        } else {
            System.out.println("Image file name is missing !");
            System.exit(0);
        }

        if (System.getProperty(TRANSCODING_KEY_COLOR) != null) {
            color = System.getProperty(TRANSCODING_KEY_COLOR);
        }

        if (System.getProperty(TRANSCODING_KEY_FORMAT) != null) {
            format = System.getProperty(TRANSCODING_KEY_FORMAT);
        }

        if (System.getProperty(TRANSCODING_KEY_QUALITY) != null) {
            quality = System.getProperty(TRANSCODING_KEY_QUALITY);
        }

        if (System.getProperty(TRANSCODING_KEY_CANVAS_WIDTH) != null) {
            canvasWidth = System.getProperty(TRANSCODING_KEY_CANVAS_WIDTH);
        }

        if (System.getProperty(TRANSCODING_KEY_CANVAS_HEIGHT) != null) {
            canvasHeight = System.getProperty(TRANSCODING_KEY_CANVAS_HEIGHT);
        }

        if (System.getProperty(TRANSCODING_KEY_FIT) != null) {
            fit = System.getProperty(TRANSCODING_KEY_FIT);
        }

        if (System.getProperty(TRANSCODING_KEY_META_DATA) != null) {
            metaData = System.getProperty(TRANSCODING_KEY_META_DATA);
        }

        if (System.getProperty(TRANSCODING_KEY_AUTO_ORIENT) != null) {
            autoOrient = System.getProperty(TRANSCODING_KEY_AUTO_ORIENT);
        }
        System.out.println("New method>");
        // The returned bytes are ignored; in test mode the output file stays on disk, because
        // THUMBNAIL_REMOVE was turned off above.
        getThumbnailData(width, height, filter, fileNamePath, color, format, quality, canvasWidth, canvasHeight, fit, metaData, autoOrient);
    }

    /**
     * The JNI library must be loaded before runtimeExec_native is called; main does that and then
     * runs the iPhone option test.
     */
    public static void main(String[] args) {

        String dir = ".";
        int iter = 1;

        if(args != null &&  args.length > 1 && args[0] != null && args[1] != null
                && args[0].length() > 0) {

            dir = args[0];
            // Integer.parseInt throws NumberFormatException when the second argument is not a
            // whole number.
            iter = Integer.parseInt(args[1]);
        }

        // Load JNI functions
        PriritiaNASNativeUtils.loadLibrary();

        new ThumbnailGeneratorWithNativeTools();
        
        // For IPhone test!
        testTumbnailForIPhone();
    }
}
