/*
 * Checks Deposits.ore and Deposits.sign on hand-made lodes. The ore checks cover which ore a
 * stock, placer, pipe, vein or bed yields at a given height and for a given random value. The sign
 * checks cover which surface mark gives each deposit away. In the ore calls, 80 is the surface
 * height and lower last values pick the rarer ores.
 */
package com.garvitia.sim;

import static com.garvitia.sim.Deposits.Ore.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvitia.sim.Deposits.Lode;
import com.garvitia.sim.Deposits.Sign;
import org.junit.jupiter.api.Test;

class DepositsTest {
    /**
     * Goes in a Lode's fourth slot wherever no pipe is wanted; the pipe case puts 4 there instead.
     */
    private static final float FAR = Float.MAX_VALUE;

    @Test
    void aStockHasACopperShellAndAGoldCore() {
        Lode stock = new Lode(NONE, .1f, 60, FAR, 0, false, 0);
        // The stock's top is at 60, and a low value gives copper there. At 30 the same value gives
        // gold, 0.05 gives copper and 0.5 gives nothing.
        assertEquals(COPPER, Deposits.ore(stock, 60, 80, 0, .01f));
        assertEquals(GOLD, Deposits.ore(stock, 30, 80, 0, .01f));
        assertEquals(COPPER, Deposits.ore(stock, 30, 80, 0, .05f));
        assertEquals(NONE, Deposits.ore(stock, 30, 80, 0, .5f));
        // Nothing above the stock's top, nor below its depth.
        assertEquals(NONE, Deposits.ore(stock, 61, 80, 0, .01f));
        // 60 − STOCK_DEPTH already gives nothing, so the stock ends above that height.
        assertEquals(NONE, Deposits.ore(stock, 60 - Deposits.STOCK_DEPTH, 80, 0, .01f));
    }

    @Test
    void eachKindOfDepositHasItsOre() {
        // Placer gold lies in the top two layers only.
        Lode placer = new Lode(IRON, 1, 0, FAR, 0, false, .5f);
        // Just under the surface the value decides between placer gold and nothing; ten layers
        // down the lode's own ore, iron, shows instead.
        assertEquals(GOLD, Deposits.ore(placer, 79, 80, 17, .2f));
        assertEquals(NONE, Deposits.ore(placer, 79, 80, 17, .7f));
        assertEquals(IRON, Deposits.ore(placer, 70, 80, 17, .2f));
        // A pipe narrows with depth.
        Lode pipe = new Lode(NONE, 1, 0, 4, 8, false, 0);
        // At 70 a very low value gives diamond and a middling one kimberlite; at −100 the narrowed
        // pipe gives nothing.
        assertEquals(DIAMOND, Deposits.ore(pipe, 70, 80, 0, .001f));
        assertEquals(KIMBERLITE, Deposits.ore(pipe, 70, 80, 0, .5f));
        assertEquals(NONE, Deposits.ore(pipe, -100, 80, 0, .5f));
        Lode vein = new Lode(NONE, 1, 0, FAR, 0, true, 0);
        // Vein ores follow the value: gold at 0.1, redstone at 0.2, quartz at 0.5, and nothing at
        // VEIN_DEPTH below the surface.
        assertEquals(GOLD, Deposits.ore(vein, 70, 80, 0, .1f));
        assertEquals(REDSTONE, Deposits.ore(vein, 70, 80, 0, .2f));
        assertEquals(QUARTZ, Deposits.ore(vein, 70, 80, 0, .5f));
        assertEquals(NONE, Deposits.ore(vein, 80 - Deposits.VEIN_DEPTH, 80, 0, .1f));
        // Beds lie on their own layers; a negative layer hash only ever matches iron's spacing.
        assertEquals(COAL, Deposits.ore(new Lode(COAL, 1, 0, FAR, 0, false, 0), 40, 80, 14, .1f));
        // Layer hash 14 holds a coal bed and 15 does not.
        assertEquals(NONE, Deposits.ore(new Lode(COAL, 1, 0, FAR, 0, false, 0), 40, 80, 15, .1f));
        assertEquals(NONE, Deposits.ore(new Lode(COAL, 1, 0, FAR, 0, false, 0), 40, 80, -12, .1f));
        // −34 falls on iron's bed spacing, while −12 gives no coal.
        assertEquals(IRON, Deposits.ore(new Lode(IRON, 1, 0, FAR, 0, false, 0), 40, 80, -34, .1f));
    }

    @Test
    void theSurfaceGivesADepositAway() {
        // A stock whose top is 10 below the surface shows gossan; one block deeper it shows
        // nothing.
        assertEquals(Sign.GOSSAN, Deposits.sign(new Lode(NONE, .5f, 70, FAR, 0, false, 0), 80, 0));
        assertEquals(Sign.NONE, Deposits.sign(new Lode(NONE, .5f, 69, FAR, 0, false, 0), 80, 0));
        assertEquals(Sign.BLUE_GROUND, Deposits.sign(new Lode(NONE, 1, 0, 4, 8, false, 0), 80, 0));
        // An iron bed shows red soil on layer hash 34 but not on 35.
        assertEquals(Sign.RED_SOIL, Deposits.sign(new Lode(IRON, 1, 0, FAR, 0, false, 0), 80, 34));
        assertEquals(Sign.NONE, Deposits.sign(new Lode(IRON, 1, 0, FAR, 0, false, 0), 80, 35));
    }
}
