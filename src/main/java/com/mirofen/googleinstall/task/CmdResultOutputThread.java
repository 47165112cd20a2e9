/*
 * Drains a stream line by line on its own thread and logs each line under the tag GoogleInstaller
 * at the level the chosen Type sets. The loop ends at end of stream, on a read error, or after
 * destory() clears the running flag. Start and end markers are logged around the loop.
 */
package com.mirofen.googleinstall.task;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 *
 * 命令输出流的线程
 *
 */
public class CmdResultOutputThread extends Thread {

    public enum Type {

        ERROR {
            @Override
            public void printResult(String s) {
                Log.e("GoogleInstaller", "Error：" + s);
            }
        },
        INFO {
            @Override
            public void printResult(String s) {
                Log.i("GoogleInstaller", "Info：" + s);
            }
        };

        public abstract void printResult(String s);
    }

    private BufferedReader bufferedReader;
    private Type type;
    private boolean running;

    public CmdResultOutputThread(InputStream inputStream, Type type) {
        this.bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        this.type = type;
    }

    @Override
    public void run() {
        type.printResult("运行");
        running = true;
        while (running) {
            String line = null;
            try {
                // An IOException leaves line null, which ends the loop the same way as end of
                // stream does.
                line = bufferedReader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (line != null) {
                type.printResult(line);
            } else {
                running = false;
            }

        }
        type.printResult("结束");
    }

    /**
     * Clearing running stops the loop at its next check, and closing the reader also releases the
     * underlying stream.
     */
    public void destory() {
        this.running = false;
        if (bufferedReader != null)
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
}
