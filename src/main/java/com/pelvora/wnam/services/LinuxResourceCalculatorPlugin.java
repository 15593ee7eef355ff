package com.pelvora.wnam.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Physical memory figures of a Linux host, read from /proc/meminfo (values there are in kB).
 */
public class LinuxResourceCalculatorPlugin {

    private static final String PROCFS_MEMFILE = "/proc/meminfo";

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final Map<String, Long> memInfo = new HashMap<>();

    public LinuxResourceCalculatorPlugin() {
        try {
            for (String line : Files.readAllLines(Paths.get(PROCFS_MEMFILE), StandardCharsets.UTF_8)) {
                // e.g. "MemTotal:       16318784 kB"
                String[] parts = line.split(":\\s*|\\s+");
                if (parts.length >= 2) {
                    try {
                        memInfo.put(parts[0], Long.parseLong(parts[1]));
                    } catch (NumberFormatException e) {
                        // not a number, skipped
                    }
                }
            }
        } catch (IOException e) {
            log.warn("Cannot read {}: {}", PROCFS_MEMFILE, e.toString());
        }
    }

    private long kb(String key) {
        Long v = memInfo.get(key);
        return v == null ? 0 : v;
    }

    /**
     * Total physical memory in bytes.
     */
    public long getPhysicalMemorySize() {
        return kb("MemTotal") * 1024;
    }

    /**
     * Memory available for new processes in bytes: MemAvailable, or free plus buffers and page
     * cache on kernels that do not report it.
     */
    public long getAvailablePhysicalMemorySize() {
        if (memInfo.containsKey("MemAvailable")) {
            return kb("MemAvailable") * 1024;
        }
        return (kb("MemFree") + kb("Buffers") + kb("Cached")) * 1024;
    }
}
