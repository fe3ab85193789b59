/*
 * Holds two generic values in final fields; fst and snd return the values passed to the
 * constructor.
 */
package com.meltetra.qlibrater.qmAlert.Util;

public class Pair<A, B> {

    private final A fst;
    private final B snd;

    public Pair(A fst, B snd) {
        this.fst = fst;
        this.snd = snd;
    }

    public A fst() {
        return fst;
    }

    public B snd() {
        return snd;
    }
}
