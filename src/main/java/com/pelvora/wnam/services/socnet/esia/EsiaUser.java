/*
 * Maps an ESIA person onto the portal's common social user. Name, birthday and sex are derived
 * from the ESIA fields, and convert adds the mobile phone and SNILS to the profile built by the
 * parent class. Contacts and documents stay null until EsiaService sets them, and documents may
 * stay null if their list was refused.
 */
package com.pelvora.wnam.services.socnet.esia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.services.socnet.AbstractSocnetUser;

import java.util.Date;

/**
 * Person from /rs/prns/{oid}; EsiaService adds the contacts and documents read from their own
 * lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EsiaUser extends AbstractSocnetUser {

    private String firstName;
    private String lastName;
    private String middleName;
    private String birthDate;   // дд.мм.гггг
    private String gender;      // M или F
    private boolean trusted;    // подтверждённая учётная запись
    private String snils;
    /**
     * Null until set after the person is read; in that case convert finds no mobile phone.
     */
    private EsiaContacts contacts;
    private EsiaDocuments documents;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public String getSnils() {
        return snils;
    }

    public void setSnils(String snils) {
        this.snils = snils;
    }

    public EsiaContacts getContacts() {
        return contacts;
    }

    public void setContacts(EsiaContacts contacts) {
        this.contacts = contacts;
    }

    public EsiaDocuments getDocuments() {
        return documents;
    }

    public void setDocuments(EsiaDocuments documents) {
        this.documents = documents;
    }

    @Override
    public String getName() {
        // Joins last, first and middle name in that order, skipping null or empty parts and
        // separating the rest with single spaces. Last "L", first "F" and no middle name give "L
        // F"; with all three missing the result is "".
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{lastName, firstName, middleName}) {
            if (s != null && !s.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(s);
        }
        return sb.toString();
    }

    @Override
    public Date getBirthday() {
        // Same dd.MM.yyyy layout the field holds.
        return parseDate(birthDate, "dd.MM.yyyy");
    }

    @Override
    public Sex getUserSex() {
        if ("M".equals(gender)) return Sex.MALE;
        if ("F".equals(gender)) return Sex.FEMALE;
        // Any other value, null included, maps to UNDEFINED.
        return Sex.UNDEFINED;
    }

    @Override
    public SocnetType getType() {
        return SocnetType.ESIA;
    }

    @Override
    public String getHomeUrl() {
        return null;
    }

    /**
     * The mobile phone becomes the profile's phone, which the portal then stores on the customer;
     * the SNILS lets customers be searched by it.
     */
    @Override
    public SocialProfile convert() {
        SocialProfile sp = super.convert();
        EsiaContact mobile = contacts != null ? contacts.findByType(EsiaContact.MOBILE_PHONE) : null;
        // Set even when there is no mobile contact, so the phone is then null whatever the parent
        // class put there.
        sp.setPhone(mobile != null ? mobile.getContact() : null);
        sp.setSnils(snils);
        return sp;
    }

    @Override
    public String toString() {
        // Leaves out SNILS, and gives the name parts only as the joined name. Contacts and
        // documents are printed through their own toString.
        return "EsiaUser{" +
                "name='" + getName() + '\'' +
                ", birthDate=" + birthDate +
                ", gender=" + gender +
                ", trusted=" + trusted +
                ", contacts=" + contacts +
                ", documents=" + documents +
                '}';
    }
}
