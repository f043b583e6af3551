package com.ralmeza.adobeconnect.beans;

/**
 * One number a room can be dialled in on, as the bridge lists it.
 */
public class AccessNumberType
{
	private String	location	= "";
	private String	type		= "";
	private String	number		= "";
	private String	language	= "";

	public AccessNumberType( String location, String type, String number, String language )
	{
		this.location = location;
		this.type = type;
		this.number = number;
		this.language = language;
	}

	public String getLocation()
	{
		return location;
	}

	public String getType()
	{
		return type;
	}

	public String getNumber()
	{
		return number;
	}

	public String getLanguage()
	{
		return language;
	}
}
