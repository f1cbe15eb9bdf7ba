/*
 * Turns players' /party subcommands into calls on the shared PartySystem and reports each outcome
 * in chat. onCommand refuses non-player senders and shows help for a missing or unknown
 * subcommand. It checks that invite, accept, kick and revive carry a name, then dispatches on the
 * lowercased first argument. Most handlers call one PartySystem method and hand its boolean to
 * reply, which picks a green success line or a red refusal line.
 */
package com.example.mythicdungeons.command;

import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;

import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Executor for /party subcommands.
 */
public class PartyCommandHandler implements CommandExecutor {
    private final PartySystem partySystem;

    public PartyCommandHandler(PartySystem partySystem) {
        this.partySystem = partySystem;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command-block senders are refused; returning true keeps Bukkit from also
        // printing the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use party commands.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Locale.ROOT keeps matching stable on servers whose default locale lowercases
        // differently, such as Turkish, where "INFO" would otherwise become "ınfo" and miss its
        // case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Only these four subcommands read args[1], so this check keeps the switch from indexing
        // past the array; e.g. "/party kick" has one argument and stops here, while any arguments
        // after the second are ignored.
        if (args.length < 2 && (sub.equals("invite") || sub.equals("accept") || sub.equals("kick") || sub.equals("revive"))) {
            player.sendMessage(ChatColor.RED + "Usage: /party " + sub + " <player>");
            return true;
        }

        switch (sub) {
            case "create" -> handleCreate(player);
            case "invite" -> handleInvite(player, args[1]);
            case "accept" -> handleAccept(player, args[1]);
            case "kick" -> handleKick(player, args[1]);
            case "leave" -> reply(player, partySystem.leave(player), "You left the party.", "You are not in a party.");
            case "disband" -> reply(player, partySystem.disband(player), "Party disbanded.", "Only the party leader can disband the party.");
            case "info" -> handleInfo(player);
            case "revive" -> handleRevive(player, args[1]);
            default -> sendHelp(player);
        }

        return true;
    }

    private void handleCreate(Player player) {
        // A player who already has a party is refused before createParty is reached.
        if (partySystem.getParty(player.getUniqueId()) != null) {
            player.sendMessage(ChatColor.RED + "You are already in a party.");
            return;
        }
        partySystem.createParty(player);
        player.sendMessage(ChatColor.GREEN + "Party created. Invite players with /party invite <player>");
    }

    private void handleInvite(Player player, String targetName) {
        // Only a player online under that full name is found; an offline or mistyped name ends
        // here, so invite is never handed a null target.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Target player not online.");
            return;
        }
        // invite returns only a boolean, so one refusal message covers every reason it can fail.
        reply(player, partySystem.invite(player, target), "Invited " + target.getName() + " to your party.",
                "Could not invite " + target.getName() + ": you must lead a party with room, and they must not be in a party.");
    }

    /**
     * The leader is not looked up as a Player: the name goes to acceptInvite as typed and is
     * echoed back in either message.
     */
    private void handleAccept(Player player, String leaderName) {
        reply(player, partySystem.acceptInvite(player, leaderName), "You joined " + leaderName + "'s party.",
                "No open invite from " + leaderName + ", or that party is full.");
    }

    private void handleKick(Player player, String targetName) {
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Target player not online.");
            return;
        }
        boolean kicked = partySystem.kick(player, target);
        reply(player, kicked, "Kicked " + target.getName() + " from the party.", "Could not kick " + target.getName() + ".");
        // The kicked player is told only after a successful kick, and after the kicker's own
        // reply.
        if (kicked) {
            target.sendMessage(ChatColor.YELLOW + "You were kicked from the party.");
        }
    }

    private void handleInfo(Player player) {
        Party party = partySystem.getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(ChatColor.RED + "You are not in a party.");
            return;
        }
        // Names are joined with ", " and the count is set against the configured maximum, e.g.
        // "Members (2/4): PlayerA, PlayerB".
        StringJoiner members = new StringJoiner(", ");
        for (UUID member : party.getMembers()) {
            members.add(nameOf(member));
        }
        player.sendMessage(ChatColor.GOLD + "Party leader: " + nameOf(party.getLeader()));
        player.sendMessage(ChatColor.YELLOW + "Members (" + party.getMembers().size() + "/" + partySystem.getMaxPartySize() + "): " + members);
    }

    private void handleRevive(Player player, String targetName) {
        // No online check here: an offline name gives null, which is passed to revive as is, and
        // every false result shares one message; on success this method sends nothing itself.
        Player target = Bukkit.getPlayerExact(targetName);
        if (!partySystem.revive(player, target)) {
            player.sendMessage(ChatColor.RED + "Cannot revive " + targetName + ".");
        }
    }

    /**
     * Offline players show as the first eight hex digits of their UUID, the part before the first
     * dash.
     */
    private String nameOf(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        return online != null ? online.getName() : playerId.toString().substring(0, 8);
    }

    private void reply(Player player, boolean success, String done, String refused) {
        player.sendMessage(success ? ChatColor.GREEN + done : ChatColor.RED + refused);
    }

    private void sendHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "Party commands:");
        player.sendMessage(ChatColor.YELLOW + "/party create");
        player.sendMessage(ChatColor.YELLOW + "/party invite <player>");
        player.sendMessage(ChatColor.YELLOW + "/party accept <leader>");
        player.sendMessage(ChatColor.YELLOW + "/party kick <player>");
        player.sendMessage(ChatColor.YELLOW + "/party leave");
        player.sendMessage(ChatColor.YELLOW + "/party disband");
        player.sendMessage(ChatColor.YELLOW + "/party info");
        player.sendMessage(ChatColor.YELLOW + "/party revive <player>");
    }
}
