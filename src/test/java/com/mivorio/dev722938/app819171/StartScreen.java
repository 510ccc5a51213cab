package com.mivorio.dev722938.app819171;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen named by -Dscreen (a class name in the app's package) as Android starts it and
 * prints what it shows: mvn -q test -Dtest=StartScreen -Dscreen=Audio361016
 * The launcher activity gets the launcher's intent, any other screen an explicit intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen extends ScreenTestBase<Activity> {
    @SuppressWarnings("unchecked")
    public StartScreen() throws ClassNotFoundException {
        super((Class<Activity>) Class.forName(X + System.getProperty("screen", "Audio361016")));
    }

    @Test
    public void start() {
        Intent launcher = launcherIntent();
        start(launcher.getComponent().getClassName().equals(screen.getName()) ? launcher : new Intent(app, screen));
        System.out.print(screenText());
    }
}
