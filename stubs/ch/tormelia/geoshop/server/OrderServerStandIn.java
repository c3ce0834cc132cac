// Stand-in for the GeoShop order server, which can't be had here; it is not the real server.
// A small HTTP server on 127.0.0.1 that answers HTTPCallClient's calls on the Client and Order
// ports from stubs/server.properties and from the orders placed while it runs, all kept in
// memory. It has no map data: its images are blank and its links name the layer and the point.
// Start: java -cp target/classes:target/test-classes ch.tormelia.geoshop.server.OrderServerStandIn PORT [DATAFILE]
package ch.tormelia.geoshop.server;

import ch.tormelia.net.HTTPCallException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

public class OrderServerStandIn
{
	/**
	 * An order placed on the server, with the path of its result file.
	 */
	private static class Placed
	{
		int no;
		String user;
		long time;
		IServerOrder order;
		String path;
	}

	private Properties data = new Properties();
	private HttpServer http;
	private String base;
	private Hashtable<Integer, String> sessions = new Hashtable<>();
	private Hashtable<String, String> passwords = new Hashtable<>();
	private Hashtable<String, Hashtable> preferences = new Hashtable<>();
	private Hashtable<String, IServerProduct> products = new Hashtable<>();
	private Vector<Placed> orders = new Vector<>();
	private Hashtable<String, byte[]> files = new Hashtable<>();
	private int nextSession = 1, nextOrder = 1, nextResult = 1;

	public OrderServerStandIn(int port, String dataFile) throws IOException
	{
		try (FileInputStream in = new FileInputStream(dataFile))
		{
			this.data.load(in);
		}

		for (String user : list("users"))
		{
			this.passwords.put(user, get("user." + user + ".password"));
			Hashtable prefs = new Hashtable();
			String prefix = "user." + user + ".";
			for (String k : this.data.stringPropertyNames())
			{
				String name = k.startsWith(prefix) ? k.substring(prefix.length()) : "";
				if (name.startsWith("order.")) prefs.put(name, get(k));
				if (name.startsWith("range.")) prefs.put(name, Double.valueOf(get(k)));
			}
			this.preferences.put(user, prefs);
		}

		for (String name : list("products"))
		{
			Vector models = new Vector();
			for (String m : list("product." + name + ".models"))
			{
				IServerModel model = new IServerModel(m);
				for (String t : list("product." + name + "." + m + ".topics"))
				{
					model.addTopic(t);
				}
				models.addElement(model);
			}
			this.products.put(name, new IServerProduct(name, models, get("product." + name + ".price")));
		}

		this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.http.createContext("/GeoShop/Client", e -> answer(e, true));
		this.http.createContext("/GeoShop/Order", e -> answer(e, false));
		this.http.createContext("/image", this::image);
		this.http.createContext("/", this::file);
		this.http.start();
		this.base = "http://127.0.0.1:" + this.http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException
	{
		OrderServerStandIn s = new OrderServerStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server.properties");
		System.out.println("order server stand-in at " + s.getServer());
	}

	/**
	 * The address that the clients connect to.
	 */
	public String getServer()
	{
		return this.base + "/GeoShop";
	}

	public void stop()
	{
		this.http.stop(0);
	}

	private String get(String key)
	{
		return this.data.getProperty(key);
	}

	private Vector<String> list(String key)
	{
		return split(get(key));
	}

	private static Vector<String> split(String commaSeparated)
	{
		if (commaSeparated == null || commaSeparated.isBlank()) return new Vector<>();
		return new Vector<>(Arrays.asList(commaSeparated.trim().split("\\s*,\\s*")));
	}

	private static Vector vector(Object... elements)
	{
		return new Vector(Arrays.asList(elements));
	}

	private void send(HttpExchange e, int status, byte[] body) throws IOException
	{
		e.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		e.getResponseBody().write(body);
		e.close();
	}

	private void answer(HttpExchange e, boolean client) throws IOException
	{
		int errorCode = 0;
		Object result;

		try
		{
			ObjectInputStream in = new ObjectInputStream(e.getRequestBody());
			int call = in.readInt();
			int sessionid = in.readInt();
			Vector args = (Vector)in.readObject();
			result = client ? clientCall(call, sessionid, args) : orderCall(call, sessionid, args);
		}
		catch (HTTPCallException x)
		{
			errorCode = x.getErrorCode();
			result = x.getMessage();
		}
		catch (Exception x)
		{
			errorCode = 1;
			result = x.toString();
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeInt(errorCode);
		if (errorCode == 0) out.writeObject(result);
		else out.writeUTF((String)result);
		out.close();
		send(e, 200, bytes.toByteArray());
	}

	/**
	 * Opens a session for the user and password of the arguments and returns its id.
	 */
	private int login(Vector args) throws HTTPCallException
	{
		String user = (String)args.elementAt(0);
		if (!Objects.equals(this.passwords.get(user), args.elementAt(1)))
		{
			throw new HTTPCallException(1001, "wrong user or password for " + user);
		}
		this.sessions.put(this.nextSession, user);
		return this.nextSession++;
	}

	private String user(int sessionid) throws HTTPCallException
	{
		String user = this.sessions.get(sessionid);
		if (user == null)
		{
			throw new HTTPCallException(1002, "not connected");
		}
		return user;
	}

	private Vector products(String user)
	{
		Vector v = new Vector();
		for (String name : list("user." + user + ".privileges"))
		{
			v.addElement(this.products.get(name));
		}
		return v;
	}

	private Vector clientCall(int call, int sessionid, Vector a) throws Exception
	{
		if (call == 0)
		{
			int id = login(a);
			String user = this.sessions.get(id);
			Vector views = new Vector();
			for (String name : list("views"))
			{
				Vector layers = new Vector();
				for (String l : list("view." + name + ".layers"))
				{
					Hashtable layer = new Hashtable();
					String[] w = l.split(":");
					layer.put("name", w[0]);
					if (w.length > 1) layer.put("state", w[1]);
					layers.addElement(layer);
				}
				Hashtable view = new Hashtable();
				view.put("name", name);
				view.put("layers", layers);
				views.addElement(view);
			}
			Hashtable icons = new Hashtable();
			for (String name : list("icons"))
			{
				icons.put(name, get("icon." + name));
			}
			return vector(id, this.preferences.get(user), products(user), vector("orders"),
				vector(get("user." + user + ".view")), list("user." + user + ".privileges"), views, icons);
		}

		String user = user(sessionid);

		return switch (call)
		{
			case 1 -> {
				this.preferences.put(user, (Hashtable)a.elementAt(0));
				this.sessions.remove(sessionid);
				yield new Vector();
			}
			case 6 -> {
				Placed p = place(user, (IServerOrder)a.elementAt(0));
				yield vector(p.no, url(p.path));
			}
			case 8 -> vector(png((Integer)a.elementAt(1), (Integer)a.elementAt(2)));
			case 9 -> {
				if (!a.elementAt(0).equals("orders")) throw new HTTPCallException(1, "unknown query " + a.elementAt(0));
				yield vector(rows(user, a.elementAt(1) == null ? new Hashtable() : (Hashtable)a.elementAt(1)));
			}
			case 10 -> vector(price((IServerOrder)a.elementAt(0)));
			case 11 -> vector(links((IServerSelection)a.elementAt(0), (Double)a.elementAt(1), (Double)a.elementAt(2), vector(a.elementAt(3))).stream().findFirst().orElse(null));
			case 12 -> {
				this.passwords.put(user, (String)a.elementAt(0));
				yield vector(Boolean.TRUE);
			}
			case 13 -> {
				String name = (String)a.elementAt(0);
				if (!this.products.containsKey(name)) throw new HTTPCallException(1, "unknown product " + name);
				Vector lines = vector("product " + name, "range " + a.elementAt(1) + " " + a.elementAt(2) + " " + a.elementAt(3) + " " + a.elementAt(4));
				addParams(lines, (Hashtable)a.elementAt(5));
				if (a.elementAt(6) != null) lines.addAll((Vector)a.elementAt(6));
				yield vector(url(publish(lines)), lines);
			}
			case 14 -> {
				Vector<String> models = split((String)a.elementAt(0));
				Vector rows = new Vector();
				for (Placed p : this.orders)
				{
					if (p.time >= (Long)a.elementAt(1) && p.time <= (Long)a.elementAt(2)
						&& ((Vector<IServerModel>)p.order.product.models).stream().anyMatch(m -> models.contains(m.getModelName())))
						rows.addElement(row(p));
				}
				yield rows;
			}
			case 15 -> {
				String keyword = (String)a.elementAt(2);
				Vector found = new Vector();
				for (IServerProduct p : this.products.values())
				{
					if (p.getName().contains(keyword)) found.addElement(p.getName());
					for (Object m : p.models)
					{
						if (((IServerModel)m).getModelName().contains(keyword)) found.addElement(((IServerModel)m).getModelName());
					}
				}
				yield found;
			}
			case 16 -> {
				Placed p = place(user, (IServerOrder)a.elementAt(0));
				yield vector(url(p.path), p.no);
			}
			case 17 -> links((IServerSelection)a.elementAt(0), (Double)a.elementAt(1), (Double)a.elementAt(2), ((IServerSelection)a.elementAt(0)).getParams());
			case 18 -> {
				this.files.put("uploads/" + a.elementAt(0), (byte[])a.elementAt(1));
				yield new Vector();
			}
			case 19 -> {
				this.orders.remove(find(user, a.elementAt(0)));
				yield new Vector();
			}
			case 20 -> vector(find(user, a.elementAt(0)).order);
			default -> throw new HTTPCallException(1, "unknown call " + call);
		};
	}

	private Vector orderCall(int call, int sessionid, Vector a) throws Exception
	{
		if (call == 0)
		{
			int id = login(a);
			return vector(id, products(this.sessions.get(id)));
		}

		String user = user(sessionid);

		return switch (call)
		{
			case 1 -> {
				this.sessions.remove(sessionid);
				yield new Vector();
			}
			case 2 -> rows(user, new Hashtable());
			case 3 -> {
				this.orders.remove(find(user, a.elementAt(0)));
				yield new Vector();
			}
			case 4 -> {
				Placed p = find(user, a.elementAt(0));
				this.orders.remove(p);
				this.files.remove(p.path);
				yield new Vector();
			}
			default -> throw new HTTPCallException(1, "unknown call " + call);
		};
	}

	private Placed find(String user, Object orderno) throws HTTPCallException
	{
		for (Placed p : this.orders)
		{
			if (p.user.equals(user) && p.no == ((Number)orderno).intValue()) return p;
		}
		throw new HTTPCallException(1, "unknown order " + orderno);
	}

	/**
	 * The rows of the user's orders whose fields equal the params.
	 */
	private Vector rows(String user, Hashtable params)
	{
		Vector rows = new Vector();
		for (Placed p : this.orders)
		{
			Hashtable row = row(p);
			if (p.user.equals(user) && params.keySet().stream().allMatch(k -> String.valueOf(params.get(k)).equals(String.valueOf(row.get(k)))))
				rows.addElement(row);
		}
		return rows;
	}

	private Hashtable row(Placed p)
	{
		Hashtable row = new Hashtable();
		row.put("orderno", p.no);
		row.put("product", p.order.product.getName());
		row.put("name1", Objects.toString(p.order.getName1(), ""));
		row.put("time", p.time);
		return row;
	}

	/**
	 * Keeps the lines as a new result file and returns its path.
	 */
	private String publish(Vector lines)
	{
		String path = "results/" + this.nextResult++ + ".txt";
		StringBuilder text = new StringBuilder();
		for (Object line : lines)
		{
			text.append(line).append("\n");
		}
		this.files.put(path, text.toString().getBytes(StandardCharsets.UTF_8));
		return path;
	}

	private static void addParams(Vector lines, Hashtable<?, ?> params)
	{
		if (params != null) params.forEach((k, v) -> lines.addElement("param " + k + "=" + v));
	}

	private String url(String path)
	{
		return this.base + "/GeoShop/" + path;
	}

	private Placed place(String user, IServerOrder o) throws HTTPCallException
	{
		IServerProduct product = o.product;
		if (!list("user." + user + ".privileges").contains(product.getName()))
		{
			throw new HTTPCallException(1, "no privilege for product " + product.getName());
		}

		Placed p = new Placed();
		p.no = this.nextOrder++;
		p.user = user;
		p.time = System.currentTimeMillis();
		p.order = o;

		Vector lines = vector("order " + p.no + " of " + user + " on " + o.server, "product " + product.getName());
		for (Object m : product.models)
		{
			lines.addElement("model " + ((IServerModel)m).getModelName() + ": " + String.join(" ", ((IServerModel)m).topics));
		}
		if (product.files != null) for (Object f : product.files) lines.addElement("file " + f);
		else lines.addElement("range " + product.minX + " " + product.minY + " " + product.maxX + " " + product.maxY);
		addParams(lines, product.params);
		lines.addElement("customer " + String.join(", ", Objects.toString(o.getName1(), ""), Objects.toString(o.getName2(), ""),
			Objects.toString(o.getAdr1(), ""), Objects.toString(o.getZIP(), "") + " " + Objects.toString(o.getCity(), "")));

		p.path = publish(lines);
		this.orders.addElement(p);
		return p;
	}

	/**
	 * The price by the product's price function "area RATE CURRENCY" (rate times the range's area)
	 * or "files RATE CURRENCY" (rate times the number of files); -1 when it can't be priced.
	 */
	private Vector price(IServerOrder o)
	{
		IServerProduct p = o.product;
		String function = this.products.get(p.getName()).getPriceFunction();
		if (function == null) return vector(-1.0, "");

		String[] w = function.split(" ");
		double amount = -1;
		if (w[0].equals("files") && p.files != null) amount = p.files.size();
		if (w[0].equals("area") && p.files == null && p.minX != null && p.minY != null && p.maxX != null && p.maxY != null)
			amount = (p.maxX - p.minX) * (p.maxY - p.minY);

		return vector(amount < 0 ? -1.0 : Double.parseDouble(w[1]) * amount, w[2]);
	}

	/**
	 * A link for each of the layers at the point, none when the point lies outside the selection.
	 */
	private Vector links(IServerSelection s, double x, double y, Vector layers)
	{
		Vector v = new Vector();
		if (x < s.getMinX() || x > s.getMaxX() || y < s.getMinY() || y > s.getMaxY()) return v;
		for (Object layer : layers)
		{
			v.addElement(layer + ":" + x + "/" + y);
		}
		return v;
	}

	private byte[] png(int width, int height) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", bytes);
		return bytes.toByteArray();
	}

	private void image(HttpExchange e) throws IOException
	{
		Hashtable<String, String> q = new Hashtable<>();
		for (String kv : e.getRequestURI().getRawQuery().split("&"))
		{
			String[] w = kv.split("=", 2);
			q.put(w[0], w.length > 1 ? URLDecoder.decode(w[1], StandardCharsets.UTF_8) : "");
		}
		if (!Objects.equals(this.passwords.get(q.get("user")), q.get("password")))
		{
			send(e, 403, new byte[0]);
			return;
		}
		String[] res = q.get("res").split("x");
		send(e, 200, png(Integer.parseInt(res[0]), Integer.parseInt(res[1])));
	}

	/**
	 * Serves the result and uploaded files at /GeoShop/PATH and at /PATH.
	 */
	private void file(HttpExchange e) throws IOException
	{
		String path = e.getRequestURI().getPath().replaceFirst("^/(GeoShop/)?", "");
		byte[] body = this.files.get(path);
		if (body == null) send(e, 404, new byte[0]);
		else send(e, 200, body);
	}
}
