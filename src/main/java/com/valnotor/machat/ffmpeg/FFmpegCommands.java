package com.valnotor.machat.ffmpeg;

/**
 * ffmpeg 命令行参数（不含开头的 "ffmpeg"），交给 FFmpegRun 执行
 */
public class FFmpegCommands {

    /** 去掉视频的音轨（视频流直接复制） */
    public static String[] extractVideo(String videoUrl, String outUrl) {
        return new String[]{"-y", "-i", videoUrl, "-vcodec", "copy", "-an", outUrl};
    }

    /**
     * 截取音乐的前 second 秒，输出 mp3
     *
     * @param musicUrl 本地路径或网址
     */
    public static String[] cutIntoMusic(String musicUrl, int second, String outUrl) {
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
        return new String[]{"-y", "-i", videoUrl, "-i", musicUrl, "-map", "0:v:0", "-map", "1:a:0",
                "-vcodec", "copy", "-acodec", "copy", "-t", String.valueOf(second), outUrl};
    }
}
