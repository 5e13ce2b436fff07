package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator 2.0.4's headless device for tests, the way org.microemu.app.Headless
 * does, but without starting a MIDlet: an EmulatorContext with no UI (NoUiDisplayComponent,
 * J2SEDeviceDisplay, J2SEFontManager, J2SEInputMethod), the resizable J2SEDevice sized to
 * 240x320, installed with DeviceFactory.setDevice. After init(), javax.microedition.lcdui.Image,
 * Graphics, Font and Canvas work (a full-screen Canvas is 240x320). Class-path resources are
 * read from the test class path. Run with -Djava.awt.headless=true where there is no display.
 * init() may be called by every test; only the first call does the work.
 */
public final class TestDevice {
	private static boolean done;

	public static synchronized void init() {
		if (done) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return TestDevice.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		try {
			DeviceImpl device = DeviceImpl.create(context, TestDevice.class.getClassLoader(),
					DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
			DeviceDisplayImpl display = (DeviceDisplayImpl) device.getDeviceDisplay();
			display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
			display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
			DeviceFactory.setDevice(device);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		done = true;
	}
}
