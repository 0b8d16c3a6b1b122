package com.quatator.audit.core.events;

import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder for one rule event. Only messageClass has a default; the other fields hold
 * whatever the constructor or setters were given, including null.
 */
public class RuleEventData {

    private Id eventId;
    private String severity;
    private String pageId;
    private String message;
    /**
     * Starts empty, and setMessageClass maps null to empty, so this field is never null.
     */
    private String messageClass = "";
    private String ruleName;

    /**
     * Constructor
     */
    public RuleEventData(String ruleName, String pageId, String severity, String messageDescription) {
        this.ruleName = ruleName;
        this.pageId = pageId;
        this.severity = severity;
        this.message = messageDescription;
    }


    /**
     * @param eventId value for eventId
     */
    public void setEventId(Id eventId) {
        this.eventId = eventId;
    }


    /**
     * @return eventId
     */
    public Id getEventId() {
        return eventId;
    }


    /**
     * @param severity value for severity
     */
    public void setSeverity(String severity) {
        this.severity = severity;
    }


    /**
     * getSeverity obtains the severity of the alert
     * @return String representing severity
     */
    public String getSeverity() {
        return severity;
    }


    /**
     * @param ruleName value for ruleName
     */
    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }


    /**
     * getRuleName obtains the name of the rule associated with this alert
     *
     * @return String representing rule name
     */
    public String getRuleName() {
        return ruleName;
    }

    /**
     * @param message value for message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * getMessage obtains the descriptive message associated with this alert
     *
     * @return string representing descriptive message
     */
    public String getMessage() {
        return message;
    }


    /**
     * @param messageClass value for messageClass; null is stored as an empty string
     */
    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
        if (this.messageClass == null) {
            this.messageClass = "";
        }
    }

    /**
     * getMessageClass obtains the message class associated with this alert
     *
     * @return string representing the message class
     */
    public String getMessageClass() {
        return messageClass;
    }

    /**
     * @param pageId value for pageId
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }


    /**
     * getPageId obtains the page id that generated this alert.
     * 
     * @return string - the page id
     */
    public String getPageId() {
        return pageId;
    }



    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("event id:" + getEventId() + " rule name:" + getRuleName());
        buff.append(" severity:" + getSeverity() + " page id:" + getPageId());
        buff.append(" message:" + getMessage() + " message class:" + getMessageClass());
        return buff.toString();
    }


    /**
     * Export this object to JSON.
     * 
     * @return the JSON representation of this object.
     */
    public JSONObject toJSON() {
        // Stays null if building fails. The JSONException is logged, not thrown, so callers must
        // handle a null result.
        JSONObject o = null;
        try {
            // A null eventId, severity, pageId, message or ruleName leaves that key out, because
            // org.json put with a null value removes the key. messageClass is always present.
            o = new JSONObject()
                    .put("eventId", eventId == null ? null : eventId.longValue())
                    .put("severity", severity)
                    .put("pageId", pageId)
                    .put("message", message)
                    .put("messageClass", messageClass)
                    .put("ruleName", ruleName);
        } catch (JSONException e) {
            ExceptionLogger.log(e, getClass(), "toJSON");
        }
        return o;
    }
}
