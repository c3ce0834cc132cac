/*
 * Each test starts an OrderServerStandIn on a free port with stubs/server.properties, then
 * connects a ClientSession as the test user. The tests cover preferences, pricing, sending,
 * executing and cancelling orders, uploads, map images, views, icons, queries, events, links,
 * dataset search, executeProduct and password changes. Failures are checked through
 * ClientException codes: 1002 when not connected, 1001 for a wrong user or password, and 1 for
 * every other error, including an unreachable server.
 */
package ch.tormelia.service.geoshop.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.OrderServerStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClientSessionTest
{
	private OrderServerStandIn server;
	private ClientSession session = new ClientSession();
	/**
	 * A rectangle from 0,0 to 100,50 whose parameters are two layer names. getAllLinks reports one
	 * link per name for a point inside it.
	 */
	private IServerSelection selection = new IServerSelection(0, 0, 100, 50, new Vector(Arrays.asList("Parcels", "Roads")));

	@Before
	public void connect() throws Exception
	{
		this.server = new OrderServerStandIn(0, "stubs/server.properties");
		this.session.connect(this.server.getServer(), "demo", "demo", "test");
	}

	@After
	public void stop()
	{
		this.server.stop();
	}

	/**
	 * A lambda target like Runnable, but one that may throw checked exceptions.
	 */
	private interface Call
	{
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws a ClientException with the given code. The AssertionError
	 * from fail is not a ClientException, so a call that succeeds still fails the test.
	 */
	private static void assertFails(int errorCode, Call call) throws Exception
	{
		try
		{
			call.run();
			fail("no error " + errorCode);
		}
		catch (ClientException e)
		{
			assertEquals(errorCode, e.getErrorCode());
		}
	}

	/**
	 * Sets a range of 10 to 30 by 10 to 20 on the product object of the session's own list, an
	 * area of 20 by 10 = 200. It then returns a new order for that product with a customer name.
	 */
	private IServerOrder order(String product) throws ClientException
	{
		for (Object p : this.session.getProducts())
		{
			if (((IServerProduct)p).getName().equals(product))
			{
				IServerOrder o = new IServerOrder();
				((IServerProduct)p).setRange(10.0, 10.0, 30.0, 20.0);
				o.setProduct((IServerProduct)p);
				o.setName1("Test Customer");
				return o;
			}
		}
		// Fails the test when the session does not offer the named product.
		throw new AssertionError(product);
	}

	private static String read(String url) throws Exception
	{
		return new String(new URL(url).openStream().readAllBytes());
	}

	@Test
	public void preferencesAreKeptAcrossSessions() throws Exception
	{
		assertTrue(this.session.isConnected());
		// Preferences come from the server's data for the user at login.
		assertEquals("Hans Muster", this.session.getPreference("order.name1"));
		this.session.setPreference("order.name2", "Second line");
		// The preference set here must outlive the session: the next session reads it back after
		// this disconnect.
		this.session.disconnect();
		assertFalse(this.session.isConnected());
		assertFails(1002, () -> this.session.getPreferences());

		ClientSession next = new ClientSession();
		// A session that was never connected also fails with 1002.
		assertFails(1002, () -> next.getProducts());
		next.connect(this.server.getServer(), "demo", "demo", "test");
		assertEquals("Second line", next.getPreferences().get("order.name2"));
		// Range preferences come back as Double values.
		assertEquals(600000.0, next.getPreference("range.minX"));

		assertFails(1001, () -> next.connect(this.server.getServer(), "demo", "wrong", "test"));
		this.server.stop();
		// With the server stopped, connecting fails with code 1.
		assertFails(1, () -> next.connect(this.server.getServer(), "demo", "demo", "test"));
	}

	@Test
	public void ordersArePricedSentAndExecuted() throws Exception
	{
		IServerOrder o = order("Heights");
		// The price is returned as amount and currency. Heights is priced by area, and the 200
		// units of area set by order give 0.2.
		assertEquals(new Vector(Arrays.asList(0.2, "CHF")), this.session.calculatePrice(o));

		// The first order on a fresh server gets number 1, which getOrderNo also reports.
		long orderno = this.session.sendOrder(o);
		assertEquals(1, orderno);
		assertEquals(1, this.session.getOrderNo());
		assertTrue(read(this.session.getOrderURL()).contains("range 10.0 10.0 30.0 20.0\n"));
		assertEquals("Test Customer", this.session.getOrder(1).getName1());

		// executeOrder returns the result URL and moves the session's order number on to 2.
		String url = this.session.executeOrder(order("Parcels"));
		assertEquals(2, this.session.getOrderNo());
		assertTrue(read(url).startsWith("order 2 of demo on "));

		this.session.cancelPortalOrder(1);
		// Once order 1 is cancelled, asking for it fails with code 1.
		assertFails(1, () -> this.session.getOrder(1));

		this.session.upload("in.txt", "uploaded".getBytes());
		// Uploaded files are served under /uploads/NAME at the server address.
		assertEquals("uploaded", read(this.server.getServer() + "/uploads/in.txt"));
	}

	@Test
	public void mapImagesViewsAndIcons() throws Exception
	{
		// getImage returns the PNG bytes as the first element, with the requested width and
		// height.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[])this.session.getImage(this.selection, 40, 30).elementAt(0)));
		assertEquals(40, image.getWidth());
		assertEquals(30, image.getHeight());
		image = ImageIO.read(new URL(this.session.getImageURL(this.selection, 20, 10)));
		assertEquals(20, image.getWidth());
		// The new password contains &, =, a space and %. A second session can load its image URL
		// only if the URL carries the password encoded.
		this.session.changePassword("p&ss=1 %");
		ClientSession other = new ClientSession();
		other.connect(this.server.getServer(), "demo", "p&ss=1 %", "test");
		assertEquals(20, ImageIO.read(new URL(other.getImageURL(this.selection, 20, 10))).getWidth());

		// The first view lists the names of its layers in order.
		Hashtable basemap = (Hashtable)this.session.getViews().elementAt(0);
		assertEquals(Arrays.asList("Names", "Buildings", "Parcels"), this.session.getLayers(basemap));
		assertEquals("parcels.gif", this.session.getIcons().get("Parcels"));
	}

	@Test
	public void informationAndAccount() throws Exception
	{
		// Taken before the two orders are sent, so both fall inside the event window below.
		long start = System.currentTimeMillis();
		this.session.sendOrder(order("Parcels"));
		this.session.sendOrder(order("Heights"));

		assertEquals(Arrays.asList("orders"), this.session.getQueries());
		Hashtable params = new Hashtable();
		params.put("product", "Heights");
		// Query parameters keep only rows whose fields equal them, so product=Heights leaves only
		// order 2.
		Vector rows = this.session.executeQuery("orders", params);
		assertEquals(1, rows.size());
		assertEquals(2, ((Hashtable)rows.elementAt(0)).get("orderno"));
		assertFails(1, () -> this.session.executeQuery("unknown", params));

		// Models are given as a comma-separated list; only the Heights order uses one of these
		// models.
		Vector events = this.session.getEvents("DTM,Plan", start, System.currentTimeMillis());
		assertEquals(1, events.size());
		assertEquals(2, ((Hashtable)events.elementAt(0)).get("orderno"));

		assertEquals(Arrays.asList("Heights"), this.session.searchDataset(null, null, "Height"));
		assertEquals(Arrays.asList("Parcels", "Heights", "Plans"), this.session.getPrivileges());

		// Point 50,25 lies inside the selection and gives "layer:x/y". x = 150 is beyond maxX 100,
		// so no link is found.
		assertEquals("Parcels:50.0/25.0", this.session.getFirstLink(this.selection, 50, 25, "Parcels"));
		assertNull(this.session.getFirstLink(this.selection, 150, 25, "Parcels"));
		assertEquals(Arrays.asList("Parcels:50.0/25.0", "Roads:50.0/25.0"), this.session.getAllLinks(this.selection, 50, 25));
		// y = 60 is beyond maxY 50, so the list is empty.
		assertEquals(0, this.session.getAllLinks(this.selection, 50, 60).size());

		Vector lines = this.session.executeProduct("Heights", 0, 0, 10, 10, params, new Vector(Arrays.asList("input line")));
		// The lines are the product, the range, each parameter and then the input lines. Their URL
		// serves the same lines, each ending in a newline.
		assertEquals(Arrays.asList("product Heights", "range 0.0 0.0 10.0 10.0", "param product=Heights", "input line"), lines);
		assertEquals("product Heights\nrange 0.0 0.0 10.0 10.0\nparam product=Heights\ninput line\n", read(this.session.getExecuteProductURL()));

		assertTrue(this.session.changePassword("changed"));
		ClientSession next = new ClientSession();
		// After changePassword, the old password is refused with 1001.
		assertFails(1001, () -> next.connect(this.server.getServer(), "demo", "demo", "test"));
		next.connect(this.server.getServer(), "demo", "changed", "test");
	}
}
