package com.meltetra.crosswords.game.util;

import com.meltetra.crosswords.body.util.Node;
import com.meltetra.crosswords.body.util.Point;

/**
 * Clasa unei actiuni de tip scuturare: Node-ul este mutat alternativ la stanga si la dreapta
 * pozitiei initiale, pentru un numar fix de pasi
 *
 * @see Action
 */
public class ShakeAction extends Action {

    /**
     * Pozitiile extreme intre care alterneaza Node-ul
     */
    private Point right, left;
    private int count = 0;


    public ShakeAction(Node _c) {
        super(_c);

        // Shake amplitude is 3.5% of the node's width, e.g. 200 px wide gives 7 px to each side.
        float spread = _c.getSize().getWidth() * 0.035f;
        // The extremes are fixed from the position at construction; later moves of the node do not
        // shift them.
        left = Point.make(_c.getPosition().x - spread, _c.getPosition().y);
        right = Point.make(_c.getPosition().x + spread, _c.getPosition().y);
    }

    /**
     * Set Size DEPENDENT FUNCTION (declared in superclass)
     *
     * @see Action#step()
     */
    @Override
    public boolean step() {
        // count 0..5 gives six moves (left, right, left, right, left, right), leaving the node on
        // the right, not back at its start.
        if (count > 5)
            return false;

        if (count % 2 == 0) {
            node.setPosition(left);
        } else {
            node.setPosition(right);
        }

        count++;

        return true;
    }
}
