/*
 * Connects one local agent to each requested bus through JGroups channels, each built from an XML
 * protocol stack whose protocol properties are overridden from a matching properties file.
 * Depending on the tunnel setting read in connect, a bus gets a direct channel, a direct channel
 * plus a relaying tunnel channel (server), or only a tunnel channel (client). Each bus has a
 * BusReceiver that hands incoming bus messages to the bus access layer and, on a server, copies
 * them onto the tunnel, while TunnelReceiver copies tunnel traffic back onto the bus channel.
 * Members leaving the STATUS bus, found by diffing successive views kept in lastViews or by
 * suspicion callbacks, are reported as disconnection suspicions. A bus must be connected before
 * sending or adding listeners on it, and after close, sends and connects fail.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.conf.ProtocolConfiguration;
import org.jgroups.conf.XmlConfigurator;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.MessageFlag;
import org.galvirio.ccs.messaging.BusMessageForwarder;
import org.galvirio.ccs.messaging.BusMessagingLayer;
import org.galvirio.ccs.messaging.DuplicateAgentNameException;
import org.galvirio.ccs.messaging.MessagingAccessLayer;
import org.galvirio.ccs.messaging.MessagingAccessLayer.BusAccess;
import org.galvirio.ccs.messaging.MessagingAccessLayer.StatusBusAccess;
import org.galvirio.ccs.messaging.NetworkUtilities;
import org.galvirio.ccs.messaging.ProvidesDisconnectionInformation;
import org.galvirio.ccs.messaging.TransportStateException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Messaging layer based on JGroups.
 *
 *
 */
public class JGroupsBusMessagingLayer implements BusMessagingLayer, ProvidesDisconnectionInformation {

    /** JGroups default protocol. */
    public static final String DEFAULT_UDP_PROTOCOL = "jgroups:udp_ccs";

    
    /**
     * Loaded once in the constructor from the properties file named after the XML file; keys have
     * the form prefix + protocol + "." + property and are applied to every stack by
     * createXmlConfiguratorForBus.
     */
    private final Properties jgroupsProperties;

    /**
     * Kept when the protocol string names no resource; otherwise replaced by "/<name>.xml" in the
     * constructor.
     */
    private String xmlConfigurationFile = "udp_ccs.xml";
    
    /**
     * Keys under the ALL prefix apply to every bus; bus-specific keys use this prefix followed by
     * the upper-cased bus name and a dot.
     */
    private static final String propertyKeyForJGroups = "org.galvirio.ccs.jgroups.";
    private static final String propertyKeyForAllBuses = "org.galvirio.ccs.jgroups.ALL.";
    private static final Logger logger = Logger.getLogger("org.galvirio.ccs.messaging.jgroups");

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Channels and receivers are indexed by Bus ordinal, and only one agentName is stored, so the
     * name recorded is the one from the latest connect.
     */
    class LocalAgentChannels {
        String agentName; // this class handles 1 agent at a time
        JChannel[] channels = new JChannel[Bus.values().length];
        BusReceiver[] receivers = new BusReceiver[Bus.values().length]; // used to check on which buses the agent is registered
    }

    private final LocalAgentChannels localAgentChannels = new LocalAgentChannels();
    
    // we keep the last view per bus, used for detecting members that left
    private final View[] lastViews = new View[Bus.values().length];

    /**
     * Set by close and read by sendMessage and connect, which may run on other threads; volatile
     * makes the flag visible to them.
     */
    private volatile boolean closed;
     
    /**
     * Installed only on a server's tunnel channel; it relays whatever arrives on the tunnel onto
     * the bus channel.
     */
    class TunnelReceiver extends ReceiverAdapter {
        private final String agentName;
        private final JChannel channel;

        TunnelReceiver(JChannel channel, String agentName) {
            this.channel = channel;
            this.agentName = agentName;
        }

        @Override
        public void receive(Message message) {
            // Both channels carry the agent name, so a tunnel message whose source prints as that
            // name was relayed by this node from its own bus; copying it back would loop it.
            if (message instanceof TunnelMessage && message.getSrc().toString().equals(agentName)) return;
            // Every other payload, including DisconnectedAgent notices, is rewrapped in a new
            // TunnelMessage and sent to all members of the bus channel.
            sendObjectInTunnelMessageOnChannel(message.getObject(), channel);
        }
    }
    
    /**
     * TunnelMessage has no destination, so the payload goes to every channel member; any send
     * failure is rethrown unchecked into the calling JGroups callback.
     */
    private void sendObjectInTunnelMessageOnChannel(Object obj, JChannel channel) {
        try {
            Message msg = new TunnelMessage(obj);
            channel.send(msg);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One per bus the agent joined; the constructor installs it as the channel's receiver, and
     * tunnel is non-null only in server mode because connect nulls it for a client.
     */
    class BusReceiver extends ReceiverAdapter {

        JChannel curChan;
        BusMessagingLayer layer;
        BusAccess accessLayer;
        private final JChannel tunnel;

        BusReceiver(BusAccess accessLayer, JChannel curChan, BusMessagingLayer layer, JChannel tunnel) {
            this.accessLayer = accessLayer;
            this.curChan = curChan;
            curChan.setReceiver(this);
            this.layer = layer;
            this.tunnel = tunnel;
        }

        @Override
        public void receive(Message message) {
            BusMessage busMess;
            try {
                Object obj = message.getObject();
                // DisconnectedAgent payloads come from a server's processDisconnection through the
                // tunnel; the cast requires a StatusBusAccess, otherwise the ClassCastException is
                // printed and rethrown below.
                if (obj instanceof DisconnectedAgent) {
                    String agent = ((DisconnectedAgent) obj).getAgentName();
                    ((StatusBusAccess) accessLayer).processDisconnectionSuspicion(agent);
                    return;
                }
                busMess = (BusMessage) message.getObject();
            }
            catch (RuntimeException exc) {
                exc.printStackTrace();
                throw exc;
            }
            accessLayer.processBusMessage(busMess);
            // On a server, each bus message is also copied to the tunnel, except TunnelMessages
            // whose source prints as the tunnel's own name, which this node's TunnelReceiver put
            // on the bus from the tunnel.
            if (tunnel != null && !(message instanceof TunnelMessage && message.getSrc().toString().equals(tunnel.getAddressAsString()))) {
                sendObjectInTunnelMessageOnChannel(message.getObject(), tunnel);
            }
        }

        /**
         * Reports the suspicion locally and, on a server, forwards a DisconnectedAgent notice so
         * tunnel-only clients learn of it too.
         */
        private void processDisconnection(Address a) {
            ((StatusBusAccess) accessLayer).processDisconnectionSuspicion(a.toString());
            if (tunnel != null) {
                sendObjectInTunnelMessageOnChannel(new DisconnectedAgent(a.toString()), tunnel);
            }
            logger.fine("removing ====== " + a);
        }

        /**
         * View.diff returns the joined members at index 0 and the departed members at index 1; for
         * example, a last view {A,B,C} and a new view {A,C} give departed {B}, so B is reported,
         * but only on the STATUS bus. Other buses just record the view, and connect seeds
         * lastViews, so the first diff compares against the view at joining time.
         */
        @Override
        public void viewAccepted(View view) {
            logger.fine("view accepted : " + view.getMembers());
            int index = accessLayer.getBus().ordinal();
            View lastView = lastViews[index];
            Address[][] diffArray = View.diff(lastView, view);
            lastViews[index] = view;
            if (index == Bus.STATUS.ordinal()) {
                for (Address address : diffArray[1]) {
                    processDisconnection(address);
                }
            }
            logger.fine("Updated current view : " + lastViews[accessLayer.getBus().ordinal()].getMembers());
        }

        /**
         * Suspicion on any bus is logged, but only a suspicion on the STATUS bus is reported as a
         * disconnection.
         */
        @Override
        public void suspect(Address address) {
            logger.fine("disconnection suspicion on " + accessLayer.getBus() + " bus : " + address.toString());
            int index = accessLayer.getBus().ordinal();
            if (index == Bus.STATUS.ordinal()) {
                processDisconnection(address);
            }
        }
    }

    /**
     * The split limit of -1 keeps a trailing empty field, so "jgroups:" keeps the default
     * udp_ccs.xml while "jgroups:tcp_x" selects "/tcp_x.xml" and "/tcp_x.properties"; a string
     * with no colon throws ArrayIndexOutOfBoundsException.
     */
    public JGroupsBusMessagingLayer(String protocolString) {
        String[] protocolInfos = protocolString.split(":", -1);

        /**
         * Look to see if there's a different configuration file to use. If not, the default is to use
         * udp_ccs.xml
         */
        String rawResource = protocolInfos[1];
        if (rawResource.length() > 0) {
            xmlConfigurationFile = String.format("/%s.xml", rawResource);
        }
        // Every ".xml" in the name is replaced, so "/udp_ccs.xml" becomes "/udp_ccs.properties".
        String propertiesConfigurationFile = xmlConfigurationFile.replace(".xml", ".properties");
        jgroupsProperties = BootstrapResourceUtils.getBootstrapProperties(propertiesConfigurationFile, getClass());

        // Set the default interface for the properties, unless bind_addr or bind_interface_str is set
        if (jgroupsProperties.getProperty(propertyKeyForAllBuses + "UDP.bind_interface_str") == null
                && jgroupsProperties.getProperty(propertyKeyForAllBuses + "UDP.bind_addr") == null
                ) {
            String en = NetworkUtilities.getMainInterfaceName();
            // Binds the UDP protocol of every bus to the host's main network interface, chosen by
            // interface name.
            jgroupsProperties.setProperty(propertyKeyForAllBuses + "UDP.bind_addr", "match-interface:" + en);
        }
    }

    /**
     * Builds an access layer for the given buses and connects it; duplicate-name and IO failures
     * come straight from connect.
     */
    public void register(String agentName, Bus... buses) throws IOException, DuplicateAgentNameException {
        connect(new MessagingAccessLayer(agentName, buses));
    }

    /**
     * A null or empty argument means all buses; the result holds at most the one stored agent
     * name, and is empty when none of the requested buses has a receiver.
     */
    public Set<String> getRegisteredLocalAgents(Bus... buses) {
        if (buses == null || buses.length == 0) {
            buses = Bus.values();
        }
        Set<String> result = new HashSet<>();
        for (Bus bus : buses) {
            BusReceiver receiver = localAgentChannels.receivers[bus.ordinal()];
            if (receiver != null) {
                if (!result.contains(localAgentChannels.agentName)) {
                    result.add(localAgentChannels.agentName);
                }
            }
        }
        return result;
    }
    
    /**
     * 
     * @param xmlConfigurationFile name of file defining jgroups protocol stack
     * @param properties properties for the above file
     * @param bus the bus for which the protocol stack should be prepared
     * @return the configurator with the protocol stack adjusted by the properties
     */
    static XmlConfigurator createXmlConfiguratorForBus(String xmlConfigurationFile, Properties properties, String bus) {
        // We modify the properties according to the bus
        InputStream xmlConfigurationFileInputStream = BootstrapResourceUtils.getBootstrapResource(xmlConfigurationFile, JGroupsBusMessagingLayer.class);
        // A missing stack resource is a configuration error, reported before any channel is built.
        if (xmlConfigurationFileInputStream == null) {
            throw new IllegalArgumentException(xmlConfigurationFile + " not found as a resource");
        }
        XmlConfigurator configurator = null;
        try {
            configurator = XmlConfigurator.getInstance(xmlConfigurationFileInputStream);
        }
        catch (IOException ioe) {
            throw new RuntimeException("Could not create JGroups xml configuration object for " + xmlConfigurationFile, ioe);
        }
        List<ProtocolConfiguration> protocolConfigurationList = configurator.getProtocolStack();
        // ALL keys are applied before bus-specific keys and write into the same protocol property
        // maps, so for the same property the bus value wins.
        String[] propertyKeys = {propertyKeyForAllBuses, propertyKeyForJGroups + bus.toUpperCase() + "."};

        for (String propertyKey : propertyKeys) {
            Set<Object> keys = BootstrapResourceUtils.getAllKeysInProperties(properties);
            for (Object key : keys) {
                String property = (String) key;
                if (property.startsWith(propertyKey)) {
                    // For example, "org.galvirio.ccs.jgroups.STATUS.UDP.mcast_port" with the
                    // STATUS prefix gives "UDP.mcast_port", split at the last dot into protocol
                    // "UDP" and property "mcast_port"; a remainder with no dot makes substring(0,
                    // -1) throw.
                    String shortProperty = property.replace(propertyKey, "");
                    int divider = shortProperty.lastIndexOf(".");
                    String protocolPropertyName = shortProperty.substring(divider + 1);
                    String protocolName = shortProperty.substring(0, divider);
                    String protocolPropertyValue = properties.getProperty(property);

                    boolean found = false;

                    for (ProtocolConfiguration protocolConfiguration : protocolConfigurationList) {
                        if (protocolConfiguration.getProtocolName().equals(protocolName)) {
                            protocolConfiguration.getProperties().put(protocolPropertyName, protocolPropertyValue);
                            found = true;
                            break;
                        }
                    }

                    // A protocol absent from the XML stack is appended at the end of the list with
                    // this one property; a later key for the same protocol then finds it and adds
                    // to it.
                    if (!found) {
                        HashMap<String, String> hash = new HashMap<>();
                        hash.put(protocolPropertyName, protocolPropertyValue);
                        ProtocolConfiguration newProtocol = new ProtocolConfiguration(protocolName, hash);
                        protocolConfigurationList.add(newProtocol);
                    }
                }
            }
        }
        return configurator;
    }
    
    /**
     * A member other than this address that prints the same, that is, carries the same name set by
     * setName, means another agent already joined under this name.
     */
    private boolean isDuplicate(View view, Address address) {
        for (Address a : view.getMembers()) {
            if (address.equals(a)) continue;
            if (a.toString().equals(address.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name is only checked for being non-empty; the slots cleared belong to the single local
     * agent. Clearing them makes sendMessage and addMessageListener treat those buses as
     * unregistered.
     */
    public void closeFor(String agentName, Bus... buses) {
        if (agentName == null || "".equals(agentName)) {
            throw new IllegalArgumentException("Agent name cannot be null or empty");
        }
        if (buses.length == 0) {
            buses = Bus.values();
        }
        if (localAgentChannels != null) {
            for (Bus bus : buses) {
                int index = bus.ordinal();
                JChannel channel = localAgentChannels.channels[index];
                if (channel != null) {
                    channel.close();
                }
                BusReceiver receiver = localAgentChannels.receivers[index];
                if (receiver != null && receiver.tunnel != null) {
                    receiver.tunnel.close();
                }
                localAgentChannels.channels[index] = null;
                localAgentChannels.receivers[index] = null;
            }
        }
    }

    /**
     * The flag is set before closing so concurrent sends and connects fail; slots are not cleared,
     * so getRegisteredLocalAgents still reports the buses afterwards.
     */
    @Override
    public void close() throws IOException {
        closed = true;
        for (JChannel channel : localAgentChannels.channels) {
            if (channel != null) {
                channel.close();
            }
        }
        for (BusReceiver receiver : localAgentChannels.receivers) {
            if (receiver != null && receiver.tunnel != null) {
                receiver.tunnel.close();
            }
        }
    }

    /**
     * The sender name is only null-checked and used in the error text; the message goes to all
     * members of the bus channel, which for a client is the tunnel channel.
     */
    @Override
    public <T extends BusMessage> void sendMessage(String senderAgent, Bus bus, T message, MessageFlag... flags) throws IOException {
        if (closed) {
            throw new TransportStateException("closing");
        }
        if (senderAgent == null) {
            throw new IllegalArgumentException("no sender agent");
        }
        if (bus == null) {
            throw new IllegalArgumentException("no bus");
        }
        if (message == null) {
            throw new IllegalArgumentException("no message");
        }
        int index = bus.ordinal();
        JChannel channel = localAgentChannels.channels[index];
        if (channel == null) {
            throw new IllegalArgumentException("agent " + senderAgent + " not registered on " + bus);
        }
        try {
            // Synchronizing on the channel serializes concurrent sends on the same bus.
            synchronized(channel) {
                channel.send(null, message);
            }
        }
        catch (Exception exc) {
            throw new IOException(exc);
        }
    }

    /**
     * The forwarder is added bus by bus, so a failure on an unregistered bus leaves it already
     * attached to the earlier buses.
     */
    @Override
    public void addMessageListener(String agentName, BusMessageForwarder forwarder, Bus... buses) {
        if (agentName == null || "".equals(agentName)) {
            throw new IllegalArgumentException("Invalid name for an agent. It cannot be empty or null.");
        }
        if (forwarder == null) {
            throw new IllegalArgumentException("no forwarder");
        }
        if (buses.length == 0) {
            buses = Bus.values();
        }
        if (localAgentChannels == null) {
            throw new IllegalArgumentException(" agent " + agentName + " not registered");
        }
        for (Bus bus : buses) {
            BusReceiver receiver = localAgentChannels.receivers[bus.ordinal()];
            if (receiver == null) {
                throw new IllegalArgumentException(" agent " + agentName + " not registered on bus " + bus);
            }
            receiver.accessLayer.addForwarder(forwarder);
        }
    }

    /**
     * Unlike addMessageListener, buses without a receiver are silently skipped.
     */
    @Override
    public void removeMessageListener(String agentName, BusMessageForwarder forwarder, Bus... buses) {
        if (agentName == null || "".equals(agentName)) {
            throw new IllegalArgumentException("Invalid name for an agent. It cannot be empty or null.");
        }
        if (forwarder == null) {
            throw new IllegalArgumentException("no forwarder");
        }
        if (buses.length == 0) {
            buses = Bus.values();
        }
        if (localAgentChannels == null) {
            return;
        }
        for (Bus bus : buses) {
            BusReceiver receiver = localAgentChannels.receivers[bus.ordinal()];
            if (receiver != null) receiver.accessLayer.removeForwarder(forwarder);
        }
    }

    /**
     * Each bus is handled in turn: an empty tunnel setting gives a direct channel only, "server"
     * gives a direct channel plus a relaying tunnel, and any other value gives a tunnel channel
     * that acts as the bus channel. A failure on a later bus leaves earlier buses connected.
     */
    @Override
    public void connect(MessagingAccessLayer accessLayer) throws DuplicateAgentNameException, IOException {
        StringBuilder allBuses = new StringBuilder();
        for (BusAccess ba : accessLayer.getBusAccesses()) {
            allBuses.append(ba.getBus() + " ");
        }
        logger.fine("### Registering " + accessLayer.getName() + " for buses " + allBuses);
        if (closed) {
            throw new TransportStateException("closing");
        }
        String agentName = accessLayer.getName();
        if (agentName == null || "".equals(agentName)) {
            throw new IllegalArgumentException("Invalid agent name " + agentName);
        }
        for (BusAccess ba : accessLayer.getBusAccesses()) {
            Bus bus = ba.getBus();
            int index = ba.getBus().ordinal();
            try {
                
                /**
                 * Now we handle the tunnel. The tunnel only applies in the "server" case. But we have to configure the tunnel always if needed,
                 * in the link case because we need the ip/port of the tunnel (GossipRouter)
                 */
                String tunnelConfigurationBaseName = "tunnel_ccs";
                Properties tunnelProperties = BootstrapResourceUtils.getBootstrapProperties(tunnelConfigurationBaseName + ".properties", this.getClass());
                String tunnelProperty = tunnelProperties.getProperty("org.galvirio.ccs.tunnel", "");
                JChannel tunnelChannel = null;
                JChannel busChannel = null;
                
                // need to create the real bus channel
                if (tunnelProperty.isEmpty() || tunnelProperty.equals("server")) {
                    XmlConfigurator configurator = createXmlConfiguratorForBus(xmlConfigurationFile, jgroupsProperties, bus.toString());
                    JChannel channel = new JChannel(configurator);
                    logger.debug("######################################################\n"
                            + "JGroup Configuration for bus: " + bus.toString() + "\n"
                            + channel.getProtocolStack().printProtocolSpecAsXML() + "\n"
                            + "######################################################");
                    channel.setName(agentName);
                    // The cluster name is the bus name, so all agents on the same bus join one
                    // group.
                    channel.connect(bus.toString());
                    // The channel is closed before throwing, so the duplicate name leaves the
                    // group again.
                    if (isDuplicate(channel.getView(), channel.getAddress())) {
                        channel.close();
                        throw new DuplicateAgentNameException(agentName, "Channel with same name already exists in view");
                    }
                    // Seeds the view that the first viewAccepted callback diffs against.
                    lastViews[index] = channel.getView();
                    // bind_addr is extracted only for the debug line below.
                    String[] propertiesArray = channel.getProperties().split(";");
                    String bind_addr = null;
                    for (int i = 0; i < propertiesArray.length; i++) {
                        if (propertiesArray[i].startsWith("bind_addr=")) {
                            bind_addr = propertiesArray[i];
                            break;
                        }
                    }

                    logger.debug("*** new view " + channel.getClusterName() + " " + channel.getView() + " " + bind_addr);
                    busChannel = channel;
                }

                if (!tunnelProperty.isEmpty()) {
                    boolean isServer = tunnelProperty.equals("server");
                    try {
                        String tunnelPort = tunnelProperties.getProperty("org.galvirio.ccs.tunnel.port", "7800");

                        // With the default 7800, the bus of ordinal 2 gets 7820; each bus is 10
                        // ports apart.
                        int port = Integer.parseInt(tunnelPort) + 10 * bus.ordinal(); // one port per bus
                        BusGossipRouter router = new BusGossipRouter(bus);
                        // Only a server with start.router set to "true" runs the router on its own
                        // thread; the router's host and port are still used below as defaults.
                        if (isServer) {
                            String startRouter = tunnelProperties.getProperty("org.galvirio.ccs.tunnel.start.router", "false");
                            if (startRouter.equals("true")) {
                                Thread t = new Thread(router);
                                t.start();
                            }
                        }
                        // Values set explicitly in tunnel_ccs.properties win; otherwise
                        // initial_hosts becomes "host[port]" from the router and bind_port becomes
                        // the per-bus port.
                        if (tunnelProperties.getProperty("org.galvirio.ccs.jgroups." + bus + "_TUNNEL.TCPGOSSIP.initial_hosts", "").isEmpty()) {
                            tunnelProperties.setProperty("org.galvirio.ccs.jgroups." + bus + "_TUNNEL.TCPGOSSIP.initial_hosts", router.getHost() + "[" + router.getPort() + "]");
                        }
                        if (tunnelProperties.getProperty("org.galvirio.ccs.jgroups." + bus + "_TUNNEL.TCP.bind_port", "").isEmpty()) {
                            tunnelProperties.setProperty("org.galvirio.ccs.jgroups." + bus + "_TUNNEL.TCP.bind_port", String.valueOf(port));
                        }
                        // Passing "<BUS>_TUNNEL" as the bus makes the keys set above match
                        // TCPGOSSIP and TCP in the tunnel stack.
                        XmlConfigurator tunnelConfigurator = createXmlConfiguratorForBus(tunnelConfigurationBaseName + ".xml", tunnelProperties, bus + "_TUNNEL");
                        tunnelChannel = new JChannel(tunnelConfigurator);
                        logger.debug("######################################################\n"
                                + "JGroup Configuration for bus: " + bus + "_TUNNEL \n"
                                + tunnelChannel.getProtocolStack().printProtocolSpecAsXML() + "\n"
                                + "######################################################");
                        tunnelChannel.setName(agentName);
                        // A separate cluster name keeps tunnel members apart from the direct bus
                        // group.
                        tunnelChannel.connect(bus + "_TUNNEL");
                        
                        if (busChannel == null) lastViews[index] = tunnelChannel.getView(); // a client watches the tunnel's view

                        if (isServer) {
                            tunnelChannel.setReceiver(new TunnelReceiver(busChannel, agentName)); // the server forwards tunnel messages to the bus channel
                        }
                    }
                    catch (Exception e) {
                        // A direct channel already joined for this bus is closed before the
                        // failure is reported.
                        if (busChannel != null) busChannel.close();
                        throw new IOException(e);
                    }
                }
                // looks like a client , use the tunnel channel only
                if (busChannel == null) {
                    busChannel = tunnelChannel;
                    tunnelChannel = null;
                }
                
                localAgentChannels.agentName = agentName;
                localAgentChannels.channels[bus.ordinal()] = busChannel;
                // The BusReceiver constructor installs itself on busChannel, so bus messages flow
                // to ba from here on.
                localAgentChannels.receivers[index] = new BusReceiver(ba, busChannel, this, tunnelChannel);
            }
            catch (DuplicateAgentNameException e) {
                // Rethrown unchanged so callers can tell a name clash from other failures, which
                // are wrapped as IOException.
                throw e;
            }
            catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public void disconnect(MessagingAccessLayer accessLayers) {
        Bus[] buses = new Bus[accessLayers.getBusAccesses().size()];
        int i = 0;
        for (BusAccess layer : accessLayers.getBusAccesses()) {
            buses[i++] = layer.getBus();
        }
        closeFor(accessLayers.getName(), buses);
    }

}
