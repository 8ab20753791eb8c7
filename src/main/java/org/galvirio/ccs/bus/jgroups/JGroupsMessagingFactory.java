/*
 * Builds a message bus over JGroups from three topics (command, status and log), each on its own
 * UDP multicast port. Receiving starts lazily: the first add*Listener call runs the matching
 * synchronized initListenTo* method, which creates a dispatcher and a ReceiverAdapter and installs
 * the adapter on the topic; later calls see a non-null adapter and reuse that setup. Incoming
 * payloads pass through the shared MessagingApplicationLayer, which may transform them or return
 * null to drop them, before they reach listeners. Outgoing objects take the reverse path through
 * the same layer, and a null result skips sending. Failures while sending or receiving are logged;
 * only topic creation in the constructor fails hard.
 */
package org.galvirio.ccs.bus.jgroups;

import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.galvirio.ccs.bus.BusMembershipListener;
import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandAck;
import org.galvirio.ccs.bus.CommandAckOrReply;
import org.galvirio.ccs.bus.CommandListener;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.LogEvent;
import org.galvirio.ccs.bus.LogListener;
import org.galvirio.ccs.bus.MessagingApplicationLayer;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.StatusListens;
import org.galvirio.ccs.utilities.dispatch.CommandFor;
import org.galvirio.ccs.utilities.dispatch.ParallelCommandDispatcher;
import org.galvirio.ccs.utilities.dispatch.ParallelDispatchProxy;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * This class manages all objects and methods necessary to
 * build the JBoss JGroups implementation of the messaging bus.
 *
 * @deprecated No longer supports all the functionality of the messaging bus.
 */
@Deprecated
public class JGroupsMessagingFactory extends MessagingFactory {

    /**
     * Logger usable by methods in static context.
     */
    protected static final Logger log = Logger.getLogger("org.galvirio.ccs.bus.jgroups");
    /**
     * Shared by every send and receive path, and by getToken, isReplyRequested and noAutoReply,
     * which delegate to it.
     */
    private MessagingApplicationLayer appLayer = new MessagingApplicationLayer();

    /*
    ** Commands part
     */
    // Container for the listeners
    private ParallelCommandDispatcher<CommandListener> dispatchCommands;
    // listener part
    private ReceiverAdapter receiverCommands;
    
    /*
   ** Status part
     */
    // Container for the listeners
    private ParallelDispatchProxy<StatusListens> proxyStatus;
    // listener part
    private ReceiverAdapter receiverStatus;
    
    /*
    ** Logs part
     */
    // Container for the listeners
    private ParallelDispatchProxy<LogListener> proxyLog;
    // listener part
    private ReceiverAdapter receiverLog;
    
    /**
     * Created once in the constructor. Each topic's adapter also acts as the flag that its
     * listening side has been initialized.
     */
    private GroupTopic commandTopic;
    private GroupTopic statusTopic;
    private GroupTopic logTopic;

    /**
     * If any of the three creations throws, the exception is logged and rethrown as an Error, so
     * the constructor never completes with a topic left unset.
     */
    public JGroupsMessagingFactory() {
        log.info("JGROUPS: creating factory");
        try {
            // The three channels are kept apart by group name and by multicast port.
            commandTopic = GroupTopic.create("command", "UDP(mcast_port=26969)");
            statusTopic = GroupTopic.create("status", "UDP(mcast_port=36969)");
            logTopic = GroupTopic.create("log", "UDP(mcast_port=46969)");
        } catch (Exception e) {
            log.error("group creation", e);
            throw new Error("group communication cannot start: " + e);
        }
    }


    /*
    ** Commands part
     */
    synchronized void initListenToCommand() {
        // verify that it was not already done!
        if (commandTopic.getAdapter() == null) {

            // Because the method is synchronized, two concurrent first callers cannot both build a
            // dispatcher and overwrite dispatchCommands.
            log.info("JGROUPS:initializing command listen");
            // Container for dispatching of the messages
            dispatchCommands = new ParallelCommandDispatcher<CommandListener>();

            // Listener for the JGroups messages
            // define the listening
            receiverCommands = new ReceiverAdapter() {

                // Deserializes the payload and routes it by type: a Command goes to onCommand, a
                // CommandAckOrReply goes to onReply or onAck, and anything else is logged.
                // Exceptions from getObject are caught and logged, so one bad message does not
                // stop the receiver.
                public void receive(Message msg) {
                    Object payload;
                    try {
                        payload = msg.getObject();
                        if (payload instanceof Command) {
                            Command command = (Command) payload;
                            log.info("####receiving command: " + command);
                            // The application layer is called inside invokeOn, so the transform
                            // runs once per listener rather than once per message. For example,
                            // with three listeners receivingCommand runs three times, and a null
                            // result skips only that listener's call.
                            CommandFor<CommandListener> toBeDone = new CommandFor<CommandListener>() {
                                @Override
                                public void invokeOn(CommandListener listener) {
                                    Command transformed = appLayer.receivingCommand(command);
                                    if (transformed != null) {
                                        listener.onCommand(transformed);
                                    }
                                }

                                @Override
                                public String toString() {
                                    return "CommandFor #" + command.hashCode();
                                }
                            };
                            // Hands the task to the dispatcher, which calls invokeOn with its
                            // registered listeners. Any exception thrown there happens in that
                            // call, not in this try block.
                            dispatchCommands.dispatchCommand(toBeDone);
                        } else if (payload instanceof CommandAckOrReply) {
                            final CommandAckOrReply reply = (CommandAckOrReply) payload;
                            log.info("####receiving reply: " + reply.hashCode() + "  " + reply);
                            CommandFor<CommandListener> toBeDone = new CommandFor<CommandListener>() {
                                @Override
                                public void invokeOn(CommandListener listener) {
                                    CommandAckOrReply transformed = appLayer.receivingReply(reply);
                                    if (transformed != null) {
                                        // Any transformed object that is not a CommandReply is
                                        // cast to CommandAck and passed to onAck.
                                        if (transformed instanceof CommandReply) {
                                            listener.onReply((CommandReply) transformed);
                                        } else {
                                            listener.onAck((CommandAck) transformed);
                                        }
                                    }
                                }

                                @Override
                                public String toString() {
                                    return "ReplyFor #" + reply.hashCode();
                                }
                            };
                            dispatchCommands.dispatchCommand(toBeDone);
                        } else {
                            // A null payload fails at getClass here, and the catch below logs it
                            // as a deserialization error.
                            log.warning("Message payload type " + payload.getClass().getName() + " not handled " + payload);
                        }
                    } catch (Exception exc) {
                        log.error("object not deserialized: ", exc);
                    }
                }
            };

            // Setting the adapter starts delivery to receiverCommands and makes the null check
            // skip setup on every later call.
            commandTopic.setAdapter(receiverCommands);
        }
    }

    /**
     * Initialization runs first so that dispatchCommands exists before the listener is added.
     */
    public void addCommandListener(CommandListener l) {
        initListenToCommand();
        dispatchCommands.addExecutant(l);
    }

    public void removeCommandListener(CommandListener l) {
    }
    
    /*
    ** Status part
     */
    synchronized void initListenToStatus() {
        if (statusTopic.getAdapter() == null) {

            log.info("JGROUPS: initializing status listen");
            // Container for dispatching of the messages
            proxyStatus = new ParallelDispatchProxy<StatusListens>(StatusListens.class);

            // Listener for the JGroups messages
            // define the listening
            receiverStatus = new ReceiverAdapter() {

                // The proxy is fetched once, when the adapter is built, and reused for every
                // message.
                StatusListens proxy = proxyStatus.getProxy();

                public void receive(Message msg) {
                    Object payload;
                    try {
                        payload = msg.getObject();
                        if (payload instanceof Status) {
                            // Unlike commands, a status is transformed once per message before
                            // dispatch; a null result drops the status for all listeners.
                            Status status = appLayer.receivingStatus((Status) payload);
                            if (status != null) {
                                proxy.onStatus(status);
                            }
                        } else {
                            log.warning("Message payload type " + payload.getClass().getName() + " not handled " + payload);
                        }
                    } catch (Exception exc) {
                        log.error("object not deserialized: ", exc);
                    }
                }
            };

            // Installing the adapter marks the status side as initialized for later
            // addStatusListener calls.
            statusTopic.setAdapter(receiverStatus);
        }
    }

    public void addStatusListener(StatusListens l) {
        initListenToStatus();
        proxyStatus.addExecutant(l);
    }

    public void removeStatusListener(StatusListens l) {
    }

    /*
    ** Logs part
     */
    synchronized void initListenToLog() {
        if (logTopic.getAdapter() == null) {
            log.info("JGROUPS: initializing log listen");
            // Container for dispatching of the messages
            proxyLog = new ParallelDispatchProxy(LogListener.class);
            // Listener for the JGroups messages
            // define the listener
            receiverLog = new ReceiverAdapter() {

                // As on the status side, a single proxy taken from proxyLog forwards each event to
                // the registered log listeners.
                LogListener proxy = proxyLog.getProxy();

                public void receive(Message msg) {
                    Object payload;
                    try {
                        payload = msg.getObject();
                        if (payload instanceof LogEvent) {
                            // The log event is transformed once before dispatch, and a null result
                            // drops it.
                            LogEvent event = appLayer.receivingLog((LogEvent) payload);
                            if (event != null) {
                                proxy.onLog(event);
                            }
                        } else {
                            log.warning("Message payload type " + payload.getClass().getName() + " not handled " + payload);
                        }
                    } catch (Exception exc) {
                        log.error("object not deserialized: ", exc);
                    }
                }
            };

            // After this call, the non-null adapter makes later initListenToLog calls return
            // without rebuilding proxyLog.
            logTopic.setAdapter(receiverLog);
        }
    }

    public void addLogListener(LogListener l) {
        initListenToLog();
        proxyLog.addExecutant(l);
    }

    public void removeLogListener(LogListener l) {
    }

    /**
     * Takes a selector but registers the listener exactly as the one-argument overload does.
     */
    public void addCommandListener(CommandListener l, String selector) {
        initListenToCommand();
        dispatchCommands.addExecutant(l);
    }

    /**
     * Same as the one-argument form; the selector does not affect registration.
     */
    public void addStatusListener(StatusListens l, String selector) {
        initListenToStatus();
        proxyStatus.addExecutant(l);
    }

    /**
     * Same as the one-argument form; the selector does not affect registration.
     */
    public void addLogListener(LogListener l, String selector) {
        initListenToLog();
        proxyLog.addExecutant(l);
    }

    public void sendCommand(Command cmd) {

        // The application layer prepares the outgoing command, and a null result means nothing is
        // sent or logged.
        Command toSend = appLayer.commandForSending(cmd);
        if (toSend == null) {
            return;
        }

        try {
            // The log line reads origin and destination from the caller's cmd, while the message
            // sent is the prepared toSend.
            log.info("JGROUPS: sending command from"
                    + MessagingFactory.getInstance().getSubsystemName() + "(" + cmd.getOrigin() + " ?) to "
                    + cmd.getDestination());
            // Errors from the topic are logged and not passed to the caller.
            commandTopic.sendMessage(toSend);
        } catch (Exception e) {
            log.error("sending command message", e);
        }
    }

    public void sendStatus(Status status) {
        log.info("JGROUPS: sending status");
        // As with commands, the application layer may replace the status or return null to
        // suppress the send.
        Status toSend = appLayer.statusForSending(status);
        if (toSend == null) {
            return;
        }
        try {
            statusTopic.sendMessage(toSend);
        } catch (Exception e) {
            log.error("sending status message", e);
        }
    }

    public void sendLogEvent(LogEvent evt) {
        // A null result from logForSending drops the event with no message.
        LogEvent toSend = appLayer.logForSending(evt);
        if (toSend == null) {
            return;
        }
        try {
            logTopic.sendMessage(toSend);
        } catch (Exception e) {
            log.error("sending log message", e);
        }
    }

    /**
     * The token comes from the shared application layer.
     */
    public String getToken() {
        return appLayer.getToken();
    }

    /**
     * Replies and acks travel on the command topic, where the command receiver recognises them as
     * CommandAckOrReply and routes them to onReply or onAck.
     */
    public void reply(CommandAckOrReply cmd) {
        CommandAckOrReply toSend = appLayer.replyForSending(cmd);
        try {
            commandTopic.sendMessage(toSend);
        } catch (Exception e) {
            log.error("sending reply message", e);
        }
    }

    /**
     * Reports the application layer's reply-request state.
     */
    public boolean isReplyRequested() {
        return appLayer.isReplyRequested();
    }

    /**
     * Forwards the request to the application layer, which owns the auto-reply state.
     */
    public void noAutoReply() {
        appLayer.noAutoReply();
    }

    public void shutdownBusAccess() {
        // Closes topics through a static call on GroupTopic rather than through this instance's
        // three fields.
        GroupTopic.closeAll();
    }

    @Override
    public void addMembershipListener(BusMembershipListener l) {
        // Membership tracking is not offered here; both membership methods always throw.
        throw new UnsupportedOperationException("Not implementing new method in deprecated class.");
    }

    @Override
    public void removeMembershipListener(BusMembershipListener l) {
        throw new UnsupportedOperationException("Not implementing new method in deprecated class.");
    }
}
