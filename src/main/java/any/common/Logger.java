package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.log.Level;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <code>Logger</code> models a debugging framework that prints and appends to
 * the client traces an entry phase trace and an exit phase trace for debug
 * purposes.
 *  
 *
 */

public class Logger {
    private static final String COLUMN_SEPARATOR = " | ";

    private CollectorV2 collector;

    private boolean appendToStdOut;

    /**
     * The S pattern prints milliseconds unpadded, so 5 ms appears as ",5". This one formatter is
     * shared by all instances.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss,S");

    /**
     * The first Logger built with a collector becomes the shared instance. If getInstance runs
     * first, a collector-less Logger is stored, and later constructors never replace it.
     */
    private static Logger staticLoggerInstance;

    /**
     * Constructs a new Logger instance based on the current CollectorV2
     * instance.
     * 
     * @param collector
     *            The current CollectorV2
     */

    public Logger(CollectorV2 collector) {
        this.collector = collector;
        this.appendToStdOut = false;
        if (staticLoggerInstance == null)
            staticLoggerInstance = this;
    }
    
    /**
     * With no collector, printLog only writes to System Out, and only when appending is enabled.
     */
    private Logger()
    {
    	this.appendToStdOut = false;
    }

    /**
     * Gets the current Logger instance and creates a new one if
     * no Logger instance has been initialized until now.
     * 
     * 
     * @return The current Logger instance
     */
    
    public static Logger getInstance()
    {
    	if(staticLoggerInstance != null)
    		return staticLoggerInstance;
    	else
    	{
    		staticLoggerInstance = new Logger();
    		return staticLoggerInstance;
    	}
    }
    
    /**
     * Prints a DEBUG_MAX log message.
     * 
     * @param o
     *            The message to be printed, its toString() method will be used
     */

    public void debug(Object o) {
        printLog(Level.DEBUG_MAX, o);
    }

    /**
     * Prints an INFO log message.
     * 
     * @param o
     *            The message to be printed, its toString() method will be used
     */

    public void info(Object o) {
        printLog(Level.INFO, o);
    }

    /**
     * Prints a WARN log message.
     * 
     * @param o
     *            The message to be printed, its toString() method will be used
     */

    public void warn(Object o) {
        printLog(Level.WARN, o);
    }

    /**
     * Prints an ERROR log message.
     * 
     * @param o
     *            The message to be printed, its toString() method will be used
     */
    public void error(Object o) {
        printLog(Level.ERROR, o);
    }

    /**
     * Prints a FATAL log message.
     * 
     * @param o
     *            The message to be printed, its toString() method will be used
     */
    public void fatal(Object o) {
        printLog(Level.FATAL, o);
    }

    
    /**
     * Enables (true) or disables (false) appending of log data to the System
     * Out.<br/>
     * Appending only takes effect when the <b>-Dcollector.debug</b>
     * system property is set to true in the JVM initialization string. <br/>
     * 
     * @param appendToStdOut
     *            True enables, False disables appending of log data to the
     *            System Out.
     */

    public void setAppendToStdout(boolean appendToStdOut) {
        // Both the caller's flag and the collector.debug property must be true. Boolean.getBoolean
        // accepts only "true", ignoring case.
        boolean debugEnabled = Boolean.getBoolean("collector.debug");        
        this.appendToStdOut = debugEnabled && appendToStdOut;
    }

    /**
     * @param loggerDepth
     *            The depth of the Log wrapper
     * @return the caller frame (method and source location) of the logger caller.
     */

    private String getLogCallerTrace(int loggerDepth) {
        Throwable th = new Throwable();
        CharArrayWriter caw = new CharArrayWriter();
        th.printStackTrace(new PrintWriter(caw));
        String printedStack = new String(caw.toCharArray());
        String lines[] = splitString(printedStack, System
                .getProperty("line.separator"));
        String line = lines[loggerDepth + 1];
        // A frame line "\tat pkg.Cls.m(Cls.java:42)" splits into "\tat" and the location, and the
        // location is returned.
        String splitted[] = splitString(line, " ");

        if (splitted.length > 1) {
            return splitted[1];
        } else {
            return line;
        }
    }

    private static String[] splitString(String s, String delimiter) {
        StringTokenizer st = new StringTokenizer(s, delimiter);
        ArrayList tokens = new ArrayList();

        while (st.hasMoreTokens())
            tokens.add(st.nextToken());

        String[] result = new String[tokens.size()];

        for (int i = 0; i < result.length; i++)
            result[i] = (String) tokens.get(i);

        return result;
    }

    /**
     * Prints the current collector entry-phase log data in the DEBUG_MIN
     * message.<br/>
     * All the collector information is extracted from the current CollectorV2
     * instance.<br/>
     */
    public void logCollectorEntryInformation() {
        printLog(Level.DEBUG_MIN, "<<<### ----- Collector entry information BEGINS ----- ###>>>");

        printLog(Level.DEBUG_MIN, "General runtime information: ");
        printLog(Level.DEBUG_MIN, "Timestamp: " + dateFormat.format(new Date()));
        printLog(Level.DEBUG_MIN, "	Java vendor: "
                + System.getProperty("java.vendor"));
        printLog(Level.DEBUG_MIN, "	Java version: "
                + System.getProperty("java.version"));
        printLog(Level.DEBUG_MIN, "	Class version: "
                + System.getProperty("java.class.version"));
        printLog(Level.DEBUG_MIN, "	OS name: "
                + System.getProperty("os.name"));
        printLog(Level.DEBUG_MIN, "	OS arch: "
                + System.getProperty("os.arch"));
        printLog(Level.DEBUG_MIN, "	OS vers: "
                + System.getProperty("os.version"));
        printLog(Level.DEBUG_MIN, "	User name: "
                + System.getProperty("user.name"));

	    try
		{
	    	   // The class is loaded by reflection, so the log still works when it is absent. Any
	    	   // failure prints one fallback line, and lines already printed remain.
	    	   Class versionClass = Class.forName("com.ibm.jac.Version");
	    	   
	    	   Object version = versionClass.newInstance();
	    	   
	    	   Method m = versionClass.getMethod("getBuildInfo", null);
	    	   
	    	   Object result = m.invoke(version,null);
	    	   printLog(Level.DEBUG_MIN, "	V. build info: "+result.toString());
	    	   
	    	   m = versionClass.getMethod("getCMVCInfo", null);
	    	   result = m.invoke(version,null);
	    	   printLog(Level.DEBUG_MIN, "	V. CMVC info : "+result.toString());
	    	   
	    	   m = versionClass.getMethod("getFix", null);
	    	   result = m.invoke(version,null);
	     	   printLog(Level.DEBUG_MIN, "	V. fix       : "+result.toString());
		}
		catch(Exception e)
		{
			printLog(Level.DEBUG_MIN,"client Version class not available in runtime");
		}
	    
        
        if (collector != null) {
        	printLog(Level.DEBUG_MIN, "Collector Name: " + collector.getClass().getName());
	        printLog(Level.DEBUG_MIN, "Collector parameter status: ");
	        Vector params = collector.getParameters();
	        for (Iterator paramsIterator = params.iterator(); paramsIterator
	                .hasNext();) {
	            String parameterName = (String) paramsIterator.next();
	            printLog(Level.DEBUG_MIN, "	name: " + parameterName);
	            for (Iterator valuesIterator = collector.getParameterValues(
	                    parameterName).iterator(); valuesIterator.hasNext();) {
	                String parameterValue = (String) valuesIterator.next();
	                printLog(Level.DEBUG_MIN, "	value: " + parameterValue);
	            }
	            // An empty value list prints a placeholder, so every parameter name is followed by
	            // at least one value line.
	            if (collector.getParameterValues(parameterName).size() == 0) {
	                printLog(Level.DEBUG_MIN, "	value: #NO_VALUES_PROVIDED#");
	            }
	        }
	        
	        printLog(Level.DEBUG_MIN, "Supported OSes: ");
	        String[] supportedOSes = collector.getCompatibleOS();
	        for (int i = 0; i < supportedOSes.length; i++) {
	            printLog(Level.DEBUG_MIN, "	platform: " + supportedOSes[i]);
	        }
	        
	        printLog(Level.DEBUG_MIN, "Collector release number: " + collector.getReleaseNumber());
	        
	        printLog(Level.DEBUG_MIN, "<<<### ----- Collector entry information ENDS ----- ###>>>");
        }
    }

    /**
     * Prints the current collector exit-phase log data in the DEBUG_MIN message.<br/>
     * All the traced information is extracted from the resulting array of the
     * framework <code>Message</code> instances.<br/>
     * Tracing CollectorExceptions is not supported by this function.<br/>
     */
    public void logResultMessages(Message[] result) {
        printLog(Level.DEBUG_MIN, "<<<%%% ----- Collector EXIT information BEGINS ----- %%%>>>");

        printLog(Level.DEBUG_MIN, "Timestamp: " + dateFormat.format(new Date()));

        for (int i = 0; i < result.length; i++) {
            Message m = result[i];
            Vector dataVector = m.getDataVector();
            printLog(Level.DEBUG_MIN, "Table: " + m.getTable());
            
            // Element 0 must be a String[] of headers. Elements from 1 on are Object[] rows.
            String[] headers = (String[]) dataVector.elementAt(0);
            StringBuffer headersString = new StringBuffer();
            for (int j = 0; j < headers.length; j++) {
                if (headersString.length() > 0) {
                    headersString.append(COLUMN_SEPARATOR);
                }
                headersString.append(headers[j]);
            }
            printLog(Level.DEBUG_MIN, "	Table headers: " + headersString);

            for (int r = 1; r < dataVector.size(); r++) {
                Object[] values = (Object[]) dataVector.elementAt(r);

                StringBuffer rowString = new StringBuffer();

                for (int k = 0; k < values.length; k++) {                    
                    if(rowString.length() > 0)
                        rowString.append(COLUMN_SEPARATOR);
                    
                    rowString.append(values[k]);
                }
                
                printLog(Level.DEBUG_MIN, "	    Table row: " + rowString);
            }

            printLog(Level.DEBUG_MIN, "<<<%%% ----- Collector EXIT information ENDS ----- %%%>>>");
        }
    }

    /*
     * Internal use: writes a trace line to the collector and, if enabled, to System Out.
     */

    private void printLog(Level level, Object msg) {
        // This assumes printLog is reached through exactly one wrapper method. Calling it from
        // deeper code shifts which frame is reported.
        String traceInfo = getLogCallerTrace(3);
        String fullMsg = level.getName() + "\t " + traceInfo + " - " + msg;
        if (collector != null) {
            collector.traceMessage(null, fullMsg, traceInfo, "", "");
        }
        if (appendToStdOut) {
            System.out.println(fullMsg);
        }
    }

}
