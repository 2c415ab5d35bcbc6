/*
 * Stand-in for Mojang's logging helper shipped with Minecraft 1.20.1, which no
 * registry here serves: holds only what the mod calls.
 */
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private LogUtils() {}

    /** The slf4j logger named after the calling class. */
    public static Logger getLogger() {
        return LoggerFactory.getLogger(WALKER.getCallerClass());
    }
}
