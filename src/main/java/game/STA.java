/*
 * MIDlet entry point that creates one GameCanvas on first start, makes it the current display and
 * runs it on its own thread. Later starts and pauses only forward show and hide notifications to
 * that same canvas.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class STA extends MIDlet
{
    public static STA instance;
    private GameCanvas canvas;

    public void startApp()
    {
        // canvas is kept across pauseApp, so a non-null canvas means a resume rather than a first
        // start.
        if (canvas != null)
        {
            canvas.showNotify();
        }
        else
        {
            instance = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public void pauseApp()
    {
        if (canvas != null)
        {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
