/*
 * Runs the SQL step from end to end. .sql files written to root/data are run by processSql on a
 * background thread through RecordSet, and each test waits for that thread before checking. The
 * checks cover the tables, the scripts left in data/, the day's GBK log, and UpgradeStatus.
 */
package weaver.upgradetool.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weaver.upgradetool.upgrade.TestRoot.request;
import static weaver.upgradetool.upgrade.TestRoot.write;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import weaver.conn.RecordSet;

/** The SQL step: scripts set aside in data/ run through the host's RecordSet. */
public class SqlStepTest {

	private EcologyUpgrade upgrade = EcologyUpgrade.getInstance();

	@Before
	public void setUp() throws Exception {
		TestRoot.clean();
		// Tables left by an earlier test are dropped here, since TestRoot.clean only clears files
		// and the ecologyuplist rows.
		new RecordSet().execute("drop table if exists sqlstep");
		new RecordSet().execute("drop table if exists sqlfix");
	}

	private void processSql(String... attributes) throws Exception {
		upgrade.processSql(request(attributes), null);
		// processSql returns before the scripts have finished. Joining the executing thread for up
		// to 10 seconds lets the asserts see the outcome.
		new UpdateOperation().getExecutesqlThread().join(10000);
	}

	private String count(String table) {
		RecordSet rs = new RecordSet();
		// count(*) is given the alias n so that the value can be read by column name.
		rs.execute("select count(*) as n from " + table);
		rs.next();
		return rs.getString("n");
	}

	private String log() throws Exception {
		// The log file is named after today's date under sysupgradelog and read as GBK.
		return FileUtils.readFileToString(new File(TestRoot.root() + "sysupgradelog/" + TimeUtil.getCurrentDateString() + ".log"),
				Charset.forName("GBK"));
	}

	private String[] scriptsLeft() {
		return new File(TestRoot.root() + "data").list((dir, name) -> name.endsWith(".sql"));
	}

	@Test
	public void scriptsRunInNameOrderAndAreLogged() throws Exception {
		// 2.sql is written first and holds one statement split over two lines. The asserts show
		// that 1.sql, which creates the table, ran first, that the split statement ran whole, and
		// that both scripts left data/ with status 4.
		write("data/2.sql", "insert into sqlstep\nvalues(2);\n");
		write("data/1.sql", "create table sqlstep(a int);\ninsert into sqlstep values(1);\n");
		processSql();

		assertEquals("2", count("sqlstep"));
		assertEquals(0, scriptsLeft().length);
		String log = log();
		assertTrue(log, log.contains("create table sqlstep(a int);") && log.contains("insert into sqlstep\nvalues(2);"));
		assertEquals("4", UpgradeStatus.getInstance().getStatus());
	}

	@Test
	public void failingStatementStopsAndContinueResumesThere() throws Exception {
		write("data/1.sql", "create table sqlstep(a int);\ninsert into sqlfix values(1);\ninsert into sqlstep values(5);\n");
		processSql();

		UpgradeStatus status = UpgradeStatus.getInstance();
		assertEquals("2", status.getStatus());
		assertEquals(1, status.getExecedLinenum());
		assertEquals("0", count("sqlstep"));
		assertTrue(log().contains("执行脚本出错 : 1.sql 第2行\r\ninsert into sqlfix values(1);"));

		// Once sqlfix exists, continueFlag 1 resumes at the failed line. create table is not run
		// again, since it would fail on the existing table, and both inserts land.
		new RecordSet().execute("create table sqlfix(a int)");
		processSql("continueFlag", "1");

		assertEquals("1", count("sqlfix"));
		assertEquals("1", count("sqlstep"));
		assertEquals(0, scriptsLeft().length);
	}

	@Test
	public void skipAllLeavesNothingToRun() throws Exception {
		write("data/1.sql", "create table sqlstep(a int);\n");
		write("data/2.sql", "insert into sqlstep values(1);\n");

		// skipAll lists the skipped scripts by name, in order and separated by commas, after which
		// processSql finds nothing left to run.
		assertEquals("1.sql,2.sql", new UpdateOperation().skipAll().get("skipfiles"));
		processSql();

		assertEquals(0, scriptsLeft().length);
		assertEquals("4", UpgradeStatus.getInstance().getStatus());
		// execute returns false because sqlstep was never created, which shows that no skipped
		// script ran.
		assertTrue(!new RecordSet().execute("select * from sqlstep"));
	}
}
