/*
 * Checks projector playback on the client. The picture is cast only onto a complete wool screen. A
 * recorded reel shows its frames at 16 fps with matching audio and a looping motor, and all of
 * these stop with playback. Streamed frame and audio payloads play on a client with no integrated
 * server, and an album shows its photographs in turn. Each test builds the scene with
 * projectorWithScreen and loads it through use. withClip writes recorded reels to disk as grey
 * frames whose level encodes the frame number, so shownPixel can tell which frame is on screen.
 * removeBlocks clears the area and replaces the player after every test.
 */
package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.block.ProjectorBlock;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.ServerProjectorAudioPayload;
import com.melmetec.filmcraft.network.ServerProjectorFramePayload;
import com.mojang.blaze3d.audio.Channel;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.ExposureClient;
import io.github.mortuusars.exposure.client.image.Image;
import io.github.mortuusars.exposure.world.camera.frame.Frame;
import io.github.mortuusars.exposure.world.item.component.album.AlbumContent;
import io.github.mortuusars.exposure.world.item.component.album.AlbumPage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectorPlaybackTest {
    /**
     * Where the projector stands; using the item on the stone below puts it here, and the screen
     * and cleanup box are laid out from it.
     */
    static final BlockPos POS = new BlockPos(0, 64, 3);
    /**
     * Texture path prefix of pictures from local reels; streamed and album pictures use other
     * prefixes.
     */
    static final String MOVIE = "dynamic/filmcraft_projector_";

    static void use(ItemStack held) {
        TestGame.player().setItemInHand(InteractionHand.MAIN_HAND, held);
        CameraPlay.useOn(POS);
    }

    /** A projector the player places at POS, on a stone, with a 3x3 white wool screen four blocks along its lens; returns the screen centre. */
    static BlockPos projectorWithScreen() {
        TestGame.minecraft();
        TestGame.freshPlayer();
        TestGame.level().setBlockAndUpdate(POS.below(), Blocks.STONE.defaultBlockState());
        TestGame.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FilmcraftItems.PROJECTOR.get()));
        CameraPlay.useOn(POS.below());
        Direction lens = TestGame.level().getBlockState(POS).getValue(ProjectorBlock.FACING);
        BlockPos center = POS.relative(lens, 4);
        // From one step clockwise and one down to one step counter-clockwise and one up around the
        // centre: a 3x3 wall across the beam.
        for (BlockPos wool : BlockPos.betweenClosed(center.relative(lens.getClockWise()).below(), center.relative(lens.getCounterClockWise()).above())) {
            TestGame.level().setBlock(wool, Blocks.WHITE_WOOL.defaultBlockState(), 3);
        }
        return center;
    }

    static ItemStack reel() {
        ItemStack film = new ItemStack(FilmcraftItems.DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get());
        // A random reel id per film keeps each test's recordings in their own folder.
        VideoFilmItem.setReelId(film, UUID.randomUUID());
        return film;
    }

    /** Clip 1 of the film's reel, recorded (so in a folder named as the film was): 64 grey frames (grey = 4 * frame), 4 s of a sawtooth. */
    static ItemStack withClip(ItemStack film) throws Exception {
        // An unexposed film with the same id stands for the film at recording time, since the
        // folder is named after it.
        ItemStack recorded = new ItemStack(FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM.get());
        UUID id = VideoFilmItem.getReelId(film).orElseThrow();
        VideoFilmItem.setReelId(recorded, id);
        Path folder = RecordingStorage.reelFolder(Minecraft.getInstance(), id, recorded);
        try (GifSequenceWriter gif = GifSequenceWriter.open(RecordingStorage.recordedClipsFolder(folder).resolve("1.gif").toFile(), 62, false)) {
            // Grey level 4 * frame in all three channels: frame 5 is 0x141414 (20), and frame 63
            // gives 252, still within a byte, so level / 4 recovers the frame.
            for (int frame = 0; frame < 64; frame++) gif.writeFrame(solid(frame * 4 * 0x010101));
        }
        try (OutputStream out = Files.newOutputStream(RecordingStorage.audioFolder(folder).resolve("1.ogg"))) {
            writeAudio(out);
        }
        return film;
    }

    static BufferedImage solid(int rgb) {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 6; y++) image.setRGB(x, y, rgb);
        return image;
    }

    static void writeAudio(OutputStream out) throws Exception {
        // Four seconds of samples.
        int total = 4 * OggFlacWriter.SAMPLE_RATE;
        try (OggFlacWriter writer = new OggFlacWriter(out, total, 1)) {
            short[] block = new short[OggFlacWriter.BLOCK_SIZE];
            for (int start = 0; start < total; start += block.length) {
                // The last block may be short; only count samples are written, so stale values
                // past count are ignored.
                int count = Math.min(block.length, total - start);
                // A sawtooth that starts at -10000, rises by one per sample and wraps every 20000
                // samples, so any offset has a known value.
                for (int i = 0; i < count; i++) block[i] = (short) ((start + i) % 20000 - 10000);
                writer.write(block, block, count);
            }
        }
    }

    static List<RenderType> pictures(String prefix) {
        return Minecraft.getInstance().levelRenderer.blockEntityBuffers().renderTypes().stream()
                .filter(type -> type.texture().getPath().startsWith(prefix)).toList();
    }

    /** The ABGR pixel the projector's picture texture shows. */
    static int shownPixel(String prefix) {
        RenderType picture = pictures(prefix).getFirst();
        // Pixel (0,0) packed as ABGR, so & 0xFF takes red: 0xFF141414 gives 20, frame 5 of a grey
        // clip, and colour 0x336699 reads back as 0xFF996633.
        return ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(picture.texture())).getPixels().getPixelRGBA(0, 0);
    }

    static Channel audioChannel() {
        // The clip audio is the channel streaming a ByteArrayAudioStream; null until one has
        // started.
        return ProjectorAudioManager.channelAccess(Minecraft.getInstance()).handles().stream().map(ChannelAccess.ChannelHandle::channel)
                .filter(channel -> channel != null && channel.stream() instanceof ByteArrayAudioStream).findFirst().orElse(null);
    }

    /** Whether the channel's stream began with the clip's audio from the frame's 16 fps offset. */
    static boolean startsAtFrame(Channel channel, RecordedOggFlacDecoder.DecodedAudio clip, int frame) {
        // 16 fps frames to a sample offset: frame 8 starts at sampleRate / 2, half a second in;
        // the expected 64 bytes are rebuilt from there as mono.
        ByteBuffer expected = new ByteArrayAudioStream(clip, frame * clip.sampleRate() / 16, ByteArrayAudioStream.Speaker.MONO).read(64);
        return expected.equals(ByteBuffer.wrap(channel.firstStreamedBytes(), 0, 64));
    }

    static ProjectorBlockEntity clientProjector() {
        // The client level's block entity, since the test checks what the client plays and
        // renders.
        return (ProjectorBlockEntity) Minecraft.getInstance().level.getBlockEntity(POS);
    }

    @AfterEach
    void removeBlocks() {
        ServerLevel level = TestGame.level();
        // Clears a 13x5x13 box around POS; a fresh player and two ticks then reset the hand and
        // let the client see the removals.
        for (BlockPos pos : BlockPos.betweenClosed(POS.offset(-6, -2, -6), POS.offset(6, 2, 6))) {
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        TestGame.freshPlayer();
        TestGame.tick(2);
    }

    @Test
    void aLitProjectorCastsThePictureOnlyOnAWoolScreen() throws Exception {
        BlockPos screen = projectorWithScreen();
        // Loading alone, without the empty-handed use that starts playback elsewhere, is enough
        // for the picture to be cast.
        use(withClip(reel()));
        Reels.until(5, () -> !pictures(MOVIE).isEmpty());
        int vertices = Minecraft.getInstance().levelRenderer.blockEntityBuffers().vertices(pictures(MOVIE).getFirst()).size();
        // Each quad has four vertices, and at least 12 means at least three quads across the
        // screen.
        assertTrue(vertices >= 12 && vertices % 4 == 0, "picture vertices: " + vertices);

        // Removing the top middle wool breaks the screen, and two ticks later no picture is drawn.
        TestGame.level().setBlock(screen.above(), Blocks.AIR.defaultBlockState(), 3);
        TestGame.tick(2);
        assertTrue(pictures(MOVIE).isEmpty());
    }

    @Test
    void aPlayingReelShowsItsFramesAt16FpsWithItsAudioAndTheMotor() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        projectorWithScreen();
        ItemStack film = reel();
        // A copy goes into the projector, and film keeps the same reel id for withClip below.
        use(film.copy());
        use(ItemStack.EMPTY);
        // The clip reaches this client a second into playback: picture and sound start there.
        TestGame.tick(20);
        withClip(film);
        int shown = -1;
        int before = -1;
        // Polls for at most 50 ticks until the clip audio appears, noting the frame shown on this
        // tick and the one before; shown stays -1 until a picture is drawn.
        for (int tick = 0; tick < 50 && audioChannel() == null; tick++) {
            TestGame.tick(1);
            before = shown;
            // Grey level / 4 is the frame number, as written by withClip.
            if (!pictures(MOVIE).isEmpty()) shown = (shownPixel(MOVIE) & 0xFF) / 4;
            // The 40 ms sleeps give decoding real time to progress between ticks.
            Thread.sleep(40);
        }
        assertNotNull(audioChannel(), "clip audio on a streaming channel");
        // Audio starts no earlier than frame 16, one second into the 16 fps clip.
        assertTrue(shown >= 16, "audio by frame " + shown);
        // The audio starts at the frame on screen when its decoding finished: this frame's or the one before.
        RecordedOggFlacDecoder.DecodedAudio clip = RecordedOggFlacDecoder.decode(
                RecordingStorage.findPlaybackFolder(minecraft, film).orElseThrow().resolve("audio/1.ogg"));
        // before is tried only once it holds a real frame (>= 0); otherwise only the current frame
        // can match.
        assertTrue(before >= 0 && startsAtFrame(audioChannel(), clip, before) || startsAtFrame(audioChannel(), clip, shown));
        ProjectorMotorSoundInstance motor = minecraft.getSoundManager().playedSounds().stream()
                .filter(ProjectorMotorSoundInstance.class::isInstance).map(ProjectorMotorSoundInstance.class::cast)
                .reduce((first, second) -> second).orElseThrow();
        assertTrue(motor.isLooping() && minecraft.getSoundManager().isActive(motor));

        Channel audio = audioChannel();
        // Five ticks of play, then the empty-handed use stops playback; three more ticks let the
        // stop reach the client.
        TestGame.tick(5);
        use(ItemStack.EMPTY);
        TestGame.tick(3);
        assertFalse(clientProjector().isPlaying());
        // The frozen picture matches the paused position, with ticks turned into 16 fps frames and
        // floored: 45 ticks gives frame 36.
        assertEquals((int) Math.floor(clientProjector().playbackTicks(0.0F) * 16 / 20), (shownPixel(MOVIE) & 0xFF) / 4);
        assertFalse(minecraft.getSoundManager().isActive(motor));
        // Stopping also silences the motor and stops the clip's audio channel.
        assertTrue(audio.stopped());
    }

    @Test
    void aDedicatedClientShowsTheStreamedFrameAndPlaysTheStreamedAudio() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        projectorWithScreen();
        ItemStack film = reel();
        UUID id = VideoFilmItem.getReelId(film).orElseThrow();
        use(film);
        use(ItemStack.EMPTY);
        IntegratedServer integrated = minecraft.getSingleplayerServer();
        // Without the integrated server the client has to take frames and audio from the payloads
        // below; the finally puts the server back for later tests.
        minecraft.setSingleplayerServer(null);
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(solid(0x336699), "png", png);
            ByteArrayOutputStream ogg = new ByteArrayOutputStream();
            writeAudio(ogg);
            byte[] audio = ogg.toByteArray();
            ServerPlayer player = TestGame.player();
            // One frame payload carrying a PNG of 0x336699; the 8 here matches the frame the audio
            // check below expects playback to start from.
            PacketDistributor.sendToPlayer(player, new ServerProjectorFramePayload(Level.OVERWORLD.location(), POS, id, 7L, 24L, 1, 8,
                    false, false, png.toByteArray()));
            // The audio goes out in MAX_CHUNK pieces, flagged last when its end reaches the total:
            // 2.5 chunks send indices 0, 1 and 2, the last with half a chunk.
            int chunk = ServerProjectorAudioPayload.MAX_CHUNK;
            for (int index = 0; index * chunk < audio.length; index++) {
                PacketDistributor.sendToPlayer(player, new ServerProjectorAudioPayload(Level.OVERWORLD.location(), POS, id, 7L, 1, index,
                        (index + 1) * chunk >= audio.length, audio.length,
                        Arrays.copyOfRange(audio, index * chunk, Math.min(audio.length, (index + 1) * chunk))));
            }
            // Waits until the client has assembled the audio and started its channel.
            Reels.until(5, () -> audioChannel() != null);
            // The streamed frame has its own texture prefix, and 0x336699 reads back as ABGR
            // 0xFF996633.
            assertEquals(0xFF996633, shownPixel("dynamic/filmcraft_server_projector_"));
            assertTrue(startsAtFrame(audioChannel(), RecordedOggFlacDecoder.decode(audio), 8));
        } finally {
            minecraft.setSingleplayerServer(integrated);
        }
    }

    @Test
    void anAlbumInTheProjectorShowsItsPhotographsInTurn() throws Exception {
        projectorWithScreen();
        ItemStack album = new ItemStack(Exposure.Items.ALBUM.get());
        // The album starts with an empty page before the two photographs.
        List<AlbumPage> pages = new ArrayList<>(List.of(AlbumPage.EMPTY));
        for (String exposure : List.of("slide_a", "slide_b")) {
            ItemStack photograph = new ItemStack(Exposure.Items.PHOTOGRAPH.get());
            photograph.set(Exposure.DataComponents.PHOTOGRAPH_FRAME, new Frame(exposure));
            pages.add(new AlbumPage(photograph, ""));
            // Each exposure id gets a rendered 4x3 image with all-zero pixels, so the projector
            // has an image to show for it.
            ExposureClient.renderedExposures().put(exposure, Image.of(4, 3, new int[12]));
        }
        album.set(Exposure.DataComponents.ALBUM_CONTENT, new AlbumContent(pages));
        use(album);
        use(ItemStack.EMPTY);
        Reels.until(5, () -> !pictures("image/slide_a").isEmpty());
        // 200 ticks, ten seconds at 20 per second, give the projector time to move on to the
        // second photograph.
        TestGame.tick(200);
        assertFalse(pictures("image/slide_b").isEmpty());
        // The most recent image the renderer drew is slide_b.
        assertEquals("slide_b", ExposureClient.imageRenderer().rendered().getLast().getIdentifier().id());
    }
}
