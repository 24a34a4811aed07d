package hal8999.core;

import java.io.File;

/**
 * The device type every part is wired through. Each method does nothing by default, since every
 * implementer covers only the calls that reach it.
 */
public interface Registry {
	// PPI owner: output ports, input ports and the mode word.

	default void onPortA(int value) {
	}

	default void onPortB(int value) {
	}

	/** inMask has the bits of the halves set as inputs. */
	default void onPortC(int value, int inMask) {
	}

	default int inputPortA() {
		return 0xff;
	}

	default int inputPortB() {
		return 0xff;
	}

	default int inputPortC() {
		return 0xff;
	}

	/** A mode word was written: every port is cleared. */
	default void onModeSet() {
	}

	// Screens: the LED rows and the CRT frame.

	default void attachBuffer(int[] rows) {
	}

	default void attachBuffer(int[] frame, int background) {
	}

	default void attachBuffer(int[] frame, int background, boolean clear) {
	}

	default void beginFrame() {
	}

	default void repaint(int x, int y) {
	}

	default void update(int row) {
	}

	default void refresh() {
	}

	default void redraw() {
	}

	default void saveImage(File file) {
	}

	default void saveImageRegion(File file, int x, int y) {
	}

	/** Sets the LED flicker level and returns it. */
	default int setFlickerLevel(int level) {
		return level;
	}

	/** The LED Filter item: switches the filter and returns its new state. */
	default boolean toggleFilter() {
		return false;
	}

	default void exit() {
	}

	// Keys and the serial terminal.

	default void press(int code) {
	}

	default void release(int code) {
	}

	/** A PC key code. */
	default void keyPressed(int keyCode) {
	}

	default void keyReleased(int keyCode) {
	}

	/** Sends the window's PC keys to keys. */
	default void bindKeys(Registry keys) {
	}

	/** The keypad panel the keypad map of the PC keys presses. */
	default void setKeypad(Registry panel) {
	}

	/** Presses or releases keypad key index. */
	default void pushKey(int index, boolean down) {
	}

	default void print(int value) {
	}

	default void setKeyboard(Logger keyboard) {
	}

	default void requestIrq() {
	}

	/** Sound: n more bus cycles have run. */
	default int fillBuffer(int n) {
		return n;
	}

	/** Carries out a state posted to the GUI thread. */
	default void applyState(int state) {
	}

	/** Tells a tracer that the machine has stopped or its memory changed. */
	default void refreshControls() {
	}
}
