// Stand-in for the Velocity API: the proxy as a plug-in sees it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventManager;

public interface ProxyServer {
    EventManager getEventManager();

    CommandManager getCommandManager();

    CommandSource getConsoleCommandSource();
}
