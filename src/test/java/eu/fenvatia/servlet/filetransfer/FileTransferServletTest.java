/*
 * Tests the file-transfer servlet over real HTTP. start() runs once before all tests and launches
 * an embedded Jetty web app on a temporary work folder, which it names in a config.xml; the folder
 * holding that file is passed in as a JNDI env entry. Each test creates files in the shared work
 * folder with file(), calls get() or post() (both go through send()), and checks status codes,
 * bodies and the folder's contents. Because the folder is shared, every test uses its own file
 * names.
 */
package eu.fenvatia.servlet.filetransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jetty.ee10.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.ee10.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the servlet over HTTP, joined by src/main/webapp/WEB-INF/web.xml in
 * an embedded Jetty, with the work folder read from a config.xml.
 */
public class FileTransferServletTest {

    /**
     * 23 bytes long, which is where the sizes of 23 and the range ends of 22 in the assertions
     * come from.
     */
    private static final String TEXT = "hello world 0123456789\n";
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Set in start() and shared by every test; it is not deleted afterwards.
     */
    private static Path work;
    private static Server server;

    @BeforeAll
    static void start() throws Exception {
	work = Files.createTempDirectory("work");
	Path configDir = Files.createTempDirectory("config");
	Properties props = new Properties();
	props.setProperty("workpath", work.toString());
	try (FileOutputStream fos = new FileOutputStream(configDir
		.resolve("config.xml").toFile())) {
	    // Writes the Properties XML format with the key workpath, with no comment.
	    props.storeToXML(fos, null);
	}
	server = serve(webapp(configDir.toString()));
    }

    @AfterAll
    static void stop() throws Exception {
	server.stop();
    }

    private static WebAppContext webapp(String configDir) throws Exception {
	// The resource base is a relative path, so the tests must run from the project root for
	// web.xml to be found.
	WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
	// These configurations turn on JNDI env entries, so the EnvEntry below reaches the servlet.
	webapp.addConfiguration(new EnvConfiguration(), new PlusConfiguration());
	// Binds webappconfigdir in the web app's scope; true lets it override a web.xml entry of the
	// same name.
	new EnvEntry(webapp, "webappconfigdir", configDir, true);
	return webapp;
    }

    private static Server serve(Handler handler) throws Exception {
	// Port 0 lets the OS pick a free port; send() later reads the real one back through getURI().
	Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
	s.setHandler(handler);
	s.start();
	return s;
    }

    private static HttpResponse<String> send(Server s, String method,
	    String path, String body, String... headers) throws Exception {
	HttpRequest.Builder request = HttpRequest.newBuilder(s.getURI()
		.resolve(path));
	// Headers come as name/value pairs, and the builder is called only when some are given.
	if (headers.length > 0) {
	    request.headers(headers);
	}
	// Every request carries a string body and an octet-stream content type; a GET sends an empty
	// one.
	request.header("Content-Type", "application/octet-stream").method(
		method, HttpRequest.BodyPublishers.ofString(body));
	return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String path, String... headers)
	    throws Exception {
	return send(server, "GET", path, "", headers);
    }

    private static HttpResponse<String> post(String query, String body)
	    throws Exception {
	// Parameters go in the query string, so the body can carry the raw bytes of an upload chunk.
	return send(server, "POST", "/?" + query, body);
    }

    private static Path file(String name) throws Exception {
	Path path = work.resolve(name);
	// Creates missing parent folders so that names such as list/f.txt work.
	Files.createDirectories(path.getParent());
	return Files.writeString(path, TEXT);
    }

    @Test
    void listsFolders() throws Exception {
	file("list/f.txt");
	String root = get("/").body();
	// The listing is a pipe-separated table with a header row; folders are rows starting with D
	// and files rows starting with F.
	assertTrue(root.startsWith("type|name|size|lastmodified|createdon\n"));
	assertTrue(root.contains("\nD|list|"));
	// A folder can be named by its path or by the dir parameter; both must give the same listing.
	for (String path : new String[] { "/list", "/?dir=list" }) {
	    HttpResponse<String> response = get(path);
	    assertEquals(200, response.statusCode());
	    assertTrue(response.body().contains("\nF|f.txt|23|"));
	}
	assertEquals(404, get("/?dir=nosuch").statusCode());
    }

    @Test
    void downloadsFiles() throws Exception {
	file("down.txt");
	for (String path : new String[] { "/down.txt", "/?filename=down.txt" }) {
	    HttpResponse<String> response = get(path);
	    assertEquals(200, response.statusCode());
	    assertEquals(TEXT, response.body());
	}
	assertEquals(404, get("/nosuch.txt").statusCode());
    }

    @Test
    void downloadsByteRanges() throws Exception {
	file("range.txt");
	// bytes=0-0 asks for the first byte only, so the body is the single letter h.
	HttpResponse<String> response = get("/range.txt", "Range", "bytes=0-0");
	assertEquals(206, response.statusCode());
	assertEquals("bytes 0-0/23",
		response.headers().firstValue("Content-Range").get());
	assertEquals("h", response.body());

	// An open range runs to the last byte: 6- gives bytes 6 to 22 of 23.
	response = get("/range.txt", "Range", "bytes=6-");
	assertEquals(206, response.statusCode());
	assertEquals("bytes 6-22/23",
		response.headers().firstValue("Content-Range").get());
	assertEquals("world 0123456789\n", response.body());

	// More than one range yields a multipart/byteranges reply; each part carries its own
	// Content-Range header, and the parts are 0-1, "he", and 6-10, "world".
	response = get("/range.txt", "Range", "bytes=0-1,6-10");
	assertEquals(206, response.statusCode());
	assertEquals("multipart/byteranges; boundary=3a487gjaml", response
		.headers().firstValue("Content-Type").get());
	assertEquals("\r\n--3a487gjaml\r\nContent-Type: text/plain\r\n"
		+ "Content-Range: bytes 0-1/23\r\n\r\nhe"
		+ "\r\n--3a487gjaml\r\nContent-Type: text/plain\r\n"
		+ "Content-Range: bytes 6-10/23\r\n\r\nworld"
		+ "\r\n--3a487gjaml--\r\n", response.body());
    }

    @Test
    void uploadsInChunksWithStatus() throws Exception {
	String query = "action=upload&filename=up.bin&isfinal=";
	// Before any chunk arrives, asking for the status of the file gives 404.
	assertEquals(404, post("action=status&filename=up.bin", "").statusCode());
	assertEquals(200, post(query + "0&offset=0", "abc").statusCode());
	assertEquals("3\n", post("action=status&filename=up.bin", "").body());

	// The offset must equal the length already stored: 1 is refused with 417 because the length is
	// 3.
	HttpResponse<String> response = post(query + "1&offset=1", "def");
	assertEquals(417, response.statusCode());
	assertTrue(response.body().contains("file length is 3"));

	// The final chunk at offset 3 completes the file, and no up.bin.partial is left behind.
	assertEquals(200, post(query + "1&offset=3", "def").statusCode());
	assertEquals("abcdef", Files.readString(work.resolve("up.bin")));
	assertFalse(Files.exists(work.resolve("up.bin.partial")));
    }

    @Test
    void findsFreeFileName() throws Exception {
	// A name that is still free comes back unchanged.
	assertEquals("free.txt\n",
		post("action=filename&filename=free.txt", "").body());
	file("taken.txt");
	file("1_taken.txt");
	// With taken.txt and 1_taken.txt both present, the first free prefix is 2_.
	assertEquals("2_taken.txt\n",
		post("action=filename&filename=taken.txt", "").body());
    }

    @Test
    void givesSize() throws Exception {
	file("size.txt");
	assertEquals("23\n", post("action=size&filename=size.txt", "").body());
	assertEquals(404, post("action=size&filename=nosuch", "").statusCode());
    }

    @Test
    void deletesFiles() throws Exception {
	Path path = file("delete.txt");
	assertEquals(200, post("action=delete&filename=delete.txt", "")
		.statusCode());
	assertFalse(Files.exists(path));
	assertEquals(404, post("action=delete&filename=delete.txt", "")
		.statusCode());
    }

    @Test
    void movesAndCopiesFiles() throws Exception {
	Path source = file("mc.txt");
	Files.createDirectories(work.resolve("mcdir"));
	// Copying into an existing folder keeps the file name, and a second copy gets the prefix 1_.
	// The source stays in place.
	assertEquals(200, post("action=copy&filename=mc.txt&newfilename=mcdir",
		"").statusCode());
	assertEquals(TEXT, Files.readString(work.resolve("mcdir/mc.txt")));
	assertEquals(200, post("action=copy&filename=mc.txt&newfilename=mcdir",
		"").statusCode());
	assertEquals(TEXT, Files.readString(work.resolve("mcdir/1_mc.txt")));
	assertTrue(Files.exists(source));

	assertEquals(200, post("action=move&filename=mc.txt&newfilename=moved.txt",
		"").statusCode());
	assertFalse(Files.exists(source));
	assertEquals(TEXT, Files.readString(work.resolve("moved.txt")));

	// mc.txt was moved away above, so copying it now gives 404.
	assertEquals(404, post("action=copy&filename=mc.txt&newfilename=x.txt",
		"").statusCode());
	// A target in a folder that does not exist is refused with 403, and the source is left as it
	// was.
	assertEquals(403, post(
		"action=move&filename=moved.txt&newfilename=nodir/", "")
		.statusCode());
	assertTrue(Files.exists(work.resolve("moved.txt")));
    }

    @Test
    void staysInsideWorkFolder() throws Exception {
	file("inside.txt");
	// Resolves to a sibling of the work folder inside the temp folder, one level above the work
	// folder.
	String outside = "../" + work.getFileName() + "-outside.txt";
	assertEquals(403, get("/?filename=" + outside).statusCode());
	assertEquals(403, get("/?dir=..").statusCode());
	assertEquals(403, post("action=copy&filename=inside.txt&newfilename="
		+ outside, "").statusCode());
	assertFalse(Files.exists(work.resolve(outside)));
    }

    @Test
    void readsWorkFolderFromContextParamOrConstructor() throws Exception {
	file("ways.txt");
	// The work folder can also come from a context init parameter or from the constructor, here
	// with null as its second argument. Each setup gets its own server, stopped after one
	// download.
	ServletContextHandler param = new ServletContextHandler();
	param.setInitParameter("workpath", work.toString());
	param.addServlet(FileTransferServlet.class, "/*");
	ServletContextHandler constructor = new ServletContextHandler();
	constructor.addServlet(new ServletHolder(new FileTransferServlet(work
		.toString(), null)), "/*");
	for (ServletContextHandler handler : new ServletContextHandler[] {
		param, constructor }) {
	    Server s = serve(handler);
	    assertEquals(TEXT, send(s, "GET", "/ways.txt", "").body());
	    s.stop();
	}
    }

    @Test
    void refusesToStartWithoutWorkFolder() throws Exception {
	// A config folder with no config.xml makes the web app unavailable; Jetty records the
	// exception instead of failing the server start.
	WebAppContext webapp = webapp(Files.createTempDirectory("empty")
		.toString());
	Server s = serve(webapp);
	assertTrue(webapp.getUnavailableException().getMessage().contains(
		"Cannot find config file"));
	s.stop();

	// With no work folder set anywhere, the servlet still starts but answers requests with an
	// error message.
	ServletContextHandler handler = new ServletContextHandler();
	handler.addServlet(FileTransferServlet.class, "/*");
	s = serve(handler);
	assertTrue(send(s, "GET", "/", "").body().contains(
		"WorkPath parameter has not been set"));
	s.stop();
    }
}
