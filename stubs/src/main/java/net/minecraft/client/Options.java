// Stand-in for Minecraft's Options: the key bindings and game options the client reads (in memory, defaults of a new game).
package net.minecraft.client;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    /** The mouse buttons' bindings: GLFW button numbers 0 (left) and 1 (right), which no keyboard key has. */
    public final KeyMapping keyAttack = new KeyMapping("key.attack", 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", 1, "key.categories.gameplay");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Boolean> bobView = OptionInstance.createBoolean("options.viewBobbing", true);
    private final Map<SoundSource, OptionInstance<Double>> soundSourceVolumes = new EnumMap<>(SoundSource.class);
    private final File optionsFile;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * Never reads options.txt, so every option keeps the default above; Minecraft's Options loads
     * that file when it is constructed.
     */
    public Options(Minecraft minecraft, File workingDirectory) {
        this.optionsFile = new File(workingDirectory, "options.txt");
        for (int i = 0; i < 9; i++) keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        for (SoundSource source : SoundSource.values()) soundSourceVolumes.put(source, new OptionInstance<>("soundCategory." + source.getName(), 1.0));
    }

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    /**
     * Gives the client setting as is, with no cap from a server-sent render distance, unlike
     * Minecraft's Options.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
    public File getFile() { return optionsFile; }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) { return soundSourceVolumes.get(source); }

    public float getSoundSourceVolume(SoundSource source) { return getSoundSourceOptionInstance(source).get().floatValue(); }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType pointOfView) { this.cameraType = pointOfView; }
}
