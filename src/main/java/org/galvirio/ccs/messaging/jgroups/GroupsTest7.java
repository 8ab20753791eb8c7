/*
 * Watches membership changes on busA. Three members join from udp.xml, and after a pause a
 * receiver is attached to the second snoop, which then prints each new view as agentY joins and
 * later leaves. Five-second pauses separate the steps so each view change is reported on its own
 * before everything closes.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.InputStream;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

public class GroupsTest7
{

    /**
     * Prints each view's creator and every member with its class and hash code, framed by its
     * label.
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
            System.out.println(name + " ** view: created by " + new_view.getCreator());
            for (Object obj : new_view.getMembers())
            {
                System.out.println(name + " ----viewing :" + obj + " [" + obj.getClass() + " ]" + obj.hashCode());
            }
            System.out.println(name + " =========== END VIEW ");
        }

        @Override
        public void receive(Message msg)
        {
            System.out.println(name + " <<< " + msg.getSrc() + ": " + msg.getObject());
        }
    }
    static View initView;

    public static void main(String[] args) throws Exception
    {
        InputStream is = BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest7.class);
        final JChannel channelX = new JChannel(is);
        channelX.setName("subsystem X");
        channelX.connect("busA");
        channelX.getAddress();

        final JChannel channelSNOOP = new JChannel(BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest7.class));
        channelSNOOP.setName("snoop");
        channelSNOOP.connect("busA");
        channelSNOOP.getAddress();

        final JChannel channelSNOOP2 = new JChannel(BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest7.class));
        channelSNOOP2.setName("snoop");
        channelSNOOP2.connect("busA");

        // Members seen by the first snoop right after the third connect, printed once from the
        // main thread.
        View view = channelSNOOP.getView();
        for (Object obj : view.getMembers())
        {
            System.out.println(" viewing :" + obj + " [" + obj.getClass() + " ]" + obj.hashCode());
        }
        System.out.println("-------------------------------------------");

        // Wait...
        Thread.sleep(5000);
        // The only channel given a receiver here, so every view line comes from snoop2.
        channelSNOOP2.setReceiver(new MyReceiver("snoop2"));

        Thread.sleep(5000);
        JChannel channelY = new JChannel(BootstrapResourceUtils.getBootstrapResource("udp.xml", GroupsTest7.class));
        channelY.setName("agentY");
        // Joining changes the view, which snoop2's receiver prints.
        channelY.connect("busA");

        Thread.sleep(5000);
        // Leaving changes the view again, and it is reported the same way.
        channelY.close();

        Thread.sleep(5000);
        System.out.println("-------------------------------------------");
        channelX.close();
        channelSNOOP.close();
        channelSNOOP2.close();

    }

}
