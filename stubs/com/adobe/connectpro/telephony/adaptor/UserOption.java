package com.adobe.connectpro.telephony.adaptor;

/**
 * Stand-in for the conferencing server's participant options, which that server's adaptor API
 * defines; the server can't be had here.
 */
public enum UserOption
{
	MUTE, HOLD, MIC_LEVEL
}
