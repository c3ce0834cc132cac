package ch.tormelia.service.geoshop.client;

/**
 * A failed client call with its error code: 1 when the server could not be reached or answered
 * nothing usable, 1002 when the session is not connected, else the server's code.
 */
public class ClientException extends Exception
{
	private int errorCode;

	public ClientException(int errorCode)
	{
		// The default message names the code: 1002 gives "error 1002".
		this(errorCode, "error " + errorCode);
	}

	public ClientException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}
}
