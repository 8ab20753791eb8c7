/*
 * Runs an interactive harness around one JGroups channel per instance, driven either by Swing
 * windows or by text commands read from standard input. Each Tester keeps a name, rank and config
 * that are used only when its channel is built, and the setters refuse changes once a channel
 * exists. Buttons and processCommand both call the same lifecycle methods, which return status
 * strings that are then logged or printed. A MessageReceiver reports membership and message
 * callbacks through log, which filters by a level the GUI can change. A channel must be created,
 * then connected, before send or disconnect can succeed.
 */
package org.galvirio.ccs.messaging.jgroups.tester;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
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
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.stack.Protocol;
import org.jgroups.tests.Probe;
import org.galvirio.ccs.messaging.jgroups.CCSAddress;
import org.galvirio.ccs.messaging.jgroups.JGroupsBusMessagingLayer;

public class Tester {
    /**
     * Counter shared by all instances, so default names are unique within the VM: the first
     * generated name is Node_0, the next Node_1, whether made in the constructor or in
     * setName(null).
     */
    private static final AtomicInteger ID = new AtomicInteger();
    private static final String CLUSTER_NAME = "TEST";

    private String name;
    private int rank;
    private String config; // filename or null for default
    private final boolean showGUI;

    private JChannel channel;

    private JFrame frame;
    /**
     * Threshold for log, compared by intValue and starting at INFO. It is volatile because the
     * combo box writes it on the Swing thread while receiver callbacks, run by JGroups threads,
     * read it through log.
     */
    private volatile int level = Level.INFO.intValue();

    public Tester(String name, int rank, String config, boolean showGUI) {
        // A null name is replaced by a generated one, so name is never null afterwards.
        this.name = name == null ? "Node_" + Integer.toString(ID.getAndIncrement()) : name;
        this.rank = rank;
        this.config = config;
        this.showGUI = showGUI;
    }

    /**
     * Used by the console: no window, rank 0 and the default config resource.
     */
    public Tester() {
        this(null, 0, null, false);
    }

    public Tester(boolean showGUI) {
        this(null, 0, null, showGUI);
    }

    public Tester(String name, boolean showGUI) {
        this(name, 0, null, showGUI);
    }

    /**
     * Only schedules the window on the Swing event thread; no channel is made here, and with
     * showGUI false the call does nothing.
     */
    private void start() {
        if (showGUI) {
            SwingUtilities.invokeLater(this::makeGUI);
        }
    }

    /**
     * Called from windowClosed, so it releases this node's channel when its window goes away; the
     * channel field is not cleared.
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
        // DISPOSE_ON_CLOSE, instead of exiting, lets one of several nodes in the same VM close
        // while the others keep running, and it still fires windowClosed.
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
        Level[] levels = {Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE, Level.FINER, Level.FINEST};
        JComboBox<Level> combo = new JComboBox<>(levels);
        combo.setSelectedItem(Level.INFO);
        // Choosing, say, FINEST lowers the threshold so the receiver's FINEST callbacks start to
        // appear.
        combo.addActionListener((ActionEvent e) -> {
            JComboBox<Level> c = (JComboBox<Level>) e.getSource();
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
            // Level.OFF has the highest int value, so button results pass any threshold. The
            // button stays enabled only if creation failed and channel is still null, which allows
            // a retry.
            log(createChannel(), Level.OFF);
            ((JButton)e.getSource()).setEnabled(channel == null);
        });
        box.add(b);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        b = new JButton("Connect");
        b.addActionListener((e) -> {
            // A button's action command defaults to its label, so the label toggled below selects
            // between connecting and disconnecting.
            if (e.getActionCommand().equals("Connect")) {
                String reply = connectChannel(null);
                log(reply, Level.OFF);
                // The label flips only when the reply shows success; error replies leave it on
                // Connect.
                if (reply.startsWith("Connected")) {
                    ((JButton)e.getSource()).setText("Disconnect");
                }
            } else {
                ((JButton)e.getSource()).setText("Connect");
                // The label is reset before the attempt, and the result string is not shown.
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
        // The returned status string is discarded here, unlike the create and connect buttons.
        b.addActionListener((e) -> { sendMessage(); });
        box.add(b);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        b = new JButton("View");
        b.addActionListener((e) -> { logView(); });
        box.add(b);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        box.add(Box.createHorizontalGlue());
        root.add(box);
        root.add(Box.createRigidArea(new Dimension(5, 5)));
        box = Box.createHorizontalBox();
        box.add(new JLabel("Probe"));
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        JTextField f = new JTextField();
        // On Enter, a text field's action command is its current text, so the whole line goes to
        // probe.
        f.addActionListener((e) -> {probe(e.getActionCommand());});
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
     * The name is only applied inside createChannel, so a later change would have no effect and is
     * refused.
     */
    private String setName(String name) {
        if (channel != null) {
            return "Too late, the channel has already been created.";
        }

        this.name = name == null ? "Node_" + Integer.toString(ID.getAndIncrement()) : name;
        return "Changed name to " + this.name;
    }

    private String setRank(int rank) {
        if (channel != null) {
            return "Too late, the channel has already been created.";
        }

        // Accepts 0 to 15 inclusive; for example 16 or -1 returns the message and keeps the old
        // rank.
        if (rank < 0 || rank > 15) {
            return "Rank should be between 0 and 15";
        }

        this.rank = rank;
        return "Changed rank to " + this.rank;
    }

    private String setConfig(String config) {
        if (channel != null) {
            return "Too late, the channel has already been created.";
        }

        this.config = config;
        return "Changed config to " + this.config;
    }

    /**
     * A null protocol applies the level to the whole stack; otherwise only the protocol found by
     * that name is changed.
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

    private String createChannel() {
        if (this.channel != null) {
            return "Too late, the channel has already been created.";
        }

        try {
            if (config == null) {
                // With no config, the XML is loaded as a classpath resource relative to this
                // class's package.
                InputStream xml = getClass().getResourceAsStream("udp_test.xml");
                this.channel = new JChannel(xml);
            } else {
                // Names not starting with "/" or "c:" are resolved against the user's home
                // directory, so "jg.xml" becomes the home path plus "/jg.xml". The field itself is
                // rewritten, so later messages show the resolved path.
                if (!config.startsWith("/") && !config.startsWith("c:")) {
                    config = System.getProperty("user.home") + "/" + config;
                }
                this.channel = new JChannel(config);
            }
            // Installed before connect, so the addresses this channel uses are generated from the
            // rank.
            this.channel.addAddressGenerator(new CCSAddress.Generator(rank));
            this.channel.setName(name);
            String text = "Channel configuration:\n" + this.channel.getProperties();
            log(text, Level.FINE);
            this.channel.setReceiver(new MessageReceiver());
            return "Created channel " + name + " with rank " + rank;
        } catch (Exception x) {
            // If the constructor throws, channel stays null. A failure after construction leaves
            // channel set, and creation is then refused.
            return "Error creating channel" + x;
        }
    }

    /**
     * The checks run in order: no channel, already connected, then still connecting.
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

        // Every node defaults to the same cluster name, so instances that connect without a name
        // join one group.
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
            // Read before disconnecting so the reply can still name the cluster that was left.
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
            // A null destination sends to every member of the cluster, including this node; each
            // receiver logs it at FINEST.
            this.channel.send(null, "default payload");
            return "Sent from " + name + " to " + this.channel.clusterName();
        } catch (Exception x) {
            return "Error sending message. " + x;
        }
    }

    /**
     * Looks up a public, argument-free JChannel method by name, so "invoke getAddressAsString"
     * returns that call's result as text. Methods that take parameters produce the "No such
     * method" reply.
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

    private void logView() {
        log(view(), Level.OFF);
    }

    /**
     * Called by the View button and the view command alike; any exception becomes an "Error:"
     * reply.
     */
    private String view() {
        try {
            return channel.getViewAsString();
        } catch (Exception x) {
            return "Error: " + x;
        }
    }
    
    /**
     * Splits on single whitespace characters and hands the tokens to the JGroups Probe utility as
     * if they were command-line arguments.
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
     * Messages at or above the threshold are all emitted through the logger's fatal method,
     * whatever their Level; the Level only decides whether they are written.
     */
    private void log(Object what, Level level) {
        if (level.intValue() >= this.level) {
            JGroupsBusMessagingLayer.getLogger().fatal(what);
        }
    }

    /**
     * The first token picks the command. A missing argument, such as "setName" alone, or a
     * non-numeric rank throws, and the catch turns that into an "Error:" reply. A whitespace-only
     * line splits to an empty array and yields null, so nothing is printed, while an empty line
     * splits to one empty token and gets the help text.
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
                case "setLevel":
                    // Two tokens set the whole stack's level; three also name the protocol.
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
                    // With no cluster argument, connectChannel falls back to the shared default
                    // name.
                    return connectChannel(ss.length == 1 ? null : ss[1]);
                case "disconnect":
                    return disconnectChannel();
                case "view":
                    return view();
                case "send":
                    return sendMessage();
                case "invoke":
                    return invokeOnChannel(ss[1]);
                default:
                    return ""
                            + "   Commands:\n"
                            + "setName name\n"
                            + "setRank int\n"
                            + "setConfig location\n"
                            + "setLevel level protocol (fatal, error, warn, info, debug, trace (capitalization not relevant))\n"
                            + "create\n"
                            + "connect clusterName\n"
                            + "disconnect\n"
                            + "view\n"
                            + "send\n"
                            + "invoke method\n";
            }
        } catch (Exception x) {
            return "Error: " + x;
        }
    }

    /**
     * Every callback is logged at FINEST, so with the default INFO threshold nothing shows until
     * the GUI lowers it. The console never changes the threshold, so there they stay silent.
     */
    private class MessageReceiver extends ReceiverAdapter {
        @Override
        public void unblock() {
            Tester.this.log("unblock()", Level.FINEST);
        }

        @Override
        public void block() {
            Tester.this.log("block()", Level.FINEST);
        }

        @Override
        public void suspect(Address mbr) {
            Tester.this.log("suspect() " + mbr, Level.FINEST);
        }

        @Override
        public void viewAccepted(View view) {
            Tester.this.log("viewAccepted() " + view, Level.FINEST);
        }

        /**
         * State transfer is passed straight to the adapter's implementation.
         */
        @Override
        public void setState(InputStream input) throws Exception {
            super.setState(input);
        }

        @Override
        public void getState(OutputStream output) throws Exception {
            super.getState(output);
        }

        @Override
        public void receive(Message msg) {
            Tester.this.log("receive() " + msg.getSrc(), Level.FINEST);
        }
    }

    /**
     * With no arguments, three windowed nodes start in one VM, each with its own channel and
     * generated name. Any argument selects console mode instead.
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
            // Stops the VM even if a channel created during the session is still open and its
            // threads are running.
            System.exit(0);
        }
    }

    /**
     * Drives a single windowless Tester from standard input and writes each non-null reply through
     * the logger's severe method.
     */
    public static void console(String... args) throws Exception {
        JGroupsBusMessagingLayer.getLogger().severe("Starting JGroups tester");
        String command;
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        Tester tester = new Tester();
        // The loop ends when a line equals "exit", in any letter case, or at the end of the input.
        while ((command = reader.readLine()) != null && !"exit".equalsIgnoreCase(command)) {
            String response = tester.processCommand(command);
            if (response != null) {
                JGroupsBusMessagingLayer.getLogger().severe(response);
            }
        }
    }
}
