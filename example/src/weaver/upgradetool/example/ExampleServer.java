/*
 * Starts an embedded Jetty server that accepts connections only on 127.0.0.1. One servlet turns
 * the action parameter into a call on the upgrade classes, and a second servlet is the auto-config
 * page that AutoConfig talks to. main sets the root and resin.home system properties first,
 * because GCONSTUClient reads them on every call to build each path. Each request copies some
 * parameters into request attributes, runs call, and prints the result as plain text. The
 * session's message attribute is printed last.
 */
package weaver.upgradetool.example;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import join.SystemAutoConfigPage;
import weaver.upgradetool.upgrade.AutoConfig;
import weaver.upgradetool.upgrade.EcologyUpgrade;
import weaver.upgradetool.upgrade.GCONSTUClient;
import weaver.upgradetool.upgrade.UpdateOperation;
import weaver.upgradetool.wscheck.CheckScanAllFile;
import weaver.upgradetool.wscheck.KeyGeneratorCompare;
import weaver.upgradetool.wscheck.SystemUpdateInfo;

/**
 * Example host (example/: not part of the product). It does the host's part and no more: an
 * embedded Jetty server on 127.0.0.1 that calls the upgrade code one request per call, as the
 * host's pages do, and serves the stand-in of join/SystemAutoConfig.jsp.
 * Arguments: the application root folder (default example/ecology), the port (default 8080).
 * Call: /upgrade?action=NAME&amp;parameters; the answer is what the call returned and the
 * session's message.
 */
public class ExampleServer extends HttpServlet {

	public static void main(String[] args) throws Exception {
		// getCanonicalFile makes a relative root such as the default absolute. The resin.home
		// default below needs this, because it takes the root's parent folder.
		File root = new File(args.length > 0 ? args[0] : "example/ecology").getCanonicalFile();
		// GCONSTUClient.getRootPath reads this property on every call, so it must be set before
		// the server takes any request.
		System.setProperty("upgradetool.rootpath", root.getPath() + File.separator);
		// An explicit -Dresin.home is kept. Otherwise it points to a folder beside the root: for
		// example, /srv/example/ecology gives /srv/example/Resin/.
		if (System.getProperty("resin.home") == null) {
			System.setProperty("resin.home", new File(root.getParentFile(), "Resin").getPath() + File.separator);
		}
		// The SQL step runs .sql scripts from data/, as SqlStepTest shows, so the folder is
		// created up front. mkdirs does nothing if the folder already exists.
		new File(root, "data").mkdirs();
		// A non-numeric port throws NumberFormatException, which ends main before the server
		// starts.
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		// SESSIONS turns on HTTP sessions, which service needs when it reads the message attribute
		// through req.getSession().
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(ExampleServer.class, "/upgrade");
		context.addServlet(SystemAutoConfigPage.class, "/join/SystemAutoConfig.jsp");
		server.setHandler(context);
		server.start();
		System.out.println("upgrade example: http://127.0.0.1:" + port + "/upgrade?action=getInfo&type=check  root " + root);
		server.join();
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// The upgrade calls read these values with getAttribute, as the tests' mocked requests do,
		// so the parameters are copied over under the same names. Setting an absent parameter's
		// attribute to null removes that attribute.
		for (String name : new String[] {"filename", "nextfromcodecheck", "nextfrommobilecheck", "continueFlag"}) {
			req.setAttribute(name, req.getParameter(name));
		}
		Object result;
		try {
			// Any exception becomes its toString text as the answer. The response is still
			// written, and it ends with the message line.
			result = call(req.getParameter("action"), req, res);
		} catch (Exception e) {
			result = e.toString();
		}
		res.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = res.getWriter();
		if (result instanceof Map) {
			// A map is copied into a TreeMap so that its keys print in sorted order, one key=value
			// per line. This needs keys that can be compared with each other, as String keys can.
			for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>((Map<?, ?>) result).entrySet()) {
				out.println(entry.getKey() + "=" + entry.getValue());
			}
		} else {
			out.println(result);
		}
		// This line is printed after every action, so the session message appears even when the
		// result is null.
		out.println("message=" + req.getSession().getAttribute("message"));
	}

	private Object call(String action, HttpServletRequest req, HttpServletResponse res) throws Exception {
		EcologyUpgrade upgrade = EcologyUpgrade.getInstance();
		// String.valueOf turns a missing action into the text null. That text falls through to
		// default, where switching on a null String would throw NullPointerException.
		switch (String.valueOf(action)) {
		case "checkProcess":
			return upgrade.checkProcess(req, res);
		case "update":
			return upgrade.update(req, res);
		case "processSql":
			// processSql returns nothing, so the answer is the line null followed by the message
			// line.
			upgrade.processSql(req, res);
			return null;
		case "coverfiles":
			return upgrade.coverfiles(req, res);
		case "backup":
			return upgrade.backup(req, res);
		case "deleteZip":
			return upgrade.deleteZip(req, res);
		case "getInfo":
			return upgrade.getInfo(req.getParameter("type"));
		case "copySpecialFile":
			// UpdateOperation and AutoConfig are created anew for each call, while EcologyUpgrade
			// is the one shared instance.
			return new UpdateOperation().copySpecialFile();
		case "checkclassfile":
			return new UpdateOperation().checkclassfile(req.getParameter("isupdate"));
		case "stopExecutesql":
			return new UpdateOperation().stopExecutesql();
		case "skipAll":
			return new UpdateOperation().skipAll();
		case "systemAutoConfig":
			return new AutoConfig().systemAutoConfig(req.getParameter("configtype"), req.getParameter("ids"));
		case "getAutoConfigMain":
			return new AutoConfig().getAutoConfigMain(req.getParameter("pageIndex"), req.getParameter("pageSize"));
		case "checkEcologyStatus":
			return new AutoConfig().checkEcologyStatus(req.getParameter("pageIndex"), req.getParameter("pageSize"));
		case "getAutoConfigDetail":
			return new AutoConfig().getAutoConfigDetail(req.getParameter("mainId"));
		case "updateDetailConfig":
			return new AutoConfig().updateDetailConfig(req.getParameter("detailid"), req.getParameter("updatetype"),
					String.valueOf(req.getParameter("filetype")));
		case "getMD5File":
			String root = GCONSTUClient.getRootPath();
			return new CheckScanAllFile().getMD5File(root, root);
		case "compare":
			KeyGeneratorCompare compare = new KeyGeneratorCompare();
			Map map = compare.getCompareMap(res);
			// When getCompareMap gives null, the answer names the key file it expected.
			if (map == null) {
				return "no data/tempkey/ecologycheck.key";
			}
			// showAll is true unless the parameter is exactly 0, so leaving it out shows every
			// entry.
			return SystemUpdateInfo.getModifyAll(compare.getCompareResult(map, ""), req.getParameter("remark"),
					!"0".equals(req.getParameter("showAll")));
		default:
			// A missing action is reported here as unknown action: null.
			return "unknown action: " + action;
		}
	}
}
