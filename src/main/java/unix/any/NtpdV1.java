/*
 * Finds running ntpd or xntpd daemons in the ps data gathered by ProcessesV1 and reports them,
 * with the contents of their configuration files, in two tables. executeV2 sets up logging and
 * then the messages, each holding a header row of column names. It then collects process and file
 * data into the two fields, and copies those fields into the message rows. Any exception replaces
 * all tables with a single error message. Finally, any table still holding only its header gets
 * one row of nulls.
 */
package unix.any;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * Release 1: Initial release
 *
 */
public class NtpdV1 extends CollectorV2 {
	private final static int RELEASE = 1;
	private final static Logger log = Logger.getLogger(NtpdV1.class);
	/**
	 * Holds one Message per TABLENAME entry, in the same order, and each one's data vector starts
	 * with the header row.
	 */
	protected Message[] messages = null;	
	
	/** Descriptive text for this gatherer. */
	public final static String DESCRIPTION = "Collector gathering information about ntp daemon configuration";
	
	/** The compatible operating systems. */
	public final static String[] COMPATIBLE_OS = {"AIX", "HP-UX", "LINUX", "SUNOS"};
	
	/** The Constant TABLENAME. */
	public final static String[] TABLENAME = {"UNIX_NTPD_V1", "UNIX_NTPD_CONFIGURATION_V1"};

	/** The Constant TABLE_DEFINITION. */
	public final static CollectorTable.Column[][] TABLE_DEFINITION = {
			{	
				new CollectorTable.Column("PID", Types.VARCHAR, 256),
				new CollectorTable.Column("USERNAME", Types.VARCHAR, 256),
				new CollectorTable.Column("CONFIG_FILE", Types.VARCHAR, 1024),
				new CollectorTable.Column("COMMAND", Types.VARCHAR, 3000)
			},
			{	
				new CollectorTable.Column("CONFIG_FILE", Types.VARCHAR, 1024),
				new CollectorTable.Column("LINE", Types.VARCHAR, 2048)
			},
	};

	/**
	 * Stays empty when ps shows no ntpd, in which case the first table holds only its header and
	 * then a null row.
	 */
	private List<NtpdProcess> ntpdMainProcessList = new ArrayList<>();
	/**
	 * Maps each configuration file path to its lines, or to null when the file does not exist.
	 */
	private Map<String, List<String>> configsContent = new HashMap<>();

	/**
	 * Table i takes its columns from TABLE_DEFINITION row i, so TABLENAME and TABLE_DEFINITION
	 * must keep the same length and order.
	 */
	public CollectorTable[] getTables() {
        CollectorTable[] table = new CollectorTable[TABLENAME.length];
        for(int i = 0; i < TABLENAME.length; i++) {
            table[i] = new CollectorTable(TABLENAME[i]);
            for(int j = 0; j < TABLE_DEFINITION[i].length; j++) {
                table[i].addColumn(TABLE_DEFINITION[i][j]);
            }
        }
        return table;
    }

	@Override
	public Vector getParameters() {
		return new Vector();
	}

	@Override
	public int getReleaseNumber() {
		return RELEASE;
	}

	@Override
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}

	/**
	 * initMessages must run before collection and filling, because fillDataTables appends to
	 * messages[0] and messages[1].
	 */
	public Message[] executeV2() {
		try {
			initLogging();
			initMessages();
			collectNtpdInfo();
			fillDataTables();
		} catch (Exception e) {
			fillErrorTable(e);
		} finally {
			insertNullRowInEmptyTables();
			logMessages();
		}
		return messages;
	}

	private void fillDataTables() {
		// Each row follows the column order PID, USERNAME, CONFIG_FILE, COMMAND and goes after the
		// header row.
		Vector ntpdStatusTable = messages[0].getDataVector();
		ntpdMainProcessList.forEach( process -> {
			Object[] row = {process.getPid(),
							process.getUserName(),
							process.getConfigFile(),
							process.getCommand()};
			ntpdStatusTable.add(row);
		} );

		Vector ntpdConfigContentTable = messages[1].getDataVector();
		Set<String> configFiles = configsContent.keySet();
		for(String configFile : configFiles) {
			List<String> configFileContent = configsContent.get(configFile);
			// A missing file still appears, as one row with a null LINE, rather than being
			// dropped.
			if(configFileContent == null) {
				Object[] row = {configFile, null};
				ntpdConfigContentTable.add(row);
				continue;
			}
			for(String line : configFileContent) {
				// Every file line becomes its own row, so blank lines give rows with an empty
				// LINE.
				Object[] row = {configFile, line.trim()};
				ntpdConfigContentTable.add(row);
			}
		}
	}

	private void fillErrorTable(Exception e) {
        log.debug("Fill error table with error information.");
		log.debug("Error: " + e.getMessage(), e);
        // Drops the data tables built so far, so a failure at any step returns only this error
        // message.
        messages = new Message[] { errorMessage(("Error " + e.getMessage())) };
	}

	private void collectNtpdInfo() throws IOException, CollectorException, InterruptedException {
		ProcessesV1 processesV1 = new ProcessesV1();
		processesV1.prepareZones();
		processesV1.prepareParameters();
		Message[] psMessages = processesV1.internalExecute();

		// ProcessesV1 signals failure by returning an ERROR_LOG table first, and the exception
		// thrown here ends in fillErrorTable.
		if(psMessages[0].getTable().equals("ERROR_LOG")) {
			throw new RuntimeException("Error occuredd trying to run ps: " + psMessages[0]);
		}

		Vector<Object[]> processes = psMessages[0].getDataVector();
		if(processes.size() == 1) {
			throw new RuntimeException("ps output is empty");
		}
		ArrayList<NtpdProcess> ntpProcesses = new ArrayList<>();
		processes.remove(0);
		// Only exact names ntpd or xntpd match, and the casts below assume ProcessesV1 puts an
		// Integer at indexes 1 and 2 and a String at 4 and 7; a ClassCastException also ends in
		// the error table.
		processes.stream().
			filter(row -> row != null && row[ProcessesV1.NAME_INDEX] != null && (row[ProcessesV1.NAME_INDEX].equals("ntpd") || row[ProcessesV1.NAME_INDEX].equals("xntpd"))).
			forEach( row -> {
				NtpdProcess ntpProcess = new NtpdProcess();
				ntpProcess.setPid((Integer)row[1]);
				ntpProcess.setPpid((Integer)row[2]);
				ntpProcess.setUserName((String)row[4]);
				ntpProcess.setCommand((String)row[7]);
				ntpProcess.setConfigFile(valueOfConfigFileOption(ntpProcess.getCommand()));
				ntpProcesses.add(ntpProcess);
			} );
		if(ntpProcesses.isEmpty()) {
			log.debug("No ntpd processes found");
			return;
		}
		ntpProcesses.forEach(log::debug);

		// For example, if pid 100 has ppid 1 and pid 101 has ppid 100, only pid 100 is kept.
		ntpdMainProcessList = removeDeadDaemonForks(ntpProcesses);
		if(ntpdMainProcessList.isEmpty()) {
			log.debug("Every found ntpd processes has parent pid which is also ntpd");
			return;
		}
		log.debug("ntpd process list after dead deamon removal");
		ntpdMainProcessList.forEach(log::debug);

		// A set means that daemons sharing one configuration file read it, and report its lines,
		// only once.
		Set<String> ntpdConfigFiles = ntpdMainProcessList.stream().map(NtpdProcess::getConfigFile).collect(Collectors.toSet());
		log.debug("ntpd config files: " + ntpdConfigFiles);
		
		readConfigFilesContent(ntpdConfigFiles);
		processConfigFiles(ntpdConfigFiles);
	}
	
	private void processConfigFiles(Set<String> ntpdConfigFiles) {
		for(String configFile : ntpdConfigFiles) {
			List list = configsContent.get(ntpdConfigFiles);
		}
	}

	private void readConfigFilesContent(Set<String> ntpdConfigFiles) throws IOException  {
		for(String configFile : ntpdConfigFiles) {
			log.debug(configFile);
			// Files that exist but cannot be read, or are not valid UTF-8, make readAllLines throw
			// an IOException, and that failure replaces all tables.
			if(!Files.exists(Paths.get(configFile))) {
				log.debug(configFile + " doesn't exist");
				configsContent.put(configFile, null);
				continue;
			}
			List<String> configFileContent = Files.readAllLines(Paths.get(configFile));
			configsContent.put(configFile, configFileContent);
		}
	}
	
	//keep only processes whose parent is not itself one of the found ntpd processes
	private List<NtpdProcess> removeDeadDaemonForks(ArrayList<NtpdProcess> ntpProcesses) {
		// A single process is returned without the parent check.
		if(ntpProcesses.size() == 1) {
			return ntpProcesses;
		}
		List<Integer> ntpProcessesPIDs = ntpProcesses.stream().map(NtpdProcess::getPid).collect(Collectors.toList());
		List<NtpdProcess> ntpdMainProcessList = ntpProcesses.stream().
				filter( process -> !ntpProcessesPIDs.contains(process.getPpid())).
				collect(Collectors.toList());
		return ntpdMainProcessList;
	}

	//daemon can be started with -c option; when it's not present we use default /etc/ntp.conf
	private String valueOfConfigFileOption(String command) {
		String configFile = "/etc/ntp.conf";
		// For "ntpd -u ntp -c /etc/alt.conf" the tokens give "-c" at index 3 and the result
		// "/etc/alt.conf". A trailing "-c" with no value, or the joined form "-c/etc/alt.conf",
		// keeps the default.
		List<String> commandList = Arrays.asList(command.split("\\s+"));
		int configFileOptionIndex = commandList.indexOf("-c");
		if(configFileOptionIndex != -1 && configFileOptionIndex < commandList.size() - 1) {
			String optionValue = commandList.get(configFileOptionIndex + 1);
			if(!optionValue.isEmpty()) {
				configFile = optionValue;
			}
		}
		return configFile;
	}
	

	
    private void insertNullRowInEmptyTables() 
    {
    	log.debug("Insert null rows for empty tables");
        for(int i=0; i < messages.length; i++)
        {
            Vector tableData = messages[i].getDataVector();
            
            // Size 1 means only the header is present. The added row has one null per header
            // column, which gives every table at least one data row.
            if (tableData.size() == 1) 
            {
                // Relies on initMessages having stored the header as a String array.
                String[] header = (String[]) tableData.get(0);
                String[] nullRow = new String[header.length];

                tableData.add(nullRow);
            }
        }
    }

    private void initMessages() 
    {
    	log.debug("Init messages...");
        this.messages = new Message[TABLENAME.length];
        Vector[] columns = new Vector[TABLENAME.length];

        // tables[i] matches TABLENAME[i], so the header columns line up with the table named in
        // messages[i].
        CollectorTable[] tables = getTables();

        for (int i = 0; i < TABLENAME.length; i++) 
        {
            this.messages[i] = new Message(TABLENAME[i]);
            columns[i] = tables[i].getColumns();
            String[] headers = new String[columns[i].size()];
            for (int j = 0; j < columns[i].size(); j++) 
            {
                headers[j] = ((CollectorTable.Column) columns[i].elementAt(j)).getName();
            }
            this.messages[i].getDataVector().addElement(headers);
        }
        log.debug("Printing empty messages:");
        // Logs the tables while they hold only their header rows, before any data is collected.
        logMessages();
    }
    
    protected void logMessages()
    {
        for (Message message : this.messages)
        {
        	if(log.isDebugEnabled())
        	{
        		log.debug(message);
        	}
        }
    }
    
    private void initLogging() 
    {
    	// Resolves to the working directory, then scripts, then this class's fully qualified name,
    	// then config/Log4j.properties.
    	Path log4jConfigPath = Paths.get(System.getProperty("user.dir"), "scripts", this.getClass().getName(), "config", "Log4j.properties");
        try 
        {
        	if(Files.exists(log4jConfigPath))
        	{
            	PropertyConfigurator.configure(log4jConfigPath.toString());  
            	log.info("Logging initialized with use of log4j properties file: " + log4jConfigPath);
        	}
        	else
        	{
        		initDefaultLogging();
            	log.info("Logging initialized with default setting as log4j properties file is missing or can't be read. Logging information will be written to the console. log4j config file: " + log4jConfigPath);        		
        	}
        }
        catch (Exception e) 
        {
            // Raised inside executeV2's try block, so a logging setup failure is reported like any
            // other collection error.
            throw new IllegalStateException("Logging init fail. log4j config file: " + log4jConfigPath, e);
        }
        log.info("Log priority level: " + log.getEffectiveLevel());
    }
    
    private void initDefaultLogging() 
    {
	    ConsoleAppender console = new ConsoleAppender();
	    String PATTERN = "%d{dd.MMM.yyyy HH:mm:ss} [%-5p] %c %x - %m%n";
	        
	    console.setLayout(new PatternLayout(PATTERN));
	    // Threshold ALL leaves the root logger's own level to decide which events reach the
	    // console.
	    console.setThreshold(Level.ALL);
	    console.activateOptions();
	    
	    LogManager.getRootLogger().addAppender(console);
	}
}
