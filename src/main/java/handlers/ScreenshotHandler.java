/*
 * Command handler that runs the screenshot dialog and stores the selected region as a PNG file in
 * the Eclipse workspace. execute opens the dialog, and when it returns an image, saveToWorkspace
 * asks for a target path, creates missing parent folders and writes the encoded bytes; execute
 * then disposes the image.
 */
package handlers;

import dialogs.ScreenshotDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Deque;
import java.util.LinkedList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class ScreenshotHandler extends AbstractHandler {

	private static final String QUESTION_TEXT = "Image with such name already exists. Do you want to overwrite it?";

	/**
	 * Lets the user select a screen area and saves it as a PNG in the
	 * workspace.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Throws ExecutionException when no workbench window is active, so the dialog always gets
		// a parent shell.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		ScreenshotDialog sd = new ScreenshotDialog(window.getShell());
		Image screenshot = sd.open();
		if (screenshot != null) {
			saveToWorkspace(window.getShell(), screenshot);
			screenshot.dispose();
		}
		return null;
	}

	private void saveToWorkspace(Shell shell, Image image) {
		IFile file;
		// Repeats the Save As prompt until the user cancels, picks an unused name or agrees to
		// overwrite.
		for (;;) {
			SaveAsDialog dialog = new SaveAsDialog(shell);
			dialog.setBlockOnOpen(true);
			dialog.setHelpAvailable(false);
			if (dialog.open() != Window.OK) {
				return;
			}

			// Forces a png extension: a/shot.jpg and a/shot both become a/shot.png.
			IPath path = dialog.getResult().removeFileExtension().addFileExtension("png");
			file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
			if (file.exists()) {
				if (MessageDialog.openQuestion(shell, "Save Image", QUESTION_TEXT)) {
					try {
						file.delete(true, null);
					} catch (CoreException e) {
						e.printStackTrace();
					}
				} else {
					// Declining the overwrite reopens the Save As dialog.
					continue;
				}
			}
			break;
		}

		// create all parents
		if (!file.getParent().exists()) {
			IProject project = file.getProject();
			IPath path = file.getProjectRelativePath();
			Deque<IFolder> folders = new LinkedList<IFolder>();
			// Walks up from the file's parent, pushing each missing folder until an existing one
			// is found; i stops before segmentCount because removing every segment would leave the
			// project itself. For a/b/c.png with no a, the deque holds a then a/b, so outer
			// folders are created first.
			for (int i = 1; i < path.segmentCount(); i++) {
				IFolder folder = project.getFolder(path.removeLastSegments(i));
				if (folder.exists()) {
					break;
				}
				folders.push(folder);
			}

			for (IFolder f : folders) {
				try {
					f.create(true, true, null);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			// Encodes the image to PNG in memory before creating the file; a creation failure is
			// printed and shown to the user.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			loader.save(out, SWT.IMAGE_PNG);
			file.create(new ByteArrayInputStream(out.toByteArray()), false, null);
		} catch (CoreException e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "Save Image", e.getMessage());
		}
	}
}
