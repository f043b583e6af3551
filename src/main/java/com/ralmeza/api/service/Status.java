package com.ralmeza.api.service;

/**
 * Status codes of the API server's responses. Every caller treats 0 as success.
 */
public enum Status
{
	SUCCESS( 0 );

	private final int	value;

	Status( int value )
	{
		this.value = value;
	}

	public int intValue()
	{
		return value;
	}
}
