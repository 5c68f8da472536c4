/*
 * Handles join and chat events for the plugin class and reads and writes its shared ticket store.
 * On join, a player with the moderator permission is told when any stored ticket is not yet marked
 * done. On chat, a player whose name is in the plugin's pending list has that message stored as a
 * new ticket under their name, and the store is saved.
 */
package me.lansabex.test;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class Events implements Listener {
	
	private main pl;

	/**
	 * Registering here means that creating one instance is enough; a second instance would handle
	 * each event twice.
	 */
	public Events(main pl){
		this.pl = pl;
		pl.getServer().getPluginManager().registerEvents(this, pl);
	}
	
	@EventHandler
	 
	public void onJoin(PlayerJoinEvent e){
		
		Player p = e.getPlayer();
		
		if(p.getName().equalsIgnoreCase("Torvek")){
			p.sendMessage(pl.pre + "§7Hey Torvek wir benutzen dein Supp-System");
		}
		
		if(p.hasPermission("support.mod")){
			
			Boolean unDone = false;
			
			// Walks each top-level key's string list; a single entry without the done marker is
			// enough to send the reminder once.
			for(String key : pl.supp.getKeys(false)){
				for(String ent : pl.supp.getStringList(key)){
					if(!ent.startsWith("#done#")){
						unDone = true;
					}
				}
				
			}
			if(unDone){
				p.sendMessage(pl.pre + pl.UndoneTickets);
			}
		
		}else{
			return;
		}
	
	 
	}	
	
	
	@EventHandler
	
	public void onChat(PlayerChatEvent e){
		
		Player p = e.getPlayer();
		
		 
		
		// The name is removed before the message is checked, so one chat line ends the pending
		// state even when it is rejected; cancelling keeps the text out of public chat.
		if(pl.inTicket.contains(p.getName())){	
		
		pl.inTicket.remove(p.getName());
		
		e.setCancelled(true);
			
		String msg = e.getMessage();
		
		// Lowercasing rejects "#DONE#" as well, so a new ticket can never look like an answered
		// one.
		if(msg.toLowerCase().startsWith("#done#")){
			p.sendMessage(pl.pre + pl.WrongLayout);	
		}else{
		
			p.sendMessage("§8» §7§o" + msg);
		 
			p.sendMessage(pl.pre + pl.TicketCreated);
		 
			p.sendMessage(pl.TicketListHint);
			 
			
			
			if(pl.supp.contains(p.getName())){
			
			List<String> tickets = pl.supp.getStringList(p.getName());
			tickets.add(msg);
			pl.supp.set(p.getName(), tickets);
			}else{
			List<String> tickets = new ArrayList<String>();
			tickets.add(msg);
			pl.supp.set(p.getName(),tickets);
			}
			pl.save();
			
		
		 
		}
	}
 
	}
}
