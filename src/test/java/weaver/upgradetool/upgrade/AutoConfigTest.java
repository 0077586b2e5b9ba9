/*
 * Serves the SystemAutoConfigPage servlet from Jetty on a free loopback port, and writes
 * ecologyurl.properties so that AutoConfig reaches that page over HTTP. setUp gives each test a
 * clean root and its own server, and tearDown stops the server afterwards.
 */
package weaver.upgradetool.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import join.SystemAutoConfigPage;

/** Automatic configuration against the stand-in of join/SystemAutoConfig.jsp served on this machine. */
public class AutoConfigTest {

	private Server server;

	@Before
	public void setUp() throws Exception {
		TestRoot.clean();
		// Port 0 lets the operating system choose a free port, which is read from the connector
		// once the server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(SystemAutoConfigPage.class, "/join/SystemAutoConfig.jsp");
		server.setHandler(context);
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// This is written only after start, since the port is not known before. The AutoConfig
		// objects are created later, inside the tests.
		TestRoot.write("WEB-INF/prop/ecologyurl.properties", "ecologyurl=http://127.0.0.1:" + port + "\n");
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void tokenJustIssuedIsAcceptedAndAnOlderOneRefused() throws Exception {
		AutoConfig autoConfig = new AutoConfig();
		// Operation 1 answers status ok and names the operation it ran.
		assertEquals("{\"status\":\"ok\",\"operation\":\"1\"}", autoConfig.systemAutoConfig("1", "2"));

		// Two validation codes are issued in a row. The page must then refuse the first code and
		// answer status no.
		String older = autoConfig.insertValidateCode();
		autoConfig.insertValidateCode();
		String answer = autoConfig.convertStreamToString(
				new URL(autoConfig.url + "join/SystemAutoConfig.jsp?operation=4&token=" + older).openStream());
		assertTrue(answer, answer.startsWith("{\"status\":\"no\""));
	}

	@Test
	public void autoConfigMainReturnsTheBody() {
		// The page answers ok and echoes the paging values it was given.
		assertEquals("{\"status\":\"ok\",\"pageIndex\":\"1\",\"pageSize\":\"10\"}", new AutoConfig().getAutoConfigMain("1", "10"));
	}
}
