/*
 * Walks the network interfaces and their addresses in order and returns the first address that is
 * not loopback and is four bytes long. If there is none, it returns null.
 */
package com.zenrelix.shebao.dandong;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONException;

/**
 * 功能：获取本机IPv4地址（IP服务不可用时使用）
 */
public class IPAddressUtil {
    public static String getIPAddress(Context context) throws JSONException, IOException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // Four bytes means IPv4; IPv6 addresses are 16 bytes and are skipped.
                if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }
}
