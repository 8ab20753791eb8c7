/*
 * Joins cluster busA on a fixed multicast address and port, prints the views and messages it sees,
 * and sends five tagged messages to the whole cluster before closing.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.util.Random;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.galvirio.ccs.bus.jgroups.GroupTopic;

public class GroupsTest3
{

    public static void main(String[] args) throws Exception
    {
        final String dataProps1 = "UDP(mcast_addr=224.0.0.0;mcast_port=6970)";
        final JChannel channel = GroupTopic.createChannel(dataProps1);
        channel.connect("busA");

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
        Random seed = new Random();
        // Random tag in every message text, which tells this run's messages apart from other
        // members'.
        int number = seed.nextInt(1000);

        for (int ix = 0; ix < 5; ix++)
        {

            Message message = new Message(null, " Message from : " + number + " = " + ix);
            channel.send(message);
            // Five sends, each followed by a five-second pause, keep the channel in the cluster
            // for about twenty-five seconds.
            Thread.sleep(5000);
        }
        channel.close();
    }
}
