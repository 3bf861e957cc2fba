/*
 * Checked exception that the destination configurators throw when a destination id is not found or
 * is already taken; it offers the four standard Exception constructors.
 */
package welmeto.management.configuration.destinations;

public class FlexConfiguratorException extends Exception {
    private static final long serialVersionUID = -6105448765452791712L;

    public FlexConfiguratorException() {
    }

    public FlexConfiguratorException(String message) {
        super(message);
    }

    public FlexConfiguratorException(Throwable cause) {
        super(cause);
    }

    public FlexConfiguratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
