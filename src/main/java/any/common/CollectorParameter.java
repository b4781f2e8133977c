package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Vector;

/**
 * The low byte of type holds the base TYPE_ value. The high byte holds TYPE_EXPANDABLE. For
 * example, TYPE_STRING | TYPE_EXPANDABLE = 0x010a, for which getType returns 0x0a and
 * isEnvExpandable returns true.
 */
public class CollectorParameter {
    public static final int TYPE_INTEGER = 0x0001;

    public static final int TYPE_INTEGER_POSITIVE = 0x0002;

    public static final int TYPE_INTEGER_NEGATIVE = 0x0003;

    public static final int TYPE_LONG = 0x0004;

    public static final int TYPE_LONG_POSITIVE = 0x0005;

    public static final int TYPE_LONG_NEGATIVE = 0x0006;

    public static final int TYPE_DOUBLE = 0x0007;

    public static final int TYPE_DOUBLE_POSITIVE = 0x0008;

    public static final int TYPE_DOUBLE_NEGATIVE = 0x0009;

    public static final int TYPE_STRING = 0x000a;

    public static final int TYPE_BOOLEAN = 0x000b;

    public static final int TYPE_TIMESTAMP = 0x000c;

    public static final int TYPE_EXPANDABLE = 0x0100;

    /**
     * These are the int forms for the second constructor, which treats any non-zero value as true.
     */
    public static final int REQUIRED = 1;

    public static final int NOT_REQUIRED = 0;

    public static final int ONE_VALUE_ONLY = 1;

    public static final int MULTIVALUE = 0;

    private String parameterName = null;

    private CollectorV2 collector = null;

    private Object defaultValue = null;

    private boolean isRequired;

    private boolean singleValue;

    private int type;

    Vector values;

    /**
     * 
     * Construct using booleans from the collector's parameter
     * 
     * @param paramName
     * @param collector
     * @param isRequired
     * @param singleValue
     * @param type
     * @param defaultValue
     */
    public CollectorParameter(String paramName, CollectorV2 collector,
            boolean isRequired, boolean singleValue, int type,
            Object defaultValue) {
        // Throws NullPointerException when the name is null.
        this.parameterName = new String(paramName);
        this.collector = collector;
        this.isRequired = isRequired;
        this.type = type;

        // BOOLEAN ARE ALWAYS SINGLE VALUE
        if ((type & 0x00FF) == TYPE_BOOLEAN) {
            this.singleValue = true;
        } else {
            this.singleValue = singleValue;
        }
        this.defaultValue = defaultValue;

        // Values are read once here, so later changes on the collector are not seen. The Vector
        // returned by getValues is this same instance.
        values = removeEmptyStrings(collector.getParameterValues(paramName));
    }

    /**
     * Construct using int boolean from the collector's parameter
     * 
     * @param parameterName
     * @param collector
     * @param isRequired
     * @param singleValue
     * @param type
     * @param defaultValue
     */
    public CollectorParameter(String parameterName, CollectorV2 collector,
            int isRequired, int singleValue, int type, Object defaultValue) {
        this.parameterName = new String(parameterName);
        this.collector = collector;
        this.isRequired = isRequired != 0;
        this.type = type;

        // BOOLEAN ARE ALWAYS SINGLE VALUE
        if ((type & 0x00FF) == TYPE_BOOLEAN) {
            this.singleValue = true;
        } else {
            this.singleValue = singleValue != 0;
        }
        this.defaultValue = defaultValue;

        values = removeEmptyStrings(collector.getParameterValues(parameterName));
    }

    /**
     * 
     * @return The parameter name
     */

    public String getParameterName() {
        return parameterName;
    }

    /**
     * 
     * @return The collector helper instance
     */

    public CollectorV2 getCollector() {
        return collector;
    }

    /**
     * 
     * @return The required property
     */

    public boolean isRequired() {
        return isRequired;
    }

    /**
     * 
     * @return The single value property
     */

    public boolean singleValue() {
        return singleValue;
    }

    /**
     * 
     * @return The type
     */

    public int getType() {
        return (type & 0x00FF);
    }

    /**
     * 
     * @return The parameter values (empty Vector if no values are available)
     */

    public Vector getValues() {
        return values;
    }

    /**
     * 
     * @return The default value
     */

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * 
     * @return True if the parameter is expandable
     */

    public boolean isEnvExpandable() {
        // The whole high byte must equal 0x0100, so any other high bits make this false.
        if ((type & 0xFF00) == TYPE_EXPANDABLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 
     * Clean up a Vector of strings by removing null strings and starting and
     * ending blanks
     * 
     * @param vecStr
     *            Vector with the original string values
     * @return A Vector with all the cleaned strings
     */

    private Vector removeEmptyStrings(Vector vecStr) {
        Vector nonEmpty = new Vector();

        for (int i = 0; i < vecStr.size(); i++) {
            // Every element must be a String. For example, [" a ", "", null, "b"] becomes ["a",
            // "b"].
            String strObj = (String) vecStr.elementAt(i);

            if (strObj != null) {
                strObj = strObj.trim();

                if (strObj.length() > 0) {
                    nonEmpty.add(strObj);
                }
            }
        }

        return nonEmpty;

    }

}
