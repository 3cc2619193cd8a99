/*
 * Callbacks receiving response key-value data, connection port-and-code results, and an
 * autoSPPBond flag.
 */
package com.pelrotor.ctprinter.ctpl;

import java.util.HashMap;

public interface RespCallback {
    void onDataResponse(HashMap<String, String> data);

    void onConnectRespsonse(int port, int code);

    boolean autoSPPBond();
}
