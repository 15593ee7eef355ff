package com.pelvora.wnam.documents;

import java.io.Serializable;

/**
 * Block state of a customer or profile. until: end of the block (-1 without end, 0 not blocked);
 * when: time a scheduled block starts (0 none); who: who set it.
 */
public class ProfileStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private long until;
    private long when;
    private String who;

    public long getUntil() {
        return until;
    }

    public void setUntil(long until) {
        this.until = until;
    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public String getWho() {
        return who;
    }

    public void setWho(String who) {
        this.who = who;
    }
}
