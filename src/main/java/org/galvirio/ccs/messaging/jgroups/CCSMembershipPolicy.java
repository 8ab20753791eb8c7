/*
 * Builds each new JGroups view as a list ordered by CCSAddress rank. The regular view-change path
 * and the merge path both gather addresses into a Membership, which drops nulls and repeats. They
 * then sort it so that CCSAddresses come first by ascending rank and any other addresses follow in
 * their own natural order.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jgroups.Address;
import org.jgroups.stack.MembershipChangePolicy;

/**
 * MembershipChangePolicy for CCSAddresses.
 *
 * Members are ordered by the rank of their CCSAddress; CCSAddresses come
 * before any other kind of address.
 */
public class CCSMembershipPolicy implements MembershipChangePolicy {

    public List<Address> getNewMembership(Collection<Address> current_members,
            Collection<Address> joiners,
            Collection<Address> leavers,
            Collection<Address> suspects) {
        // Removals run after both adds, so an address that is both a joiner and a leaver or
        // suspect ends up absent.
        return new Membership()
                .add(current_members)
                .add(joiners)
                .remove(leavers)
                .remove(suspects)
                .sort()
                .getMembers();
    }

    @Override
    public List<Address> getNewMembership(Collection<Collection<Address>> subviews) {
        // Subviews are flattened in iteration order, and an address found in several subviews is
        // kept once.
        Membership m = new Membership();
        subviews.forEach(view -> m.add(view));
        return m.sort().getMembers();
    }

    /**
     * Private helper class used by the policy. List backed, keeping insertion
     * order and ignoring null and duplicate addresses.
     */
    private static final class Membership {

        private final ArrayList<Address> data = new ArrayList<>(128);

        Membership add(Address a) {
            // CCSAddress does not override equals, so the inherited UUID equality decides
            // duplicates and rank takes no part in it.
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
            // The top bits of a rank hold RANK_RANGE minus the type ordinal minus one. With three
            // agent types, an ordinal 2 agent (top value 0) therefore sorts before an ordinal 0
            // agent (top value 2). Within one type, the masked start-time bits decide the order.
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
            // Returns a copy, so callers can change the list without touching data.
            return new ArrayList<>(data);
        }

    }
}
