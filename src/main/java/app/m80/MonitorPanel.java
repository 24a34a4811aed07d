/*
 * Hands the machine window, panel size and launch settings unchanged to the shared panel base.
 */
package app.m80;

import app.gui.LaunchConfig;
import hal8999.app.gui.PanelBase;

public final class MonitorPanel extends PanelBase {
    public MonitorPanel(MachineWindow machine, int width, int height, LaunchConfig config) {
        super(machine, width, height, config);
    }
}
