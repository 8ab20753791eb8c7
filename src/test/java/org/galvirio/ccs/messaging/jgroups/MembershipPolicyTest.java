/*
 * Checks the two membership policies on CCSAddress members, whose numbers order the view, with a
 * random UUID as a member that has none. CCSMembershipPolicy must sort the ranked members, put
 * other addresses last and drop leavers and suspects, both on a change and on a merge of subviews.
 * DebugMembershipPolicy, with keepSuspects set, must keep the suspect in its ranked place.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jgroups.Address;
import org.jgroups.stack.MembershipChangePolicy;
import org.jgroups.util.UUID;
import org.junit.Assert;
import org.junit.Test;

public class MembershipPolicyTest {

    static {
        // Read once, when DebugMembershipPolicy loads.
        System.setProperty("ccs.jg.MembershipPolicy.keepSuspects", "true");
        // Also turns on the policy's logging.
        System.setProperty("ccs.jg.MembershipPolicy.log", "true");
    }

    /**
     * Survivors carry 1, 3 and 5; leaver carries 0 and suspect 2, so if kept each would sort first
     * or between first and second.
     */
    private final Address first = new CCSAddress(1);
    private final Address second = new CCSAddress(3);
    private final Address third = new CCSAddress(5);
    private final Address plain = UUID.randomUUID();
    private final Address leaver = new CCSAddress(0);
    private final Address suspect = new CCSAddress(2);

    /**
     * Joiners plain, third, leaver and suspect meet members first and second, with leaver leaving
     * and suspect suspected.
     */
    private List<Address> change(MembershipChangePolicy policy) {
        return policy.getNewMembership(Arrays.asList(plain, third, leaver, suspect), Arrays.asList(first, second),
                Collections.singletonList(leaver), Collections.singletonList(suspect));
    }

    @Test
    public void ccsPolicyOrdersByRankOtherAddressesLastAndDropsLeaversAndSuspects() {
        CCSMembershipPolicy policy = new CCSMembershipPolicy();
        // Traced: 1, 3 and 5 come in order, the UUID comes last, and leaver 0 and suspect 2 are
        // gone.
        Assert.assertEquals(Arrays.asList(first, second, third, plain), change(policy));
        // A joiner that is suspected at once is dropped too.
        Assert.assertEquals(Arrays.asList(first, plain), policy.getNewMembership(Collections.singletonList(plain),
                Arrays.asList(first, second), null, Collections.singletonList(second)));

        List<Collection<Address>> subviews = Arrays.asList(Arrays.asList(plain, third, first), Arrays.asList(second, first));
        // The merge keeps one copy of first, which both subviews hold, and gives the same order.
        Assert.assertEquals(Arrays.asList(first, second, third, plain), policy.getNewMembership(subviews));
    }

    @Test
    public void debugPolicyKeepsSuspectsWhenAskedAndOrdersTheSame() {
        DebugMembershipPolicy policy = new DebugMembershipPolicy();
        // The suspect, at 2, stays between first at 1 and second at 3.
        Assert.assertEquals(Arrays.asList(first, suspect, second, third, plain), change(policy));
        List<Collection<Address>> subviews = Arrays.asList(Arrays.asList(plain, third, first), Arrays.asList(second, first));
        Assert.assertEquals(Arrays.asList(first, second, third, plain), policy.getNewMembership(subviews));
    }
}
