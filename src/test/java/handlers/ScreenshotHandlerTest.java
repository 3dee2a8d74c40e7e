/*
 * Runs the command "imagetools.screenshot" through the workbench handler service, as the menu item
 * does, inside a project "shots" created before and deleted after each test. The driver thread
 * drags on the overlay, then fills and answers the "Save As" dialog and the "Save Image"
 * confirmation by finding their widgets. The test then reads the written file back from the
 * workspace. The cases show a given extension turned into .png, missing folders created, an
 * overwrite asked about first, and Cancel writing nothing.
 */
package handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testing.UiDriver;

/**
 * The screenshot command as the menu item runs it: overlay, Save As dialog, PNG in the workspace.
 */
public class ScreenshotHandlerTest {

	private static final Rectangle AREA = new Rectangle(500, 250, 280, 80);

	private final Display display = Display.getCurrent();
	private IProject project;

	@BeforeEach
	public void createProject() throws CoreException {
		// The folder typed into Save As starts with this project's name, while read resolves paths
		// relative to the project.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("shots");
		project.create(null);
		project.open(null);
	}

	@AfterEach
	public void deleteProject() throws CoreException {
		// Forced delete, so the next test can create the project again.
		project.delete(true, null);
	}

	@Test
	public void savesDraggedAreaAsPngInNewFolders() throws Exception {
		ImageData screen = UiDriver.captureScreen(display);
		takeScreenshot(() -> {
			UiDriver.drag(UiDriver.overlay(display), AREA);
			// Typed as shot.jpg, expected as shot.png under new folders a and b.
			saveAs("shots/a/b", "shot.jpg");
		});
		UiDriver.assertShows(screen, AREA, read("a/b/shot.png"));
	}

	@Test
	public void asksBeforeOverwritingAndReopensSaveAsOnNo() throws Exception {
		// An empty shot.png forces the overwrite question; No must bring Save As back, hence the
		// second saveAs, and a width of 280 shows Yes replaced the empty file.
		project.getFile("shot.png").create(new ByteArrayInputStream(new byte[0]), true, null);
		takeScreenshot(() -> {
			UiDriver.drag(UiDriver.overlay(display), AREA);
			saveAs("shots", "shot");
			press("Save Image", "No");
			saveAs("shots", "shot");
			press("Save Image", "Yes");
		});
		assertEquals(AREA.width, read("shot.png").width);
	}

	@Test
	public void cancelWritesNothing() throws Exception {
		takeScreenshot(() -> {
			UiDriver.drag(UiDriver.overlay(display), AREA);
			// Fields are filled but OK is never pressed.
			fill("shots", "shot");
			press("Save As", "Cancel");
		});
		assertFalse(project.getFile("shot.png").exists());
	}

	private void takeScreenshot(UiDriver.Steps steps) throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		// executeCommand runs on the UI thread and blocks while the overlay and dialogs are open,
		// so the steps must run on the driver thread.
		UiDriver.drive(display, steps, () -> handlers.executeCommand("imagetools.screenshot", null));
	}

	private ImageData read(String path) throws CoreException {
		return new ImageData(project.getFile(path).getContents());
	}

	private void saveAs(String folder, String name) throws InterruptedException {
		fill(folder, name);
		press("Save As", "OK");
	}

	private void fill(String folder, String name) throws InterruptedException {
		// Polls from the driver thread for up to 20 seconds for a visible shell titled "Save As".
		Shell dialog = UiDriver.waitFor(display, shell -> "Save As".equals(shell.getText()));
		display.syncExec(() -> {
			List<Text> fields = UiDriver.find(dialog, Text.class);
			// Read-only fields are dropped, so in creation order the first editable field takes
			// the folder and the second the file name.
			fields.removeIf(field -> (field.getStyle() & SWT.READ_ONLY) != 0);
			fields.get(0).setText(folder);
			fields.get(1).setText(name);
		});
	}

	private void press(String title, String label) throws InterruptedException {
		Shell dialog = UiDriver.waitFor(display, shell -> title.equals(shell.getText()));
		display.syncExec(() -> {
			for (Button button : UiDriver.find(dialog, Button.class)) {
				// Mnemonic ampersands are stripped so that "&Yes" matches "Yes"; every matching
				// button gets a Selection event.
				if (button.getText().replace("&", "").equals(label)) {
					button.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}
}
