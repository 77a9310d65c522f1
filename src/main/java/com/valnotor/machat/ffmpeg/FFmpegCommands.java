/*
 * Builds ffmpeg argument arrays for FFmpegRun.execute, which adds the program path in front. Every
 * array starts with "-y" so an existing output file is overwritten. Each method only lays out
 * strings; nothing runs or checks the files here.
 */
package com.valnotor.machat.ffmpeg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ffmpeg 命令行参数（不含开头的 "ffmpeg"），交给 FFmpegRun 执行
 */
public class FFmpegCommands {

    /** 去掉视频的音轨（视频流直接复制） */
    public static String[] extractVideo(String videoUrl, String outUrl) {
        // Video is copied without re-encoding and "-an" drops every audio stream.
        return new String[]{"-y", "-i", videoUrl, "-vcodec", "copy", "-an", outUrl};
    }

    /**
     * 截取音乐的前 second 秒，输出 mp3
     *
     * @param musicUrl 本地路径或网址
     */
    public static String[] cutIntoMusic(String musicUrl, int second, String outUrl) {
        // Starts at 0 and keeps the given length, for example second 15 gives "-t", "15"; "-vn"
        // drops any picture stream.
        return new String[]{"-y", "-i", musicUrl, "-ss", "0", "-t", String.valueOf(second), "-vn", outUrl};
    }

    /** mp3 转 aac */
    public static String[] mp3ToAcc(String musicUrl, String outUrl) {
        return new String[]{"-y", "-i", musicUrl, "-vn", "-acodec", "aac", outUrl};
    }

    /**
     * 把无声视频和 aac 音乐合成 mp4，最长 second 秒
     */
    public static String[] composeVideo(String videoUrl, String musicUrl, String outUrl, int second) {
        // Takes the first video stream of input 0 and the first audio stream of input 1, copies
        // both without re-encoding, and cuts the output at second seconds.
        return new String[]{"-y", "-i", videoUrl, "-i", musicUrl, "-map", "0:v:0", "-map", "1:a:0",
                "-vcodec", "copy", "-acodec", "copy", "-t", String.valueOf(second), outUrl};
    }

    /**
     * 照片电影：图片按顺序各显示 second 秒，缩放到 540x960（不足补黑边），合成 mp4
     *
     * @param filter 再加的 ffmpeg 滤镜，null 表示不加
     */
    public static String[] photoMovie(List<String> photos, int second, String filter, String outUrl) {
        // For two photos and second 3 the result is "-y" followed by "-loop 1 -framerate 25 -t 3
        // -i" for each photo, then "-filter_complex" with the graph, "-c:v libopenh264" and the
        // output path.
        List<String> commands = new ArrayList<>();
        commands.add("-y");
        StringBuilder graph = new StringBuilder();
        StringBuilder inputs = new StringBuilder();
        for (int i = 0; i < photos.size(); i++) {
            // Each still image is looped into a 25 fps stream lasting second seconds, and it
            // becomes input index i.
            Collections.addAll(commands, "-loop", "1", "-framerate", "25", "-t", String.valueOf(second), "-i", photos.get(i));
            // Input i is scaled to fit 540x960 and centred on padding, then labelled [vi]. With
            // two photos this yields [v0] and [v1].
            graph.append("[").append(i).append(":v]scale=540:960:force_original_aspect_ratio=decrease,"
                    + "pad=540:960:(ow-iw)/2:(oh-ih)/2,setsar=1[v").append(i).append("];");
            inputs.append("[v").append(i).append("]");
        }
        // The labels are joined in photo order, so two photos give
        // "[v0][v1]concat=n=2:v=1:a=0,format=yuv420p"; the output has video only.
        graph.append(inputs).append("concat=n=").append(photos.size()).append(":v=1:a=0,format=yuv420p");
        if (filter != null) {
            // The extra filter is added after the pixel format step, so it works on the joined
            // yuv420p stream.
            graph.append(",").append(filter);
        }
        Collections.addAll(commands, "-filter_complex", graph.toString(), "-c:v", "libopenh264", outUrl);
        return commands.toArray(new String[0]);
    }
}
