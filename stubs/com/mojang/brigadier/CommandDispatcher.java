// Stand-in for Brigadier's CommandDispatcher: keeps the registered command tree and runs a command
// line through it. Brigadier is not served here.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    /**
     * Returns nothing, unlike Brigadier, whose register returns the built node.
     */
    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Walks the words of the input down the tree, literals before the argument, skipping nodes whose
     * requirement the source does not meet, and runs the command of the node it ends on.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S> next = null;
            for (ArgumentBuilder<S> child : node.children)
                if (child.type == null && child.name.equals(word) && child.requirement.test(source))
                    next = child;
            if (next == null)
                for (ArgumentBuilder<S> child : node.children)
                    if (child.type != null && child.requirement.test(source)) {
                        arguments.put(child.name, child.type.parse(word));
                        next = child;
                        break;
                    }
            if (next == null)
                throw new CommandSyntaxException("Unknown command: " + input);
            node = next;
        }
        if (node.command == null)
            throw new CommandSyntaxException("Incomplete command: " + input);
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
