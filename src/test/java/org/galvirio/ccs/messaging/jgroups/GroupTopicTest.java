/*
 * Checks GroupTopic end to end on a one-protocol UDP stack. An object sent on a topic comes back
 * to the adapter of that same channel. After closeAll, the closed channel refuses to send with
 * IllegalStateException.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.bus.jgroups.GroupTopic;

public class GroupTopicTest {

    @Test
    public void aTopicHandsWhatIsSentToItsAdapterUntilAllAreClosed() throws Exception {
        GroupTopic topic = GroupTopic.create("topic", "UDP(mcast_port=26990)");
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        ReceiverAdapter adapter = new ReceiverAdapter() {
            @Override
            public void receive(Message msg) {
                received.add(msg.getObject());
            }
        };
        topic.setAdapter(adapter);

        topic.sendMessage("status");
        Assert.assertEquals("status", received.poll(10, TimeUnit.SECONDS));

        GroupTopic.closeAll();
        // closeAll also empties the static list of topics, so topics made later are not closed
        // twice.
        Assert.assertThrows(IllegalStateException.class, () -> topic.sendMessage("status"));
    }
}
