/**
 * Holds no code. The build generates a test fragment whose imports are computed from the test
 * classes; a package it contains is not imported. Without this file it would import the split
 * package org.eclipse.ui from org.eclipse.ui.workbench alone, and the plug-in would no longer see
 * the part that org.eclipse.ui.ide provides (IFileEditorInput).
 */
package org.eclipse.ui;
