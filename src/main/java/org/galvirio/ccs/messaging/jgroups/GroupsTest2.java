/*
 * Creates the same three topics on the same ports as Factory, with no receivers, then calls
 * GroupTopic.closeAll.
 */
package org.galvirio.ccs.messaging.jgroups;

import org.galvirio.ccs.bus.jgroups.GroupTopic;

public class GroupsTest2
{
      
	
	public static void main(String[] args) throws Exception
	{
		 GroupTopic.create("command","UDP(mcast_port=26969)");
		   GroupTopic.create("status","UDP(mcast_port=36969)");
		    GroupTopic.create("log","UDP(mcast_port=46969)");
		  
		    GroupTopic.closeAll();
		
	     
		 
		
	}
	

}
