/*
 * Boots the activity through Host inside Robolectric, then prints a heading and each row of its
 * list to standard output, so a run shows what the screen lists.
 */
package com.lanmerix.music.anivar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with Robolectric as the host, and prints the rows of the
 * activity's list. Run it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Audio519660 activity = new Host().start();
        System.out.println("Audio519660:");
        for (String row : Host.rows(activity)) {
            System.out.println(row);
        }
    }
}
