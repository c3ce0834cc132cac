/*
 * Reads a batch order file of key=value lines into the public static fields, then creates an
 * HTTPOrderClient and runs it through connect, buildOrder, sendOrder and disconnect. Each failure
 * is passed to Message.Abort with its reason. The static fields are the state shared with the rest
 * of the client: readLine fills them and the customer fields of Order, and OrderLibTest shows
 * OrderLib.filterModels reading OrderModels and NoOrderModels. main reads and closes the whole
 * file before it creates the client, so every field is set before the first server call.
 */
import ch.tormelia.geoshop.server.IServerOrder;

import java.util.Hashtable;
import java.util.Vector;

//Programme principal : lit le fichier de commande, se connecte au serveur GeoShop et envoie la commande
public class GeoShopBatchClient {
	/**
	 * Only the order.* keys of readLine write to this object, and they write just its customer
	 * fields; a field the file does not name keeps the empty string that IServerOrder starts with.
	 */
	public static IServerOrder	Order						= new IServerOrder();	//Commande, complétée par HTTPOrderClient
	/**
	 * These single-valued settings stay null when their key is absent from the file; a key given
	 * twice keeps the value of its last line.
	 */
	public static String		OrderServer					= null;
	public static String		OrderUser					= null;
	public static String		OrderPassword				= null;
	public static String		OrderProductName			= null;
	/**
	 * model and file lines are appended in file order with duplicates kept, so naming the same
	 * file twice adds it twice.
	 */
	public static Vector		OrderFiles					= new Vector();			//Fichiers 'Model\nom'
	public static Vector		OrderModels					= new Vector();			//Modèles 'Model' ou 'Model.Topic'
	/**
	 * Set only by the exact text "true", so "nomodels=TRUE" or "nomodels=yes" leaves it false.
	 */
	public static boolean		NoOrderModels				= false;
	public static Double		RangeMinX					= null;					//Étendue, null si non donnée
	public static Double		RangeMinY					= null;
	public static Double		RangeMaxX					= null;
	public static Double		RangeMaxY					= null;
	/**
	 * Receives every param.* line under the name that follows "param.", including WAIT,
	 * LOCALOUTPUT and DELETE, which readLine also copies into the three typed fields below.
	 */
	public static Hashtable		OrderParameters				= new Hashtable();		//Paramètres 'param.NAME=VALUE'
	public static boolean		OrderParameterWait			= false;
	public static String		OrderParameterLocalOutput	= null;
	public static boolean		OrderParameterDeleteOrder	= false;

	//Lit une ligne 'clé=valeur' du fichier de commande
	private static void readLine(String line) throws Exception {
		// The line is split at its first '=', so a value may itself contain '=': "param.X=a=b"
		// gives key "param.X" and value "a=b".
		int i = line.indexOf("=");
		if (i < 0)
			Message.Abort("invalid line " + line);

		// Key and value are both trimmed, so "server = value" is read the same as "server=value".
		String key = line.substring(0, i).trim();
		String value = line.substring(i + 1).trim();

		// Keys are matched exactly and are case-sensitive. The range.* branches use
		// Double.valueOf, whose NumberFormatException on text such as "east" is caught in main and
		// reported with the whole line.
		if (key.equals("server"))				OrderServer = value;
		else if (key.equals("user"))			OrderUser = value;
		else if (key.equals("password"))		OrderPassword = value;
		else if (key.equals("product"))			OrderProductName = value;
		else if (key.equals("model"))			OrderModels.addElement(value);
		else if (key.equals("nomodels"))		NoOrderModels = value.equals("true");
		else if (key.equals("file"))			OrderFiles.addElement(value);
		else if (key.equals("range.minX"))		RangeMinX = Double.valueOf(value);
		else if (key.equals("range.minY"))		RangeMinY = Double.valueOf(value);
		else if (key.equals("range.maxX"))		RangeMaxX = Double.valueOf(value);
		else if (key.equals("range.maxY"))		RangeMaxY = Double.valueOf(value);
		else if (key.equals("order.name1"))		Order.setName1(value);
		else if (key.equals("order.name2"))		Order.setName2(value);
		else if (key.equals("order.adr1"))		Order.setAdr1(value);
		else if (key.equals("order.adr2"))		Order.setAdr2(value);
		else if (key.equals("order.zip"))		Order.setZIP(value);
		else if (key.equals("order.city"))		Order.setCity(value);
		else if (key.equals("order.country"))	Order.setCountry(value);
		else if (key.equals("order.tel"))		Order.setTel(value);
		else if (key.equals("order.fax"))		Order.setFax(value);
		else if (key.equals("order.email"))		Order.setEMail(value);
		else if (key.startsWith("param.")) {
			// 6 is the length of "param.", so "param.WAIT" gives the name "WAIT" and a bare
			// "param." gives an empty name.
			String name = key.substring(6);

			// The parameter is stored before the special names are checked, so WAIT, LOCALOUTPUT
			// and DELETE remain in the table as well.
			OrderParameters.put(name, value);
			// The special names are case-sensitive: "param.wait=true" only goes into
			// OrderParameters and leaves OrderParameterWait false.
			if (name.equals("WAIT"))
				OrderParameterWait = value.equals("true");
			else if (name.equals("LOCALOUTPUT"))
				OrderParameterLocalOutput = value;
			else if (name.equals("DELETE"))
				OrderParameterDeleteOrder = value.equals("true");
		}
		else
			Message.Abort("unknown key " + key);
	}

	//Vérifie que la commande a un nom de client et des fichiers ou une étendue complète
	public static void checkOrder(IServerOrder order) throws Exception {
		// Both a null name and the empty string that IServerOrder starts with count as missing.
		if (order.getName1() == null || order.getName1().equals(""))
			Message.Abort("order without customer name (order.name1)");

		// Any file line is enough on its own; without files, all four range values are needed. For
		// example, no files and only range.minX=1 is refused.
		if (OrderFiles.size() == 0 && (RangeMinX == null || RangeMinY == null || RangeMaxX == null || RangeMaxY == null))
			Message.Abort("order without files and without complete range (range.minX, range.minY, range.maxX, range.maxY)");
	}

	public static void main(String[] args) throws Exception {
		// a is the index of the order file argument: 0 without a flag, 1 after -v.
		int a = 0;

		// -v is recognised only as the first argument.
		if (args.length > 0 && args[0].equals("-v")) {
			Message.setVerbose(true);
			a = 1;
		}

		// Exactly one argument must follow the optional flag. "-v" alone has length 1, not 2, and
		// so gets the usage message, as do two file names.
		if (args.length != a + 1)
			Message.Abort("usage: GeoShopBatchClient [-v] ORDERFILE");

		String file = args[a];
		String line;

		//Lecture du fichier de commande
		if (!TextFile.open(file))
			Message.Abort("unable to read order file " + file);

		// readln gives null at the end of the file, which ends the loop.
		while ((line = TextFile.readln()) != null) {
			// Trimming first means blank lines, indented lines and lines with a leading "#" after
			// spaces are all skipped.
			line = line.trim();
			// Only NumberFormatException is caught here; any other exception from readLine leaves
			// main.
			try {
				if (line.length() > 0 && !line.startsWith("#"))
					readLine(line);
			} catch (NumberFormatException e) {
				Message.Abort("invalid number in line " + line);
			}
		}
		// The order file is closed before any connection is made.
		TextFile.close();

		Message.Line();
		Message.Println("GeoShop BatchClient, order file " + file);
		Message.Line();

		OrderClient client = new HTTPOrderClient();

		try {
			// A false from connect is reported with the server address read from the file.
			if (!client.connect())
				Message.Abort("unable to connect to server " + OrderServer);

			// buildOrder receives the path of the order file, not the parsed fields.
			client.buildOrder(file);

			if (!client.sendOrder())
				Message.Abort("order not accepted");

			// disconnect is reached only after the order has been accepted.
			client.disconnect();
		} catch (OrderClientException e) {
			// A failed client call is shown with only its message.
			Message.Abort(e.getMessage());
		}

		Message.Println("GeoShop BatchClient terminated successfully.");
	}
}
