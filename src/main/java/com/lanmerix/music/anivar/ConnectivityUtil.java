/*
 * Reports connectivity by scanning the device's network interfaces, without asking the system's
 * connectivity service.
 */
package com.lanmerix.music.anivar;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
final class ConnectivityUtil {

    private ConnectivityUtil() {}

    /**
     * True while a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none, which gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {}
        return false;
    }

}  //  class ConnectivityUtil
