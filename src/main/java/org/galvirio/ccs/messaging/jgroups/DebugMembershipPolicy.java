/*
 * Orders membership like the CCS policy, with CCSAddresses ahead of other addresses by rank, but
 * adds two switches read once from system properties when the class loads. One keeps suspected
 * members in the view instead of dropping them. The other writes every input and the result to the
 * messaging layer's logger at fine level. Membership is a separate copy of the same helper, so a
 * change to ordering or deduplication here does not carry over to the other policy.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jgroups.Address;
import org.jgroups.stack.MembershipChangePolicy;

public class DebugMembershipPolicy implements MembershipChangePolicy {

    /**
     * Only the text true, in any letter case, turns a flag on, and an unset property leaves it
     * false.
     */
    private static final boolean log = "true".equalsIgnoreCase(System.getProperty("ccs.jg.MembershipPolicy.log"));
    private static final boolean keepSuspects = "true".equalsIgnoreCase(System.getProperty("ccs.jg.MembershipPolicy.keepSuspects"));

    public List<Address> getNewMembership(Collection<Address> current_members, Collection<Address> joiners, Collection<Address> leavers, Collection<Address> suspects) {
        // With keepSuspects, suspects are added rather than removed, so a suspect stays unless it
        // is also a leaver. Without it the steps match the plain policy, where removals follow
        // both adds.
        List<Address> out
                = keepSuspects
                ? new Membership().add(current_members).add(joiners).add(suspects).remove(leavers).sort().getMembers()
                : new Membership().add(current_members).add(joiners).remove(leavers).remove(suspects).sort().getMembers();
        // The report is built only when logging is on, which keeps the string work off the normal
        // path.
        if (log) {
            StringBuilder sb = new StringBuilder("TestMembershipPolicy:\n");
            sb.append("Current: ");
            current_members.forEach(m -> sb.append(m).append(" "));
            sb.append("\njoiners: ");
            joiners.forEach(m -> sb.append(m).append(" "));
            sb.append("\nleavers: ");
            leavers.forEach(m -> sb.append(m).append(" "));
            sb.append("\nsuspects: ");
            suspects.forEach(m -> sb.append(m).append(" "));
            sb.append("\nResult: ");
            out.forEach(m -> sb.append(m).append(" "));
            // At fine level the text appears only if this logger is set to fine or lower.
            JGroupsBusMessagingLayer.getLogger().fine(sb.toString());
        }
        return out;
    }

    @Override
    public List<Address> getNewMembership(Collection<Collection<Address>> subviews) {
        Membership m = new Membership();
        // Each subview is added in turn, so the first occurrence of an address fixes its place
        // before sorting. List.sort is stable, so addresses with equal keys keep that order.
        subviews.forEach(view -> m.add(view));
        List<Address> out = m.sort().getMembers();
        if (log) {
            StringBuilder sb = new StringBuilder("TestMembershipPolicy merge:\n");
            // Each subview prints on its own bracketed line ahead of the merged result.
            subviews.forEach(v -> {
                sb.append("[ ");
                v.forEach(mm -> sb.append(mm).append(" "));
                sb.append(" ]\n");
            });
            sb.append("\nResult: ").append("[ ");
            out.forEach(mm -> sb.append(mm).append(" "));
            sb.append(" ]");
            JGroupsBusMessagingLayer.getLogger().fine(sb.toString());
        }
        return out;
    }

    /**
     * Private helper class used by the policy. List backed, keeping insertion
     * order and ignoring null and duplicate addresses.
     */
    private static final class Membership {

        private final ArrayList<Address> data = new ArrayList<>(128);

        Membership add(Address a) {
            // Duplicates are found with equals, which CCSAddress inherits from UUID, so two
            // addresses with the same UUID bits count as one whatever their ranks.
            if (a != null && !data.contains(a)) {
                data.add(a);
            }
            return this;
        }

        Membership add(Membership m) {
            if (m != null) {
                m.data.forEach(a -> add(a));
            }
            return this;
        }

        Membership add(Collection<Address> addresses) {
            if (addresses != null) {
                addresses.forEach(a -> add(a));
            }
            return this;
        }

        Membership remove(Collection<Address> aa) {
            if (aa != null) {
                data.removeAll(aa);
            }
            return this;
        }

        Membership sort() {
            // Non-CCS addresses fall back to their own compareTo, so a list holding only such
            // addresses keeps the JGroups ordering.
            data.sort((a1, a2) -> {
                if (a1 instanceof CCSAddress) {
                    if (a2 instanceof CCSAddress) {
                        // lower rank sorts first
                        return Long.compare(((CCSAddress) a1).getRank(), ((CCSAddress) a2).getRank());
                    } else {
                        return -1;
                    }
                } else {
                    if (a2 instanceof CCSAddress) {
                        return 1;
                    } else {
                        return a1.compareTo(a2);
                    }
                }
            });
            return this;
        }

        List<Address> getMembers() {
            // Returns a copy, so the caller's list and data do not share changes.
            return new ArrayList<>(data);
        }

    }
}
