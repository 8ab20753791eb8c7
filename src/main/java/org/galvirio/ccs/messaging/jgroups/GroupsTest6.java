/*
 * Starts three members of busA from udp.xml, one named X and two both named snoop, and lists the
 * members seen by the first snoop. X then sends one message to everyone, one to itself and one to
 * the first snoop only. Each member prints incoming messages tagged with its receiver's label.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.InputStream;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

public class GroupsTest6
{

    /**
     * Labels output with its constructor argument, independent of the channel's own name; view
     * changes are ignored.
     */
    public static class MyReceiver implements Receiver
    {

        String name;

        public MyReceiver(String name)
        {
            this.name = name;
        }

        @Override
        public void viewAccepted(View new_view)
        {
        }

        @Override
        public void receive(Message msg)
        {
            System.out.println(name + " <<< " + msg.getSrc() + ": " + msg.getObject());
        }
    }

    public static void main(String[] args) throws Exception
    {
        InputStream is = BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest6.class);
        final JChannel channelX = new JChannel(is);
        channelX.setName("subsystem X");
        channelX.connect("busA");
        Address addressX = channelX.getAddress();

        final JChannel channelSNOOP = new JChannel(BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest6.class));
        channelSNOOP.setName("snoop");
        channelSNOOP.connect("busA");
        Address addressSNOOP = channelSNOOP.getAddress();

        final JChannel channelSNOOP2 = new JChannel(BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest6.class));
        channelSNOOP2.setName("snoop");
        channelSNOOP2.connect("busA");

        channelX.setReceiver(new MyReceiver("subsystem X"));
        channelSNOOP.setReceiver(new MyReceiver("snoop"));
        // Given a distinct label, since both snoop channels share the same logical name.
        channelSNOOP2.setReceiver(new MyReceiver("snoop2"));

        // Read after all three have connected, and listed with each member object's class and hash
        // code.
        View view = channelSNOOP.getView();
        for (Object obj : view.getMembers())
        {
            System.out.println(" viewing :" + obj + " [" + obj.getClass() + " ]" + obj.hashCode());
        }

        // Wait...
        Thread.sleep(1000);
        channelX.send(null, "for ALL A");

        channelX.send(addressX, "for X  on A");

        // Only the first snoop gets this, because snoop2 has a different address despite the
        // shared name.
        channelX.send(addressSNOOP, "for snoop");
        Thread.sleep(5000);
        channelX.close();
        channelSNOOP.close();
        channelSNOOP2.close();

    }

}
