/*
 * Static entry points that forward order listing and deletion to the active OrderSession, failing
 * with OrderException until a session has connected.
 */
package ch.tormelia.service.geoshop.order;

import java.util.Vector;

public class OrderAdmin
{
	private OrderAdmin() {}

	public static void deleteOrder(int orderno) throws OrderException
	{
		OrderSession.getActiveSession().deleteOrder(orderno);
	}

	public static void deleteOrder2(int orderno) throws OrderException
	{
		OrderSession.getActiveSession().deleteOrder2(orderno);
	}

	public static Vector getOrders() throws OrderException
	{
		return OrderSession.getActiveSession().getOrders();
	}
}
