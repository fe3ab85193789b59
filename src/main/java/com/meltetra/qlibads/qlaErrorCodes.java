/*
 * Integer status codes returned by library calls and passed to delegates: zero means success, and
 * each negative value marks a kind of failure.
 */
package com.meltetra.qlibads;

public class qlaErrorCodes {

    static public final int KQLIB_OK = 0;
    static public final int KQLIB_ERR_INVALID_INPUT = -1;
    static public final int KQLIB_ERR_BAD_INIT = -2;
    static public final int KQLIB_ERR_CONN = -3;
    static public final int KQLIB_ERR_SAVING_FILE = -4;
    static public final int KQLIB_ERR_UNDEFINED = -5;
    static public final int KQLIB_ERR_INVALID_ALLOC = -6;
    static public final int KQLIB_ERR_INVALID_PARAM = -7;
}
