package com.galsario.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A root shell: one "su" process, started by the first exec, that reads commands on its standard
 * input. Its output is read on a background thread and logged.
 */
public class RootShell {

    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    private final Context context;
    private Process process;
    private OutputStream stdin;

    public RootShell(Context context) {
        this.context = context;
    }

    /**
     * Copies the raw resource rawId to the file name in the app's files directory (the file that
     * Context.getFileStreamPath(name) names), replacing it, and makes it executable.
     */
    public void copyRaw(int rawId, String name) throws IOException {
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        context.getFileStreamPath(name).setExecutable(true, false);
    }

    /**
     * Whether an executable file of this name is in one of the directories of $PATH.
     */
    public boolean hasBinary(String name) {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(":")) {
            if (dir.length() == 0) {
                continue;
            }
            File file = new File(dir, name);
            if (file.isFile() && file.canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one command line to the root shell, starting "su" first when no shell is running.
     * Returns without waiting for the command. A shell that cannot start or write is logged.
     */
    public synchronized void exec(String cmd) {
        try {
            if (!isRunning()) {
                start();
            }
            logger.debug("exec:{}", cmd);
            stdin.write((cmd + "\n").getBytes());
            stdin.flush();
        } catch (IOException ex) {
            logger.warn("Failed to run command in root shell\n", ex);
        }
    }

    private void start() throws IOException {
        close();
        ProcessBuilder builder = new ProcessBuilder("su");
        builder.redirectErrorStream(true);
        process = builder.start();
        stdin = process.getOutputStream();
        Thread reader = new Thread(new OutputLogger(process.getInputStream()), "RootShellOutput");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Whether the shell process was started and has not ended (su ends at once when root is
     * refused).
     */
    public synchronized boolean isRunning() {
        if (process == null) {
            return false;
        }
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException ex) {
            return true;
        }
    }

    /**
     * Ends the shell: "exit" on its input, then the process is destroyed. Another exec starts a
     * new one.
     */
    public synchronized void close() {
        if (process == null) {
            return;
        }
        try {
            stdin.write("exit\n".getBytes());
            stdin.flush();
            stdin.close();
        } catch (IOException ex) {
            // The shell has already gone.
        }
        process.destroy();
        process = null;
        stdin = null;
    }

    private final class OutputLogger implements Runnable {
        private final InputStream stream;

        OutputLogger(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.debug("su:{}", line);
                }
            } catch (IOException ex) {
                // The stream closes with the process.
            }
        }
    }
}
