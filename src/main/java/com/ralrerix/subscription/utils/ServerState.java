package com.ralrerix.subscription.utils;

/**
 * Fixed set of states. Equality looks only at value, so the name takes no part in it.
 */
public class ServerState{
	public static final ServerState
		UNAVAILABLE		= new ServerState("UNAVAILABLE", -1),
		DISCONNECTED	= new ServerState("DISCONNECTED", 0),
		CONNECTING		= new ServerState("CONNECTING", 2),
		CONNECTED		= new ServerState("CONNECTED", 3);
		  

	final String name;
	final int value;

	protected ServerState(final String str, final int value)
	{
		this.name = str;
		this.value = value;
	}

   /**
	*    Is this Object equal to another ServerState?
	*
	*    @param objectInQuestion The other Object
	*    @return true if the other Object is a ServerState with the same value.
	*/
	public boolean equals(final Object objectInQuestion)
	{
		// Any ServerState, including a subclass instance, with the same value is equal, whatever
		// its name.
		if(objectInQuestion != null && objectInQuestion instanceof ServerState)
		   {
			   ServerState   serverState = (ServerState)objectInQuestion;
			   return serverState.value == this.value;
		   } else {
				return false;
			}
	}
	
	public String toString(){
		
		return this.name;
	}
}
