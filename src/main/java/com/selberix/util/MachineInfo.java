package com.selberix.util;

import java.net.InetAddress;

/**
 * Facts about the client machine that are sent to the server when connecting.
 */
public final class MachineInfo {

    private MachineInfo() {}

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    /**
     * @return the local host name, "localhost" when it can't be resolved
     */
    public static String getMachineName() {
        try {
            // Any failure, UnknownHostException included, falls back to "localhost".
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * @return the program running this JVM
     */
    public static String getExeName() {
        // command() is empty when the OS does not report it. "java" is used then.
        return ProcessHandle.current().info().command().orElse("java");
    }

    public static String getOSInfo() {
        // Name, version and architecture, joined by single spaces.
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }
}
