import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.service.geoshop.client.ClientSession;
import ch.tormelia.service.geoshop.order.OrderAdmin;
import ch.tormelia.service.geoshop.order.OrderSession;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

//Classe qui implémente l'interface OrderClient appelée dans GeoShopBatchClient
class HTTPOrderClient implements OrderClient {
	private ClientSession	Session				= null;			//Session avec le serveur GeoShop
	private IServerOrder	Order				= null;			//Commande avec les coordonnées du client et le produit commandé
	private IServerProduct	OrderProduct		= null;			//Produit commandé

	//Complète les champs vides de la commande et l'étendue avec les préférences enregistrées dans la session
	private void getPreferences() throws Exception{
		// Without a session no preference is read, so empty order fields and null range bounds
		// stay as they are.
		if (Session == null)
			return;
		
		// Only fields that are exactly "" are filled; a null getter result would throw here
		// up to buildOrder(String).
		if (Order.getName1().equals(""))
			Order.setName1((String)Session.getPreference("order.name1"));

		if (Order.getName2().equals(""))
			Order.setName2((String)Session.getPreference("order.name2"));

		if (Order.getAdr1().equals(""))
			Order.setAdr1((String)Session.getPreference("order.adr1"));

		if (Order.getAdr2().equals(""))
			Order.setAdr2((String)Session.getPreference("order.adr2"));

		if (Order.getZIP().equals(""))
			Order.setZIP((String)Session.getPreference("order.zip"));

		if (Order.getCity().equals(""))
			Order.setCity((String)Session.getPreference("order.city"));

		if (Order.getCountry().equals(""))
			Order.setCountry((String)Session.getPreference("order.country"));

		if (Order.getTel().equals(""))
			Order.setTel((String)Session.getPreference("order.tel"));

		if (Order.getFax().equals(""))
			Order.setFax((String)Session.getPreference("order.fax"));

		if (Order.getEMail().equals(""))
			Order.setEMail((String)Session.getPreference("order.email"));
		
		// Range bounds are shared statics on GeoShopBatchClient, so a bound already set is
		// never overwritten by the stored one.
		if (GeoShopBatchClient.RangeMinX == null)
			GeoShopBatchClient.RangeMinX = (Double)Session.getPreference("range.minX");

		if (GeoShopBatchClient.RangeMinY == null)
			GeoShopBatchClient.RangeMinY = (Double)Session.getPreference("range.minY");

		if (GeoShopBatchClient.RangeMaxX == null)
			GeoShopBatchClient.RangeMaxX = (Double)Session.getPreference("range.maxX");

		if (GeoShopBatchClient.RangeMaxY == null)
			GeoShopBatchClient.RangeMaxY = (Double)Session.getPreference("range.maxY");
	}
	
	//Cherche le produit dans la liste de produit et récupère la géométrie et les paramètres
	private void buildProduct() throws Exception {
		IServerProduct	p = null;
				
		//Find the product/privilege                                             
		Vector products = Session.getProducts ();
		Enumeration e = products.elements();
		while ( e.hasMoreElements() )
		{
			// OrderProduct holds the loop variable and is reset to null on each miss, so after the
			// loop it is null unless a name matched.
			OrderProduct = (IServerProduct)e.nextElement();
			if (OrderProduct.getName().equals(GeoShopBatchClient.OrderProductName))
				break;
			
			OrderProduct = null;
		}
		
		// Abort exits the process, so the code below never runs with a null product.
		if (OrderProduct == null)
			Message.Abort("no privilege found for product " + GeoShopBatchClient.OrderProductName);
		
		// Verify selected models
		Enumeration e1 = GeoShopBatchClient.OrderFiles.elements();
		while (e1.hasMoreElements()) {
			String	fname;
			String	mname;
			int 	i;
				
			fname = (String)e1.nextElement();
			// Each order file must read "model\rest"; the text before the first backslash is the
			// model name, and an unknown model aborts in findModel.
			i = fname.indexOf("\\");
			if (i < 0)
				Message.Abort("invalid file name " + fname);
			mname = fname.substring(0, i);
			OrderLib.findModel(OrderProduct.getModels(), mname);
		}
	
		// A range and a file list are alternatives: the range is sent only when no files were
		// given.
		if (GeoShopBatchClient.OrderFiles.size() == 0)
			OrderProduct.setRange (GeoShopBatchClient.RangeMinX, 
								   GeoShopBatchClient.RangeMinY, 
								   GeoShopBatchClient.RangeMaxX, 
								   GeoShopBatchClient.RangeMaxY);
		else
			OrderProduct.setFiles(GeoShopBatchClient.OrderFiles);
		
		OrderProduct.setParams(GeoShopBatchClient.OrderParameters);
		// Models are filtered after params are set; filterModels reads the product's full model
		// list from getModels().
		OrderProduct.setModels(OrderLib.filterModels(OrderProduct));
	}
	
	//Ajoute le produit et le serveur à la commande
	public void buildOrder() throws Exception {
		Order.setProduct(OrderProduct);
		Order.setServer(GeoShopBatchClient.OrderServer);		
	}
	
	//Se connecte au serveur. L'autentification du l'utilisateur se fait dans la fonction 'connect'
	public boolean connect() throws OrderClientException {
		boolean status = false;
		
		try {
			// The order object is shared with GeoShopBatchClient, so fields filled here show up
			// there too.
			Order = GeoShopBatchClient.Order;
			Session = new ClientSession();
			
			Message.Status("connecting to server " + GeoShopBatchClient.OrderServer + " as user " + GeoShopBatchClient.OrderUser + " ...");
			Session.connect (GeoShopBatchClient.OrderServer, GeoShopBatchClient.OrderUser, GeoShopBatchClient.OrderPassword, "clientb");
			Message.Status("connected.");
			
			status = true;
		} catch ( Exception e ) {
			Message.Status(e.toString());
			status = false;
		}
		
		return status;
	}
	
	//Appelle la fonction de calcul des prix du serveur GeoShop 
	public Vector calculatePrice() throws OrderClientException {
		try {
			return Session.calculatePrice(Order);
		} catch (Exception e) {
			throw new OrderClientException(e);
		}
	}

	//Appelle les fonction getPreferences, buildProduct, buildOrder, et checkOrder
	public void buildOrder(String file) throws OrderClientException {
		// Order of steps matters: preferences fill blanks before the product is built, and the
		// order is checked only after product and server are attached.
		try {
			Message.Status("   getting last order/selection ...");
			getPreferences();
			Message.Status("   building order ...");
			buildProduct();
			buildOrder();
			Message.Status("   checking order ...");
			GeoShopBatchClient.checkOrder(Order);
		} catch ( Exception e ) {
			e.printStackTrace();
			throw new OrderClientException(e);
		}
	}
	
	//Récupère le fichier envoyé par le serveur 
	private void downloadOrder(String url, String oname) throws Exception {
		// The output file is created before the connection opens, so a failed download can leave
		// an empty or partial file.
		FileOutputStream	out = new FileOutputStream (oname);
		long				start_time;
		int					time;

		start_time = System.currentTimeMillis ();
		URL u = new URL(url); 
		URLConnection c = u.openConnection(); 
		InputStream in = c.getInputStream(); 
		int length = c.getContentLength();
		int lengthr = 0;
		int buffer_size = 200000;
		byte[] buffer = new byte[buffer_size]; 
		int l; 
		int rest;

		Message.Status("   downloading order from "+url+" ...");
		Message.Status("      content length of download is " + length + " bytes");
		
		while (true) {
			// The loop stops once getContentLength() bytes arrive; if the length is unknown (-1)
			// or 0, rest is not positive and nothing is read.
			rest = length - lengthr;
			if (!(rest > 0))
				break;

			if (rest >= buffer_size)
	 			l = in.read (buffer, 0, buffer_size);
	 		else
	 			l = in.read (buffer, 0, rest);
	 		
	 		// End of stream before the announced length ends the loop without an error.
	 		if (l <= 0)
	 			break;
	 			
			out.write (buffer, 0, l);
			out.flush ();
			
			lengthr += l;
		}

		in.close ();
		out.close ();

		time = (int) ((System.currentTimeMillis () - start_time) / 1000);
		// Time is clamped to 1 second so the rate never divides by zero; e.g. 500000 bytes in 0 s
		// shows 500000 bytes/second.
		if (time <= 0) time = 1;
		Message.Status("   downloaded in " + time + " seconds at " + (length / time) + " bytes/second.");
	}
	
	/**
	 * Only the first occurrence is replaced; e.g. replace("a/GeoShop/b/GeoShop/", "/GeoShop/",
	 * "/") gives "a/b/GeoShop/".
	 */
	private String replace (String input, String substring, String replacement) {
		int				index = input.indexOf(substring);
		String			output;

		if (index < 0)
			return input;
			
		output = input.substring(0, index);
		output = output + replacement;
		output = output + input.substring(index + substring.length());
		
		return output;
	}
	
	//Envoie la commande au serveur :
	/* Si le produit a une fonction de calcul des prix, le prix est d'abord calculé et affiché.
	 * Ensuite, s'il faut attendre le résultat, la commande est exécutée et, si un fichier de sortie
	 * local est donné, le résultat y est téléchargé. Dans le cas où le paramètre DELETE est activé, 
	 * la fonction détruira la commande dans le serveur.
	 * Sinon, la fonction affichera seulement le numéro de commande
	 * et l'URL de la commande
	 */
	public boolean sendOrder() throws OrderClientException {
		try {
			boolean ok = false;
			
			try {
				if (OrderProduct.getPriceFunction() != null) {
					Vector				pi = Session.calculatePrice(Order);
					Double				price;
					String				currency;
					
					price = (Double)pi.elementAt(0);
					currency = (String)pi.elementAt(1);
					
					// A negative price from the server is treated as a failed calculation and
					// exits the process.
					if (price < 0)
						Message.Abort("unable to calculate price for product " + OrderProduct.getName() + " (" + price + ")");
	
					Message.Println("   price is "+price+" "+currency);
				}
				
				long orderno;
				
				if (GeoShopBatchClient.OrderParameterWait) {
					Message.Status("   waiting for result ...");
					Session.executeOrder(Order);
					orderno = Session.getOrderNo();
				}
				else
					orderno = Session.sendOrder(Order);
				
				// Only a positive order number counts as accepted; otherwise ok stays false.
				if (orderno > 0) {
					Message.Status("   order accepted, your orderno is " + orderno);
					ok = true;
					
					// Downloading and deleting need the finished result, so both happen only in
					// wait mode.
					if (GeoShopBatchClient.OrderParameterWait && (GeoShopBatchClient.OrderParameterLocalOutput != null)) {
						String			order_url;
						
						order_url = Session.getOrderURL();
						order_url = replace (order_url, "/GeoShop/", "/");
						downloadOrder (order_url, GeoShopBatchClient.OrderParameterLocalOutput);
					}

					if (GeoShopBatchClient.OrderParameterWait && GeoShopBatchClient.OrderParameterDeleteOrder) {
						OrderSession s = new OrderSession ();
						
						s.connect (GeoShopBatchClient.OrderServer, GeoShopBatchClient.OrderUser, GeoShopBatchClient.OrderPassword);
						try {
							OrderAdmin.deleteOrder2((int)orderno);
						} finally {
							s.disconnect ();
						}
					}
					else
						Message.Status("   orderurl is " + Session.getOrderURL());
				}
			} catch (Exception e) {
				Message.Error("Exception " + e.toString());
				Session.disconnect();
				ok = false;
			}

			return ok;
		} catch (Exception e) {
			throw new OrderClientException(e);
		}
	}

	public void disconnect() {
		Session.disconnect();
	}
}
