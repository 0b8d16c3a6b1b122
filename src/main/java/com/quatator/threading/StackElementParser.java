package com.quatator.threading;

import com.quatator.utils.AppProperties;

/**
 * 
 * A <code>StackElementParser</code> provides a way to extract out unwanted stack elements, such as elements up to here when 
 * using the {@link ApplicationContextStore} class, to manage per-thread objects which are only having the information 
 * which is apropos to their running thread.
 * Below is an example of how to use the <code>StackElementParser</code>
 * <code>
 *      parseCurrentStackTrace(Thread.currentThread().getStackTrace(), 2) 
 * </code>
 * The above will skip the 0th and the 1st entry.
 * 
 */
public final class StackElementParser {

    
    /**
     * Hidden constructor.
     */
    private StackElementParser() {
    }
    
    /**
     * Parses a set of stack elements and returns a human readable set of stack elements as a string. Allows the caller to 
     * specify how many stack elements to skip.
     * 
     * @param st
     *            The stack elements to convert to a human readable string, generally something like <br>
     *            <code>Thread.currentThread().getStackTrace()</code> which returns an array of
     *            <code>StackTraceElement</code> objects.
     * @param stackElementsToSkip
     *            the number of elements to skip when iterating through the stack trace.
     * @return a <code>String</code> representation of the stack trace.
     */
    public static String parseCurrentStackTrace(StackTraceElement[] st, int stackElementsToSkip) {
        StringBuilder stackTraceString = new StringBuilder();
        // A skip count of at least the array length yields an empty string. A negative count
        // throws ArrayIndexOutOfBoundsException.
        for(int ix = stackElementsToSkip; ix < st.length; ix++) {
            StackTraceElement x = st[ix];
            stackTraceString.append(x.toString());
            // Every frame, including the last, is followed by a line break.
            stackTraceString.append(AppProperties.LINE_BREAK);
        }
        return stackTraceString.toString();
    }

}
