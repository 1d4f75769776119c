package com.cyrara.app;

import com.cyrara.app.main.MainActivity;
import com.cyrara.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Starts the app as a user does (not a test): the backend stand-in, then the launcher screen, up
 * to the home screen. Each screen reached is printed, and a screenshot of it saved in
 * target/screens/. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start();
        Host.screenshots = true;
        try {
            Host.launch();
            Host.runUntil(() -> Host.current() instanceof MainActivity, 60);
            Host.run(3000);
            Host.shot(Host.current());
        } finally {
            Host.stop();
        }
    }
}
