/*
 * Holds a master key, a status string and a list of sublicense records, and converts itself to and
 * from an encrypted text form. pack serialises the object to JSON with Jackson, encrypts it with
 * AES using the hyphen-stripped master key as raw ASCII key bytes, then Base64-encodes the result.
 * unpack reverses these steps given the key. bindCommentToSubkey folds "comment" records onto the
 * records that share their sub key.
 */
package com.pelvora.wnam.manager.licenses;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class License {

    public static final String VALID = "VALID";
    private String master_key;
    private String status;
    private List<SubLicense> sublicenses;

    public License() {
        sublicenses = new ArrayList<>();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<SubLicense> getLicense() {
        return sublicenses;
    }

    /**
     * If a sub key has several comments, the last one wins. Amount and owner_name records with no
     * matching comment get null.
     */
    public void bindCommentToSubkey() {
        // Записи с комментариями добавим к основным записям на основе ключа
        Map<String,String> sk_c = new HashMap<>();
        for (SubLicense lic: sublicenses) {
            if (lic.getName().equals("comment")) {
                sk_c.put(lic.getSubKey(), lic.getValue());
            }
        }
        for (SubLicense lic: sublicenses) {
            if (lic.getName().equals("amount") || lic.getName().equals("owner_name")) {
                lic.setComment(sk_c.get(lic.getSubKey()));
            }
        }
        // Удаляем записи с комментариями
        sublicenses.removeIf(sub -> sub.getName().equals("comment"));
    }

    public void setLicense(List<SubLicense> license) {
        this.sublicenses = license;
    }

    @Override
    public String toString() {
        return "License { " +
                "master_key=" + master_key +
                ", status='" + status + '\'' +
                ", sublicenses=" + sublicenses +
                '}';
    }

    public String pack() {
        ObjectMapper mapper = new ObjectMapper();

        try {
            // Jackson writes the getter-backed properties, including master_key and the sublicense
            // list under "license".
            String packed = mapper.writeValueAsString(this);

            final String key = master_key.replaceAll("-", "");
            // AES needs 16, 24 or 32 key bytes, so any other stripped key length makes init throw
            // and pack return "".
            Key aesKey = new SecretKeySpec(key.getBytes("ASCII"), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            byte[] encrypted = cipher.doFinal(packed.getBytes("UTF-8"));
            packed = Base64.encodeBase64String(encrypted);
            return packed;

        }catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    static public License unpack(String master_key, String body) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            final String key = master_key.replaceAll("-", "");
            Key aesKey = new SecretKeySpec(key.getBytes("ASCII"), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            byte[] unpacked = Base64.decodeBase64(body);
            String decrypted = new String(cipher.doFinal(unpacked));
            return mapper.readValue(decrypted, License.class);

        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getMaster_key() {
        return master_key;
    }

    public void setMaster_key(String master_key) {
        this.master_key = master_key;
    }
}
