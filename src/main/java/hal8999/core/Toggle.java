package hal8999.core;

/**
 * A switch the machine reads, such as the Boost menu item.
 */
public interface Toggle {
	boolean isEnabled();
}
