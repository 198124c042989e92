// Stand-in for the Velocity API: a connected player.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;

public interface Player extends CommandSource {
    String getUsername();

    InetSocketAddress getRemoteAddress();
}
