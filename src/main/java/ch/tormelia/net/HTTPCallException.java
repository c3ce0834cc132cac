package ch.tormelia.net;

/**
 * An error that the server answered to a call, with its error code.
 */
public class HTTPCallException extends Exception
{
	/**
	 * HTTPCallClient creates this only for a nonzero code.
	 */
	private int errorCode;

	public HTTPCallException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}
}
