/*
 * Runs the two Tester consoles on scripted standard input and checks the lines they log. A handler
 * on the jgroups package logger collects each record's message. type appends exit so each script
 * ends the console's loop. After each test, restore removes the handler and puts back the real
 * System.in.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jgroups.JChannel;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

/**
 * Both Tester consoles, fed commands on standard input; their answers are read from the log.
 */
public class TesterConsolesTest {

    /**
     * Copy-on-write, since records may be published from other threads while the test reads the
     * list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * Kept so restore can put back the real standard input that type replaces.
     */
    private final InputStream stdin = System.in;

    @Before
    public void listen() {
        Logger.getLogger("org.galvirio.ccs.messaging.jgroups").addHandler(handler);
    }

    @After
    public void restore() {
        Logger.getLogger("org.galvirio.ccs.messaging.jgroups").removeHandler(handler);
        System.setIn(stdin);
    }

    private void type(String... lines) {
        // Lines are joined with newlines and exit is added, so a script need not end itself.
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\nexit\n").getBytes(StandardCharsets.UTF_8)));
    }

    private void assertAnswered(String... answers) {
        for (String answer : answers) {
            Assert.assertTrue("no answer \"" + answer + "\" in " + log, log.contains(answer));
        }
    }

    @Test
    public void busTesterConsoleAnswersEachCommandAndFindsNoMembershipProblem() throws Exception {
        // Two more ranked members of the TEST cluster, on the same stack as the console's channel.
        JChannel[] others = new JChannel[2];
        // other0 gets Generator 1 and other1 gets 2; both join TEST before the console runs, so
        // its view has three members.
        for (int i = 0; i < others.length; i++) {
            others[i] = new JChannel(JGroupsBusMessagingLayer.createXmlConfiguratorForBus("udp_ccs.xml",
                    BootstrapResourceUtils.getBootstrapProperties("udp_ccs.properties", getClass()), "TEST"));
            others[i].addAddressGenerator(new CCSAddress.Generator(i + 1));
            others[i].setName("other" + i);
            others[i].connect("TEST");
        }
        // The script first triggers errors: send before create, rank 16 out of range, setName
        // after create. Then it runs a connect, check, send and invoke cycle, a setLevel without
        // arguments, and commands after disconnect.
        type("send", "setRank 16", "setName console", "create", "setName late", "connect", "view", "testMember", "send",
                "invoke getAddressAsString", "invoke nothing", "setLevel", "disconnect", "testMember", "help");
        Tester.console("console");
        // The rank stays 0 after 16 is refused; the lone "console" line is expected from invoking
        // getAddressAsString.
        assertAnswered("Channel does not exist.", "Rank should be less than 16", "Created channel console with rank 0",
                "Too late, the channel has already been created.", "Connected to cluster TEST", "No problems found",
                "Sent from console to TEST", "console", "No such method: nothing",
                "Wrong number of arguments, should be (level, protocol)", "Disconnected console from cluster TEST",
                "Channel does not exist or is not connected.");
        Assert.assertTrue(log.stream().anyMatch(answer -> answer.startsWith("   Commands:")));
        // The policy of udp_ccs.xml orders the members by the ranks their addresses carry.
        Assert.assertTrue(log.stream().anyMatch(answer -> answer.endsWith("(3) [other1, other0, console]")));
        for (JChannel other : others) {
            other.close();
        }
    }

    @Test
    public void testerConsoleMakesRankedChannelsOnUdpTest() throws Exception {
        // This console bounds the rank to 0 through 15 and accepts 2, which the created channel
        // then carries; its view line shows view id 0 and one member.
        type("connect", "setRank 16", "setRank 2", "setName ranked", "create", "connect", "view", "disconnect", "bogus");
        org.galvirio.ccs.messaging.jgroups.tester.Tester.console("console");
        assertAnswered("Channel does not exist.", "Rank should be between 0 and 15", "Changed rank to 2",
                "Created channel ranked with rank 2", "Connected to cluster TEST", "[ranked|0] (1) [ranked]",
                "Disconnected ranked from cluster TEST");
        Assert.assertTrue(log.stream().anyMatch(answer -> answer.startsWith("   Commands:")));
    }

    @Test(timeout = 10000)
    public void bothConsolesEndWithTheirInput() throws Exception {
        // The first input lacks exit and the second even a final newline; the timeout fails the
        // test if either console keeps waiting once input ends, and no line may start with Error.
        System.setIn(new ByteArrayInputStream("send\n".getBytes(StandardCharsets.UTF_8)));
        Tester.console("console");
        System.setIn(new ByteArrayInputStream("send".getBytes(StandardCharsets.UTF_8)));
        org.galvirio.ccs.messaging.jgroups.tester.Tester.console("console");
        assertAnswered("Channel does not exist.");
        Assert.assertFalse(log.stream().anyMatch(answer -> answer.startsWith("Error")));
    }
}
