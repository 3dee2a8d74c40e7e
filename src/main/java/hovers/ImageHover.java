/*
 * Shows a picture preview when the mouse rests on a quoted PNG path in a Java editor. setEditor
 * records the edited workspace file, and getHoverInfo pulls the quoted string under the cursor
 * from the current line. The hover manager hands that string to an ImageControl made by
 * getHoverControlCreator. The control resolves the path inside the file's project, loads and shows
 * the image, and sizes itself to it.
 */
package hovers;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.ui.text.java.hover.IJavaEditorTextHover;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

@SuppressWarnings("restriction")
public class ImageHover implements IJavaEditorTextHover, ITextHoverExtension, ITextHoverExtension2 {

  /**
   * Set by setEditor; a null value turns the hover off, and each new ImageControl takes its
   * project and folder from it.
   */
  private IFile m_file;

  @Override
  public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
    if (m_file == null) {
      return null;
    }
    IDocument doc = textViewer.getDocument();
    try {
      int lineNumber = doc.getLineOfOffset(hoverRegion.getOffset());
      IRegion lineInfo = doc.getLineInformation(lineNumber);
      String line = doc.get(lineInfo.getOffset(), lineInfo.getLength());
      int offset = hoverRegion.getOffset() - lineInfo.getOffset();
      // find the quotes enclosing the hovered position
      int start = offset;
      int end = offset;
      // A quote at column 0 is never accepted as the opening quote, because the scan stops at
      // start 0 and the check below then rejects it.
      while (start > 0 && line.charAt(start) != '"') {
        start--;
      }
      while (end < line.length() && line.charAt(end) != '"') {
        end++;
      }
      // Example: in x("img/a.png"); a hover at column 6 gives start 2 and end 12, so path is
      // img/a.png. Resting on a quote leaves start equal to end, so nothing is shown.
      if (start > 0 && start < end && end < line.length()) {
        String path = line.substring(start + 1, end);
        // matches tests the whole string, so the path must end in png.
        if (path.matches(".*png")) {
          return path;
        }
      }
    } catch (BadLocationException e) {
    }
    return null;
  }

  @Override
  public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
    return null;
  }

  @Override
  public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
    // The returned path string is what the hover manager passes to ImageControl.setInformation.
    return getHoverInfo(textViewer, hoverRegion);
  }

  @Override
  public void setEditor(IEditorPart editor) {
    // Only workspace files are supported; for any other input, such as a class file, m_file stays
    // null and no hover is shown.
    m_file = editor.getEditorInput() instanceof IFileEditorInput input ? input.getFile() : null;
  }

  @Override
  public IInformationControlCreator getHoverControlCreator() {
    return new IInformationControlCreator() {
      @Override
      public IInformationControl createInformationControl(Shell parent) {
        return new ImageControl(m_file, parent);
      }
    };
  }

  class ImageControl extends AbstractInformationControl {

    private final IProject m_project;
    private final IPath m_parentPath;
    private Image m_image;
    private Label m_label;

    public ImageControl(IFile file, Shell parentShell) {
      // The false argument makes the control not resizable; create() runs createContent, so
      // m_label exists before any setInformation call.
      super(parentShell, false);
      setSizeConstraints(2000, 2000);
      create();
      m_project = file.getProject();
      m_parentPath = file.getProjectRelativePath().removeLastSegments(1);
    }

    @Override
    public void dispose() {
      // The control owns the loaded image and frees it with itself.
      if (m_image != null) {
        m_image.dispose();
      }
      super.dispose();
    }

    @Override
    public boolean hasContents() {
      return true;
    }

    @Override
    public void setInformation(String information) {
      if (m_image != null) {
        // The label lets go of the old image before it is disposed, so it never holds a freed
        // image.
        m_label.setImage(null);
        m_image.dispose();
      }
      m_image = null;
      // try the path relative to the project first, then relative to the file's folder
      IPath p = new Path(information);
      if (!m_project.exists(p)) {
        p = m_parentPath.append(information);
      }
      if (m_project.exists(p)) {
        try {
          IFile file = m_project.getFile(p);
          URL url = file.getLocationURI().toURL();
          ImageDescriptor imgDesc = ImageDescriptor.createFromURL(url);
          m_image = imgDesc.createImage(false);
        } catch (MalformedURLException e) {
        }
      }
      // On success the text is cleared so only the image shows.
      String text = m_image == null ? String.format(" Image '%s' is not found! ", information) : "";
      m_label.setText(text);
      m_label.setImage(m_image);
    }

    @Override
    protected void createContent(Composite parent) {
      m_label = new Label(parent, SWT.HORIZONTAL);
      m_label.setBackground(parent.getBackground());
    }

    @Override
    public Point computeSizeHint() {
      if (m_image == null) {
        // Without an image the shell is sized to fit the not-found message.
        return getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
      }

      Rectangle bounds = m_image.getBounds();
      return new Point(bounds.width, bounds.height);
    }

    @Override
    public Point computeSizeConstraints(int widthInChars, int heightInChars) {
      // The character counts are ignored; the 2000 by 2000 limit set in the constructor always
      // applies.
      return getSizeConstraints();
    }
  }
}
