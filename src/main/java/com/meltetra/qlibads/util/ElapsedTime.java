/*
 * Times a callback with System.nanoTime and logs the duration in nanoseconds under the given
 * message; a null callback is skipped without logging.
 */
package com.meltetra.qlibads.util;

import com.meltetra.qlibads.qlaUtils;

public class ElapsedTime {

    public static void run(String msg, callBack cb){
        if (cb == null)return ;
        long start = System.nanoTime();
        cb.run();
        long end = System.nanoTime();
        log(msg, start, end);
    }

    interface callBack{
        void run();
    }

    private static void log(String msg, long nanoStart, long nanoEnd){
        qlaUtils.Log("Time elapsed for %s is %d", msg, nanoEnd - nanoStart);
    }
}
