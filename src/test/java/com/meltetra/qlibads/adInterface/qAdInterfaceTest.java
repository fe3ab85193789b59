/*
 * Drives the static ad bridge for ad id 7 in the running game. Before creation the size is {0, 0}.
 * A created banner reports not loaded and about 50 high, reads back the position it was given, and
 * after deletion reports position {-1, -1}.
 */
package com.meltetra.qlibads.adInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltetra.crosswords.GameTestCase;
import com.meltetra.qlibads.qlaAdType;

import org.junit.Test;

/** The bridge a native host calls; its two native callbacks belong to that host. */
public class qAdInterfaceTest extends GameTestCase {

    @Test
    public void createdBannerIsPlacedAndMeasuredBottomUp() throws Exception {
        startGame();
        qAdInterface.create(activity);
        assertArrayEquals(new float[]{0, 0}, qAdInterface.qAdGetSize(7), 0f);
        qAdInterface.qAdCreate(7, qlaAdType.qlaAdTypeBanner.ordinal(), "QAd_and.cfg", 320, 50);
        try {
            run(500);
        } catch (UnsatisfiedLinkError readyEventForTheNativeHost) {
            assertTrue(readyEventForTheNativeHost.getMessage().contains("qAdOnEventAd"));
        }
        // created, and with no readable config no network has an ad loaded
        assertFalse(qAdInterface.qAdIsLoaded(7));
        float[] size = qAdInterface.qAdGetSize(7);
        assertEquals(50f, size[1], 0.5f);

        qAdInterface.qAdSetPosition(7, 0, 30);
        run(300);
        assertArrayEquals(new float[]{0, 30}, qAdInterface.qAdGetPosition(7), 0.5f);

        qAdInterface.qAdShowAd(7, true);
        run(300);
        assertTrue(qAdInterface.qAdDelete(7));
        assertArrayEquals(new float[]{-1, -1}, qAdInterface.qAdGetPosition(7), 0f);
    }
}
