package hal8999.i8080.disasm;

import hal8999.util.Debug;

/**
 * An 8080-style CPU core whose arithmetic and logic flags come from lookup tables built once in
 * the static block.
 */
public final class Ucom80Cpu extends ControlPort {
	// Flag lookup tables:
	private final static int[] orXorFlags = new int[256];
	private final static int[] andFlags = new int[256];
	/**
	 * Packed results indexed [carry in][operand][accumulator]. Bits 8 to 15 hold the 8-bit result
	 * and bits 0 to 7 the new flags, so callers split them with >>> 8 and & 255. Both inner
	 * indexes must be in 0..255.
	 */
	private final static int[][][] addFlags = new int[2][256][256];
	private final static int[][][] subFlags = new int[2][256][256];
	private final static int[][] addFlagsNoCarry = addFlags[0];
	private final static int[][] subFlagsNoCarry = subFlags[0];
	/**
	 * This is row 1 of the no-carry add plane, so incTable[r] is r + 1 with its flags. decTable
	 * likewise gives r - 1.
	 */
	private final static int[] incTable = addFlagsNoCarry[1];
	private final static int[] decTable = subFlagsNoCarry[1];

	private int PC, SP, A, F, B, C, D, E, H, L;
	private InterruptController interruptController;
	private boolean interruptPending;
	private Disassembler8080 debugger;
	private Memory memoryPort;
	private IoBus ioPort;

	static {
		// Logic operation flags:
		for (int i = 0; i < 256; i++) {
			// Sign comes from bit 7 of the value and bit 1 is always set. The parity value is
			// later read back with & 4.
			orXorFlags[i] = i & 0x80 | parityFlag(i) | 2;
			// AND results additionally set bit 4.
			andFlags[i] = orXorFlags[i] | 16;
		}
		// Only a zero result sets bit 6.
		orXorFlags[0] |= 64;
		andFlags[0] |= 64;

		int tmp;
		// Matrix:
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 256; j++) {
				// Add (no carry):
				tmp = j + i;
				// Because & binds tighter than |, only bit 2 of the logic-table entry is copied.
				// tmp is at most 510, so tmp >>> 8 is the carry, 0 or 1. For example, 0xFF + 0x01
				// gives result 0 with carry, zero and half carry set.
				addFlags[0x00][i][j] = (tmp & 255) << 8 | tmp >>> 8
						| (((tmp & 255) == 0) ? 64 : 0) | orXorFlags[tmp & 255]
						& 4 | tmp & 0x80 | (((tmp & 15) < (j & 15)) ? 16 : 0)
						| 2;
				// Add (with carry):
				tmp++;
				// With the carry in, tmp reaches 511, which is still a single carry bit. Half
				// carry is set when the result's low nibble is not above the accumulator's: 0x0F +
				// 0 + carry gives 0x10 with half carry.
				addFlags[0x01][i][j] = (tmp & 255) << 8 | tmp >>> 8
						| (((tmp & 255) == 0) ? 64 : 0) | orXorFlags[tmp & 255]
						& 4 | tmp & 0x80 | (((tmp & 15) - (j & 15) <= 0) ? 16
						: 0) | 2;
				// Sub (no carry):
				tmp = j - i;
				// tmp lies in -255..255 here and -256..254 below, so bit 8 is set exactly when the
				// difference is negative. For example, 0x00 - 0x01 = -1 sets the borrow and gives
				// the result 0xFF.
				subFlags[0x00][i][j] = (tmp & 255) << 8 | (tmp & 256) >>> 8
						| (((tmp & 255) == 0) ? 64 : 0) | orXorFlags[tmp & 255]
						& 4 | tmp & 0x80 | (((tmp & 15) > (j & 15)) ? 16 : 0)
						| 2;
				// Sub (with carry):
				tmp--;
				// The borrow in lowers tmp by one more, and bit 8 still marks a negative
				// difference: 0x00 - 0x00 - 1 gives 0xFF with borrow.
				subFlags[0x01][i][j] = (tmp & 255) << 8 | (tmp & 256) >>> 8
						| (((tmp & 255) == 0) ? 64 : 0) | orXorFlags[tmp & 255]
						& 4 | tmp & 0x80 | (((j & 15) - (tmp & 15) <= 0) ? 16
						: 0) | 2;
			}
		}
	}

	/**
	 * Disassembles a block of code into a listing.
	 */
	public static String disassemble(int[] code, int start, int pc,
			int limit) {
		int end = start + limit;
		StringBuffer buffer = new StringBuffer(
				"addr : +0 +1 +2 +3 : - - - - - - - - - -;");
		buffer.append("\n");

		// The loop stops once the returned address reaches start + limit. The last instruction may
		// begin before that bound and run past it.
		while (start < end) {
			start = Disassembler8080.disassembleOne(buffer, code, start, pc,
					true, 0);
			buffer.append("\n");
		}

		return buffer.toString();
	}

	public Ucom80Cpu(InterruptController controller, Memory mem, IoBus bus) {
		this(controller, mem, bus, (byte) 0);
	}

	private Ucom80Cpu(InterruptController controller, Memory mem, IoBus bus,
			byte unique) {
		super();

		Debug.log("CPU", "uCOM-80F");

		interruptController = controller;
		memory = mem;
		ioBus = bus;
		id = 0;

		debugger = new Disassembler8080(this, mem, bus);
	}

	public final void reset() {
		PC = 0;
		// Bits 3 and 5 are cleared and bit 1 forced on. The other flags and the
		// general registers keep their values.
		F = F & 0xd7 | 2;
		interruptEnable = 0;
		interruptPending = false;
		halted = false;
	}

	public final int executeInstruction() {
		int[] pc;
		int tmp, carry;
		//
		// Interruption:
		//
		if (interruptPending) {
			// An accepted interrupt ends a halt. The pushed PC already points past the HLT, so the
			// return resumes after it.
			halted = false;
			memoryPort.acknowledgeCycle();
			int vector = interruptController.acknowledge();
			interruptEnable = 0;
			interruptPending = false;
			// PUSH PC
			pushPc();
			// RST to the vector supplied by the interrupt controller
			PC = vector & 0x38;
			// Returned counts are machine states times 64 throughout: 256 is four states, 704
			// eleven, 1088 seventeen.
			return 704;
		} else if (interruptEnable == 8) {
			interruptPending = interruptController.isPending(false, PC);
		}
		//
		// Operation codes:
		//
		if (halted) {
			// HLT
			memoryPort.fetchOpcode(PC);
			// PC is not advanced, so a halted CPU keeps refetching the same address until an
			// interrupt clears halted.
			return 256;
		}
		int opcodeAddress = PC;
		// + binds tighter than &, so the increment wraps 0xFFFF to 0.
		PC = opcodeAddress + 1 & 0xffff;
		switch (memoryPort.fetchOpcode(opcodeAddress)) {
			case 0x00:
				// NOP
				return 256;
			case 0x01:
				// LXI B,D16
				C = fetchByte();
				B = fetchByte();
				return 640;
			case 0x02:
				// STAX B
				memoryPort.write(C | B << 8, A);
				return 448;
			case 0x03:
				// INX B
				tmp = C + 1;
				C = tmp & 255;
				// The carry out of C, 0 or 1, is added to B. For example, C = 0xFF gives tmp
				// 0x100, so C becomes 0 and B rises by one.
				B = B + (tmp >>> 8) & 255;
				return 320;
			case 0x04:
				// INR B
				B = inc8(B);
				return 320;
			case 0x05:
				// DCR B
				B = dec8(B);
				return 320;
			case 0x06:
				// MVI B,D8
				B = fetchByte();
				return 448;
			case 0x07:
				// RLC
				carry = A >>> 7;
				A = (A << 1 | carry) & 255;
				// The mask 214 clears carry and bits 3 and 5 and keeps the other flags. The
				// rotated-out bit becomes the new carry.
				F = F & 214 | carry;
				return 256;
			case 0x08:
				// Undocumented, no operation
				return 256;
			case 0x09:
				// DAD B
				tmp = C | B << 8;
				addHl(tmp);
				return 640;
			case 0x0a:
				// LDAX B
				A = memoryPort.read(C | B << 8);
				return 448;
			case 0x0b:
				// DCX B
				tmp = C - 1;
				C = tmp & 255;
				// When C was 0, tmp is -1 and tmp >>> 8 is 0xFFFFFF, so adding that and masking
				// with 255 subtracts one from B. Otherwise tmp >>> 8 is 0 and B is unchanged.
				B = B + (tmp >>> 8) & 255;
				return 320;
			case 0x0c:
				// INR C
				C = inc8(C);
				return 320;
			case 0x0d:
				// DCR C
				C = dec8(C);
				return 320;
			case 0x0e:
				// MVI C,D8
				C = fetchByte();
				return 448;
			case 0x0f:
				// RRC
				carry = A & 1;
				A = carry << 7 | A >>> 1;
				F = F & 214 | carry;
				return 256;
			case 0x10:
				// Undocumented, no operation
				return 256;
			case 0x11:
				// LXI D,D16
				E = fetchByte();
				D = fetchByte();
				return 640;
			case 0x12:
				// STAX D
				memoryPort.write(E | D << 8, A);
				return 448;
			case 0x13:
				// INX D
				tmp = E + 1;
				E = tmp & 255;
				D = D + (tmp >>> 8) & 255;
				return 320;
			case 0x14:
				// INR D
				D = inc8(D);
				return 320;
			case 0x15:
				// DCR D
				D = dec8(D);
				return 320;
			case 0x16:
				// MVI D,D8
				D = fetchByte();
				return 448;
			case 0x17:
				// RAL
				carry = A >>> 7;
				// The old carry enters bit 0, while bit 7 leaves into carry.
				A = (A << 1 | F & 1) & 255;
				F = F & 214 | carry;
				return 256;
			case 0x18:
				// Undocumented, no operation
				return 256;
			case 0x19:
				// DAD D
				tmp = E | D << 8;
				addHl(tmp);
				return 640;
			case 0x1a:
				// LDAX D
				A = memoryPort.read(E | D << 8);
				return 448;
			case 0x1b:
				// DCX D
				tmp = E - 1;
				E = tmp & 255;
				D = D + (tmp >>> 8) & 255;
				return 320;
			case 0x1c:
				// INR E
				E = inc8(E);
				return 320;
			case 0x1d:
				// DCR E
				E = dec8(E);
				return 320;
			case 0x1e:
				// MVI E,D8
				E = fetchByte();
				return 448;
			case 0x1f:
				// RAR
				carry = A & 1;
				A = (F & 1) << 7 | A >>> 1;
				F = F & 214 | carry;
				return 256;
			case 0x20:
				// Undocumented, no operation
				return 256;
			case 0x21:
				// LXI H,D16
				L = fetchByte();
				H = fetchByte();
				return 640;
			case 0x22:
				// SHLD A16
				tmp = fetchWord();
				memoryPort.write(tmp, L);
				memoryPort.write(tmp + 1 & 0xffff, H);
				return 1024;
			case 0x23:
				// INX H
				tmp = L + 1;
				L = tmp & 255;
				H = H + (tmp >>> 8) & 255;
				return 320;
			case 0x24:
				// INR H
				H = inc8(H);
				return 320;
			case 0x25:
				// DCR H
				H = dec8(H);
				return 320;
			case 0x26:
				// MVI H,D8
				H = fetchByte();
				return 448;
			case 0x27:
				// DAA
				tmp = F & 0x13;
				if ((A & 15) > 9 || (F & 16) != 0) {
					tmp |= 0x10;
					A = A + 6;
				}
				// The first step can push A as high as 0x105, but any value above 159 takes this
				// branch and is masked, so A ends in 0..255 before the table lookup. For example,
				// 0x9A becomes 0xA0, then 0x00 with carry and half carry.
				if (A > 159 || (F & 1) == 1) {
					tmp |= 1;
					A = A + 96 & 255;
				}
				F = tmp | orXorFlags[A];
				return 256;
			case 0x28:
				// Undocumented, no operation
				return 256;
			case 0x29:
				// DAD H
				tmp = L | H << 8;
				addHl(tmp);
				return 640;
			case 0x2a:
				// LHLD A16
				pc = new int[] { fetchWord() };
				L = memoryPort.read(pc[0]);
				H = memoryPort.read(pc[0] + 1 & 0xffff);
				return 1024;
			case 0x2b:
				// DCX H
				tmp = L - 1;
				L = tmp & 255;
				H = H + (tmp >>> 8) & 255;
				return 320;
			case 0x2c:
				// INR L
				L = inc8(L);
				return 320;
			case 0x2d:
				// DCR L
				L = dec8(L);
				return 320;
			case 0x2e:
				// MVI L,D8
				L = fetchByte();
				return 448;
			case 0x2f:
				// CMA
				A = A ^ 255;
				return 256;
			case 0x30:
				// Undocumented, no operation
				return 256;
			case 0x31:
				// LXI SP,D16
				SP = fetchWord();
				return 640;
			case 0x32:
				// STA A16
				memoryPort.write(fetchWord(), A);
				return 832;
			case 0x33:
				// INX SP
				SP = SP + 1 & 0xffff;
				return 320;
			case 0x34:
				// INR M
				memoryPort.write(L | H << 8, inc8(memoryPort.read(L | H << 8)));
				return 640;
			case 0x35:
				// DCR M
				memoryPort.write(L | H << 8, dec8(memoryPort.read(L | H << 8)));
				return 640;
			case 0x36:
				// MVI M,D8
				memoryPort.write(L | H << 8, fetchByte());
				return 640;
			case 0x37:
				// STC
				F |= 1;
				return 256;
			case 0x38:
				// Undocumented, no operation
				return 256;
			case 0x39:
				// DAD SP
				addHl(SP);
				return 640;
			case 0x3a:
				// LDA A16
				pc = new int[] { fetchWord() };
				A = memoryPort.read(pc[0]);
				return 832;
			case 0x3b:
				// DCX SP
				SP = SP - 1 & 0xffff;
				return 320;
			case 0x3c:
				// INR A
				A = inc8(A);
				return 320;
			case 0x3d:
				// DCR A
				A = dec8(A);
				return 320;
			case 0x3e:
				// MVI A,D8
				A = fetchByte();
				return 448;
			case 0x3f:
				// CMC
				F = F ^ 1;
				return 256;
			case 0x40:
				// MOV B,B
				return 320;
			case 0x41:
				// MOV B,C
				B = C;
				return 320;
			case 0x42:
				// MOV B,D
				B = D;
				return 320;
			case 0x43:
				// MOV B,E
				B = E;
				return 320;
			case 0x44:
				// MOV B,H
				B = H;
				return 320;
			case 0x45:
				// MOV B,L
				B = L;
				return 320;
			case 0x46:
				// MOV B,M
				B = memoryPort.read(L | H << 8);
				return 448;
			case 0x47:
				// MOV B,A
				B = A;
				return 320;
			case 0x48:
				// MOV C,B
				C = B;
				return 320;
			case 0x49:
				// MOV C,C
				return 320;
			case 0x4a:
				// MOV C,D
				C = D;
				return 320;
			case 0x4b:
				// MOV C,E
				C = E;
				return 320;
			case 0x4c:
				// MOV C,H
				C = H;
				return 320;
			case 0x4d:
				// MOV C,L
				C = L;
				return 320;
			case 0x4e:
				// MOV C,M
				C = memoryPort.read(L | H << 8);
				return 448;
			case 0x4f:
				// MOV C,A
				C = A;
				return 320;
			case 0x50:
				// MOV D,B
				D = B;
				return 320;
			case 0x51:
				// MOV D,C
				D = C;
				return 320;
			case 0x52:
				// MOV D,D
				return 320;
			case 0x53:
				// MOV D,E
				D = E;
				return 320;
			case 0x54:
				// MOV D,H
				D = H;
				return 320;
			case 0x55:
				// MOV D,L
				D = L;
				return 320;
			case 0x56:
				// MOV D,M
				D = memoryPort.read(L | H << 8);
				return 448;
			case 0x57:
				// MOV D,A
				D = A;
				return 320;
			case 0x58:
				// MOV E,B
				E = B;
				return 320;
			case 0x59:
				// MOV E,C
				E = C;
				return 320;
			case 0x5a:
				// MOV E,D
				E = D;
				return 320;
			case 0x5b:
				// MOV E,E
				return 320;
			case 0x5c:
				// MOV E,H
				E = H;
				return 320;
			case 0x5d:
				// MOV E,L
				E = L;
				return 320;
			case 0x5e:
				// MOV E,M
				E = memoryPort.read(L | H << 8);
				return 448;
			case 0x5f:
				// MOV E,A
				E = A;
				return 320;
			case 0x60:
				// MOV H,B
				H = B;
				return 320;
			case 0x61:
				// MOV H,C
				H = C;
				return 320;
			case 0x62:
				// MOV H,D
				H = D;
				return 320;
			case 0x63:
				// MOV H,E
				H = E;
				return 320;
			case 0x64:
				// MOV H,H
				return 320;
			case 0x65:
				// MOV H,L
				H = L;
				return 320;
			case 0x66:
				// MOV H,M
				H = memoryPort.read(L | H << 8);
				return 448;
			case 0x67:
				// MOV H,A
				H = A;
				return 320;
			case 0x68:
				// MOV L,B
				L = B;
				return 320;
			case 0x69:
				// MOV L,C
				L = C;
				return 320;
			case 0x6a:
				// MOV L,D
				L = D;
				return 320;
			case 0x6b:
				// MOV L,E
				L = E;
				return 320;
			case 0x6c:
				// MOV L,H
				L = H;
				return 320;
			case 0x6d:
				// MOV L,L
				return 320;
			case 0x6e:
				// MOV L,M
				L = memoryPort.read(L | H << 8);
				return 448;
			case 0x6f:
				// MOV L,A
				L = A;
				return 320;
			case 0x70:
				// MOV M,B
				memoryPort.write(L | H << 8, B);
				return 448;
			case 0x71:
				// MOV M,C
				memoryPort.write(L | H << 8, C);
				return 448;
			case 0x72:
				// MOV M,D
				memoryPort.write(L | H << 8, D);
				return 448;
			case 0x73:
				// MOV M,E
				memoryPort.write(L | H << 8, E);
				return 448;
			case 0x74:
				// MOV M,H
				memoryPort.write(L | H << 8, H);
				return 448;
			case 0x75:
				// MOV M,L
				memoryPort.write(L | H << 8, L);
				return 448;
			case 0x76:
				// HLT
				halted = true;
				return 448;
			case 0x77:
				// MOV M,A
				memoryPort.write(L | H << 8, A);
				return 448;
			case 0x78:
				// MOV A,B
				A = B;
				return 320;
			case 0x79:
				// MOV A,C
				A = C;
				return 320;
			case 0x7a:
				// MOV A,D
				A = D;
				return 320;
			case 0x7b:
				// MOV A,E
				A = E;
				return 320;
			case 0x7c:
				// MOV A,H
				A = H;
				return 320;
			case 0x7d:
				// MOV A,L
				A = L;
				return 320;
			case 0x7e:
				// MOV A,M
				A = memoryPort.read(L | H << 8);
				return 448;
			case 0x7f:
				// MOV A,A
				return 320;
			case 0x80:
				// ADD B
				addA(B);
				return 256;
			case 0x81:
				// ADD C
				addA(C);
				return 256;
			case 0x82:
				// ADD D
				addA(D);
				return 256;
			case 0x83:
				// ADD E
				addA(E);
				return 256;
			case 0x84:
				// ADD H
				addA(H);
				return 256;
			case 0x85:
				// ADD L
				addA(L);
				return 256;
			case 0x86:
				// ADD M
				addA(memoryPort.read(L | H << 8));
				return 448;
			case 0x87:
				// ADD A
				addA(A);
				return 256;
			case 0x88:
				// ADC B
				adcA(B);
				return 256;
			case 0x89:
				// ADC C
				adcA(C);
				return 256;
			case 0x8a:
				// ADC D
				adcA(D);
				return 256;
			case 0x8b:
				// ADC E
				adcA(E);
				return 256;
			case 0x8c:
				// ADC H
				adcA(H);
				return 256;
			case 0x8d:
				// ADC L
				adcA(L);
				return 256;
			case 0x8e:
				// ADC M
				adcA(memoryPort.read(L | H << 8));
				return 448;
			case 0x8f:
				// ADC A
				adcA(A);
				return 256;
			case 0x90:
				// SUB B
				subA(B);
				return 256;
			case 0x91:
				// SUB C
				subA(C);
				return 256;
			case 0x92:
				// SUB D
				subA(D);
				return 256;
			case 0x93:
				// SUB E
				subA(E);
				return 256;
			case 0x94:
				// SUB H
				subA(H);
				return 256;
			case 0x95:
				// SUB L
				subA(L);
				return 256;
			case 0x96:
				// SUB M
				subA(memoryPort.read(L | H << 8));
				return 448;
			case 0x97:
				// SUB A
				subA(A);
				return 256;
			case 0x98:
				// SBB B
				sbcA(B);
				return 256;
			case 0x99:
				// SBB C
				sbcA(C);
				return 256;
			case 0x9a:
				// SBB D
				sbcA(D);
				return 256;
			case 0x9b:
				// SBB E
				sbcA(E);
				return 256;
			case 0x9c:
				// SBB H
				sbcA(H);
				return 256;
			case 0x9d:
				// SBB L
				sbcA(L);
				return 256;
			case 0x9e:
				// SBB M
				sbcA(memoryPort.read(L | H << 8));
				return 448;
			case 0x9f:
				// SBB A
				sbcA(A);
				return 256;
			case 0xa0:
				// ANA B
				logicAnd(A &= B);
				return 256;
			case 0xa1:
				// ANA C
				logicAnd(A &= C);
				return 256;
			case 0xa2:
				// ANA D
				logicAnd(A &= D);
				return 256;
			case 0xa3:
				// ANA E
				logicAnd(A &= E);
				return 256;
			case 0xa4:
				// ANA H
				logicAnd(A &= H);
				return 256;
			case 0xa5:
				// ANA L
				logicAnd(A &= L);
				return 256;
			case 0xa6:
				// ANA M
				logicAnd(A &= memoryPort.read(L | H << 8));
				return 448;
			case 0xa7:
				// ANA A
				logicAnd(A);
				return 256;
			case 0xa8:
				// XRA B
				logicOr(A ^= B);
				return 256;
			case 0xa9:
				// XRA C
				logicOr(A ^= C);
				return 256;
			case 0xaa:
				// XRA D
				logicOr(A ^= D);
				return 256;
			case 0xab:
				// XRA E
				logicOr(A ^= E);
				return 256;
			case 0xac:
				// XRA H
				logicOr(A ^= H);
				return 256;
			case 0xad:
				// XRA L
				logicOr(A ^= L);
				return 256;
			case 0xae:
				// XRA M
				logicOr(A ^= memoryPort.read(L | H << 8));
				return 448;
			case 0xaf:
				// XRA A
				A = 0;
				logicOr(0);
				return 256;
			case 0xb0:
				// ORA B
				logicOr(A |= B);
				return 256;
			case 0xb1:
				// ORA C
				logicOr(A |= C);
				return 256;
			case 0xb2:
				// ORA D
				logicOr(A |= D);
				return 256;
			case 0xb3:
				// ORA E
				logicOr(A |= E);
				return 256;
			case 0xb4:
				// ORA H
				logicOr(A |= H);
				return 256;
			case 0xb5:
				// ORA L
				logicOr(A |= L);
				return 256;
			case 0xb6:
				// ORA M
				logicOr(A |= memoryPort.read(L | H << 8));
				return 448;
			case 0xb7:
				// ORA A
				logicOr(A);
				return 256;
			case 0xb8:
				// CMP B
				// Z,S,P,CY,AC
				cpA(B);
				return 256;
			case 0xb9:
				// CMP C
				cpA(C);
				return 256;
			case 0xba:
				// CMP D
				cpA(D);
				return 256;
			case 0xbb:
				// CMP E
				cpA(E);
				return 256;
			case 0xbc:
				// CMP H
				cpA(H);
				return 256;
			case 0xbd:
				// CMP L
				cpA(L);
				return 256;
			case 0xbe:
				// CMP M
				cpA(memoryPort.read(L | H << 8));
				return 448;
			case 0xbf:
				// CMP A
				cpA(A);
				return 256;
			case 0xc0:
				// RNZ
				if ((F & 64) == 64)
					return 320;
				// A taken return costs 704, against 320 when the condition fails.
				PC = popWord();
				return 704;
			case 0xc1:
				// POP B
				C = popByte();
				B = popByte();
				return 640;
			case 0xc2:
				// JNZ A16
				tmp = fetchWord();
				if ((F & 64) == 0)
					PC = tmp;
				return 640;
			case 0xc3:
				// JMP A16
				PC = memoryPort.read(PC) | memoryPort.read(PC + 1 & 0xffff) << 8;
				return 640;
			case 0xc4:
				// CNZ A16
				tmp = fetchWord();
				// The address is fetched even when the call is not taken, so PC still skips the
				// two operand bytes. 704 is the not-taken cost and 1088 the taken one.
				if ((F & 64) == 64)
					return 704;
				pushPc();
				PC = tmp;
				return 1088;
			case 0xc5:
				// PUSH B
				pushPair(C, B);
				return 704;
			case 0xc6:
				// ADI D8
				addA(fetchByte());
				return 448;
			case 0xc7:
				// RST 00H
				pushPc();
				PC = 0;
				return 704;
			case 0xc8:
				// RZ
				if ((F & 64) == 0)
					return 320;
				PC = popWord();
				return 704;
			case 0xc9:
				// RET
				PC = popWord();
				return 640;
			case 0xca:
				// JZ A16
				tmp = fetchWord();
				if ((F & 64) == 64)
					PC = tmp;
				return 640;
			case 0xcb:
				// Undocumented, no operation
				return 256;
			case 0xcc:
				// CZ A16
				tmp = fetchWord();
				if ((F & 64) == 0)
					return 704;
				pushPc();
				PC = tmp;
				return 1088;
			case 0xcd:
				// CALL A16
				tmp = fetchWord();
				pushPc();
				PC = tmp;
				return 1088;
			case 0xce:
				// ACI D8
				adcA(fetchByte());
				return 448;
			case 0xcf:
				// RST 01H
				pushPc();
				PC = 8;
				return 704;
			case 0xd0:
				// RNC
				if ((F & 1) == 1)
					return 320;
				PC = popWord();
				return 704;
			case 0xd1:
				// POP D
				E = popByte();
				D = popByte();
				return 640;
			case 0xd2:
				// JNC A16
				tmp = fetchWord();
				if ((F & 1) == 0)
					PC = tmp;
				return 640;
			case 0xd3:
				// OUT D8
				ioPort.write(fetchByte(), A);
				return 640;
			case 0xd4:
				// CNC A16
				tmp = fetchWord();
				if ((F & 1) == 1)
					return 704;
				pushPc();
				PC = tmp;
				return 1088;
			case 0xd5:
				// PUSH D
				pushPair(E, D);
				return 704;
			case 0xd6:
				// SUI D8
				subA(fetchByte());
				return 448;
			case 0xd7:
				// RST 02H
				pushPc();
				PC = 16;
				return 704;
			case 0xd8:
				// RC
				if ((F & 1) == 0)
					return 320;
				PC = popWord();
				return 704;
			case 0xd9:
				// Undocumented, no operation
				return 256;
			case 0xda:
				// JC A16
				tmp = fetchWord();
				if ((F & 1) == 1)
					PC = tmp;
				return 640;
			case 0xdb:
				// IN D8
				A = ioPort.read(fetchByte());
				return 640;
			case 0xdc:
				// CC A16
				tmp = fetchWord();
				if ((F & 1) == 0)
					return 704;
				pushPc();
				PC = tmp;
				return 1088;
			case 0xdd:
				// Undocumented, no operation
				return 256;
			case 0xde:
				// SBI D8
				sbcA(fetchByte());
				return 448;
			case 0xdf:
				// RST 03H
				pushPc();
				PC = 24;
				return 704;
			case 0xe0:
				// RPO
				if ((F & 4) == 4)
					return 320;
				PC = popWord();
				return 704;
			case 0xe1:
				// POP H
				L = popByte();
				H = popByte();
				return 640;
			case 0xe2:
				// JPO A16
				tmp = fetchWord();
				if ((F & 4) == 0)
					PC = tmp;
				return 640;
			case 0xe3:
				// XTHL
				tmp = memoryPort.read(SP);
				memoryPort.write(SP, L);
				L = tmp;
				// carry is only a second temporary here. L swaps with the byte at SP and H with
				// the byte at SP + 1.
				carry = memoryPort.read(SP + 1 & 0xffff);
				memoryPort.write(SP + 1 & 0xffff, H);
				H = carry;
				return 1152;
			case 0xe4:
				// CPO A16
				tmp = fetchWord();
				if ((F & 4) == 4)
					return 704;
				pushPc();
				PC = tmp;
				return 1088;
			case 0xe5:
				// PUSH H
				pushPair(L, H);
				return 704;
			case 0xe6:
				// ANI D8
				logicAnd(A &= fetchByte());
				return 448;
			case 0xe7:
				// RST 04H
				pushPc();
				PC = 32;
				return 704;
			case 0xe8:
				// RPE
				if ((F & 4) == 0)
					return 320;
				PC = popWord();
				return 704;
			case 0xe9:
				// PCHL
				PC = L | H << 8;
				return 320;
			case 0xea:
				// JPE A16
				tmp = fetchWord();
				if ((F & 4) == 4)
					PC = tmp;
				return 640;
			case 0xeb:
				// XCHG
				tmp = D;
				D = H;
				H = tmp;
				tmp = E;
				E = L;
				L = tmp;
				return 256;
			case 0xec:
				// CPE A16
				tmp = fetchWord();
				if ((F & 4) == 0)
					return 704;
				pushPc();
				PC = tmp;
				return 1088;
			case 0xed:
				// Undocumented, no operation
				return 256;
			case 0xee:
				// XRI D8
				logicOr(A ^= fetchByte());
				return 448;
			case 0xef:
				// RST 05H
				pushPc();
				PC = 40;
				return 704;
			case 0xf0:
				// RP
				if ((F & 128) == 128)
					return 320;
				PC = popWord();
				return 704;
			case 0xf1:
				// POP PSW
				// Flag bits 3 and 5 are cleared, bit 1 is set
				F = popByte() & 0xd7 | 2;
				A = popByte();
				return 640;
			case 0xf2:
				// JP A16
				tmp = fetchWord();
				if ((F & 128) == 0)
					PC = tmp;
				return 640;
			case 0xf3:
				// DI
				interruptEnable = 0;
				interruptPending = false;
				return 256;
			case 0xf4:
				// CP A16
				tmp = fetchWord();
				if ((F & 128) == 128)
					return 704;
				pushPc();
				PC = tmp;
				return 1088;
			case 0xf5:
				// PUSH PSW
				pushPair(F, A);
				return 704;
			case 0xf6:
				// ORI D8
				logicOr(A |= fetchByte());
				return 448;
			case 0xf7:
				// RST 06H
				pushPc();
				PC = 48;
				return 704;
			case 0xf8:
				// RM
				if ((F & 128) == 0)
					return 320;
				PC = popWord();
				return 704;
			case 0xf9:
				// SPHL
				SP = L | H << 8;
				return 320;
			case 0xfa:
				// JM A16
				tmp = fetchWord();
				if ((F & 128) == 128)
					PC = tmp;
				return 640;
			case 0xfb:
				// EI
				interruptEnable = 8;
				return 256;
			case 0xfc:
				// CM A16
				tmp = fetchWord();
				if ((F & 128) == 0)
					return 704;
				pushPc();
				PC = tmp;
				return 1088;
			case 0xfd:
				// Undocumented, no operation
				return 256;
			case 0xfe:
				// CPI D8
				cpA(fetchByte());
				return 448;
			case 0xff:
				// RST 07H
				pushPc();
				PC = 56;
				return 704;
		}
		return 256;
	}

	// Subfunctions

	private int fetchByte() {
		// Returns the byte at PC and advances PC by one, wrapping at 0xFFFF.
		int pc = PC;
		PC++;
		PC &= 0xffff;
		return memoryPort.read(pc);
	}

	private int fetchWord() {
		int pc = PC;
		PC += 2;
		PC &= 0xffff;
		return memoryPort.read(pc) | memoryPort.read(pc + 1 & 0xffff) << 8;
	}

	private int popByte() {
		int sp = SP;
		SP++;
		SP &= 0xffff;
		return memoryPort.read(sp);
	}

	private int popWord() {
		int sp = SP;
		SP += 2;
		SP &= 0xffff;
		// The low byte comes from SP and the high byte from SP + 1, each address wrapping at
		// 0xFFFF.
		return memoryPort.read(sp) | memoryPort.read(sp + 1 & 0xffff) << 8;
	}

	/**
	 * LSB at lower address of sp
	 */
	private void pushPair(int lsb, int msb) {
		// The high byte goes to SP - 1 and the low byte to SP - 2. This leaves the low byte at the
		// lower address, so popByte returns it first.
		memoryPort.write(SP - 1 & 0xffff, msb);
		SP -= 2;
		SP &= 0xffff;
		memoryPort.write(SP, lsb);
	}

	// Push higher byte first, lower byte second:
	private void pushPc() {
		// This uses the same layout as pushPair, so popWord reads the same PC back.
		memoryPort.write(SP - 1 & 0xffff, PC >>> 8);
		SP -= 2;
		SP &= 0xffff;
		memoryPort.write(SP, PC & 0xff);
	}

	/**
	 * Increments r (0..0xff), keeping the carry flag.
	 */
	private int inc8(int r) {
		int tmp = incTable[r];
		// Carry is kept from the old F, and bits 1 to 7 come from the table. Incrementing 0xFF
		// therefore gives 0 with zero and half carry set, but carry unchanged.
		F = F & 1 | tmp & 254;
		return tmp >>> 8;
	}

	/**
	 * Decrements r (0..0xff), keeping the carry flag.
	 */
	private int dec8(int r) {
		int tmp = decTable[r];
		F = F & 1 | tmp & 254;
		return tmp >>> 8;
	}

	/**
	 * Used in ADD and ADI
	 */
	private void addA(int b) {
		int tmp = addFlagsNoCarry[b][A];
		F = tmp & 255;
		A = tmp >>> 8;
	}

	/**
	 * Used in ADC and ACI
	 */
	private void adcA(int b) {
		// F & 1 selects the carry plane, so the current carry is added through the table lookup.
		int tmp = addFlags[F & 1][b][A];
		F = tmp & 255;
		A = tmp >>> 8;
	}

	private void subA(int b) {
		int tmp = subFlagsNoCarry[b][A];
		F = tmp & 255;
		A = tmp >>> 8;
	}

	/**
	 * Used in SBB and SBI
	 */
	private void sbcA(int b) {
		int tmp = subFlags[F & 1][b][A];
		F = tmp & 255;
		A = tmp >>> 8;
	}

	/**
	 * Used in CMP and CPI; only the flags are kept
	 */
	private void cpA(int b) {
		// This is the same lookup as subA, but A is left unchanged.
		int tmp = subFlagsNoCarry[b][A];
		F = tmp & 255;
	}

	private void addHl(int val) {
		int tmp = val + (L | (H << 8));
		// tmp is at most 0x1FFFE, so tmp >>> 16 is the 16-bit carry. The mask 214 drops the old
		// carry and bits 3 and 5 and keeps the other flags.
		F = F & 214 | (tmp >>> 16);
		L = tmp & 255;
		H = tmp >>> 8 & 255;
		memoryPort.idleCycle();
	}

	private void logicAnd(int b) {
		// AND
		F = andFlags[b];
	}

	private void logicOr(int b) {
		// OR/XOR
		F = orXorFlags[b];
	}

	public final void loadBootLoader() {
		// 0x200 HALT
		memory.write(0x200, 0x76);
		// 0x76 is HLT, so the CPU halts at 0x200 until an interrupt arrives.
		PC = 0x200;
	}

	public final int getProcessorType() {
		return 0;
	}

	public final int typeForName(String name, int type) {
		int kind;
		if (name.startsWith("IM:0")) {
			kind = 0;
		} else if (name.startsWith("M1")) {
			kind = 2;
		} else if (name.startsWith("MR")) {
			kind = 3;
		} else if (name.startsWith("MW")) {
			kind = 4;
		} else if (name.startsWith("PC")) {
			kind = 5;
		} else if (name.startsWith("IN")) {
			kind = 6;
		} else if (name.startsWith("OT")) {
			kind = 7;
		} else {
			return -1;
		}
		// With type -1, only a name starting "IM:0" is accepted, and every other prefix yields -1.
		if (type == -1 && kind != 0)
			return -1;
		return kind;
	}

	public final int executeTraced() {
		if (tracing) {
			// The snapshot is taken before execute, so the debugger sees the registers as they
			// were ahead of this instruction. Interrupts count as enabled only while
			// interruptEnable holds the 8 that EI stores.
			debugger.setInterrupt(interruptEnable == 8, interruptPending ? interruptController.pendingVector() : -1);
			debugger.registers[0] = PC;
			debugger.registers[1] = SP;
			debugger.registers[2] = A;
			debugger.registers[3] = F;
			debugger.registers[4] = B;
			debugger.registers[5] = C;
			debugger.registers[6] = D;
			debugger.registers[7] = E;
			debugger.registers[8] = H;
			debugger.registers[9] = L;
		}
		return executeInstruction();
	}

	public final int writeRegister(int r, int v) {
		if (r == 10) {
			// clear bits 3 and 5; set bit 1
			v = v & 0xffd7 | 2;
		}
		return super.writeRegister(r, v);
	}

	protected final int readRegister(int r) {
		switch (r) {
		case 0: return PC;
		case 1: return SP;
		case 2: return A;
		case 3: return F;
		case 4: return B;
		case 5: return C;
		case 6: return D;
		case 7: return E;
		case 8: return H;
		default: return L;
		}
	}

	protected final void storeRegister(int r, int v) {
		switch (r) {
		case 0: PC = v; break;
		case 1: SP = v; break;
		case 2: A = v; break;
		case 3: F = v; break;
		case 4: B = v; break;
		case 5: C = v; break;
		case 6: D = v; break;
		case 7: E = v; break;
		case 8: H = v; break;
		default: L = v; break;
		}
	}

	final Disassembler8080 getDisassembler() {
		return debugger;
	}

	protected final void selectPorts(Memory mem, IoBus bus) {
		memoryPort = mem;
		ioPort = bus;
	}

	public final int disassembleLine(StringBuffer dest, int[] source,
			int cursor, int a_next) {
		return Disassembler8080.disassembleOne(dest, source, cursor, a_next,
				false, 0);
	}
}
