/*
 * Holds a key set as plain bean properties: a list of Key objects, each carrying the RSA key
 * fields by name, so it can be written out as JSON. MobileIDServce.getJwks fills it with one key
 * built from the shared signing pair.
 */
package com.pelvora.wnam.services.megalabs;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON Web Key Set (RFC 7517) served at /api/jwks: the public keys MobileID uses to check the
 * requests we sign.
 */
public class Jwks {

    /**
     * Starts as an empty mutable list, so a caller can add keys through getKeys() without calling
     * setKeys first.
     */
    private List<Key> keys = new ArrayList<>();

    public List<Key> getKeys() {
        return keys;
    }

    public void setKeys(List<Key> keys) {
        this.keys = keys;
    }

    /**
     * One RSA public key; n and e are base64url without padding.
     */
    public static class Key {
        /**
         * These defaults fill in type, use and algorithm, so a Key made with the three-argument
         * constructor only needs the id and the two key numbers.
         */
        private String kty = "RSA";
        private String use = "sig";
        private String alg = "RS256";
        private String kid;
        private String n;
        private String e;

        public Key() {
        }

        public Key(String kid, String n, String e) {
            this.kid = kid;
            this.n = n;
            this.e = e;
        }

        public String getKty() {
            return kty;
        }

        public void setKty(String kty) {
            this.kty = kty;
        }

        public String getUse() {
            return use;
        }

        public void setUse(String use) {
            this.use = use;
        }

        public String getAlg() {
            return alg;
        }

        public void setAlg(String alg) {
            this.alg = alg;
        }

        public String getKid() {
            return kid;
        }

        public void setKid(String kid) {
            this.kid = kid;
        }

        public String getN() {
            return n;
        }

        public void setN(String n) {
            this.n = n;
        }

        public String getE() {
            return e;
        }

        public void setE(String e) {
            this.e = e;
        }
    }
}
