package unnamed;

public final class ValidationException extends Exception{
	ValidationException (String msg){
		super(msg);
	}
}
