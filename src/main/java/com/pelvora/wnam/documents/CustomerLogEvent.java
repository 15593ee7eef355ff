/*
 * Serializable log entry for one customer event: creation time, site, event type and message. The
 * type is exposed to readers as its Russian label.
 */
package com.pelvora.wnam.documents;

public class CustomerLogEvent implements java.io.Serializable {

    /**
     * Stamped in epoch milliseconds when the object is created; setTime overrides it.
     */
    private long time = System.currentTimeMillis();

    private String site;

    private CustomerLogEventType type;

    private String message;

    public CustomerLogEvent(CustomerLogEventType type, String site, String message) {
        this.type = type;
        this.site = site;
        this.message = message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    /**
     * Returns the label rather than the enum, so the getter and setter types differ; a null type
     * makes this throw NullPointerException.
     */
    public String getType() {
        return type.getLabel();
    }

    public void setType(CustomerLogEventType type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Kinds of customer events, each carrying the Russian label that getType returns.
     */
    public enum CustomerLogEventType {
        CONNECT("Подключение"), SMSSEND("Отправлено СМС"), IDENTIFY("Идентификация"), RESET("Сброс идентификации"), IMPORT("Импорт записи"), PAY("Оплата");

        private String label;

        CustomerLogEventType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
