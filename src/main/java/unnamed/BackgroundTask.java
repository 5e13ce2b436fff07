/*
 * Runnable that calls SplashScreen.loadByThread and then SplashScreen.stopThread, in that order.
 */
package unnamed;

import game.SplashScreen;

public final class BackgroundTask implements Runnable {
    public final void run() {
        SplashScreen.loadByThread();
        SplashScreen.stopThread();

    }

}
