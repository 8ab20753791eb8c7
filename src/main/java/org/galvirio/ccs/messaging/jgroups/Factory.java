/*
 * Opens three group topics at construction, each on its own multicast port, and attaches
 * print-only receivers to the command and status topics; the log topic gets no receiver here.
 * Objects arriving on the command topic are told apart as replies or other commands by their type,
 * and status payloads are printed as they are. reply sends on the command topic. main runs five
 * rounds of a status message plus a reply, five seconds apart, then calls GroupTopic.closeAll.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.util.Random;

import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.galvirio.ccs.bus.jgroups.GroupTopic;

public class Factory
{
	
	private ReceiverAdapter receiverCommands ;
	private ReceiverAdapter receiverStatus;
	private ReceiverAdapter receiverLog;
	
	
	private GroupTopic commandTopic ;
	private GroupTopic    statusTopic ;
	private GroupTopic     logTopic ;
	
	
	

	
	public Factory()
	{

		// Any failure while creating topics or attaching listeners is rethrown as an Error, so
		// construction does not return half set up.
		try
		{ 
		    commandTopic=GroupTopic.create("command","UDP(mcast_port=26969)");
		    statusTopic=GroupTopic.create("status","UDP(mcast_port=36969)");
		    logTopic=GroupTopic.create("log","UDP(mcast_port=46969)");
			initListenToCommand();
		    initListenToStatus();
			
		}
		catch(Exception err)
		{ throw new Error("group communication cannot start: "+err);
		}
 		
	}
	
	synchronized void  initListenToCommand()
	{
	    // The null check means repeated calls attach one adapter only, and synchronized stops two
	    // threads from both passing it.
	    if(commandTopic.getAdapter()==null)
	    {
			receiverCommands=new ReceiverAdapter()
						{ 
				            public void receive(Message msg)
					        {
				            	 
				            	try
				            	{
				            		Object payload=msg.getObject();
				            		
				            		// A payload that is a ReplyThing is printed as a reply even if
				            		// it is also a CommandThing; payloads of neither type are
				            		// ignored.
				            		if  (payload instanceof CommandThing && !(payload instanceof ReplyThing))
				            		{
						                System.out.println("####receiving command: "+payload);
				            		}
				            		
				            		
				            			else {
				            				if  (payload instanceof ReplyThing)
				            				{
							               System.out.println("####receiving reply: "+payload);
				            						
				            				}
				            			}
				                }
				            	catch(Exception err ){ System.out.println("####cannot read command: "+err);}
					        }   
						}; 
			commandTopic.setAdapter(receiverCommands);
	    }
    }
	
	
	synchronized void  initListenToStatus()
	{
		if(statusTopic.getAdapter()==null)
		{
			receiverStatus=new ReceiverAdapter()
						{ 
				            public void receive(Message msg)
					        {
				            	 
				            	try
				            	{
				            		Object payload=msg.getObject();
						             System.out.println("####receiving status: "+payload);
				                }
				            	catch(Exception err ){ System.out.println("####cannot read status: "+err);}
					        }   
						}; 
						statusTopic.setAdapter(receiverStatus);
		}
    }
	
	
	
	
	
	
	
	public void reply(ReplyThing cmd)
	{
		
		System.out.println("#### sending reply ");
		   // Send failures are printed and not rethrown, so the caller is not told a reply was
		   // lost.
		   try
			{
			commandTopic.sendMessage(cmd);
			}
			catch(Exception err )
			{ System.out.println("#### cannot send reply: "+err);}
		
	}
	
	
	
	
	public static void main(String[] args) throws Exception
	{
		 Factory fact=new Factory();
		 // One id from 0 to 999 is used for all five replies, and ij numbers them 0 to 4.
		 int id=new Random().nextInt(1000);
		 for(int ij=0;ij<5;ij++)
		 {
			    fact.statusTopic.sendMessage("status");
		        fact.reply(new ReplyThing(id,ij,new CommandThing()));
		        Thread.sleep(5000);
		       
		 }
		 GroupTopic.closeAll();
		
	}
	

}
