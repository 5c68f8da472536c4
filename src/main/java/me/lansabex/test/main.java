/*
 * Runs a support-ticket plugin: on enable it registers the listener, creates or reads config.yml
 * for message texts, and creates Tickets.yml for storage. Tickets are kept in the supp YAML as one
 * string list per player name; answered entries are rewritten as "#done# #CODE# question", and
 * each CODE maps to its answer in the "#Answers#" section. Code that touches answers calls
 * updateAnsw to copy that section into answ, edits the map, writes the whole map back with
 * createSection and then calls save. onCommand handles the ticket, advancedsupport and support
 * commands.
 */
package me.lansabex.test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class main extends JavaPlugin implements Listener { 

	
	/**
	 * In-memory copy of the "#Answers#" section, keyed by the four-letter code; it is only current
	 * right after updateAnsw.
	 */
	Map<String, Object> answ = new HashMap<String,Object>();
 
	/**
	 * Kept so the listener created in regEvents stays referenced.
	 */
	Events e;
	
	/**
	 * Expected config version; a config.yml with a lower "ConfigVersion" triggers the repeating
	 * console warning in onEnable.
	 */
	Double ConfVersion = 1.20;
	
	String pre = "§7[§5Support§7]§8 » ";
	
	/**
	 * Names of players whose next chat line should become a ticket; filled by "/ticket create" and
	 * emptied per player by the chat listener.
	 */
	List<String> inTicket = new ArrayList<String>();
	
	/**
	 * Both files resolve against the data folder when the plugin object is built, so
	 * loadConfiguration on a missing file gives an empty configuration that onEnable then fills
	 * and saves.
	 */
	File suppFile = new File(this.getDataFolder().getPath(), "Tickets.yml");
	
	YamlConfiguration supp = YamlConfiguration.loadConfiguration(suppFile);

	File configFile = new File(this.getDataFolder().getPath(), "config.yml");
	
	YamlConfiguration conf = YamlConfiguration.loadConfiguration(configFile);
	
	/**
	 * Defaults used until getMsgs replaces them from config.yml; they stay in force when
	 * config.yml is first created, because getMsgs is only called in the else branch.
	 */
	String EnterQuestion = "§7Please type your question in the chat";
	String YourTickets = "§7Your Tickets";
	String NoTickets = "§7You don't have any Tickets";
	String TicketRemoved = "§7Ticket removed";
	String TicketEdited = "§7Ticket edited";
	String TicketDone = "§aDone";
	String TicketUndone = "§cPending";
	String UnknownID = "§cUnknown Ticket-ID";
	
	String NeedHelp = "§6The Player §c§o%PLAYER% §6needs support!";
	String PlayersQuestion = "§6His Question: §c§o%QUESTION%";
	String AnswerHint =  "§6Answer him with §c§o/msg %PLAYER%";
	String ContactingSupp = "§aA Supporter got contacted";
	String NoSuppOn = "§cThere is no online Supporter";
	
	String UndoneTickets = "§7There are some undone tickets";

	String TicketCreated = "§aTicket created";
	String TicketListHint = "§7With §e§o/ticket list §7you can check your tickets state";
	String WrongLayout = "§cYour ticket may not begin with a #";
	
	String NoPerms = "§cYou don't have enough perms";
	String Separator = "§8§m-=-=-=-=-=-=-=-=-=-=-=-=-=-";
	
	public void onEnable() {
				 
		// The listener is registered before any file is read, so events can arrive while the
		// message texts are still the defaults.
		regEvents();
		
		if(!configFile.exists()){
			
			conf.set("ConfigVersion", ConfVersion);
			conf.set("Prefix", "&7[&5Support&7]&8 » ");
			
			conf.createSection("Messages");
			conf.createSection("Messages.Tickets");
			conf.createSection("Messages.Support");
			conf.createSection("Messages.General");
			
			conf.set("Messages.Tickets.EnterQuestion", "&7Please type your question in the chat");
			conf.set("Messages.Tickets.YourTickets", "&7Your tickets");
			conf.set("Messages.Tickets.NoTickets", "&7You don't have any tickets");
			conf.set("Messages.Tickets.TicketRemoved", "&7Ticket removed");
			conf.set("Messages.Tickets.TicketEdited", "&7Ticket edited");
			conf.set("Messages.Tickets.UndoneTickets", "&7There are some undone tickets");
			conf.set("Messages.Tickets.TicketCreated", "&aTicket created");
			conf.set("Messages.Tickets.TicketListHint", "&7With &e&o/ticket list &7you can check your tickets state");
			conf.set("Messages.Tickets.WrongLayout", "&cYour ticket may not begin with a #");
			conf.set("Messages.Tickets.TicketDone" , "&aDone");
			conf.set("Messages.Tickets.TicketUndone", "&cPending");
			conf.set("Messages.Tickets.UnknownID", "&cUnknown Ticket-ID");
			
			conf.set("Messages.Support.NeedHelp", "&6The player &c&o%PLAYER% &6needs support!");
			conf.set("Messages.Support.PlayersQuestion", "&6His question: &c&o%QUESTION%");
			conf.set("Messages.Support.AnswerHint", "&6Answer him with &c&o/msg %PLAYER%");
			conf.set("Messages.Support.ContactingSupp", "&aA supporter got contacted");
			conf.set("Messages.Support.NoSuppOn", "&cThere is no online supporter");
			
			conf.set("Messages.General.NoPerms", "&cYou don't have enough perms");
			conf.set("Messages.General.Separator", "&8&m-=-=-=-=-=-=-=-=-=-=-=-=-=-");
			
			try {
				conf.save(configFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}  else {
			
			// Scheduler delays are in ticks (20 per second), so the warning first prints after
			// 1200 ticks (60 s) and then every 6000 ticks (5 min) for as long as the server runs.
			if(conf.getDouble("ConfigVersion") < ConfVersion){
				
				Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {
					
					@Override
					public void run() {
						System.out.println("\n[=]---------------------------[=]\n-= Support =-\nOutdata Config!\nDelete your current config!\nSome Features will frack :)\n[=]---------------------------[=]");
					}
				}, 1200, 6000);
				
			}
			
			getMsgs();
			
		}
		
		// A new ticket file starts with an empty answers section, so updateAnsw finds it at once.
		if(!suppFile.exists()){
			
			supp.createSection("#Answers#");
			
			try {
				supp.save(suppFile);
			} catch (IOException e) {
				e.printStackTrace();
			} 
			
		}
		
		// Loads existing answers into answ so the map matches the file from the start.
		updateAnsw();
		
		System.out.println("\n[=]---------------------------[=]\n-= Support =-\nDev: Torvek\nStatus: Enabled\nLicense: Public\n[=]---------------------------[=]");
		
	}

	public void onDisable() {
		
		System.out.println("\n[=]---------------------------[=]\n-= Support =-\nDev: Torvek\nStatus: Disabled\nLicense: Public\n[=]---------------------------[=]");
		
	}

	public boolean onCommand(CommandSender p, Command cmd, String label,
			String[] args) {
		
		if(cmd.getName().equalsIgnoreCase("ticket")){
			
			// With no arguments the help text is shown; the moderator lines are added only for
			// senders with support.mod.
			if(args.length == 0){
				
			p.sendMessage("§7");
			p.sendMessage("§7");
			p.sendMessage(pre + "§aHelp-Menu");
			p.sendMessage("§8» §e/ticket list §7§oListet deine Tickets auf");
			p.sendMessage("§8» §e/ticket create §7§oErtelle ein neues Ticket");
			p.sendMessage("§8» §e/ticket remove §o[ID] §7§oLösche ein Ticket");
			 
			if(p.hasPermission("support.mod")){
			p.sendMessage("§7");
			p.sendMessage("§8» §e/ticket listopen §7§oListet Offene Tikets auf");
			p.sendMessage("§8» §e/ticket edit §o[USER] [ID] (ANSWER)§7§oTicket bearbeiten");
			
			}
			
			p.sendMessage("§7");
			p.sendMessage("§7");
			 
			}else{
			
			// Each subcommand is checked with its own if, not else-if, so exactly one branch runs
			// per name and unknown names just return true.
			if(args[0].equalsIgnoreCase("create")){
				
				if(p.hasPermission("support.user")){
				
				p.sendMessage(pre + EnterQuestion);
				
				// The chat listener reads this list; the question itself arrives in the sender's
				// next chat message.
				inTicket.add(p.getName());
				}else{
					p.sendMessage(pre + NoPerms);
				}
			}
			
			 
			if(args[0].equalsIgnoreCase("remove")){
				
				if(p.hasPermission("support.user")){
				
				if(args.length == 2){
				
				// isNumeric only proves that the argument parses; a negative or too-large index
				// such as "-1" or "5" for a two-ticket list throws IndexOutOfBoundsException and
				// ends in the UnknownID message.
				if(isNumeric(args[1])){
					
					if(supp.contains(p.getName())){
						
						try{
						
						List<String> tickets = supp.getStringList(p.getName());
						
						// For a done entry such as "#done# #ABCD# text", characters 8 to 11 are
						// the code "ABCD", so its answer is dropped from answ and the section is
						// rewritten before the ticket itself goes.
						if(tickets.get(Integer.parseInt(args[1])).startsWith("#done#")){
							
							updateAnsw();
							
							answ.remove(tickets.get(Integer.parseInt(args[1])).substring(8,12));
							supp.createSection("#Answers#", answ);
							
						}
						
						tickets.remove(Integer.parseInt(args[1]));
						
						// An empty list clears the player's key, so later contains checks and the
						// listopen scan skip that player.
						if(tickets.size() == 0){
							supp.set(p.getName(), null);
						}else{
							supp.set(p.getName(), tickets);
						}
						save();
						
						p.sendMessage(pre + TicketRemoved);
						
						}catch(IndexOutOfBoundsException exc){
							p.sendMessage(pre + UnknownID);
						}
						
					}else{
						p.sendMessage(pre + UnknownID);
					}
					
				}else{
					p.sendMessage(pre + "§c/ticket remove §o[ID]");
				}
			
				}else{
					p.sendMessage(pre + "§c/ticket remove §o[ID]");
				}
			
				}else{
					p.sendMessage(pre + NoPerms);
				}
				
			}
			
			if(args[0].equalsIgnoreCase("list")){
			
				if(p.hasPermission("support.user")){
				
				p.sendMessage(pre + YourTickets);
				p.sendMessage(Separator);			
				p.sendMessage("§6");
				
				updateAnsw();
				
			// Positions shown here are the list indexes that remove and edit expect, counting from
			// 0.
			Boolean notfound = true;
			Integer i = 0;
			for(String ticket : supp.getStringList(p.getName())){
				
				notfound = false;
				
				if(ticket.startsWith("#done#")){
					// Index 14 skips the 14-character prefix "#done# #CODE# " and shows only the
					// question text.
					p.sendMessage("§8" + i + " §e" + ticket.substring(14));
					
					// The stored answer "null" marks a ticket that was closed without an answer
					// text, so the generic done label is shown instead.
					if(answ.get(ticket.substring(8,12)).equals("null")){
						p.sendMessage("§8» " + TicketDone);
						
					}else{
					
					p.sendMessage("§8» §b" + answ.get(ticket.substring(8,12)));
					
					}
				
				}else{
					p.sendMessage("§8" + i + " §e" + ticket);
					p.sendMessage("§8» " + TicketUndone);
				}
				
				p.sendMessage("§6");
				
				i++;
			}
			
			if(notfound){
				p.sendMessage(NoTickets);
			}
			
			
				p.sendMessage(Separator);
				}else{
					p.sendMessage(pre + NoPerms);
				}
			
				}

			if(args[0].equalsIgnoreCase("listopen")){
				
				if(p.hasPermission("support.mod")){

				p.sendMessage(pre + "§aTickets:");				
				p.sendMessage(Separator);
				p.sendMessage("§a§lUser §8§l| §b§lID §8§l| §e§lTicket");
			// getValues(true) yields nested keys too, so every key under "#Answers#" is skipped by
			// the prefix check and only the per-player ticket lists are cast and listed.
			for(Map.Entry<String,Object> entry : supp.getValues(true).entrySet()){
				
			if(!entry.getKey().startsWith("#Answers#")){
				
			 List<String> tickets = (List<String>)entry.getValue();
					
			 // The counter grows for done entries as well, so each shown ID still matches the
			 // player's list index for edit.
			 Integer i = 0;
			for(String s : tickets){
				
				
				 if(!s.startsWith("#done#")){
					 p.sendMessage("§a" + entry.getKey() + "§8 | §b" + i + "§8 | §e" + s);
				 }		 
				 
				 i++;
				
			}
				
			}
			}
				
				p.sendMessage(Separator);
				
				}else{
					p.sendMessage(pre + NoPerms);
				}				
								
			}

			if(args[0].equalsIgnoreCase("edit")){
				if(p.hasPermission("support.mod")){
					
				if(args.length >= 3){
						
				if(supp.contains(args[1])){
				
				if(isNumeric(args[2])){
					
					try{
					
					// A new code is drawn on each edit; the old code of a ticket that was already
					// done is removed below, so each done ticket keeps one answer entry.
					String code = RandomStringUtils.randomAlphabetic(4);
					
					List<String> tickets = supp.getStringList(args[1]);
					// Throws IndexOutOfBoundsException before anything is changed when the ID is
					// out of range, so a bad ID leaves both the list and the answers untouched.
					String old = tickets.get(Integer.parseInt(args[2]));
					
					// done tickets are stored as "#done# #CODE# question", CODE keys the answer
					tickets.set(Integer.parseInt(args[2]), "#done# #" + code + "# " + (old.startsWith("#done#") ? old.substring(14) : old));
					
					 String answer =  "";
					
					// Arguments from the fourth on are joined with a trailing space each; for
					// example "/ticket edit Steve 0 yes ok" stores "yes ok ".
					if(args.length >= 4){
						 for(int i = 3; i < args.length; i++){
							 answer = answer + args[i] + " ";
						 }
					}else{
						answer = "null";
					}
					
					updateAnsw();
					
					if(old.startsWith("#done#")){
						answ.remove(old.substring(8,12));
					}
					answ.put(code, answer);
					
					supp.set(args[1], tickets);
					// createSection replaces the whole answers section with the current map, which
					// is why answ was refreshed first.
					supp.createSection("#Answers#", answ);
					save();
					
					p.sendMessage(pre + TicketEdited);
					
					}catch(IndexOutOfBoundsException exc){
						p.sendMessage(pre + UnknownID);
					}
					
				}else{
					p.sendMessage(pre + UnknownID);
				}
					
				}else{
					p.sendMessage(pre + "§c/ticket edit §o§n[USER]§c§o [ID] (ANSWER)");
				}
					
				}else{
					p.sendMessage(pre + "§c/ticket edit §o[USER] [ID] (ANSWER)");
				}
									
			}else{
					p.sendMessage(pre + NoPerms);
				}
			}
			}

			return true;
		
		}
		
		
		
		
		
				
// "info" answers without a permission check; any other argument, or none, reloads the message
// texts for holders of support.reload.
if(cmd.getName().equalsIgnoreCase("advancedsupport")){
			
			//ABTEILUNG: info
			if(args.length > 0)
			if(args[0].equalsIgnoreCase("info")){
				p.sendMessage(pre + " Dev: Torvek :D");
				return true;
			}
			//ABTEILUNG \ info
			
			if(p.hasPermission("support.reload")){
				p.sendMessage(pre + " §7§oReloading config.yml");
				getMsgs();
				// The confirmation is sent 20 ticks (about one second) after getMsgs has already
				// run synchronously.
				Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
					public void run() {
						p.sendMessage(pre + " §aDone!");
					}
				}, 20);
			}else{
				p.sendMessage(pre + NoPerms);
			}
			
			return true;
		}
		
		if(cmd.getName().equalsIgnoreCase("support")){
			if(p.hasPermission("support.user")){
				if(args.length > 0){
					
					Boolean supporterOnline = false;
					
					String question = "";
					// All arguments are joined with a trailing space each, so "/support lost item"
					// gives "lost item ".
					for(int i = 0; i < args.length; i++){
						question = question + args[i] + " ";
					}
					
					// Every online moderator gets all three lines; each template has both
					// placeholders replaced, so any of them may use either one.
					for(Player player : Bukkit.getOnlinePlayers()){
						if(player.hasPermission("support.mod")){
							player.sendMessage(pre + NeedHelp.replace("%PLAYER%", p.getName()).replace("%QUESTION%", question));
							player.sendMessage(pre + PlayersQuestion.replace("%PLAYER%", p.getName()).replace("%QUESTION%", question));
							player.sendMessage(pre + AnswerHint.replace("%PLAYER%", p.getName()).replace("%QUESTION%", question));
							supporterOnline = true;
						}
					}
					
					if(supporterOnline){
						p.sendMessage(pre + ContactingSupp);
					}else{
						p.sendMessage(pre + NoSuppOn);
					}
					
				}else{
					p.sendMessage(pre + " §7§o/support [Grund]");
				}
			}else{
				p.sendMessage(pre + NoPerms);
			}
			
			return true;
		}		
		
		
		
		// Returning false for any other command name lets the server print that command's usage
		// text.
		return false;
	}
	
	public void regEvents(){
		e = new Events(this);
	}
	
	/**
	 * Accepts exactly what Integer.parseInt accepts, including a leading minus sign;
	 * out-of-int-range digits return false.
	 */
	public static boolean isNumeric(String str){
		  try {
		    Integer.parseInt(str);
		  }
		  catch(NumberFormatException nfe){
		    return false;
		  }
		  return true;
	}
	
	/**
	 * Writes the whole ticket file, so it has to be called after each change to supp for that
	 * change to last.
	 */
	public void save(){
		
		try {
			supp.save(suppFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public void getMsgs(){
		
		// Rereads config.yml from disk so manual edits take effect; each key must be present,
		// because each read value is used without a null check.
		conf = YamlConfiguration.loadConfiguration(configFile);
		
		// '&' is swapped for the section sign that the client reads as a formatting code, and one
		// space is added after the prefix.
		pre = conf.getString("Prefix").replace('&', '§') + " ";
		
		EnterQuestion = conf.getString("Messages.Tickets.EnterQuestion").replace('&', '§');
		YourTickets = conf.getString("Messages.Tickets.YourTickets").replace('&', '§');
		NoTickets = conf.getString("Messages.Tickets.NoTickets").replace('&', '§');
		TicketRemoved = conf.getString("Messages.Tickets.TicketRemoved").replace('&', '§');
		TicketEdited = conf.getString("Messages.Tickets.TicketEdited").replace('&', '§');
		TicketDone = conf.getString("Messages.Tickets.TicketDone").replace('&', '§');
		TicketUndone = conf.getString("Messages.Tickets.TicketUndone").replace('&', '§');
		UnknownID = conf.getString("Messages.Tickets.UnknownID").replace('&', '§');
	    UndoneTickets = conf.getString("Messages.Tickets.UndoneTickets").replace('&', '§');
		TicketCreated = conf.getString("Messages.Tickets.TicketCreated").replace('&', '§');
		TicketListHint = conf.getString("Messages.Tickets.TicketListHint").replace('&', '§');
		WrongLayout = conf.getString("Messages.Tickets.WrongLayout").replace('&', '§');
		
		NeedHelp = conf.getString("Messages.Support.NeedHelp").replace('&', '§');
		PlayersQuestion = conf.getString("Messages.Support.PlayersQuestion").replace('&', '§');
		AnswerHint =  conf.getString("Messages.Support.AnswerHint").replace('&', '§');
		ContactingSupp = conf.getString("Messages.Support.ContactingSupp").replace('&', '§');
		NoSuppOn = conf.getString("Messages.Support.NoSuppOn").replace('&', '§');
		
		NoPerms = conf.getString("Messages.General.NoPerms").replace('&', '§');
		Separator = conf.getString("Messages.General.Separator").replace('&', '§');
		
	}
/**
 * Replaces the cache instead of merging, so codes deleted in the file also disappear here; when
 * the section is missing the map simply stays empty.
 */
public void  updateAnsw(){
	
	answ.clear();
	
	if(supp.getConfigurationSection("#Answers#") != null)
	answ.putAll(supp.getConfigurationSection("#Answers#").getValues(true));
	
}
}
