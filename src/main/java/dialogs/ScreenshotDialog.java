/*
 * Shows a full-screen, borderless, always-on-top shell on which the user drags a rectangle, and
 * returns that region of the screen as an Image. open() runs its own event loop until the shell is
 * disposed, and the mouse and paint callbacks share their state through the fields. A press
 * captures the screen and builds a dimmed and a brightened copy of it. Drags update the selection
 * rectangle and repaint it. A release with a non-empty selection copies that region from the raw
 * capture into m_image and closes the shell. open() then disposes the capture images and returns
 * m_image, which stays null when the shell closes any other way.
 */
package dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ScreenshotDialog implements MouseListener, PaintListener, MouseMoveListener {

	private final Shell m_shell;
	private final Display m_display;
	private final Color m_borderColor;
	private final Color m_crossColor;

	/**
	 * Raw capture, retaken on each press; mouseUp copies the final selection from it, so the
	 * result keeps undimmed colors.
	 */
	private Image m_screenshot = null;
	private Image m_background = null;
	private Image m_foreground = null;
	private Image m_image = null;

	/**
	 * Pixel buffers behind m_background and m_foreground; paintControl builds a fresh Image from
	 * m_backgroundData on every paint.
	 */
	private ImageData m_backgroundData = null;
	private ImageData m_foregroundData = null;

	/**
	 * Non-null only between a press and its release; paintControl and mouseMove use it to tell
	 * whether a selection is in progress.
	 */
	private Point m_startPoint;
	/**
	 * Selection with non-negative width and height, in shell coordinates, which match pixel
	 * positions in the capture because both span the display bounds.
	 */
	private Rectangle m_selectArea;

	public ScreenshotDialog(Shell parent) {
		m_display = parent.getDisplay();

		// NO_BACKGROUND leaves all painting to paintControl, and covering the whole display lets
		// every point of the screen be selected.
		m_shell = new Shell(m_display, SWT.NO_BACKGROUND | SWT.ON_TOP | SWT.NO_TRIM);
		m_shell.setBounds(m_display.getBounds());
		m_shell.setCursor(m_display.getSystemCursor(SWT.CURSOR_CROSS));
		m_shell.addMouseListener(this);
		m_shell.addMouseMoveListener(this);
		m_shell.addPaintListener(this);

		m_borderColor = m_display.getSystemColor(SWT.COLOR_GRAY);
		m_crossColor = m_display.getSystemColor(SWT.COLOR_RED);
	}

	/**
	 * Blocks the caller by pumping events until the shell is disposed, then frees the images built
	 * by mouseDown.
	 */
	public Image open() {
		m_shell.open();
		// nearly invisible until the first click
		m_shell.setAlpha(1);
		m_shell.forceFocus();
		m_shell.forceActive();

		// the popup will be loosely blocking
		while (!m_shell.isDisposed()) {
			if (!m_display.readAndDispatch()) {
				m_display.sleep();
			}
		}

		// m_image is not disposed here because ownership passes to the caller; ScreenshotHandler
		// disposes it after saving.
		if (m_screenshot != null) {
			m_screenshot.dispose();
		}
		if (m_background != null) {
			m_background.dispose();
		}
		if (m_foreground != null) {
			m_foreground.dispose();
		}

		return m_image;
	}

	/**
	 * Copies the display contents, starting at the display's origin, into a new Image the size of
	 * the display; the caller owns and must dispose it.
	 */
	private Image getScreenshot() {
		GC gc = new GC(m_display);
		Rectangle bounds = m_display.getBounds();
		Image image = new Image(m_display, new Rectangle(0, 0, bounds.width, bounds.height));

		gc.copyArea(image, bounds.x, bounds.y);
		gc.dispose();
		return image;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		if (m_screenshot != null) {
			m_screenshot.dispose();
		}
		// Making the shell fully transparent during the capture keeps it out of the picture; alpha
		// 1 then restores the near-invisible state until the processed background is ready.
		m_shell.setAlpha(0);
		m_screenshot = getScreenshot();
		m_shell.setAlpha(1);

		ImageData sourceData = m_screenshot.getImageData();
		PaletteData palette = sourceData.palette;
		// The pixel buffers are allocated on the first press and reused on later presses, so they
		// assume the screen size and depth have not changed. Only the Images are disposed and
		// rebuilt after the loop below.
		if (m_background == null) {
			m_backgroundData = new ImageData(sourceData.width, sourceData.height, sourceData.depth, palette);
		} else {
			m_background.dispose();
		}
		if (m_foreground == null) {
			m_foregroundData = new ImageData(sourceData.width, sourceData.height, sourceData.depth, palette);
		} else {
			m_foreground.dispose();
		}

		int width = sourceData.width;
		int height = sourceData.height;
		int[] backgroundLine = new int[width];
		int[] foregroundLine = new int[width];
		// Reading channels through masks and shifts relies on a direct palette; SWT stores left
		// shifts as negative values, so negating gives the right-shift distance, e.g. pixel
		// 0x336699 with redMask 0xFF0000 and redShift -16 yields red 0x33.
		int rMask = palette.redMask;
		int gMask = palette.greenMask;
		int bMask = palette.blueMask;
		int rShift = -palette.redShift;
		int gShift = -palette.greenShift;
		int bShift = -palette.blueShift;

		for (int y = 0; y < height; y++) {
			sourceData.getPixels(0, y, width, backgroundLine, 0);
			for (int x = 0; x < width; x++) {
				int pixelValue = backgroundLine[x];
				int r = (pixelValue & rMask) >>> rShift;
				int g = (pixelValue & gMask) >>> gShift;
				int b = (pixelValue & bMask) >>> bShift;

				// dimmed copy for the background, brightened copy for the selection
				RGB rgb = new RGB(r, g, b);
				// Dimmed copy scales saturation by 0.55 and brightness by 0.7, so a white pixel
				// (255,255,255) becomes about (179,179,179).
				float[] dimmedHsb = rgb.getHSB();
				dimmedHsb[1] = Math.min(1.0f, dimmedHsb[1] * 0.55f);
				dimmedHsb[2] = Math.min(1.0f, dimmedHsb[2] * 0.7f);

				// Each value is capped at 1.0 because RGB rejects HSB saturation or brightness
				// above it.
				float[] brightenedHsb = rgb.getHSB();
				brightenedHsb[1] = Math.min(1.0f, brightenedHsb[1] * 1.15f);
				brightenedHsb[2] = Math.min(1.0f, brightenedHsb[2] * 1.03f);

				rgb = new RGB(dimmedHsb[0], dimmedHsb[1], dimmedHsb[2]);
				r = rgb.red;
				g = rgb.green;
				b = rgb.blue;
				// Bits outside the three color masks, such as alpha or padding, are kept from the
				// source pixel; only the channel bits are replaced.
				backgroundLine[x] = pixelValue & ~(rMask | gMask | bMask);
				backgroundLine[x] |= ((r << rShift) & rMask) | ((g << gShift) & gMask) | ((b << bShift) & bMask);

				rgb = new RGB(brightenedHsb[0], brightenedHsb[1], brightenedHsb[2]);
				r = rgb.red;
				g = rgb.green;
				b = rgb.blue;
				foregroundLine[x] = pixelValue & ~(rMask | gMask | bMask);
				foregroundLine[x] |= ((r << rShift) & rMask) | ((g << gShift) & gMask) | ((b << bShift) & bMask);
			}

			// The row arrays are reused for every line, so each holds exactly width pixels.
			m_backgroundData.setPixels(0, y, width, backgroundLine, 0);
			m_foregroundData.setPixels(0, y, width, foregroundLine, 0);
		}

		m_background = new Image(m_display, m_backgroundData);
		m_foreground = new Image(m_display, m_foregroundData);
		// Going fully opaque reveals the dimmed screen as the shell background before any
		// selection is painted.
		m_shell.setBackgroundImage(m_background);
		m_shell.setAlpha(255);

		// Recording the press point starts a drag; clearing the selection makes the next paint
		// show only the dimmed screen.
		m_startPoint = new Point(e.x, e.y);
		m_selectArea = null;
	}

	@Override
	public void mouseUp(MouseEvent e) {
		// Clearing the start point stops mouseMove tracking and makes paintControl fill the shell
		// gray, so a click without a drag leaves the dialog open with that gray fill.
		m_startPoint = null;

		if (m_selectArea != null && !m_selectArea.isEmpty()) {
			m_image = new Image(m_display, new Rectangle(0, 0, m_selectArea.width, m_selectArea.height));
			GC gc = new GC(m_image);
			// Copies from the raw capture, not the dimmed or brightened copies, so the result
			// keeps the screen's original colors.
			gc.drawImage(m_screenshot, m_selectArea.x, m_selectArea.y, m_selectArea.width, m_selectArea.height, 0, 0,
					m_selectArea.width, m_selectArea.height);
			gc.dispose();

			// Closing disposes the shell, which ends the event loop in open().
			m_shell.close();
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}

	@Override
	public void mouseMove(MouseEvent e) {
		if (m_startPoint == null) {
			return;
		}

		// Keeps the old rectangle so the redraw covers both where the selection was and where it
		// is now; both branches assign a new Rectangle, so enlarging redrawArea later does not
		// touch m_selectArea.
		Rectangle redrawArea = m_selectArea;
		// With Ctrl held the selection moves instead of resizing: the cursor counts as the corner
		// opposite the start point, and its offset from that corner shifts both. Example: x=10,
		// width=50, start x=10, cursor x=70 gives dx=70-60=10, moving the selection to x=20;
		// positions are clamped at 0.
		if ((e.stateMask & SWT.CTRL) != 0 && m_selectArea != null) {
			int dx = m_startPoint.x == m_selectArea.x ? (e.x - (m_selectArea.x + m_selectArea.width)) : e.x
					- m_selectArea.x;
			int dy = m_startPoint.y == m_selectArea.y ? (e.y - (m_selectArea.y + m_selectArea.height)) : e.y
					- m_selectArea.y;
			m_startPoint.x = Math.max(0, m_startPoint.x + dx);
			m_startPoint.y = Math.max(0, m_startPoint.y + dy);
			m_selectArea = new Rectangle(Math.max(0, m_selectArea.x + dx), Math.max(0, m_selectArea.y + dy),
					m_selectArea.width, m_selectArea.height);
		} else {
			// Orders start point and cursor on each axis so width and height never go negative,
			// whichever way the user drags.
			int x1 = m_startPoint.x;
			int x2 = e.x;
			if (x1 > x2) {
				x1 = e.x;
				x2 = m_startPoint.x;
			}
			int y1 = m_startPoint.y;
			int y2 = e.y;
			if (y1 > y2) {
				y1 = e.y;
				y2 = m_startPoint.y;
			}
			m_selectArea = new Rectangle(x1, y1, x2 - x1, y2 - y1);
		}
		// A zero-width or zero-height selection triggers no redraw.
		if (m_selectArea.isEmpty()) {
			return;
		}

		// The first non-empty selection repaints the whole shell; later moves repaint only the
		// union of the old and new rectangles.
		if (redrawArea == null) {
			// TODO redraw less
			m_shell.redraw();
		} else {
			redrawArea.add(m_selectArea);
			m_shell.redraw(redrawArea.x, redrawArea.y, redrawArea.width, redrawArea.height, false);
		}
	}

	@Override
	public void paintControl(PaintEvent e) {
		// Before any press the shell is filled gray; at alpha 1 it is almost invisible but still
		// receives the first click.
		if (m_startPoint == null) {
			e.gc.setBackground(m_borderColor);
			e.gc.fillRectangle(m_display.getBounds());
			return;
		}

		// TODO draw directly to e.gc
		m_image = new Image(m_display, m_backgroundData);
		// The frame is composed on a full-screen Image of the dimmed pixels, with the selected
		// area overdrawn from the brightened copy before one copy to the screen.
		if (m_selectArea != null) {
			GC gc = new GC(m_image);
			gc.drawImage(m_foreground, m_selectArea.x, m_selectArea.y, m_selectArea.width, m_selectArea.height,
					m_selectArea.x, m_selectArea.y, m_selectArea.width, m_selectArea.height);

			// The dashed red cross marks the selection's center, e.g. x=10 and width=50 put the
			// vertical line at 35; subtracting 1 keeps the lines and the gray border inside the
			// selection.
			gc.setLineWidth(1);
			gc.setLineStyle(SWT.LINE_DASH);
			gc.setForeground(m_crossColor);
			int x = m_selectArea.x + m_selectArea.width / 2;
			int y = m_selectArea.y + m_selectArea.height / 2;
			gc.drawLine(m_selectArea.x, y, m_selectArea.x + m_selectArea.width - 1, y);
			gc.drawLine(x, m_selectArea.y, x, m_selectArea.y + m_selectArea.height - 1);
			gc.setForeground(m_borderColor);
			gc.drawRectangle(m_selectArea.x, m_selectArea.y, m_selectArea.width - 1, m_selectArea.height - 1);
		}

		e.gc.drawImage(m_image, 0, 0);

		// Disposed after every paint because the next paint builds a new one.
		m_image.dispose();
		// Only mouseUp hands an image to open()'s caller; a close in any other way returns null.
		m_image = null;
	}
}
