package com.meltetra.crosswords.game.util;

import com.meltetra.crosswords.body.util.Node;
import com.meltetra.crosswords.body.util.Point;

/**
 * Clasa unei actiuni de tip miscare de la un punct la altu; implementeaza urmatorii pasi:
 * -Instanteaza Node-ul pentru baza clasei
 * -Se apeleaza functia moveTo cu parametrii reprezentand punctul final si durata
 * -Calculeaza punctul urmator din secventa prin next() la fiecare step()
 *
 * @see Action
 */
public class MoveAction extends Action {

    /**
     * Variabila membru care memoreaza punctul neconditionat la care intra actiunea de miscare
     */
    private Point to;

    /**
     * Variabila membru care 'k'-ul care determina forma secventei dintre node.position si to
     */
    private float k;

    /**
     * Starts at 1 and is raised once per move, so step allows at most 10 moves.
     */
    private int count = 1;

    public MoveAction(Node _c) { super(_c); }

    /**
     * Functie care seteaza durata si destinatia miscarii
     *
     * @param _to   Destinatia in care se va duce Node-ul
     * @param _dur  Durata in care se va realiza miscarea
     */
    public void moveTo(Point _to, float _dur) {
        to = _to;

        // k = SET_SIZE / squared distance, e.g. 1000 squared pixels away gives k = 0.5. It is at
        // most 1, so a node nearer than SET_SIZE squared pixels stays put instead of overshooting.
        k = Math.min(1f, (float) SET_SIZE / node.squaredDistanceFrom(to.x, to.y));

        super.setDuration(_dur);
    }

    /**
     * Functie care returneaza punctul urmator din secventa de control pentru miscare
     *
     * @return Punctul urmator dintre cele prestabilite in secventa.
     */
    private Point next() {
        // ka + (1 - k)b = b + k(a - b)
        float x = k * node.getPosition().x + (1 - k) * to.x;
        float y = k * node.getPosition().y + (1 - k) * to.y;

        count++;
        return Point.make(x, y);
    }

    /**
     * Set Size DEPENDENT FUNCTION (declared in superclass)
     *
     * @see Action#step()
     */
    @Override
    public boolean step() {
        // Ends on reaching the target or once count passes 10.
        if (node.getPosition().isEqual(to) || count > 10)
            return false;

        node.setPosition(next());

        return true;
    }
}
