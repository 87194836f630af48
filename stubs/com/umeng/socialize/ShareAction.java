// Stand-in for Umeng share's ShareAction (com.umeng.socialize); no registry serves Umeng.
// open() hands the link, its title and description to Android's own share chooser
// (ACTION_SEND) and tells the listener. The chooser does not say which app was chosen, so the
// listener gets a null SHARE_MEDIA; the chooser offers every app, whatever the display list.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity activity;
    private UMWeb web;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... displayList) {
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void open() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, web.getTitle() + "\n" + web.getDescription() + "\n" + web.getUrl());
        if (listener != null) {
            listener.onStart(null);
        }
        try {
            activity.startActivity(Intent.createChooser(send, web.getTitle()));
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onError(null, e);
            }
            return;
        }
        // onResult fires as soon as the chooser opens, before anything is shared, and onCancel is
        // never called. Umeng's ShareAction reports the result only when the platform answers.
        if (listener != null) {
            listener.onResult(null);
        }
    }
}
