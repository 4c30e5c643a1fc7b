// Stand-in for Brigadier's Message: text that a command error or suggestion tooltip shows.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
