import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerProduct;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//Classe qui consiste des fonctions qui servent pour construire la commannde
public class OrderLib {
	//Cherche dans le template donné le modèle avec le nom 'name' et le retourne si trouvé
	public static IServerModel findModel(
			Vector template, 
			String name) throws Exception {
		
		Enumeration e = template.elements();
		
		while (e.hasMoreElements()) {
			IServerModel		m;
			
			m = (IServerModel)e.nextElement();
			if (m.getModelName().equals(name))
				return m;
		}
		
		// Abort exits the process, so findModel never actually returns null.
		Message.Abort("unknown product model "+name);
		return null;
	}
	
	//Cherche dans le template donné le modèle avec le nom 'name' et l'ajoute à la liste de modèles
	public static void addModel (
			Hashtable models, 
			Vector template, 
			String name) throws Exception {

		IServerModel m = findModel(template, name);
		models.put(m.getModelName(), m);
	}

	public static void addTopic (
			Hashtable models, 
			Vector template, 
			String model, 
			String topic) throws Exception {
		
		IServerModel	m;
		IServerModel	temp;
	
		temp = findModel(template, model);
		// The topic is checked against the template model before anything is added to the result
		// table.
		if (!temp.isTopic(topic))
			Message.Abort("unknown product topic " + model + "." + topic);
		
		// Topics of one model accumulate on a single new IServerModel; the template's model object
		// is never modified.
		m = (IServerModel)models.get(model);
		if (m == null) {
			m = new IServerModel(model);
			models.put(m.getModelName(), m);
		}
		
		m.addTopic(topic);
	}

	public static Vector filterModels(IServerProduct p) throws Exception {
		Vector				template = p.getModels();

		// With no models requested, NoOrderModels picks between an empty list and the full
		// template.
		if (GeoShopBatchClient.OrderModels.size() == 0) {
			if (GeoShopBatchClient.NoOrderModels)
				return new Vector(0); 
			else
				return template;
		}

		// Models are keyed by name, so requesting a model twice keeps one entry; result order
		// follows the Hashtable, not the request order.
		Hashtable m   = new Hashtable(10);
		Enumeration e = GeoShopBatchClient.OrderModels.elements();

		while (e.hasMoreElements()) {
			String			name;
			int				i;

			name = (String)e.nextElement();
			i = name.indexOf(".");
			if (i < 0)
				OrderLib.addModel(m, template, name);
			else {
				String		model;
				String		topic;

				model = name.substring(0, i).trim();
				topic = name.substring(i + 1).trim();
				
				OrderLib.addTopic(m, template, model, topic);
			}
		}
		
		Vector       models = new Vector(10);
		Enumeration  e1     = m.elements();
		
		while (e1.hasMoreElements())
			models.addElement(e1.nextElement());
		
		return models;
	}
}
