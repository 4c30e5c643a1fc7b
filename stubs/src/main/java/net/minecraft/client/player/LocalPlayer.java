// Stand-in for Minecraft's LocalPlayer: the player this client controls; its sneak key and turns and the closing of a menu are sent to the server, its messages go to the HUD chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input = new Input();
    public float yBob;
    public float xBob;
    public float yBobO;
    public float xBobO;
    private boolean wasShiftKeyDown;
    private float yRotLast;
    private float xRotLast;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void tick() {
        input.shiftKeyDown = minecraft.options.keyShift.isDown();
        if (input.shiftKeyDown != wasShiftKeyDown) {
            setShiftKeyDown(input.shiftKeyDown);
            // Here one packet carries a flag, while Minecraft sends a press or a release shift-key
            // player command.
            connection.send(new ClientPacketListener.PlayerCommand(input.shiftKeyDown));
        }
        wasShiftKeyDown = input.shiftKeyDown;
        input.tick(isShiftKeyDown(), 0.3F);
        super.tick();
        // Only turns are sent, and only on change, unlike Minecraft, which also sends position and
        // on-ground state and resends every twenty ticks.
        if (getYRot() != yRotLast || getXRot() != xRotLast) {
            connection.send(new ClientPacketListener.MovePlayerRot(getYRot(), getXRot()));
            yRotLast = getYRot();
            xRotLast = getXRot();
        }
        yBobO = yBob;
        xBobO = xBob;
        xBob += (getXRot() - xBob) * 0.5F;
        yBob += (getYRot() - yBob) * 0.5F;
    }

    @Override
    public boolean isLocalPlayer() { return true; }

    public void setExperienceValues(float experienceProgress, int totalExperience, int experienceLevel) {
        this.experienceProgress = experienceProgress;
        this.totalExperience = totalExperience;
        this.experienceLevel = experienceLevel;
    }

    @Override
    public void displayClientMessage(Component chatComponent, boolean actionBar) {
        if (actionBar) minecraft.gui.setOverlayMessage(chatComponent, false);
        else minecraft.gui.getChat().addMessage(chatComponent);
    }

    @Override
    public void closeContainer() {
        connection.send(new ClientPacketListener.ContainerClose(containerMenu.containerId));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
