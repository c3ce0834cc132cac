/*
 * Places two orders through ClientSession, then lists and deletes them through OrderAdmin.
 * OrderAdmin's static calls use the connection opened by an OrderSession: before connect and after
 * disconnect, getOrders fails with 1002. deleteOrder removes only the order, so its result file is
 * still served with status 200. deleteOrder2 also removes the result, and its URL then answers
 * 404. The server is stopped only at the end, after all assertions have passed.
 */
package ch.tormelia.service.geoshop.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.OrderServerStandIn;
import ch.tormelia.service.geoshop.client.ClientSession;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class OrderAdminTest
{
	/**
	 * Passes only when getOrders throws an OrderException with code 1002.
	 */
	private static void assertNotConnected()
	{
		try
		{
			OrderAdmin.getOrders();
			fail("no error 1002");
		}
		catch (OrderException e)
		{
			assertEquals(1002, e.getErrorCode());
		}
	}

	private static int status(String url) throws Exception
	{
		return ((HttpURLConnection)new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void ordersAreListedAndDeleted() throws Exception
	{
		OrderServerStandIn server = new OrderServerStandIn(0, "stubs/server.properties");
		assertNotConnected();

		ClientSession client = new ClientSession();
		client.connect(server.getServer(), "demo", "demo", "test");
		IServerProduct product = (IServerProduct)client.getProducts().elementAt(0);
		// The order sets no customer name, so it keeps the empty default.
		product.setRange(0.0, 0.0, 1.0, 1.0);
		IServerOrder order = new IServerOrder();
		order.setProduct(product);
		client.sendOrder(order);
		String firstURL = client.getOrderURL();
		// Sending the same order object twice creates two orders, numbers 1 and 2.
		client.sendOrder(order);
		String secondURL = client.getOrderURL();

		OrderSession session = new OrderSession();
		try
		{
			session.connect(server.getServer(), "demo", "wrong");
			fail("connected with a wrong password");
		}
		catch (OrderException e)
		{
			// A wrong password is refused with 1001.
			assertEquals(1001, e.getErrorCode());
		}
		session.connect(server.getServer(), "demo", "demo");
		// The user has a privilege for three products.
		assertEquals(3, session.getProducts().size());
		assertEquals(2, OrderAdmin.getOrders().size());

		OrderAdmin.deleteOrder(1);
		Vector orders = OrderAdmin.getOrders();
		assertEquals(1, orders.size());
		// The order left after deleting order 1 is order 2.
		assertEquals(2, ((Hashtable)orders.elementAt(0)).get("orderno"));
		assertEquals(200, status(firstURL));

		OrderAdmin.deleteOrder2(2);
		assertEquals(0, OrderAdmin.getOrders().size());
		assertEquals(404, status(secondURL));

		session.disconnect();
		assertNotConnected();
		server.stop();
	}
}
