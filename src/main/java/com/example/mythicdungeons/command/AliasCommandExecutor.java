/*
 * Wraps another executor so that an alias behaves like the full command with fixed leading
 * arguments. The sender, command and label pass through unchanged.
 */
package com.example.mythicdungeons.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AliasCommandExecutor implements CommandExecutor {
    private final CommandExecutor delegate;
    private final List<String> fixedPrefix;

    public AliasCommandExecutor(CommandExecutor delegate, String... fixedPrefix) {
        this.delegate = delegate;
        this.fixedPrefix = Arrays.asList(fixedPrefix);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The fixed words go before the typed ones. For example, prefix admin, reload with no
        // typed arguments reaches the delegate as [admin, reload].
        List<String> merged = new ArrayList<>(fixedPrefix);
        merged.addAll(Arrays.asList(args));
        return delegate.onCommand(sender, command, label, merged.toArray(new String[0]));
    }
}
