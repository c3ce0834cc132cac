package ch.tormelia.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * One call of a server's port over HTTP: the call number, the session id and the arguments are
 * posted Java-serialized to &lt;server&gt;/&lt;service&gt;/&lt;port&gt;; the answer is an error code, 0 followed by
 * the result Vector, or else followed by the error's message.
 */
public class HTTPCallClient
{
	private String url;
	private int call;
	private int sessionid;

	/**
	 * @param server the server's address, with or without its trailing "/" + service
	 */
	public HTTPCallClient(String server, String service, String port, int call, int sessionid)
	{
		// The service is appended only if missing. With service "GeoShop" and port "Client",
		// servers "S" and "S/GeoShop" both give "S/GeoShop/Client", while "S/" gives
		// "S//GeoShop/Client".
		if (!server.endsWith("/" + service))
		{
			server = server + "/" + service;
		}

		this.url = server + "/" + port;
		this.call = call;
		this.sessionid = sessionid;
	}

	public Vector execute(Vector arguments) throws HTTPCallException, IOException, ClassNotFoundException
	{
		HttpURLConnection c = (HttpURLConnection)new URL(this.url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);

		ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream());
		// The server must read in this order: int call, int session id, then the Vector.
		out.writeInt(this.call);
		out.writeInt(this.sessionid);
		out.writeObject(arguments);
		// Closing flushes the object stream's buffer; without it the request body may be
		// incomplete when the answer is read.
		out.close();

		ObjectInputStream in = new ObjectInputStream(c.getInputStream());

		try
		{
			int errorCode = in.readInt();

			if (errorCode != 0)
			{
				// The message is read with readUTF, so an error answer must carry it written by
				// writeUTF, not writeObject.
				throw new HTTPCallException(errorCode, in.readUTF());
			}

			return (Vector)in.readObject();
		}
		finally
		{
			// Closed whether the result is returned or an exception is thrown.
			in.close();
		}
	}
}
