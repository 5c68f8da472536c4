// Stand-in for the Bukkit server API, not the real one: only what the plug-in calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public class Bukkit {

	static Server server;

	public static Server getServer() {
		return server;
	}

	public static Server getScheduler() {
		return server;
	}

	public static Collection<Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}
}
