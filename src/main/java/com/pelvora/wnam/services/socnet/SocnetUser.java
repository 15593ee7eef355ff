/*
 * Contract for a user read from a social network, giving profile fields, its network type and
 * conversion into a SocialProfile.
 */
package com.pelvora.wnam.services.socnet;

import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetType;

import java.util.Date;

/**
 * User of social net
 *
 */
public interface SocnetUser {
    String getName();
    
    Date getBirthday();
    
    int getAge();
    
    Sex getUserSex();
    
    SocnetType getType();
    
    SocialProfile convert();

    String getHomeUrl();
}
