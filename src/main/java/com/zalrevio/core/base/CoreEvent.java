package com.zalrevio.core.base;

import org.greenrobot.eventbus.EventBus;

/**
 * An app-wide event on the default EventBus: a code and its arguments.
 */
public class CoreEvent {
    public final int code;
    public final Object[] args;

    public CoreEvent(int code, Object... args) {
        this.code = code;
        this.args = args;
    }

    /**
     * The first argument as text, or null when there is none.
     */
    public String firstArg() {
        return args == null || args.length == 0 || args[0] == null ? null : args[0].toString();
    }

    public static void post(int code, Object... args) {
        EventBus.getDefault().post(new CoreEvent(code, args));
    }
}
