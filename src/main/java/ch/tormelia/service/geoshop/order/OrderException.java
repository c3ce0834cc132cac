package ch.tormelia.service.geoshop.order;

/**
 * A failed order administration call with its error code: 1 when the server could not be
 * reached or answered nothing usable, 1002 when no session is connected, else the server's code.
 */
public class OrderException extends Exception
{
	private int errorCode;

	public OrderException(int errorCode)
	{
		// The default message names the code: 1002 gives "error 1002".
		this(errorCode, "error " + errorCode);
	}

	public OrderException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}
}
