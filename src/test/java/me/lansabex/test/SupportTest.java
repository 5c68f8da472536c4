/*
 * Tests the Support plug-in from the outside. Each test builds a Server on a fresh temporary
 * folder and loads the compiled classes from target/classes. It redirects System.out into a buffer
 * so that everything players and the console are sent can be searched. It then feeds console lines
 * (join, chat and commands) and ticks, and checks the printed text and the YAML files the plug-in
 * keeps in plugins/Support.
 */
package me.lansabex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loads the built plug-in into the stand-in server, as its console does, and drives it as players would. */
public class SupportTest {

	/**
	 * Join lines passed to run ahead of other lines so the players exist: Ann has only
	 * support.user, while Mod also has support.mod and support.reload.
	 */
	static final String ANN = "join Ann support.user", MOD = "join Mod support.user support.mod support.reload";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Player.sendMessage prints to System.out, so once redirected this buffer holds every line
	 * sent to any player or to CONSOLE.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Taken when the test object is built, before start redirects output, so restoreConsole gets
	 * the real stdout back even after restart has redirected a second time.
	 */
	private final PrintStream console = System.out;
	private Server server;

	@Before
	public void start() throws Exception {
		// The redirect must come before load, because onEnable prints its banner during load and
		// enableWritesDefaults reads that output without resetting the buffer.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		// A new Server starts with no online players and its tick count at zero, so after restart
		// players must join again and tick counts start over.
		server = new Server(folder.getRoot());
		server.load(new File("target/classes"));
	}

	@After
	public void restoreConsole() {
		System.setOut(console);
	}

	private void restart() throws Exception {
		// Disabling first lets the plug-in write its state, which the next server reads back from
		// the same folder.
		server.stop();
		start();
	}

	/** Runs console lines and gives what they printed. */
	private String run(String... lines) throws Exception {
		// Resetting keeps only the output of this call's lines.
		out.reset();
		for (String line : lines) {
			server.handle(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * A task scheduled with delay d runs on tick currentTick + d, so callers count ticks to reach
	 * an exact firing point.
	 */
	private String ticks(int count) throws Exception {
		out.reset();
		for (int i = 0; i < count; i++) {
			server.tick();
		}
		return out.toString("UTF-8");
	}

	private Path file(String name) {
		// Matches the data folder the server gives the plug-in, plugins/ plus the name in
		// plugin.yml.
		return new File(folder.getRoot(), "plugins/Support/" + name).toPath();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name)), StandardCharsets.UTF_8);
	}

	private void edit(String from, String to) throws Exception {
		// Plain text replacement, so if from is not in the file, the file is written back
		// unchanged.
		Files.write(file("config.yml"), read("config.yml").replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void enableWritesDefaults() throws Exception {
		assertTrue(out.toString("UTF-8").contains("Status: Enabled"));
		String config = read("config.yml");
		for (String key : new String[] { "ConfigVersion: 1.2", "Prefix:", "  Tickets:\n    EnterQuestion:", "UnknownID:",
				"  Support:\n    NeedHelp:", "NoSuppOn:", "  General:\n    NoPerms:", "Separator:" }) {
			assertTrue(key, config.contains(key));
		}
		// A fresh ticket file holds only an empty '#Answers#' map.
		assertEquals("'#Answers#': {}\n", read("Tickets.yml"));
	}

	@Test
	public void existingConfigGivesMessagesAndOlderVersionWarns() throws Exception {
		edit("&7Your tickets", "&7My tickets");
		edit("ConfigVersion: 1.2", "ConfigVersion: 1.0");
		restart();
		assertTrue(run(ANN, "Ann: /ticket list").contains("My tickets"));
		// The outdated-config warning first fires on tick 1200 (1199 + 1), then again 6000 ticks
		// later, on tick 7200.
		assertFalse(ticks(1199).contains("Outdata Config!"));
		assertTrue(ticks(1).contains("Outdata Config!"));
		assertFalse(ticks(5999).contains("Outdata Config!"));
		assertTrue(ticks(1).contains("Outdata Config!"));
	}

	@Test
	public void disablePrintsBanner() throws Exception {
		server.stop();
		assertTrue(out.toString("UTF-8").contains("Status: Disabled"));
	}

	@Test
	public void helpShowsSupporterLinesToSupportersOnly() throws Exception {
		String user = run(ANN, "Ann: /ticket");
		assertTrue(user.contains("[Ann] §8» §e/ticket remove"));
		assertFalse(user.contains("listopen"));
		String mod = run(MOD, "Mod: /ticket");
		assertTrue(mod.contains("[Mod] §8» §e/ticket listopen"));
		assertTrue(mod.contains("[Mod] §8» §e/ticket edit"));
	}

	@Test
	public void createTakesNextChatLine() throws Exception {
		String said = run(ANN, MOD, "Ann: /ticket create", "Ann: How do I fly?", "Ann: hello");
		// The line after /ticket create is taken as the question and shown only to Ann, not
		// broadcast. The next line, hello, is normal chat sent to every player.
		assertTrue(said.contains("[Ann] §8» §7§oHow do I fly?\n[Ann] §7[§5Support§7]§8 » §aTicket created\n[Ann] §7With"));
		assertFalse(said.contains("<Ann> How"));
		assertTrue(said.contains("[Mod] <Ann> hello"));
		assertTrue(read("Tickets.yml").contains("Ann:\n- How do I fly?"));
	}

	@Test
	public void refusesDoneLayoutAndMissingPermissions() throws Exception {
		String said = run(ANN, "Ann: /ticket create", "Ann: #DONE# #ABCD# fake", "join Guest", "Guest: /ticket create",
				"Guest: /ticket list", "Guest: /ticket remove 0", "Guest: /support help", "Ann: /ticket listopen",
				"Ann: /ticket edit Ann 0", "Ann: /advancedsupport");
		assertTrue(said.contains("[Ann] §7[§5Support§7]§8 » §cYour ticket may not begin with a #"));
		assertFalse(read("Tickets.yml").contains("fake"));
		// The count of a phrase is the number of split parts minus one. Guest's four commands plus
		// Ann's three supporter-only commands give 7.
		assertEquals(7, said.split("You don't have enough perms").length - 1);
	}

	@Test
	public void listShowsStateAndAnswers() throws Exception {
		assertTrue(run(ANN, "Ann: /ticket list").contains("[Ann] §7You don't have any Tickets"));
		String list = run(MOD, "Ann: /ticket create", "Ann: First", "Ann: /ticket create", "Ann: Second",
				"Ann: /ticket create", "Ann: Third", "Mod: /ticket edit Ann 0 Use elytra", "Mod: /ticket edit Ann 2",
				"Ann: /ticket list");
		// An answered ticket shows its answer, one never edited shows Pending, and one edited
		// without text shows Done.
		assertTrue(list.contains("[Ann] §80 §eFirst\n[Ann] §8» §bUse elytra"));
		assertTrue(list.contains("[Ann] §81 §eSecond\n[Ann] §8» §cPending"));
		assertTrue(list.contains("[Ann] §82 §eThird\n[Ann] §8» §aDone"));
	}

	@Test
	public void listopenShowsPendingTicketsOfAll() throws Exception {
		String open = run(ANN, MOD, "Ann: /ticket create", "Ann: Lost", "Mod: /ticket create", "Mod: Broken",
				"Mod: /ticket create", "Mod: Stuck", "Mod: /ticket edit Mod 0 Fixed", "Mod: /ticket listopen");
		// Only pending tickets are listed, as owner, index and text. Mod's ticket 0 was edited, so
		// Stuck keeps its index 1 and Broken is absent.
		assertTrue(open.contains("[Mod] §aAnn§8 | §b0§8 | §eLost"));
		assertTrue(open.contains("[Mod] §aMod§8 | §b1§8 | §eStuck"));
		assertFalse(open.contains("§eBroken"));
	}

	@Test
	public void editMarksDoneAndKeepsAnswer() throws Exception {
		String said = run(ANN, MOD, "Ann: /ticket create", "Ann: Lost", "Mod: /ticket edit Ann 0 Go north",
				"Mod: /ticket edit Nobody 0 x", "Mod: /ticket edit Ann 5 x", "Mod: /ticket edit Ann x y", "Mod: /ticket edit Ann");
		assertTrue(said.contains("[Mod] §7[§5Support§7]§8 » §7Ticket edited"));
		assertTrue(said.contains("[Mod] §7[§5Support§7]§8 » §c/ticket edit §o§n[USER]"));
		assertEquals(2, said.split("Unknown Ticket-ID").length - 1);
		assertTrue(said.contains("[Mod] §7[§5Support§7]§8 » §c/ticket edit §o[USER]"));
		String tickets = read("Tickets.yml");
		// Pulls the four-letter code from the stored '#done# #CODE# Lost' entry. The answer is
		// filed under '#Answers#' by that code, and "Go north" is stored with a trailing space.
		String code = tickets.replaceAll("(?s).*'#done# #([A-Za-z]{4})# Lost'.*", "$1");
		assertTrue(tickets, tickets.contains("'#Answers#':\n  " + code + ": 'Go north '"));
	}

	@Test
	public void removeKeepsOtherTicketsAndAnswers() throws Exception {
		String said = run(ANN, MOD, "Ann: /ticket remove 0", "Ann: /ticket create", "Ann: One", "Ann: /ticket create",
				"Ann: Two", "Mod: /ticket edit Ann 0 First answer", "Mod: /ticket edit Ann 1 Second answer",
				"Ann: /ticket remove 1", "Ann: /ticket remove 3", "Ann: /ticket remove x", "Ann: /ticket remove");
		assertTrue(said.contains("[Ann] §7[§5Support§7]§8 » §7Ticket removed"));
		assertEquals(2, said.split("Unknown Ticket-ID").length - 1);
		// split takes a regex, so the brackets are escaped.
		assertEquals(2, said.split("/ticket remove §o\\[ID\\]").length - 1);
		// Removing ticket 1 also drops its answer, while ticket 0 and its answer remain, and the
		// restart below shows this was saved.
		assertFalse(read("Tickets.yml").contains("Second answer"));
		assertTrue(run("Ann: /ticket list").contains("[Ann] §80 §eOne\n[Ann] §8» §bFirst answer"));
		restart();
		String list = run(ANN, "Ann: /ticket list");
		assertTrue(list.contains("[Ann] §8» §bFirst answer"));
		assertFalse(list.contains("Two"));
	}

	@Test
	public void supportCallsOnlineSupportersAlsoAfterRestart() throws Exception {
		String alone = run(ANN, "Ann: /support help", "Ann: /support");
		assertTrue(alone.contains("[Ann] §7[§5Support§7]§8 » §cThere is no online Supporter"));
		assertTrue(alone.contains("[Ann] §7[§5Support§7]§8 »  §7§o/support [Grund]"));
		// The restart clears the online players, so Ann and Mod join again before the call.
		restart();
		String called = run(ANN, MOD, "Ann: /support I am stuck");
		assertTrue(called.contains("[Mod] §7[§5Support§7]§8 »  §6The player §c§oAnn §6needs support!"));
		assertTrue(called.contains("[Mod] §7[§5Support§7]§8 »  §6His question: §c§oI am stuck"));
		assertTrue(called.contains("[Mod] §7[§5Support§7]§8 »  §6Answer him with §c§o/msg Ann"));
		assertTrue(called.contains("[Ann] §7[§5Support§7]§8 »  §aA supporter got contacted"));
	}

	@Test
	public void advancedsupportReloadsMessages() throws Exception {
		restart();
		edit("&7Your tickets", "&7My tickets");
		assertTrue(run(MOD, "Mod: /advancedsupport info").contains("Dev: Torvek :D"));
		String said = run("Mod: /advancedsupport", "CONSOLE: /advancedsupport");
		assertTrue(said.contains("[CONSOLE] §7[§5Support§7]§8 »   §7§oReloading config.yml"));
		// ticks(19) runs only when the immediate output lacks Done!, so the following single tick
		// is tick 20, where the reload reports Done! to Mod.
		assertFalse(said.contains("Done!") || ticks(19).contains("Done!"));
		assertTrue(ticks(1).contains("[Mod] §7[§5Support§7]§8 »   §aDone!"));
		assertTrue(run("Mod: /ticket list").contains("My tickets"));
	}

	@Test
	public void joinTellsSupportersOfPendingTickets() throws Exception {
		// With no tickets stored, a supporter joining hears nothing of undone tickets.
		assertFalse(run(MOD).contains("undone"));
		assertTrue(run("join Torvek").contains("[Torvek] §7[§5Support§7]§8 » §7Hey Torvek"));
		run(ANN, "Ann: /ticket create", "Ann: Lost");
		assertTrue(run("join Sup support.mod").contains("[Sup] §7[§5Support§7]§8 » §7There are some undone tickets"));
		run("Mod: /ticket edit Ann 0 Found");
		// Once Ann's only ticket is answered, no pending ticket remains to announce.
		assertFalse(run("join Op support.mod").contains("undone"));
	}
}
