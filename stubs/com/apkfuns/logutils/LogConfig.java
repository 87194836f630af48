// Stand-in for LogUtils' settings (com.apkfuns.logutils): only the switch the app sets.
package com.apkfuns.logutils;

public final class LogConfig {

    boolean allowLog = true;

    public LogConfig configAllowLog(boolean allowLog) {
        this.allowLog = allowLog;
        return this;
    }
}
