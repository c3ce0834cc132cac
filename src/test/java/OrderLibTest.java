/*
 * Checks OrderLib.filterModels against a product named Parcels with model AV (topics Parcels and
 * Buildings) and model DTM. The choice is steered through the static OrderModels and NoOrderModels
 * of GeoShopBatchClient, which persist for the whole JVM, so setUp resets them before every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerProduct;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class OrderLibTest {
	private Vector			template = new Vector();
	private IServerProduct	product;

	@Before
	public void setUp() {
		IServerModel av = new IServerModel("AV");
		av.addTopic("Parcels");
		av.addTopic("Buildings");
		template.addElement(av);
		template.addElement(new IServerModel("DTM"));
		product = new IServerProduct("Parcels", template, null);

		// Without this reset, models added by an earlier test would still be in the shared static
		// vector.
		GeoShopBatchClient.OrderModels.clear();
		GeoShopBatchClient.NoOrderModels = false;
	}

	@Test
	public void filterModelsKeepsWhatIsAskedFor() throws Exception {
		// With no models named and NoOrderModels false, the product's own vector comes back, the
		// same object rather than a copy.
		assertSame(template, OrderLib.filterModels(product));

		GeoShopBatchClient.NoOrderModels = true;
		// NoOrderModels with an empty model list gives no models.
		assertEquals(0, OrderLib.filterModels(product).size());

		// NoOrderModels is still true here. Naming DTM twice yields one model, which is the
		// template's own DTM object.
		GeoShopBatchClient.OrderModels.addElement("DTM");
		GeoShopBatchClient.OrderModels.addElement("DTM");
		Vector models = OrderLib.filterModels(product);
		assertEquals(1, models.size());
		assertSame(template.elementAt(1), models.elementAt(0));

		GeoShopBatchClient.OrderModels.clear();
		// The Model.Topic form gives a model AV that holds only Buildings. The template's AV also
		// has Parcels, so this must be a different IServerModel object.
		GeoShopBatchClient.OrderModels.addElement("AV.Buildings");
		models = OrderLib.filterModels(product);
		IServerModel av = (IServerModel)models.elementAt(0);
		assertEquals(1, models.size());
		assertEquals("AV", av.getModelName());
		assertTrue(av.isTopic("Buildings"));
		assertFalse(av.isTopic("Parcels"));
	}
}
