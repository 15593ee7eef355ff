/*
 * Turns a decoded License's sublicense records into on/off feature flags, numeric quotas and a
 * Status. fill clears both maps and then either sets a status from the license's own status
 * string, or walks every sublicense by part number, setting flags with setFeature and summing
 * quotas with addAmount. Status becomes OK only when the "base" or "radar" flag ends up set.
 * Otherwise the earlier status is kept, which is MISSING on a fresh instance. Callers then query
 * isEnabled and numEnabled, which read an absent key as false or 0.
 */
package com.pelvora.wnam.manager.licenses;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Флаги и количественные характеристики
 * (генерятся из парт-номеров sublicense)
 */
public class InternalLicense {

    /**
     * The constructor starts every instance at MISSING; NOSRV is never assigned by this class's
     * own code.
     */
    public enum Status {
        OK, EXPIRED, FAILED, MISSING, NOSRV
    }

    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Flag per feature key; a key that was never set reads as disabled.
     */
    private Map<String,Boolean> features = new HashMap<>();
    /**
     * Quota per feature key, summed across sublicenses; a key that was never set reads as 0.
     */
    private Map<String,Integer> amounts = new HashMap<>();
    private Status status;

    public InternalLicense() {
        setStatus(Status.MISSING);
    }

    public void setFeature(String feature, boolean value) {
        features.put(feature, value);
    }

    public void setAmount(String feature, int value) {
        amounts.put(feature, value);
    }

    /**
     * A missing entry counts as 0, so repeated calls accumulate: AP1 with value 5, then AP10 with
     * value 2, gives ap = 5 + 20 = 25.
     */
    public void addAmount(String feature, int value) {
        Integer current = amounts.get(feature);
        int total = 0;
        if (current != null) {
            total = current;
        }
        amounts.put(feature, total + value);
    }

    public boolean isEnabled(String feature) {
        Boolean value = features.get(feature);
        return (value != null) ? value : false;
    }

    public int numEnabled(String feature) {
        Integer value = amounts.get(feature);
        return (value != null) ? value : 0;
    }

    /**
     * True after fill on a null, EXPIRED or REVOKED license, or when no sublicense matched a part
     * number that sets anything.
     */
    public boolean isFlushed() {
        return (features.isEmpty() && amounts.isEmpty());
    }


    /**
     * Разбираем все подлицензии и заполняем характеристики
     */
    public void fill(License license) {

        // Clearing first keeps a repeated fill from adding quotas onto those of the previous
        // license.
        features.clear();
        amounts.clear();

        if (license == null) {
            status = Status.MISSING;
            return;
        }else if ("EXPIRED".equals(license.getStatus())) {
            status = Status.EXPIRED;
            return;
        }else if ("REVOKED".equals(license.getStatus())) {
            // No early return here, but the else branch is skipped, so the maps stay empty and the
            // OK check below is never reached.
            status = Status.FAILED;
        }else {

            for (SubLicense sl : license.getLicense()) {
                // A non-numeric value makes Integer.parseInt throw out of fill, leaving the maps
                // partly filled and the status unchanged.
                switch (sl.getPartnumber()) {

                    case "WNAM-1.6-LOC1":
                        addAmount("location", Integer.parseInt(sl.getValue()));break;

                    // Tier part numbers multiply the pack count, so LOC10 with value 3 adds 30
                    // locations.
                    case "WNAM-1.6-LOC10":
                        addAmount("location", 10 * Integer.parseInt(sl.getValue()));break;

                    case "WNAM-1.6-LOC100":
                        addAmount("location", 100 * Integer.parseInt(sl.getValue()));break;

                    case "WNAM-1.6-AP1":
                        addAmount("ap", Integer.parseInt(sl.getValue()));break;

                    case "WNAM-1.6-AP10":
                        addAmount("ap", 10 * Integer.parseInt(sl.getValue()));break;

                    case "WNAM-1.6-AP100":
                        addAmount("ap", 100 * Integer.parseInt(sl.getValue()));break;
                        
                    // "radar" is a key in both maps; this flag is separate from the "radar" quota
                    // set by the WNAM-RADAR-N parts.
                    case "WNAM-RADAR-SERVER":
                        setFeature("radar", true);
                        break;
                    case "WNAM-RADAR-RTLS":
                        setFeature("rtls", true);
                        break;

                    case "WNAM-RADAR-1":
                        addAmount("radar", Integer.parseInt(sl.getValue()));break;

                    case "WNAM-RADAR-10":
                        addAmount("radar", 10 * Integer.parseInt(sl.getValue()));break;

                    case "WNAM-RADAR-100":
                        addAmount("radar", 100 * Integer.parseInt(sl.getValue()));break;

                    case "WNAM-1.6-CUSTOMERS":
                        addAmount("customers", Integer.parseInt(sl.getValue()));break;

                    case "WNAM-1.6-BRANDING":
                        setFeature("branding", true);break;

                    case "WNAM-1.6-CLUSTER":
                        setFeature("cluster", true);break;

                    case "WNAM-1.6-SORM":
                        setFeature("sorm", true);break;

                    case "WNAM-1.6-ADV":
                        setFeature("adv", true);break;

                    case "WNAM-1.6-PAY":
                        setFeature("pay", true);break;

                    case "WNAM-1.6-ESIAGOST":
                        setFeature("esia", true);break;

                    // Sets the flag only for a record named "version" with value "1.6"; any other
                    // record under this part number is silently ignored.
                    case "WNAM-1.6-BASE":
                        if ("version".equals(sl.getName()) && "1.6".equals(sl.getValue())) {
                            setFeature("base", true);
                        }
                        break;

                    case "WNAM-SUPP":
                        setFeature("support", true);break;

                    case "WNAM-1.6-STD":
                        if ("version".equals(sl.getName()) && "1.6".equals(sl.getValue())) {
                            // = Стандарт
                            //   20 точек доступа, 2 площадки
                            setFeature("base", true);
                            // These bundled quotas add onto any separate AP and LOC packs in the
                            // same license.
                            addAmount("ap", 20);
                            addAmount("location", 2);
                        }
                        break;

                    case "WNAM-1.6-ENTBASE":
                        if ("version".equals(sl.getName()) && "1.6".equals(sl.getValue())) {
                            // = Корпоративная База
                            //   брендирование
                            setFeature("base", true);
                            setFeature("branding", true);
                        }
                        break;

                    case "WNAM-1.6-ENT":
                        if ("version".equals(sl.getName()) && "1.6".equals(sl.getValue())) {
                            // = Корпоративная Полная
                            //   брендирование, 20 точек доступа, 2 площадки
                            setFeature("base", true);
                            addAmount("ap", 20);
                            addAmount("location", 2);
                            setFeature("branding", true);
                        }
                        break;

                    // Unknown part numbers are logged and skipped without changing the status.
                    default:
                        log.warn("Unknown partnumber {} while parsing sublicense {}",
                                sl.getPartnumber(), sl.getSubKey());
                }
            }

            // Проверки для базовой функциональности
            if (isEnabled("base") || isEnabled("radar")) {
                // The "radar" quota alone does not count; only the "base" or "radar" flag makes
                // the license OK.
                status = Status.OK;
            }

        }

    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
