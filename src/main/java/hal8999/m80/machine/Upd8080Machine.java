/*
 * Emulates a family of uPD8080/uPD8085 machines, with model numbers 0 to 8 choosing the parts. The
 * constructor builds the clock device, interrupt controller, key matrix, memory map and port
 * handler for the model, and for models 4 to 8 a BS board that shares the same RAM array. It then
 * wraps the CPU in a CpuFileLoader monitor and binds the peripherals to configuration slots.
 * runCycles drives the CPU, feeds each instruction's cycle count through the key matrix and/or CRT
 * into the clock, and calls clock.execute and keys.tick once per cycleSlice cycles, keeping the
 * remainder in cycleCarry between calls. connect must run before runCycles, because the run hands
 * ledDisplay to the key matrix.
 */
package hal8999.m80.machine;

import hal8999.core.ClockBase;
import hal8999.core.EmulatedDevice;
import hal8999.app.ConfigBase;
import hal8999.core.Peripheral;
import hal8999.core.Registry;
import hal8999.core.Toggle;
import hal8999.i8080.disasm.ControlPort;
import hal8999.i8080.disasm.CpuFileLoader;
import hal8999.i8080.disasm.Ucom80Cpu;
import hal8999.i8080.disasm.Ucom85Cpu;
import hal8999.core.i8080.io.DeviceRouter;
import hal8999.util.Debug;
import hal8999.util.DebugTable;
import app.m80.MachineConfig;
import hal8999.m80.boards.ModeSwitchedDevice;
import hal8999.m80.display.CrtDisplay;
import hal8999.m80.display.KeyMatrix;
import hal8999.m80.bus.handlers.BaseHandler;
import hal8999.m80.bus.handlers.ColumnHandler;
import hal8999.m80.bus.handlers.DualHandler;
import hal8999.m80.bus.handlers.ExtendedHandler;
import hal8999.m80.bus.handlers.MirrorHandler;
import hal8999.m80.bus.handlers.ModeHandler;
import hal8999.m80.memory.BaseMemory;
import hal8999.m80.memory.BasicMemory;
import hal8999.m80.memory.BsBoardMemory;
import hal8999.m80.memory.MitecMemory;
import hal8999.m80.memory.Mp80BsMemory;
import hal8999.m80.memory.Mp80Memory;
import hal8999.m80.memory.Mp85BsMemory;
import hal8999.m80.memory.Mp85Memory;
import hal8999.m80.memory.Mp85mkIIBsMemory;
import hal8999.m80.memory.Mp85mkIIMemory;

import java.io.File;

/**
 * One emulated machine whose parts are chosen once by model in the constructor; a field stays null
 * when the model has no such part, and every later method guards against that.
 */
public final class Upd8080Machine extends EmulatedDevice
{
	/**
	 * Handed to keyMatrix.attachOutput at the start of every runCycles call, and used by the LED
	 * filter and flicker hooks.
	 */
	private Registry ledDisplay;
	/**
	 * model selects the wiring in the constructor and the reset done by onControlKey; cycleSlice
	 * is the number of accumulated cycles between two clock.execute and keys.tick calls in the
	 * runner.
	 */
	private int model,cycleSlice;
	/**
	 * Holds the IntController, RstController or NmiController that the model picks; control keys
	 * raise interrupts through it.
	 */
	private NmiController interruptController;
	/**
	 * Per-model memory map over the shared 65,536-entry RAM array; it supplies wait cycles to
	 * every runner step and serves file load and save.
	 */
	private BaseMemory memory;
	/**
	 * Null only on model 8; the runner and shutdown check for it.
	 */
	private KeyMatrix keyMatrix;
	/**
	 * Display taken from the BS board, so it is non-null only on models 4 to 8.
	 */
	private CrtDisplay crt;
	/**
	 * Passed to the clock device and published as the base class's busState.
	 */
	private BusState bus;
	private Controller keys;
	/**
	 * A Ucom80Cpu when the configuration says 8080, otherwise a Ucom85Cpu.
	 */
	private ControlPort cpu;
	private BaseHandler portHandler;
	/**
	 * Built only on models 2, 3, 6 and 7; hardReset and onControlKey are the only places that
	 * reset it.
	 */
	private DeviceRouter deviceRouter;
	/**
	 * Built only on models 4 to 8. It receives the same RAM array, key controller and clock device
	 * as the main machine.
	 */
	private Machine bsBoard;
	/**
	 * Starts from the configured mode. toggleFlag flips single bits, and the whole value goes to
	 * the memory map when bit 0 or 1 changes.
	 */
	private int switchBits;
	/**
	 * Set from the switch definitions in attach and overwritten from the clock at the start of
	 * every runCycles call; isBoostActive reports it.
	 */
	private boolean boost;
	/**
	 * A ModeSwitchedDevice on models 2, 3, 6 and 7, which is what makes the casts in those
	 * constructor cases valid; a plain ClockBase on every other model.
	 */
	private ClockBase clockDevice;
	/**
	 * Cycles counted past the last slice boundary. Each runner starts from it and stores back into
	 * it, so a partial slice carries over to the next runCycles call.
	 */
	private int cycleCarry;
	
	// [ Debug特殊設定 ] ----------------------------------------------------------------------
	
	public static final DebugTable createDebugLabels(int id)
	{
		// Ids 9 to 12 return a table and any other id returns null. Id 9 holds the nine speed
		// labels, from x1/4 to x64.
		switch(id){
		case 9  : return new DebugTable(new String[]{"x1/4","x1/2","x1","x2","x4","x8","x16","x32","x64"},(byte)0);
		case 10 : return new DebugTable(new String[]{"Debug : Main CPU [#1]",null},255,(byte)0);
		case 11 : return new DebugTable(new String[]{"Trace : GUI Thread - Keycode","Trace : DEBUGGER - Register",null,null,null,null},255,(byte)0);
		case 12 : return new DebugTable();
		}
		return null;
	}
	
	public static final DebugTable createWaitConfig(int model,int waitCount){
		DebugTable dt = null;
		// Models 0 and 4 get a single WAIT entry, models 1 to 3 and 5 to 8 get an empty label
		// list, and any other model returns null without a mask.
		switch(model){
		case 0:case 4 :
			dt = new DebugTable(new String[]{"WAIT"},0xfffff,(byte)0);
			break;
		case 1:case 2:case 3:case 5:case 6:case 7:case 8 :
			dt = new DebugTable(new String[0],0xfffff,(byte)0);
			break;
		default : return null;
		}
		// Bits 1 to 15 of the mask are always set, and bit 0 follows waitCount. For example,
		// waitCount 0 gives 0xfffe and waitCount 1 gives 0xffff.
		dt.setMask(0xfffe | waitCount);
		return dt;
	}
	
	public static final int baseClock(int model)
	{
		int base;
		// Models 1, 2, 5, 6 and 8 run at 2,000,000 Hz and models 3 and 7 at 2,457,600 Hz. Model 0,
		// model 4 and any unlisted number fall to the default of 2,048,000 Hz. The chosen value is
		// logged before it is returned.
		switch(model){
		default: base = 2048000; break;
		case 8 : base = 2000000; break;
		case 5 : case 1: base = 2000000; break;
		case 6 : case 2: base = 2000000; break;
		case 7 : case 3: base = 2457600; break;
		}
		Debug.logValue("BASE CLOCK",base+"Hz");
		return base;
	}
	
	// ---------------------------------------------------------------------------------------
	//		Constructor.
	// ---------------------------------------------------------------------------------------
	
	public Upd8080Machine(MachineConfig ec)
	{
		super(ec);
		Peripheral[] peripherals;
		final int[] ram;
		
		this.model = ec.model;
		this.switchBits = ec.mode;
		// 0x8000<<1 gives 65,536 entries. The same array goes to the memory map and, on models
		// that have one, to the BS board.
		ram = new int[0x8000<<1];
		// One key controller serves the whole machine: it goes to the BS board, to the device
		// router or port handler, and to the runner's tick calls.
		keys = new Controller(ec);
		bus = new BusState();
		
		
		// Models 2, 3, 6 and 7 use a ModeSwitchedDevice clock, an IntController and a
		// DeviceRouter. Models 1 and 5 use a RstController, and the rest use an NmiController.
		// Models 4 to 8 add a BS board, whose display becomes crt. Model 8 creates no
		// KeyMatrix, and models 0 and 1 leave the peripherals array null.
		switch(this.model){
		
		// Model 2: an 8085 board with a mode-switched clock, whose port device is the only
		// peripheral. The key matrix is reached through a DeviceRouter by the ExtendedHandler.
		case 2:
			final PortDevice port2 = new PortDevice(ec);
			clockDevice = new ModeSwitchedDevice(ec,bus,port2);
			interruptController = new IntController();
			keyMatrix = new KeyMatrix(ec);
			deviceRouter = new DeviceRouter(keys,keyMatrix);
			memory = new Mp85Memory(ec,switchBits,ram);
			portHandler = new ExtendedHandler(ec,memory,deviceRouter,interruptController,(ModeSwitchedDevice)clockDevice);
			peripherals = new Peripheral[]{ port2 };
			break;
			
		// Model 6 is model 2 plus a BS board and bridge. The bridge comes first in the peripheral
		// array, so it binds to the first slot pair.
		case 6:
			final PortDevice port6 = new PortDevice(ec);
			clockDevice = new ModeSwitchedDevice(ec,bus,port6);
			interruptController = new IntController();
			keyMatrix = new KeyMatrix(ec);
			deviceRouter = new DeviceRouter(keys,keyMatrix);
			final Bridge bridge6 = new Bridge(ec);
			// The BS board is built before the memory map and the handler, because both of them
			// take it as an argument.
			bsBoard = new Machine(ec,ram,keys,clockDevice);
			crt = bsBoard.ports.getDisplay();
			memory = new Mp85BsMemory(ec,switchBits,ram,bsBoard);
			portHandler = new ExtendedHandler(ec,memory,deviceRouter,interruptController,(ModeSwitchedDevice)clockDevice,bsBoard,bridge6);
			peripherals = new Peripheral[]{bridge6,port6};
			break;
			
		// Model 3 mirrors model 2 but uses the mkII memory map and a ModeHandler.
		case 3:
			final PortDevice port3 = new PortDevice(ec);
			clockDevice = new ModeSwitchedDevice(ec,bus,port3);
			interruptController = new IntController();
			keyMatrix = new KeyMatrix(ec);
			deviceRouter = new DeviceRouter(keys,keyMatrix);
			memory = new Mp85mkIIMemory(ec,switchBits,ram);
			portHandler = new ModeHandler(ec,memory,deviceRouter,interruptController,(ModeSwitchedDevice)clockDevice);
			peripherals = new Peripheral[]{ port3 };
			break;
			
		// Model 7 is model 3 plus a BS board and bridge, ordered the same way as in model 6.
		case 7:
			final PortDevice port7 = new PortDevice(ec);
			clockDevice = new ModeSwitchedDevice(ec,bus,port7);
			interruptController = new IntController();
			keyMatrix = new KeyMatrix(ec);
			deviceRouter = new DeviceRouter(keys,keyMatrix);
			final Bridge bridge7 = new Bridge(ec);
			bsBoard = new Machine(ec,ram,keys,clockDevice);
			crt = bsBoard.ports.getDisplay();
			memory = new Mp85mkIIBsMemory(ec,switchBits,ram,bsBoard);
			portHandler = new ModeHandler(ec,memory,deviceRouter,interruptController,(ModeSwitchedDevice)clockDevice,bsBoard,bridge7);
			peripherals = new Peripheral[]{bridge7,port7};
			break;
			
		// Model 5 uses a plain clock with an RstController. Its ColumnHandler receives the keys
		// and the key matrix directly, since no DeviceRouter is built.
		case 5:
			clockDevice = new ClockBase(ec,bus);
			interruptController = new RstController();
			keyMatrix = new KeyMatrix(ec);
			final Bridge bridge5 = new Bridge(ec);
			bsBoard = new Machine(ec,ram,keys,clockDevice);
			crt = bsBoard.ports.getDisplay();
			memory = new BsBoardMemory(ec,switchBits,ram,bsBoard);
			portHandler = new ColumnHandler(ec,memory,keys,keyMatrix,interruptController,clockDevice,bsBoard,bridge5);
			peripherals = new Peripheral[]{ bridge5 };
			break;
			
		// Model 4 builds an NmiController, but the DualHandler is not given it; the CPU and the
		// control keys are the only users.
		case 4:
			clockDevice = new ClockBase(ec,bus);
			interruptController = new NmiController();
			keyMatrix = new KeyMatrix(ec);
			final Bridge bridge4 = new Bridge(ec);
			bsBoard = new Machine(ec,ram,keys,clockDevice);
			crt = bsBoard.ports.getDisplay();
			memory = new Mp80BsMemory(ec,switchBits,ram,bsBoard);
			portHandler = new DualHandler(ec,memory,keys,keyMatrix,clockDevice,bsBoard,bridge4);
			peripherals = new Peripheral[]{ bridge4 };
			break;
			
		// Model 1 is model 5 without the BS board or the bridge, so it has no peripherals.
		case 1:
			clockDevice = new ClockBase(ec,bus);
			interruptController = new RstController();
			keyMatrix = new KeyMatrix(ec);
			memory = new MitecMemory(ec,switchBits,ram);
			portHandler = new ColumnHandler(ec,memory,keys,keyMatrix,interruptController,clockDevice);
			peripherals = null;
			break;
			
		// Model 8 has no key matrix. Its MirrorHandler receives neither the key controller nor the
		// interrupt controller.
		case 8:
			clockDevice = new ClockBase(ec,bus);
			interruptController = new NmiController();
			final Bridge bridge8 = new Bridge(ec);
			bsBoard = new Machine(ec,ram,keys,clockDevice);
			crt = bsBoard.ports.getDisplay();
			memory = new BasicMemory(ec,switchBits,ram,bsBoard);
			portHandler = new MirrorHandler(ec,memory,bsBoard,bridge8,clockDevice);
			peripherals = new Peripheral[]{ bridge8 };
			break;
			
		// Model 0 and any model number not listed above take this wiring: an Mp80 memory map, a
		// DualHandler and no peripherals.
		default:
			clockDevice = new ClockBase(ec,bus);
			interruptController = new NmiController();
			keyMatrix = new KeyMatrix(ec);
			memory = new Mp80Memory(ec,switchBits,ram);
			portHandler = new DualHandler(ec,memory,keys,keyMatrix,clockDevice);
			peripherals = null;
			break;
			
		}
		// The CPU type follows the isMp80 flag rather than the model number. Only the 8080 CPU
		// gets a boot loader loaded at construction.
		if(ec.isMp80){
			cpu = new Ucom80Cpu(interruptController,memory,portHandler);
			cpu.loadBootLoader();
		}
		else          cpu = new Ucom85Cpu(interruptController,memory,portHandler);
		
		// The slice is about 1/600 of the configured clock, scaled by 64. For example, 2,048,000 /
		// 600 = 3,413, and 3,413 << 6 = 218,432 cycles per slice.
		this.cycleSlice = ((ec.cpuClock / 600)<<6);
		// The monitor drives single-stepping in runCycles and is refreshed after every file load
		// or save. Its label names the CPU type.
		this.monitor = new CpuFileLoader(cpu,memory,"m80",ec.isMp80?"uPD8080 ":"uPD8085 ");
		this.monitor.setLabels(ec.cpu1Names);
		
		// Bind the peripherals to their slot pairs; unused slots are cleared.
		int attachedCount = peripherals == null ? 0 : peripherals.length;
		// Null entries in the peripheral array are not counted. attachedCount is what each bind
		// call is told as the total.
		final int peripheralCount = attachedCount;
		for(int i = 0; i < peripheralCount; i++){
			if(peripherals[i] == null) attachedCount--;
		}
		if(attachedCount == 0){
			// No slots are touched in this case. Models 0 and 1 always end up here, because their
			// peripheral array is null.
			ec.deviceSlots = null;
		} else {
			int index = 0;
			// Slot pairs are walked in order, and pair n goes to peripheral n. Example: model 6
			// with six slots binds the bridge to pair 0 and the port device to pair 1, then writes
			// -1 into slots 4 and 5. ec.deviceSlots must be non-null whenever any peripheral is
			// attached.
			for(int slot = 0; slot < ec.deviceSlots.length; slot += 2){
				if(index < peripherals.length && peripherals[index] != null){
					peripherals[index].bind(ec,index,attachedCount);
				} else {
					ec.deviceSlots[slot] = -1;
					ec.deviceSlots[slot+1] = -1;
				}
				index++;
			}
		}
		// Publishes the parts to the base class fields that the runner, hardReset and bindWindows
		// read. display is null on models without a BS board.
		this.keyInput = keys;
		this.display = crt;
		this.devices = peripherals;
		this.busState = bus;
	}
	
	public final ClockBase getClockDevice(){ return clockDevice; }
	
	// ---------------------------------------------------------------------------------------
	//		Clock Control.
	// ---------------------------------------------------------------------------------------
	
	public final void attach(ConfigBase ec,Toggle switchDefs){
		// The switch state is read before the base class attach runs.
		boost = switchDefs.isEnabled();
		super.attach(ec,switchDefs);
	}
	
	public final void connect(Registry led,Registry screen,Registry keyScreen,Registry terminal)
	{
		this.ledDisplay = led;
		// The screen and the screen whose PC keys reach the machine are wired only on models with
		// a display. The port handler always receives the terminal.
		if(this.crt != null){
			super.connectScreens(screen,keyScreen);
		}
		this.portHandler.attach(terminal);
	}
	
	
	// ---------------------------------------------------------------------------------------
	//		Main Control Primitives.
	// ---------------------------------------------------------------------------------------
	
	protected final void disconnect(){
		// The base class teardown runs first, and then the LED registry is dropped; the LED hooks
		// must not be used after this.
		super.disconnect();
		ledDisplay = null;
	}
	
	/**
	 * resetRAM decides whether restoreMemory clears RAM, and the log line shows which kind of
	 * reset it was.
	 */
	protected final void hardReset(boolean resetRAM){
		Debug.println(resetRAM?"RESET.clear":"RESET");
		// The key input is deactivated before any device is reset. The port handler is reset last,
		// after memory has been restored.
		keys.setActive(false);
		if(this.devices != null){
			for(int i = 0; i < this.devices.length; i++){
				if(this.devices[i] != null) this.devices[i].reset();
			}
		}
		if(bsBoard != null) bsBoard.ppi.reset();
		if(crt != null) crt.resetState();
		// hardReset passes true to the router reset, while the reset-key path in onControlKey
		// passes false.
		if(deviceRouter != null) deviceRouter.reset(true);
		// The CPU and the interrupt controller are reset only after all peripherals and the
		// display.
		cpu.reset();
		interruptController.reset();
		clock.clear();
		memory.restoreMemory(resetRAM);
		portHandler.reset();
	}
	
	protected final void shutdown(){
		// keyMatrix is null on model 8 and crt on models 0 to 3, hence the checks. The
		// key input and port handler exist on every model.
		if(this.keyMatrix != null) this.keyMatrix.exit();
		if(this.crt != null) this.crt.exit();
		this.keys.exit();
		this.portHandler.exit();
	}
	
	/**
	 * Hands the base class's key screen to the key controller.
	 */
	protected final void bindWindows(){
		this.keys.bindScreen(this.keyScreen);
	}
	
	// ---------------------------------------------------------------------------------------
	//		Runner.
	// ---------------------------------------------------------------------------------------
	
	protected final void runCycles() throws InterruptedException
	{
		// The fields are copied into locals once, so trace and boost settings changed during the
		// run take effect only on the next call.
		boolean trace = this.traceEnabled;
		// boostShift scales each instruction's cycles before the memory wait cycles are added, so
		// waits are never scaled. A value of 0 leaves them unchanged, a negative value shifts left
		// (-1 turns 10 cycles into 20), and a positive value shifts right (2 turns 10 into 2).
		int boostParam = this.boostShift;
		int cycles;
		final boolean runSingleCycle = this.monitor.isSingleStep();
		
		// Kick port devices. ----------
		
		if(this.keyMatrix != null){
			// The second argument is true when the machine is not marked running.
			this.keyMatrix.attachOutput(this.ledDisplay,this.running == false);
		}
		if(this.crt != null){
			crt.attachScreen(screen);
		}
		
		// Start Processes. -------------------------------------------
		
		this.boost = this.clock.isBoostEnabled();
		// Single-step mode advances the CPU through monitor.step. It stops as soon as the monitor
		// reports a stop or running is cleared, and it then clears running itself.
		if(runSingleCycle){
			// Single-Step Runner --------------------------------------
			
			if(boost && !trace){				
				// crt is null only on models 0 to 3, which build no BS board. Every one
				// of those creates a KeyMatrix, so keyMatrix is non-null on this path. Model 8
				// has a display but no KeyMatrix, and it takes the display-only branch below.
				if(this.crt == null){
					// Standard (Boost Enabled) -----------------------
					
					cycles = this.cycleCarry;
					
					while(true){
						while(true){
							// The slice check runs before every step, so a full slice carried in
							// from the previous call is executed first.
							if(cycles >= this.cycleSlice){
								cycles -= this.cycleSlice;
								this.clock.execute();
								this.keys.tick();
							}
							// Cycle flow: CPU cycles, shifted by boostParam, plus memory waits go
							// to the key matrix. Whatever the key matrix returns goes to
							// clock.advance, and the clock's result is what accumulates toward the
							// slice.
							if(boostParam == 0) cycles += this.clock.advance(this.keyMatrix.addCycles(monitor.step() + memory.takeWaitCycles()));
							else if(boostParam < 0) cycles += this.clock.advance(this.keyMatrix.addCycles((monitor.step() << (-boostParam)) + memory.takeWaitCycles()));
							else cycles += this.clock.advance(this.keyMatrix.addCycles((monitor.step() >>> boostParam) + memory.takeWaitCycles()));
							
							if(monitor.isStopped() || running == false) break;
						}
						break;
					}
					this.cycleCarry = cycles;
				} else {
					// A display without a key matrix can only be model 8, so the cycles pass
					// through the CRT alone.
					if(keyMatrix == null){
						
						// Standard (Boost Enabled) -----------------------
						
						cycles = this.cycleCarry;
						while(true){
							while(true){
								if(cycles >= this.cycleSlice){
									cycles -= this.cycleSlice;
									this.clock.execute();
									this.keys.tick();
								}
								if(boostParam == 0) cycles += this.clock.advance(this.crt.addCycles(monitor.step() + memory.takeWaitCycles()));
								else if(boostParam < 0) cycles += this.clock.advance(this.crt.addCycles((monitor.step() << (-boostParam)) + memory.takeWaitCycles()));
								else cycles += this.clock.advance(this.crt.addCycles((monitor.step() >>> boostParam) + memory.takeWaitCycles()));
								
								if(monitor.isStopped() || running == false) break;
							}
							break;
						}
						this.cycleCarry = cycles;
					} else {
						
						// Standard (Boost Enabled) -----------------------
						
						cycles = this.cycleCarry;
						while(true){
							while(true){
								if(cycles >= this.cycleSlice){
									cycles -= this.cycleSlice;
									this.clock.execute();
									this.keys.tick();
								}
								// With both parts present, the CRT sees the cycles first and the
								// key matrix receives the CRT's result.
								if(boostParam == 0) cycles += this.clock.advance(this.keyMatrix.addCycles(this.crt.addCycles(monitor.step() + memory.takeWaitCycles())));
								else if(boostParam < 0) cycles += this.clock.advance(this.keyMatrix.addCycles(this.crt.addCycles((monitor.step() << (-boostParam)) + memory.takeWaitCycles())));
								else cycles += this.clock.advance(this.keyMatrix.addCycles(this.crt.addCycles((monitor.step() >>> boostParam) + memory.takeWaitCycles())));
								if(monitor.isStopped() || running == false) break;
							}
							break;
						}
						this.cycleCarry = cycles;
					}
				}
			} else {
				// Traced run --------------------------
				
				clock.beginTrace(trace);
				if(this.crt == null){
					// Standard ---------------------------------------
					
					cycles = this.cycleCarry;
					
					while(true){
						while(true){
							if(cycles >= this.cycleSlice){
								cycles -= this.cycleSlice;
								this.clock.executeTraced(trace);
								this.keys.tick();
							}
							// Same flow as the boosted single step, but through advanceTraced.
							if(boostParam == 0) cycles += this.clock.advanceTraced(this.keyMatrix.addCycles(monitor.step() + memory.takeWaitCycles()));
							else if(boostParam < 0) cycles += this.clock.advanceTraced(this.keyMatrix.addCycles((monitor.step() << (-boostParam)) + memory.takeWaitCycles()));
							else cycles += this.clock.advanceTraced(this.keyMatrix.addCycles((monitor.step() >>> boostParam) + memory.takeWaitCycles()));
							
							if(monitor.isStopped() || running == false) break;
						}
						break;
					}
					this.cycleCarry = cycles;
				} else {
					if(keyMatrix == null){
						
						// Standard ---------------------------------------
						
						cycles = this.cycleCarry;
						while(true){
							while(true){
								if(cycles >= this.cycleSlice){
									cycles -= this.cycleSlice;
									this.clock.executeTraced(trace);
									this.keys.tick();
								}
								if(boostParam == 0) cycles += this.clock.advanceTraced(this.crt.addCycles(monitor.step() + memory.takeWaitCycles()));
								else if(boostParam < 0) cycles += this.clock.advanceTraced(this.crt.addCycles((monitor.step() << (-boostParam)) + memory.takeWaitCycles()));
								else cycles += this.clock.advanceTraced(this.crt.addCycles((monitor.step() >>> boostParam) + memory.takeWaitCycles()));
								
								if(monitor.isStopped() || running == false) break;
							}
							break;
						}
						this.cycleCarry = cycles;
					} else {
						
						// Standard ---------------------------------------
						
						cycles = this.cycleCarry;
						while(true){
							while(true){
								if(cycles >= this.cycleSlice){
									cycles -= this.cycleSlice;
									this.clock.executeTraced(trace);
									this.keys.tick();
								}
								if(boostParam == 0) cycles += this.clock.advanceTraced(this.keyMatrix.addCycles(this.crt.addCycles(monitor.step() + memory.takeWaitCycles())));
								else if(boostParam < 0) cycles += this.clock.advanceTraced(this.keyMatrix.addCycles(this.crt.addCycles((monitor.step() << (-boostParam)) + memory.takeWaitCycles())));
								else cycles += this.clock.advanceTraced(this.keyMatrix.addCycles(this.crt.addCycles((monitor.step() >>> boostParam) + memory.takeWaitCycles())));
								
								if(monitor.isStopped() || running == false) break;
							}
							break;
						}
						this.cycleCarry = cycles;
					}
				}
			}
			// Single-step mode leaves the machine stopped after the monitor halts it.
			this.running = false;
		} else {
			// Continuous Runner --------------------------------------
			
			if(this.boost && !trace){				
				if(this.crt == null){
					// Standard (Boost Enabled) -----------------------
					
					cycles = this.cycleCarry;
					// Handles at most one carried slice before the loop. Any surplus left after
					// that stays in cycles for the next boundary.
					if(cycles >= this.cycleSlice){
						cycles -= this.cycleSlice;
						this.clock.execute();
						this.keys.tick();
					}
					if(boostParam == 0){
						// Boost無し --------------------
						
						while(running){
							while(true){
								cycles += this.clock.advance(this.keyMatrix.addCycles(this.cpu.runInstruction() + memory.takeWaitCycles()));
								if(cycles >= this.cycleSlice) break;
							}
							// One slice is subtracted even when the last instruction overshot, so
							// the excess counts toward the next slice. Example: a slice of 218,432
							// reached at 218,440 keeps 8.
							cycles -= this.cycleSlice;
							this.clock.execute();
							this.keys.tick();
						}
					} else if(boostParam < 0){
						// A negative boostParam is negated once, so each instruction can shift
						// left by a positive amount.
						final int boostRev = -boostParam;
						while(running){
							while(true){
								cycles += this.clock.advance(this.keyMatrix.addCycles((this.cpu.runInstruction() << boostRev) + memory.takeWaitCycles()));
								if(cycles >= this.cycleSlice) break;
							}
							cycles -= this.cycleSlice;
							this.clock.execute();
							this.keys.tick();
						}
					} else {
						while(running){
							while(true){
								cycles += this.clock.advance(this.keyMatrix.addCycles((this.cpu.runInstruction() >>> boostParam) + memory.takeWaitCycles()));
								if(cycles >= this.cycleSlice) break;
							}
							cycles -= this.cycleSlice;
							this.clock.execute();
							this.keys.tick();
						}
					}
					// The remainder is saved only after running has been cleared.
					this.cycleCarry = cycles;
				} else {
					// Model 8 path: the CRT alone receives the cycles.
					if(keyMatrix == null){
						
						// Standard (Boost Enabled) -----------------------
						
						cycles = this.cycleCarry;
						if(cycles >= this.cycleSlice){
							cycles -= this.cycleSlice;
							this.clock.execute();
							this.keys.tick();
						}
						if(boostParam == 0){
							// Boost無し --------------------
							
							while(running){
								while(true){
									// The CRT's return value, not the raw count, is what the clock
									// advances by.
									cycles += this.clock.advance(this.crt.addCycles(this.cpu.runInstruction() + memory.takeWaitCycles()));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.execute();
								this.keys.tick();
							}
						} else if(boostParam < 0){
							final int boostRev = -boostParam;
							while(running){
								while(true){
									cycles += this.clock.advance(this.crt.addCycles((this.cpu.runInstruction() << boostRev) + memory.takeWaitCycles()));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.execute();
								this.keys.tick();
							}
						} else {
							while(running){
								while(true){
									cycles += this.clock.advance(this.crt.addCycles((this.cpu.runInstruction() >>> boostParam) + memory.takeWaitCycles()));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.execute();
								this.keys.tick();
							}
						}
						this.cycleCarry = cycles;
					} else {
						
						// Standard (Boost Enabled) -----------------------
						
						cycles = this.cycleCarry;
						if(cycles >= this.cycleSlice){
							cycles -= this.cycleSlice;
							this.clock.execute();
							this.keys.tick();
						}
						if(boostParam == 0){
							// Boost無し --------------------
							
							while(running){
								while(true){
									cycles += this.clock.advance(this.keyMatrix.addCycles(this.crt.addCycles(this.cpu.runInstruction() + memory.takeWaitCycles())));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.execute();
								this.keys.tick();
							}
						} else if(boostParam < 0){
							final int boostRev = -boostParam;
							while(running){
								while(true){
									cycles += this.clock.advance(this.keyMatrix.addCycles(this.crt.addCycles((this.cpu.runInstruction() << boostRev) + memory.takeWaitCycles())));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.execute();
								this.keys.tick();
							}
						} else {
							while(running){
								while(true){
									cycles += this.clock.advance(this.keyMatrix.addCycles(this.crt.addCycles((this.cpu.runInstruction() >>> boostParam) + memory.takeWaitCycles())));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.execute();
								this.keys.tick();
							}
						}
						this.cycleCarry = cycles;
					}
				}
			} else {
				// Traced run ---------------------------------
				
				clock.beginTrace(trace);
				if(this.crt == null){
					// Standard ---------------------------------------
					
					cycles = this.cycleCarry;
					if(cycles >= this.cycleSlice){
						cycles -= this.cycleSlice;
						this.clock.executeTraced(trace);
						this.keys.tick();
					}
					if(boostParam == 0){
						// Boost無し --------------------
						
						while(running){
							while(true){
								cycles += this.clock.advanceTraced(this.keyMatrix.addCycles(this.cpu.runInstruction() + memory.takeWaitCycles()));
								if(cycles >= this.cycleSlice) break;
							}
							cycles -= this.cycleSlice;
							this.clock.executeTraced(trace);
							this.keys.tick();
						}
					} else if(boostParam < 0){
						final int boostRev = -boostParam;
						while(running){
							while(true){
								cycles += this.clock.advanceTraced(this.keyMatrix.addCycles((this.cpu.runInstruction() << boostRev) + memory.takeWaitCycles()));
								if(cycles >= this.cycleSlice) break;
							}
							cycles -= this.cycleSlice;
							this.clock.executeTraced(trace);
							this.keys.tick();
						}
					} else {
						while(running){
							while(true){
								cycles += this.clock.advanceTraced(this.keyMatrix.addCycles((this.cpu.runInstruction() >>> boostParam) + memory.takeWaitCycles()));
								if(cycles >= this.cycleSlice) break;
							}
							cycles -= this.cycleSlice;
							this.clock.executeTraced(trace);
							this.keys.tick();
						}
					}
					this.cycleCarry = cycles;
				} else {
					if(keyMatrix == null){
						
						// Standard ---------------------------------------
						
						cycles = this.cycleCarry;
						if(cycles >= this.cycleSlice){
							cycles -= this.cycleSlice;
							this.clock.executeTraced(trace);
							this.keys.tick();
						}
						if(boostParam == 0){
							// Boost無し --------------------
							
							while(running){
								while(true){
									cycles += this.clock.advanceTraced(this.crt.addCycles(this.cpu.runInstruction() + memory.takeWaitCycles()));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.executeTraced(trace);
								this.keys.tick();
							}
						} else if(boostParam < 0){
							final int boostRev = -boostParam;
							while(running){
								while(true){
									cycles += this.clock.advanceTraced(this.crt.addCycles((this.cpu.runInstruction() << boostRev) + memory.takeWaitCycles()));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.executeTraced(trace);
								this.keys.tick();
							}
						} else {
							while(running){
								while(true){
									cycles += this.clock.advanceTraced(this.crt.addCycles((this.cpu.runInstruction() >>> boostParam) + memory.takeWaitCycles()));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.executeTraced(trace);
								this.keys.tick();
							}
						}
						this.cycleCarry = cycles;
					} else {
						
						// Standard ---------------------------------------
						
						cycles = this.cycleCarry;
						if(cycles >= this.cycleSlice){
							cycles -= this.cycleSlice;
							this.clock.executeTraced(trace);
							this.keys.tick();
						}
						if(boostParam == 0){
							// Boost無し --------------------
							
							while(running){
								while(true){
									cycles += this.clock.advanceTraced(this.keyMatrix.addCycles(this.crt.addCycles(this.cpu.runInstruction() + memory.takeWaitCycles())));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.executeTraced(trace);
								this.keys.tick();
							}
						} else if(boostParam < 0){
							final int boostRev = -boostParam;
							while(running){
								while(true){
									cycles += this.clock.advanceTraced(this.keyMatrix.addCycles(this.crt.addCycles((this.cpu.runInstruction() << boostRev) + memory.takeWaitCycles())));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.executeTraced(trace);
								this.keys.tick();
							}
						} else {
							while(running){
								while(true){
									cycles += this.clock.advanceTraced(this.keyMatrix.addCycles(this.crt.addCycles((this.cpu.runInstruction() >>> boostParam) + memory.takeWaitCycles())));
									if(cycles >= this.cycleSlice) break;
								}
								cycles -= this.cycleSlice;
								this.clock.executeTraced(trace);
								this.keys.tick();
							}
						}
						this.cycleCarry = cycles;
					}
				}
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------
	//		Property.
	// ---------------------------------------------------------------------------------------
	
	public final boolean isBoostActive(){ return this.boost; }
	
	// ---------------------------------------------------------------------------------------
	//		Interactions.
	// ---------------------------------------------------------------------------------------
	
	public final boolean onControlKey(int keyCode,boolean pressed)
	{
		// An inactive machine ignores every key and reports true.
		if(!active) return true;
		// Keys -4 and -2 both call raise, and -3 raises vector 2. Each returns false on press and
		// true on release.
		if(keyCode == -4){
			if(pressed){
				interruptController.raise();
				return false;
			}
			return true;
		} else if(keyCode == -3){
			if(pressed){
				interruptController.raiseVector(2);
				return false;
			}
			return true;
		} else if(keyCode == -2){
			if(pressed){
				interruptController.raise();
				return false;
			}
			return true;
		}
		// Any other key code halts the machine on press. It also resets the key matrix on models 1
		// and 5, or resets the router with false on models 2 and 6, and returns true. Models 3 and
		// 7 get no router reset here. On release the machine is released and the method returns
		// false.
		if(pressed){
			halt();
			switch(model){
			case 1: case 5:
				keyMatrix.reset();
				break;
			case 2: case 6:
				deviceRouter.reset(false);
			}
			return true;
		} 
		release(false);
		return false;
	}
	
	public final boolean toggleFlag(int switchNo)
	{
		// Flips bit switchNo of the switch state. Only bits 0 and 1 reach the memory map, which
		// then receives the whole updated value. The method returns true when the bit is now
		// clear. Example: switchBits 0b10 with switchNo 1 becomes 0, so it returns true.
		final int flagMask = 1 << switchNo;
		this.switchBits ^= flagMask;
		
		switch(switchNo)
		{
		case 0: case 1:
			memory.setMemoryWait(this.switchBits);
			break;
		}
		
		if((this.switchBits & flagMask) == 0x00) return true;
		return false;
	}
	
	// ---------------------------------------------------------------------------------------
	//		Periferial wire-hooks.
	// ---------------------------------------------------------------------------------------
	
	public final boolean toggleLedFilter(){
		// ledDisplay is set by connect and cleared by disconnect, so these hooks work only between
		// the two.
		return this.ledDisplay.toggleFilter();
	}
	
	/**
	 * Returns whatever the LED registry reports for the requested level.
	 */
	public final int setLedFlicker(int level){
		return this.ledDisplay.setFlickerLevel(level);
	}
	
	// ---------------------------------------------------------------------------------------
	//		Misc Informs.
	// ---------------------------------------------------------------------------------------
	
	public final boolean supportsSpeedBoost(){ return true; }
	
	/**
	 * Halts the machine before showing the notice.
	 */
	public final void showDebuggerNotice(){
		halt();
		Debug.showNotice("Util:1","デバッガ(メモリエディタ)をご利用ください");
	}
	
	/**
	 * Halts the machine, then shows a notice.
	 */
	public final void showMemoryMapNotice(){
		halt();
		Debug.showNotice("MemoryMap","未実装");
	}
	
	// ---------------------------------------------------------------------------------------
	//		Misc functions.
	// ---------------------------------------------------------------------------------------
	
	public final File loadFile(File targFile){
		// Halts before memory is copied, so the image reflects a stopped CPU. The same file object
		// is returned.
		halt();
		int re;
		// The buffer starts as a copy of all 65,536 memory entries, so loadImage sees the current
		// contents; a VRAM mirror is masked, so that it does not overwrite the loaded VRAM. Its
		// result is split into the low 16 bits and the bits above them, which store takes as
		// separate arguments. Example: 0x00200100 gives 0x0100 and 0x20.
		final int[] ba = new int[65536];
		memory.dumpBank(ba,0);
		memory.maskRegion(ba,0);
		re = CpuFileLoader.loadImage(null,ba,0,targFile);
		memory.loadBank(0,ba,re & 0xffff,re >>> 16);
		// The monitor is refreshed after memory changes, so its view matches the loaded image.
		this.monitor.refresh();
		return targFile;
	}
	
	/**
	 * Unlike loadFile, the dump is not masked before saveImage. The range that saveImage reports
	 * is then written back through loadBank, and the monitor is refreshed.
	 */
	public final File saveFile(File targFile){
		halt();
		int re;
		final int[] ba = new int[65536];
		memory.dumpBank(ba,0);
		re = CpuFileLoader.saveImage(null,ba,0,targFile);
		memory.loadBank(0,ba,re & 0xffff,re >>> 16);
		this.monitor.refresh();
		return targFile;
	}
	
}
