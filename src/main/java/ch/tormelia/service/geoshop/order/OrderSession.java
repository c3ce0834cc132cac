/*
 * Connects to the remote GeoShop Order service over HTTP and keeps one shared active session for
 * OrderAdmin to use. connect must run first. It sends the user and password as call 0, reads a
 * session id and a product list from the reply, then builds calls 1 to 4 bound to that id and
 * makes itself active. Later requests go through the static active session, not through this
 * instance.
 */
package ch.tormelia.service.geoshop.order;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

public class OrderSession
{
	private static final String service = "GeoShop";
	private static final String port = "Order";
	/**
	 * Shared by all instances; null until connect succeeds or setActiveSession is given a session.
	 */
	private static OrderSession activeSession = null;

	private HTTPCallClient connectCall, disconnectCall;
	private HTTPCallClient getOrdersCall, deleteOrderCall, deleteOrder2Call;
	private Vector arguments, results;
	private Vector products;

	public OrderSession() {}

	public static OrderSession getActiveSession() throws OrderException
	{
		if (activeSession == null)
		{
			throw new OrderException(1002);
		}

		return activeSession;
	}

	public static void setActiveSession(OrderSession session) throws OrderException
	{
		if (session == null)
		{
			throw new OrderException(1002);
		}

		activeSession = session;
	}

	public boolean isConnected()
	{
		// Reports whether any session is active, not whether this instance connected.
		return (activeSession != null);
	}

	public void connect(String server, String usr, String passwd) throws OrderException
	{
		this.connectCall = new HTTPCallClient(server, service, port, 0, 0);

		this.arguments = new Vector(2);
		this.arguments.addElement(usr);
		this.arguments.addElement(passwd);

		try
		{
			this.results = this.connectCall.execute(this.arguments);

			// The reply must hold an Integer session id at index 0 and a product Vector at index
			// 1; any other shape ends in the generic catch as error 1.
			int sessionid = ((Integer)this.results.elementAt(0)).intValue();
			this.products = (Vector)this.results.elementAt(1);

			// init all calls with sessionid
			this.disconnectCall = new HTTPCallClient(server, service, port, 1, sessionid);

			this.getOrdersCall = new HTTPCallClient(server, service, port, 2, sessionid);
			this.deleteOrderCall = new HTTPCallClient(server, service, port, 3, sessionid);
			this.deleteOrder2Call = new HTTPCallClient(server, service, port, 4, sessionid);

			// Set only after every call is built, so a failed connect leaves the previous active
			// session in place.
			activeSession = this;
		}
		catch (HTTPCallException e)
		{
			throw new OrderException(e.getErrorCode());
		}
		catch (Exception e)
		{
			throw new OrderException(1, e.toString());
		}
	}

	public void disconnect()
	{
		try
		{
			OrderSession.getActiveSession().disconnectCall.execute(null);
			// Stays set if the disconnect call throws, because the exception is swallowed.
			activeSession = null;
		}
		catch (Exception e) {}
	}

	protected Vector getOrders() throws OrderException
	{
		try
		{
			return OrderSession.getActiveSession().getOrdersCall.execute(null);
		}
		catch (HTTPCallException e)
		{
			throw new OrderException(e.getErrorCode());
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			throw new OrderException(1, e.toString());
		}
	}

	protected void deleteOrder(int orderno) throws OrderException
	{
		try
		{
			// The order number is the single argument, sent through the active session's call even
			// when this is another instance.
			this.arguments = new Vector(1);
			this.arguments.addElement(new Integer(orderno));
			OrderSession.getActiveSession().deleteOrderCall.execute(this.arguments);
		}
		catch (HTTPCallException e)
		{
			throw new OrderException(e.getErrorCode());
		}
		catch (Exception e)
		{
			throw new OrderException(1);
		}
	}

	protected void deleteOrder2(int orderno) throws OrderException
	{
		try
		{
			this.arguments = new Vector(1);
			this.arguments.addElement(new Integer(orderno));
			OrderSession.getActiveSession().deleteOrder2Call.execute(this.arguments);
		}
		catch (HTTPCallException e)
		{
			throw new OrderException(e.getErrorCode());
		}
		catch (Exception e)
		{
			throw new OrderException(1);
		}
	}

	/**
	 * Products returned by the server on connect.
	 */
	public Vector getProducts()
	{
		return this.products;
	}
}
