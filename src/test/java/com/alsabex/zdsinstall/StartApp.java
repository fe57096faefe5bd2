package com.alsabex.zdsinstall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric, its host here, against whatever parent device listens on port 8887. Not a test: README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("MainActivity shows: " + MainActivityTest.launch());
    }
}
