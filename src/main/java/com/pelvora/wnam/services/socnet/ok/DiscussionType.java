/*
 * Kinds of discussion; constant names go verbatim into discussionType and entityType request
 * values.
 */
package com.pelvora.wnam.services.socnet.ok;

public enum DiscussionType {
    GROUP_TOPIC, GROUP_PHOTO, USER_STATUS, USER_PHOTO, USER_FORUM, USER_ALBUM,
    MOVIE, SCHOOL_FORUM, HAPPENING_TOPIC, GROUP_MOVIE, CITY_NEWS, CHAT
}
