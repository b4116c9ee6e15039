/*
 * Holds one repetitive task's settings, fixed in the constructor and read through getters. Two
 * static helpers convert parameter lists: ParametersToString joins an array into one comma
 * separated line, quoting values not made only of digits, dots and slashes, and
 * ParametersFromString splits such a line back, dropping the quotes and trimming unquoted values.
 */
package Dlya.ProcessServer.Common;

import java.util.Vector;

public class RepetitiveTaskInfo implements java.io.Serializable {
    private boolean enabled;
    private String objectName;
    private String[] parameters;
    private int delayAfterInvoke;
    private int delayAfterError;
    private int delayAfterConsecutiveErrors;
    private int consecutiveErrors;

    public RepetitiveTaskInfo(boolean enabled
            , String objectName
            , String[] parameters
            , int delayAfterInvoke
            , int delayAfterError
            , int delayAfterConsecutiveErrors
            , int consecutiveErrors) {
        this.enabled = enabled;
        this.objectName = objectName;
        this.parameters = parameters;
        this.delayAfterInvoke = delayAfterInvoke;
        this.delayAfterError = delayAfterError;
        this.delayAfterConsecutiveErrors = delayAfterConsecutiveErrors;
        this.consecutiveErrors = consecutiveErrors;
    }

    /**
     * Returns an empty string for an empty array, and every value after the first is preceded by
     * ", ". Example: {"12", "a b", "it's"} becomes 12, 'a b', "it's".
     */
    public static String ParametersToString(String[] parameters) {
        String result = "";
        for (int i = 0; i < parameters.length; i++) {
            String pi = parameters[i];
            if (i != 0) {
                result = result + ", ";
            }
            // A value is written bare only if each of its characters is a digit, '.' or '/'; an
            // empty value passes too and leaves nothing between separators.
            boolean valid = true;
            for (int j = 0; j < pi.length(); j++) {
                char c = pi.charAt(j);
                if (c < '0' || c > '9') {
                    if (c != '.' && c != '/') {
                        valid = false;
                        break;
                    }
                }
            }
            if (valid) {
                result += pi;
            } else if (pi.indexOf('\'') == -1) {
                result += "'" + pi + "'";
            } else {
                result += "\"" + pi + "\"";
            }
        }
        return result;
    }

    /// <summary>
    /// Parses a comma separated, optionally quoted, parameter list.
    /// </summary>
    /// <param name="value">The value.</param>
    /// <returns>The parameters.</returns>
    public static String[] ParametersFromString(String value) {
        char c;
        int k;
        Vector parameters = new Vector();
        k = 0;
        // Each pass skips spaces and tabs, then reads one quoted or unquoted value. Example: " 12,
        // 'a b' ,x" gives {"12", "a b", "x"}; an empty string gives an empty array.
        while (k < value.length()) {
            while (k < value.length() && (value.charAt(k) == ' ' || value.charAt(k) == '\t')) {
                k++;
            }
            if (k < value.length()) {
                c = value.charAt(k);
                if (c == '\'' || c == '\"') {
                    char quote = c;
                    k = k + 1;
                    // A quote that ends the string adds no value, and a quote with no closing
                    // match takes the rest of the string.
                    if (k < value.length()) {
                        int i = value.indexOf(quote, k);
                        if (i == -1) {
                            parameters.addElement(value.substring(k, value.length()));
                            k = value.length();
                        } else {
                            parameters.addElement(value.substring(k, i));
                            k = i + 1;
                            while (k < value.length() && (value.charAt(k) == ' ' || value.charAt(k) == '\t')) {
                                k = k + 1;
                            }
                            // After the closing quote, blanks and at most one comma are skipped;
                            // text inside the quotes is kept untrimmed.
                            if (k < value.length() && value.charAt(k) == ',') {
                                k = k + 1;
                            }
                        }
                    }
                } else {
                    int start = k;
                    int end = value.indexOf(',', k);
                    if (end == -1) {
                        end = value.length();
                    }
                    // Unquoted values are trimmed; "a,,b" yields an empty middle value, while a
                    // trailing comma adds none because k then reaches the end.
                    parameters.addElement(value.substring(start, end).trim());
                    k = end + 1;
                }
            }
        }
        String result[] = new String[parameters.size()];
        for (int i = 0; i < parameters.size(); i++) {
            result[i] = (String) parameters.elementAt(i);
        }
        return result;
    }

    public final boolean get_Enabled() {
        return enabled;
    }

    public final String get_ObjectName() {
        return objectName;
    }

    /**
     * Returns the stored array itself, so changes made by the caller are seen by this object.
     */
    public final String[] get_Parameters() {
        return parameters;
    }

    public final int get_DelayAfterInvoke() {
        return delayAfterInvoke;
    }

    public final int get_DelayAfterError() {
        return delayAfterError;
    }

    public final int get_DelayAfterConsecutiveErrors() {
        return delayAfterConsecutiveErrors;
    }

    public final int get_ConsecutiveErrors() {
        return consecutiveErrors;
    }
}
