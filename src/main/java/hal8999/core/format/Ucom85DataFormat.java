package hal8999.core.format;

/**
 * 8085 data: the same raw bytes as the 8080's.
 */
public final class Ucom85DataFormat extends Ucom80DataFormat {
}
