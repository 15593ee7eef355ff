/*
 * Maps the first three octets of a MAC address to a vendor name, using an oui.txt list loaded from
 * the classpath once at startup. Lines are parsed into a sorted map keyed by the 24-bit prefix.
 * Several vendor spellings are folded into one display name, and get() answers with that name or a
 * fallback label.
 */
package com.pelvora.wnam.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class OuiService {

  protected Logger log = LoggerFactory.getLogger(getClass());
  @Autowired
  private ApplicationContext appContext;
  private final TreeMap<Integer, String> ouicache = new TreeMap<>();

  @PostConstruct
  public void init() {
    log.debug("OuiService start");
    long start_time = System.currentTimeMillis();
    Resource resource = appContext.getResource("classpath:oui.txt");
    // If the resource cannot be read, the cache stays empty. Every well-formed MAC then yields
    // "Randomized MAC".
    if (resource.isReadable()) {
      try {
        BufferedReader br = new BufferedReader(new InputStreamReader(resource.getURL().openStream()));
        String str;
        while ((str = br.readLine()) != null) {
          if (str.length() == 0 || str.charAt(0) == '#') {
            continue;
          }
          // Splits into at most three fields, so a third field keeps the rest of the line. The
          // first field must look like "XX:XX:XX": 8 chars with ':' at index 2.
          String[] entry = str.split("\\s+", 3);
          if (entry.length < 2 || entry.length > 3 || entry[0].length() != 8 || entry[0].charAt(2) != ':') {
            continue;
          }
          String vendor;
          // With two fields the vendor is the second. With three, the third field (the rest of the
          // line) is used.
          if (entry.length == 2) {
            vendor = entry[1];
          } else {
            vendor = entry[2];
          }
          // Folds spelling variants into one name per vendor. "Apple" is matched case-sensitively
          // and "Rim" only as an exact match. All others match case-insensitively on a prefix.
          if (vendor.startsWith("Apple")) {
            vendor = "Apple";
          } else if (vendor.toLowerCase().startsWith("samsung")) {
            vendor = "Samsung";
          } else if (vendor.toLowerCase().startsWith("azurewave")) {
            vendor = "AzureWave";
          } else if (vendor.toLowerCase().startsWith("murata")) {
            vendor = "Murata Manufactuaring";
          } else if (vendor.toLowerCase().startsWith("nokia")) {
            vendor = "Nokia Corporation";
          } else if (vendor.toLowerCase().startsWith("tp-link")) {
            vendor = "TP-LINK";
          } else if (vendor.toLowerCase().startsWith("research in motion")) {
            vendor = "Research In Motion";
          } else if (vendor.equals("Rim")) {
            vendor = "Research In Motion";
          } else if (vendor.toLowerCase().startsWith("mediatek")) {
            vendor = "MediaTek";
          } else if (vendor.toLowerCase().startsWith("intel")) {
            vendor = "Intel Corporation";
          } else if (vendor.toLowerCase().startsWith("hon hai")) {
            vendor = "Hon Hai Precision";
          }
          // "00:1A:2B" becomes "001A2B", which is 0x1A2B = 6699. The prefix 00:00:00 parses to 0
          // and is never stored.
          int oui = Integer.parseInt(entry[0].replaceAll(":", ""), 16);
          if (oui > 0) {
            ouicache.put(oui, vendor);
          }
        }
        br.close();
      } catch (IOException e) {
        log.error("Error load file", e);
      }
      long end_time = System.currentTimeMillis();
      log.debug("OUI cache load: " + (end_time - start_time) + " ms., size=" + ouicache.size());
    }
  }

  public String get(String mac) {
    try {
      // Takes the first 8 characters as the prefix. A short, null or non-hex MAC throws and falls
      // to "Unknown vendor". A prefix that parses but is not in the list gives "Randomized MAC".
      int t = Integer.parseInt(mac.substring(0, 8).replaceAll(":", ""), 16);
      String s = ouicache.get(t);
      if (s != null) {
        return s;
      }
      return "Randomized MAC";
    } catch (Exception x) {
      return "Unknown vendor";
    }
  }
}
