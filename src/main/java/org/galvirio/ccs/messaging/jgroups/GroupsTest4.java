/*
 * Starts two named members of cluster busA from the udp.xml stack, prints their addresses, and
 * runs one round of messages on a background thread: X sends to the whole cluster and Y sends
 * directly to X. One receiver is attached to both channels, so each printed line shows which
 * member sent it.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.InputStream;
import java.util.Random;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

public class GroupsTest4
{

    public static void main(String[] args) throws Exception
    {
        InputStream is = BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest4.class);
        // Each JChannel reads its own configuration stream, which is why the second channel
        // fetches udp.xml again instead of reusing this one.
        final JChannel channel = new JChannel(is);
        // Set before connect so the name is attached to the address created on connecting.
        channel.setName("subsystem X");
        channel.connect("busA");

        // Only valid after connect; kept as the unicast target for Y's message.
        Address address = channel.getAddress();
        System.out.println(" Address for X=" + channel.getAddressAsString() + address.getClass());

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

        final JChannel channel1B = new JChannel(BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest4.class));
        channel1B.setName("subsystem Y");
        channel1B.connect("busA");
        System.out.println(" Address for Y=" + channel1B.getAddressAsString() + channel1B.getAddress().getClass());
        channel1B.setReceiver(receiver);

        Random seed = new Random();
        final int val = seed.nextInt(1000);
        final String message = "Hello " + val;
        Runnable sender = new Runnable()
            {

                @Override
                public void run()
                {
                    int ix = 0;
                    // The condition ix < 1 makes exactly one round.
                    while (ix < 1)
                    {
                        String line = message + " " + ix;
                        Message mess = new Message(null, "from 1 " + line);

                        // Sent by Y to X's address only, so only X's delivery prints this line.
                        Message mess3 = new Message(address, "from 1B " + line);
                        try
                        {

                            channel.send(mess);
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
                    // Both channels close after the single round, or after the first failure.
                    channel.close();
                    channel1B.close();
                }

            };
        Thread th = new Thread(sender);
        th.start();

    }

}
