/*
 * Keeps an in-memory registry of conferences and participants in four hash maps guarded by one
 * lock object. The maps hold conferences by connect id, participants by id, participants by bridge
 * id, and a participant map per conference connect id. addConference must come before adding that
 * conference's participants, because addParticipant writes into the per-conference map it creates.
 * removeConference drops the conference and its map, then removes each participant it had from the
 * other maps. Most readers return arrays copied under the lock.
 */
package com.ralmeza.adobeconnect.conferencestatemanager;

import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConferenceStateManagerImpl {
	/**
	 * Every map access here locks on this, except getConferences. Java monitors are reentrant, so
	 * addParticipant can call addParticipantToConference while already holding it.
	 */
	private Object tableMutex;
	private HashMap<String,Conference> conferences;
	private HashMap<String,Participant> participants;
	private HashMap<String,HashMap<String, Participant>> partsByConference; //for each conf, a hash table of its participants
	private HashMap<String,Participant> partsByBridgeId;
	public Object hostIdDialoutSynchronizer = new Object();
	public Object dialOutEnabledSynchronizer = new Object();

////////////////////////////////////////////////////////////////////////////////////
//Constructors
	public ConferenceStateManagerImpl() {
		tableMutex = new Object();
		conferences = new HashMap<String,Conference>();
		participants = new HashMap<String,Participant>();
		partsByConference = new HashMap<String,HashMap<String, Participant>>();
		partsByBridgeId = new HashMap<String,Participant>();
	}


//Methods

	public void addParticipantToConference(Participant part, String confId) { //populate partsByConference 
		synchronized(tableMutex) {
	  	// If the conference was never added, confParts is null and put throws
	  	// NullPointerException. Because addParticipant runs this step last, its earlier puts stay
	  	// in place.
	  	HashMap<String,Participant> confParts = partsByConference.get(confId);
	  	confParts.put(part.getId(), part);
		}
	}
	
	public void addParticipant(Participant part) { //populate baseline (participants) hash 
	  synchronized(tableMutex) {
	  	// An existing participant with the same id is replaced.
	  	participants.put(part.getId(), part);
	  	// Participants with a null or empty bridge id are not indexed by bridge id.
	  	if ( part.getBridgeId()!=null && part.getBridgeId().length()>0)
	  		partsByBridgeId.put(part.getBridgeId(), part);
	  	addParticipantToConference(part, part.getConfId());
	  }
	}
	
	public void removeParticipantFromConferenceByConnectId(Participant part, String confId) { //remove from partsByConference 
		synchronized(tableMutex) {
	  	HashMap<String,Participant> confParts = partsByConference.get(confId);
	  	// A missing conference map or a null participant makes this a no-op.
	  	if (confParts!=null && part!=null)
	  		confParts.remove(part.getId());
		}
	}
	
	public Conference getConferenceByConnectId(String confId) {
		synchronized(tableMutex) {
			return conferences.get(confId);
		}
	}
	
	public Participant[] getParticipants() {	
		synchronized(tableMutex) {
			return participants.values().toArray(new Participant[0]);		
		}    
	}
	
	/**
	 * Linear scan that returns the first match in HashMap iteration order, or null if none
	 * matches.
	 */
	public Conference getConferenceByRoomNumber(String roomNumber) {
		synchronized(tableMutex) {
			Iterator<Map.Entry<String,Conference>> it = conferences.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String,Conference> pairs = it.next();
		        Conference c = pairs.getValue();
		        if (c.getRoomId().equals(roomNumber))
		        	return c;
		    }
		}
		
		return null;
	}

	public void addConference(Conference conference) {
		synchronized(tableMutex){
			// Adding the same connect id again replaces its participant map with an empty one.
			// Participants already in it remain in the other two maps.
			conferences.put(conference.getConnectId(), conference);
			partsByConference.put(conference.getConnectId(), new HashMap<String,Participant>());
		}
	}

	public Participant[] getParticipants(Conference conf) {
		Participant[] result = new Participant[0];
		synchronized(tableMutex) {
	  	HashMap<String,Participant> confParts = partsByConference.get(conf.getConnectId());
	  	if (confParts!=null) {
		  	result = confParts.values().toArray(new Participant[0]);
	  	}
		}	
		return result;
	}

	public Participant getParticipant(String telephonyId) {
		synchronized(tableMutex) {
			return participants.get(telephonyId);
		}
	}

	public Participant getParticipantByBridgeId(String id) {
		synchronized(tableMutex) {
			return partsByBridgeId.get(id);
		}
	}

	public void removeConference(Conference conference) {
		// The snapshot is taken before the map is removed. In the other order getParticipants
		// would find no map and return an empty array, leaving the participants behind.
		Participant[] confParts = getParticipants(conference);
		synchronized(tableMutex) {
			conferences.remove(conference.getConnectId());
			partsByConference.remove(conference.getConnectId());
		}
		if (confParts!=null)
			for (int i=0;i<confParts.length;i++) {
				// Each removal takes the lock again. Its per-conference step finds no map and does
				// nothing, since the map is already gone.
				removeParticipant(confParts[i]);
			}
	}
	
	public void removeParticipant(Participant part) {
		synchronized(tableMutex){
			participants.remove(part.getId());
			partsByBridgeId.remove(part.getBridgeId());
			removeParticipantFromConferenceByConnectId(part, part.getConfId());
		}
	}

	public boolean isHostInConf(Conference Conf) {
		Participant[] confParts = getParticipants(Conf);
		for (int i=0;i<confParts.length;i++) {
			Participant p = confParts[i];

			// Only a participant with user type 1 who is also connected counts.
			if ( p.getUserType() == 1) { //host
				if (p.isConnected())
					return true;
			}
		}
		
		return false;
	}

	public HashMap<String, Conference> getConferences() {
		// Returns the live map, read without the lock, rather than a copy.
		return conferences;
	}

	public Participant getParticipantByPrincipalId(Conference conf, String principalId) {
		if (conf == null || principalId == null)
			return null;
		
		Participant parts[] = getParticipants(conf); 
		for (Participant p : parts)
			if (p.getPrincipalId().equals(principalId))
				return p;
		return null;
	}

	/**
	 * The participant keeps whatever id the Participant constructor gives it, and that id becomes
	 * its key.
	 */
	public Participant newParticipant(Conference conf, String userName,	String phoneNumber) {
		Participant p = new Participant(conf, userName, phoneNumber);
		addParticipant(p);
		return p;
	}


	public Participant newParticipant(Conference conf, String id,
			String firstName, String lastName, String phoneNumber,
			String principalId, String invokerId) {
		// The display name joins the two parts with a space, so "Ann" and "Lee" give "Ann Lee".
		Participant p = new Participant(conf, firstName + " " + lastName, phoneNumber);
		// The id is set before addParticipant because the maps are keyed by the id at insertion.
		p.setId(id);
		p.setPrincipalId(principalId);
		addParticipant(p);
		return p;
	}


	public List<String> getSpeakersInConf(String confId) {
		List<String> speakers = new ArrayList<String>(); 
		Participant[] participants;
		Conference conf = null;
		
		synchronized(tableMutex) {
			conf = conferences.get(confId);
		}
		
		if (conf!=null) {
			// The conference lookup and this copy use separate lock sections, so the conference
			// can change in between.
			participants = getParticipants(conf);
		
			// The loop reads a copied array, so the lock only orders the isSpeaking reads with
			// other map updates.
			synchronized(tableMutex) {
				for ( Participant p : participants)
					if (p.isSpeaking())
						speakers.add(p.getId());
			}
		}
		
		return speakers;
	}

}
