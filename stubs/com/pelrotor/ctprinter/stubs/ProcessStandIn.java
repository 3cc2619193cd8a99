/*
 * Points Process.myPid() at a live host process whose /proc cmdline is the given name plus one
 * NUL, polled up to 200 times.
 */
package com.pelrotor.ctprinter.stubs;

import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for Android's process table. Connector.initialize reads /proc/(Process.myPid())/cmdline
 * and compares it with the package name; under Robolectric myPid() is 0. This starts a host process
 * whose command line is exactly the given name and points ShadowProcess at its pid.
 */
public final class ProcessStandIn {

    private ProcessStandIn() { }

    /**
     * The caller destroys the returned process when it is done.
     */
    public static Process start(String name) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("bash", "-c", "exec -a \"$0\" cat", name).start();
        String expected = name + "\0";
        for (int i = 0; i < 200; i++) {
            String cmdline = new String(Files.readAllBytes(Paths.get("/proc/" + process.pid() + "/cmdline")),
                    StandardCharsets.UTF_8);
            if (cmdline.equals(expected)) {
                break;
            }
            Thread.sleep(5);
        }
        ShadowProcess.setPid((int) process.pid());
        return process;
    }
}
