/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain Canvas that asks
 * for full-screen mode when it is made. Only what GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
