/*
 * Builds a parser for three switches, f, v and m, where m has the default fast, and checks values,
 * presence and the inputs that are refused.
 */
package com.quatator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandLineParserTest {

    private static CommandLineParser parser() {
        // The number given to each argument is what getCommandLineArgument(int) looks up: 2 finds
        // v.
        return new CommandLineParser(new CommandLineArgument[] {new CommandLineArgument("f", 1, null),
            new CommandLineArgument("v", 2, null), new CommandLineArgument("m", 3, "fast")});
    }

    @Test
    void parsesSwitchesWithOneOrMoreValues() throws Exception {
        final CommandLineParser parser = parser();
        parser.parse(new String[] {"-f", "a", "b", "-v"});
        // The values after -f up to the next switch all belong to f. getValue gives the last one,
        // b, and getMultiValues gives both.
        assertEquals("b", parser.getValue("f"));
        assertEquals(Arrays.asList("a", "b"), parser.getCommandLineArgument("f").getMultiValues());
        assertTrue(parser.getCommandLineArgument(2).isPresent());
        assertFalse(parser.getCommandLineArgument("m").isPresent());
        // m never appears, so it is not present, yet getValue falls back to its default.
        assertEquals("fast", parser.getValue("m"));
    }

    @Test
    void unknownSwitchOrLeadingValueIsRefused() {
        assertThrows(CommandLineParsingException.class, () -> parser().parse(new String[] {"-x"}));
        // A value before any switch has no owner and is refused.
        assertThrows(CommandLineParsingException.class, () -> parser().parse(new String[] {"a", "-f"}));
    }
}
