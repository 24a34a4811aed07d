package app.gui;

import hal8999.i8080.disasm.ControlPort;
import hal8999.util.Debug;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The registers of the CPU the Tracer GUI shows, and a button that lets a machine stopped at a
 * break continue.
 */
final class TraceControlPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final String[] NAMES = { "PC", "SP", "PSW", "BC", "DE", "HL" };
	private static final int[] REGISTERS = { 0, 1, 10, 11, 12, 13 };
	private final ControlPort[] cpus;
	private final JLabel registers = new JLabel();
	private int shown;

	TraceControlPanel(final MainFrame owner, ControlPort cpu0, ControlPort cpu1) {
		super(new BorderLayout());
		cpus = new ControlPort[] { cpu0, cpu1 };
		JButton go = new JButton("Continue");
		go.addActionListener(e -> owner.actionPerformed(new ActionEvent(this, 0, "Continue")));
		add(registers, BorderLayout.CENTER);
		add(go, BorderLayout.EAST);
		refresh();
	}

	void refresh() {
		ControlPort cpu = cpus[shown];
		StringBuilder sb = new StringBuilder("CPU #" + (shown + 1));
		for (int i = 0; cpu != null && i < NAMES.length; i++) {
			sb.append(' ').append(NAMES[i]).append(':').append(Debug.toHex(cpu.getRegister(REGISTERS[i]), 2));
		}
		registers.setText(sb.toString());
	}

	/** Shows the first CPU, or the second when there is one. */
	void showCpu(boolean first) {
		shown = first || cpus[1] == null ? 0 : 1;
		refresh();
	}
}
