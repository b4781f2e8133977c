package any.utils.DB2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * This is a simple class to read an input stream and to store the lines in an array list
 * 
 */
public class StreamManager extends Thread
{
    /** The <code>InputStream</code>. */
    private InputStream is;

    /** The encoding. */
    private String encoding;

    /** The type. */
    private String type;

    /** The <code>ArrayList</code>. */
    private ArrayList outlines = null;

    /** The <code>IOException</code>. */
    private IOException ioe = null;

    /**
     * Instantiates a new stream manager.
     * 
     * @param is
     *            The <code>InputStream</code>
     * @param type
     *            The type
     */
    public StreamManager(InputStream is, String type)
    {
        // A null encoding makes run fall back to the platform default charset.
        this(is, null, type);
    }

    /**
     * Instantiates a new stream manager.
     * 
     * @param is
     *            The <code>InputStream</code>
     * @param encoding
     *            The encoding
     * @param type
     *            The type
     */
    public StreamManager(InputStream is, String encoding, String type)
    {
        this.is = is;
        this.encoding = encoding;
        this.type = type;
    }

    /**
     * Gets the <code>ArrayList</code> of the output lines.
     * 
     * @return the <code>ArrayList</code> 
     */
    public ArrayList getOutputLines()
    {
        return this.outlines;
    }

    /**
     * Gets the <code>IOException</code>.
     * 
     * @return the IOException
     */
    public IOException getException()
    {
        return this.ioe;
    }

    /**
     * Checks if the <code>ArrayList</code> is empty.
     * 
     * @return true, if is empty
     */
    public boolean isEmpty()
    {
        // outlines stays null until run has created the reader, so call this only after the thread
        // has finished.
        return this.outlines.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        InputStreamReader isr = null;
        BufferedReader br = null;
        try
        {
            if (this.encoding == null)
            {
                isr = new InputStreamReader(this.is);
            }
            else
            {
                isr = new InputStreamReader(this.is, this.encoding);
            }
            br = new BufferedReader(isr);
            if (br != null)
            {
                this.outlines = new ArrayList();
            }
            String line = null;
            while ((line = br.readLine()) != null)
            {
                // Lines are trimmed, and lines that are blank after trimming are never stored.
                line = line.trim();
                if (!line.equalsIgnoreCase(""))
                {
                    this.outlines.add(line);
                }
            }
        }
        catch (IOException ex)
        {
            // Only the exception is kept for the caller to fetch. Lines read before the failure
            // stay in outlines.
            this.ioe = ex;
        }
    }
}
