package com.pelvora.wnam.utils;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The "format" section of ffprobe's JSON output (-show_format); only the duration is read.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class MediaFormat {
    // seconds; ffprobe writes it as a string, e.g. "12.480000"
    private double duration;

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "MediaFormat{" +
                "duration=" + duration +
                '}';
    }
}
