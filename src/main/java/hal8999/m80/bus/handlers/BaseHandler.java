/*
 * Common base for port handlers: reset is required, while exit and attach do nothing unless
 * overridden.
 */
package hal8999.m80.bus.handlers;

import hal8999.core.Registry;
import hal8999.i8080.disasm.IoBus;
import hal8999.m80.boards.NullPpiBoard;

public abstract class BaseHandler extends IoBus {

    public NullPpiBoard ppiBoard;

    public abstract void reset();

    public void exit() { }

    public void attach(Registry device) { }

}
