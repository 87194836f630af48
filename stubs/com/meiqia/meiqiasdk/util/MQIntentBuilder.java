// Stand-in for Meiqia's MQIntentBuilder (com.meiqia.meiqiasdk.util); no registry serves Meiqia.
// build() gives the Intent of the stand-in's chat screen, MQConversationActivity, carrying the
// client info.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.Intent;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import java.util.HashMap;

public class MQIntentBuilder {

    private final Context context;
    private HashMap<String, String> clientInfo;

    public MQIntentBuilder(Context context) {
        this.context = context;
    }

    public MQIntentBuilder setClientInfo(HashMap<String, String> clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, MQConversationActivity.class);
        intent.putExtra(MQConversationActivity.EXTRA_CLIENT_INFO, clientInfo);
        return intent;
    }
}
