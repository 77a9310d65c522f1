/*
 * Runs ffmpeg as a child process and reports back on the main thread. execute queues each command
 * on one shared background thread, so commands run one at a time in the order submitted. Each run
 * posts onStart, then blocks while the process runs and its output is drained, then posts onEnd
 * with the exit code. The path to the bundled ffmpeg binary is found once and reused by later
 * runs.
 */
package com.valnotor.machat.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 执行 ffmpeg 命令：运行 org.bytedeco ffmpeg 包自带的 ffmpeg 程序。
 * 命令在同一个后台线程上依次执行，onStart、onEnd 在主线程回调。
 */
public class FFmpegRun {
    private static final String TAG = "FFmpegRun";
    /**
     * A single worker thread, so a long encode delays every command queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Read and written only inside runCommand, which runs on the single executor thread.
     */
    private static String sFFmpegPath;

    public interface FFmpegRunListener {
        void onStart();

        /** @param result ffmpeg 的退出码（0 为成功）；程序无法启动时为 -1 */
        void onEnd(int result);
    }

    /**
     * Returns at once; the listener hears about the run later on the main thread, and both
     * callbacks are always posted.
     */
    public static void execute(final String[] commands, final FFmpegRunListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // onStart is posted before the process starts, so the UI hears of it before onEnd.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
                // Blocks the worker thread until ffmpeg exits or runCommand catches an error.
                final int result = runCommand(commands);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEnd(result);
                    }
                });
            }
        });
    }

    private static int runCommand(String[] commands) {
        try {
            if (sFFmpegPath == null) {
                // The first run asks Loader.load for the bundled ffmpeg class and keeps the
                // returned path for every later run.
                sFFmpegPath = org.bytedeco.javacpp.Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
            }
            List<String> argv = new ArrayList<>();
            argv.add(sFFmpegPath);
            for (String c : commands) {
                argv.add(c);
            }
            // Error output is merged into standard output, so one reader drains both streams.
            Process process = new ProcessBuilder(argv).redirectErrorStream(true).start();
            // Standard input is closed at once, so ffmpeg sees end of input rather than waiting
            // for keyboard input.
            process.getOutputStream().close();
            // 读完输出，免得 ffmpeg 因管道写满而卡住；失败时打印最后几行
            LinkedList<String> tail = new LinkedList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                tail.add(line);
                // Only the last 20 lines are kept, which bounds memory on long verbose runs.
                if (tail.size() > 20) {
                    tail.removeFirst();
                }
            }
            reader.close();
            // waitFor is called after the output is fully read, so the exit code is final.
            int code = process.waitFor();
            if (code != 0) {
                Log.e(TAG, "ffmpeg exit " + code + ":\n" + join(tail));
            }
            return code;
        } catch (Throwable e) {
            Log.e(TAG, "ffmpeg failed", e);
            return -1;
        }
    }

    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            sb.append(l).append('\n');
        }
        return sb.toString();
    }
}
