/*
 * Shows one bank of the machine's memory, chosen through the combo box, either as a listing from
 * the memory's formatter or as a hex dump with sixteen values per line. The bank table row at the
 * combo's index gives the bank number and length, and both display and file transfer use it. After
 * Load or Save, the machine is resumed and the bank redrawn. Transfers that bypass the machine's
 * own file handling halt it first.
 */
package hal8999.emu.gui;

import hal8999.core.EmulatedDevice;
import hal8999.i8080.disasm.Memory;
import hal8999.util.Debug;
import hal8999.util.gui.MenuUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The Monitor GUI: a bank of the machine's memory as a dump or a disassembly, and Load/Save of
 * memory files. Files ending in ".hex" are code (Intel HEX), others raw data; bank 0, the current
 * map, loads and saves its code through the machine.
 */
final class MemoryDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private final EmulatedDevice machine;
	private final Memory memory;
	private final JComboBox<String> banks;
	private final JCheckBox code = new JCheckBox("Disassemble");
	private final JTextArea text = new JTextArea(24, 72);
	private int[][] table;

	MemoryDialog(final EmulatorFrame owner, EmulatedDevice machine) {
		super(owner, "Monitor GUI");
		this.machine = machine;
		this.memory = machine.getMonitor().memory();
		// Read once; bank() indexes it by the combo's selection, so its rows must follow the order
		// of getBankNames.
		table = memory.getBankTable();
		banks = new JComboBox<String>(memory.getBankNames());
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		text.setEditable(false);
		JButton refresh = new JButton("Refresh"), load = new JButton("Load..."), save = new JButton("Save...");
		JPanel top = new JPanel();
		top.add(banks);
		top.add(code);
		top.add(refresh);
		top.add(load);
		top.add(save);
		banks.addActionListener(e -> show(bank()));
		code.addActionListener(e -> show(bank()));
		refresh.addActionListener(e -> show(bank()));
		load.addActionListener(e -> transfer(MenuUtil.chooseFile(owner, "Load", null, null), true));
		save.addActionListener(e -> transfer(MenuUtil.chooseFile(owner, "Save", null, null), false));
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		pack();
		owner.placeDialog(this, 4);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				owner.monitorGuiItem.setSelected(false);
			}
		});
		show(bank());
	}

	private int[] bank() {
		return table[banks.getSelectedIndex()];
	}

	/** Shows a bank: {bank, length, enabled}. */
	private void show(int[] row) {
		int[] data = new int[row[1]];
		// The returned base is the bank's first address, used as the origin for both views.
		int base = memory.dumpBank(data, row[0]);
		if (code.isSelected()) {
			text.setText(memory.formatDump(data, 0, data.length, base, 7));
		} else {
			StringBuilder sb = new StringBuilder();
			// With 40 values, lines start at base, base+16 and base+32; the last line holds 8
			// values because j stops at data.length.
			for (int i = 0; i < data.length; i += 16) {
				sb.append(Debug.toHex(base + i, 2)).append(" :");
				for (int j = i; j < i + 16 && j < data.length; j++) {
					sb.append(' ').append(Debug.toHex(data[j], 1));
				}
				sb.append('\n');
			}
			text.setText(sb.toString());
		}
		// Moves the caret to 0 so the view scrolls back to the first line.
		text.setCaretPosition(0);
	}

	private void transfer(File file, boolean load) {
		if (file == null) {
			return;
		}
		int[] row = bank();
		// For example, "ROM.HEX" lowercases to a ".hex" match and is treated as code, type 7.
		int type = file.getName().toLowerCase().endsWith(".hex") ? 7 : 8;
		if (row[0] == 0 && type == 7) {
			if (load) {
				machine.loadFile(file);
			} else {
				machine.saveFile(file);
			}
		} else {
			machine.halt();
			int[] data = new int[row[1]];
			int base = memory.dumpBank(data, row[0]);
			if (load) {
				// Mirror entries marked -1 are skipped when the buffer is written back.
				memory.maskRegion(data, row[0]);
				int span = memory.transferFile("load", data, base, file, type);
				if (span != 0) {
					// span packs length << 16 | start address; span 0x01008100 with base 0x8000
					// loads 0x100 values at offset 0x100.
					memory.loadBank(row[0], data, (span & 0xffff) - base, span >>> 16);
				}
			} else {
				memory.transferFile("save", data, base, file, type);
			}
		}
		machine.resume();
		show(row);
	}
}
