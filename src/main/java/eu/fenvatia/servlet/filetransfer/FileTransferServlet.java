/*
 * Serves and manages files under one configured work directory over HTTP. GET either lists a
 * directory as pipe-separated text or streams a file, honouring a Range header with a single-range
 * or multipart byte-range response. POST reads an action parameter and dispatches to move, copy,
 * name suggestion, upload status, chunked upload, size or delete. processRequest turns parameters
 * or path info into File objects held in a per-request OperationContext and checks each against
 * the work directory by canonical path before acting. Uploads append to a sibling ".partial" file
 * that is renamed onto the target when the final chunk arrives, and init must set workPath before
 * any request is handled.
 */
package eu.fenvatia.servlet.filetransfer;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class FileTransferServlet extends HttpServlet {

    private static final long serialVersionUID = -9159820611946214755L;
    /**
     * Root directory for every file operation; set by the constructor or by init, and init rejects
     * a null or empty value.
     */
    private String workPath = null;
    /**
     * When null, getBaseURI falls back to the servlet context path.
     */
    private String baseURI = null;

    /**
     * One inclusive byte span of a file, so start 0 and end 99 give a length of 100.
     */
    public class ByteRange {
	public long startIndex;
	public long endIndex;
	public long length;

	public void setData(long startIndex, long endIndex) {
	    length = endIndex - startIndex + 1;
	    this.startIndex = startIndex;
	    this.endIndex = endIndex;
	}
    }

    /**
     * Turns a "bytes=a-b,c-" Range header into ByteRange objects in header order; any other unit
     * prefix raises IllegalArgumentException.
     */
    public class ByteRangeParser {

	public List<ByteRange> getByteRanges(String header, long totalSize) {
	    ArrayList<ByteRange> ret = new ArrayList<ByteRange>();
	    String prefix = "bytes=";
	    if (header.startsWith(prefix)) {
		header = header.substring(prefix.length());
		String[] parts = header.split(",");
		for (int i = 0; i < parts.length; i++) {
		    // The limit of -1 keeps a trailing empty part, so "200-" splits into "200" and "", and
		    // an empty end means through the last byte.
		    String[] subParts = parts[i].split("-", -1);
		    long startIndex = Long.parseLong(subParts[0]);
		    // For "bytes=0-99,200-" on a 1000-byte file this yields spans 0..99 (length 100) and
		    // 200..999 (length 800).
		    long endIndex = totalSize - 1;
		    if (subParts[1].length() > 0) {
			endIndex = Long.parseLong(subParts[1]);
		    }
		    ByteRange br = new ByteRange();
		    br.setData(startIndex, endIndex);
		    ret.add(br);
		}
		return ret;
	    } else {
		throw new IllegalArgumentException("Invalid range type");
	    }
	}
    }

    public FileTransferServlet() {
    }

    public FileTransferServlet(String workPath, String baseURI) {
	this.workPath = workPath;
	this.baseURI = baseURI;
    }

    /**
     * Destroys the servlet.
     */
    @Override
    public void destroy() {

    }

    /**
     * Copies the whole source into dest from position 0; opening dest through FileOutputStream
     * truncates any existing file first, and both channels are closed in finally even if the
     * transfer throws.
     */
    private static void copyFileUsingChannel(File source, File dest)
	    throws IOException {
	FileChannel sourceChannel = null;
	FileChannel destChannel = null;
	try {
	    sourceChannel = new FileInputStream(source).getChannel();
	    destChannel = new FileOutputStream(dest).getChannel();
	    destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
	} finally {
	    if (sourceChannel != null) {
		sourceChannel.close();
	    }
	    if (destChannel != null) {
		destChannel.close();
	    }
	}
    }

    /**
     * Both paths are canonicalised, so ".." segments and symbolic links are resolved before the
     * prefix test.
     */
    private boolean isInsideWorkPath(File file) throws IOException {
	String base = new File(workPath).getCanonicalPath();
	String path = file.getCanonicalPath();
	// The trailing separator keeps a sibling such as "/data/work2" from matching a base of
	// "/data/work", while the equals test still admits the base directory itself.
	String prefix = base.endsWith(File.separator) ? base : base
		+ File.separator;
	return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Uses the value passed to the constructor when there is one; otherwise the context path.
     */
    protected String getBaseURI() {
	if (this.baseURI != null) {
	    return this.baseURI;
	} else {
	    return getServletContext().getContextPath();
	}
    }

    @Override
    public void init() throws ServletException {
	// A JNDI entry "webappconfigdir" selects a config.xml in XML properties format; without it the
	// "workpath" context init parameter is used instead.
	String configDir = this
		.getContextEnv("webappconfigdir", null);
	String wp = null;
	if (configDir == null) {
	    wp = getServletContext().getInitParameter(
		    "workpath");
	} else {
	    File configFile = new File(configDir,
		    "config.xml");
	    if (!configFile.isFile()) {
		throw new ServletException("Cannot find config file: "
			+ configFile.toString());
	    }
	    Properties props = new Properties();
	    try {
		FileInputStream fis = new FileInputStream(configFile);
		props.loadFromXML(fis);
		wp = props.getProperty("workpath");
	    } catch (IOException ex) {
		throw new ServletException(ex);
	    }
	}
	// If neither source yields a value, a work path given to the constructor is kept.
	if (wp != null) {
	    this.workPath = wp;
	}

	if (this.workPath == null || this.workPath.isEmpty()) {
	    throw new ServletException(
		    "WorkPath parameter has not been set");
	}
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @throws jakarta.servlet.ServletException
     *             if a servlet-specific error occurs
     * @throws java.io.IOException
     *             if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request,
	    HttpServletResponse response) throws ServletException, IOException {
	processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @throws jakarta.servlet.ServletException
     *             if a servlet-specific error occurs
     * @throws java.io.IOException
     *             if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request,
	    HttpServletResponse response) throws ServletException, IOException {
	processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     * 
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
	return "FileTransfer Servlet";
    }

    /**
     * Looks up "java:comp/env/" plus the name; any failure, including a missing naming context,
     * leaves the default in place.
     */
    protected String getContextEnv(String paramName, String def) {
	String ret = def;
	try {
	    Context context = new InitialContext();
	    ret = (String) context.lookup("java:comp/env/" + paramName);
	} catch (Exception e) {

	}
	return ret;
    }

    private void processFileList(HttpServletRequest request,
	    HttpServletResponse response) {

    }

    /**
     * Per-request holder created fresh in processRequest, so its fields are never shared between
     * requests.
     */
    private class OperationContext {
	public String Action;
	public String FileName;
	public File LocalFile;
	public File NewFile;
	public File LocalPartialFile;
	public String NewFileName;
	public HttpServletRequest Request;
	public HttpServletResponse Response;
	public boolean IsMove;
	public InputStream InputStream;
    }

    /**
     * Moves or copies LocalFile to NewFile and answers 404 when the source is not a regular file.
     */
    private void processMoveOrCopy(OperationContext ctx) throws IOException {
	if (ctx.LocalFile.isFile()) {
	    boolean autoRename = false;
	    // A directory target means "put it inside", keeping the source's file name.
	    if (ctx.NewFile.isDirectory()) {
		ctx.NewFile = new File(ctx.NewFile, ctx.LocalFile.getName());
		autoRename = true;
	    }
	    // Without auto-rename, a new name ending in "/" that is not an existing directory is
	    // refused with 403.
	    if (!autoRename && !ctx.NewFile.isDirectory()
		    && ctx.NewFileName.endsWith("/")) {
		ctx.Response.sendError(HttpServletResponse.SC_FORBIDDEN);
	    } else {
		if (autoRename) {
		    int idx = 0;
		    // Picks the first free name, so if "a.txt" and "1_a.txt" already exist in the target
		    // directory, the file becomes "2_a.txt".
		    while (ctx.NewFile.isFile()) {
			idx++;
			ctx.NewFile = new File(ctx.NewFile.getParentFile(), idx
				+ "_" + ctx.LocalFile.getName());
		    }
		}
		if (ctx.IsMove) {
		    // renameTo reports failure by returning false rather than throwing, so the result is
		    // turned into a 500 here.
		    if (!ctx.LocalFile.renameTo(ctx.NewFile)) {
			ctx.Response
				.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		    }
		} else {
		    // A copy to an explicit file name overwrites that file.
		    copyFileUsingChannel(ctx.LocalFile, ctx.NewFile);
		}
	    }
	} else {
	    ctx.Response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
    }

    /**
     * Appends the request body to the partial file; offset must equal the partial file's current
     * length so chunks arrive in order.
     */
    private void processUpload(OperationContext ctx) throws IOException {
	long offset = Long.parseLong(ctx.Request.getParameter("offset"));
	int isFinal = Integer.parseInt(ctx.Request.getParameter("isfinal"));

	long currentFileLength = 0;
	// If the partial file holds 32768 bytes, offset=32768 appends and offset=16384 gets 417 with
	// the real length; with no partial file yet, any offset is accepted.
	if (ctx.LocalPartialFile.isFile()
		&& (currentFileLength = ctx.LocalPartialFile.length()) != offset) {
	    ctx.Response
		    .sendError(
			    HttpServletResponse.SC_EXPECTATION_FAILED,
			    "Your offset is wrong as file length is "
				    + currentFileLength);
	    return;
	}

	// The second argument opens the stream in append mode, so earlier chunks are preserved.
	FileOutputStream fos = new FileOutputStream(ctx.LocalPartialFile, true);

	byte buffer[] = new byte[1024 * 16];
	ctx.InputStream = ctx.Request.getInputStream();

	try {
	    while (true) {
		int read = ctx.InputStream.read(buffer, 0, buffer.length);
		if (read <= 0) {
		    break;
		}
		fos.write(buffer, 0, read);
	    }
	    fos.flush();
	} finally {
	    fos.close();
	}
	ctx.Response.setHeader("Expires", "0");
	ctx.Response.setHeader("Pragma", "no-cache");

	// The final chunk replaces any existing target, because the partial file is renamed onto it
	// only after the old file is deleted.
	if (isFinal == 1) {
	    if (ctx.LocalFile.isFile()) {
		ctx.LocalFile.delete();
	    }
	    if (!ctx.LocalPartialFile.renameTo(ctx.LocalFile)) {
		ctx.Response
			.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }
	}
    }

    /**
     * Resolves names, checks containment, then dispatches on method and action; all streams and
     * writers opened here are closed in the finally block.
     */
    private void processRequest(HttpServletRequest request,
	    HttpServletResponse response) throws ServletException, IOException {
	RandomAccessFile raf = null;
	ServletOutputStream os = null;
	PrintWriter writer = null;
	OperationContext ctx = new OperationContext();

	try {
	    String method = request.getMethod();
	    String subDirName = request.getParameter("dir");
	    String subPath = null;

	    // The "filename" and "newfilename" parameters fall back to "file" and "newfile"; after
	    // that, the path info without its leading slash is used.
	    ctx.FileName = request.getParameter("filename");
	    ctx.NewFileName = request.getParameter("newfilename");
	    ctx.Action = request.getParameter("action");

	    if (ctx.FileName == null) {
		ctx.FileName = request.getParameter("file");
	    }
	    if (ctx.NewFileName == null) {
		ctx.NewFileName = request.getParameter("newfile");
	    }

	    this.getBaseURI();
	    String requestUrl = request.getPathInfo();
	    if (requestUrl != null && requestUrl.length() > 0) {
		subPath = requestUrl.substring(1);
	    }

	    if (ctx.FileName == null) {
		ctx.FileName = subPath;
	    }

	    ctx.Request = request;
	    ctx.Response = response;

	    ctx.LocalFile = ctx.FileName == null ? null : new File(workPath,
		    ctx.FileName);
	    ctx.NewFile = ctx.NewFileName == null ? null : new File(workPath,
		    ctx.NewFileName);

	    ctx.LocalPartialFile = new File(workPath, ctx.FileName + ".partial");

	    // Every candidate path, including the partial file, must resolve inside the work
	    // directory, or the request ends with 403 before any file is touched.
	    if ((ctx.LocalFile != null && !isInsideWorkPath(ctx.LocalFile))
		    || (ctx.NewFile != null && !isInsideWorkPath(ctx.NewFile))
		    || !isInsideWorkPath(ctx.LocalPartialFile)) {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	    }

	    if (method.compareToIgnoreCase("POST") == 0) {
		response.setHeader("Expires", "0");
		response.setHeader("Pragma", "no-cache");

		if (ctx.Action == null) {
		    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		    return;
		}
		boolean isMove;
		// The assignment inside the condition records whether the action was "move" before "copy"
		// is tested, and processMoveOrCopy then branches on that flag.
		if ((isMove = ctx.Action.equalsIgnoreCase("move"))
			|| ctx.Action.compareToIgnoreCase("copy") == 0) {
		    ctx.IsMove = isMove;
		    processMoveOrCopy(ctx);
		} else if (ctx.Action.equalsIgnoreCase("filename")) {
		    // Suggests a free name: for an existing "a.txt" it tries "1_a.txt", "2_a.txt" and so
		    // on; otherwise the requested name is returned unchanged.
		    int newIdx = 1;
		    if (ctx.LocalFile.isFile()) {
			for (File newFile;;) {
			    newFile = new File(workPath, newIdx
				    + "_" + ctx.FileName);
			    if (!newFile.isFile()) {
				ctx.FileName = newFile.getName();
				break;
			    }
			    newIdx++;
			}
		    }
		    response.setCharacterEncoding("utf-8");
		    response.setContentType("text/plain");
		    writer = response.getWriter();
		    writer.write(ctx.FileName + "\n");
		} else if (ctx.Action.equalsIgnoreCase("status")) {
		    // Reports how many bytes of an unfinished upload are stored, which is the offset the
		    // next chunk must send.
		    if (ctx.LocalPartialFile.isFile()) {
			response.setCharacterEncoding("utf-8");
			response.setContentType("text/plain");
			writer = response.getWriter();
			writer.write(ctx.LocalPartialFile.length() + "\n");
		    } else {
			ctx.Response
				.sendError(HttpServletResponse.SC_NOT_FOUND);
		    }
		} else if (ctx.Action.equalsIgnoreCase("upload")) {
		    processUpload(ctx);
		} else if (ctx.Action.equalsIgnoreCase("size")) {
		    if (ctx.LocalFile.exists()) {
			response.setCharacterEncoding("utf-8");
			response.setContentType("text/plain");
			writer = response.getWriter();
			writer.write(ctx.LocalFile.length() + "\n");
		    } else {
			ctx.Response
				.sendError(HttpServletResponse.SC_NOT_FOUND);
		    }
		} else if (ctx.Action.equalsIgnoreCase("delete")) {
		    if (ctx.LocalFile.isFile()) {
			if (ctx.LocalFile.delete()) {
			    ctx.Response.setStatus(HttpServletResponse.SC_OK);
			} else {
			    ctx.Response
				    .sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		    } else {
			ctx.Response.sendError(HttpServletResponse.SC_NOT_FOUND);
		    }
		}
	    } else //method is get
	    {
		// With no file named, or a name that is a directory, the request lists a directory; "dir"
		// takes precedence over the path info.
		if (ctx.LocalFile == null || ctx.LocalFile.isDirectory()) {
		    File workDir = new File(workPath);
		    if (subDirName != null && !subDirName.isEmpty()) {
			workDir = new File(workDir, subDirName);
		    } else if (subPath != null && !subPath.isEmpty()) {
			workDir = new File(workDir, subPath);
		    }

		    if (!isInsideWorkPath(workDir)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		    }

		    response.setCharacterEncoding("utf-8");
		    response.setContentType("text/plain");
		    writer = response.getWriter();
		    // Each following line is type (D or F), name, length, last-modified milliseconds and a
		    // constant 0 for the creation time.
		    writer.write("type|name|size|lastmodified|createdon\n");

		    if (workDir.isDirectory()) {
			for (File file : workDir.listFiles()) {
			    String type = file.isDirectory() ? "D" : "F";
			    writer.write(type + "|" + file.getName() + "|"
				    + file.length() + "|"
				    + file.lastModified() + "|" + "0" + "\n");
			}
		    } else {
			ctx.Response.sendError(HttpServletResponse.SC_NOT_FOUND);
		    }
		} else {
		    String ranges = request.getHeader("Range");
		    request.getParameter("If-Match");
		    request.getParameter("If-None-Match");
		    request.getDateHeader("If-Modified-Since");

		    if (!ctx.LocalFile.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		    }

		    long totalSize = ctx.LocalFile.length();
		    ctx.LocalFile.lastModified();

		    // The status is 206 when a Range header is present; without one the whole file is sent
		    // as a single span with 200.
		    int statusCode = HttpServletResponse.SC_PARTIAL_CONTENT;
		    List<ByteRange> byteRanges;
		    if (ranges != null) {
			ByteRangeParser parser = new ByteRangeParser();
			byteRanges = parser.getByteRanges(ranges, totalSize);
		    } else {
			byteRanges = new ArrayList<ByteRange>();
			ByteRange br = new ByteRange();
			br.setData(0, totalSize - 1);
			byteRanges.add(br);
			statusCode = HttpServletResponse.SC_OK;
		    }
		    response.setStatus(statusCode);

		    raf = new RandomAccessFile(ctx.LocalFile, "r");
		    byte buffer[] = new byte[1024 * 64];
		    String multiPartBoundary = "3a487gjaml";
		    String contentType = getServletContext().getMimeType(
			    ctx.LocalFile.toString());
		    if (contentType == null) {
			contentType = "application/octet-stream";
		    }
		    // A single span, including the whole-file case, gets Content-Range and Content-Length
		    // headers; several spans are sent as multipart/byteranges separated by the fixed
		    // boundary.
		    if (byteRanges.size() == 1) {
			ByteRange br = byteRanges.get(0);
			response.setHeader("Content-Range",
				"bytes " + br.startIndex + "-" + br.endIndex + "/"
					+ totalSize);
			response.setHeader("Content-Length", String.valueOf(br.length));
			response.setContentType(contentType);
		    } else {
			response.setContentType("multipart/byteranges; boundary="
				+ multiPartBoundary);
		    }
		    os = response.getOutputStream();
		    for (ByteRange br : byteRanges) {
			raf.seek(br.startIndex);
			if (byteRanges.size() > 1) {
			    os.println();
			    os.println("--" + multiPartBoundary);
			    os.println("Content-Type: " + contentType);
			    os.println("Content-Range: bytes " + br.startIndex
				    + "-" + br.endIndex + "/" + totalSize);
			    os.println();
			}
			long currentIndex = br.startIndex;
			while (true) {
			    int bytesToRead = buffer.length;
			    boolean eor = false;
			    // Reads are clipped so they never pass the span end: for 0..99999 with a 64 KiB
			    // buffer, the first read takes 65536 bytes and the second takes 34464, then eor
			    // stops the loop.
			    if (br.endIndex >= 0
				    && currentIndex + bytesToRead > br.endIndex + 1) {
				bytesToRead = (int) (br.endIndex - currentIndex) + 1;
				eor = true;
			    }
			    // For an empty file the end index is -1, so no clipping happens, read returns -1
			    // and the loop exits.
			    int read = raf.read(buffer, 0, bytesToRead);
			    if (read > 0) {
				os.write(buffer, 0, read);
				currentIndex += read;
				if (eor) {
				    break;
				}
			    } else {
				break;
			    }
			}
		    }
		    // Closes the multipart body with the boundary followed by "--".
		    if (byteRanges.size() > 1) {
			os.println();
			os.println("--" + multiPartBoundary + "--");
		    }
		}
	    }

	} finally {
	    // The request input stream is stored on the context by processUpload, so it is closed here
	    // as well.
	    if (ctx.InputStream != null) {
		ctx.InputStream.close();
	    }
	    if (raf != null) {
		raf.close();
	    }

	    if (os != null) {
		os.close();
	    }
	    if (writer != null) {
		writer.close();
	    }
	}
    }
}
