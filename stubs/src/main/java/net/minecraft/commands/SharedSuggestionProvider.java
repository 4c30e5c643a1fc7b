// Stand-in for Minecraft's SharedSuggestionProvider: suggestion helpers matching candidates against what was typed.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(remaining, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(candidates), builder);
    }

    /** True when the candidate starts with the input, or one of its '_'-separated parts does. */
    static boolean matchesSubStr(String input, String candidate) {
        int index = 0;
        while (!candidate.startsWith(input, index)) {
            int separator = candidate.indexOf('_', index);
            if (separator < 0) return false;
            index = separator + 1;
        }
        return true;
    }
}
