/*
 * Stores a best score together with the time it was set, in epoch milliseconds.
 */
package com.meltetra.crosswords.game.util;

import java.util.Date;

public class BestScore {
    public int score = 0;
    public long when = 0;

    public BestScore(long _when, int _score) {
        score = _score;
        when = _when;
    }

    public BestScore(Date _when, int _score) {
        score = _score;
        when = _when.getTime();
    }

    /**
     * A when of 0 counts as unset and gives 0; otherwise the result is the milliseconds elapsed
     * since when.
     */
    public long untilNow() {
        if (when == 0)
            return 0;
        return (new Date()).getTime() - when;
    }
}
