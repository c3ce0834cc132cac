package ch.tormelia.geoshop.server;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A product of the server with its models; the client fills in the range or the files and the
 * parameters it orders.
 */
public class IServerProduct implements Serializable
{
	private String name;
	private String priceFunction;
	Vector models;
	/**
	 * Boxed so that null can mean an unset corner; setRange does not check that min <= max.
	 */
	Double minX, minY, maxX, maxY;
	/**
	 * files and params stay null until they are set.
	 */
	Vector files;
	Hashtable params;

	public IServerProduct(String name, Vector models, String priceFunction)
	{
		this.name = name;
		// The caller's Vector is kept, not copied, so later changes to it show in getModels.
		this.models = models;
		this.priceFunction = priceFunction;
	}

	public String getName()
	{
		return this.name;
	}

	public Vector getModels()
	{
		return this.models;
	}

	public void setModels(Vector models)
	{
		this.models = models;
	}

	public void setRange(Double minX, Double minY, Double maxX, Double maxY)
	{
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public void setFiles(Vector files)
	{
		this.files = files;
	}

	public void setParams(Hashtable params)
	{
		this.params = params;
	}

	/**
	 * null when the product has no price.
	 */
	public String getPriceFunction()
	{
		return this.priceFunction;
	}
}
