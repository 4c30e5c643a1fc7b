// Stand-in for Brigadier's BuiltInExceptionProvider: the parser's own error kinds.
package com.mojang.brigadier.exceptions;

/**
 * This stub declares only nine error kinds. Brigadier's provider also covers number ranges,
 * booleans, literals and other reader and dispatcher errors.
 */
public interface BuiltInExceptionProvider {
    SimpleCommandExceptionType readerExpectedInt();

    DynamicCommandExceptionType readerInvalidInt();

    SimpleCommandExceptionType readerExpectedStartOfQuote();

    SimpleCommandExceptionType readerExpectedEndOfQuote();

    DynamicCommandExceptionType readerInvalidEscape();

    SimpleCommandExceptionType dispatcherUnknownCommand();

    SimpleCommandExceptionType dispatcherUnknownArgument();

    SimpleCommandExceptionType dispatcherExpectedArgumentSeparator();

    DynamicCommandExceptionType dispatcherParseException();
}
