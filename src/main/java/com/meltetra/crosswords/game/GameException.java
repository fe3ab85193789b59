/*
 * Checked exception Game throws when a puzzle fails to load.
 */
package com.meltetra.crosswords.game;

public class GameException extends Exception {
    public GameException(String message) {
        super(message);
    }
}
