/*
 * Starts three agents on parallel threads, and each registers on the COMMAND, LOG and STATUS buses
 * through a layer it gets from TransportManager, then sends one status message. A separate channel
 * on STATUS records what arrives. After a short wait the test expects each layer to list only its
 * own agent and the observer to hold exactly three StatusSubsystemData payloads.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.MessageFlag;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.BusMessagingLayer;
import org.galvirio.ccs.messaging.TransportManager;

public class TestJGroupsMultipleConnections
{

    @BeforeClass
    public static void setUpClass()
    {
    }

    @AfterClass
    public static void tearDownClass()
    {
    }

    @Before
    public void setUp()
    {
    }

    @After
    public void tearDown()
    {
    }

    @Test
    public void testMultipleConnections() throws Exception
    {
        // An observer on STATUS collects the status that each agent sends. Its ranked address sorts
        // before the agents' plain ones, so it stays the coordinator while they join at once.
        JChannel observer = new JChannel(JGroupsBusMessagingLayer.createXmlConfiguratorForBus("udp_ccs.xml",
                BootstrapResourceUtils.getBootstrapProperties("udp_ccs.properties", getClass()), Bus.STATUS.toString()));
        // Added before connect, because the address is generated when the channel connects.
        observer.addAddressGenerator(new CCSAddress.Generator(0));
        // Copy-on-write list, since receive runs on JGroups threads while the test thread later
        // reads the list.
        List<Object> received = new CopyOnWriteArrayList<>();
        observer.setReceiver(new ReceiverAdapter()
        {
            @Override
            public void receive(Message message)
            {
                received.add(message.getObject());
            }
        });
        // The receiver is set first so no status message is missed.
        observer.connect(Bus.STATUS.toString());

        List<ConnectToJGroupsBuses> agents = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 3; i++)
        {
            // The constructor calls TransportManager.getConnection, so each connection is
            // requested on the test thread before any agent thread starts.
            ConnectToJGroupsBuses agent = new ConnectToJGroupsBuses("agent" + i);
            agents.add(agent);
            threads.add(new Thread(agent));
        }
        // All threads start before any is joined, so registrations and sends overlap.
        threads.forEach(Thread::start);
        for (Thread thread : threads)
        {
            thread.join();
        }
        // Runs on the test thread, so this is a plain two-second sleep that gives the status
        // messages time to reach the observer.
        WaitSomeSeconds wait = new WaitSomeSeconds(2000);
        wait.run();

        for (ConnectToJGroupsBuses agent : agents)
        {
            // A layer that reports any other agent for these buses fails here.
            Assert.assertEquals(Collections.singleton(agent.getName()),
                    ((JGroupsBusMessagingLayer) agent.getLayer()).getRegisteredLocalAgents(Bus.COMMAND, Bus.LOG, Bus.STATUS));
            agent.getLayer().close();
        }
        // One message per agent; a duplicate or a lost send changes the count.
        Assert.assertEquals(3, received.size());
        Assert.assertTrue(received.stream().allMatch(message -> message instanceof StatusSubsystemData));
        observer.close();
    }

    private class WaitSomeSeconds implements Runnable
    {

        private final long wait;

        WaitSomeSeconds(long wait)
        {
            this.wait = wait;
        }

        @Override
        public void run()
        {
            try
            {
                Thread.sleep(wait);
            }
            catch (InterruptedException e)
            {
                // Interruption becomes an unchecked exception, since Runnable.run cannot throw
                // InterruptedException.
                throw new RuntimeException(e);
            }
        }

    }

    private class ConnectToJGroupsBuses implements Runnable
    {

        private final BusMessagingLayer layer;
        private final String name;

        ConnectToJGroupsBuses(String name) throws Exception
        {
            this(name, TransportManager.getConnection("jgroups:udp_ccs:"));
        }

        ConnectToJGroupsBuses(String name, BusMessagingLayer layer) throws Exception
        {
            this.name = name;
            this.layer = layer;
        }

        @Override
        public void run()
        {
            try
            {
                layer.register(name, Bus.COMMAND, Bus.LOG, Bus.STATUS);

                layer.sendMessage(name, Bus.STATUS, new StatusSubsystemData(new KeyValueData("testMessage", "testMessage")),
                        new MessageFlag[]
                        {
                        });
            }
            catch (IOException e)
            {
                // Runnable.run cannot throw IOException, so the unchecked rethrow ends only this
                // agent thread. join still returns, and a failure here shows up only through the
                // assertions that follow.
                throw new RuntimeException(e);
            }

        }

        BusMessagingLayer getLayer()
        {
            return layer;
        }

        String getName()
        {
            return name;
        }
    }
}
