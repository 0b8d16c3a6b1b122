package com.quatator.version;

import com.quatator.utils.ArrayHelper;

import java.util.List;

/**
 * JarVersionException class is meant to aggregate all the jar version exceptions that are found as a result
 * of JarVersionInfo instances monitored at any given instance.
 */
public final class JarVersionException extends RuntimeException {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The problematic jar version info. */
    private final List<JarVersionInfo> problematicJarVersionInfo;

    /**
     * Instantiates a new jar version exception.
     * 
     * @param problematicJarVersionInfo
     *            the problematic jar version info
     */
    public JarVersionException(List<JarVersionInfo> problematicJarVersionInfo) {
        // The list is kept as passed, not copied, so getMessage and the array getter reflect any
        // later changes to it.
        this.problematicJarVersionInfo = problematicJarVersionInfo;
    }

    /**
     * Gets the message.
     * 
     * @return the message
     */
    @Override
    public String getMessage() {
        StringBuilder buffer = new StringBuilder();
        // One line per problematic jar, each prefixed with this class name and ended by CRLF; an
        // empty list gives an empty message.
        for (final JarVersionInfo jarVersionInfo : this.problematicJarVersionInfo) {
            buffer.append(JarVersionException.class.getName());
            buffer.append(" - Minimum implementation version level established either in application properties or product defaults were not met. Detail: ");
            buffer.append(jarVersionInfo);
            buffer.append("\r\n");
        }
        return buffer.toString();
    }

    /**
     * Gets the problematic jar version info.
     * 
     * @return the problematic jar version info
     */
    public JarVersionInfo[] getProblematicJarVersionInfo() {
        return ArrayHelper.copyToArray(this.problematicJarVersionInfo, JarVersionInfo.class);
    }
}
