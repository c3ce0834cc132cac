package ch.tormelia.geoshop.server;

import java.io.Serializable;
import java.util.Vector;

/**
 * A model of a product: its name with the names of its topics.
 */
public class IServerModel implements Serializable
{
	private String name;
	/**
	 * Package-visible. addTopic keeps each name once, in insertion order, and names compare
	 * case-sensitively.
	 */
	Vector topics = new Vector();

	public IServerModel(String name)
	{
		this.name = name;
	}

	public String getModelName()
	{
		return this.name;
	}

	public boolean isTopic(String topic)
	{
		return this.topics.contains(topic);
	}

	/**
	 * A topic that the model has already is not added again.
	 */
	public void addTopic(String topic)
	{
		if (!isTopic(topic))
		{
			this.topics.addElement(topic);
		}
	}
}
