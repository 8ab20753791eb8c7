/*
 * Exercises JGroupsBusMessagingLayer as TransportManager makes it from "jgroups:udp_ccs:". One
 * test sends between two layers that share buses, then checks that the departure of an agent
 * reaches the other side and that a closed layer refuses to send. One test checks the
 * duplicate-name check across layers. One makes a layer a tunnel server through a temporary
 * tunnel_ccs.properties. The last reads how per-bus properties reshape the protocol stack built
 * from an XML file.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jgroups.JChannel;
import org.jgroups.conf.ProtocolConfiguration;
import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.BusMessageForwarder;
import org.galvirio.ccs.messaging.DuplicateAgentNameException;
import org.galvirio.ccs.messaging.MessagingAccessLayer;
import org.galvirio.ccs.messaging.TransportManager;
import org.galvirio.ccs.messaging.TransportStateException;

public class JGroupsBusMessagingLayerTest {

    /** Queues what it is handed: messages, and "left NAME" for departures. */
    static class QueueForwarder implements BusMessageForwarder {
        /**
         * Unbounded, so update and disconnecting never block the thread that delivers, while the
         * test polls with a timeout.
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void update(BusMessage message) {
            queue.add(message);
        }

        @Override
        public void disconnecting(String agentName) {
            queue.add("left " + agentName);
        }
    }

    /**
     * Each call makes a new, separate layer, so two calls act like two processes on the same
     * buses.
     */
    private static JGroupsBusMessagingLayer layer() {
        return (JGroupsBusMessagingLayer) TransportManager.getConnection("jgroups:udp_ccs:");
    }

    @Test
    public void messagesReachOtherAgentsUntilTheListenerIsRemovedAndDeparturesAreTold() throws Exception {
        JGroupsBusMessagingLayer a = layer();
        JGroupsBusMessagingLayer b = layer();
        // A joins by name alone and B through its own access layer; both use COMMAND and STATUS.
        a.register("A", Bus.COMMAND, Bus.STATUS);
        MessagingAccessLayer agentB = new MessagingAccessLayer("B", Bus.COMMAND, Bus.STATUS);
        b.connect(agentB);
        // Only B is local to layer b, and only on the buses it was connected with, so LOG has no
        // agents.
        Assert.assertEquals(java.util.Collections.singleton("B"), b.getRegisteredLocalAgents(Bus.COMMAND));
        Assert.assertTrue(b.getRegisteredLocalAgents(Bus.LOG).isEmpty());

        QueueForwarder forwarder = new QueueForwarder();
        a.addMessageListener("A", forwarder, Bus.COMMAND, Bus.STATUS);
        StatusSubsystemData sent = new StatusSubsystemData(new KeyValueData("k", "v"));
        // Sent by B on COMMAND, the message must reach A's forwarder on the other layer; the
        // received copy is compared by its text, since it crossed serialized.
        b.sendMessage("B", Bus.COMMAND, sent);
        Object got = forwarder.queue.poll(10, TimeUnit.SECONDS);
        Assert.assertTrue(got instanceof StatusSubsystemData);
        Assert.assertEquals(sent.toString(), got.toString());
        // B never joined LOG, so sending there is refused with IllegalArgumentException.
        Assert.assertThrows(IllegalArgumentException.class, () -> b.sendMessage("B", Bus.LOG, sent));

        // A's forwarder, which also listens on STATUS, is told "left B" through disconnecting.
        b.disconnect(agentB);
        Assert.assertEquals("left B", forwarder.queue.poll(10, TimeUnit.SECONDS));

        // Once the forwarder is off COMMAND, A's own COMMAND message must not reach it within a
        // second; it still listens on STATUS.
        a.removeMessageListener("A", forwarder, Bus.COMMAND);
        a.sendMessage("A", Bus.COMMAND, sent);
        Assert.assertNull(forwarder.queue.poll(1, TimeUnit.SECONDS));

        a.close();
        b.close();
        // After close, a send throws TransportStateException.
        Assert.assertThrows(TransportStateException.class, () -> a.sendMessage("A", Bus.STATUS, sent));
    }

    @Test
    public void aSecondAgentOfTheSameNameIsRefused() throws Exception {
        JGroupsBusMessagingLayer first = layer();
        JGroupsBusMessagingLayer second = layer();
        // The two layers share the cluster, so the second finds twin already on LOG and refuses
        // the name.
        first.register("twin", Bus.LOG);
        Assert.assertThrows(DuplicateAgentNameException.class, () -> second.register("twin", Bus.LOG));
        first.close();
        second.close();
    }

    @Test
    public void aTunnelServerLeavesTheTunnelWhenClosed() throws Exception {
        // Puts tunnel_ccs.properties at the root of the test class path only while register runs;
        // the finally removes it, so other tests see no server setting.
        Path file = Paths.get(JGroupsBusMessagingLayerTest.class.getResource("/").toURI()).resolve("tunnel_ccs.properties");
        Files.write(file, "org.galvirio.ccs.tunnel=server\n".getBytes());
        // Starts the COMMAND router on port 12001 plus ordinal 0, which is 12001.
        new BusGossipRouter(Bus.COMMAND).run();
        JGroupsBusMessagingLayer server = layer();
        try {
            server.register("server", Bus.COMMAND);
        } finally {
            Files.delete(file);
        }
        // The watcher joins COMMAND_TUNNEL with empty properties; two members show the server
        // joined, and one member after close shows it left.
        JChannel watcher = new JChannel(JGroupsBusMessagingLayer.createXmlConfiguratorForBus("tunnel_ccs.xml", new Properties(), "COMMAND_TUNNEL"));
        watcher.connect("COMMAND_TUNNEL");
        awaitViewSize(watcher, 2);
        server.close();
        awaitViewSize(watcher, 1);
        watcher.close();
    }

    private static void awaitViewSize(JChannel channel, int size) throws InterruptedException {
        // Checks up to 100 times, 100 ms apart, about ten seconds in all, because views change
        // asynchronously; the final assert reports the size found.
        for (int i = 0; i < 100 && channel.getView().size() != size; i++) {
            Thread.sleep(100);
        }
        Assert.assertEquals(size, channel.getView().size());
    }

    @Test
    public void propertiesOverrideOrAddProtocolsPerBus() {
        Properties properties = new Properties();
        // An ALL key applies to every bus and a bus name to that bus only; a protocol that the
        // stack lacks, like pbcast.STATE_TRANSFER, is appended to the stack.
        properties.setProperty("org.galvirio.ccs.jgroups.ALL.UDP.ip_ttl", "2");
        properties.setProperty("org.galvirio.ccs.jgroups.COMMAND.UDP.mcast_port", "1234");
        properties.setProperty("org.galvirio.ccs.jgroups.COMMAND.pbcast.STATE_TRANSFER.level", "info");
        properties.setProperty("org.galvirio.ccs.jgroups.LOG.UDP.mcast_port", "5678");

        List<ProtocolConfiguration> command = JGroupsBusMessagingLayer.createXmlConfiguratorForBus("udp_ccs.xml", properties, "COMMAND").getProtocolStack();
        Map<String, String> udp = command.get(0).getProperties();
        // COMMAND gets both the shared ttl and its own port; UDP is the first protocol in the
        // stack.
        Assert.assertEquals("2", udp.get("ip_ttl"));
        Assert.assertEquals("1234", udp.get("mcast_port"));
        ProtocolConfiguration added = command.get(command.size() - 1);
        Assert.assertEquals("pbcast.STATE_TRANSFER", added.getProtocolName());
        Assert.assertEquals("info", added.getProperties().get("level"));

        // A leading slash names the same resource. STATUS keeps the shared ttl and the file's own
        // port 26966, and LOG's port does not reach it. It lacks the appended protocol, so it is
        // one shorter.
        List<ProtocolConfiguration> status = JGroupsBusMessagingLayer.createXmlConfiguratorForBus("/udp_ccs.xml", properties, "STATUS").getProtocolStack();
        Assert.assertEquals("2", status.get(0).getProperties().get("ip_ttl"));
        Assert.assertEquals("26966", status.get(0).getProperties().get("mcast_port"));
        Assert.assertEquals(command.size() - 1, status.size());
        // A resource that cannot be found gives IllegalArgumentException rather than an empty
        // stack.
        Assert.assertThrows(IllegalArgumentException.class,
                () -> JGroupsBusMessagingLayer.createXmlConfiguratorForBus("missing.xml", properties, "LOG"));
    }
}
