// Stand-in for Brigadier's CommandDispatcher: the registered commands, run by their literal name.
// Arguments are not parsed: the mod's only command takes none.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {
    private final Map<String, LiteralCommandNode<S>> roots = new ConcurrentHashMap<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        // A repeated name replaces the old node; Brigadier merges them.
        roots.put(node.getLiteral(), node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split("\\s+");
        LiteralCommandNode<S> node = roots.get(words[0]);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        // Any word after the name is refused, where Brigadier would parse arguments or child
        // literals.
        if (words.length > 1) throw new CommandSyntaxException("Incorrect argument for command: " + input);
        return node.getCommand().run(new CommandContext<>(source, input));
    }

    public LiteralCommandNode<S> getRoot(String literal) {
        return roots.get(literal);
    }
}
