/*
 * Builds a RADIUS attribute dictionary by parsing the classpath resource /default_dictionary into
 * this MemoryDictionary at construction. An IOException while reading becomes a RuntimeException,
 * so construction fails rather than leaving an empty dictionary.
 */
package com.pelvora.wnam.utils;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.dictionary.DictionaryParser;
import org.tinyradius.dictionary.MemoryDictionary;

public class RadiusDictionary extends MemoryDictionary {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private static final String DICTIONARY_RESOURCE = "/default_dictionary";
    
    public RadiusDictionary() {
        try (InputStream source = RadiusDictionary.class.getResourceAsStream(DICTIONARY_RESOURCE)) {
            DictionaryParser.parseDictionary(source, this);
        } catch (IOException e) {
            throw new RuntimeException("default radius dictionary unavailable", e);
        }
        log.debug("RADIUS dictionary loaded from " + DICTIONARY_RESOURCE);
    }
    
}
