package hal8999.util.swing;

import hal8999.core.Registry;

import javax.swing.SwingUtilities;

/**
 * Carries a state over to the GUI thread.
 */
public final class StateNotifier {
	private StateNotifier() {
	}

	/** target.applyState(state) runs on the GUI thread. */
	public static void post(final Registry target, final int state) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				target.applyState(state);
			}
		});
	}
}
