package hal8999.core.io.chips;

import hal8999.core.Registry;

/**
 * An 8255 in mode 0. Output ports call the owner's onPort methods; input ports read its
 * inputPort methods. Port C is split in halves, each an input or an output.
 */
public final class Ppi {
	private final Registry owner;
	private int latchA, latchB, latchC;
	private boolean inputA = true, inputB = true;
	/** The bits of port C set as inputs. */
	private int inMask = 0xff;

	public Ppi(Registry owner, Object unused) {
		this.owner = owner;
	}

	/** All ports become inputs with clear latches; the owner is not told. */
	public void reset() {
		latchA = latchB = latchC = 0;
		inputA = inputB = true;
		inMask = 0xff;
	}

	public void writeControl(int value) {
		if ((value & 0x80) != 0) {
			inputA = (value & 0x10) != 0;
			inputB = (value & 0x02) != 0;
			inMask = ((value & 0x08) != 0 ? 0xf0 : 0) | ((value & 0x01) != 0 ? 0x0f : 0);
			latchA = latchB = latchC = 0;
			owner.onModeSet();
			return;
		}
		int bit = 1 << (value >> 1 & 7);
		latchC = (value & 1) != 0 ? latchC | bit : latchC & ~bit;
		owner.onPortC(latchC, inMask);
	}

	public void writePortA(int value) {
		latchA = value;
		if (!inputA) {
			owner.onPortA(value);
		}
	}

	public void writePortB(int value) {
		latchB = value;
		if (!inputB) {
			owner.onPortB(value);
		}
	}

	public void writePortC(int value) {
		latchC = value;
		owner.onPortC(value, inMask);
	}

	public int readPortA() {
		return inputA ? owner.inputPortA() : latchA;
	}

	public int readPortB() {
		return inputB ? owner.inputPortB() : latchB;
	}

	public int readPortC() {
		return (latchC & ~inMask | owner.inputPortC() & inMask) & 0xff;
	}
}
