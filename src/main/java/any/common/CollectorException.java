package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jac.utils.FixMessageFormat;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * <code>CollectorException</code> models an error condition or warning message 
 * related to the Collector communication framework that you can pass to
 * the DataCollection host for including into the final report.
 * 
 * <br/>For basic usage instructions
 * <br/>see {@link CollectorV2} javadoc.
 *
 * <br/>You can create objects of this class to wrap and pass to the host collector any errors
 * encountered during the data collection process. The error is transformed into a framework
 * <code>Message</code> object and highlighted into the final report.
 * 
 *
 */

public class CollectorException extends Exception  
{
	static final long serialVersionUID = 2L;
	/** 
	 * Default message catalog (resource bundle) name.
	 */
	public static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
	
	private String errorMsgKey = null;
	private String errorMsg;
    private String errorMsgCatalog = COMMON_MESSAGE_CATALOG;
    private Object[] errorParams = null;
	private ArrayList errorCauses = null;
	private ArrayList exceptionTable = null;

	private ArrayList additionalMessages = null;
	
	/**
	 * Creates a composite error from a list of CollectorExceptions, each of which
	 * becomes a row of the resulting framework message.
	 * 
	 * @param al The list of <code>CollectorException</code> objects.
	 */

	public  CollectorException (ArrayList al) {
		// Every element must be a CollectorException. The widest parameter list sets the size of
		// this composite's own params, and null params count as zero. For example, elements with
		// 1, 3 and 0 params give an array of length 3. An empty list gives length 0.
		int maxErrorParamsSize = 0;
		for(Iterator iter = al.iterator();iter.hasNext();)
		{
			CollectorException element = (CollectorException)iter.next();
			maxErrorParamsSize = maxErrorParamsSize > element.getErrorParams().length ? maxErrorParamsSize : element.getErrorParams().length;
		}
		errorMsg = "";
		errorMsgCatalog = "";
		// The key is non-null, so getCollectorMessage takes the keyed branch and passes the
		// catalog and the sized params.
		errorMsgKey = "";
		errorParams = new Object[maxErrorParamsSize];
		// The list is stored as given, not copied, so later changes to it show up in the rows
		// built by getCollectorMessage.
		exceptionTable = al;
	}
	
	/**
	 * Creates a new error message described by the input parameters.
	 * 
	 * 
	 * @param errMsg The text of the error message.
	 * 
	 */

	public  CollectorException (String errMsg) {
		errorMsg = errMsg;
	}

	/**
	 * Creates a new error message described by the input parameters and containing
	 * the input cause in the exception stack trace.
	 * 
	 * 
	 * @param errMsg The text of the error message.
	 * @param errCause The cause <code>Exception</code> of the error message. 
	 */
	public  CollectorException (String errMsg,Exception errCause) {
		errorMsg = errMsg;
		addErrorCause(errCause);
	}
	
	/**
	 * Creates a new error message described by the input parameters.
	 * 
	 * 
	 * @param errMsgKey The identification key for this error message in the
	 * message catalog.
	 * @param errMsg The text of the error message.
	 * @param params An <code>Object Array</code> that contains all
     * the parameters to be formatted into the message in the argument
     * indexes of the input message.
	 * 
	 */

	public  CollectorException (String errMsgKey, String errMsg,Object[] params) {
		this.errorMsgKey = errMsgKey;
		errorMsg = errMsg;
		errorParams = params;
	}
	
	/**
	 * Creates a new error message described by the input parameters and containing
	 * the input cause in the exception stack trace.
	 * 
	 * 
	 * @param errMsgKey The identification key for this error message in the
	 * message catalog.
	 * @param errMsg The text of the error message.
	 * @param params An <code>Object Array</code> that contains all
     * the parameters to be formatted into the message in the argument
     * indexes of the input message.
	 * @param errCause The cause <code>Exception</code> of the error message. 
	 */
	
	public  CollectorException (String errMsgKey, String errMsg,Object[] params, Exception errCause) {
		errorMsgKey = errMsgKey;
		errorMsg = errMsg;
		errorParams = params;
		addErrorCause(errCause);
	}
	
	/**
	 * Creates a new error message described by the input parameters.
	 * 
	 * 
	 * @param errMsgKey The identification key for this error message in the
	 * message catalog.
	 * @param errMsgCat The name of the resource bundle that contains the unformatted message.
	 * @param errMsg The text of the error message.
	 * @param params An <code>Object Array</code> that contains all
     * the parameters to be formatted into the message in the argument
     * indexes of the input message.
	 * 
	 */
	
	public  CollectorException (String errMsgKey, String errMsgCat, String errMsg,Object[] params) {
		errorMsgKey = errMsgKey;
		errorMsg = errMsg;
		errorParams = params;
		errorMsgCatalog = errMsgCat;
	}
	
	/**
	 * Creates a new error message described by the input parameters and containing
	 * the input cause in the exception stack trace.
	 * 
	 * 
	 * @param errMsgKey The identification key for this error message in the
	 * message catalog.
	 * @param errMsgCat The name of the resource bundle that contains the unformatted message.
	 * @param errMsg The text of the error message.
	 * @param params An <code>Object Array</code> that contains all
     * the parameters to be formatted into the message in the argument
     * indexes of the input message.
	 * @param errCause The cause <code>Exception</code> of the error message. 
	 */
	
	public  CollectorException (String errMsgKey, String errMsgCat, String errMsg,Object[] params, Exception errCause) {
		errorMsgKey = errMsgKey;
		errorMsg = errMsg;
		errorParams = params;
		errorMsgCatalog = errMsgCat;
		addErrorCause(errCause);
	}
	
	/**
	 * Returns the error message parameters.
	 * @return The error parameters specified for this CollectorException,
	 * an empty array when none were specified
	 */
	
	public Object[] getErrorParams()
	{
        // Returns the stored array itself when set, so changes by the caller alter this
        // exception's params.
        return errorParams == null ? new Object[0] : errorParams;
	}
	
	/**
	 * Adds a framework <code>Message</code> to be returned together with
	 * the message of this CollectorException.
	 * 
	 * @param msg The additional <code>Message</code>.
	 */
	
	public void addErrorMessage(Message msg)
	{
		if(additionalMessages == null)
			additionalMessages = new ArrayList();
		
		additionalMessages.add(msg);
	}
	
	/**
	 * Adds an <code>Exception</code> to the CollectorException
	 * stack trace.
	 * 
	 * @param e The <code>Exception</code> added to the CollectorException
	 * stack trace <code>Exception</code> array. 
	 */
	
	public void addErrorCause(Exception e)
	{
		if(errorCauses == null)
			errorCauses = new ArrayList();
		errorCauses.add(e);
	}
	
	/**
	 * Returns the stack trace <code>Exception</code>
	 * array of the CollectorException.
	 * 
	 * @return The stack trace <code>Exception</code>
	 * array of the CollectorException.
	 */
	
	public Exception[] getErrorCauses()
	{
		if(errorCauses == null)
			return new Exception[0];
		return (Exception[]) errorCauses.toArray(new Exception[errorCauses.size()]);
	}

	/**
	 * Returns the <code>MessageCatalog</code> key associated with
	 * the CollectorException.
	 * 
	 * @return The MessageCatalog key associated with
	 * the CollectorException.
	 */
	
	public String getErrorMsgKey()
	{
		return errorMsgKey;
	}
	
	
	/**
	 * This is the starting capacity of the buffer in insertStackTraceInfo and bounds how much
	 * trace text is added. If the existing message is longer, the buffer grows and the bound
	 * follows the grown capacity.
	 */
	private static int DB_MSG_FIELD_LENGTH = 500;
	private static char DELIMITER = '|';
		
    /**
	 * Translates a CollectorException to a framework Message
	 * by logging it to the input CollectorV2 instance with all
	 * the specified <code>MessageCatalog</code> parameters. <br/>
	 * 
	 * @param printStackTrace If <code>true</code>, the entire exception stack trace
	 * is printed within the resulting framework message.  
	 * @return The built framework <code>Message</code>.
	 */
	private Message getCollectorMessage(CollectorV2 collector,boolean printStackTrace)
	{
	
		Message m = null;
		
		// Without a key the text is used as is. With a key the catalog lookup gets the text and
		// params as well.
		if ( errorMsgKey == null ) {
       	  	m = collector.errorMessage(this.errorMsg);
       }  else {
       	  	m = collector.errorMessage(this.errorMsgKey,this.errorMsgCatalog,this.errorMsg,this.errorParams);
       }
		
		// insertStackTraceInfo always writes to the last row of the message, which at this point
		// is the message's own row.
		if(printStackTrace)
			CollectorException.insertStackTraceInfo(m,this);

        if(exceptionTable != null) {
            // Element 0 of the data vector is the header row (see Logger.logResultMessages), so
            // index 1 is this composite's own row. It is replaced by one row per nested exception,
            // and any trace written into it above is dropped with it.
            m.getDataVector().remove(1);   
            
            for(Iterator iter = exceptionTable.iterator();iter.hasNext();)
            {
                CollectorException e = (CollectorException)iter.next();
                
                Object[] params = e.getErrorParams();
                // Each nested message is formatted here with the default locale, so row text is
                // already filled in, not left to the catalog.
                String msgText = new FixMessageFormat(e.errorMsg,Locale.getDefault()).format(params);
                
                // The row layout is text, collector class, catalog, key, then the params. With 2
                // params the row has 6 columns. Widths can differ between rows.
                Object[] row = new Object[params.length + 4];
                row[0] = msgText;
                row[1] = collector.getClass().getName();
                row[2] = e.errorMsgCatalog;
                row[3] = e.errorMsgKey;
                                
                for(int i = 0;i < params.length;i++)
                    row[4 + i] = params[i];
                
                m.getDataVector().addElement(row);
                                
                // The row just added is now the last one, so its own trace lands on it.
                if(printStackTrace)
                    CollectorException.insertStackTraceInfo(m,e);
            }
            
            return m;
        }
		else return m;
	}
		
	
	/**
	 * The trace is appended to column 0 of the last row, which must hold a String. Any failure is
	 * printed and swallowed, so building a report never throws from here.
	 */
	private static void insertStackTraceInfo(Message m,Exception e) 
	{
		try {
		    int rowCount = m.getDataVector().size();
			Object[] row = (Object[])m.getDataVector().get(rowCount - 1);
			String oldErrorMessage = (String)row[0];
			StringBuffer buf = new StringBuffer(DB_MSG_FIELD_LENGTH);
		
			buf.append(oldErrorMessage);
			
			CharArrayWriter cw = new CharArrayWriter();
			e.printStackTrace(new PrintWriter(cw));
			
            // StringTokenizer treats each character as its own delimiter and drops empty tokens.
            // CR, LF and the tab that indents "at" lines are all removed.
            String[] lines = splitString(cw.toString(), "\r\n\t");
            
            if(lines.length == 1)
                lines = splitString(lines[0],"\n\t");
            
            if(lines.length == 1)
                lines = splitString(lines[0],"\r\t");

            int i = 0;
			// Markers read " |(0) " for the first line, then "|(1) ", "|(2) ". For example, "Err"
			// becomes "Err |(0) java.lang.Exception: x|(1) at ...".
			String lineNumber = new String(" " + DELIMITER + "(" + i + ") ");			
		
			// The loop stops at the first line that does not fit strictly below capacity, and no
			// later lines are tried. With a buffer of 480 chars, a 15-char line and a 5-char
			// marker, 500 < 500 fails and the trace ends.
			while ( i < lines.length && (buf.length() + lines[i].length() + lineNumber.length() ) < buf.capacity() ) {
				buf.append(lineNumber);
				buf.append(lines[i]);
				lineNumber = new String(DELIMITER + "(" + (++i) + ") ");
			}
			
		    row[0] = buf.toString();
		}
		catch(Exception fillingException)
		{
		    fillingException.printStackTrace();
		}
	}
    
    private static String[] splitString(String s,String delimiter)
    {
        StringTokenizer st = new StringTokenizer(s,delimiter);
        
        ArrayList tokens = new ArrayList(); 

        while(st.hasMoreTokens())
            tokens.add(st.nextToken()); 
        
        String[] result = new String[tokens.size()];
        
        for(int i = 0;i < result.length;i++)
            result[i] = (String)tokens.get(i);

        return result;
    }
		
	/**
	 * Translates the CollectorException into a <code>Message[]</code>
	 * including all the error entries for the nested CollectorExceptions.
	 * 
	 * @param collector Current Collector framework instance.
	 * @return  * the list of all the <code>Message[]</code> corresponding
	 * to the CollectorException itself and the nested CollectorExceptions.
	 */
	
	public Message[] getErrorMessages(CollectorV2 collector)
	{
		// This exception's trace goes in first. Each cause's trace is then appended to the same
		// last row in the order the causes were added. For a composite, that last row belongs to
		// the final nested exception.
		Message collectorMsg = getCollectorMessage(collector,true);
		
		
		if(errorCauses != null)
		{
			for(Iterator it = errorCauses.iterator();it.hasNext();)
			{
				Exception ex = (Exception) it.next();
				CollectorException.insertStackTraceInfo(collectorMsg,ex);
			}
		}
		
		if(additionalMessages != null)
		{			
			// The built message is always at index 0, with additional messages following in the
			// order they were added.
			Message[] mm = new Message[additionalMessages.size() + 1];
			mm[0] = collectorMsg;
			
			int i = 1;
			
			for(Iterator it = additionalMessages.iterator();it.hasNext();)
			{
				mm[i++] = (Message) it.next();
			}
			
			return mm;					
		}
		else 
		{
			Message[] mm = new Message[1];
			mm[0] = collectorMsg;
			
			return mm;
		}	
	}
	
	/**
	 * Returns a <code>Message[]</code> containing a single unexpected error
	 * HCVHC0000E message.
	 * <br/> This is usually automatically reported by the Master collector
	 * when the user-written executeV2() method doesn't handle some Exceptions thrown
	 * by the Communication Framework.
	 * @param collector Current Collector framework instance.
	 * @param e <code>Exception</code> to report.
	 * @return The <code>Message[]</code> containing an unhandled exception message.
	 */
	
	public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e)
	{
	    return createErrorMessagesFromException(collector,e,"executeV2");
	}
	
	/**
	 * Returns a <code>Message[]</code> containing a single unexpected error
	 * HCVHC0000E message.
	 * <br/> This is usually automatically reported by the Master collector
	 * when the user-written executeV2() method doesn't handle some Exceptions thrown
	 * by the Communication Framework.
	 * @param collector Current Collector framework instance.
	 * @param e <code>Exception</code> to report.
	 * @param methodName Specify the method name where the exception is thrown.
	 * @return The <code>Message[]</code> containing an unhandled exception message.
	 */
	public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e, String methodName)
	{
		String msg = "The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}";
		// Class.toString yields the "class " prefix followed by the class name, and that string
		// fills {2}.
		Message m = collector.errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG,msg,new Object[] {collector.getClass().getName(), methodName, e.getClass().toString()});
	    CollectorException.insertStackTraceInfo(m,e);
        Message[] mm = new Message[1];
        mm[0] = m;
		return mm;
	}
	
	/**
	 * Logs the CollectorException as a single trace line
	 * and prints its stack trace for every nested <code>Exception</code>.
	 * 
	 * @param collector Current Collector framework instance.
	 * @param methodName Error method name to be reported.
	 */
    
    public void logMessage(CollectorV2 collector, String methodName)
    {        
        if(errorCauses != null && errorCauses.size() > 0)
        {
            for(Iterator eit = errorCauses.iterator();eit.hasNext();)
            {
            	// Causes are traced first with an empty method name, then this exception, then the
            	// log line. The raw params are passed there and may be null.
            	collector.stackTrace((Exception) eit.next(),collector,"");
            }
        }
        
        collector.stackTrace(this,collector,methodName);
        collector.logMessage(errorMsgKey,errorMsgCatalog,errorMsg,errorParams);
    }
 
}
