package hal8999.core.format;

/**
 * 8085 object code: the same Intel HEX records as the 8080's.
 */
public final class Ucom85CodeFormat extends Ucom80CodeFormat {
}
