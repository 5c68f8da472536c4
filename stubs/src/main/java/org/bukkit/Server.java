// Stand-in for a Bukkit server, the host of the plug-in, not the real one: it loads one plug-in by its plugin.yml,
// keeps the online players with the permissions each was given, runs their commands and chat through the plug-in
// and ticks its scheduled tasks. Its main is the console.
package org.bukkit;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final File folder;
	private File pluginFolder;
	private JavaPlugin plugin;
	private Map<?, ?> commands;
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final List<Object[]> handlers = new ArrayList<Object[]>();
	private final Map<Long, List<Runnable>> tasks = new HashMap<Long, List<Runnable>>();
	private long currentTick;
	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public void sendMessage(String message) {
			System.out.println("[CONSOLE] " + message);
		}

		public boolean hasPermission(String permission) {
			return true;
		}
	};

	public Server(File folder) {
		this.folder = folder;
	}

	/** Loads the plug-in in a jar or classes folder by its plugin.yml, with plugins/NAME as its data folder, and enables it. */
	public void load(File plugin) throws Exception {
		ClassLoader loader = new URLClassLoader(new URL[] { plugin.toURI().toURL() }, getClass().getClassLoader());
		Map<?, ?> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		commands = (Map<?, ?>) description.get("commands");
		pluginFolder = new File(folder, "plugins/" + description.get("name"));
		Bukkit.server = this;
		this.plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
		this.plugin.onEnable();
	}

	public void stop() {
		plugin.onDisable();
	}

	public File getPluginFolder() {
		return pluginFolder;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public Server getPluginManager() {
		return this;
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				handlers.add(new Object[] { listener, method });
			}
		}
	}

	private void fire(Object event) throws Exception {
		for (Object[] handler : handlers) {
			Method method = (Method) handler[1];
			if (method.getParameterTypes()[0].isInstance(event)) {
				method.invoke(handler[0], event);
			}
		}
	}

	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		tasks.computeIfAbsent(currentTick + delay, tick -> new ArrayList<Runnable>()).add(task);
	}

	public void scheduleAsyncRepeatingTask(final JavaPlugin plugin, final Runnable task, long delay, final long period) {
		scheduleSyncDelayedTask(plugin, new Runnable() {
			public void run() {
				task.run();
				scheduleSyncDelayedTask(plugin, this, period);
			}
		}, delay);
	}

	/** Advances one tick and runs the tasks whose tick has come. */
	public void tick() {
		List<Runnable> due = tasks.remove(++currentTick);
		if (due != null) {
			for (Runnable task : due) {
				task.run();
			}
		}
	}

	/** One console line: "join NAME [PERMISSION...]", "NAME: /command args..." or "NAME: chat text"; CONSOLE (any name not joined) has every permission. */
	public void handle(String line) throws Exception {
		String[] words = line.trim().split(" +");
		if (words[0].equals("join")) {
			Player player = new Player(words[1], Arrays.asList(words).subList(2, words.length));
			players.put(player.getName(), player);
			fire(new PlayerJoinEvent(player));
			return;
		}
		int colon = line.indexOf(": ");
		Player player = players.get(line.substring(0, colon));
		String text = line.substring(colon + 2);
		if (text.startsWith("/")) {
			CommandSender sender = player == null ? console : player;
			String[] command = text.substring(1).split(" ");
			if (commands.containsKey(command[0])) {
				plugin.onCommand(sender, new Command(command[0]), command[0], Arrays.copyOfRange(command, 1, command.length));
			} else {
				sender.sendMessage("Unknown command.");
			}
			return;
		}
		PlayerChatEvent event = new PlayerChatEvent(player, text);
		fire(event);
		if (!event.isCancelled()) {
			for (Player other : players.values()) {
				other.sendMessage("<" + player.getName() + "> " + text);
			}
		}
	}

	/** The console: loads the plug-in named on the command line, then reads lines until "stop" or the end of input. */
	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		Server server = new Server(new File("."));
		server.load(new File(args[0]));
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in, "UTF-8");
			while (in.hasNextLine()) {
				lines.add(in.nextLine());
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		// 20 ticks a second while no line comes
		for (String line; !"stop".equals(line = lines.poll(50, TimeUnit.MILLISECONDS));) {
			try {
				if (line == null) {
					server.tick();
				} else {
					server.handle(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		server.stop();
	}
}
