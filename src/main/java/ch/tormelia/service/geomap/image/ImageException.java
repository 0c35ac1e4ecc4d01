/*
 * Defines a checked exception for image requests that carries a numeric error code and a message.
 * Each constructor folds any code from 100 to 999 into INTERFACE_ERROR. When no message was given,
 * getMessage builds one from the code and stores it in the message field, so later calls return
 * that stored text.
 */
package ch.tormelia.service.geomap.image;

public
class ImageException extends Exception {
	public static final int UNKNOWN_ERROR               = 1;
	public static final int NETWORK_ERROR               = 2;
	public static final int INTERFACE_ERROR             = 3;
	public static final int INVALID_USER_PASSWORD       = 1000;
	public static final int INSUFFICIENT_PRIVILEGE      = 1001;
	public static final int NO_ACTIVE_SESSION           = 1002;
	public static final int NO_ACTIVE_GRAPHIC_VIEW      = 1003;
	public static final int INSUFFICIENT_ORDER_ARGUMENTS= 1004;
	public static final int INVALID_USER                = 1005;
	
	private	int		errorcode;
	private	String	message;
	
	private
	ImageException() {
	}
	
	ImageException (
		int		errorcode
	) {
		// The range is inclusive: a code of 404 is stored as 3, while 99 and 1000 are kept as they
		// are.
		if (errorcode >= 100 && errorcode <= 999)
			this.errorcode = INTERFACE_ERROR;
		else
			this.errorcode = errorcode;
	}

	ImageException (
		int		errorcode,
		String	message
	) {
		if (errorcode >= 100 && errorcode <= 999)
			this.errorcode = INTERFACE_ERROR;
		else
			this.errorcode = errorcode;
		this.message = message;
	}

	public 
	String
	getMessage()	{
		// Only the two-argument constructor can set this, and only when its message argument is
		// not null.
		if (message != null)
			return message;
		
		switch (errorcode) {
			case NETWORK_ERROR:
				message	= "network error";
				break;
				
			case INTERFACE_ERROR:
				message = "interface error";
				break;
				
			case INVALID_USER_PASSWORD:
				message	= "invalid user / password";
				break;
	
			case INSUFFICIENT_PRIVILEGE:
				message	= "insufficient privilege";
				break;
	
			case NO_ACTIVE_SESSION:
				message = "no active session";
				break;

			case NO_ACTIVE_GRAPHIC_VIEW:
				message = "no active graphic view";
				break;

			case INSUFFICIENT_ORDER_ARGUMENTS:
				message = "insufficient order arguments";
				break;

			case INVALID_USER:
				message = "invalid user";
				break;

			// UNKNOWN_ERROR has no case of its own, so it lands here, as does any code outside the
			// listed constants, such as 5 or 2000.
			default:
				message = "unknown error";
				break;
		}
		
		return message;
	}
	
	public
	int getErrorCode() {
		return errorcode;
	}
}
