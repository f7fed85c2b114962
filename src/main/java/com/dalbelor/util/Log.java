/*
 * Sends log messages to logcat and, for the f-prefixed methods, to a file through FileUtil.save,
 * with the static switches LOG_FLAG and LOG_FILE choosing each destination; both are off by
 * default. Most methods prefix the text with buildMessage, which reads the caller's thread, line,
 * class and method from the stack.
 */
package com.dalbelor.util;

public class Log {

    protected static final String TAG = "WGX_LOG_TAG";

    /**
     * Gates every logcat write in this class and is read on each call, so it can be switched at
     * runtime.
     */
    public static boolean LOG_FLAG = false;
    /**
     * Gates only the f-prefixed methods, each of which appends its text to the log file on every
     * call.
     */
    public static boolean LOG_FILE = false;

    public static void v(String msg) {
        if (LOG_FLAG) {
            android.util.Log.v(TAG, buildMessage(msg));
        }
    }

    public static void v(String msg, Throwable thr) {
        if (LOG_FLAG) {
            android.util.Log.v(TAG, buildMessage(msg), thr);
        }
    }

    public static void d(String msg) {
        if (LOG_FLAG) {
            android.util.Log.d(TAG, buildMessage(msg));
        }
    }

    public static void d(String msg, Throwable thr) {
        if (LOG_FLAG) {
            android.util.Log.d(TAG, buildMessage(msg), thr);
        }
    }

    public static void i(String msg) {
        if (LOG_FLAG) {
            android.util.Log.i(TAG, buildMessage(msg));
        }
    }

    public static void i(String msg, Throwable thr) {
        if (LOG_FLAG) {
            android.util.Log.i(TAG, buildMessage(msg), thr);
        }
    }

    public static void e(String msg) {
        if (LOG_FLAG) {
            android.util.Log.e(TAG, buildMessage(msg));
        }
    }

    public static void w(String msg) {
        if (LOG_FLAG) {
            android.util.Log.w(TAG, buildMessage(msg));
        }
    }

    public static void w(String msg, Throwable thr) {
        if (LOG_FLAG) {
            android.util.Log.w(TAG, buildMessage(msg), thr);
        }
    }

    public static void w(Throwable thr) {
        if (LOG_FLAG) {
            android.util.Log.w(TAG, buildMessage(""), thr);
        }
    }

    public static void e(String msg, Throwable thr) {
        if (LOG_FLAG) {
            android.util.Log.e(TAG, buildMessage(msg), thr);
        }
    }

    public static void fi(String msg) {
        // The message is built before either flag is checked, so the stack walk runs even when
        // both switches are off.
        String log = buildMessage(msg);
        if (LOG_FILE) {
            StringBuffer mLog = new StringBuffer();
            mLog.append(log + "\n");
            FileUtil.save(mLog.toString());
        }

        if (LOG_FLAG) {
            android.util.Log.i(TAG, log);
        }
    }

    /**
     * Unlike the other file methods, this writes the text raw, without buildMessage's caller
     * prefix, with two blank lines before and after it.
     */
    public static void f(String log) {

        if (LOG_FILE) {
            StringBuffer mLog = new StringBuffer();
            mLog.append("\n\n" + log + "\n\n");
            FileUtil.save(mLog.toString());
        }

        if (LOG_FLAG) {
            android.util.Log.i(TAG, log);
        }
    }

    public static void fi(String msg, Throwable thr) {
        String log = buildMessage(msg);
        // The throwable reaches only logcat; the file gets just the message line.
        if (LOG_FILE) {
            StringBuffer mLog = new StringBuffer();
            mLog.append(log + "\n");
            FileUtil.save(mLog.toString());
        }

        if (LOG_FLAG) {
            android.util.Log.i(TAG, log, thr);
        }
    }

    public static void fw(String msg) {
        String log = buildMessage(msg);
        if (LOG_FILE) {
            StringBuffer mLog = new StringBuffer();
            // Only this method ends the file line with ".\n" rather than "\n".
            mLog.append(log + ".\n");
            FileUtil.save(mLog.toString());
        }

        if (LOG_FLAG) {
            android.util.Log.w(TAG, log);
        }
    }

    public static void fw(String msg, Throwable thr) {
        String log = buildMessage(msg);
        if (LOG_FILE) {
            StringBuffer mLog = new StringBuffer();
            mLog.append(log + "\n");
            FileUtil.save(mLog.toString());
        }

        if (LOG_FLAG) {
            android.util.Log.w(TAG, log, thr);
        }
    }

    public static void fe(String msg) {
        String log = buildMessage(msg);
        if (LOG_FILE) {
            StringBuffer mLog = new StringBuffer();
            mLog.append(log + "\n");
            FileUtil.save(mLog.toString());
        }

        if (LOG_FLAG) {
            android.util.Log.e(TAG, log);
        }
    }

    public static void fe(String msg, Throwable thr) {
        String log = buildMessage(msg);
        if (LOG_FILE) {
            StringBuffer mLog = new StringBuffer();
            mLog.append(log + "\n");
            FileUtil.save(mLog.toString());
        }

        if (LOG_FLAG) {
            android.util.Log.e(TAG, log, thr);
        }
    }

    protected static String buildMessage(String msg) {
        Throwable throwable = new Throwable().fillInStackTrace();
        // Index 0 of the trace is buildMessage itself and index 1 is the Log method that called
        // it, so index 2 is the code that called Log; calling buildMessage through any other path
        // shifts this frame.
        StackTraceElement caller = throwable.getStackTrace()[2];
        String tid = String.format("[Tid:%s ", Thread.currentThread().getId());
        String lineNumber = String.format("Line:%d] ",
                caller.getLineNumber());
        // Example result: "[Tid:1 Line:42] MainActivity.onCreate():hello".
        return tid + lineNumber + getSimpleClassName(caller.getClassName())
                + "." + caller.getMethodName() + "():" + msg;
    }

    private static String getSimpleClassName(String className) {
        int lastIndex = className.lastIndexOf(".");
        // Keeps the part after the last dot, so "com.example.Foo$Bar" becomes "Foo$Bar"; a name
        // with no dot is returned as is.
        if (lastIndex > 0 || className.length() < lastIndex + 1) {
            return className.substring(lastIndex + 1);
        } else {
            return className;
        }
    }

}
