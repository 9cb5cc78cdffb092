/*
 * Runs TreeApplet.init on the event thread while the JVM's HTTP proxy points at a local server,
 * and checks that the shown tree's only target is hanoi.
 */
package de.syrovex.igor;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class TreeAppletTest {

	/** The applet's host name reaches, through the JVM's HTTP proxy setting, a server on loopback. */
	@Test
	public void initShowsTheHanoiTreeFromItsWebLocation() throws Exception {
		// Port 0 lets the system pick a free port. Each request path, without its leading slash,
		// is read as a file relative to the working directory.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get(exchange.getRequestURI().getPath().substring(1)));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The JVM sends plain HTTP requests to this proxy, whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			TreeApplet applet = new TreeApplet();
			SwingUtilities.invokeAndWait(applet::init);
			assertEquals(List.of("hanoi"), HypoTreeTest.targets(applet.getContentPane()));
		} finally {
			// Cleared so that later tests connect directly; the server then stops without delay.
			System.clearProperty("http.proxyHost");
			server.stop(0);
		}
	}
}
