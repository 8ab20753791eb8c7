/*
 * Reply payload, itself a CommandThing, holding the command it answers plus two integers that
 * appear in its text form.
 */
package org.galvirio.ccs.messaging.jgroups;

public class ReplyThing extends CommandThing {
    CommandThing command;
    int id;
    int number;

    public ReplyThing(int id, int num, CommandThing cmd) {
        super();
        this.id = id;
        this.command = cmd;
        this.number = num;
    }

    @Override
    public String toString() {
        return " I am a Reply : " + id + " " + number + " " + this.hashCode();
    }
}
