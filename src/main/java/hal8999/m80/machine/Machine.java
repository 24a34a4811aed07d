/*
 * Builds a board's parallel-port chip: a CRT display over the memory array, a PpiPorts object
 * joining keyboard, display and tape, and a Ppi driving those ports. The static loadBoardRoms runs
 * apart from any instance and copies two ROM images into memory.
 */
package hal8999.m80.machine;

import hal8999.core.TapeSignal;
import hal8999.i8080.disasm.CpuFileLoader;
import hal8999.core.io.chips.Ppi;
import app.m80.MachineConfig;
import hal8999.m80.display.CrtDisplay;
import hal8999.m80.hw.Keyboard;
import hal8999.m80.hw.PpiPorts;

public final class Machine {
    public PpiPorts ports;
    public final Ppi ppi;

    /**
     * The display and the ports are built before the Ppi because the Ppi is handed the ports
     * object.
     */
    Machine(MachineConfig config, int[] memory, Keyboard keyboard, TapeSignal tape) {
        CrtDisplay video = new CrtDisplay(config, memory);
        ports = new PpiPorts(keyboard, video, tape);
        ppi = new Ppi(ports, null);
    }

    /**
     * Loads slots 9 and 10 as two 4096-word blocks at 8192 and 12288, which together fill
     * 8192..16383.
     */
    public static void loadBoardRoms(MachineConfig config, int[] memory) {
        CpuFileLoader.loadImage("BIOS[R_BS]", memory, 8192, 4096, config.romFiles[9], config.romOffsets[9]);
        CpuFileLoader.loadImage("BIOS[USR3]", memory, 12288, 4096, config.romFiles[10], config.romOffsets[10]);
    }
}
