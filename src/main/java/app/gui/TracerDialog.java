/*
 * Lets the user edit a debugger (.dbg) trace file and tells MainFrame which file is active through
 * setTraceFile, with null when tracing is off. A file comes from the constructor, loadFile or a
 * drag and drop; loads and CPU switches are posted as codes 0 to 4 through StateNotifier, and
 * applyState has a case for each: 0 to 2 load or disable the file, 3 and 4 pick the CPU the
 * control panel shows. markModified, update and the load path keep modified, the Update button and
 * the check box in step, and the encoding and header found on load are reused when writing.
 */
package app.gui;

import hal8999.core.Registry;
import hal8999.i8080.disasm.CpuFileLoader;
import hal8999.util.Debug;
import hal8999.util.swing.FileFilters;
import hal8999.util.swing.StateNotifier;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

public final
class TracerDialog extends JDialog
	implements Registry, DropTargetListener, ActionListener {

//------------------------------------------------------------------------------

private static final FileFilter debugFileFilter =
	FileFilters.byExtension("dbg - Debugger Configuration File",
		".dbg");

//------------------------------------------------------------------------------

private File		traceFile;
private TraceEditor	editor;

private JCheckBox	enabledCheckBox;
private JButton		updateButton;
/**
 * Set by markModified and cleared after a load or a successful write; decides whether enabling
 * writes the file first.
 */
private boolean		modified;

private String		traceEncoding;
/**
 * Both are set when a file is loaded and passed to the writer in update.
 */
private String		traceHeader;

private MainFrame	owner;
private TraceControlPanel	controlPanel;

//------------------------------------------------------------------------------

public TracerDialog(
	final MainFrame owner,
	final CpuFileLoader f,
	final File traceFile,
	final boolean traceEnabled
	) {
	super(owner, "Tracer");
	this.owner = owner;
	f.addTracer(this);
	enabledCheckBox = new JCheckBox();
	enabledCheckBox.setActionCommand("enabled");
	// The check box stays disabled until a file has been loaded; traceEnabled only sets its
	// initial tick.
	enabledCheckBox.setEnabled(false);
	enabledCheckBox.setSelected(traceEnabled);
	enabledCheckBox.addActionListener(this);
	updateButton = new JButton("Update");
	updateButton.setEnabled(false);
	updateButton.setActionCommand("update");
	updateButton.addActionListener(this);
	final JPanel bp = new JPanel(new BorderLayout());
	bp.add(enabledCheckBox, BorderLayout.CENTER);
	bp.add(updateButton, BorderLayout.EAST);
	final JScrollPane sp = TraceEditor.wrapInScrollPane(this);
	editor = (TraceEditor)sp.getViewport().getView();
	// An existing file is loaded with code 0, which does not hand it to the owner; otherwise the
	// editor is locked and traceFile stays null.
	if (traceFile.isFile()) {
		this.traceFile = traceFile;
		StateNotifier.post(this, 0);
	} else {
		editor.setEnabled(false);
	}
	controlPanel = new TraceControlPanel(owner,
		f.cpu(0),
		f.cpu(1));
	final Container t = getContentPane();
	t.add(bp, BorderLayout.NORTH);
	t.add(sp, BorderLayout.CENTER);
	t.add(controlPanel, BorderLayout.SOUTH);
	new EditorHandler(editor);
	// The editor accepts dropped files through drop below.
	new DropTarget(editor, this);
	pack();
	owner.placeDialog(this, 4);
	setVisible(true);
	editor.requestFocus();
}

//------------------------------------------------------------------------------

public final void loadFile(final File f) {
	// null disables tracing (code 2); a file is loaded and enabled (code 1).
	if (f == null) {
		StateNotifier.post(this, 2);
	} else {
		traceFile = f;
		StateNotifier.post(this, 1);
	}
}

//------------------------------------------------------------------------------

public final void refreshControls() {
	controlPanel.refresh();
}

//------------------------------------------------------------------------------

protected final void processWindowEvent(final WindowEvent e) {
	switch (e.getID()) {
		case WindowEvent.WINDOW_CLOSING:
			setVisible(false);
			// Closing hides the dialog and tells the owner; activation asks the owner to refresh
			// its state.
			owner.tracerClosed();
			break;

		case WindowEvent.WINDOW_ACTIVATED:
			owner.updateState(false);
			break;
	}
}

//------------------------------------------------------------------------------
/*------------------------------------------------------------------------------
| Handling file dnd								|
------------------------------------------------------------------------------*/

public final void dragEnter(final DropTargetDragEvent dtde) {}
public final void dragExit(final DropTargetEvent dte) {}
public final void dropActionChanged(final DropTargetDragEvent dtde) {}

//------------------------------------------------------------------------------

public final void dragOver(final DropTargetDragEvent e) {
	// Only file lists are accepted, as a copy.
	if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		e.acceptDrag(DnDConstants.ACTION_COPY);
	} else {
		e.rejectDrag();
	}
}

//------------------------------------------------------------------------------

public final void drop(final DropTargetDropEvent e) {
	try {
		if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.acceptDrop(DnDConstants.ACTION_COPY);
			final java.util.List<File> fl = (java.util.List<File>)e.getTransferable()
				.getTransferData(DataFlavor.javaFileListFlavor);
			// Only the first regular file passing the .dbg filter is loaded; the rest are ignored,
			// and the drop still completes if none matched.
			for (final File f: fl) {
				if (f.isFile() && debugFileFilter.accept(f)) {
					loadFile(f);
					break;
				}
			}
			e.dropComplete(true);
			toFront();
			return;
		}
	} catch (final UnsupportedFlavorException ex) {
		Debug.error("Tracer", ex);
	} catch (final IOException ex2) {
		Debug.error("Tracer", ex2);
	}
	// Reached for any other flavour or when the transfer data cannot be read.
	e.rejectDrop();
}

//------------------------------------------------------------------------------
/*------------------------------------------------------------------------------
| Handling actions								|
------------------------------------------------------------------------------*/

public final void actionPerformed(final ActionEvent ev) {
	final String action;
	if ((action = ev.getActionCommand()).equals("update")) {
		update();
	} else if (action.equals("enabled")) {
		// Ticking with unsaved edits writes first, and update then hands over the file; otherwise
		// the file on disk is handed over. Unticking passes null.
		if (enabledCheckBox.isSelected()) {
			if (modified) {
				update();
			} else {
				owner.setTraceFile(traceFile);
			}
		} else {
			owner.setTraceFile(null);
		}
	}
	// Runs after every action, including unknown commands.
	owner.updateState(false);
}

//------------------------------------------------------------------------------

private void update() {
	BufferedWriter bw = null;
	try {
		// Written with the encoding and header found when the file was loaded.
		bw = Debug.openTextWriter(traceFile, traceEncoding, traceHeader);
		editor.write(bw);

	} catch (final IOException ex) {
		Debug.error("Tracer", ex);
		// Not written: the edit stays unsaved and the file is not handed over.
		return;
	} finally {
		if (bw != null) {
			try {
				// Flushed before closing; a failure here is only logged and does not stop the
				// hand-over below.
				bw.flush();
				bw.close();
			} catch (final IOException ex) {
				Debug.error("Tracer", ex);
			}
		}
	}
	// Only reached after a successful write: the owner gets the file, edits count as saved and the
	// check box can be used.
	owner.setTraceFile(traceFile);
	modified = false;
	updateButton.setEnabled(false);
	enabledCheckBox.setEnabled(true);
}

//------------------------------------------------------------------------------

public final void showFirstCpu() {
	StateNotifier.post(this, 3);
}

//------------------------------------------------------------------------------

public final void showSecondCpu(final int state) {
	// The state argument is not used; it posts the same code as showOtherCpu.
	StateNotifier.post(this, 4);
}

//------------------------------------------------------------------------------

public final void showOtherCpu() {
	StateNotifier.post(this, 4);
}

//------------------------------------------------------------------------------

public final void idle() {}

//------------------------------------------------------------------------------
// Trace file state
//------------------------------------------------------------------------------

public final void applyState(final int state) {
	switch (state) {
		case 0:
		case 1:
		case 2:
			// Code 2 unticks the box and turns tracing off in the owner, without touching the
			// editor text.
			if (state == 2) {
				enabledCheckBox.setSelected(false);
				owner.setTraceFile(null);
				owner.updateState(false);
			} else {
				enabledCheckBox.setText(traceFile.getName());
				enabledCheckBox.setEnabled(true);
				// Code 0 keeps the tick set in the constructor; code 1 ticks it.
				if (state != 0) {
					enabledCheckBox.setSelected(true);
				}
				updateButton.setEnabled(false);
				BufferedReader br = null;
				int fontSize = 0;
				boolean loaded = false;
				try {
					traceEncoding = Debug.encodingOf(traceFile);
					traceHeader = Debug.headerOf(traceFile);
					br = Debug.openTextReader(traceFile, traceEncoding, traceHeader);
					fontSize = Debug.readFontSize(br, traceHeader);
					if ((traceEncoding != null) || (traceHeader == "")) {
						traceHeader = null;
					}
					editor.read(br, editor.getDocument());
					loaded = true;
				} catch (final IOException ex) {
					Debug.error("Tracer", ex);
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (final IOException ex) {
							Debug.error("Tracer", ex);
						}
					}
				}
				// If reading failed, fontSize is still 0 here; the editor is then locked, so that no
				// save overwrites the file, and the file is not handed over.
				editor.setFontSize(fontSize);
				modified = false;
				updateButton.setEnabled(false);
				// The owner gets the file only for code 1 and only after a successful read.
				if (state != 0 && loaded) {
					owner.setTraceFile(traceFile);
				}
				owner.updateState(false);
				editor.setEnabled(loaded);
			}
			break;

		case 3:
		case 4:
			// Code 3 shows the first CPU and code 4 the other.
			controlPanel.showCpu(state == 3);
			break;
	}
}

//------------------------------------------------------------------------------

public final void markModified() {
	modified = true;
	// Any edit enables Update; the flag is cleared by a load or a successful write.
	updateButton.setEnabled(true);
}

//------------------------------------------------------------------------------

public final void save() {
	// Saving writes through update, so it also hands the file to the owner on success.
	update();
}

//------------------------------------------------------------------------------

} // end of TracerDialog
