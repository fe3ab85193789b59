package com.meltetra.crosswords.game.util;

import com.meltetra.crosswords.body.util.Node;

import java.util.Timer;

/**
 * Clasa abstracta a unei actiuni aplicabile asupra unui Node
 */
public abstract class Action {

    /**
     * Timer-ul actiunii, oprit si eliberat in stop()
     */
    private Timer t = null;

    /**
     * Node-ul asupra caruia se va aplica actiunea curenta
     */
    protected Node node;

    /**
     * Divizorul folosit la discretizarea duratei (in milisecunde)
     */
    protected static final int SET_SIZE = 500;

    /**
     * Durata actiunii curente (discretizata)
     */
    protected float duration;

    /**
     * Interfata pentru o singura metoda de callback, pentru un eveniment care se poate terina (ex: terminat actiune)
     */
    public interface CallBack {

        /**
         * Metoda de callback
         */
        void done();
    }

    /**
     * Constructorul clasei
     *
     * @param _c Node-ul asupra carui se va aplica actiunea
     */
    public Action(Node _c) {
        // The node is kept as given; each subclass moves it from step().
        node = _c;
        // The discretized duration defaults to 1 slot until setDuration is called.
        duration = 1;
    }

    /**
     * Seteaza durata unei actiuni, dupa care se calculeaza duration-ul discretizat
     * @param _dur In secunde
     */
    protected void setDuration(float _dur) {
        // Converts seconds to a count of SET_SIZE-millisecond slots, e.g. 2 s gives 2 * 1000 / 500
        // = 4; fractions stay as floats.
        duration = _dur * 1000 / SET_SIZE;
    }

    /**
     * Functia care porneste actiunea
     */
    public void run() {
        // Any timer left from an earlier run is cancelled before starting again.
        stop();
    }

    /**
     * Functia care opreste actiunea
     */
    public void stop() {
        if (t != null) {
            // cancel is followed by purge so cancelled tasks are dropped, and nulling lets stop be
            // called any number of times.
            t.cancel();
            t.purge();
            t = null;
        }
    }

    /**
     * Functia care face un pas in executia actiunii
     *
     * @return Adevarat daca actiunea a intrat in executie sau merge mai departe sau Fals se termina actiunea
     */
    public abstract boolean step();

}
