/*
 * An immutable rectangle given by its min and max corners, together with a Vector of parameters;
 * in ClientSessionTest these parameters are the layer names that getAllLinks reports for a point
 * inside the rectangle.
 */
package ch.tormelia.geoshop.server;

import java.io.Serializable;
import java.util.Vector;

/**
 * A rectangle of the map with the names of its layers.
 */
public class IServerSelection implements Serializable
{
	private double minX, minY, maxX, maxY;
	private Vector params;

	public IServerSelection(double minX, double minY, double maxX, double maxY, Vector params)
	{
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.params = params;
	}

	public Vector getParams()
	{
		return this.params;
	}

	public double getMinX()
	{
		return this.minX;
	}

	public double getMinY()
	{
		return this.minY;
	}

	public double getMaxX()
	{
		return this.maxX;
	}

	public double getMaxY()
	{
		return this.maxY;
	}
}
