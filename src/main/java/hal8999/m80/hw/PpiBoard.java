package hal8999.m80.hw;

import hal8999.core.TapeSignal;
import hal8999.core.chip.cpu.RomImage;
import hal8999.core.chip.io.Ppi;
import app.m80.M80Config;
import hal8999.m80.hw.video.VideoDisplay;

public final class PpiBoard {
    public PpiPorts ports;
    public final Ppi ppi;

    PpiBoard(M80Config config, int[] memory, Keyboard keyboard, TapeSignal tape) {
        VideoDisplay video = new VideoDisplay(config, memory);
        ports = new PpiPorts(keyboard, video, tape);
        ppi = new Ppi(ports, null);
    }

    /**
     * Loads slots 9 and 10 as two 4096-word blocks at 8192 and 12288, which together fill
     * 8192..16383.
     */
    public static void loadBsRoms(M80Config config, int[] memory) {
        RomImage.load("BIOS[R_BS]", memory, 8192, 4096, config.romFiles[9], config.romAddresses[9]);
        RomImage.load("BIOS[USR3]", memory, 12288, 4096, config.romFiles[10], config.romAddresses[10]);
    }
}
