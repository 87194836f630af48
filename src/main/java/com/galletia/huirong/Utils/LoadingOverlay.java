/*
 * Holds one app-wide loading layer. Each screen registers its own layout with setLayout, and the
 * last one registered is the one show and hide act on.
 */
package com.galletia.huirong.Utils;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * The loading layer of the current screen: each screen hands in its layout_loading, show() puts
 * it over the screen and hide() takes it away.
 */
public final class LoadingOverlay {

    private RelativeLayout layout;

    private volatile static LoadingOverlay instance;

    private LoadingOverlay(){

    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock makes sure only one instance is ever created.
     */
    public static LoadingOverlay getInstance(){
        if(instance == null){
            synchronized (LoadingOverlay.class){
                if(instance == null){
                    instance = new LoadingOverlay();
                }
            }
        }
        return instance;
    }

    public void setLayout(RelativeLayout layout){
        this.layout = layout;
    }

    /**
     * Does nothing until a layout has been set. bringToFront puts the layer above its siblings so
     * it covers the screen.
     */
    public void show(){
        if(layout != null){
            layout.setVisibility(View.VISIBLE);
            layout.bringToFront();
        }
    }

    public void hide(){
        if(layout != null){
            layout.setVisibility(View.GONE);
        }
    }
}
