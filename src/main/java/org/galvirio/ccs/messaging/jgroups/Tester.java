/*
 * Runs an interactive harness around one JGroups channel per Tester, built from the bus XML
 * configuration plus a properties set. With no arguments, main opens three Swing windows in one
 * JVM. With any arguments, a console loop reads text commands from standard input instead.
 * Settings such as name, rank, config file and loaded properties must be changed before the
 * channel is created, since those setters refuse once it exists. The usual order is create,
 * connect, then send, view or disconnect. All output goes through log, which filters against a
 * threshold the GUI can change.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.conf.XmlConfigurator;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.stack.MembershipChangePolicy;
import org.jgroups.stack.Protocol;
import org.jgroups.tests.Probe;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

public class Tester {

    /**
     * Counter shared by every instance that supplies default names Node_0, Node_1 and so on; each
     * default name consumes one number, including setName with a null name.
     */
    private static final AtomicInteger ID = new AtomicInteger();
    private static final String CLUSTER_NAME = "TEST";

    private String name;
    private int rank;
    /**
     * The constructor derives the properties file from this name, for example "udp_ccs.xml"
     * becomes "udp_ccs.properties"; a later setConfig changes only the XML used at create, not the
     * properties already loaded.
     */
    private String xmlConfigurationFile = "udp_ccs.xml";
    /**
     * Loaded in the constructor, then extended by loadProperties and setProperty, and read by
     * createChannel both to build the configurator and to check "ccs.jg.disable_rank".
     */
    private Properties jgroupsProperties;

    private final boolean showGUI;

    private JChannel channel;

    private JFrame frame;
    /**
     * Threshold compared in log against each message's level; the combo listener writes it, and
     * receiver callbacks on JGroups threads read it. Level.OFF has the highest value, so messages
     * logged at OFF pass whatever is selected.
     */
    private volatile int level = Level.INFO.intValue();

    private Random random = new Random();

    public Tester(String name, boolean showGUI) {
        this.name = name == null ? "Node_" + Integer.toString(ID.getAndIncrement()) : name;
        this.showGUI = showGUI;
        String propertiesConfigurationFile = xmlConfigurationFile.replace(".xml", ".properties");
        jgroupsProperties = BootstrapResourceUtils.getBootstrapProperties(propertiesConfigurationFile, getClass());
        // Properties prefixed with "system.property." become system properties unless already set
        String sysPref = "system.property.";
        for (String key : jgroupsProperties.stringPropertyNames()) {
            if (key.startsWith(sysPref)) {
                String shortKey = key.substring(sysPref.length());
                if (System.getProperty(shortKey) == null) {
                    System.setProperty(shortKey, jgroupsProperties.getProperty(key));
                }
            }
        }
    }

    public Tester() {
        this(null, false);
    }

    public Tester(boolean showGUI) {
        this(null, showGUI);
    }

    /**
     * Only the GUI path does anything here; the console never calls start. makeGUI is queued with
     * invokeLater, so the Swing components are built on the event dispatch thread.
     */
    private void start() {
        if (showGUI) {
            SwingUtilities.invokeLater(this::makeGUI);
        }
    }

    /**
     * Both fields are checked for null because a window can be closed before any channel was
     * created.
     */
    private void stop() {
        if (frame != null) {
            frame.dispose();
        }
        if (channel != null) {
            channel.close();
        }
    }

    private void makeGUI() {
        frame = new JFrame(name);
        // Disposing rather than exiting lets one of the three windows close without ending the
        // JVM; windowClosed then fires and calls stop, which closes this window's channel.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                stop();
            }
        });
        Box root = Box.createVerticalBox();
        frame.add(new JScrollPane(root));
        Box box = Box.createHorizontalBox();

        box.add(new JLabel("Output level: "));
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        Level[] levels = new Level[]{Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE, Level.FINER, Level.FINEST};
        JComboBox<Level> combo = new JComboBox<>(levels);
        combo.setSelectedItem(Level.INFO);
        combo.addActionListener((e) -> {
            @SuppressWarnings("unchecked")
            JComboBox<Level> c = (JComboBox) e.getSource();
            // Only the int value is kept; for example choosing FINE (500) lets FINE, INFO,
            // WARNING, SEVERE and OFF messages through.
            level = ((Level) c.getSelectedItem()).intValue();
        });
        box.add(combo);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        box.add(Box.createHorizontalGlue());
        root.add(box);
        root.add(Box.createRigidArea(new Dimension(5, 5)));

        box = Box.createHorizontalBox();
        JButton b = new JButton("Create channel");
        b.addActionListener((e) -> {
            JButton bb = (JButton) e.getSource();
            // The reply is shown, and the button stays enabled until a channel exists.
            log(createChannel(), Level.OFF);
            bb.setEnabled(channel == null);
        });
        box.add(b);
        box.add(Box.createRigidArea(new Dimension(5, 5)));

        b = new JButton("Connect");
        b.addActionListener((e) -> {
            // A JButton's action command defaults to its text, so the label doubles as the
            // connection state. It switches to "Disconnect" only when the reply starts with
            // "Connected"; every failure reply begins with other text.
            if (e.getActionCommand().equals("Connect")) {
                String reply = connectChannel(null);
                log(reply, Level.OFF);
                if (reply.startsWith("Connected")) {
                    ((JButton) e.getSource()).setText("Disconnect");
                }
            } else {
                ((JButton) e.getSource()).setText("Connect");
                // The label is flipped before disconnecting, and the reply from disconnectChannel
                // is not logged.
                disconnectChannel();
            }
        });
        box.add(b);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        box.add(Box.createHorizontalGlue());
        root.add(box);
        root.add(Box.createRigidArea(new Dimension(5, 5)));
        box = Box.createHorizontalBox();

        b = new JButton("Send");
        b.addActionListener((e) -> {
            // The reply string is discarded, so neither success nor an error shows in the log.
            sendMessage();
        });
        box.add(b);
        box.add(Box.createRigidArea(new Dimension(5, 5)));

        b = new JButton("View");
        b.addActionListener((e) -> {
            logView();
        });
        box.add(b);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        box.add(Box.createHorizontalGlue());
        root.add(box);
        root.add(Box.createRigidArea(new Dimension(5, 5)));
        box = Box.createHorizontalBox();

        box.add(new JLabel("Probe"));
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        JTextField f = new JTextField();
        f.addActionListener((e) -> {
            // For a JTextField the action command is its current text, so pressing Enter passes
            // the typed line to probe, which runs on the event dispatch thread.
            probe(e.getActionCommand());
        });
        box.add(f);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        box.add(Box.createHorizontalGlue());
        root.add(box);
        root.add(Box.createRigidArea(new Dimension(5, 5)));
        root.add(Box.createVerticalGlue());
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * A null name falls back to the next generated Node_ name, as in the constructor.
     */
    private String setName(String name) {
        if (channel != null) {
            return "Too late, the channel has already been created.";
        }
        this.name = name == null ? "Node_" + Integer.toString(ID.getAndIncrement()) : name;
        return "Changed name to " + this.name;
    }

    /**
     * Only an upper bound is checked. A negative rank is stored, and createChannel then skips the
     * rank address generator, so "setRank -1" disables it; 16 and above are refused.
     */
    private String setRank(int rank) {
        if (channel != null) {
            return "Too late, the channel has already been created.";
        }
        if (rank > 15) {
            return "Rank should be less than 16";
        }
        this.rank = rank;
        return "Changed rank to " + this.rank;
    }

    /**
     * Paths not starting with "/" or "c:" are resolved against user.home, so "my.xml" becomes the
     * home directory plus "/my.xml".
     */
    private String setConfig(String config) {
        if (channel != null) {
            return "Too late, the channel has already been created.";
        }
        if (!config.startsWith("/") && !config.startsWith("c:")) {
            config = System.getProperty("user.home") + "/" + config;
        }
        xmlConfigurationFile = config;
        return "Changed config to " + xmlConfigurationFile;
    }

    /**
     * The same path resolution applies, and ".properties" is appended if absent, so "foo" reads
     * the home directory plus "/foo.properties". A missing file throws, and processCommand turns
     * that into an "Error:" reply.
     */
    private String loadProperties(String config) throws Exception {
        if (channel != null) {
            return "Too late, the channel has already been created.";
        }
        if (!config.startsWith("/") && !config.startsWith("c:")) {
            config = System.getProperty("user.home") + "/" + config;
        }
        if (!config.endsWith(".properties")) {
            config = config + ".properties";
        }
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(config)) {
            prop.load(in);
        }
        prop.forEach((key, value) -> {
            String newKey = (String)key;
            // Keys are stored under the "org.galvirio.ccs.jgroups." prefix whether or not the file
            // uses it. Keys already present are overwritten.
            if (!newKey.startsWith("org.galvirio.ccs.jgroups.")) {
                newKey = "org.galvirio.ccs.jgroups." + newKey;
            }
            jgroupsProperties.put(newKey, value);
        });
        return "Loaded from " + config;
    }

    /**
     * Unlike the other setters, this accepts changes after the channel exists; the key gets the
     * same prefix rule as in loadProperties.
     */
    private String setProperty(String key, String value) {
        if (!key.startsWith("org.galvirio.ccs.jgroups.")) {
            key = "org.galvirio.ccs.jgroups." + key;
        }
        jgroupsProperties.put(key, value);
        return "Set " + key + "=" + value;
    }

    /**
     * With no protocol the level applies to the whole stack; otherwise only the named protocol is
     * changed, and an unknown name is reported rather than thrown.
     */
    private String setLogLevel(String level, String protocol) {
        if (channel == null) {
            return "Channel does not exist.";
        }
        if (protocol == null) {
            channel.stack().setLevel(level);
            return "Stack level: " + channel.stack().getLevel();
        }
        Protocol prot = channel.stack().findProtocol(protocol);
        if (prot == null) {
            return "No such protocol: " + protocol;
        }
        prot.setLevel(level);
        return prot.getName() + " level: " + prot.getLevel();
    }

    /**
     * Builds the channel in a fixed order: configurator, JChannel, optional rank address
     * generator, name, then receiver, all before any connect. The rank field defaults to 0, so the
     * generator is added unless the rank was set negative or "ccs.jg.disable_rank" equals "true"
     * in any case.
     */
    private String createChannel() {

        if (this.channel != null) {
            return "Too late, the channel has already been created.";
        }
        try {
            XmlConfigurator configurator = JGroupsBusMessagingLayer.createXmlConfiguratorForBus(xmlConfigurationFile, jgroupsProperties, CLUSTER_NAME);

            this.channel = new JChannel(configurator);

            if (rank >= 0 &&
                !"true".equalsIgnoreCase(jgroupsProperties.getProperty("ccs.jg.disable_rank", null))) {
                this.channel.addAddressGenerator(new CCSAddress.Generator(rank));
            }
            this.channel.setName(name);

            String text = "Channel configuration:\n" + this.channel.getProperties();
            this.log(text, Level.FINE);

            this.channel.setReceiver(new MessageReceiver());
            return "Created channel " + name + " with rank " + rank;
        } catch (Exception x) {
            return "Error creating channel" + x;
        }
    }

    /**
     * A null cluster name means CLUSTER_NAME, "TEST". The "Connected" prefix of the success reply
     * is what the GUI button checks.
     */
    private String connectChannel(String clusterName) {
        if (this.channel == null) {
            return "Channel does not exist.";
        }
        if (this.channel.isConnected()) {
            return "Channel is already connected.";
        }
        if (this.channel.isConnecting()) {
            return "Channel is already connecting.";
        }

        if (clusterName == null) {
            clusterName = CLUSTER_NAME;
        }
        try {
            this.channel.connect(clusterName);
            return "Connected to cluster " + clusterName;
        } catch (Exception x) {
            return "Error connecting channel. " + x;
        }
    }

    private String disconnectChannel() {
        if (this.channel == null) {
            return "Channel does not exist.";
        }
        if (!this.channel.isConnected()) {
            return "Channel is not connected.";
        }
        try {
            // The cluster name is read before disconnecting so the reply can still report it.
            String cluster = this.channel.clusterName();
            this.channel.disconnect();
            return "Disconnected " + name + " from cluster " + cluster;
        } catch (Exception x) {
            return "Error disconnecting channel. " + x;
        }
    }

    private String sendMessage() {
        if (this.channel == null) {
            return "Channel does not exist.";
        }
        if (!this.channel.isConnected()) {
            return "Channel is not connected.";
        }
        try {
            // A null destination in JGroups sends to all members of the cluster.
            this.channel.send(null, "default payload");
            return "Sent from " + name + " to " + this.channel.clusterName();
        } catch (Exception x) {
            return "Error sending message. " + x;
        }
    }

    /**
     * Only public methods that take no arguments can be called by name; for example "invoke
     * getAddress" returns the channel's address as a string.
     */
    private String invokeOnChannel(String method) {
        if (channel == null) {
            return "Channel does not exist.";
        }
        try {
            return JChannel.class.getMethod(method).invoke(channel).toString();
        } catch (NoSuchMethodException x) {
            return "No such method: " + method;
        } catch (IllegalAccessException x) {
            return "IllegalAccessException";
        } catch (InvocationTargetException x) {
            return "InvocationTargetException: " + x;
        }
    }

    /**
     * Needs at least three members with distinct addresses. It then runs 100 random splits of the
     * view into two subviews and checks that the GMS membership policy's merge returns all n
     * members. k ranges from 0 to n-2, so a1 holds k+1 members and a2 holds n-k-1, and both are
     * non-empty; with n = 4 and k = 1, each side gets two. The first split whose merged set size
     * differs from n is reported.
     */
    @SuppressWarnings("unchecked")
    private String testMembership() {
        if (channel == null || !channel.isConnected()) {
            return "Channel does not exist or is not connected.";
        }
        List<Address> adds = channel.getView().getMembers();
        int n = adds.size();
        if (n < 3) {
            return "Just " + n + " nodes, wouldn't be much of a test";
        }
        Set<Address> all = new HashSet<>(adds);
        if (all.size() != n) {
            return "Equal addresses, list = " + adds.toString() + ", set = " + all.toString();
        }
        // The policy comes from the GMS protocol in the channel's stack, so the stack must contain
        // GMS.
        MembershipChangePolicy mp = ((GMS) channel.getProtocolStack().findProtocol(GMS.class)).getMembershipChangePolicy();
        // Split the current members randomly into two subviews and check that merging them loses no one
        for (int i = 0; i < 100; i++) {
            ArrayList<Address> aa = new ArrayList<>(all);
            Collections.shuffle(aa);
            int k = random.nextInt(n - 1);
            ArrayList<Address> a1 = new ArrayList<>(aa.subList(0, k + 1));
            ArrayList<Address> a2 = new ArrayList<>(aa.subList(k + 1, n));
            Collection<Collection<Address>> subviews = new ArrayList<>(2);
            subviews.add(a1);
            subviews.add(a2);
            Set<Address> merged = new HashSet<>(mp.getNewMembership(subviews));
            if (merged.size() != n) {
                return "Found problem:\nV1: [" + a1 + "]\nV2: [" + a2 + "]\nMerged: [" + merged + "]";
            }
        }
        return "No problems found";
    }

    private void logView() {
        log(view(), Level.OFF);
    }

    /**
     * Without a channel the call throws a NullPointerException, which the catch turns into an
     * "Error:" reply.
     */
    private String view() {
        try {
            return channel.getViewAsString();
        } catch (Exception x) {
            return "Error: " + x;
        }
    }

    /**
     * The text is split on each single whitespace character and passed as arguments to the JGroups
     * Probe tool; failures are logged at WARNING.
     */
    private void probe(String text) {
        String[] ss = text.split("\\s");
        log(Arrays.toString(ss), Level.FINE);
        try {
            Probe.main(ss);
        } catch (Exception x) {
            log(x, Level.WARNING);
        }
    }

    /**
     * Messages that pass the threshold are always written at severe, whatever level was passed
     * here, so the threshold does the filtering.
     */
    private void log(Object what, Level level) {
        if (level.intValue() >= this.level) {
            JGroupsBusMessagingLayer.getLogger().severe(String.valueOf(what));
        }
    }

    /**
     * Returns a reply to print, or null when the line splits into no tokens; for example "   "
     * yields a zero-length array, while an empty line yields one empty token and falls to the help
     * text. A missing argument throws ArrayIndexOutOfBoundsException, and a bad number throws
     * NumberFormatException; the outer catch turns both into an "Error:" reply.
     */
    private String processCommand(String s) {
        try {
            String[] ss = s.split("\\s+");
            if (ss.length == 0) {
                return null;
            }
            switch (ss[0]) {
                case "setName":
                    return setName(ss[1]);
                case "setRank":
                    return setRank(Integer.parseInt(ss[1]));
                case "setConfig":
                    return setConfig(ss[1]);
                case "loadProp":
                    return loadProperties(ss[1]);
                case "setProp":
                    return setProperty(ss[1], ss[2]);
                // The first argument is the level and the optional second one names a protocol;
                // any other count is rejected.
                case "setLevel":
                    switch (ss.length) {
                        case 2:
                            return setLogLevel(ss[1], null);
                        case 3:
                            return setLogLevel(ss[1], ss[2]);
                        default:
                            return "Wrong number of arguments, should be (level, protocol)";
                    }
                case "create":
                    return createChannel();
                case "connect":
                    // The cluster name is optional and defaults inside connectChannel.
                    return connectChannel((ss.length == 1 ? null : ss[1]));
                case "disconnect":
                    return disconnectChannel();
                case "view":
                    return view();
                case "send":
                    return sendMessage();
                case "invoke":
                    return invokeOnChannel(ss[1]);
                case "testMember":
                    return testMembership();
                default:
                    return "   Commands:\n"
                            + "setName name\n"
                            + "setRank int\n"
                            + "setConfig location\n"
                            + "loadProp file\n"
                            + "setProp key value\n"
                            + "setLevel level protocol (fatal, error, warn, info, debug, trace (capitalization not relevant))\n"
                            + "create\n"
                            + "connect clusterName\n"
                            + "disconnect\n"
                            + "view\n"
                            + "send\n"
                            + "invoke method\n"
                            + "testMember";
            }
        } catch (Exception x) {
            return "Error: " + x;
        }
    }

    /**
     * Each callback is logged at FINEST only, so it shows in a window only when FINEST is
     * selected, and never in console mode, where the threshold stays at INFO.
     */
    private class MessageReceiver implements Receiver {

        @Override
        public void unblock() {
            log("unblock()", Level.FINEST);
        }

        @Override
        public void block() {
            log("block()", Level.FINEST);
        }

        @Override
        public void viewAccepted(View view) {
            log("viewAccepted() " + view, Level.FINEST);
        }

        @Override
        public void receive(Message msg) {
            log("receive() " + msg.getSrc(), Level.FINEST);
        }

    }

    /**
     * With no arguments it starts three independent GUI nodes. Otherwise the arguments only select
     * console mode and are not otherwise read; System.exit ends the JVM once the console loop
     * returns.
     */
    public static void main(String... args) throws Exception {
        if (args.length == 0) {
            Tester node = new Tester(true);
            node.start();
            node = new Tester(true);
            node.start();
            node = new Tester(true);
            node.start();
        } else {
            console(args);
            System.exit(0);
        }
    }

    /**
     * Uses one Tester without GUI. Replies are written straight to the logger at severe, bypassing
     * the log threshold.
     */
    public static void console(String... args) throws Exception {
        JGroupsBusMessagingLayer.getLogger().severe("Starting JGroups tester");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        Tester tester = new Tester();
        String command;
        // The loop ends on "exit", in any letter case, or at the end of the input.
        while ((command = reader.readLine()) != null && !"exit".equalsIgnoreCase(command)) {
            String response = tester.processCommand(command);
            if (response != null) {
                JGroupsBusMessagingLayer.getLogger().severe(response);
            }
        }
    }

}
