/*
 * Checked exception, built with or without a message, that adds no state.
 */
package barcode.hint;

public final class WriterException extends Exception {

	public WriterException() {
		super();
	}

	public WriterException(String message) {
		super(message);
	}

}
