package org.galvirio.ccs.messaging.jgroups;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.conf.XmlConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.definition.Bus;

/**
 * Prints thread names and thread growth per channel; nothing is asserted.
 */
public class PringJGroupsThreads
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
    public void testOneChannelThreads() throws Exception
    {
        String xmlConfigurationFile = "udp_ccs.xml";
        // Properties file named after the XML one: "udp_ccs.xml" gives "udp_ccs.properties".
        String propertiesConfigurationFile = xmlConfigurationFile.replace(".xml", ".properties");
        Properties jgroupsProperties = BootstrapResourceUtils.getBootstrapProperties(propertiesConfigurationFile,
                this.getClass());

        int threadCount = 1;
        List<JChannel> channels = new ArrayList<>();

        // One channel per Bus value, configured for that bus and joined to a cluster of the same
        // name. Channels stay open until the end so their threads remain in the counts below.
        for(Bus b:Bus.values())
        {
            // Test each channel separately - record the number of threads per channel
            XmlConfigurator configurator = JGroupsBusMessagingLayer.createXmlConfiguratorForBus(xmlConfigurationFile, jgroupsProperties, b.toString());
            JChannel channel = new JChannel(configurator);
            channels.add(channel);
            channel.setName("testChannel");

            channel.connect(b.toString());
            threadCount += 10;
            // Fifty empty broadcasts exercise the send path before threads are counted.
            for (int i = 0; i < 50; i++)
            {
                channel.send(new Message());
            }
            threadCount += 2;
            channel.setReceiver(new TestBusReceiver());
        }

        // Names of all live threads.
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        for(Thread t:threadSet)
        {
            System.out.println("*** "+t.getName());
        }

        // Minus 1 for the test thread, divided by the channels of one round, one per bus. E.g. 40
        // active threads give (40-1)/3 = 13.0.
        double threadsPerChannel = (Thread.activeCount()-1)/(double) Bus.values().length;
       
        // Taken before the second round, so the growth below counts only second-round channels.
        int baseline = Thread.activeCount();
        System.out.println("Threads: " + Thread.activeCount() +" "+threadsPerChannel);
        for(Bus b:Bus.values())
        {
            // Open a second channel per bus and track the thread count growth
            XmlConfigurator configurator = JGroupsBusMessagingLayer.createXmlConfiguratorForBus(xmlConfigurationFile, jgroupsProperties, b.toString());
            JChannel channel = new JChannel(configurator);
            channels.add(channel);
            channel.setName("testChannel");

            channel.connect(b.toString());
            threadCount += 10;
            System.out.println("Threads: " + Thread.activeCount());
            for (int i = 0; i < 50; i++)
            {
                channel.send(new Message());
            }
            threadCount += 2;
            System.out.println("Threads: " + Thread.activeCount());
            channel.setReceiver(new TestBusReceiver());
        }

        // E.g. baseline 40 and 70 now give (70-40)/3 = 10.0.
        threadsPerChannel = (Thread.activeCount()-baseline)/(double) Bus.values().length;
        System.out.println("Threads: " + Thread.activeCount() +" "+threadsPerChannel);
        for (JChannel channel : channels)
        {
            channel.close();
        }

    }

    /**
     * Discards every message.
     */
    private class TestBusReceiver implements Receiver
    {

        @Override
        public void receive(Message message)
        {
           return;
        }

    }
}
