package testing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives the UI in tests: mouse events sent to the overlay, widgets found in open shells, and
 * captures of the screen.
 */
public final class UiDriver {

	/** Work that may throw. */
	public interface Steps {
		void run() throws Exception;
	}

	private UiDriver() {
	}

	/**
	 * Runs the steps in another thread while the UI thread runs the blocking call. When a step
	 * fails, the shells that opened meanwhile are closed so that the blocking call returns.
	 */
	public static void drive(Display display, Steps steps, Steps blocking) throws Exception {
		List<Shell> before = Arrays.asList(display.getShells());
		Throwable[] failure = new Throwable[1];
		Thread driver = new Thread(() -> {
			try {
				steps.run();
			} catch (Throwable e) {
				failure[0] = e;
				display.asyncExec(() -> {
					for (Shell shell : display.getShells()) {
						if (!before.contains(shell)) {
							shell.dispose();
						}
					}
				});
			}
		});
		driver.start();
		blocking.run();
		driver.join();
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/** All controls of the given type below a composite, in the order they were created. */
	public static <T extends Control> List<T> find(Composite composite, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	/** Waits up to 20 seconds for a visible shell that matches; called outside the UI thread. */
	public static Shell waitFor(Display display, Predicate<Shell> matches) throws InterruptedException {
		Shell[] found = new Shell[1];
		for (int i = 0; i < 200 && found[0] == null; i++) {
			Thread.sleep(100);
			display.syncExec(() -> {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && matches.test(shell)) {
						found[0] = shell;
					}
				}
			});
		}
		if (found[0] == null) {
			throw new AssertionError("no such shell");
		}
		return found[0];
	}

	/** Waits for the full-screen overlay of the screenshot dialog. */
	public static Shell overlay(Display display) throws InterruptedException {
		return waitFor(display, shell -> shell.getBounds().equals(display.getBounds()));
	}

	/** Drags across the area with the left button. */
	public static void drag(Shell overlay, Rectangle area) {
		mouse(overlay, SWT.MouseDown, area.x, area.y, 0);
		mouse(overlay, SWT.MouseMove, area.x + area.width, area.y + area.height, SWT.BUTTON1);
		mouse(overlay, SWT.MouseUp, area.x + area.width, area.y + area.height, SWT.BUTTON1);
	}

	/** Sends a mouse event of the left button to the shell, with the keys of the state mask held. */
	public static void mouse(Shell shell, int type, int x, int y, int stateMask) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = 1;
		event.stateMask = stateMask;
		shell.getDisplay().syncExec(() -> shell.notifyListeners(type, event));
	}

	/** What the screen shows now. */
	public static ImageData captureScreen(Display display) {
		Rectangle bounds = display.getBounds();
		Image image = new Image(display, bounds.width, bounds.height);
		GC gc = new GC(display);
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data;
	}

	/** Asserts that the image shows that area of the screen capture, give or take a faint tint. */
	public static void assertShows(ImageData screen, Rectangle area, ImageData image) {
		assertEquals(area.width, image.width);
		assertEquals(area.height, image.height);
		for (int y = 0; y < area.height; y++) {
			for (int x = 0; x < area.width; x++) {
				RGB expected = screen.palette.getRGB(screen.getPixel(area.x + x, area.y + y));
				RGB actual = image.palette.getRGB(image.getPixel(x, y));
				if (Math.abs(expected.red - actual.red) + Math.abs(expected.green - actual.green)
						+ Math.abs(expected.blue - actual.blue) > 6) {
					throw new AssertionError("pixel " + x + "," + y + ": " + actual + " instead of " + expected);
				}
			}
		}
	}
}
