/*
 * Base for a network's user object: subclasses supply the raw profile getters, and this class
 * derives the age from the birthday and packs the fields into a SocialProfile.
 */
package com.pelvora.wnam.services.socnet;

import com.pelvora.wnam.documents.SocialProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class AbstractSocnetUser implements SocnetUser{
    
    /** Parses a network's date strictly in the given pattern; null when absent or not a date. */
    protected static Date parseDate(String value, String pattern) {
        if (value == null) return null;
        try {
            // A new formatter is made on each call because SimpleDateFormat keeps parse state and
            // is not thread-safe. Non-lenient mode rejects values such as month 13 instead of
            // rolling them over.
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            return f.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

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
     * Takes the year difference and lowers it by one when the birthday still looks ahead this
     * year. E.g. today 10 March 2024, born 20 March 2000: 24, the day-of-year gap is 10, which
     * exceeds 3, so 23. Without a birthday the age is 0.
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
