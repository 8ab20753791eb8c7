/*
 * Manual JGroups demo that opens three channels across two clusters, busA twice and busB once, and
 * sends text messages on all three from one background thread. One receiver instance is attached
 * to the first busA channel and to the busB channel, so both print to the same console with the
 * sender's address. The main thread returns right after starting the sender, and the channels stay
 * open until its loop ends.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.util.Random;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.galvirio.ccs.bus.jgroups.GroupTopic;

public class GroupsTest1
{

    public static void main(String[] args) throws Exception
    {
        final String dataProps1 = "UDP(mcast_addr=224.0.0.0;mcast_port=6970)";
        final JChannel channel = GroupTopic.createChannel(dataProps1);
        channel.connect("busA");
        final String dataProps2 = "UDP(mcast_port=6976)";
        // msg.getObject() deserializes the payload, so here it yields the String passed to the
        // Message constructor.
        Receiver receiver = new Receiver()
            {

                @Override
                public void viewAccepted(View new_view)
                {
                    System.out.println("** view: " + new_view);
                }

                @Override
                public void receive(Message msg)
                {
                    System.out.println(msg.getSrc() + ": " + msg.getObject());
                }

            };

        channel.setReceiver(receiver);

        // Uses the multicast port from dataProps2 and a different cluster name from busA.
        final JChannel channel2 = GroupTopic.createChannel(dataProps2);
        channel2.connect("busB");
        channel2.setReceiver(receiver);

        // A second channel on the same bus, used only for sending
        final JChannel channel1B = GroupTopic.createChannel(dataProps1);
        channel1B.connect("busA");
        Random seed = new Random();
        final int val = seed.nextInt(1000);
        final String message = "Hello " + val;
        // Twenty rounds half a second apart give about ten seconds of traffic; the loop leaves
        // early on the first send failure.
        Runnable sender = new Runnable()
            {

                @Override
                public void run()
                {
                    int ix = 0;
                    while (ix < 20)
                    {
                        String line = message + " " + ix;
                        // A null destination sends to every member of the channel's cluster,
                        // including the sender.
                        Message mess = new Message(null, line);
                        Message mess2 = new Message(null, "busB " + line);
                        Message mess3 = new Message(null, "bus1A " + line);
                        try
                        {
                            channel.send(mess);
                            channel2.send(mess2);
                            channel1B.send(mess3);
                            Thread.sleep(500);
                        }
                        catch (Exception e)
                        {
                            System.out.println("Oops:" + e);
                            break;
                        }
                        ix++;
                    }
                    // Reached after twenty rounds or after a failure, so every channel is closed
                    // either way.
                    channel.close();
                    channel2.close();
                    channel1B.close();
                }

            };
        Thread th = new Thread(sender);
        th.start();
    }

}
