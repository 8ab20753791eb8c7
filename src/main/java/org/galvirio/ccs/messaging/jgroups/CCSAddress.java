package org.galvirio.ccs.messaging.jgroups;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.function.Supplier;

import org.jgroups.Address;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.stack.AddressGenerator;
import org.jgroups.util.Bits;
import org.jgroups.util.UUID;
import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * Defines the Address that the JGroupsBusMessagingLayer will use to identify
 * group members.
 *
 * @see JGroupsBusMessagingLayer
 * @see AgentInfo
 */
public class CCSAddress extends UUID {

    static {
        // The id 7900 lets JGroups write and read this class by a short magic number, so every
        // member must register the same id, and no other registered class may use it.
        ClassConfigurator.add((short) 7900, CCSAddress.class);
    }

    /**
     * Number of AgentTypes; the type component of a rank is shifted into the
     * top bits of the rank, so this must stay small.
     */
    static final int RANK_RANGE = AgentInfo.AgentType.values().length;

    private long rank;

    /**
     * Default constructor for serialisation.
     */
    public CCSAddress() {
    }

    /**
     * Constructor using a supplied rank.
     *
     * @param rank rank to impose.
     */
    public CCSAddress(long rank) {
        // Equality and hashing come only from these random UUID bits, so two addresses with the
        // same rank stay distinct.
        super(generateRandomBytes());
        this.rank = rank;
    }

    /**
     * Supplies empty instances for readFrom to fill.
     */
    public Supplier<? extends CCSAddress> create() {
        return CCSAddress::new;
    }

    /**
     * The generated rank value.
     *
     * @see Generator
     * @see
     * CCSMembershipPolicy#getNewMembership(java.util.Collection,
     * java.util.Collection, java.util.Collection, java.util.Collection)
     * @return the rank of this address
     */
    public long getRank() {
        return rank;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // UUID bits come first and the rank after. readFrom must read them in this order, and
        // serializedSize must count the variable-length rank.
        super.writeTo(out);
        Bits.writeLong(rank, out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        rank = Bits.readLong(in);
    }

    @Override
    public int serializedSize() {
        return super.serializedSize() + Bits.size(rank);
    }

    /**
     * Address generator that will generate CCS compatible Addresses.
     * <p>
     * The rank is based on the AgentType and it's start time. AgentType is the
     * primary component, placed in the top bits of the rank.
     * <p>
     * AgentStartTime is the secondary component, Agents of the same AgentType
     * will be ranked by the low bits of their start time.
     */
    public static class Generator implements AddressGenerator {

        private final long rank;

        public Generator(AgentInfo agent) {
            // Inverted so that the last AgentType gets 0 and sorts first, while ordinal 0 gets
            // RANK_RANGE - 1.
            long type = RANK_RANGE - agent.getType().ordinal() - 1;
            type <<= 59;
            long time = agent.getAgentStartTime().getUTCInstant().toEpochMilli();
            // Keeps the low 27 bits, about 37.3 hours of milliseconds. Start times further apart
            // can wrap and order either way. Bits 27 to 58 stay zero.
            time &= 0x07FF_FFFFL;
            rank = type | time;
        }

        public Generator(long type) {
            // Same layout as above, but with the type given as an ordinal and the current time in
            // place of the agent start time.
            type = RANK_RANGE - type - 1;
            type <<= 59;
            long time = System.currentTimeMillis();
            time &= 0x07FF_FFFFL;
            rank = type | time;
        }

        public Address generateAddress() {
            return new CCSAddress(rank);
        }

    }

}
