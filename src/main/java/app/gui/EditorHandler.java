package app.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Tells the Tracer GUI about edits to whatever document the editor holds, and saves on Ctrl+S.
 */
final class EditorHandler implements DocumentListener {
	private final TraceEditor editor;

	EditorHandler(final TraceEditor editor) {
		this.editor = editor;
		editor.getDocument().addDocumentListener(this);
		// Reading a file puts a new document in the editor.
		editor.addPropertyChangeListener("document",
				e -> ((javax.swing.text.Document) e.getNewValue()).addDocumentListener(this));
		editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_S, java.awt.Event.CTRL_MASK), "save");
		editor.getActionMap().put("save", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				editor.owner.save();
			}
		});
	}

	public void insertUpdate(DocumentEvent e) {
		changed();
	}

	public void removeUpdate(DocumentEvent e) {
		changed();
	}

	public void changedUpdate(DocumentEvent e) {
	}

	private void changed() {
		if (editor.isEnabled()) {
			editor.owner.markModified();
		}
	}
}
