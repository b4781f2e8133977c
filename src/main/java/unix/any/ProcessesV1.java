/*
 * Collects one snapshot of the process table on AIX, HP-UX, Linux and Solaris by running ps
 * through /bin/sh and turning its output into rows of a single table whose first row holds the
 * column names. executeV2 sets up logging, then prepareZones finds the current Solaris zone,
 * prepareParameters reads the truncation length and zone list, and internalExecute runs ps twice:
 * once for the full field list and once for pid and command name. The two outputs are joined on
 * PID, so a process appears only if both runs saw it. Per-run state lives in instance fields that
 * these steps set in that order and tearDown resets afterwards.
 */
package unix.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.ParameterParser;
import any.utils.DB2.StreamManager;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ProcessesV1
	extends CollectorV2	{
	/**
	 * Set once from the os.name system property; every OS branch compares it case-insensitively
	 * with AIX, HP-UX, LINUX or SUNOS.
	 */
	private String os_name;
		
	// Collector Specifics
	private static final int RELEASE =  7;
	/**
	 * Entry i here must line up with row i of TABLE_DEFINITION, since getTables pairs them by
	 * position.
	 */
	private static final String [] TABLENAME = {
		"UNIX_PROCESSES_V1"};
	
	private static final String DESCRIPTION =		
		"Description: Collects information about processes from the process table."
		+"\nCommand: ps -eo time,pid,ppid,pcpu,user,tty,etime,args"
		+"\nDefault Parameters: CMD_DATA_TRUNC_LEN:3000\n"; 
		
		static final String CMD_DATA_TRUNC_LEN = "CMD_DATA_TRUNC_LEN";
	static final String SOLARIS_ZONES = "SOLARIS_ZONES";
	/**
	 * Kept as an Integer because it is passed as the parameter parser's default value; tearDown
	 * restores truncLength from the int form below.
	 */
	static final Integer DEFAULT_TRUNC_LEN = new Integer(3000);
	static final int DEFAULT_TRUNC_LEN_VALUE = DEFAULT_TRUNC_LEN.intValue();
    
    
	private static final String [] PARAMETERS = {CMD_DATA_TRUNC_LEN,SOLARIS_ZONES};
	// OS Specific
	private static final String [] COMPATIBLE_OS = 
		{ "AIX", "HP-UX", "LINUX", "SUNOS" };
   
	/**
	 * Column order matches the order parseLine fills a record: the first seven follow the ps
	 * fields, COMMAND is index 7, NAME (filled from the second ps run) is index 8 and ZONE is
	 * index 9. COMMAND and ZONE are the only columns allowed to be null, and COMMAND's width
	 * equals the default truncation length.
	 */
	private static final CollectorTable.Column [][] TABLE_DEFINITION = {
		{	
			new CollectorTable.Column("TIME", Types.BIGINT, 0, "not null"), 
			new CollectorTable.Column("PID", Types.INTEGER,0, "not null"), 
			new CollectorTable.Column("PPID", Types.INTEGER,0, "not null"), 
			new CollectorTable.Column("PCPU", Types.DOUBLE,0, "not null"), 
			new CollectorTable.Column("USER", Types.VARCHAR, 30, "not null"), 
			new CollectorTable.Column("TTY", Types.VARCHAR, 100, "not null"),
			new CollectorTable.Column("ETIME", Types.BIGINT, 0, "not null"),
			new CollectorTable.Column("COMMAND", Types.VARCHAR, 3000),
			new CollectorTable.Column("NAME", Types.VARCHAR, 128, "not null"),
			new CollectorTable.Column("ZONE", Types.VARCHAR, 64)
		}
	};
	
	/**
	 * Each field list starts with a space because getCommand appends it straight after "-eo" or
	 * "-o". The Solaris list puts zone before args so the free-text command stays the last field.
	 */
	private static final String ARGS = " time,pid,ppid,pcpu,user,tty,etime,args";
	private static final String ARGS_SOLARIS = " time,pid,ppid,pcpu,user,tty,etime,zone,args";
	/**
	 * Used for the second ps run, whose comm output supplies the NAME column.
	 */
	private static final String NAME_ARGS = " pid,comm";
	
	protected static final String SOLARIS_ZONENAME = "zonename";
	/**
	 * Run with no header line skipped; its output lines are compared with the requested zone
	 * names.
	 */
	protected static final String[] SOLARIS_ZONELIST = {"zoneadm", "list"};
	
	// this index must reference the NAME column in the table definition
	static final int NAME_INDEX = 8;
	
	//this index must reference the ZONE column in the table definition
	static final int ZONE_INDEX = 9;
	
	/**
	 * A SOLARIS_ZONES value of "*" in the global zone means listing processes of all zones with
	 * -eo.
	 */
	private static final String SOLARIS_ZONE_WILDCARD = "*";
	protected static final String USR_BIN_ZONENAME ="/usr/bin/zonename";
	protected static final String SOLARIS_ZONE_GLOBAL = "global";
	
	
	
	/**
	 * Run state: set by prepareZones and prepareParameters, read by getArgs, getCommand and
	 * parseLine, and put back to defaults by tearDown. checkSolarisZones becomes true only on
	 * Solaris when the current zone name was found.
	 */
	private int truncLength;
	private String solarisZone;
	private List solarisZoneParameters;
	private boolean checkSolarisZones;
	private boolean isSolarisZoneParameterWildcard;
	private boolean isSolarisZoneGlobal;
	/**
	 * Static, and reassigned by initLog4j to a logger named after the runtime class, so the change
	 * affects every instance.
	 */
	private static Logger log = Logger.getLogger(ProcessesV1.class);
	
	
	public ProcessesV1()	{
		os_name = System.getProperty("os.name");		
	}

	public String[] getCompatibleOS() { 
		return COMPATIBLE_OS; 
	}
	
	public int getReleaseNumber(){
		return RELEASE;
	}
	public String getDescription(){
		return DESCRIPTION;
	}
	public Vector getParameters(){
		Vector params = new Vector();
		params.addAll(Arrays.asList(PARAMETERS));
		return params;
	}	
	/**
	 * Builds fresh table objects on each call; for each table i it adds every column of
	 * TABLE_DEFINITION[i] in order, which fixes the column order of every row.
	 */
	public CollectorTable [] getTables(){
		CollectorTable[] tables = new CollectorTable[TABLENAME.length];
		for(int i=0; i<TABLENAME.length; i++){
			tables[i] = new CollectorTable(TABLENAME[i]);
		}
		for(int i=0; i<TABLENAME.length; i++){
			for(int j=0; j<TABLE_DEFINITION[i].length; j++){
				tables[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return tables;
	}
	/**
	 * prepareZones must run before prepareParameters, which reads solarisZone and
	 * isSolarisZoneGlobal to decide whether zone parameters apply. Each failure becomes a message
	 * instead of an exception: IOException gives HCVHC0007E with the ps path, CollectorException
	 * returns its own messages, and anything else, InterruptedException included, gives HCVHC0000E
	 * with the exception's class name.
	 */
	public Message[] executeV2(){
		try {
			if(isNotInitialized){
				initLog4j();
			}			
		}catch(Exception e) {
			e.printStackTrace();
			stackTrace(e,this,"executeV2");
		}
		log.debug("executeV2() - start");
		entry(this,"executeV2");
		
		try {
			prepareZones();
			prepareParameters();
			
			return internalExecute();
		}
		catch (IOException io) {
			io.printStackTrace();
			log.error("ExecuteV2", io);
			stackTrace(io,this,"executeV2");
			return new Message[] {
				errorMessage(
					"HCVHC0007E",
					"com.ibm.jac.msg.CollectorMessages",
					"An error occurred while reading the output from the {0} command.",
					new Object[] {getPsLocation(getOsName())})
				};
		}
		catch (CollectorException e)	{
			// log and send out the error message
			e.printStackTrace();
			log.error("ExecuteV2", e);
			stackTrace(e,this,"executeV2");
			return (e.getErrorMessages(this));
		}catch(Exception e)	{
			e.printStackTrace();
			log.error("ExecuteV2", e);
			stackTrace(e,this,"executeV2");
			return new Message[] { errorMessage( "HCVHC0000E", 
				"com.ibm.jac.msg.CollectorMessages",
				"The {0} collector encountered an exception in the {1} method." +
				"The exception that was not handled: {2}",new Object [] {
					"unix.any.ProcessesV1",
					"executeV2",
					e.getClass().getName()
				})};				  
		}  
		finally {  			
			log.debug("executeV2() - end");
			exit(this,"executeV2");
			// Runs on every exit path so the next call starts from the default truncation length
			// and no zone settings.
			tearDown();
		}		
	}
	
	
	private void tearDown() {
		//	set parameter values back to default
		truncLength = DEFAULT_TRUNC_LEN_VALUE;
		solarisZone = null;
		solarisZoneParameters = null;
		checkSolarisZones = false;
		isSolarisZoneParameterWildcard = false;
		isSolarisZoneGlobal = false;
	}
		
	/**
	 * Row 0 of the result holds the header names, followed by one Object[] per process in
	 * ascending PID order because the record map is a TreeMap. Returns an HCVHC0005E message
	 * without running anything when the ps binary path does not exist.
	 */
	public Message [] internalExecute() throws CollectorException, IOException, InterruptedException {
		Message [] row_data = new Message[TABLENAME.length];
		Vector [] columns = new Vector [TABLENAME.length];			
		Map recordMap;
		Map nameMap;
		CollectorTable [] tables = getTables();
		
		log.debug("internalExecute() - start");
		
		for(int i = 0; i< TABLENAME.length; i++){
			row_data[i] = new Message(TABLENAME[i]);
			columns[i] = tables[i].getColumns();    
		}
    	    		
		applyHeadersToRowData(row_data, columns);
		
		String pslocation = getPsLocation(getOsName());
		log.debug("pslocation "+pslocation);				
		
		if( createFile(pslocation) == null ) {
			log.debug("HCVHC0005E. The command was not found "+pslocation);
			return new Message[]{errorMessage("HCVHC0005E", 
				"com.ibm.jac.msg.CollectorMessages" , 
				"The {0} command was not found ", 
				new Object[]{pslocation})};			
		} 			
		
		List records = readLinesFromProcess(getCommand(getOsName(), getArgs()), pslocation, true);		
		// Records are sized to the full column count so the NAME and ZONE slots exist even though
		// ps fills fewer; lines that fail to parse come back null and are left out of the map.
		recordMap = createRecordMap(columns[0].size(), records, getDataTruncationLength());
		
		List nameRecords = readLinesFromProcess(getCommand(getOsName(), NAME_ARGS), pslocation, true);
		nameMap = createNameRecordMap(nameRecords);
		
		Iterator iterator = recordMap.keySet().iterator();
		Integer pid;
		Object[] record;
		String name;
		
		// A PID with no name entry, such as a process that ended between the two ps runs, is
		// dropped rather than stored with an empty NAME.
		while (iterator.hasNext()) {
			pid = (Integer)iterator.next();
			record = (Object[])recordMap.get(pid);
			name = (String)nameMap.get(pid);
			if (name != null) {
				record[NAME_INDEX] = name;
				row_data[0].getDataVector().addElement(record);
			}
		}
		
		log.debug("internalExecute() - end");
		return row_data;
	}
	
	/**
	 * The zone field is requested only when checkSolarisZones is set, which keeps the token
	 * positions in parseLine in step with the command.
	 */
	private String getArgs() {
		log.debug("getArgs() - start");
		
			if(checkSolarisZones) {
				log.debug("getArgs() - end");
				return ARGS_SOLARIS;
			}else {
				log.debug("getArgs() - end");
				return ARGS;
			}
			
		}
	
	/**
	 * Returns every output line trimmed, skipping the first line when hasHeader is true. A
	 * non-zero exit status turns into a CollectorException carrying the error output, via
	 * handleProcessError.
	 */
	private List readLinesFromProcess (String[] command, String procNameForExceptionHandling, boolean hasHeader) throws IOException, CollectorException, InterruptedException {
		BufferedReader psOutput = null;
		InputStream psError = null;
		Process psProcess = null;
		StreamManager errstream;
		List lines;
		String line = null;
		
		log.debug("readLinesFromProcess() - start");
		
		try {
			psProcess = execRuntimeCommand(command, procNameForExceptionHandling);
			
			//Read output from process
			psOutput = new BufferedReader(new InputStreamReader(psProcess.getInputStream()));
			
			//Handle Error Stream to avoid locking up
			psError = psProcess.getErrorStream();
			// Started before stdout is read; the lines it gathers are what handleProcessError
			// later puts into the error message.
			errstream = new StreamManager(psError, "OUT");
			errstream.start();
			lines = new ArrayList();
			line = null;
			
			if (hasHeader) {
				psOutput.readLine();
			}
			
			while((line = psOutput.readLine())!=null) {
				if(line != null) {
					lines.add(line.trim());
				}
			}
			
			//Wait for subprocess to complete
			if(psProcess.waitFor() != 0) {
				// Only reached after stdout hit end-of-stream; handleProcessError always throws,
				// so lines are returned only on a zero exit status.
				handleProcessError(errstream, procNameForExceptionHandling);
			}
			
			log.debug("readLinesFromProcess() - end");
			return lines;
		}
		finally {
			// Each cleanup step has its own try so a failure destroying the process still lets
			// both streams be closed; errors here are logged, not rethrown.
			try {
				if(psProcess != null) {
					psProcess.destroy();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				log.error("readLinesFromProcess", e);
				stackTrace(e,this,"readLinesFromProcess");
			}
			try {
				if(psOutput != null) {
					psOutput.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				log.error("readLinesFromProcess", e);
				stackTrace(e,this,"readLinesFromProcess");
			}			
			try {
				if(psError != null) {
					psError.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				log.error("readLinesFromProcess", e);
				stackTrace(e,this,"readLinesFromProcess");
			}
			
			log.debug("readLinesFromProcess() - end");
		}
	}
	
	/**
	 * Keys each record by its PID (record[1]) in a TreeMap; if two lines carry the same PID, the
	 * later one replaces the earlier.
	 */
	private Map createRecordMap(int columnSize, List lines, int cmd_length) throws IOException {
		Map recordMap = new TreeMap();
		Object[] record;
		String line;
		
		log.debug("createRecordMap() - start");
		
		for(int i = 0; i < lines.size(); i++) {
			line = (String)lines.get(i);
			
			record = parseLine(line, columnSize, cmd_length);
			if (record != null) {
            recordMap.put(record[1], record);
        }
		}
		
		log.debug("createRecordMap() - end");
		
		return recordMap;
	}
	
	/**
	 * Parses lines of the pid,comm run. For "123 /usr/sbin/sshd" the pid token is "123", pidLength
	 * is 0 + 3 = 3, and parseName gets the rest of the line. A pid that is not a number is logged
	 * and its line skipped.
	 */
	private Map createNameRecordMap(List lines) {
		log.debug("createNameRecordMap() - start");
		Map nameMap = new HashMap();
		
		for(int i = 0; i < lines.size(); i++) {
			String line = ((String)lines.get(i)).trim();
			StringTokenizer tokenizer = new StringTokenizer(line);
			String pid = tokenizer.nextToken();
			int pidLength = line.indexOf(pid) + pid.length();
			String name = parseName(line, pidLength);
			
			try {
				nameMap.put(Integer.valueOf(pid), name);
			}catch (NumberFormatException e) {
				log.error("ps pid value could not be recognized:" + e.getMessage());
			}
		}
		log.debug("createNameRecordMap() - end");
		
		return nameMap;
	}
	
	/**
	 * Returns "" when nothing follows the PID. If the remaining text names a path that exists on
	 * this host, only its last element is returned, so "/usr/sbin/sshd" becomes "sshd"; otherwise
	 * the text is returned as it is.
	 */
	private String parseName(String line, int pidLength) {
		log.debug("parseName() - start");
		
		if (line.length() <= pidLength) {
			return "";
		}
		String name = line.substring(pidLength).trim();
		File file = createFile(name);
		
		//canonical case:
		if(file == null) {
			log.debug("name " + name);
			log.debug("parseName() - end");
			return name;
		}
		
		//abreviated case
		log.debug("file.getName() " + file.getName());
		log.debug("parseName() - end");
		
		return file.getName();
	}
	
	/**
	 * Never returns normally: it joins the collected error lines, each preceded by a space, and
	 * always throws HCVHC0004E naming the command. It also records the trace exit for executeV2,
	 * since the exception leaves that method.
	 */
	private BufferedReader handleProcessError(StreamManager error, String pslocation) throws IOException, CollectorException {
		StringBuffer errorLineBuf = new StringBuffer("");
		String errorLine;
		List lines;
		
		lines = error.getOutputLines();
		
		for(int i = 0; i < lines.size(); i++) {
			errorLineBuf.append(" ").append(lines.get(i));
		}
		
		errorLine = errorLineBuf.toString();
		
		if(errorLine == null) {
			errorLine = "";
		}
		
		log.debug("HCVHC0004E. The command returned the following error message "+errorLine);
		log.debug("executeV2() - end");
		exit(this,"executeV2");
		
		throw new CollectorException("HCVHC0004E",
								  "com.ibm.jac.msg.CollectorMessages",
								  "The {0} command returned the following error message: {1}",
								  new Object[] {
					pslocation, errorLine
				});
	}
	
	/**
	 * Only table 0 gets a header row; it is a String[] of the column names in table order and is
	 * the first element of the data vector, ahead of all process records.
	 */
	private void applyHeadersToRowData(Message [] row_data, Vector [] columns) {
		String [] headers = new String[columns[0].size()];
		
		//Should be the same for each table
		for(int j = 0; j < columns[0].size(); j++) {
			headers[j] = ((CollectorV2.CollectorTable.Column)columns[0].elementAt(j)).getName();
		}
		
		row_data[0].getDataVector().addElement(headers);
	}
	
	private int getDataTruncationLength() throws CollectorException {
		return truncLength;
	}
	
	// returns appropriate ps command for the specific UNIX system
	private String[] getCommand(String osName, String args){
		
		log.debug("getCommand() - start");
		
		// Every command runs through /bin/sh -c with LANG=C so ps prints in the C locale. Returns
		// null for an OS not listed here.
		if (osName.equalsIgnoreCase("AIX")) {
			log.debug("/bin/sh -c LANG=C /usr/bin/ps -eo "+args);
			return new String[]{"/bin/sh", "-c", "LANG=C /usr/bin/ps -eo"+args};
		} else if (osName.equalsIgnoreCase("LINUX")) {
			log.debug("/bin/sh -c LANG=C /bin/ps -wweo "+args);
			return new String[]{"/bin/sh", "-c", "LANG=C /bin/ps -eo"+args};
		} else if (osName.equalsIgnoreCase("HP-UX")) {
			log.debug("/bin/sh -c "+"UNIX95=y LANG=C /usr/bin/ps -eo "+args);
			// HP-UX gets UNIX95=y in the environment along with LANG=C before ps is called with
			// the -o field list.
			return new String[]{"/bin/sh", "-c", "UNIX95=y LANG=C /usr/bin/ps -eo"+args};
		} else if ( (osName.equalsIgnoreCase("SUNOS")) && ( ! checkSolarisZones)) {
			log.debug("/bin/sh -c LANG=C /usr/bin/ps -eo " + args);
			return new String[]{"/bin/sh", "-c", "LANG=C /usr/bin/ps -eo"+args};
		}else if ((osName.equalsIgnoreCase("SUNOS")) && checkSolarisZones) {
			// Zone-aware Solaris form. In the global zone, "*" among the parameters gives -eo for
			// all zones, a non-empty list gives "-z z1,z2 -o ...", and an empty list falls back to
			// the current zone. Outside the global zone only the current zone is listed, whatever
			// the parameters said.
			StringBuffer psBuffer = new StringBuffer("LANG=C /usr/bin/ps");
			/*
			 * look up for wildcard etc.
			 */
			if (isSolarisZoneGlobal) {
				if (isSolarisZoneParameterWildcard) {
					psBuffer.append(" -eo" + args);
				}else if ( ! solarisZoneParameters.isEmpty()) {
					psBuffer.append(" -z ");
					
					for (int i = 0; i < solarisZoneParameters.size(); i++) {
						if (i > 0){
							psBuffer.append(",");
						}
						
						psBuffer.append(solarisZoneParameters.get(i));
					}
					
					// Example: parameters [z1, z2] give "LANG=C /usr/bin/ps -z z1,z2 -o
					// time,pid,ppid,pcpu,user,tty,etime,zone,args".
					psBuffer.append(" -o"+args);
				}else {
					psBuffer.append(" -z "+ solarisZone + " -o" + args);
				}
			}else {
				psBuffer.append(" -z " + solarisZone);
				psBuffer.append(" -o" + args);
			}
			
			log.debug("/bin/sh -c "+psBuffer.toString());
			log.debug("getCommand() - end");
		
			return new String[]{"/bin/sh", "-c", psBuffer.toString()};
			
			}
			log.debug("getCommand() - end");
			return null;
		}
		
		/**
		 * The returned path is checked for existence in internalExecute and named in error
		 * messages; null for an OS not listed.
		 */
		private String getPsLocation(String osName){
			log.debug("getPsLocation() - start");
			if (osName.equalsIgnoreCase("AIX") ||
				osName.equalsIgnoreCase("SUNOS")) {
			log.debug("/usr/bin/ps");
			log.debug("getPsLocation() - end");
			return "/usr/bin/ps";
		} else if (osName.equalsIgnoreCase("LINUX")) {
			log.debug("/bin/ps");
			log.debug("getPsLocation() - end");
			return "/bin/ps";
		} else if (osName.equalsIgnoreCase("HP-UX")) {
			log.debug("/usr/bin/ps");
			log.debug("getPsLocation() - end");
			return "/usr/bin/ps";
		}
		log.debug("getPsLocation() - end");
		return null;
	}
	/**
	 * Fills a record in column order: TIME, PID, PPID, PCPU, USER, TTY and ETIME, then ZONE at
	 * index 9 when zones are on, and finally COMMAND at index 7. Returns null for a blank line, a
	 * time that getMilliSecTime rejects, a missing field or a bad number, so one odd line never
	 * stops the run.
	 */
	private Object[] parseLine(String line, int columnSize, int cmd_length){
		log.debug("parseLine() - start");
		line = line.trim();
		
		if(line.length() == 0){
			return null;
        }
		
		Object[] record;
		StringTokenizer tokens = new StringTokenizer(line);
		try {
			record = new Object[columnSize];
			int index=0;
			Long time = getMilliSecTime(tokens.nextToken().trim());
			// A -1 from getMilliSecTime means the field was not a time in the expected form, and
			// the line is dropped.
			if(time.intValue() == -1){
				return null;
            }
			record[index++] = time;
			record[index++] = Integer.valueOf(tokens.nextToken().trim());
			record[index++] = Integer.valueOf(tokens.nextToken().trim());
			record[index++] = Float.valueOf(tokens.nextToken().trim());
			record[index++] = tokens.nextToken().trim();
			record[index++] = tokens.nextToken().trim();
			Long etime = getMilliSecTime(tokens.nextToken().trim());
			
			if(etime.intValue() == -1){
				log.debug("parseLine() - end");
				return null;
            }
			record[index++] = etime;
			
			// With zones on, ps prints the zone before args, so it must be taken before the
			// command text.
			if(checkSolarisZones) {
				record[ZONE_INDEX] = tokens.nextToken().trim();
			}else {
				record[ZONE_INDEX] = null;
			}
			
			if(tokens.hasMoreTokens()){
				// Switching the delimiter to newline returns all of the remaining text, inner
				// spaces included, so the arguments stay together as one COMMAND value.
				record[index] = tokens.nextToken("\n").trim();
				String commandVal = (String) record[index];
				// A length of 0 disables cutting; otherwise, with the default 3000, a
				// 3500-character command is cut to its first 3000 characters.
				if(commandVal !=null && cmd_length != 0 &&
				commandVal.length() >= cmd_length){
					record[index] = commandVal.substring(0,cmd_length);
                }
			}
			log.debug("parseLine() - end");
			return record;
		} catch (NoSuchElementException nse) {
			log.error("Error parsing ps output line: "+nse.getMessage());
			log.debug("parseLine() - end");
			return null;
		} catch (NumberFormatException nfe) {
			log.error("Error parsing ps output line: "+nfe.getMessage());
			log.debug("parseLine() - end");
			return null;
		}
	}
	
	/**
	 * Wraps any failure to start the command in HCVHC0006E, naming params, which callers pass as
	 * the program name or path.
	 */
	protected Process execRuntimeCommand(String[] command, String params) throws CollectorException{
		Process process;
		log.debug("execRuntimeCommand() - start");
		
		try {
			process = Runtime.getRuntime().exec(command);
	} catch (Exception e) {
		e.printStackTrace();
		log.error("execRuntimeCommand", e);
		stackTrace(e,this,"executeV2");
		exit(this,"execRuntimeCommand");
		throw new CollectorException("HCVHC0006E",
								  "com.ibm.jac.msg.CollectorMessages",
								  "An error occurred running the {0} command.",
								  new Object[] {params});
	}
	log.debug("execRuntimeCommand() - end");
	return process;
}

/**
 * Must run after prepareZones. Sets truncLength from CMD_DATA_TRUNC_LEN, a positive integer
 * defaulting to 3000. On Solaris with a known zone it turns on checkSolarisZones; only in the
 * global zone are SOLARIS_ZONES values read, kept as they are for "*" or none, and otherwise
 * filtered down to zones that exist.
 */
public void prepareParameters()throws CollectorException, IOException, InterruptedException{
	
	log.debug("prepareParameters() - start");
	
	CollectorParameter[] colParams = {
		new CollectorParameter(CMD_DATA_TRUNC_LEN, this, CollectorParameter.NOT_REQUIRED, CollectorParameter.ONE_VALUE_ONLY, CollectorParameter.TYPE_INTEGER_POSITIVE, DEFAULT_TRUNC_LEN),
		new CollectorParameter(SOLARIS_ZONES, this, CollectorParameter.NOT_REQUIRED, CollectorParameter.MULTIVALUE, CollectorParameter.TYPE_STRING, null)
	};
	
	ParameterParser paramParser = new ParameterParser(this);
	
	try {
		Map map = paramParser.parseParameters(colParams);
		List truncLengthList = (List)map.get(CMD_DATA_TRUNC_LEN);
		// The parser returns each parameter as a list; only the first value of this one-value
		// parameter is used.
		truncLength = ((Integer)truncLengthList.get(0)).intValue();
		
		// zone parameters are only used on Solaris when the current zone is known
		if( ("SUNOS".equalsIgnoreCase(getOsName())) && (solarisZone != null) ) {
			
			checkSolarisZones = true;
			
			if( ! isSolarisZoneGlobal ) {
				//simply return as no parameters can be specified in thsi case
				return;
			}
			
			solarisZoneParameters = (List)map.get(SOLARIS_ZONES);
			
			if( solarisZoneParameters == null ) {
				// An absent SOLARIS_ZONES becomes an empty list, which getCommand reads as the
				// current zone only.
				solarisZoneParameters = new LinkedList();
			}
			
			// Set when "*" is among the values, even alongside other names; it then overrides the
			// list.
			isSolarisZoneParameterWildcard = solarisZoneParameters.contains(SOLARIS_ZONE_WILDCARD);
			
			if ( isSolarisZoneParameterWildcard || solarisZoneParameters.isEmpty() ) {
				return;
			}else {
				/*
				 * check if the parameters are actually existing zones
				 */
				solarisZoneParameters = checkSolarisZoneParameters(solarisZoneParameters);
			}
			
		}
		
	}catch (CollectorException ce) {
		ce.printStackTrace();
		log.error("Error parsing collector parameters: " + ce.getMessage());
		stackTrace(ce,this,"Error parsing collector parameters.");
		throw ce;
	}
	
	log.debug("prepareParameters() - end");
}

/*
 * this method does not check any parameters but returns the list of
 * parameters which are actually existing zones 
 */
private List checkSolarisZoneParameters(List zoneList) throws IOException, CollectorException, InterruptedException {
	// Runs zoneadm list, reading every line since no header is skipped, and keeps the requested
	// names found there in the order given, duplicates included. For example, [z1, bogus] with z1
	// listed yields [z1]. If none match, the empty result makes getCommand fall back to the
	// current zone.
	log.debug("checkSolarisZoneParameters() - start");
	List result = new LinkedList();
	List existingZones = readLinesFromProcess(SOLARIS_ZONELIST, SOLARIS_ZONELIST[0], false);
	
	for (int i = 0; i < zoneList.size(); i++) {
		if (existingZones.contains(zoneList.get(i))) {
			result.add(zoneList.get(i));
		}
	}
	
	log.debug("checkSolarisZoneParameters() - end");
	
	return result;
}

/**
 * Sets solarisZone from the last line printed by zonename, and isSolarisZoneGlobal when that name
 * is "global". Both stay unset off Solaris, when /usr/bin/zonename is absent, or when zonename
 * prints nothing, and ps then runs without zone handling.
 */
public void prepareZones() throws IOException, CollectorException, InterruptedException {
	
	log.debug("prepareZones() - start");
	List lines;
	String line;
	
	solarisZone = null;
	isSolarisZoneGlobal = false;
	
	if( ! "SUNOS".equalsIgnoreCase(getOsName()) ) {
		return;
	}
	if ( createFile(USR_BIN_ZONENAME) == null ) {
		return;
	}
	// The command is the bare name zonename, found through the process search path; only the fixed
	// path was checked for existence above.
	lines = readLinesFromProcess(new String[]{SOLARIS_ZONENAME},SOLARIS_ZONENAME,false);
	
	if ((lines.isEmpty())) {
		return;
	}
	line = (String)lines.get(lines.size() -1);
	if (line == null) {
	
		return;
	}
	
	solarisZone = line.trim();
	
	isSolarisZoneGlobal = SOLARIS_ZONE_GLOBAL.equals(solarisZone);
	log.debug("prepareZones() - end");
}

/*
 * returns a file object if the file exists, otherwise null
 */
protected File createFile(String name) {
	// Serves as the existence check for the ps binary, /usr/bin/zonename and process names in
	// parseName.
	File file = new File(name);
	
	if(file.exists()) {
		return file;
	} else
	
		return null;
}

	// Helper Methods
	void removeNulls(Vector param){
		// Decrementing i after a removal rechecks the slot the next element shifted into, so [a,
		// "", null, b] becomes [a, b].
		for (int i=0; i<param.size();i++){
			if(param.elementAt(i) == null || param.elementAt(i).equals("")){
				param.remove(i);
				i--;
			}
		}
	}
	
	// calculates milliseconds from time of format "dd-HH:MM:SS" OR "MM:SS"
	// returns -1 if not in this format
	private Long getMilliSecTime(String time){
		
		// Parses from the right: the last colon part is seconds, the one before it minutes, the
		// one before that hours, and any text before a "-" is days. "2-03:04:05" gives 2*86400 +
		// 3*3600 + 4*60 + 5 = 183845 seconds, returned as 183845000; "04:05" gives 245000.
		log.debug("getMilliSecTime() - start");
		
		entry(this,"getMilliSecTime(String)");
		
		long seconds = 0L;
		String days="";
		String hours="";
		String min="";
		String sec="";
		if(time.indexOf("-") > -1){
			days = time.substring(0,time.indexOf("-"));
			time = time.substring(time.indexOf("-")+1);
		}
		if (time.length() > 0) {
			if (time.indexOf(":") > -1) {
				sec = time.substring(time.lastIndexOf(":")+1);
				time = time.substring(0,time.lastIndexOf(":"));
			} else {
				sec = time;
				time="";
			}
		}
		
		if (time.length() > 0) {
			if (time.indexOf(":") > -1) {
				min = time.substring(time.lastIndexOf(":")+1);
				time = time.substring(0,time.lastIndexOf(":"));
			} else {
				min = time;
				time="";
			}
		}
		
		if (time.length() > 0) {
			if (time.indexOf(":") > -1) {
				hours = time.substring(time.lastIndexOf(":")+1);
				time = time.substring(0,time.lastIndexOf(":"));
			} else {
				hours = time;
				time="";
			}
		}
		
		// Minutes and seconds are both required, so a bare "05" or an empty field returns -1, as
		// does any part that is not a number.
		if( (min.length() == 0)  || (sec.length() == 0) ){
			
			log.debug("getMilliSecTime() - end");
			exit(this,"getMilliSecTime(String)");
			
			return new Long(-1);
		}
		
		try{
			if(days.length() > 0)
			seconds = Long.parseLong(days)*24*60*60;
			if(hours.length() > 0)
			seconds += Long.parseLong(hours)*60*60;
			if(min.length() > 0)
			seconds += Long.parseLong(min)*60;
			if(sec.length() > 0)
			seconds += Long.parseLong(sec);
		}catch (NumberFormatException e){
			e.printStackTrace();
			stackTrace(e,this,"getMilliSecTime");
			log.debug("getMilliSecTime() encountered an exception: " +
			e.getClass() + ": " + e.getMessage());
			
			log.debug("getMilliSecTime() - end");
			exit(this,"getMilliSecTime(String)");
			
			return new Long(-1);
		}
		
		log.debug("getMilliSecTime() - end");
		exit(this,"getMilliSecTime(String)");
		
		return new Long(seconds*1000);
	}
	
	protected String getOsName(){
		return os_name;
	}
	
/*
 * Initialize the logger frame work.
 */

protected String configDir;
/**
 * Checked by executeV2 to decide whether to run initLog4j.
 */
protected boolean isNotInitialized = true;

protected static final String USR_DIR ="user.dir";
/**
 * Read once when the class loads; initLog4j builds the config file path from it.
 */
protected static final String SYSTEM_USR_DIR = System.getProperty(USR_DIR);

protected static final String OS_NAME ="os.name";
protected static final String HOST_NAME = "host.name";

protected static final String DIR_CONFIG = "config";
protected static final String DIR_SCRIPTS = "scripts";
protected static final String FILE_SEPARATOR = "file.separator";

protected static final String SYSTEM_FILE_SEPARATOR = System.getProperty(FILE_SEPARATOR);
protected static final String STRING_DELIMITER = System.getProperty("line.separator");
protected static final String RELEASE_MSG = " Release: ";
protected static final String HOSTNAME_MSG = " Hostname: ";
protected static final String OS_MSG = " OS: ";

private static final String LOG_FILE_NAME = "Log4j.properties";

private static final String MSG_LOG4J_INIT_SUCCESS = "Log4J has been successfully initialized.";

/**
 * Uses the runtime class, so a subclass logs under its own name.
 */
protected final String COLLECTOR_NAME = this.getClass().getName();

/**
 * Looks for user.dir/scripts/<class name>/config/Log4j.properties, for example
 * /opt/agent/scripts/unix.any.ProcessesV1/config/Log4j.properties when user.dir is /opt/agent.
 * Only if that file exists does it configure log4j, raise the root and every current logger to
 * DEBUG when the collector.debug property is "true", and switch log to a logger named after the
 * runtime class. Whether or not the file exists, debug logging then reports the release, OS and
 * host name.
 */
private void initLog4j(){
	// Get log4j config filename and config directory
	configDir = SYSTEM_FILE_SEPARATOR +
	DIR_SCRIPTS + SYSTEM_FILE_SEPARATOR
	+ this.getClass().getName() + SYSTEM_FILE_SEPARATOR
	+ DIR_CONFIG + SYSTEM_FILE_SEPARATOR;
	
	String absoluteFilePath = SYSTEM_USR_DIR + configDir + LOG_FILE_NAME;
	
	// Check to see if the file exists, if so initialize log4j
	File file = new File(absoluteFilePath);
	if (file.exists())	{
		// configuration errors are printed and otherwise ignored
		try {
			PropertyConfigurator.configure(absoluteFilePath);
		}	catch(Throwable e) {
			e.printStackTrace();
		}
		
		// If debug system property is true set the root logger to DEBUG
		if ("true".equalsIgnoreCase(System.getProperty("collector.debug","false"))) {
			Logger.getRootLogger().setLevel(Level.DEBUG);
			Enumeration currentLoggers = LogManager.getCurrentLoggers();
			if (currentLoggers != null) {
				while (currentLoggers.hasMoreElements()) {
					Logger configuredLogger = (Logger) currentLoggers.nextElement();
					configuredLogger.setLevel(Level.DEBUG);
				}
			}
		}
		// Initialize the logger that may be passed to private and public methods
		log = Logger.getLogger(this.getClass().getName());
		
		if(log.isDebugEnabled()) {
			log.debug(MSG_LOG4J_INIT_SUCCESS);
		}
	}
	
	if(log.isDebugEnabled()) {
		log.debug(COLLECTOR_NAME + RELEASE_MSG + getReleaseNumber());
		
		try {
			log.debug(OS_MSG + System.getProperty("os.name"));
			
			log.debug(HOSTNAME_MSG + InetAddress.getLocalHost().getHostName());
			
		}catch(UnknownHostException ue) {
			// unable to get hostname, notify debug and continue
			log.debug("Can't get hostname.");
		}
	}
}

  // End of method initLog4j
  
}
