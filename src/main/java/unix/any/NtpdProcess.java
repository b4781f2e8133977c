/*
 * Holds one ntpd process as a plain bean: its ids, owner, command line and config file. Each field
 * is set on its own through a setter and read back through a getter, and toString prints all five.
 */
package unix.any;

/**
 * An ntpd (or xntpd) process found in the process table by NtpdV1.
 */
public class NtpdProcess {
	/**
	 * Boxed Integer, so this stays null until setPid is called; the same holds for ppid.
	 */
	private Integer pid;
	private Integer ppid;
	private String userName;
	private String command;
	private String configFile;

	public Integer getPid() {
		return pid;
	}

	public void setPid(Integer pid) {
		this.pid = pid;
	}

	public Integer getPpid() {
		return ppid;
	}

	public void setPpid(Integer ppid) {
		this.ppid = ppid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	@Override
	public String toString() {
		// Prints configFile before command, which differs from the field order, so command comes
		// last in the output.
		return "NtpdProcess [pid=" + pid + ", ppid=" + ppid + ", userName=" + userName
				+ ", configFile=" + configFile + ", command=" + command + "]";
	}
}
