/*
 * Sends every static logging call through one swappable ILog backend held in the companion object.
 * The default backend forwards each level to android.util.Log, and setLog replaces it for all
 * later calls. @JvmStatic lets Java callers write LogUtil.d(...) without going through Companion.
 */
package com.tencent.karaoke.audiobasesdk.util

import android.util.Log

class LogUtil {

    companion object {
        // Logging backend, defaults to android.util.Log until replaced via setLog.
        internal var proxy: ILog = object : ILog {
            override fun v(tag: String?, msg: String?) {
                Log.v(tag, msg)
            }

            override fun d(tag: String?, msg: String?) {
                Log.d(tag, msg)
            }

            override fun i(tag: String?, msg: String?) {
                Log.i(tag, msg)
            }

            override fun w(tag: String?, msg: String?) {
                Log.w(tag, msg)
            }

            override fun e(tag: String?, msg: String?) {
                Log.e(tag, msg)
            }

            override fun e(tag: String?, msg: String?, throwable: Throwable?) {
                Log.e(tag, msg, throwable)
            }

            // Left empty because this default backend buffers nothing of its own.
            override fun flush() {
            }
        }

        /**
         * The old backend is not flushed before it is replaced, so anything it still buffers stays
         * there unless flush is called first.
         */
        fun setLog(log: ILog) {
            this.proxy = log
        }

        @JvmStatic
        fun v(tag: String?, msg: String?) {
            proxy.v(tag, msg)
        }

        @JvmStatic
        fun d(tag: String?, msg: String?) {
            proxy.d(tag, msg)
        }

        @JvmStatic
        fun i(tag: String?, msg: String?) {
            proxy.i(tag, msg)
        }

        @JvmStatic
        fun w(tag: String?, msg: String?) {
            proxy.w(tag, msg)
        }

        @JvmStatic
        fun e(tag: String?, msg: String?) {
            proxy.e(tag, msg);
        }

        @JvmStatic
        fun e(tag: String?, msg: String?, throwable: Throwable?) {
            proxy.e(tag, msg, throwable);
        }

        @JvmStatic
        fun flush() {
            proxy.flush()
        }

    }
}
