/*
 * Steps an 8-bit processor with an 8080-style instruction set. Each call to executeInstruction
 * either services an interrupt or fetches and runs one opcode, then returns a cost. Registers are
 * int fields that hold bytes, while PC and SP hold 16-bit values, and every address sum wraps with
 * & 0xFFFF. All bus traffic goes through the Memory and IoBus that selectPorts installs. An
 * interrupt that the InterruptController reports at the start of one step is serviced at the start
 * of the next step. Flags for the 8-bit arithmetic and logic operations come from lookup tables
 * built once in the static initializer, and readRegister, storeRegister and executeTraced expose
 * the register file to the debugger and tracer.
 */
package hal8999.i8080.disasm;

import hal8999.util.Debug;

/**
 * ControlPort provides the halted, interruptEnable, tracing, memory, ioBus and id fields used
 * below. This class overrides its readRegister, storeRegister, writeRegister and selectPorts
 * hooks.
 */
public final class Ucom85Cpu extends ControlPort {
    /**
     * Writes a header line, then one line per instruction. count is in bytes, not instructions.
     * disassembleOne returns the next address, so the loop stops at the first instruction starting
     * at or past start + count, and the last one may run past it. A count <= 0 yields only the
     * header.
     */
    public static String disassemble(int[] code, int start, int pc, int count) {
        // start is reused below as the moving cursor, so end has to be fixed first. With start
        // 0x100 and count 3, the loop runs while the cursor is below 0x103.
        int end = start + count;
        StringBuffer sbuf;
        (sbuf = new StringBuffer("addr : +0 +1 +2 +3 : - - - - - - - - - -;")).append("\n");
        while (start < end) {
            start = Disassembler8080.disassembleOne(sbuf, code, start, pc, true, 2);
            // A newline follows every instruction, so a non-empty listing always ends with one.
            sbuf.append("\n");
        }
        return sbuf.toString();
    }
    public Ucom85Cpu(InterruptController interruptController, Memory memory, IoBus ioBus) {
        // Each CPU built through this constructor gets its own new ControlState.
        this(interruptController, memory, ioBus, new ControlState());
    }

    private Ucom85Cpu(InterruptController interruptController, Memory memory, IoBus ioBus, ControlState ctrl) {
        Debug.log("CPU", "uCOM-85");
        this.interrupts = interruptController;
        // These calls fill the inherited memory and ioBus fields. The memoryBus and portBus fields
        // that executeInstruction actually uses are assigned in this class only by selectPorts, so
        // selectPorts must have supplied them before the first step runs.
        this.memory = memory;
        this.ioBus = ioBus;
        this.portState = ctrl;
        id = 0;
        // The disassembler gets this CPU along with the same memory and bus. executeTraced later
        // copies the registers into its registers array.
        disassembler = new Disassembler8080(this, memory, ioBus);
    }

    /**
     * Execution restarts at address 0 with interrupts off. Any accepted interrupt is dropped, the
     * halt is cleared and the SIM latches are emptied. SP, A and the other registers keep their
     * values. Only bit 3 of the flags is cleared, which POP PSW also does for every flag byte it
     * loads.
     */
    public final void reset() {
        pc = 0;
        flags &= 0xf7;
        interruptEnable = 0;
        maskBits = 0;
        interruptAcked = false;
        halted = false;
        serialBits = 0;
    }
    
    /**
     * A step either services an interrupt accepted in the previous step or fetches and runs one
     * opcode, never both. The cost starts at 256 and is overwritten by longer cases. Every cost
     * here is a multiple of 64: for example, 0x1C0 is 7 × 64 and 0x480 is 18 × 64.
     */
    public final int executeInstruction() {
        int cycles = 256;
        // The isPending check that sets this flag runs before the opcode fetch of the previous
        // step. That step's instruction therefore finishes first, and the interrupt is taken here.
        if (interruptAcked) {
            // Servicing an interrupt is one of the two ways to clear the halt latch. Without this,
            // a halted CPU would keep returning early from the fetch path.
            halted = false;
            memoryBus.acknowledgeCycle();
            // The high byte of the vector selects the entry kind. Only kind 0 uses the low byte.
            final int vector = interrupts.acknowledge();
            // Acceptance disables interrupts. isPending is then told they are off until EI sets
            // interruptEnable back to 8.
            interruptEnable = 0;
            interruptAcked = false;
            switch (vector >>> 8) {
                case 0x00:  {       // RST VEC
                                pushPc();
                                // Only bits 3 to 5 of the low byte are kept, which gives one of
                                // eight targets spaced 8 bytes apart. A low byte of 0xEF jumps to
                                // 0x28, and 0xFF jumps to 0x38.
                                pc = vector & 0x38;
                            }
                            cycles = 0x300;
                            break;
                case 0x01:  {       // RST 7.5
                                // Kinds 1 to 4 each save PC and then jump to a fixed address:
                                // 0x3C, 0x34, 0x2C or 0x24.
                                pushPc();
                                pc = 0x3C;
                            }
                            cycles = 0x300;
                            break;
                case 0x02:  {       // RST 6.5
                                pushPc();
                                pc = 0x34;
                            }
                            cycles = 0x300;
                            break;
                case 0x03:  {      // RST 5.5
                                pushPc();
                                pc = 0x2C;
                            }
                            cycles = 0x300;
                            break;
                case 0x04:  {      // TRAP
                                pushPc();
                                pc = 0x24;
                            }
                            cycles = 0x300;
                            break;
                // Any other kind is consumed without saving or changing PC. Only the cost is
                // charged.
                default:    cycles = 0x300;
                            break;
            }
        } else {
            // The first argument is true whenever EI is not in force. This check runs before the
            // halted early return, so a halted CPU can still accept an interrupt. That interrupt
            // is then serviced, and the halt cleared, in the next step.
            interruptAcked = interrupts.isPending(interruptEnable != 8, pc);
            if (halted) {
                // A halted CPU still fetches the opcode at PC on every step, but it discards the
                // byte and does not advance PC. It stays on that address until an interrupt is
                // serviced or reset runs.
                memoryBus.fetchOpcode(pc);
                return 256;
            }
            final int opcodeAddr = pc;
            // PC moves past the opcode before dispatch. Operand fetches and pushPc in the cases
            // below then see the byte after the opcode. 0xFFFF wraps to 0.
            pc = opcodeAddr + 1 & 0xFFFF;
            // Every byte value from 0x00 to 0xFF has its own case. The default at the end is
            // therefore reached only if fetchOpcode returns a value outside that range.
            switch (memoryBus.fetchOpcode(opcodeAddr)) {
                case 0x00:      // NOP
                                break;
                case 0x01:      // LXI B
                                // Immediate words are little-endian: the first operand byte goes
                                // to the low register C, and the second goes to B.
                                c = fetchByte();
                                b = fetchByte();
                                cycles = 0x280;
                                break;
                case 0x02:      // STAX B
                                memoryBus.write(c | (b << 8), a);
                                cycles = 0x1C0;
                                break;
                case 0x03:      // INX B
                                {
                                    // INX works one byte at a time, and the carry out of the low
                                    // byte (sum >>> 8) is added into the high byte. For example,
                                    // BC 0x12FF gives sum 0x100, C 0x00 and B 0x13.
                                    final int sum = c + 1;
                                    c = sum & 0xFF;
                                    // The new C is passed so that addWithCarry can test the whole
                                    // 16-bit result for zero.
                                    b = addWithCarry(c, b, sum >>> 8);
                                }
                                cycles = 0x180;
                                break;
                case 0x04:      // INR B
                                b = increment(b);
                                break;
                case 0x05:      // DCR B
                                b = decrement(b);
                                break;
                case 0x06:      // MVI B
                                b = fetchByte();
                                cycles = 0x1C0;
                                break;
                case 0x07:      // RLC
                                // Bit 7 of A becomes the carry, and bits 0 and 3 of the old flags
                                // are cleared. The rotate then reads that new carry back into bit
                                // 0. For example, A 0x81 gives carry 1 and A 0x03.
                                flags = (flags & 0xf6) | ((a >>> 7) & 1);
                                a <<= 1;
                                a |= flags & 0x01;
                                // The shift can leave bit 8 set, so A is masked back to a byte.
                                a &= 0xFF;
                                break;
                case 0x08:      // DSUB
                                // The result is HL minus BC as a signed int, so a borrow shows up
                                // as a negative value. For example, HL 0x0001 minus BC 0x0002
                                // gives -1, so L and H both become 0xFF.
                                int d_sub = (l | (h << 8)) - ((b << 8)  | c);
                                l = d_sub & 0xFF;
                                h = (d_sub >>> 8) & 0xFF;
                                // The flags are rebuilt from zero. A negative result sets 0x80 and
                                // 0x20, a zero result sets 0x40, and every other bit is cleared,
                                // including the carry. The example above gives flags 0xA0.
                                flags = 0
                                    | (d_sub < 0 ? 0xA0 : 0)
                                    | (d_sub == 0 ? 0x40 : 0)
                                ;
                                cycles = 0x280;
                                break;
                case 0x09:      // DAD B
                                // addToHL updates the carry and bit 0x20, and it also spends an
                                // idle bus cycle.
                                addToHL(c | (b << 8));
                                cycles = 0x280;
                                break;
                case 0x0A:      // LDAX B
                                a = memoryBus.read(c | (b << 8));
                                cycles = 0x1C0;
                                break;
                case 0x0B:      // DCX B
                                {
                                    // When C was 0, diff is -1 and diff >>> 8 is 0x00FFFFFF. Its
                                    // low byte 0xFF acts as -1 when added to B. Otherwise the
                                    // shifted value is 0 and B is unchanged. For example, BC
                                    // 0x0100 becomes 0x00FF.
                                    final int diff = c - 1;
                                    c = diff & 0xFF;
                                    // subtractWithBorrow sets bit 0x20 when the pair ends up as
                                    // 0xFFFF, which happens only when BC was 0x0000.
                                    b = subtractWithBorrow(c, b, diff >>> 8);
                                }
                                cycles = 0x180;
                                break;
                case 0x0C:      // INR C
                                c = increment(c);
                                break;
                case 0x0D:      // DCR C
                                c = decrement(c);
                                break;
                case 0x0E:      // MVI C
                                c = fetchByte();
                                cycles = 0x1C0;
                                break;
                case 0x0F:      // RRC
                                // The old bit 0 of A becomes both the new carry and the new bit 7.
                                // For example, A 0x01 gives A 0x80 and carry 1. As with RLC, bits
                                // 0 and 3 of the flags are cleared first.
                                int rrc_tmp = a & 1;
                                a >>>= 1;
                                a |= rrc_tmp << 7;
                                flags = (flags & 0xf6) | rrc_tmp;
                                break;
                case 0x10:      // ARHL
                                {
                                    // HL is shifted right as a signed 16-bit value: bit 15 is
                                    // copied back in, and bit 0 goes to the carry. For example, HL
                                    // 0x8001 gives HL 0xC000 and carry 1.
                                    final int hl = l | (h << 8);
                                    flags = (flags & 0xfe) | (hl & 1);
                                    final int shifted = (hl & 0x8000) | (hl >>> 1);
                                    l = shifted & 0xFF;
                                    // shifted never exceeds 0xFFFF, so H needs no mask.
                                    h = shifted >>> 8;
                                }
                                cycles = 0x1C0;
                                break;
                case 0x11:      // LXI D
                                e = fetchByte();
                                d = fetchByte();
                                cycles = 0x280;
                                break;
                case 0x12:      // STAX D
                                memoryBus.write(e | (d << 8), a);
                                cycles = 0x1C0;
                                break;
                case 0x13:      // INX D
                                {
                                    final int sum = e + 1;
                                    e = sum & 0xFF;
                                    d = addWithCarry(e, d, sum >>> 8);
                                }
                                cycles = 0x180;
                                break;
                case 0x14:      // INR D
                                d = increment(d);
                                break;
                case 0x15:      // DCR D
                                d = decrement(d);
                                break;
                case 0x16:      // MVI D
                                d = fetchByte();
                                cycles = 0x1C0;
                                break;
                case 0x17:      // RAL
                                {
                                    // The outgoing bit 7 is saved before A changes. A reads the
                                    // old carry before the flags are rewritten. For example, A
                                    // 0x80 with carry 1 gives A 0x01 and carry 1.
                                    final int ralCarry = a >>> 7;
                                    a = (a << 1 | flags & 1) & 0xFF;
                                    flags = (flags & 0xf6) | ralCarry;
                                }
                                break;
                case 0x18:      // RDEL
                                // DE is shifted left by one, with the old carry entering bit 0, so
                                // this must run before the flags change. For example, DE 0x8001
                                // with carry 0 gives d_sll 0x10002, DE 0x0002 and carry 1.
                                int d_sll = (((d << 8)|e) << 1) | (flags & 1);
                                // The new carry is the old bit 7 of D, so this line has to come
                                // before D is overwritten.
                                flags =  (flags & 0xfe) | ((d>>>7)&1);
                                // The mask drops bit 16 of the shifted value, which the carry
                                // already holds.
                                d = (d_sll >>> 8) & 0xFF;
                                e = d_sll & 0xFF;
                                cycles = 0x280;
                                break;
                case 0x19:      // DAD D
                                addToHL(e | (d<<8));
                                cycles = 0x280;
                                break;
                case 0x1A:      // LDAX D
                                a = memoryBus.read(e | (d<<8));
                                cycles = 0x1C0;
                                break;
                case 0x1B:      // DCX D
                                {
                                    final int diff = e - 1;
                                    e = diff & 0xFF;
                                    d = subtractWithBorrow(e, d, diff >>> 8);
                                }
                                cycles = 0x180;
                                break;
                case 0x1C:      // INR E
                                e = increment(e);
                                break;
                case 0x1D:      // DCR E
                                e = decrement(e);
                                break;
                case 0x1E:      // MVI E
                                e = fetchByte();
                                cycles = 0x1C0;
                                break;
                case 0x1F:      // RAR
                                // The old carry is kept before the flags change so that it can
                                // enter bit 7 of A. For example, A 0x01 with carry 0 gives A 0x00
                                // and carry 1.
                                int rar_tmp = flags & 1;
                                flags = (flags & 0xf6) | (a & 1);
                                a >>>= 1;
                                a |= rar_tmp << 7;
                                break;
                case 0x20:      // RIM
                                // Bit 7 is always set. maskBits is 8 after EI and 0 after DI or
                                // reset, so bit 3 of A shows whether EI is in force. The result is
                                // ORed with whatever the controller's getMask returns.
                                a = 0x80 | maskBits | interrupts.getMask();
                                break;
                case 0x21:      // LXI H
                                l = fetchByte();
                                h = fetchByte();
                                cycles = 0x280;
                                break;
                case 0x22:      // SHLD
                                {
                                    // HL is stored at a direct address, low byte first. An address
                                    // of 0xFFFF puts H at 0x0000.
                                    final int addr = fetchWord();
                                    memoryBus.write(addr, l);
                                    memoryBus.write((addr + 1) & 0xFFFF, h);
                                    cycles = 0x400;
                                }
                                break;
                case 0x23:      // INX H
                                {
                                    final int sum = l + 1;
                                    l = sum & 0xFF;
                                    h = addWithCarry(l, h, sum >>> 8);
                                }
                                cycles = 0x180;
                                break;
                case 0x24:      // INR H
                                h = increment(h);
                                break;
                case 0x25:      // DCR H
                                h = decrement(h);
                                break;
                case 0x26:      // MVI H
                                h = fetchByte();
                                cycles = 0x1C0;
                                break;
                case 0x27: {    // DAA
                                Ucom85Cpu p = this;
                                int carry = 0;
                                // 6 is added for a low nibble above 9 or a nibble carry, then
                                // 0x60 for A above 0x9F or a carry. Example: A 0x0B with no
                                // nibble carry and no carry becomes 0x11, carry 0. Without the
                                // 0x60 step A stays at most 0x9F, so the flagTable index stays in
                                // 0..0xFF.
                                if ((p.a & 0x0f) > 9 || (p.flags & 0x10) == 0x10) {
                                    p.a += 0x6;
                                }
                                if (p.a > 0x9F || (p.flags & 0x01) == 0x1) {
                                    carry = 0x01;
                                    p.a += 0x60;
                                    p.a &= 0xFF;
                                }
                                // Bits 0x20, 0x10 and 0x01 of the old flags are kept. Sign, zero,
                                // the parityFlag bit and bit 0x02 come from flagTable for the
                                // adjusted A. The carry can be set here but never cleared.
                                p.flags = (p.flags & 0x31) | flagTable[p.a] | carry;
                                break;
                            }
                case 0x28:      // LDHI
                                {
                                    // DE receives HL plus an unsigned immediate byte, and the
                                    // flags are untouched. A sum past 0xFFFF wraps, so HL 0xFFFF
                                    // plus 0x01 gives DE 0x0000.
                                    int v = ((h << 8) | l) + fetchByte();
                                    e = v & 0xff;
                                    d = (v >>> 8) & 0xff;
                                    cycles = 0x280;
                                }
                                break;
                case 0x29:      // DAD H
                                // Adding HL to itself doubles it, and bit 15 shifts out into the
                                // carry.
                                addToHL(l | (h << 8));
                                cycles = 0x280;
                                break;
                case 0x2A:      // LHLD
                                {
                                    // L is loaded from a direct address and H from the byte after
                                    // it, wrapping from 0xFFFF to 0x0000.
                                    final int addr = fetchWord();
                                    l = memoryBus.read(addr);
                                    h = memoryBus.read((addr+1)&0xFFFF);
                                    cycles = 0x400;
                                }
                                break;
                case 0x2B:      // DCX H
                                {
                                    final int diff = l - 1;
                                    l = diff & 0xFF;
                                    h = subtractWithBorrow(l, h, diff >>> 8);
                                }
                                cycles = 0x180;
                                break;
                case 0x2C:      // INR L
                                l = increment(l);
                                break;
                case 0x2D:      // DCR L
                                l = decrement(l);
                                break;
                case 0x2E:      // MVI L
                                l = fetchByte();
                                cycles = 0x1C0;
                                break;
                case 0x2F:      // CMA
                                // Complementing A leaves every flag unchanged.
                                a = a ^ 0xFF;
                                break;
                case 0x30:      // SIM
                                // serial output enable: latch the output bit
                                if ((a & 0x40) == 0x40) {
                                    // Bit 7 of serialBits holds the latched output bit, and bits 0
                                    // to 2 hold the latched mask bits. Each part is replaced only
                                    // when its enable bit in A is set, so the other part is kept.
                                    serialBits = (a & 0x80) | (serialBits & 7);
                                }
                                // setMask receives the whole of A on every SIM, whether or not bit
                                // 3 is set.
                                interrupts.setMask(a);
                                // mask set enable: latch the mask bits
                                if ((a & 8) == 8) {
                                    // For example, A 0xC9 has bits 6 and 3 set, so serialBits
                                    // becomes 0x81. A 0x08 keeps bit 7 and clears bits 0 to 2.
                                    serialBits = (serialBits & 0x80) | (a & 7);
                                }
                                break;
                case 0x31:      // LXI SP
                                // fetchWord already returns a 16-bit value, so SP needs no mask.
                                sp = fetchWord();
                                cycles = 0x280;
                                break;
                case 0x32:      // STA
                                memoryBus.write(fetchWord(), a);
                                cycles = 0x340;
                                break;
                case 0x33:      // INX SP
                                sp++;
                                sp &= 0xFFFF;
                                // Bit 0x20 is set when SP wraps to 0 and cleared otherwise, and
                                // bit 0x08 is also cleared. This matches what addWithCarry does
                                // for the register pairs.
                                flags = (flags & 0xD7) | ((sp==0)? 0x20 : 0);
                                cycles = 0x180;
                                break;
                case 0x34:      // INR M
                                {
                                    int addr = l | (h << 8);
                                    // The byte at HL is read, incremented through the table and
                                    // written back to the same address. The carry is left as it
                                    // was.
                                    memoryBus.write(addr, (increment(memoryBus.read(addr))));
                                    cycles = 0x280;
                                }
                                break;
                case 0x35:      // DCR M
                                {
                                    int addr = l | (h << 8);
                                    memoryBus.write(addr, decrement(memoryBus.read(addr)));
                                    cycles = 0x280;
                                }
                                break;
                case 0x36:      // MVI M
                                memoryBus.write(l | (h << 8), fetchByte());;
                                cycles = 0x280;
                                break;
                case 0x37:      // STC
                                flags = flags | 0x01;
                                break;
                case 0x38:      // LDSI
                                // DE receives SP plus an unsigned immediate byte, wrapping at
                                // 0xFFFF, and the flags do not change.
                                int v = (sp & 0xFFFF) + fetchByte();
                                e = v & 0xff;
                                d = (v >>> 8) & 0xff;
                                cycles = 0x280;
                                break;
                case 0x39:      // DAD SP
                                addToHL(sp);
                                cycles = 0x280;
                                break;
                case 0x3A:      // LDA
                                // The byte at a direct address (operand low byte first) is loaded
                                // into A. The flags do not change.
                                this.a = memoryBus.read(fetchWord());
                                cycles = 0x340;
                                break;
                case 0x3B:      // DCX SP
                                sp--;
                                sp &= 0xFFFF;
                                // For the decrement, bit 0x20 marks the wrap from 0 to 0xFFFF,
                                // matching subtractWithBorrow.
                                flags = (flags & 0xD7) | ((sp==0xFFFF)? 0x20 : 0);
                                cycles = 0x180;
                                break;
                case 0x3C:      // INR A
                                a = increment(a);
                                break;
                case 0x3D:      // DCR A
                                a = decrement(a);
                                break;
                case 0x3E:      // MVI A
                                a = fetchByte();
                                cycles = 0x1C0;
                                break;
                case 0x3F:      // CMC
                                // Only the carry bit is toggled.
                                flags ^= 0x01;
                                break;
                // Self-moves change nothing and cost the default 256.
                case 0x40:      // MOV B,B
                                break;
                case 0x41:      // MOV B,C
                                b = c;
                                break;
                case 0x42:      // MOV B,D
                                b = d;
                                break;
                case 0x43:      // MOV B,E
                                b = e;
                                break;
                case 0x44:      // MOV B,H
                                b = h;
                                break;
                case 0x45:      // MOV B,L
                                b = l;
                                break;
                case 0x46:      // MOV B,M
                                b = memoryBus.read(l | (h << 8));
                                cycles = 0x1C0;
                                break;
                case 0x47:      // MOV B,A
                                b = a;
                                break;
                case 0x48:      // MOV C,B
                                c =  b;
                                break;
                case 0x49:      // MOV C,C
                                break;
                case 0x4A:      // MOV C,D
                                c = d;
                                break;
                case 0x4B:      // MOV C,E
                                c = e;
                                break;
                case 0x4C:      // MOV C,H
                                c = h;
                                break;
                case 0x4D:      // MOV C,L
                                c = l;
                                break;
                case 0x4E:      // MOV C,M
                                c = memoryBus.read(l | (h << 8));
                                cycles = 0x1C0;
                                break;
                case 0x4F:      // MOV C,A
                                c = a;
                                break;
                case 0x50:      // MOV D,B
                                d = b;
                                break;
                case 0x51:      // MOV D,C
                                d =  c;
                                break;
                case 0x52:      // MOV D,D
                                break;
                case 0x53:      // MOV D,E
                                d = e;
                                break;
                case 0x54:      // MOV D,H
                                d = h;
                                break;
                case 0x55:      // MOV D,L
                                d = l;
                                break;
                case 0x56:      // MOV D,M
                                d = memoryBus.read(l | (h << 8));
                                cycles = 0x1C0;
                                break;
                case 0x57:      // MOV D,A
                                d = a;
                                break;
                case 0x58:      // MOV E,B
                                e = b;
                                break;
                case 0x59:      // MOV E,C
                                e = c;
                                break;
                case 0x5A:      // MOV E,D
                                e = d;
                                break;
                case 0x5B:      // MOV E,E
                                break;
                case 0x5C:      // MOV E,H
                                e = h;
                                break;
                case 0x5D:      // MOV E,L
                                e = l;
                                break;
                case 0x5E:      // MOV E,M
                                e = memoryBus.read(l | (h << 8));
                                cycles = 0x1C0;
                                break;
                case 0x5F:      // MOV E,A
                                e = a;
                                break;
                case 0x60:      // MOV H,B
                                h = b;
                                break;
                case 0x61:      // MOV H,C
                                h = c;
                                break;
                case 0x62:      // MOV H,D
                                h = d;
                                break;
                case 0x63:      // MOV H,E
                                h = e;
                                break;
                case 0x64:      // MOV H,H
                                break;
                case 0x65:      // MOV H,L
                                h = l;
                                break;
                case 0x66:      // MOV H,M
                                // The address uses the old H, because the right-hand side is
                                // evaluated before H is assigned. MOV L,M below relies on the same
                                // order for L.
                                h = memoryBus.read(l | (h << 8));
                                cycles = 0x1C0;
                                break;
                case 0x67:      // MOV H,A
                                h = a;
                                break;
                case 0x68:      // MOV L,B
                                l = b;
                                break;
                case 0x69:      // MOV L,C
                                l = c;
                                break;
                case 0x6A:      // MOV L,D
                                l = d;
                                break;
                case 0x6B:      // MOV L,E
                                l = e;
                                break;
                case 0x6C:      // MOV L,H
                                l = h;
                                break;
                case 0x6D:      // MOV L,L
                                break;
                case 0x6E:      // MOV L,M
                                l = memoryBus.read(l | (h << 8));
                                cycles = 0x1C0;
                                break;
                case 0x6F:      // MOV L,A
                                l = a;
                                break;
                case 0x70:      // MOV M,B
                                memoryBus.write(l | (h << 8), b);
                                cycles = 0x1C0;
                                break;
                case 0x71:      // MOV M,C
                                memoryBus.write(l | (h << 8), c);
                                cycles = 0x1C0;
                                break;
                case 0x72:      // MOV M,D
                                memoryBus.write(l | (h << 8), d);
                                cycles = 0x1C0;
                                break;
                case 0x73:      // MOV M,E
                                memoryBus.write(l | (h << 8), e);
                                cycles = 0x1C0;
                                break;
                case 0x74:      // MOV M,H
                                memoryBus.write(l | (h << 8), h);
                                cycles = 0x1C0;
                                break;
                case 0x75:      // MOV M,L
                                memoryBus.write(l | (h << 8), l);
                                cycles = 0x1C0;
                                break;
                case 0x76:      // HLT
                                // This case only sets the halt latch. From the next step on, the
                                // fetch path returns early until an interrupt is serviced or reset
                                // runs.
                                halted = true;
                                cycles = 0x140;
                                break;
                case 0x77:      // MOV M,A
                                memoryBus.write(l | (h << 8), a);
                                cycles = 0x1C0;
                                break;
                case 0x78:      // MOV A,B
                                a = b;
                                break;
                case 0x79:      // MOV A,C
                                a = c;
                                break;
                case 0x7A:      // MOV A,D
                                a = d;
                                break;
                case 0x7B:      // MOV A,E
                                a = e;
                                break;
                case 0x7C:      // MOV A,H
                                a = h;
                                break;
                case 0x7D:      // MOV A,L
                                a = l;
                                break;
                case 0x7E:      // MOV A,M
                                a = memoryBus.read(l | (h << 8));
                                cycles = 0x1C0;
                                break;
                case 0x7F:      // MOV A,A
                                break;
                case 0x80:      // ADD B
                                // addToA replaces the whole flag byte from the table.
                                addToA(b);
                                break;
                case 0x81:      // ADD C
                                addToA(c);
                                break;
                case 0x82:      // ADD D
                                addToA(d);
                                break;
                case 0x83:      // ADD E
                                addToA(e);
                                break;
                case 0x84:      // ADD H
                                addToA(h);
                                break;
                case 0x85:      // ADD L
                                addToA(l);
                                break;
                case 0x86:      // ADD M
                                addToA(memoryBus.read(l | (h << 8)));
                                cycles = 0x1C0;
                                break;
                case 0x87:      // ADD A
                                addToA(a);
                                break;
                case 0x88:      // ADC B
                                // addWithCarryToA chooses the table plane by the current carry, so
                                // ADC with carry 1 adds one more.
                                addWithCarryToA(b);
                                break;
                case 0x89:      // ADC C
                                addWithCarryToA(c);
                                break;
                case 0x8A:      // ADC D
                                addWithCarryToA(d);
                                break;
                case 0x8B:      // ADC E
                                addWithCarryToA(e);
                                break;
                case 0x8C:      // ADC H
                                addWithCarryToA(h);
                                break;
                case 0x8D:      // ADC L
                                addWithCarryToA(l);
                                break;
                case 0x8E:      // ADC M
                                addWithCarryToA(memoryBus.read(l | (h << 8)));
                                cycles = 0x1C0;
                                break;
                case 0x8F:      // ADC A
                                addWithCarryToA(a);
                                break;
                case 0x90:      // SUB B
                                subtractFromA(b);
                                break;
                case 0x91:      // SUB C
                                subtractFromA(c);
                                break;
                case 0x92:      // SUB D
                                subtractFromA(d);
                                break;
                case 0x93:      // SUB E
                                subtractFromA(e);
                                break;
                case 0x94:      // SUB H
                                subtractFromA(h);
                                break;
                case 0x95:      // SUB L
                                subtractFromA(l);
                                break;
                case 0x96:      // SUB M
                                subtractFromA(memoryBus.read(l | (h << 8)));
                                cycles = 0x1C0;
                                break;
                case 0x97:      // SUB A
                                // Subtracting A from itself always gives A 0 with the zero bit set
                                // and the carry clear.
                                subtractFromA(a);
                                break;
                case 0x98:      // SBB B
                                subtractWithBorrowFromA(b);
                                break;
                case 0x99:      // SBB C
                                subtractWithBorrowFromA(c);
                                break;
                case 0x9A:      // SBB D
                                subtractWithBorrowFromA(d);
                                break;
                case 0x9B:      // SBB E
                                subtractWithBorrowFromA(e);
                                break;
                case 0x9C:      // SBB H
                                subtractWithBorrowFromA(h);
                                break;
                case 0x9D:      // SBB L
                                subtractWithBorrowFromA(l);
                                break;
                case 0x9E:      // SBB M
                                subtractWithBorrowFromA(memoryBus.read(l | (h << 8)));
                                cycles = 0x1C0;
                                break;
                case 0x9F:      // SBB A
                                // SBB A gives 0 with the carry clear, or 0xFF with the carry set,
                                // depending on the incoming carry.
                                subtractWithBorrowFromA(a);
                                break;
                case 0xA0:      // ANA B
                                a &= b;
                                setAndFlags(a);
                                break;
                case 0xA1:      // ANA C
                                a &= c;
                                setAndFlags(a);
                                break;
                case 0xA2:      // ANA D
                                a &= d;
                                setAndFlags(a);
                                break;
                case 0xA3:      // ANA E
                                a &= e;
                                setAndFlags(a);
                                break;
                case 0xA4:      // ANA H
                                a &= h;
                                setAndFlags(a);
                                break;
                case 0xA5:      // ANA L
                                a &= l;
                                setAndFlags(a);
                                break;
                case 0xA6:      // ANA M
                                a &= memoryBus.read(l | (h << 8));
                                setAndFlags(a);
                                cycles = 0x1C0;
                                break;
                case 0xA7:      // ANA A
                                setAndFlags(a);
                                break;
                case 0xA8:      // XRA B
                                a ^= b;
                                setLogicFlags(a);
                                break;
                case 0xA9:      // XRA C
                                a ^= c;
                                setLogicFlags(a);
                                break;
                case 0xAA:      // XRA D
                                a ^= d;
                                setLogicFlags(a);
                                break;
                case 0xAB:      // XRA E
                                a ^= e;
                                setLogicFlags(a);
                                break;
                case 0xAC:      // XRA H
                                a ^= h;
                                setLogicFlags(a);
                                break;
                case 0xAD:      // XRA L
                                a ^= l;
                                setLogicFlags(a);
                                break;
                case 0xAE:      // XRA M
                                a ^= memoryBus.read(l | (h << 8));
                                setLogicFlags(a);
                                cycles = 0x1C0;
                                break;
                case 0xAF:      // XRA A
                                // XRA A always yields 0, so A is cleared directly.
                                a = 0;
                                setLogicFlags(a);
                                break;
                case 0xB0:      // ORA B
                                a |= b;
                                setLogicFlags(a);
                                break;
                case 0xB1:      // ORA C
                                a |= c;
                                setLogicFlags(a);
                                break;
                case 0xB2:      // ORA D
                                a |= d;
                                setLogicFlags(a);
                                break;
                case 0xB3:      // ORA E
                                a |= e;
                                setLogicFlags(a);
                                break;
                case 0xB4:      // ORA H
                                a |= h;
                                setLogicFlags(a);
                                break;
                case 0xB5:      // ORA L
                                a |= l;
                                setLogicFlags(a);
                                break;
                case 0xB6:      // ORA M
                                a |= memoryBus.read(l | (h << 8));
                                setLogicFlags(a);
                                cycles = 0x1C0;
                                break;
                case 0xB7:      // ORA A
                                // ORA A leaves A unchanged and is run only for its flag update.
                                setLogicFlags(a);
                                break;
                case 0xB8:      // CMP B
                                // compareA takes the flags of A minus the operand, and A keeps its
                                // value.
                                compareA(b);
                                break;
                case 0xB9:      // CMP C
                                compareA(c);
                                break;
                case 0xBA:      // CMP D
                                compareA(d);
                                break;
                case 0xBB:      // CMP E
                                compareA(e);
                                break;
                case 0xBC:      // CMP H
                                compareA(h);
                                break;
                case 0xBD:      // CMP L
                                compareA(l);
                                break;
                case 0xBE:      // CMP M
                                compareA(memoryBus.read(l | (h << 8)));
                                cycles = 0x1C0;
                                break;
                case 0xBF:      // CMP A
                                compareA(a);
                                break;
                case 0xC0:      // RNZ
                                // A conditional return pops PC only when its test passes, costing
                                // 0x300 when taken and 0x180 when not. The tables set bit 0x40
                                // only for a zero result.
                                if ((flags & 0x40) == 0) {
                                    pc = popWord();
                                    cycles = 0x300;
                                } else {
                                    cycles = 0x180;
                                }
                                break;
                case 0xC1:      // POP B
                                // The low byte is popped into C first and the high byte into B,
                                // matching the order pushWord writes.
                                c = popByte();
                                b = popByte();
                                cycles = 0x280;
                                break;
                case 0xC2:      // JNZ
                                // jumpIf uses up the two operand bytes whether or not the branch
                                // is taken, and it returns its own cost.
                                cycles = jumpIf((flags & 0x40) == 0);
                                break;
                case 0xC3:      // JMP
                                // The target is read directly at PC rather than through fetchWord.
                                // PC does not need to be advanced because it is replaced.
                                pc = memoryBus.read(pc) | (memoryBus.read(pc + 1 & 0xFFFF) << 8);
                                cycles = 0x280;
                                break;
                case 0xC4:      // CNZ
                                {
                                    // The target is fetched before the test, so PC always ends
                                    // past the three-byte instruction. When the call is taken,
                                    // that address is what pushPc saves as the return address.
                                    final int addr = fetchWord();
                                    if ((flags & 0x40) == 0) {
                                        pushPc();
                                        pc = addr;
                                        cycles = 0x480;
                                    } else {
                                        cycles = 0x240;
                                    }
                                }
                                break;
                case 0xC5:      // PUSH B
                                pushWord(c, b);
                                cycles = 0x300;
                                break;
                case 0xC6:      // ADI
                                addToA(fetchByte());
                                cycles = 0x1C0;
                                break;
                case 0xC7:      // RST 0
                                pushPc();
                                // RST n jumps to n × 8, which is 0 here. The saved address is the
                                // byte after the one-byte opcode.
                                pc = 0x00 << 3;
                                cycles = 0x300;
                                break;
                case 0xC8:      // RZ
                                if ((flags & 0x40) != 0) {
                                    pc = popWord();
                                    cycles = 0x300;
                                } else {
                                    cycles = 0x180;
                                }
                                break;
                case 0xC9:      // RET
                                pc = popWord();
                                cycles = 0x280;
                                break;
                case 0xCA:      // JZ
                                cycles = jumpIf((flags & 0x40) != 0);
                                break;
                case 0xCB:      // RSTV
                                // The arithmetic tables set bit 0x02 on signed overflow, and the
                                // logic-flag tables always set it. When the bit is set, PC is
                                // saved and execution continues at 0x40.
                                if ((flags & 0x02) != 0) {
                                    pushPc();
                                    pc = 0x40;
                                    cycles = 0x300;
                                } else {
                                    cycles = 0x180;
                                }
                                break;
                case 0xCC:      // CZ
                                {
                                    final int addr = fetchWord();
                                    if ((flags & 0x40) != 0) {
                                        pushPc();
                                        pc = addr;
                                        cycles = 0x480;
                                    } else {
                                        cycles = 0x240;
                                    }
                                }
                                break;
                case 0xCD:      // CALL
                                {
                                    // The target is fetched first, so the saved return address is
                                    // the byte after the operand.
                                    final int addr = fetchWord();
                                    pushPc();
                                    pc = addr;
                                    cycles = 0x480;
                                }
                                break;
                case 0xCE:      // ACI
                                addWithCarryToA(fetchByte());
                                cycles = 0x1C0;
                                break;
                case 0xCF:      // RST 1
                                pushPc();
                                pc = 0x01 << 3;
                                cycles = 0x300;
                                break;
                case 0xD0:      // RNC
                                if ((flags & 0x01) == 0) {
                                    pc = popWord();
                                    cycles = 0x300;
                                } else {
                                    cycles = 0x180;
                                }
                                break;
                case 0xD1:      // POP D
                                e = popByte();
                                d = popByte();
                                cycles = 0x280;
                                break;
                case 0xD2:      // JNC
                                cycles = jumpIf((flags & 0x01) == 0);
                                break;
                case 0xD3:      // OUT
                                // The immediate byte is the port number, and A is written to it.
                                // The flags are unchanged.
                                portBus.write(fetchByte(), a);
                                cycles = 0x280;
                                break;
                case 0xD4:      // CNC
                                {
                                    final int addr = fetchWord();
                                    if ((flags & 0x01) == 0) {
                                        pushPc();
                                        pc = addr;
                                        cycles = 0x480;
                                    } else {
                                        cycles = 0x240;
                                    }
                                }
                                break;
                case 0xD5:      // PUSH D
                                pushWord(e, d);
                                cycles = 0x300;
                                break;
                case 0xD6:      // SUI
                                subtractFromA(fetchByte());
                                cycles = 0x1C0;
                                break;
                case 0xD7:      // RST 2
                                pushPc();
                                pc = 0x02 << 3;
                                cycles = 0x300;
                                break;
                case 0xD8:      // RC
                                if ((flags & 0x01) != 0) {
                                    pc = popWord();
                                    cycles = 0x300;
                                } else {
                                    cycles = 0x180;
                                }
                                break;
                case 0xD9:      // SHLX
                                {
                                    // L is stored at the address in DE and H at the byte after it,
                                    // with 0xFFFF wrapping to 0x0000.
                                    final int addr = d << 8 | e;
                                    memoryBus.write(addr, l);
                                    memoryBus.write(addr+1 & 0xFFFF, h);
                                    cycles = 0x280;
                                }
                                break;
                case 0xDA:      // JC
                                cycles = jumpIf((flags & 0x01) != 0);
                                break;
                case 0xDB:      // IN
                                this.a = portBus.read(fetchByte());
                                cycles = 0x280;
                                break;
                case 0xDC:      // CC
                                {
                                    final int addr = fetchWord();
                                    if ((flags & 0x01) != 0) {
                                        pushPc();
                                        pc = addr;
                                        cycles = 0x480;
                                    } else {
                                        cycles = 0x240;
                                    }
                                }
                                break;
                case 0xDD:      // JNK
                                // Bit 0x20 is written by the 16-bit increments and decrements,
                                // DSUB, addToHL and the arithmetic tables. This jump is taken when
                                // the bit is clear.
                                cycles = jumpIf((flags & 0x20) == 0);
                                break;
                case 0xDE:      // SBI
                                subtractWithBorrowFromA(fetchByte());
                                cycles = 0x1C0;
                                break;
                case 0xDF:      // RST 3
                                pushPc();
                                pc = 0x03 << 3;
                                cycles = 0x300;
                                break;
                case 0xE0:      // RPO
                                // Bit 0x04 is flagTable's parityFlag value for the last result.
                                // RPO returns when the bit is clear.
                                if ((flags & 0x04) == 0) {
                                    pc = popWord();
                                    cycles = 0x300;
                                } else {
                                    cycles = 0x180;
                                }
                                break;
                case 0xE1:      // POP H
                                l = popByte();
                                h = popByte();
                                cycles = 0x280;
                                break;
                case 0xE2:      // JPO
                                cycles = jumpIf((flags & 0x04) == 0);
                                break;
                case 0xE3:      // XTHL
                                {
                                    // L is swapped with the byte at SP, and H with the byte at
                                    // SP+1, which wraps. SP itself is unchanged.
                                    final int addr = sp + 1 & 0xFFFF;
                                    final int tmp = memoryBus.read(sp);
                                    memoryBus.write(sp, l);
                                    l = tmp;
                                    final int tmp2 = memoryBus.read(addr);
                                    memoryBus.write(addr, h);
                                    h = tmp2;
                                    cycles = 0x400;
                                }
                                break;
                case 0xE4:      // CPO
                                {
                                    final int addr = fetchWord();
                                    if ((flags & 0x04) == 0) {
                                        pushPc();
                                        pc = addr;
                                        cycles = 0x480;
                                    } else {
                                        cycles = 0x240;
                                    }
                                }
                                break;
                case 0xE5:      // PUSH H
                                pushWord(l, h);
                                cycles = 0x300;
                                break;
                case 0xE6:      // ANI
                                a &= fetchByte();
                                setAndFlags(a);
                                cycles = 0x1C0;
                                break;
                case 0xE7:      // RST 4
                                pushPc();
                                pc = 0x04 << 3;
                                cycles = 0x300;
                                break;
                case 0xE8:      // RPE
                                if ((flags & 0x04) != 0) {
                                    pc = popWord();
                                    cycles = 0x300;
                                } else {
                                    cycles = 0x180;
                                }
                                break;
                case 0xE9:      // PCHL
                                pc = l | (h << 8);
                                cycles = 0x180;
                                break;
                case 0xEA:      // JPE
                                cycles = jumpIf((flags & 0x04) != 0);
                                break;
                case 0xEB:      // XCHG
                                // Three XORs swap D with H, then E with L, without a temporary.
                                // The operands are separate fields, so equal values also swap
                                // correctly.
                                d ^= h;
                                h ^= d;
                                d ^= h;
                                e ^= l;
                                l ^= e;
                                e ^= l;
                                break;
                case 0xEC:      // CPE
                                {
                                    final int addr = fetchWord();
                                    if ((flags & 0x04) != 0) {
                                        pushPc();
                                        pc = addr;
                                        cycles = 0x480;
                                    } else {
                                        cycles = 0x240;
                                    }
                                }
                                break;
                case 0xED:      // LHLX
                                {
                                    final int addr = d << 8 | e;
                                    l = memoryBus.read(addr);
                                    h = memoryBus.read(addr+1 & 0xFFFF);
                                    cycles = 0x280;
                                }
                                break;
                case 0xEE:      // XRI
                                // The assignment inside the call updates A first and then passes
                                // the new value on for the flags. ORI below works the same way.
                                setLogicFlags(a ^= fetchByte());
                                cycles = 0x1C0;
                                break;
                case 0xEF:      // RST 5
                                pushPc();
                                pc = 0x05 << 3;
                                cycles = 0x300;
                                break;
                case 0xF0:      // RP
                                // Bit 0x80 holds bit 7 of the last table result. RP returns when
                                // it is clear.
                                if ((flags & 0x80) == 0) {
                                    pc = popWord();
                                    cycles = 0x300;
                                } else {
                                    cycles = 0x180;
                                }
                                break;
                case 0xF1:      // POP PSW
                                // Bit 3 of the popped flag byte is always dropped, keeping it
                                // clear as reset does.
                                flags = popByte() & 0xF7;
                                // A comes from the byte above the flags, so the pops run in the
                                // reverse order of PUSH PSW's writes.
                                a = popByte();
                                cycles = 0x280;
                                break;
                case 0xF2:      // JP
                                cycles = jumpIf((flags & 0x80) == 0);
                                break;
                case 0xF3:      // DI
                                // The isPending check at the start of this step may already have
                                // accepted an interrupt. Clearing interruptAcked drops it, so no
                                // interrupt is serviced in the step right after DI.
                                interruptEnable = 0;
                                maskBits = 0;
                                interruptAcked = false;
                                break;
                case 0xF4:      // CP
                                {
                                    final int addr = fetchWord();
                                    if ((flags & 0x80) == 0) {
                                        pushPc();
                                        pc = addr;
                                        cycles = 0x480;
                                    } else {
                                        cycles = 0x240;
                                    }
                                }
                                break;
                case 0xF5:      // PUSH PSW
                                // The flags go to the lower stack address and A to the higher one.
                                pushWord(flags, a);
                                cycles = 0x300;
                                break;
                case 0xF6:      // ORI
                                setLogicFlags(a |= fetchByte());
                                cycles = 0x1C0;
                                break;
                case 0xF7:      // RST 6
                                pushPc();
                                pc = 0x06 << 3;
                                cycles = 0x300;
                                break;
                case 0xF8:      // RM
                                if ((flags & 0x80) == 0) {
                                    cycles = 0x180;
                                } else {
                                    pc = popWord();
                                    cycles = 0x300;
                                }
                                break;
                case 0xF9:      // SPHL
                                sp = l | (h << 8);
                                cycles = 0x180;
                                break;
                case 0xFA:      // JM
                                cycles = jumpIf((flags & 0x80) != 0);
                                break;
                case 0xFB:      // EI
                                // EI sets both values that are tested against 8. The first check
                                // that sees interrupts enabled is the isPending call at the start
                                // of the next step.
                                interruptEnable = 8;
                                maskBits = 8;
                                break;
                case 0xFC:      // CM
                                {
                                    final int addr = fetchWord();
                                    if ((flags & 0x80) != 0) {
                                        pushPc();
                                        pc = addr;
                                        cycles = 0x480;
                                    } else {
                                        cycles = 0x240;
                                    }
                                }
                                break;
                case 0xFD:      // JK
                                cycles = jumpIf((flags & 0x20) == 0x20);
                                break;
                case 0xFE:      // CPI
                                compareA(fetchByte());
                                cycles = 0x1C0;
                                break;
                case 0xFF:      // RST 7
                                pushPc();
                                pc = 0x07 << 3;
                                cycles = 0x300;
                                break;
                // Every byte value has a case above, so this branch only covers fetchOpcode
                // results outside 0..0xFF.
                default:        cycles = 0x100;
                                break;
            }
        }
        return cycles;
    }

    /**
     * The byte at PC is read, and PC advances by one, wrapping at 0xFFFF.
     */
    private int fetchByte() {
        int addr = pc;
        pc = pc + 1 & 0xFFFF;
        return memoryBus.read(addr);
    }

    /**
     * A little-endian word is read at PC, and PC advances by two. The high byte comes from PC+1
     * wrapped, so an operand at 0xFFFF takes its high byte from 0x0000.
     */
    private int fetchWord() {
        int addr = pc;
        pc = pc + 2 & 0xFFFF;
        return memoryBus.read(addr) | (memoryBus.read(addr + 1 & 0xFFFF) << 8);
    }

    /**
     * Pops read upward: first the byte at SP, then SP rises by one with wrap.
     */
    private int popByte() {
        int addr = sp;
        sp = sp + 1 & 0xFFFF;
        return memoryBus.read(addr);
    }

    /**
     * The low byte is read at SP and the high byte at SP+1, then SP rises by two. This undoes one
     * pushWord or pushPc.
     */
    private int popWord() {
        int addr = sp;
        sp = sp + 2 & 0xFFFF;
        return memoryBus.read(addr) | (memoryBus.read(addr + 1 & 0xFFFF) << 8);
    }

    /**
     * When taken, PC becomes the operand word read with read() at a cost of 0x280. When not taken,
     * both bytes are visited with peek, PC skips them, and the cost is 0x1C0.
     */
    private int jumpIf(boolean condition) {
        if (condition) {
            pc = memoryBus.read(pc) | (memoryBus.read(pc + 1 & 0xFFFF) << 8);
            return 0x280;
        } else {
            memoryBus.peek(pc);
            memoryBus.peek(pc + 1 & 0xFFFF);
            pc = pc + 2 & 0xFFFF;
            return 0x1C0;
        }
    }

    /**
     * SP drops by two, with the high byte written at the old SP-1 and the low byte at the new SP,
     * so the word is stored little-endian. For example, SP 0x0000 puts hi at 0xFFFF and lo at
     * 0xFFFE, and SP ends at 0xFFFE.
     */
    private void pushWord(int lo, int hi) {
        memoryBus.write(sp - 1 & 0xFFFF, hi);
        sp = sp - 2 & 0xFFFF;
        memoryBus.write(sp, lo);
    }

    /**
     * This uses the same layout as pushWord for the 16-bit PC. Every caller runs it after PC has
     * moved past the instruction or operand, so the saved value is the return address.
     */
    private void pushPc() {
        memoryBus.write(sp - 1 & 0xFFFF, pc >>> 8);
        sp = sp - 2 & 0xFFFF;
        memoryBus.write(sp, pc & 0xFF);
    }

    /**
     * Only the old carry survives. Every other flag bit is taken from the table entry under mask
     * 0xFE.
     */
    private int increment(int val) {
        // incTable is the operand-1 row of the no-carry add plane, so val must be in 0..0xFF. For
        // example, val 0xFF gives result 0 with bits 0x40 and 0x10 set. The table's carry for that
        // case is dropped by the mask.
        final int next = incTable[val];
        flags = (flags & 0x01) | (next & 0xFE);
        return next >>> 8;
    }

    /**
     * decTable is the operand-1 row of the no-borrow subtract plane. For example, val 0x00 gives
     * 0xFF with bits 0x80 and 0x10 set. The table's borrow is dropped and the old carry is kept.
     */
    private int decrement(int val) {
        final int next = decTable[val];
        flags = (flags & 0x01) | (next & 0xFE);
        return next >>> 8;
    }

    /**
     * The parameters a, b and c hide the register fields. a is the already-updated low byte, b is
     * the high byte and c is the carry from the low byte. Bit 0x20 is set only when both bytes of
     * the result are 0, and bit 0x08 is cleared. For example, low 0x00, high 0xFF and carry 1
     * gives 0x00 and sets bit 0x20.
     */
    private int addWithCarry(int a, int b, int c) {
        final int next = b + c & 0xFF;
        flags = (flags & 0xD7) | ((a | next) == 0 ? 0x20 : 0);
        return next;
    }

    /**
     * c is either 0 or 0x00FFFFFF from the caller's unsigned shift, and its low byte 0xFF
     * decrements b modulo 256. Bit 0x20 is set only when both bytes end as 0xFF, and bit 0x08 is
     * cleared.
     */
    private int subtractWithBorrow(int a, int b, int c) {
        final int next = b + c & 0xFF;
        flags = (flags & 0xD7) | ((a & next) == 0xFF ? 0x20 : 0);
        return next;
    }

    /**
     * The table is indexed by the operand first and A second. Each entry holds the result byte in
     * bits 8 to 15 and the complete new flag byte below it, so the old flags are discarded. Both
     * indices must be in 0..0xFF.
     */
    private void addToA(int val) {
        final int r = addRowTable[val][a];
        flags = r & 0xFF;
        a = r >>> 8;
    }

    /**
     * flags & 1 chooses the plane: plane 0 for plain addition, plane 1 for addition plus one.
     */
    private void addWithCarryToA(int val) {
        final int r = addTable[flags & 1][val][a];
        flags = r & 0xFF;
        a = r >>> 8;
    }

    private void subtractFromA(int val) {
        final int r = subRowTable[val][a];
        flags = r & 0xFF;
        a = r >>> 8;
    }

    /**
     * With the carry set, plane 1 subtracts one more than subtractFromA does.
     */
    private void subtractWithBorrowFromA(int val) {
        final int r = subTable[flags & 1][val][a];
        flags = r & 0xFF;
        a = r >>> 8;
    }

    private void compareA(int val) {
        // Only the flag byte of A minus val is kept, and the result byte is ignored.
        flags = subRowTable[val][a] & 0xFF;
    }

    /**
     * r can reach 0x1FFFE. Bit 16 goes into the carry and, shifted right by 11, into bit 0x20. Bit
     * 0x08 is cleared and the other flags are kept. For example, HL 0xFFFF plus 1 gives HL 0x0000
     * with the carry and bit 0x20 set.
     */
    private void addToHL(int val) {
        final int r = (l | (h << 8)) + val;
        flags = (flags & 0xD6) | (r >>> 16) | ((r & 0x10000) >>> 11);
        l = r & 0xFF;
        h = (r >>> 8) & 0xFF;
        // Every DAD variant goes through here, so each one spends one idle bus cycle after the
        // registers are updated.
        memoryBus.idleCycle();
    }

    /**
     * andFlagTable differs from flagTable only by bit 0x10, which is always set. Of the old flags
     * only bit 0x20 survives, so the carry is cleared.
     */
    private void setAndFlags(int val) {
        flags = flags & 0x20 | andFlagTable[val];
    }

    /**
     * Unlike setAndFlags, this leaves bit 0x10 clear. Both clear the carry and keep only bit 0x20
     * of the old flags.
     */
    private void setLogicFlags(int val) {
        flags = flags & 0x20 | flagTable[val];
    }

    /**
     * A, B, C, D, E, H and L hold 0..0xFF, and PC and SP hold 0..0xFFFF. The table lookups index
     * arrays of 256 entries, so A and every operand must stay in byte range. In flags, 0x80 is the
     * result's bit 7, 0x40 zero, 0x10 nibble carry, 0x02 signed overflow and 0x01 carry.
     */
    private int pc, sp, a, flags, b, c, d, e, h, l;
    private InterruptController interrupts;
    /**
     * The isPending check of one step sets this flag and the next step consumes it. DI and reset
     * also clear it.
     */
    private boolean interruptAcked;
    private Disassembler8080 disassembler;
    /**
     * executeInstruction does all its memory and port traffic through these two fields.
     */
    private Memory memoryBus;
    private IoBus portBus;
    private ControlState portState;
    /**
     * This is 8 after EI and 0 after DI or reset. RIM ORs it into A.
     */
    private int maskBits;
    /**
     * SIM sets bit 7 (the latched output bit) and bits 0 to 2 (the latched mask bits).
     * getInterruptMask returns this value, and the tracer passes it on.
     */
    private int serialBits;

    /**
     * For a result byte, flagTable gives its bit 7, the zero bit, the parityFlag bit and a
     * constant bit 0x02.
     */
    private static final int[] flagTable;
    private static final int[] andFlagTable;
    /**
     * addTable and subTable are indexed [carry in][operand][A], and each entry is result << 8 |
     * flags.
     */
    private static final int[][][] addTable;
    private static final int[][][] subTable;
    /**
     * The row tables are the carry-in-0 planes themselves, not copies, so they share storage with
     * addTable and subTable.
     */
    private static final int[][] addRowTable;
    private static final int[][] subRowTable;
    /**
     * incTable and decTable are the operand-1 rows of those planes.
     */
    private static final int[] incTable;
    private static final int[] decTable;

    static {
        flagTable = new int[256];
        andFlagTable = new int[256];
        addTable = new int[2][256][256];
        subTable = new int[2][256][256];
        // The aliases are taken before the tables are filled. Because they refer to the same
        // arrays, the loop below fills them as well.
        addRowTable = addTable[0];
        subRowTable = subTable[0];
        incTable = addRowTable[1];
        decTable = subRowTable[1];
        for (int i = 0; i < 256; i++) {

            // Bit 0x02 is set for every index, so setLogicFlags and setAndFlags always leave it
            // set.
            flagTable[i] = i & 0x80 | parityFlag(i) | 0x02;
            andFlagTable[i] = flagTable[i] | 0x10;

        }
        // Zero is the only index that gets bit 0x40, and it is added after the loop.
        flagTable[0] |= 0x40;
        andFlagTable[0] |= 0x40;

        for (int i = 0; i < 256; ++i) {
            for (int j = 0; j < 256; ++j) {
                // i is A and j is the operand. value keeps bit 8, which becomes the carry.
                int value = i + j;
                int lowerByte = value & 255;
                // signedValue is the same sum with both bytes read as -128..127. Bit 0x02 is
                // derived from it.
                int signedValue = (byte) i + (byte) j;
                int overflow = (i & j | i & value | j & value) & 128;
                int pvBit = overflow >>> 2;
                // In the low byte of the entry: bit 0 is the carry (value >>> 8 is 0 or 1), 0x40
                // marks zero, 0x04 comes from flagTable and 0x80 is bit 7 of the sum. 0x10 is set
                // when the low nibble wrapped, and 0x20 is pvBit. 0x02 is set when bits 7 and 8 of
                // signedValue differ, meaning the signed sum is outside -128..127. For example,
                // 0x7F + 0x01 gives signedValue 128, which sets 0x02, and 0xFF + 0xFF gives -2,
                // which does not.
                addTable[0][j][i] = lowerByte << 8 | value >>> 8 | (lowerByte == 0 ? 0x40 : 0) | flagTable[lowerByte] & 0x04 | value & 0x80 | ((value & 15) < (i & 15) ? 0x10 : 0) | pvBit | (signedValue >>> 6 ^ signedValue >>> 7) & 0x02;
                ++value;
                lowerByte = value & 255;
                ++signedValue;
                // With a carry in, the nibble test becomes less-or-equal. For example, 0x0F + 0x00
                // + 1 has low nibble 0, which is not above 0x0F's low nibble, so 0x10 is set.
                addTable[1][j][i] = lowerByte << 8 | value >>> 8 | (lowerByte == 0 ? 0x40 : 0) | flagTable[lowerByte] & 0x04 | value & 0x80 | ((value & 15) - (i & 15) <= 0 ? 0x10 : 0) | pvBit | (signedValue >>> 6 ^ signedValue >>> 7) & 0x02;
                value = i - j;
                lowerByte = value & 255;
                signedValue = (byte) i - (byte) j;
                // For subtraction the operand is complemented (j ^ 255) in the pvBit expression.
                // The carry-in-1 entry below reuses the same pvBit value.
                pvBit = (i & (j ^ 255) | i & value | (j ^ 255) & value) & 128;
                int nextValue = pvBit >>> 2;
                // A negative value has bit 8 set, and that bit becomes the borrow in bit 0. For
                // example, 0x00 - 0x01 is -1, which gives result 0xFF with borrow 1. 0x10 is set
                // when the result's low nibble is above i's low nibble, as in 0x10 - 0x01 = 0x0F.
                subTable[0][j][i] = lowerByte << 8 | (value & 256) >>> 8 | (lowerByte == 0 ? 0x40 : 0) | flagTable[lowerByte] & 0x04 | value & 0x80 | ((value & 15) > (i & 15) ? 0x10 : 0) | nextValue | (signedValue >>> 6 ^ signedValue >>> 7) & 0x02;
                --value;
                lowerByte = value & 255;
                --signedValue;
                // With a borrow in, the nibble test becomes less-or-equal. For example, 0x10 -
                // 0x00 - 1 = 0x0F gives 0 - 15, which is not above 0, so 0x10 is set.
                subTable[1][j][i] = lowerByte << 8 | (value & 256) >>> 8 | (lowerByte == 0 ? 0x40 : 0) | flagTable[lowerByte] & 0x04 | value & 0x80 | ((i & 15) - (value & 15) <= 0 ? 0x10 : 0) | nextValue | (signedValue >>> 6 ^ signedValue >>> 7) & 0x02;
            }
        }
    }

    public final int getProcessorType() {
        return 2;
    }

    /**
     * The prefix of expr maps to a code from 0 to 7, or -1 when nothing matches. The checks use
     * prefixes only, so "MR1" also gives 3. When pc is -1 only codes 0 and 1 survive:
     * typeForName("MW", -1) is -1, but typeForName("IM:1", -1) is 1. A null expr throws
     * NullPointerException from startsWith.
     */
    public final int typeForName(String expr, int pc) {
        int result = -1;
        if (expr.startsWith("IM:0")) {
            result = 0;
        } else if (expr.startsWith("IM:1")) {
            result = 1;
        } else if (expr.startsWith("M1")) {
            result = 2;
        } else if (expr.startsWith("MR")) {
            result = 3;
        } else if (expr.startsWith("MW")) {
            result = 4;
        } else if (expr.startsWith("PC")) {
            result = 5;
        } else if (expr.startsWith("IN")) {
            result = 6;
        } else if (expr.startsWith("OT")) {
            result = 7;
        }
        if (pc == -1 && result != 0 && result != 1) {
            result = -1;
        }
        return result;
    }

    /**
     * When tracing, the interrupt state and the registers are handed to the disassembler before
     * the step runs, so the trace shows the state the step starts from.
     */
    public final int executeTraced() {
        if (tracing) {
            // pendingVector is asked for only when the previous step accepted an interrupt, which
            // is the one this step will service. Otherwise -1 is passed.
            disassembler.setInterruptWithFlags(interruptEnable == 8, interruptAcked ? interrupts.pendingVector() : -1, serialBits);
            // store regs
            disassembler.registers[0] = pc;
            // The indices match readRegister and storeRegister: 0 PC, 1 SP, 2 A, 3 flags, then B,
            // C, D, E, H and L.
            disassembler.registers[1] = sp;
            disassembler.registers[2] = a;
            disassembler.registers[3] = flags;
            disassembler.registers[4] = b;
            disassembler.registers[5] = c;
            disassembler.registers[6] = d;
            disassembler.registers[7] = e;
            disassembler.registers[8] = h;
            disassembler.registers[9] = l;
        }
        return executeInstruction();
    }

    /**
     * This returns the bits latched by SIM, not the controller mask that RIM reads.
     */
    public final int getInterruptMask() {
        return serialBits;
    }

    /**
     * The parameter named maskBits is a register index here and hides the field of the same name,
     * which is left untouched. For index 10, bit 3 of the value is cleared before the superclass
     * stores it.
     */
    public final int writeRegister(int maskBits, int value) {
        if (maskBits == 10) {
            value &= 0xFFF7;
        }
        return super.writeRegister(maskBits, value);
    }

    /**
     * Indices 0 to 9 map to PC, SP, A, flags, B, C, D, E, H and L. Any other index, including a
     * negative one, reads L.
     */
    protected final int readRegister(int r) {
        switch (r) {
            case 0: return pc;
            case 1: return sp;
            case 2: return a;
            case 3: return flags;
            case 4: return b;
            case 5: return c;
            case 6: return d;
            case 7: return e;
            case 8: return h;
            default: return l;
        }
    }

    /**
     * This uses the same mapping as readRegister, and any other index writes L. Values are stored
     * without masking, so a caller must keep bytes in 0..0xFF and PC and SP in 0..0xFFFF. For
     * example, A set to 0x100 would make the next ADD index past a 256-entry row and throw
     * ArrayIndexOutOfBoundsException.
     */
    protected final void storeRegister(int r, int v) {
        switch (r) {
            case 0: pc = v; break;
            case 1: sp = v; break;
            case 2: a = v; break;
            case 3: flags = v; break;
            case 4: b = v; break;
            case 5: c = v; break;
            case 6: d = v; break;
            case 7: e = v; break;
            case 8: h = v; break;
            default: l = v; break;
        }
    }

    final Disassembler8080 getDisassembler() {
        return disassembler;
    }

    /**
     * These buses carry every fetch, read, write and port access in executeInstruction. They are
     * separate from the memory and ioBus fields set by the constructor.
     */
    protected final void selectPorts(Memory mem, IoBus bus) {
        memoryBus = mem;
        portBus = bus;
    }

    /**
     * One instruction is written into dest, and the method returns what disassembleOne returns,
     * which is the address after that instruction. The call matches the one in disassemble except
     * that the fourth argument is flags and the fifth is false.
     */
    public final int disassembleLine(StringBuffer dest, int[] memory, int pc, int flags) {
        return Disassembler8080.disassembleOne(dest, memory, pc, flags, false, 2);
    }
}
