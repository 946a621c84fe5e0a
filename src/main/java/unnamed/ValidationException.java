/*
 * Checked exception that carries only a message string and passes it unchanged to Exception.
 */
package unnamed;

public final class ValidationException extends Exception{
	public ValidationException (String msg){
		super(msg);
	}
}
