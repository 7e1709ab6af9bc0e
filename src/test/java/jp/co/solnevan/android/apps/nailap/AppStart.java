package jp.co.solnevan.android.apps.nailap;

import android.app.Activity;
import android.app.Dialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches LaunchActivity with the launcher's intent under Robolectric,
 * follows the screens the app opens, writes a PNG of each to target/screens/ and prints its texts.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        AppRun run = new AppRun();
        Activity screen = run.launch();
        for (int i = 1; screen != null && i <= 10; i++) {
            record(i, screen);
            screen = run.follow();
        }
    }

    private static void record(int number, Activity screen) throws Exception {
        String name = number + "-" + screen.getClass().getSimpleName();
        File png = AppRun.capture(screen.getWindow().getDecorView(),
                new File("target/screens/" + name + ".png"));
        System.out.println("== " + name + " (" + png + ")");
        System.out.println("   " + AppRun.texts(screen.getWindow().getDecorView()));
        Dialog dialog = AppRun.dialog();

        if (dialog != null) {
            AppRun.capture(dialog.getWindow().getDecorView(),
                    new File("target/screens/" + name + "-dialog.png"));
            System.out.println("   dialog: " + AppRun.texts(dialog.getWindow().getDecorView()));
        }
    }
}
