package jp.evvetro.android.obfuscated.file;

/**
 * The SDK's log calls. Callers pass no message, so there is nothing to print: each level is a
 * no-op.
 */
public final class Logger {
    public static void c() {
    }

    public static void d() {
    }

    public static void e() {
    }

    public static void debug() {
    }

    public static void error() {
    }

    public static void info() {
    }

    public static void warn() {
    }

    public static void trace() {
    }

    public static void logError() {
    }

    public static void logInfo() {
    }

    public static void logWarn() {
    }
}
