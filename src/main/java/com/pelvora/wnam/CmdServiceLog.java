/*
 * Records a command name, its parameters and the creation time as a document in the MongoDB
 * collection cmdServiceLogs. Both argument constructors copy only entries whose value is non-empty
 * and whose key contains no dot. getTimeFmt and getPropertyList render the stored data as text.
 */
package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.StringUtils;

@Document(collection = "cmdServiceLogs")
public class CmdServiceLog extends BaseDocument {

    private static final long serialVersionUID = 757307060129797994L;

    private String cmd;
    private Map<String, String> properties = new HashMap<String, String>();
    /**
     * Marked for a MongoDB index. Both argument constructors set it to the moment of creation.
     */
    @Indexed
    private Date time;

    public CmdServiceLog() {
    }
    public CmdServiceLog(String cmd, Properties properties) {
        this.time = new Date();
        this.cmd = cmd;
        for(String key : properties.stringPropertyNames()) {
            // stringPropertyNames yields only string-valued keys, so getProperty is non-null here.
            // Keys with a dot are skipped because MongoDB reads a dot in a field name as a path
            // into a nested document.
            if(!properties.getProperty(key).isEmpty() && key.indexOf('.')==-1) {
                this.properties.put(key, properties.getProperty(key));
            }
        }
    }
    public CmdServiceLog(String cmd, Map<String, String> properties) {
        this.time = new Date();
        this.cmd = cmd;
        for(String key : properties.keySet()) {
            String val = properties.get(key);
            // StringUtils.isEmpty also treats a null value as empty. For {user=a, a.b=x, note=}
            // only user=a is kept.
            if(!StringUtils.isEmpty(val) && key.indexOf('.')==-1) {
                this.properties.put(key, val);
            }
        }
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * Needs time to be set. After the no-arg constructor, time is null and time.getTime() throws
     * NullPointerException.
     */
    public String getTimeFmt() {
        return DateUtils.dtf(time.getTime());
    }

    public String getPropertyList() {
        return properties.toString();
    }

}
