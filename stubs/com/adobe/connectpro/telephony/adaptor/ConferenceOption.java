package com.adobe.connectpro.telephony.adaptor;

/**
 * Stand-in for the conferencing server's conference options, which that server's adaptor API
 * defines; the server can't be had here.
 */
public enum ConferenceOption
{
	LOCK, MUTE, TALKER_NOTIFY, MUSIC_ON_HOLD, MUSIC
}
