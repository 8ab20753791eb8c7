/*
 * Runs three cluster peers in one process, each with an optional Swing window whose controls drive
 * one JGroups channel. main builds each Node, and start() schedules makeGUI on the Swing event
 * thread. Button handlers then create, connect or disconnect the channel, send to it, or print its
 * view, in whatever order the user presses them. Channel callbacks arrive on MessageReceiver and,
 * like all output, pass through log, which is filtered by the per-node level that the combo box
 * sets. Closing a window runs stop(), which disposes the frame and closes the channel.
 */
package org.galvirio.ccs.messaging.jgroups.tester;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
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
import org.jgroups.tests.Probe;

/**
 * Very basic implementation of a JGroups peer.
 */
public class Node {

    /**
     * Shared counter that gives each default-built node a distinct name starting at "0".
     * getAndIncrement is atomic, so names stay unique across threads.
     */
    private static final AtomicInteger ID = new AtomicInteger();
    /**
     * Every node joins this same cluster name, so their channels can form one view.
     */
    private static final String CLUSTER_NAME = "DEF_CLUSTER";
    
    private final String name;
    private final boolean showGUI;
    private JChannel channel;
    private JFrame frame;
    /**
     * Holds a Level.intValue threshold. It is volatile because the Swing thread writes it through
     * the combo box while channel threads read it when receiver callbacks call log.
     */
    private volatile int level = Level.INFO.intValue();

    public Node() {
        // Takes the next counter value as the name and always shows a window.
        this(Integer.toString(ID.getAndIncrement()), true);
    }

    public Node(String name, boolean showGUI) {
        this.name = name;
        this.showGUI = showGUI;
    }

    /**
     * Without a GUI nothing else is started, so no channel is ever created for this node.
     */
    private void start() {
        if (showGUI) {
            SwingUtilities.invokeLater(this::makeGUI);
        }
    }

    private void stop() {
        if (frame != null) {
            frame.dispose();
        }
        // The window may close before "Create channel" was pressed.
        if (channel != null) {
            channel.close();
        }
    }

    private void makeGUI() {

        frame = new JFrame(name);
        // Disposing on close is what fires windowClosed, the event the listener below relies on to
        // call stop.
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
        // Preselected before the listener is added, so this initial choice does not run the
        // handler; it matches the field's initial INFO value.
        combo.setSelectedItem(Level.INFO);
        combo.addActionListener((ActionEvent e) -> {
            @SuppressWarnings("unchecked")
            JComboBox<Level> c = (JComboBox<Level>) e.getSource();
            // For example, choosing WARNING (900) hides INFO (800) and FINEST (300) output, while
            // SEVERE and OFF messages still print.
            level = ((Level) c.getSelectedItem()).intValue();
        });
        box.add(combo);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        box.add(Box.createHorizontalGlue());
        root.add(box);
        root.add(Box.createRigidArea(new Dimension(5, 5)));

        box = Box.createHorizontalBox();
        JButton b = new JButton("Create channel");
        b.addActionListener((ActionEvent e) -> {
            ((JButton) e.getSource()).setEnabled(false);
            createChannel();
        });
        box.add(b);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        b = new JButton("Connect");
        b.addActionListener((ActionEvent e) -> {
            // The button's text is its toggle state: the action command defaults to the label, so
            // after it is renamed to Disconnect the next press takes the else branch.
            if (e.getActionCommand().equals("Connect")) {
                ((JButton) e.getSource()).setText("Disconnect");
                connectChannel();
            } else {
                ((JButton) e.getSource()).setText("Connect");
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
        b.addActionListener((e) -> sendMessage());
        box.add(b);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        b = new JButton("View");
        b.addActionListener((e) -> logView());
        box.add(b);
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        box.add(Box.createHorizontalGlue());
        root.add(box);
        root.add(Box.createRigidArea(new Dimension(5, 5)));

        box = Box.createHorizontalBox();
        box.add(new JLabel("Probe"));
        box.add(Box.createRigidArea(new Dimension(5, 5)));
        JTextField f = new JTextField();
        // Pressing Enter fires this, and the action command is the field's current text.
        f.addActionListener((ActionEvent e1) -> {
            probe(e1.getActionCommand());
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

    private void createChannel() {
        try {
            // The config path is built from the working directory, so the file is found only when
            // the process starts from the project root.
            channel = new JChannel(System.getProperty("user.dir") + "/src/main/java/org/galvirio/ccs/messaging/jgroups/tester/udp_0.xml");
            channel.setName(name);
            String text = "Channel configuration:\n" + channel.getProperties();
            // Logged at FINE, so it stays hidden at the default INFO threshold.
            log(text, Level.FINE);
            channel.setReceiver(new MessageReceiver());
        } catch (Exception x) {
            // Checked exceptions are wrapped because listener lambdas cannot throw them; they
            // surface on the Swing event thread.
            throw new RuntimeException("Error creating channel", x);
        }
    }

    private void connectChannel() {
        try {
            channel.connect(CLUSTER_NAME);
        } catch (Exception x) {
            throw new RuntimeException("Error connecting channel", x);
        }
    }

    private void disconnectChannel() {
        try {
            channel.disconnect();
        } catch (Exception x) {
            throw new RuntimeException("Error disconnecting channel", x);
        }
    }

    private void sendMessage() {
        try {
            // A null destination sends the message to every member of the current view.
            channel.send(null, "default payload");
        } catch (Exception x) {
            throw new RuntimeException("Error sending message", x);
        }
    }

    private void logView() {
        // OFF has the highest intValue, so the view prints whatever level is selected.
        log(channel.getViewAsString(), Level.OFF);
    }

    private void probe(String text) {
        // Splits on each single whitespace character, so "a  b" with two spaces gives ["a", "",
        // "b"].
        String[] ss = text.split("\\s");
        log(Arrays.toString(ss), Level.FINE);
        try {
            // Runs on the Swing event thread; failures are logged as warnings instead of
            // propagating.
            Probe.main(ss);
        } catch (Exception x) {
            log(x, Level.WARNING);
        }
    }

    private void log(Object what, Level level) {
        // The parameter shadows the field, so this.level is the selected threshold.
        if (level.intValue() >= this.level) {
            System.out.println("");
            System.out.println("From " + name + ": ");
            System.out.println(what);
        }
    }

    /**
     * Each callback logs at FINEST, so its output shows only when FINEST is selected.
     */
    private class MessageReceiver extends ReceiverAdapter {

        @Override
        public void unblock() {
            log("unblock()", Level.FINEST);
        }

        @Override
        public void block() {
            log("block()", Level.FINEST);
        }

        @Override
        public void suspect(Address mbr) {
            log("suspect() " + mbr, Level.FINEST);
        }

        @Override
        public void viewAccepted(View view) {
            log("viewAccepted() " + view, Level.FINEST);
        }

        @Override
        public void setState(InputStream input) throws Exception {
            // Defers to the adapter's default; this peer keeps no shared state of its own.
            super.setState(input);
        }

        @Override
        public void getState(OutputStream output) throws Exception {
            super.getState(output);
        }

        @Override
        public void receive(Message msg) {
            // Logs only the sender address, not the payload.
            log("receive() " + msg.getSrc(), Level.FINEST);
        }
    }

    public static void main(String... args) throws Exception {

        // All three nodes share this JVM, each with its own window and channel. After main
        // returns, the Swing event thread keeps the process running.
        Node node = new Node();
        node.start();

        node = new Node();
        node.start();

        node = new Node();
        node.start();

    }
}
