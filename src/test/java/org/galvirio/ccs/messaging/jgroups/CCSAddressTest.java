/*
 * Checks CCSAddress in two ways. It must survive JGroups address serialization with its rank
 * intact. The rank its Generator derives from an AgentInfo must order agents first by type and
 * then by start time.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.time.Instant;

import org.jgroups.Address;
import org.jgroups.util.ByteArrayDataInputStream;
import org.jgroups.util.ByteArrayDataOutputStream;
import org.jgroups.util.Util;
import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.bus.data.TimeStamp;

public class CCSAddressTest {

    /**
     * Builds an address from an AgentInfo through the Generator and reads back its rank, so ranks
     * can be compared for any type and start millis.
     */
    private static long rank(AgentType type, long startMillis) {
        return ((CCSAddress) new CCSAddress.Generator(new AgentInfo(type, new TimeStamp(Instant.ofEpochMilli(startMillis)))).generateAddress()).getRank();
    }

    @Test
    public void anAddressCrossesTheWireWithItsRank() throws Exception {
        CCSAddress address = new CCSAddress(rank(AgentType.WORKER, 1234567));
        ByteArrayDataOutputStream out = new ByteArrayDataOutputStream();
        // The round trip must give back a CCSAddress, equal to the one written and with the same
        // rank.
        Util.writeAddress(address, out);
        Address back = Util.readAddress(new ByteArrayDataInputStream(out.buffer(), 0, out.position()));
        Assert.assertTrue(back instanceof CCSAddress);
        Assert.assertEquals(address, back);
        Assert.assertEquals(address.getRank(), ((CCSAddress) back).getRank());

        ByteArrayDataOutputStream alone = new ByteArrayDataOutputStream();
        address.writeTo(alone);
        // serializedSize must equal the number of bytes writeTo actually wrote.
        Assert.assertEquals(address.serializedSize(), alone.position());
    }

    @Test
    public void theGeneratorRanksByTypeThenStartTime() {
        // The last type ranks first, whatever the start times.
        Assert.assertTrue(rank(AgentType.SERVICE, 9000) < rank(AgentType.WORKER, 1000));
        Assert.assertTrue(rank(AgentType.WORKER, 9000) < rank(AgentType.LISTENER, 1000));
        // Within a type, the earlier start ranks first.
        Assert.assertTrue(rank(AgentType.WORKER, 1000) < rank(AgentType.WORKER, 2000));
        // Even the type ranked last gives a rank above zero.
        Assert.assertTrue(rank(AgentType.LISTENER, 1000) > 0);
    }
}
