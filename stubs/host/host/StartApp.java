/*
 * Host stand-in: the app's start (README: mvn -Pstart test). Starts the backend stand-in, launches
 * the app from its launcher activity as the system would, follows the screens it opens, prints the
 * activity it reaches and writes target/start.png. Not a test of the app.
 */
package host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs start() under Robolectric on a 360x640 dp screen, waiting start.ms milliseconds (20000 when
 * unset) for the app to settle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in at " + Host.backend().url());
        Activity front = Host.follow(Host.start(), Long.getLong("start.ms", 20000), 4000);
        File shot = new File("target/start.png");
        Host.screenshot(front, shot);
        System.out.println("App reached: " + front.getClass().getName());
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
