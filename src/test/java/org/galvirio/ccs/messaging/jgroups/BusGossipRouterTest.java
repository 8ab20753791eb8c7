/*
 * Checks that two channels on the tunnel stack find each other through a bus's GossipRouter and
 * can pass a message. The router for LOG is started first. Properties then point the LOG_TUNNEL
 * stack's TCPGOSSIP at that router. A server and a client join, the client must see both members,
 * and it must receive the object the server sends.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.bus.definition.Bus;

public class BusGossipRouterTest {

    @Test
    public void tunnelChannelsFindEachOtherThroughTheBusRouter() throws Exception {
        BusGossipRouter router = new BusGossipRouter(Bus.LOG);
        router.run();
        Properties properties = new Properties();
        properties.setProperty("org.galvirio.ccs.jgroups.LOG_TUNNEL.TCPGOSSIP.initial_hosts", router.getHost() + "[" + router.getPort() + "]");
        // Fixes the TCP bind port of the LOG_TUNNEL stack for both channels built from these
        // properties.
        properties.setProperty("org.galvirio.ccs.jgroups.LOG_TUNNEL.TCP.bind_port", "7820");
        JChannel server = new JChannel(JGroupsBusMessagingLayer.createXmlConfiguratorForBus("tunnel_ccs.xml", properties, "LOG_TUNNEL"));
        JChannel client = new JChannel(JGroupsBusMessagingLayer.createXmlConfiguratorForBus("tunnel_ccs.xml", properties, "LOG_TUNNEL"));
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        client.setReceiver(new ReceiverAdapter() {
            @Override
            public void receive(Message msg) {
                received.add(msg.getObject());
            }
        });
        server.connect("LOG_TUNNEL");
        client.connect("LOG_TUNNEL");
        // The view holds two members only if the channels found each other through the router.
        Assert.assertEquals(2, client.getView().size());

        server.send(null, "through the tunnel");
        Assert.assertEquals("through the tunnel", received.poll(10, TimeUnit.SECONDS));
        client.close();
        server.close();
    }
}
