package join;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.conn.RecordSet;
import weaver.upgradetool.upgrade.MD5;

/**
 * Stand-in for the host page join/SystemAutoConfig.jsp (stubs/: not part of the product).
 * Operations 1 and 4 check the token against the hash in autoConfigKey (MD5 of "weaver" plus
 * the stored hash); 2 and 3 answer with the paging values or id they were sent. The host's
 * configuration work itself is not rebuilt.
 */
public class SystemAutoConfigPage extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String operation = req.getParameter("operation");
		String result;
		if ("1".equals(operation) || "4".equals(operation)) {
			RecordSet rs = new RecordSet();
			rs.execute("select time from autoConfigKey");
			String token = rs.next() ? new MD5().getMD5ofStr("weaver" + rs.getString("time")) : null;
			if (token != null && token.equals(req.getParameter("token"))) {
				result = "{\"status\":\"ok\",\"operation\":\"" + operation + "\"}";
			} else {
				result = "{\"status\":\"no\",\"msg\":\"校验码错误\"}";
			}
		} else if ("2".equals(operation)) {
			result = "{\"status\":\"ok\",\"pageIndex\":\"" + req.getParameter("pageIndex") + "\",\"pageSize\":\""
					+ req.getParameter("pageSize") + "\"}";
		} else if ("3".equals(operation)) {
			result = "{\"status\":\"ok\",\"mainId\":\"" + req.getParameter("mainId") + "\"}";
		} else {
			result = "{\"status\":\"no\",\"msg\":\"unknown operation\"}";
		}
		res.setContentType("application/json;charset=UTF-8");
		res.getWriter().println(result);
	}
}
