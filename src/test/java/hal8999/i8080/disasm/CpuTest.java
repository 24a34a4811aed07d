/*
 * Runs small programs on the 8080 and 8085 cores against a flat 64 KB Ram and a Ports bus that
 * reads 0xff and records the last byte written to each port. core copies the code to address 0,
 * picks Ucom85Cpu or Ucom80Cpu, attaches a CpuFileLoader and resets; run then steps until halt.
 * Each test gets a fresh instance, so memory and ports start at zero. The tests read register 0 as
 * the program counter, 2 as the accumulator and 3 as the flags.
 */
package hal8999.i8080.disasm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CpuTest {
	static final class Ram extends Memory {
		final int[] m = new int[65536];
		/**
		 * Counts acknowledgeCycle calls; the interrupt test expects exactly one for one serviced
		 * request.
		 */
		int acks;
		protected int fetchOpcode(int a) { return m[a]; }
		protected int read(int a) { return m[a]; }
		protected void write(int a, int v) { m[a] = v; }
		protected int peek(int a) { return m[a]; }
		protected void acknowledgeCycle() { acks++; }
	}

	static final class Ports extends IoBus {
		final int[] out = new int[256];
		/**
		 * Every input read returns 0xff.
		 */
		protected int read(int p) { return 0xff; }
		protected void write(int p, int v) { out[p] = v; }
	}

	final Ram ram = new Ram();
	final Ports ports = new Ports();
	final InterruptController ints = new InterruptController() { };

	ControlPort core(boolean i8085, int... code) {
		// Only the code bytes are written; the rest of memory stays zero.
		for (int i = 0; i < code.length; i++) ram.m[i] = code[i];
		ControlPort cpu = i8085 ? new Ucom85Cpu(ints, ram, ports) : new Ucom80Cpu(ints, ram, ports);
		new CpuFileLoader(cpu, ram, "test", "cpu");
		cpu.reset();
		return cpu;
	}

	int run(ControlPort cpu) {
		int states = 0;
		// At most 100 instructions run, so a program that never halts still ends; the summed
		// runInstruction values are divided by 64 before the caller compares them.
		for (int i = 0; i < 100 && !cpu.isHalted(); i++) states += cpu.runInstruction();
		return states / 64;
	}

	void program(boolean i8085, int states) {
		ControlPort cpu = core(i8085, 0x31, 0x00, 0x01, 0x3E, 0x05, 0x06, 0x03, 0x80, 0x27,
				0x32, 0x00, 0x02, 0xCD, 0x20, 0x00, 0xD3, 0x10, 0x76);
		ram.m[0x20] = 0x3C;
		ram.m[0x21] = 0xC9;
		assertEquals(states, run(cpu));
		assertEquals(0x08, ram.m[0x200]);
		assertEquals(0x09, ports.out[0x10]);
		// 0x12 is the length of the 18-byte program, so the run must end with register 0 just past
		// its last byte.
		assertEquals(0x12, cpu.getRegister(0));
		assertEquals(0x100, cpu.getRegister(1));
	}

	/**
	 * The same program must end in the same state on both cores; only the expected run value
	 * differs, 94 on the 8080 and 92 on the 8085.
	 */
	@Test public void program8080() { program(false, 94); }

	@Test public void program8085() { program(true, 92); }

	void interruptAfterHalt(boolean i8085) {
		ControlPort cpu = core(i8085, 0xFB, 0x76);
		run(cpu);
		// The request is made after the core has halted; the next two steps must take it and reach
		// 0x38.
		ints.requestInterrupt(1);
		cpu.runInstruction();
		cpu.runInstruction();
		assertEquals(0x38, cpu.getRegister(0));
		assertEquals(1, ram.acks);
		// The byte at the address in register 1 must be 2, the address just past the two-byte
		// program.
		assertEquals(2, ram.m[cpu.getRegister(1)]);
	}

	@Test public void interrupt8080() { interruptAfterHalt(false); }

	@Test public void interrupt8085() { interruptAfterHalt(true); }

	// A: the accumulator after ADI b; DAA; F & mask must equal flags
	void daa(boolean i8085, int a, int b, int result, int mask, int flags) {
		// Clearing A first gives every case the same starting flags before the add.
		ControlPort cpu = core(i8085, 0xAF, 0x3E, a, 0xC6, b, 0x27, 0x76);
		run(cpu);
		assertEquals(result, cpu.getRegister(2));
		assertEquals(flags, cpu.getRegister(3) & mask);
	}

	@Test public void daaUsesNibbleCarryAndSetsParity() {
		for (boolean i8085 : new boolean[] { false, true }) {
			// 0x09 + 0x09 = 0x12 with a carry out of bit 3, so DAA adds 6 to give 0x18; two set
			// bits mean even parity, so under mask 0x05 only 0x04 remains.
			daa(i8085, 0x09, 0x09, 0x18, 0x05, 0x04);
			// 0x99 + 0x01 = 0x9A, which DAA adjusts to 0x00 with a carry; zero, parity and carry
			// are all set, giving 0x45.
			daa(i8085, 0x99, 0x01, 0x00, 0x45, 0x45);
			// 0x01 needs no adjustment and has odd parity, so the parity bit reads 0.
			daa(i8085, 0x00, 0x01, 0x01, 0x04, 0x00);
		}
	}

	@Test public void logicAndIncrementFlags8085() {
		ControlPort cpu = core(true, 0xAF, 0x76);
		run(cpu);
		// Bit 0x10 is the auxiliary carry: it must be clear after the first program and set once
		// 0x0F is incremented and the low nibble carries.
		assertEquals(0, cpu.getRegister(3) & 0x10);
		cpu = core(true, 0x3E, 0x0F, 0x3C, 0x76);
		run(cpu);
		assertEquals(0x10, cpu.getRegister(3) & 0x10);
	}

	@Test public void shlxWraps8085() {
		ControlPort cpu = core(true, 0x11, 0xFF, 0xFF, 0x21, 0x34, 0x12, 0xD9, 0x76);
		run(cpu);
		// The 16-bit store at 0xFFFF wraps, putting the low byte 0x34 at 0xFFFF and the high byte
		// 0x12 at 0x0000.
		assertEquals(0x34, ram.m[0xFFFF]);
		assertEquals(0x12, ram.m[0]);
	}

	@Test public void traceLineShowsBytesAndMnemonic() {
		ControlPort cpu = core(false, 0x3E, 0x05, 0x76);
		CpuFileLoader loader = new CpuFileLoader(cpu, ram, "test", "cpu");
		// A second loader on the same core has tracing on; one step must print the instruction's
		// bytes and mnemonic to System.out, which is captured here and restored in finally.
		loader.setTracing(true);
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			loader.step();
		} finally {
			System.setOut(saved);
		}
		String text = buf.toString();
		assertTrue(text, text.contains("3E 05"));
		assertTrue(text, text.contains("MVI  A,05H"));
	}
}
