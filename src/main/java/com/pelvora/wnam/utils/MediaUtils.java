/*
 * Runs the ffprobe and ffmpeg executables, found by name on the PATH, to read a media file's
 * metadata and to save a single frame as a picture. Each call starts a process, drains its
 * standard output, reads standard error only when that output is shorter than 10 characters, waits
 * for exit and finally hands the process to Utils.release.
 */
package com.pelvora.wnam.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaUtils {
	private static final String FFPROBE_CMD = "ffprobe";
	private static final String FFMPEG_CMD = "ffmpeg";

    private ObjectMapper mapper = new ObjectMapper();

	public MediaUtils() {
		// ffprobe emits many fields MediaStreams does not model; ignoring unknown properties keeps
		// parsing from failing on them.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public String ffprobe(String url) throws IOException {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	Process process = Runtime.getRuntime().exec(new String[] {
        		FFPROBE_CMD, "-show_streams", "-show_format", "-of", "json", url
        	});
    	try {
    	byte[] buf = new byte[4096];
        int i;
    	InputStream in = process.getInputStream();
        while ((i = in.read(buf)) >= 0) {
        	out.write(buf, 0, i);
        }
        String result = out.toString("UTF-8").trim();
        // Fewer than 10 characters cannot be the JSON report, so stderr becomes the exception
        // message; the exit code is not checked on this path.
        if (result.length() < 10) {
        	ByteArrayOutputStream outErr = new ByteArrayOutputStream();
        	InputStream err = process.getErrorStream();
            while ((i = err.read(buf)) >= 0) {
            	outErr.write(buf, 0, i);
            }
    		throw new IOException(outErr.toString("UTF-8").trim());
        }
        waitFor(process);
        return result;
    	} finally {
    		Utils.release(process);
    	}
	}

    public int getDuration(String url) throws IOException {
    	MediaStreams streams = mapper.readValue(ffprobe(url), MediaStreams.class);
        // The cast drops the fraction, e.g. 12.9 seconds gives 12.
        return (int)streams.getDuration();
	}

	public void snapshot(String videoFileName, String pictureName, int second) throws IOException {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// -y overwrites an existing picture, -ss placed before -i seeks the input to the given
    	// second, and -vframes 1 writes exactly one frame.
    	Process process = Runtime.getRuntime().exec(new String[] {
    			FFMPEG_CMD, "-y",  "-ss", ""+second, "-i", videoFileName, "-vframes", "1", pictureName
        	});
    	String error = "";
    	try {
    	byte[] buf = new byte[4096];
        int i;
    	InputStream in = process.getInputStream();
        while ((i = in.read(buf)) >= 0) {
        	out.write(buf, 0, i);
        }
        String result = out.toString("UTF-8").trim();
        if (result.length() < 10) {
        	ByteArrayOutputStream outErr = new ByteArrayOutputStream();
        	InputStream err = process.getErrorStream();
            while ((i = err.read(buf)) >= 0) {
            	outErr.write(buf, 0, i);
            }
    		error = outErr.toString("UTF-8").trim();
    		System.out.println(error);
        }
        // Failure is decided by the exit code; the message is the stderr text only if stdout was
        // short, otherwise empty.
        if (waitFor(process) != 0) {
        	throw new IOException(error);
        }
    	} finally {
    		Utils.release(process);
    	}
	}

	private static int waitFor(Process process) throws IOException {
		try {
			return process.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
