/*
 * Audit entry in the "audit" collection. It holds who (userId, ip) did what (eventType) and when,
 * plus the affected object's state before and after. The five-argument constructor chains to the
 * three-argument one, which stamps the time and presets objType, then derives objType and name
 * from whichever object is present.
 */
package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "audit")
public class Audit extends BaseDocument {


    private static final long serialVersionUID = 2510506992652463197L;

    public enum EventType {
        LOGIN, LOGOUT, CREATE, UPDATE, DELETE
    }

    private EventType eventType;
    private String userId;
    private String ip;
    /**
     * Epoch milliseconds, taken from the clock when the event constructors run.
     */
    private long time;
    /**
     * Simple class name of the audited object, or "" when the entry carries no object.
     */
    private String objType;
    private String name;
    /**
     * Snapshots of the object before and after the event; either may be null.
     */
    private NamedDocument oldObject;
    private NamedDocument newObject;

    /**
     * Leaves every field at its default, so objType is null here, unlike the "" set by the other
     * constructors.
     */
    protected Audit() {
    }

    public Audit(EventType eventType, String userId, String ip) {
        this.eventType = eventType;
        this.userId = userId;
        this.ip = ip;
        this.time = System.currentTimeMillis();
        // Entries without objects, such as a login, end up with an empty type rather than null.
        objType = "";
    }

    public Audit(EventType eventType, String userId, String ip, NamedDocument oldObject, NamedDocument newObject) {
        this(eventType, userId, ip);
        this.oldObject = oldObject;
        this.newObject = newObject;
        // newObject wins when both are present: an UPDATE takes its class name and name from the
        // new state. When both are null, objType stays "" and name stays null.
        if (newObject != null) {
            objType = newObject.getClass().getSimpleName();
            this.name = newObject.getName();
        } else if (oldObject != null) {
            objType = oldObject.getClass().getSimpleName();
            this.name = oldObject.getName();
        }

    }


    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NamedDocument getOldObject() {
        return oldObject;
    }

    public void setOldObject(NamedDocument oldObject) {
        this.oldObject = oldObject;
    }

    public NamedDocument getNewObject() {
        return newObject;
    }

    public void setNewObject(NamedDocument newObject) {
        this.newObject = newObject;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }
}
