package org.galvirio.ccs.bus.jgroups;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jgroups.JChannel;
import org.jgroups.ReceiverAdapter;
import org.jgroups.conf.ProtocolConfiguration;
import org.jgroups.conf.ProtocolStackConfigurator;

/**
 * A topic: a JGroups channel joined to the cluster of the topic's name, on a stack given as a
 * plain string of one protocol such as "UDP(mcast_port=26969)".
 */
public class GroupTopic {

    /**
     * Every topic created, so closeAll can reach them; copy-on-write lets it loop while topics are
     * added.
     */
    private static final List<GroupTopic> topics = new CopyOnWriteArrayList<>();

    private final JChannel channel;
    private ReceiverAdapter adapter;

    private GroupTopic(JChannel channel) {
        this.channel = channel;
    }

    public static GroupTopic create(String name, String props) throws Exception {
        JChannel channel = createChannel(props);
        // Connected before it is listed, so a topic whose connect fails never enters the list.
        channel.connect(name);
        GroupTopic topic = new GroupTopic(channel);
        topics.add(topic);
        return topic;
    }

    /**
     * Makes a channel whose stack is the one protocol that the plain string describes.
     */
    public static JChannel createChannel(String props) throws Exception {
        // Built once; every call of getProtocolStack hands back this one-protocol stack.
        List<ProtocolConfiguration> stack = Collections.singletonList(new ProtocolConfiguration(props));
        return new JChannel(new ProtocolStackConfigurator() {
            @Override
            public String getProtocolStackString() {
                return props;
            }

            @Override
            public List<ProtocolConfiguration> getProtocolStack() {
                return stack;
            }
        });
    }

    public ReceiverAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ReceiverAdapter adapter) {
        this.adapter = adapter;
        // Replaces any receiver the channel had before.
        channel.setReceiver(adapter);
    }

    public void sendMessage(Object message) throws Exception {
        // A null destination sends to every member of the cluster, this one included.
        channel.send(null, message);
    }

    public static void closeAll() {
        for (GroupTopic topic : topics) {
            topic.channel.close();
        }
        // Closed topics leave the list; sending on one of them afterwards fails.
        topics.clear();
    }
}
