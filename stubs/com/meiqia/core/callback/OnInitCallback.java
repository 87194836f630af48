// Stand-in for Meiqia's OnInitCallback (com.meiqia.core.callback); no registry serves Meiqia.
// Told the outcome of MQConfig.init.
package com.meiqia.core.callback;

public interface OnInitCallback {

    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
