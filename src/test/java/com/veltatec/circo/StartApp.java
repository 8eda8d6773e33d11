package com.veltatec.circo;

import android.app.Activity;

import com.veltatec.circo.main.LaunchPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a person would (README: mvn test -Dtest=StartApp): the launcher LaunchPage, past its splash,
 * the tutorial and its start button, then the login screen. Prints each screen's visible texts and writes a PNG
 * of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server runs before the launcher starts.
		Host.server();
		Activity screen = Robolectric.buildActivity(LaunchPage.class).setup().get();
		show(screen);
		// Long enough for the splash to pass on to the tutorial.
		Host.wait(3000);
		screen = Host.next();
		show(screen);
		screen.findViewById(com.veltatec.circo.main.R.id.startButton).performClick();
		screen = Host.next();
		show(screen);
	}

	private static void show(Activity screen) throws Exception {
		System.out.println("== " + screen.getClass().getSimpleName() + " (" + Host.png(screen, screen.getClass().getSimpleName()) + ")");
		System.out.print(Host.texts(screen));
	}
}
