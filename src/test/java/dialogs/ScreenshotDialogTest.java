/*
 * Tests the screenshot dialog's full-screen overlay by sending mouse events from a driver thread
 * while the UI thread blocks in ScreenshotDialog.open. Each test waits for the overlay shell and
 * replays clicks or drags through UiDriver. It then checks what open returned: the image's width,
 * its pixels against a screen capture taken beforehand, or null when the overlay is closed
 * mid-drag.
 */
package dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import testing.UiDriver;

/**
 * The overlay's mouse rules.
 */
public class ScreenshotDialogTest {

	/**
	 * Dragged area in display coordinates, 280 by 80 pixels from 500,250; assertShows reads these
	 * pixels from a full-screen capture, so the area must lie on the screen.
	 */
	private static final Rectangle AREA = new Rectangle(500, 250, 280, 80);

	/**
	 * Display.getCurrent is non-null only on the UI thread, so instances must be created there.
	 */
	private final Display display = Display.getCurrent();

	@Test
	public void clickWithoutDragKeepsOverlayOpen() throws Exception {
		// A press and release at the same point, 300,300, must leave the overlay open; the
		// following drag is what lets open return, so the check comes before it.
		ImageData image = open(() -> {
			Shell overlay = UiDriver.overlay(display);
			UiDriver.mouse(overlay, SWT.MouseDown, 300, 300, 0);
			UiDriver.mouse(overlay, SWT.MouseUp, 300, 300, SWT.BUTTON1);
			assertFalse(overlay.isDisposed());
			UiDriver.drag(overlay, AREA);
		});
		// A width of 280 shows the image came from the later drag, not from the bare click.
		assertEquals(AREA.width, image.width);
	}

	@Test
	public void ctrlDragMovesTheRectangle() throws Exception {
		// Captured before the overlay opens, so the expected pixels are the screen as it was under
		// the overlay.
		ImageData screen = UiDriver.captureScreen(display);
		ImageData image = open(() -> {
			Shell overlay = UiDriver.overlay(display);
			// Bottom-right corner, 780,330; moving it by 200,100 with Ctrl held should shift the
			// whole rectangle, giving 700,350 with the same 280 by 80 size.
			int x = AREA.x + AREA.width;
			int y = AREA.y + AREA.height;
			UiDriver.mouse(overlay, SWT.MouseDown, AREA.x, AREA.y, 0);
			UiDriver.mouse(overlay, SWT.MouseMove, x, y, SWT.BUTTON1);
			UiDriver.mouse(overlay, SWT.MouseMove, x + 200, y + 100, SWT.BUTTON1 | SWT.CTRL);
			UiDriver.mouse(overlay, SWT.MouseUp, x + 200, y + 100, SWT.BUTTON1 | SWT.CTRL);
		});
		UiDriver.assertShows(screen, new Rectangle(AREA.x + 200, AREA.y + 100, AREA.width, AREA.height), image);
	}

	@Test
	public void closingTheOverlayAfterADragReturnsNothing() throws Exception {
		Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// One-element array lets the UI-thread lambda hand its result back to the test.
		Image[] image = new Image[1];
		UiDriver.drive(display, () -> {
			Shell overlay = UiDriver.overlay(display);
			UiDriver.mouse(overlay, SWT.MouseDown, AREA.x, AREA.y, 0);
			UiDriver.mouse(overlay, SWT.MouseMove, AREA.x + AREA.width, AREA.y + AREA.height, SWT.BUTTON1);
			// Runs on the UI thread; update flushes pending paints before the overlay closes with
			// a rectangle still half-drawn.
			display.syncExec(() -> {
				overlay.update();
				overlay.close();
			});
		}, () -> image[0] = new ScreenshotDialog(parent).open());
		assertNull(image[0]);
	}

	/**
	 * Returns a copy of the pixels and disposes the returned Image right away; it expects open to
	 * return an image, as getImageData is called on it unchecked.
	 */
	private ImageData open(UiDriver.Steps steps) throws Exception {
		Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		Image[] image = new Image[1];
		UiDriver.drive(display, steps, () -> image[0] = new ScreenshotDialog(parent).open());
		ImageData data = image[0].getImageData();
		image[0].dispose();
		return data;
	}
}
