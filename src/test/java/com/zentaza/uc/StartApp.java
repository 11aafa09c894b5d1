package com.zentaza.uc;

import android.app.Activity;

import org.junit.Test;

/** The README's start command: the app launched from its manifest against the API stand-in, printing its screen. */
public class StartApp extends AppTest {

    @Test
    public void start() {
        Activity screen = launch();
        System.out.println("API stand-in: " + server.url());
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println(texts(screen.getWindow().getDecorView()));
    }
}
