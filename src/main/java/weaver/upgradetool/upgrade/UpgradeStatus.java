/*
 * Keeps the state of the SQL script step in one shared instance: the status code, the failing
 * statement, the error flag, the number of lines executed, the current file, the message, and the
 * reader of the open script. The writers are synchronized. initStatus closes any open reader
 * before clearing the fields, so a new run starts with no script held open.
 */
package weaver.upgradetool.upgrade;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * 执行升级脚本的状态：当前脚本、已执行的行数、状态、打开的脚本文件。
 * 状态：1 执行中；2 执行出错；3 已停止；4 脚本执行结束。
 */
public class UpgradeStatus {

	/**
	 * Created eagerly, and getInstance always returns this object, so every caller shares one
	 * state.
	 */
	private static UpgradeStatus upgradeStatus = new UpgradeStatus();

	private String status = "";
	private String sql = "";         //出错的语句
	private String errorflag = "0";
	private int execedLinenum = 0;   //已执行的行数
	private String filename = "";    //当前脚本
	private String message = "";     //出错信息
	private BufferedReader reader = null;

	private UpgradeStatus(){
	}

	public static UpgradeStatus getInstance(){
		return upgradeStatus;
	}

	public synchronized void initStatus(){
		closeConnect();
		// Resets to an empty status, file and message, with the error flag and line count both at
		// 0.
		changeUpgradeStatus("", "", "0", "0", "", "");
	}

	public synchronized void changeUpgradeStatus(String status,String sql,String errorflag,String execedLinenum,String filename,String message){
		this.status = status;
		this.sql = sql;
		this.errorflag = errorflag;
		// The line count arrives as text. A non-numeric value throws NumberFormatException after
		// status, sql and errorflag are already set, leaving filename and message as they were.
		this.execedLinenum = Integer.parseInt(execedLinenum);
		this.filename = filename;
		this.message = message;
	}

	//关闭打开的脚本文件
	public synchronized void closeConnect(){
		if(reader!=null){
			try {
				// Close errors are ignored and the reference is cleared either way, so calling
				// this twice does no harm.
				reader.close();
			} catch (IOException e) {
			}
			reader = null;
		}
	}

	public synchronized void setReader(BufferedReader reader){
		// Setting a new reader does not close the old one, so closeConnect has to come first.
		this.reader = reader;
	}

	public String getStatus(){
		return status;
	}

	public int getExecedLinenum(){
		return execedLinenum;
	}

	public String getFilename(){
		return filename;
	}
}
