/*
 * Jackson bean for the top level of ffprobe's JSON output, holding only its format section;
 * getDuration reads the duration from it and is left out of serialization by @JsonIgnore.
 */
package com.pelvora.wnam.utils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class MediaStreams {
    private MediaFormat format;

    public MediaFormat getFormat() {
        return format;
    }

    public void setFormat(MediaFormat format) {
        this.format = format;
    }

    @JsonIgnore
    public double getDuration() {
        return format.getDuration();
    }

    @Override
    public String toString() {
        return "MediaStreams{" +
                "format=" + format +
                '}';
    }
}
