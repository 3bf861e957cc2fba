package welmeto.data.management;

/**
 * Thrown when a lookup finds no record, such as findFirst or findLast on an empty table.
 */
public class DataNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Missing data exception
	 * 
	 * @param message exception message
	 */
	public DataNotFoundException(String message) {
		super(message);
	}
}
