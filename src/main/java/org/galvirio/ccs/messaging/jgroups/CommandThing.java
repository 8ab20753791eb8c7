/*
 * Serializable message payload whose text form reports its identity hash code.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.Serializable;

class CommandThing implements Serializable
{
    public String toString()
    {
        return " I am a Command" + this.hashCode();
    }
}
