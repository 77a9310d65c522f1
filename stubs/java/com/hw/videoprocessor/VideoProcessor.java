/*
 * Stand-in for the video-compression library com.hw.videoprocessor (not served): process() hands
 * the transcode on to the ffmpeg executable that org.bytedeco's ffmpeg package ships.
 */
package com.hw.videoprocessor;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoProcessor {

    public static Processor processor(Context context) {
        // The context is dropped here, unlike the library, whose Processor keeps it for its
        // MediaCodec work.
        return new Processor();
    }

    public static class Processor {
        private String input;
        private String output;
        private int outWidth = -1;
        private int outHeight = -1;
        private int startTimeMs = -1;
        private int endTimeMs = -1;
        private int bitrate = -1;
        private int frameRate = -1;

        Processor() {
        }

        public Processor input(String input) {
            this.input = input;
            return this;
        }

        public Processor output(String output) {
            this.output = output;
            return this;
        }

        public Processor outWidth(int outWidth) {
            this.outWidth = outWidth;
            return this;
        }

        public Processor outHeight(int outHeight) {
            this.outHeight = outHeight;
            return this;
        }

        public Processor startTimeMs(int startTimeMs) {
            this.startTimeMs = startTimeMs;
            return this;
        }

        public Processor endTimeMs(int endTimeMs) {
            this.endTimeMs = endTimeMs;
            return this;
        }

        /** Video bitrate in bits per second. */
        public Processor bitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Processor frameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        /**
         * Transcodes input to an H.264/AAC MP4 at output, blocking until done. Options left unset
         * keep the source's value. Throws when ffmpeg fails.
         */
        public void process() throws Exception {
            List<String> argv = new ArrayList<>();
            // Loader.load unpacks the ffmpeg executable bundled with the bytedeco package and
            // returns its path, so each call runs a separate ffmpeg process that encodes with
            // libopenh264 and aac, where the library transcodes with Android's MediaCodec.
            argv.add(org.bytedeco.javacpp.Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
            argv.add("-y");
            if (startTimeMs > 0) {
                argv.add("-ss");
                argv.add(String.valueOf(startTimeMs / 1000.0));
            }
            argv.add("-i");
            argv.add(input);
            if (endTimeMs > 0 && endTimeMs > Math.max(startTimeMs, 0)) {
                argv.add("-t");
                argv.add(String.valueOf((endTimeMs - Math.max(startTimeMs, 0)) / 1000.0));
            }
            if (outWidth > 0 && outHeight > 0) {
                // 4:2:0 video needs even sizes
                argv.add("-vf");
                argv.add("scale=" + (outWidth / 2 * 2) + ":" + (outHeight / 2 * 2));
            }
            argv.add("-c:v");
            argv.add("libopenh264");
            if (bitrate > 0) {
                argv.add("-b:v");
                argv.add(String.valueOf(bitrate));
            }
            if (frameRate > 0) {
                argv.add("-r");
                argv.add(String.valueOf(frameRate));
            }
            argv.add("-c:a");
            argv.add("aac");
            argv.add(output);

            Process process = new ProcessBuilder(argv).redirectErrorStream(true).start();
            process.getOutputStream().close();
            StringBuilder log = new StringBuilder();
            InputStream in = process.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                log.append(new String(buf, 0, n, "UTF-8"));
                if (log.length() > 4000) {
                    log.delete(0, log.length() - 4000);
                }
            }
            in.close();
            int code = process.waitFor();
            if (code != 0) {
                throw new Exception("ffmpeg exit " + code + ": " + log);
            }
        }
    }
}
