/*
 * Runs Prototype.main on a small planet and checks that it writes exactly ten named PNG pictures
 * to out, each readable by ImageIO. It also checks that a width which is not a multiple of 256 is
 * refused with IllegalArgumentException.
 */
package com.garvitia.sim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PrototypeTest {
    @Test
    void writesThePicturesOfASmallPlanet() throws Exception {
        File out = new File("out");
        File[] old = out.listFiles();
        // Emptying out first means the count below sees only this run's pictures; listFiles gives
        // null while the folder does not exist.
        if (old != null) for (File f : old) f.delete();
        Prototype.main(new String[] {"256", "128", "50", "6", "42", "5"});
        // This planet has both a hotspot and an arc volcano erupting, so both close-ups are written.
        String[] names = {"height", "terrain", "temperature", "rainfall", "biomes", "geology", "spawn",
                "volcano-hotspot", "volcano-arc", "plates"};
        for (String name : names) assertNotNull(ImageIO.read(new File(out, name + ".png")), name);
        // The exact count makes any extra file fail too.
        assertEquals(names.length, out.list().length);
    }

    @Test
    void refusesAWidthThatIsNotAMultipleOf256() {
        assertThrows(IllegalArgumentException.class, () -> Prototype.main(new String[] {"300", "150"}));
    }
}
