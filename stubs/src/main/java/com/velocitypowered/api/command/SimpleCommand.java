// Stand-in for the Velocity API: a command that is checked for permission, then run.
package com.velocitypowered.api.command;

public interface SimpleCommand {
    void execute(Invocation invocation);

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {
        CommandSource source();
    }
}
