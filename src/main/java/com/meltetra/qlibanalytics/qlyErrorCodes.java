/*
 * Integer status codes shared by the library: zero means success and each failure kind has its own
 * negative value, so callers compare results against KQLIB_OK.
 */
package com.meltetra.qlibanalytics;

/**
 * Definition of general error codes
 */
public class qlyErrorCodes {

    // OK
    public static final int KQLIB_OK = 0;

    // Error codes
    public static final int KQLIB_ERR_INVALID_INPUT     = -1;
    public static final int KQLIB_ERR_BAD_INIT          = -2;
    public static final int KQLIB_ERR_CONN              = -3;
    public static final int KQLIB_ERR_SAVING_FILE       = -4;
    public static final int KQLIB_ERR_UNDEFINED         = -5;
    public static final int KQLIB_ERR_INVALID_ALLOC     = -6;
    public static final int KQLIB_ERR_INVALID_PARAM     = -7;

}
