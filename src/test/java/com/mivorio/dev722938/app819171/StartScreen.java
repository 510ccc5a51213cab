package com.mivorio.dev722938.app819171;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen named by -Dscreen (a class name in the app's package) as Android starts it and
 * prints what it shows: mvn -q test -Dtest=StartScreen -Dscreen=Audio361016
 * Each screen gets the launcher's intent for its own launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen extends ScreenTestBase<Activity> {
    @SuppressWarnings("unchecked")
    public StartScreen() throws ClassNotFoundException {
        // The screen property defaults to Audio361016; a name with no matching class fails here
        // with ClassNotFoundException, before any test runs.
        super((Class<Activity>) Class.forName(X + System.getProperty("screen", "Audio361016")));
    }

    @Test
    public void start() {
        start(launcherIntent());
        System.out.print(screenText());
    }
}
