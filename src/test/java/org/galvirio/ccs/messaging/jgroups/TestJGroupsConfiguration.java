/*
 * Checks that a bus's stack configuration merges udp_ccs.xml with overrides from the matching
 * properties file. The LOG bus's UDP multicast port must come from the properties, while a
 * NAKACH2-style table setting, xmit_table_num_rows of NAKACK2, keeps its xml value. The check runs
 * both on the configurator's protocol list and on a channel built from it.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.jgroups.JChannel;
import org.jgroups.conf.ProtocolConfiguration;
import org.jgroups.conf.XmlConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

public class TestJGroupsConfiguration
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
    public void testPropertiesLoading()
    {
        String testXmlConfig = "udp_ccs.xml";

        // Opened only to prove the resource exists; it is closed before the channel is built.
        InputStream xmlConfigurationFileInputStream = BootstrapResourceUtils.getBootstrapResource(testXmlConfig, JGroupsBusMessagingLayer.class);
        Assert.assertTrue(xmlConfigurationFileInputStream != null);
        // udp_ccs.xml becomes udp_ccs.properties.
        String testPropertiesConfigurationFile = testXmlConfig.replace(".xml", ".properties");
        Properties jgroupsProperties = BootstrapResourceUtils.getBootstrapProperties(testPropertiesConfigurationFile, JGroupsBusMessagingLayer.class);
        Assert.assertTrue(jgroupsProperties.getProperty("org.galvirio.ccs.jgroups.LOG.UDP.mcast_port").equals("26969"));

        
        XmlConfigurator configurator = JGroupsBusMessagingLayer.createXmlConfiguratorForBus(testXmlConfig, jgroupsProperties, "LOG");
        List<ProtocolConfiguration> list = configurator.getProtocolStack();
        for(ProtocolConfiguration protocol:list)
        {
            // Only the UDP entry is checked; other protocols pass through.
            if(protocol.getProtocolName().equals("UDP"))
            {
                Assert.assertTrue(protocol.getProperties().get("mcast_port").equals("26969"));

            }
        }

        try
        {
            xmlConfigurationFileInputStream.close();
            JChannel channel = new JChannel(configurator);

            Assert.assertEquals("Failed to honor properties file.", "26969", channel.getProtocolStack().findProtocol("UDP").getValue("mcast_port").toString());
            // The expected 100 comes from the xml, as the failure message states.
            Assert.assertEquals("Failed to honor xml file.", "100", channel.getProtocolStack().findProtocol("NAKACK2").getValue("xmit_table_num_rows").toString());
        }

        catch (Exception e)
        {
            // Wraps checked exceptions so the test method needs no throws clause.
            throw new RuntimeException(e);

        }

    }
}
