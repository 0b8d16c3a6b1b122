package com.quatator.logging.syslog;

/**
 * A syslog priority: a facility and a severity, as in the PRI part of a syslog message.
 */
public final class SyslogPRI {

    private final int facility;

    private final int severity;

    /**
     * @param facility the syslog facility code
     * @param severity the syslog severity code
     */
    public SyslogPRI(final int facility, final int severity) {
        this.facility = facility;
        this.severity = severity;
    }

    /**
     * @return the PRI value as syslog writes it, such as "&lt;10&gt;" for facility 1, severity 2
     */
    @Override
    public String toString() {
        return "<" + (this.facility * 8 + this.severity) + ">";
    }
}
