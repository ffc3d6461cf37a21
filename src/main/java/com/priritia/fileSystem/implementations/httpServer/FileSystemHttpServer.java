/*
 * Serves a browsable HTML view of a SynchronizedFileSystem over plain sockets. start() runs an
 * accept loop on a new thread, and each connection gets a RequestHandler with its own thread. The
 * handler reads only the request line, takes its second space-separated token as the path, and
 * dispatches on its prefix: "/" or GetDir gives a directory listing, GetData streams file bytes in
 * chunks, and Thumb returns a 96 by 96 transcoded image. Listings build their links with the same
 * prefixes, so browsing leads back into these handlers. Content types come from the static
 * mimeTypes map, which only initMimeTypeMap fills and main calls before starting.
 */
package com.priritia.fileSystem.implementations.httpServer;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchronizedFileSystem;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingTranscodingHelper;
import com.priritia.fileSystem.FileSystemFactory;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Map;

import lorlelin.util.StringFunctions;

/**
 * A simple HTTP implementation that returns data from the file system.
 */

public class FileSystemHttpServer implements Runnable {
    /**
     * If the first 'directory' is listed with this, then the following data is path part is a
     * directory string.
     */
    private static final String COMMAND_GET_DIR = "GetDir";

    /**
     * If the first 'directory' is listed with this, then the following data is path part is a file
     * string.
     */
    private static final String COMMAND_GET_DATA = "GetData";

    /**
     * Listings only emit links with this prefix for files whose extension is JPG.
     */
    private static final String COMMAND_GET_THUMBNAIL = "Thumb";

    private SynchronizedFileSystem supplier;

    private int port;

    private ServerSocket serverSocket;

    /**
     * Checked once per accepted connection. The loop stops when accept throws, or after the next
     * connection once this flag is cleared.
     */
    private boolean keepRunning = false;

    public FileSystemHttpServer(int port, SynchronizedFileSystem supplier) {
        super();
        this.supplier = supplier;
        this.port = port;
    }

    public void start() {
        keepRunning = true;
        final Thread thread = new Thread(this);
        thread.start();
    }

    public void run() {
        try {

            // Binding happens on the server thread, so a failure such as the port already being in
            // use is only printed, never reported to the caller of start().
            serverSocket = new ServerSocket(port);

            while (keepRunning) {
                final Socket socket = serverSocket.accept();
                // The constructor starts its own thread, so the accept loop does not wait for a
                // request to finish.
                new RequestHandler(socket);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void end() {
        try {
            keepRunning = false;
            // Closing the socket makes the blocked accept throw; run catches and prints it, and
            // the server thread ends.
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public URL getURL() {
        try {
            // Always names localhost and the configured port, whatever address the socket is
            // really bound to.
            return new URL("http://localhost:" + port);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Class that handles the HTTP requests.
     */

    class RequestHandler implements Runnable {
        private final Socket socket;

        private static final String DEFAULT_MIME_TYPE = "text/html";

        public RequestHandler(Socket socket) {
            super();
            this.socket = socket;
            final Thread thread = new Thread(this);
            thread.start();
        }

        public void run() {
            try {
                final LineNumberReader lnr = new LineNumberReader(new InputStreamReader(socket
                        .getInputStream()));
                final String lineStr = lnr.readLine();
                System.out.println("lineStr: " + lineStr);
                // For example, "GET /GetDir/photos HTTP/1.0" gives the path "/GetDir/photos". A
                // null or one-token line throws here, and the socket is closed without a reply.
                final String[] subStrings = StringFunctions.separate(lineStr, ' ');
                final String path = subStrings[1];

                // A path that matches no prefix gets no response; the socket is just closed.
                if (path.equals("/")) {
                    handleDirectoryRequest(path);
                } else if (path.startsWith("/" + COMMAND_GET_DIR)) {
                    handleDirectoryRequest(truncateString(path, "/" + COMMAND_GET_DIR));
                } else if (path.startsWith("/" + COMMAND_GET_DATA)) {
                    handleDataRequest(truncateString(path, "/" + COMMAND_GET_DATA));
                } else if (path.startsWith("/" + COMMAND_GET_THUMBNAIL)) {
                    handleThumbnailRequest(truncateString(path, "/" + COMMAND_GET_THUMBNAIL));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs after every handler, even though each handler's writer close has
                    // already closed the socket's output.
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private String truncateString(String in, String cut) {
            // Assumes in starts with cut; for example, "/GetData/a/b.txt" with cut "/GetData"
            // gives "/a/b.txt".
            return in.substring(cut.length(), in.length());
        }

        private String getUrlStr(FileIdentifier file, boolean isDir, boolean isThumb) {
            // The prefix is joined directly to the file's path name. A directory gives "/GetDir"
            // plus the path; for a file, isThumb chooses between "/Thumb" and "/GetData".
            return "/" + (isDir ? COMMAND_GET_DIR : (isThumb ? COMMAND_GET_THUMBNAIL
                    : COMMAND_GET_DATA)) + file.getPathName();
        }

        private String getContentType(String fileName) {
            final String extensionStr = getExtension(fileName);
            // Keys are upper case, so "photo.jpg" gives "JPG" and then image/jpeg. An unknown
            // extension, or an empty map, falls back to text/html.
            final String mimeType = (String) mimeTypes.get(extensionStr);
            return (mimeType == null ? DEFAULT_MIME_TYPE : mimeType);
        }

        private String getExtension(String fileName) {
            final int separatorIndex = fileName.lastIndexOf('.');
            if (separatorIndex == -1) {
                return DEFAULT_MIME_TYPE;
            }
            // Only the text after the last dot counts; "archive.tar.gz" gives "GZ".
            return fileName.substring(separatorIndex + 1).toUpperCase();
        }

        private void handleDirectoryRequest(String path) throws Exception {
            // Only %20 is decoded; any other percent escape is passed to the file system
            // unchanged.
            path = StringFunctions.replaceAll(path, "%20", " ");
            final List children = supplier.getChildren(path);
            final FileIdentifier self = new FileIdentifier(supplier.getSession(), path);
            final FileIdentifier parent = self.getParent();

            System.out.println("Getting directory for: " + path);

            final PrintWriter out = new PrintWriter(socket.getOutputStream());
            writeHeader(out, DEFAULT_MIME_TYPE);
            out.print("<html><title>");
            out.print("Directory of ");
            out.print(path);
            out.println("</title><body>");
            out.print("Directory listing of: ");
            out.print(path);
            out.print(" (<a href=\"" + getUrlStr(parent, true, false) + "\">Up</a>)");
            out.print("<br/>");

            out.print("<ul>");

            // Each child is a GetFileInfoResponse. Directories link back to the GetDir handler and
            // files to the GetData handler.
            for (int i = 0; i < children.size(); i++) {
                final GetFileInfoResponse childInfo = (GetFileInfoResponse) children.get(i);
                final String name = childInfo.getFile().getName();
                out.print("<li>");
                final String urlStr = getUrlStr(childInfo.getFile(), childInfo.isDirectory(), false);
                if (childInfo.isDirectory()) {
                    out.print("(dir) <a href=\"" + urlStr + "\">" + name + "</a>");
                } else {
                    // Only add an image if this is image file.
                    if (getExtension(name).equals("JPG")) {
                        // The browser fetches each thumbnail with a separate request, which
                        // handleThumbnailRequest serves.
                        final String imageUrl = getUrlStr(childInfo.getFile(), childInfo
                                .isDirectory(), true);
                        out.print("<img src=\"" + imageUrl + "\" width=96 height=96 />");
                    }
                    out.print("<a href=\"" + urlStr + "\">" + name + "</a> ("
                            + childInfo.getSize() + " bytes)");
                }
                out.println("</li>");
            }
            out.println("</ul>");
            out.println("</body></html>");
            out.flush();
            // Closing the writer also closes the socket's output stream. With no Content-Length
            // header, that close is what ends the response body.
            out.close();
        }

        private void handleDataRequest(String path) throws Exception {
            final int CHUNK_SIZE = 32000;
            path = StringFunctions.replaceAll(path, "%20", " ");
            GetFileInfoResponse fileInfo = supplier.getFileInfoResponse(path);
            final String name = fileInfo.getFile().getName();
            final long length = fileInfo.getSize();

            final PrintWriter out = new PrintWriter(socket.getOutputStream());
            writeHeader(out, getContentType(name));

            // Reads in chunks of up to 32000 bytes; a 70000-byte file is read at offsets 0, 32000
            // and 64000, with sizes 32000, 32000 and 6000. For an empty file the loop never runs,
            // so only the header is sent.
            for (int i = 0; i < length; i += CHUNK_SIZE) {
                long size = length - i;
                if (size > CHUNK_SIZE) {
                    size = CHUNK_SIZE;
                }
                final byte data[] = supplier.readFile(fileInfo.getFile(), i, (int) size);
                // Bytes go straight to the socket stream, not through the PrintWriter. They land
                // after the header only because writeHeader already flushed it.
                socket.getOutputStream().write(data);
            }

            out.flush();
            out.close();
        }

        private void handleThumbnailRequest(String path) throws Exception {
            // This is the largest read requested. The data sent is whatever readFile returns, and
            // its length is printed below.
            final int MAX_THUMBNAIL_SIZE = 10 * 1024 * 1024;
            path = StringFunctions.replaceAll(path, "%20", " ");
            final GetFileInfoResponse fileInfo = supplier.getFileInfoResponse(path);
            final String name = fileInfo.getFile().getName();
            fileInfo.getSize();

            final PrintWriter out = new PrintWriter(socket.getOutputStream());
            // The content type comes from the file's own name, so a JPG file's thumbnail is
            // labelled image/jpeg.
            writeHeader(out, getContentType(name));

            // The transcoding string is passed into the FileIdentifier, so readFile is asked for
            // the file under these 96 by 96 scaling parameters.
            final String transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(96, 96);
            System.out.println("transcoding parmas: " + transcodingStr);
            final FileIdentifier transcodedFile = new FileIdentifier(supplier.getSession(), path,
                    transcodingStr);

            {
                final byte data[] = supplier
                        .readFile(transcodedFile, 0L, MAX_THUMBNAIL_SIZE);
                System.out.println("Got Thumbanil response: " + data.length);
                socket.getOutputStream().write(data);
            }

            out.flush();
            out.close();
        }

        /**
         * The header ends with a blank line and is flushed at once, because handlers write the
         * body directly to the socket stream and skip this writer's buffer.
         */
        private void writeHeader(PrintWriter out, String contentTypeStr) {
            out.println("HTTP/0.9 200 OK");
            out.println("Content-Type: " + contentTypeStr);
            out.println();
            out.flush();
        }
    }

    /*
     * Maps the extension string to a mime type.
     */
    private final static Map mimeTypes = new ConcurrentHashMap(100);

    /**
     * Keys are upper case to match getExtension. This private method is called only from main, so
     * a server started any other way has an empty map and serves every file as text/html.
     */
    private static void initMimeTypeMap() {
        mimeTypes.put("JPEG", "image/jpeg");
        mimeTypes.put("JPG", "image/jpeg");
        mimeTypes.put("GIF", "image/gif");
        mimeTypes.put("PNG", "image/png");
        mimeTypes.put("TXT", "text/plain");
        mimeTypes.put("ZIP", "application/zip");
        mimeTypes.put("DOC", "application/msword");
        mimeTypes.put("XLS", "application/vnd.ms-excel");
    }

    /**
     * Test program.
     * 
     * @param args
     *                   the command line parameters.
     */
    public static void main(String[] args) {
        // Must run before the server starts so the first requests already resolve content types.
        initMimeTypeMap();

        final String username = "demouser";
        System.out.println("Starting demo. user: " + username);

        // The session ID is the username with "_0001" appended, and it is paired with the username
        // itself.
        final SessionIdentifier session = new SessionIdentifier(username
                + "_0001", username);

        final com.priritia.fileSystem.FileSystemInterface fileAdapter = FileSystemFactory
                .createDemoJavaFileAdapter(username);
        final SynchronizedFileSystem supplier = new SynchronizedFileSystem(fileAdapter, session);

        // Listens on port 80. The non-daemon server thread keeps the JVM running after main
        // returns.
        final FileSystemHttpServer server = new FileSystemHttpServer(80, supplier);
        server.start();
    }

}
