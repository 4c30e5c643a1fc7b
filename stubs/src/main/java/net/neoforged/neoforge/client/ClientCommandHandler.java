// Stand-in for NeoForge's ClientCommandHandler: the client-side command dispatcher (filled by RegisterClientCommandsEvent) that runs before commands go to the server.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> commands;

    private ClientCommandHandler() {}

    /** The client dispatcher, built (RegisterClientCommandsEvent posted) on first use. */
    public static CommandDispatcher<CommandSourceStack> getDispatcher() {
        if (commands == null) {
            commands = new CommandDispatcher<>();
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        }
        return commands;
    }

    /** Runs the command (no leading slash) if its first word is a client command; returns false to send it to the server. */
    public static boolean runCommand(String command) {
        String name = command.split(" ", 2)[0];
        if (getDispatcher().getRoot().getChild(name) == null) return false;
        CommandSourceStack source = getSource();
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getRawMessage().getString()));
        } catch (RuntimeException exception) {
            source.sendFailure(Component.literal(exception.getMessage() == null ? exception.getClass().getName() : exception.getMessage()));
        }
        return true;
    }

    /** A source at the local player that shows feedback in the player's chat. */
    public static CommandSourceStack getSource() {
        LocalPlayer player = Minecraft.getInstance().player;
        CommandSource output = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.getChat().addMessage(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        return new CommandSourceStack(output, player.position(), new Vec2(player.getXRot(), player.getYRot()), null, 0,
                player.getName().getString(), player.getDisplayName(), null, player);
    }

}
