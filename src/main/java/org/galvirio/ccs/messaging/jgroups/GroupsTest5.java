/*
 * Builds three channels from udp.xml, two joined to busA as X and Y and one joined to busB as X.
 * It then sends a broadcast on each cluster and a direct message from Y to X on busA. All three
 * channels share one receiver that prints each message and only the creator of each new view.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.InputStream;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

public class GroupsTest5
{

    public static void main(String[] args) throws Exception
    {
        InputStream is = BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest5.class);
        final JChannel channelAX = new JChannel(is);
        channelAX.setName("subsystem X");
        channelAX.connect("busA");
        Address addressAX = channelAX.getAddress();

        final JChannel channelAY = new JChannel(BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest5.class));
        channelAY.setName("subsystem Y");
        channelAY.connect("busA");
        channelAX.getAddress();
       // Only channels built after this line see the property; channelAX and channelAY are already
       // constructed.
       System.setProperty("jgroups.udp.mcast_port", "6970");
        final JChannel channelBX = new JChannel(BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest5.class));
        channelBX.setName("subsystem X");
        channelBX.connect("busB");
        channelBX.getAddress();

        Receiver receiver = new Receiver()
            {

                @Override
                public void viewAccepted(View new_view)
                {
                    System.out.println("** view: created by " + new_view.getCreator());
                }

                @Override
                public void receive(Message msg)
                {
                    System.out.println(msg.getSrc() + ": " + msg.getObject());
                }

            };

        channelAX.setReceiver(receiver);
        channelAY.setReceiver(receiver);
        channelBX.setReceiver(receiver);

        channelAX.send(null, "for ALL A");
        channelBX.send(null, "for ALL B");
       // Unicast to addressAX, so only channelAX's delivery prints it.
       channelAY.send(addressAX, "for X  A");
        // Wait...

        Thread.sleep(5000);
        // Closed only after the five-second pause above, which leaves time for the messages to
        // arrive.
        channelAX.close();
        channelAY.close();
        channelBX.close();

    }

}
