/*
 * Holds one order as a Serializable value: the customer's contact fields, and the product and
 * server that ClientSession and the order server read. The contact fields start as empty strings,
 * so their getters give "" rather than null until a setter stores null. product and server have
 * setters but no getters; classes in the same package read them directly, and both stay null until
 * they are set.
 */
package ch.tormelia.geoshop.server;

import java.io.Serializable;

/**
 * An order: the customer's name and address, the ordered product and the server it is sent to.
 */
public class IServerOrder implements Serializable
{
	/**
	 * The empty-string default is what checkOrder treats as a missing customer name.
	 */
	private String name1 = "";
	private String name2 = "";
	private String adr1 = "";
	private String adr2 = "";
	private String zip = "";
	private String city = "";
	private String country = "";
	private String tel = "";
	private String fax = "";
	private String email = "";
	IServerProduct product;
	String server;

	public String getName1()
	{
		return this.name1;
	}

	public void setName1(String value)
	{
		this.name1 = value;
	}

	public String getName2()
	{
		return this.name2;
	}

	public void setName2(String value)
	{
		this.name2 = value;
	}

	public String getAdr1()
	{
		return this.adr1;
	}

	public void setAdr1(String value)
	{
		this.adr1 = value;
	}

	public String getAdr2()
	{
		return this.adr2;
	}

	public void setAdr2(String value)
	{
		this.adr2 = value;
	}

	public String getZIP()
	{
		return this.zip;
	}

	public void setZIP(String value)
	{
		this.zip = value;
	}

	public String getCity()
	{
		return this.city;
	}

	public void setCity(String value)
	{
		this.city = value;
	}

	public String getCountry()
	{
		return this.country;
	}

	public void setCountry(String value)
	{
		this.country = value;
	}

	public String getTel()
	{
		return this.tel;
	}

	public void setTel(String value)
	{
		this.tel = value;
	}

	public String getFax()
	{
		return this.fax;
	}

	public void setFax(String value)
	{
		this.fax = value;
	}

	public String getEMail()
	{
		return this.email;
	}

	public void setEMail(String value)
	{
		this.email = value;
	}

	/**
	 * Stores the reference, not a copy, so a later setRange or setFiles on the same product
	 * changes this order too.
	 */
	public void setProduct(IServerProduct product)
	{
		this.product = product;
	}

	public void setServer(String server)
	{
		this.server = server;
	}
}
