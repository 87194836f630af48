/*
 * Serializable base class whose execute does nothing until a subclass overrides it.
 */
package com.galletia.huirong.Utils;

import java.io.Serializable;

public abstract class Action implements Serializable {

    public void execute(){

    }
}
