package com.pelvora.wnam.services.socnet;

import com.pelvora.wnam.documents.SocialProfile;

import java.util.Calendar;

/**
 * Base for network users: derives the age from the birthday and copies the common fields into a
 * SocialProfile.
 */
public abstract class AbstractSocnetUser implements SocnetUser{
    
    public SocialProfile convert(){
        SocialProfile sp = new SocialProfile(getType());
        sp.setName(getName());
        sp.setBirthdate(getBirthday());
        sp.setSex(getUserSex());
        sp.setAge(getAge());
        sp.setUrl(getHomeUrl());
        return sp;
    }

    /**
     * Returns 0 when no birthday is known. Otherwise it compares against the current date in the
     * default time zone.
     */
    public int getAge(){
        if (this.getBirthday() != null) {
            Calendar today = Calendar.getInstance();
            Calendar dateOfBirth = Calendar.getInstance();
            dateOfBirth.setTime(getBirthday());
            int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);
            if ((dateOfBirth.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3) ||
                    (dateOfBirth.get(Calendar.MONTH) > today.get(Calendar.MONTH))){
                age--; 
            }else if((dateOfBirth.get(Calendar.MONTH) == today.get(Calendar.MONTH))
                    && (dateOfBirth.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))){
                    age--;
            }
            return age;
        } else return 0;
    }
}
