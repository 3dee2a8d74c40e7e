/*
 * Checks the image hover that JDT's combined BestMatchHover finds over a Java editor, in a project
 * "hover" holding two PNGs of distinct sizes and a source file whose string literals name them.
 * hoverAt asks for the hover region and information at an offset inside a literal. showHover then
 * builds the chosen hover's information control on the editor shell and feeds it the literal, and
 * label() reads the result back. The cases cover lookup from the project root, fallback to the
 * Java file's folder, the message for a missing image, offsets outside a .png literal, and an
 * editor on a file outside the workspace.
 */
package hovers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.internal.ui.text.java.hover.BestMatchHover;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testing.UiDriver;

/**
 * The image hover as the Java editor's default (combined) hover finds it through plugin.xml.
 */
@SuppressWarnings("restriction")
public class ImageHoverTest {

  /**
   * icons/logo.png exists under the project root, side.png only beside B.java in src/a, gone.png
   * nowhere, and notes.txt is no PNG.
   */
  private static final String SOURCE = "class B {\n  String[] s = { \"icons/logo.png\", \"side.png\", \"gone.png\", \"notes.txt\" };\n}\n";

  private IProject m_project;
  private IWorkbenchPage m_page;
  private IEditorPart m_editor;
  private BestMatchHover m_hover;

  @BeforeEach
  public void openJavaFile() throws CoreException {
    m_project = ResourcesPlugin.getWorkspace().getRoot().getProject("hover");
    m_project.create(null);
    m_project.open(null);
    m_project.getFolder("icons").create(true, true, null);
    m_project.getFolder("src").create(true, true, null);
    m_project.getFolder("src/a").create(true, true, null);
    // The sizes 3 by 2 and 5 by 4 differ, so the size hint tells which file was loaded.
    createPng(m_project.getFile("icons/logo.png"), 3, 2);
    createPng(m_project.getFile("src/a/side.png"), 5, 4);
    IFile java = m_project.getFile("src/a/B.java");
    java.create(new ByteArrayInputStream(SOURCE.getBytes()), true, null);
    m_page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    m_editor = IDE.openEditor(m_page, java, JavaUI.ID_CU_EDITOR);
    // BestMatchHover is internal to JDT, hence the restriction warning being suppressed.
    m_hover = new BestMatchHover(m_editor);
  }

  @AfterEach
  public void closeAndDelete() throws CoreException {
    // Closes without asking to save.
    m_page.closeAllEditors(false);
    m_project.delete(true, null);
  }

  @Test
  public void showsImageRelativeToProject() {
    // Offset 5 falls on the slash inside the literal; the hover information is the literal's text.
    assertEquals("icons/logo.png", hoverAt("icons/logo.png", 5));
    IInformationControl control = showHover("icons/logo.png");
    // The size hint is the image's own size, 3 by 2.
    assertEquals(new Point(3, 2), control.computeSizeHint());
    assertEquals(new Rectangle(0, 0, 3, 2), label().getImage().getBounds());
    control.dispose();
  }

  @Test
  public void fallsBackToFileFolderThenReportsMissingImage() {
    // side.png is not under the project root; a 5 by 4 hint shows the file beside B.java was used.
    IInformationControl control = showHover("side.png");
    assertEquals(new Point(5, 4), control.computeSizeHint());
    control.dispose();

    control = showHover("gone.png");
    // The message must match exactly, spaces at both ends included.
    assertEquals(" Image 'gone.png' is not found! ", label().getText());
    control.dispose();
  }

  @Test
  public void answersOnlyInsideStringsEndingInPng() {
    // notes.txt gives nothing even inside its string; offset -1 from logo's first letter lands on
    // the opening quote and gives nothing either.
    assertNull(hoverAt("notes.txt", 2));
    assertNull(hoverAt("icons/logo.png", -1));
  }

  @Test
  public void answersNothingForFileOutsideWorkspace() throws Exception {
    // A Java file opened by URI has no workspace project, so even the existing logo.png is not
    // found.
    Path file = Files.createTempFile("Outside", ".java");
    Files.writeString(file, SOURCE);
    m_editor = IDE.openEditor(m_page, file.toUri(), JavaUI.ID_CU_EDITOR, true);
    m_hover = new BestMatchHover(m_editor);
    assertNull(hoverAt("icons/logo.png", 5));
  }

  private Object hoverAt(String literal, int delta) {
    ITextViewer viewer = (ITextViewer) m_editor.getAdapter(ITextOperationTarget.class);
    // indexOf finds the literal's first character after the quote; delta moves from there.
    int offset = SOURCE.indexOf(literal) + delta;
    return m_hover.getHoverInfo2(viewer, m_hover.getHoverRegion(viewer, offset));
  }

  private IInformationControl showHover(String literal) {
    // Asking first makes the best-match hover pick the image hover, whose control creator is then
    // used.
    hoverAt(literal, 1);
    IInformationControl control = m_hover.getHoverControlCreator().createInformationControl(m_editor.getSite().getShell());
    control.setInformation(literal);
    return control;
  }

  private Label label() {
    // The last child shell of the editor's shell is taken to be the control just created; its
    // first label holds the image or the message.
    Shell[] shells = m_editor.getSite().getShell().getShells();
    return UiDriver.find(shells[shells.length - 1], Label.class).get(0);
  }

  private static void createPng(IFile file, int width, int height) throws CoreException {
    ImageLoader loader = new ImageLoader();
    // A 24-bit direct palette with red, green and blue masks; the pixels stay zero, only the size
    // matters.
    loader.data = new ImageData[] { new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    loader.save(out, SWT.IMAGE_PNG);
    file.create(new ByteArrayInputStream(out.toByteArray()), true, null);
  }
}
