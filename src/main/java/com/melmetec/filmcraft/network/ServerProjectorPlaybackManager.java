/*
 * Streams reel playback from server-side archives to nearby players on each server tick. tick
 * finds loaded projectors that hold an archived reel and have viewers within view distance plus
 * one chunk. It keeps one Stream per projector position, asks it for the frame matching the
 * playback time, and sends the newest encoded frame to each viewer once. Each Stream decodes GIF
 * clips from the archive zip on a two-thread pool and hands results back through volatile and
 * atomic fields. Audio goes out as per-player AudioSend transfers, drained from a shared queue
 * under a fixed per-tick chunk budget; the static maps and lists are unsynchronized.
 */
package com.melmetec.filmcraft.network;

import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.compat.SableCompatibility;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

final class ServerProjectorPlaybackManager {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Playback rate of the decoded timeline, set against the server's 20 ticks per second in tick.
	 */
	private static final int FPS = 16;
	/**
	 * Total audio chunks sent per tick across all transfers combined, not per transfer.
	 */
	private static final int AUDIO_CHUNKS_PER_TICK = 16;
	/**
	 * Audio entries above this size, or with a zero or unknown size, are never opened by
	 * AudioSend.open.
	 */
	private static final long MAX_AUDIO_BYTES = 64L * 1024L * 1024L;
	/**
	 * The seed is drawn below half of Long.MAX_VALUE, which leaves room to increment without
	 * wrapping negative.
	 */
	private static final AtomicLong NEXT_SESSION = new AtomicLong(ThreadLocalRandom.current().nextLong(Long.MAX_VALUE / 2));
	/**
	 * Holds one Stream per projector position; entries whose projector was not seen in a tick are
	 * closed and removed.
	 */
	private static final Map<ProjectorKey, Stream> STREAMS = new HashMap<>();
	/**
	 * Last frame identity sent per player and projector, so an unchanged frame is not sent again
	 * each tick.
	 */
	private static final Map<DeliveryKey, FrameIdentity> SENT_FRAMES = new HashMap<>();
	private static final Map<DeliveryKey, AudioIdentity> SENT_AUDIO = new HashMap<>();
	/**
	 * FIFO queue; sendAudio takes from the head and re-appends unfinished transfers, which
	 * interleaves them chunk by chunk.
	 */
	private static final List<AudioSend> AUDIO_SENDS = new ArrayList<>();
	/**
	 * Starting at the minimum makes the first discovery run at once.
	 */
	private static int lastProjectorDiscoveryTick = Integer.MIN_VALUE;
	/**
	 * Daemon threads do not keep the JVM alive at shutdown.
	 */
	private static final ExecutorService DECODER = Executors.newFixedThreadPool(2, task -> {
		Thread thread = new Thread(task, "Frame by Frame server projector decoder");
		thread.setDaemon(true);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		return thread;
	});

	private record ProjectorKey(ResourceLocation dimension, BlockPos pos) {}
	private record DeliveryKey(UUID player, ProjectorKey key) {}
	/**
	 * ended is part of the identity, so the final frame is sent again once it becomes the ended
	 * frame.
	 */
	private record FrameIdentity(long session, long timelineFrame, boolean ended) {}
	private record AudioIdentity(long session, int sourceNumber) {}
	private record Clip(String entry, int number, int frames) {}
	/**
	 * frameInSource is the frame index within its own clip; timelineFrame counts across all clips.
	 */
	private record EncodedFrame(long timelineFrame, int sourceNumber, int frameInSource, boolean ended, byte[] png) {}

	private ServerProjectorPlaybackManager() {}

	/**
	 * Runs discovery first, then updates streams and delivers frames, then prunes state for
	 * missing projectors and offline players, and only then spends the audio budget.
	 */
	static void tick(MinecraftServer server) {
		if (!ServerReelArchiveManager.enabled(server)) return;
		discoverLoadedProjectors(server);
		Set<ProjectorKey> seen = new HashSet<>();
		Set<UUID> online = new HashSet<>();
		server.getPlayerList().getPlayers().forEach(player -> online.add(player.getUUID()));
		for (ServerLevel level : server.getAllLevels()) {
			ResourceLocation dimension = level.dimension().location();
			for (ProjectorBlockEntity projector : ProjectorBlockEntity.loadedIn(level)) {
				ItemStack film = projector.getFilm();
				UUID reelId = VideoFilmItem.getReelId(film).orElse(null);
				if (reelId == null || VideoFilmItem.getInterplanarVideo(film).isPresent()) continue;
				ServerReelArchiveManager.StoredReel stored = ServerReelArchiveManager.find(server, reelId).orElse(null);
				if (stored == null) continue;
				// Example: view distance 10 gives (10 + 1) * 16 = 176 blocks, so radiusSquared is
				// 30976.
				double radius = (server.getPlayerList().getViewDistance() + 1) * 16.0D;
				double radiusSquared = radius * radius;
				Vec3 projectorPosition = Vec3.atCenterOf(projector.getBlockPos());
				// A player counts as a viewer if either the plain distance or the Sable-adjusted
				// distance is within range.
				List<ServerPlayer> viewers = server.getPlayerList().getPlayers().stream()
						.filter(player -> player.serverLevel() == level)
						.filter(player -> player.position().distanceToSqr(projectorPosition) <= radiusSquared
							|| SableCompatibility.distanceSquared(level, player.position(), projectorPosition) <= radiusSquared)
						.toList();
				// A projector without viewers is never marked seen, so its stream is closed
				// further down in this same tick.
				if (viewers.isEmpty()) continue;

				ProjectorKey key = new ProjectorKey(dimension, projector.getBlockPos().immutable());
				seen.add(key);
				boolean color = film.is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get())
						|| film.getItem() instanceof VideoFilmItem videoFilm && videoFilm.isColor();
				Stream stream = STREAMS.get(key);
				// Any change of reel, archive path, archive revision, media revision or colour
				// replaces the stream. The new session and the cleared deliveries make every
				// viewer receive frames and audio afresh.
				if (stream == null || !stream.matches(reelId, stored, projector, color)) {
					if (stream != null) stream.close();
					stream = new Stream(key, reelId, stored.archive(), stored.revision(), projector.getMediaRevision(), color);
					STREAMS.put(key, stream);
					clearDeliveries(key);
					LOGGER.info("Frame by Frame opened server-native projector stream {} for reel {} at {}", stream.session, reelId, projector.getBlockPos());
				}
				// Convert the projector's playback ticks into a frame index at FPS frames per second.
				long desired = Math.max(0L, (long) Math.floor(projector.playbackTicks(0.0F) * FPS / 20.0D));
				stream.request(desired);
				EncodedFrame frame = stream.frame();
				// The published frame may belong to an older request; after a rewind it can be
				// ahead of desired and is held back until the decoder catches up.
				if (frame != null && frame.timelineFrame <= desired) {
					for (ServerPlayer player : viewers) deliver(player, stream, frame);
				}
			}
		}

		// Closes and drops every stream whose projector was not visited with viewers this tick.
		Iterator<Map.Entry<ProjectorKey, Stream>> iterator = STREAMS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ProjectorKey, Stream> entry = iterator.next();
			if (seen.contains(entry.getKey())) continue;
			entry.getValue().close();
			clearDeliveries(entry.getKey());
			iterator.remove();
		}
		SENT_FRAMES.keySet().removeIf(delivery -> !online.contains(delivery.player));
		SENT_AUDIO.keySet().removeIf(delivery -> !online.contains(delivery.player));
		AUDIO_SENDS.removeIf(send -> {
			if (online.contains(send.target)) return false;
			send.close();
			return true;
		});
		sendAudio(server);
	}

	/**
	 * Scans loaded chunks around each player at most once every 20 ticks and calls ensureTracked
	 * on each projector found. A line is logged whenever that call returns true.
	 */
	private static void discoverLoadedProjectors(MinecraftServer server) {
		int tick = server.getTickCount();
		// Example: last run at tick 100, now 115, so it skips; at 120 it runs. If the counter
		// drops below the last run, it runs at once.
		if ((long) tick - lastProjectorDiscoveryTick < 20 && tick >= lastProjectorDiscoveryTick) return;
		lastProjectorDiscoveryTick = tick;
		int radius = server.getPlayerList().getViewDistance() + 1;
		for (ServerLevel level : server.getAllLevels()) {
			// Chunks already scanned for another player in the same level are skipped.
			Set<Long> visited = new HashSet<>();
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (player.serverLevel() != level) continue;
				ChunkPos center = player.chunkPosition();
				for (int chunkZ = center.z - radius; chunkZ <= center.z + radius; chunkZ++) {
					for (int chunkX = center.x - radius; chunkX <= center.x + radius; chunkX++) {
						if (!visited.add(ChunkPos.asLong(chunkX, chunkZ))) continue;
						// getChunkNow only returns chunks that are already loaded, so the scan
						// never loads new ones.
						LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
						if (chunk == null) continue;
						for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
							if (blockEntity instanceof ProjectorBlockEntity projector && projector.ensureTracked()) {
								LOGGER.info("Frame by Frame recovered loaded projector at {} for server streaming", projector.getBlockPos());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sends the frame only if it differs from the last one sent to this player for this projector.
	 * The first time a source number appears in a session, it also starts that source's audio.
	 */
	private static void deliver(ServerPlayer player, Stream stream, EncodedFrame frame) {
		DeliveryKey delivery = new DeliveryKey(player.getUUID(), stream.key);
		FrameIdentity identity = new FrameIdentity(stream.session, frame.timelineFrame, frame.ended);
		if (!identity.equals(SENT_FRAMES.get(delivery))) {
			SENT_FRAMES.put(delivery, identity);
			PacketDistributor.sendToPlayer(player, new ServerProjectorFramePayload(stream.key.dimension, stream.key.pos,
				stream.reelId, stream.session, frame.timelineFrame, frame.sourceNumber, frame.frameInSource,
				frame.ended, stream.colorFilm, frame.png));
		}

		// Null when the reel has no audio for this source, or before the decoder has scanned the
		// archive.
		String audioEntry = stream.audioEntry(frame.sourceNumber);
		if (audioEntry == null) return;
		AudioIdentity audioIdentity = new AudioIdentity(stream.session, frame.sourceNumber);
		if (audioIdentity.equals(SENT_AUDIO.get(delivery))) return;
		// The identity is recorded before opening, so a failed or skipped open is not tried again
		// for this source in this session.
		SENT_AUDIO.put(delivery, audioIdentity);
		// Audio is globally rate limited. Starting a new source stops any transfer already in
		// flight for this player and projector.
		AUDIO_SENDS.removeIf(queued -> {
			if (!queued.target.equals(player.getUUID()) || !queued.key.equals(stream.key)) return false;
			queued.close();
			return true;
		});
		try {
			AudioSend send = AudioSend.open(player.getUUID(), stream, audioEntry, frame.sourceNumber);
			if (send != null) AUDIO_SENDS.add(send);
		} catch (IOException exception) {
			LOGGER.warn("Could not stream projector audio {} from reel {}", audioEntry, stream.reelId, exception);
		}
	}

	/**
	 * Each loop pass uses one unit of budget, even when it only drops a transfer for a player who
	 * left. Example: transfers A and B, each needing three chunks, go out as A, B, A, B, A, B.
	 */
	private static void sendAudio(MinecraftServer server) {
		for (int sent = 0; sent < AUDIO_CHUNKS_PER_TICK && !AUDIO_SENDS.isEmpty(); sent++) {
			AudioSend audio = AUDIO_SENDS.remove(0);
			ServerPlayer target = server.getPlayerList().getPlayer(audio.target);
			if (target == null) {
				audio.close();
				continue;
			}
			try {
				// Each chunk is at most MAX_CHUNK bytes; the last one carries whatever is left.
				int amount = (int) Math.min(ServerProjectorAudioPayload.MAX_CHUNK, audio.remaining);
				byte[] data = audio.input.readNBytes(amount);
				// A short read means the entry held fewer bytes than its declared size, so the
				// transfer is abandoned.
				if (data.length != amount) {
					audio.close();
					continue;
				}
				audio.remaining -= data.length;
				boolean last = audio.remaining == 0L;
				PacketDistributor.sendToPlayer(target, new ServerProjectorAudioPayload(audio.key.dimension, audio.key.pos,
					audio.reelId, audio.session, audio.sourceNumber, audio.nextChunk++, last, audio.totalSize, data));
				if (last) audio.close(); else AUDIO_SENDS.add(audio);
			} catch (IOException exception) {
				audio.close();
			}
		}
	}

	/**
	 * Forgets what was sent for a projector and closes its queued audio, so a new stream there
	 * starts from nothing.
	 */
	private static void clearDeliveries(ProjectorKey key) {
		SENT_FRAMES.keySet().removeIf(delivery -> delivery.key.equals(key));
		SENT_AUDIO.keySet().removeIf(delivery -> delivery.key.equals(key));
		AUDIO_SENDS.removeIf(send -> {
			if (!send.key.equals(key)) return false;
			send.close();
			return true;
		});
	}

	/**
	 * Closes every stream and audio transfer; the next tick rebuilds them and runs discovery at
	 * once.
	 */
	static void clear() {
		STREAMS.values().forEach(Stream::close);
		STREAMS.clear();
		SENT_FRAMES.clear();
		SENT_AUDIO.clear();
		AUDIO_SENDS.forEach(AudioSend::close);
		AUDIO_SENDS.clear();
		lastProjectorDiscoveryTick = Integer.MIN_VALUE;
	}

	/** Decodes a montage once for every viewer instead of once per player connection. */
	private static final class Stream {
		private final ProjectorKey key;
		private final UUID reelId;
		private final Path archive;
		private final long archiveRevision;
		private final long mediaRevision;
		private final boolean colorFilm;
		/**
		 * The counter starts at a random non-negative value, so session numbers differ between
		 * server runs and pass the payloads' clamp to 0 or more unchanged.
		 */
		private final long session = NEXT_SESSION.incrementAndGet();
		/**
		 * Allows at most one decode task per stream. Whoever sets it also owns the zip and reader
		 * handles, including release.
		 */
		private final AtomicBoolean decoding = new AtomicBoolean();
		/**
		 * Written by the tick thread and read by the decoder between decodes.
		 */
		private volatile long requestedFrame;
		private volatile EncodedFrame frame;
		private volatile boolean closed;

		/**
		 * The zip and reader fields below are used only by the task holding the decoding flag or
		 * by release.
		 */
		private ZipFile zip;
		private List<Clip> clips;
		private Map<Integer, String> audioEntries;
		private int openClip = -1;
		private InputStream imageInput;
		private ImageInputStream imageStream;
		private ImageReader reader;

		private Stream(ProjectorKey key, UUID reelId, Path archive, long archiveRevision, long mediaRevision, boolean colorFilm) {
			this.key = key;
			this.reelId = reelId;
			this.archive = archive;
			this.archiveRevision = archiveRevision;
			this.mediaRevision = mediaRevision;
			this.colorFilm = colorFilm;
		}

		private boolean matches(UUID reelId, ServerReelArchiveManager.StoredReel stored, ProjectorBlockEntity projector, boolean colorFilm) {
			return this.reelId.equals(reelId) && archive.equals(stored.archive()) && archiveRevision == stored.revision()
					&& mediaRevision == projector.getMediaRevision() && this.colorFilm == colorFilm;
		}

		/**
		 * Example: with 100 frames in total and the ended frame 99 published, a request for 150
		 * starts no decode.
		 */
		private void request(long timelineFrame) {
			requestedFrame = timelineFrame;
			EncodedFrame current = frame;
			if (current != null && (current.timelineFrame == timelineFrame || (current.ended && timelineFrame >= current.timelineFrame))) return;
			if (decoding.compareAndSet(false, true)) DECODER.execute(this::decodeRequested);
		}

		private EncodedFrame frame() {
			return frame;
		}

		private String audioEntry(int sourceNumber) {
			Map<Integer, String> entries = audioEntries;
			return entries == null ? null : entries.get(sourceNumber);
		}

		/**
		 * Decodes until the request settles. The finally block clears the flag and then either
		 * releases handles after a close or resubmits the task. Resubmission covers a request that
		 * arrived after the last check, when request saw decoding still set and started nothing.
		 */
		private void decodeRequested() {
			try {
				while (!closed) {
					long target = requestedFrame;
					// Keep decoding until the requested frame no longer changes during a decode.
					EncodedFrame decoded = decode(target);
					if (decoded != null) frame = decoded;
					if (target == requestedFrame) break;
				}
			} catch (Exception exception) {
				LOGGER.warn("Could not decode server projector reel {}", reelId, exception);
			} finally {
				decoding.set(false);
				if (closed && decoding.compareAndSet(false, true)) release();
				EncodedFrame current = frame;
				if (!closed && (current == null || (!current.ended && current.timelineFrame != requestedFrame))
						&& decoding.compareAndSet(false, true)) {
					DECODER.execute(this::decodeRequested);
				}
			}
		}

		/**
		 * Example: clips of 30 and 20 frames give a total of 50. A request for 42 maps to clip 1,
		 * frame 12. A request for 60 clamps to 49, maps to clip 1, frame 19, and is marked ended.
		 */
		private EncodedFrame decode(long requested) throws IOException {
			prepare();
			if (clips.isEmpty()) return null;
			long total = 0L;
			for (Clip clip : clips) total += clip.frames;
			long target = Math.min(Math.max(0L, requested), Math.max(0L, total - 1L));
			boolean ended = requested >= total;
			long cursor = target;
			int clipIndex = 0;
			// The walk stops at the last clip, so the cursor always indexes inside a clip.
			while (clipIndex < clips.size() - 1 && cursor >= clips.get(clipIndex).frames) {
				cursor -= clips.get(clipIndex).frames;
				clipIndex++;
			}
			openReader(clipIndex);
			BufferedImage image = reader.read((int) cursor);
			ByteArrayOutputStream output = new ByteArrayOutputStream(64 * 1024);
			if (!ImageIO.write(image, "png", output)) throw new IOException("No PNG encoder");
			byte[] png = output.toByteArray();
			if (png.length > ServerProjectorFramePayload.MAX_FRAME_BYTES) throw new IOException("Projector frame exceeds network limit");
			return new EncodedFrame(target, clips.get(clipIndex).number, (int) cursor, ended, png);
		}

		/**
		 * Scans the archive once, finding GIF clips sorted by file number, falling back to
		 * developed.gif, and audio files keyed by number.
		 */
		private void prepare() throws IOException {
			if (clips != null) return;
			if (zip == null) zip = new ZipFile(archive.toFile());
			List<String> names = zip.stream().filter(entry -> !entry.isDirectory()).map(ZipEntry::getName)
					.filter(name -> name.startsWith("recorded clips/") && name.toLowerCase().endsWith(".gif"))
					.sorted(Comparator.comparingInt(ServerProjectorPlaybackManager::numericName)).toList();
			if (names.isEmpty() && zip.getEntry("developed.gif") != null) names = List.of("developed.gif");
			List<Clip> found = new ArrayList<>();
			int fallback = 1;
			for (String name : names) {
				ZipEntry entry = zip.getEntry(name);
				try (InputStream input = zip.getInputStream(entry);
						ImageInputStream stream = ImageIO.createImageInputStream(input)) {
					ImageReader imageReader = gifReader();
					try {
						imageReader.setInput(stream, false, false);
						// Passing true makes the reader scan the whole GIF to count its frames;
						// clips with no frames are left out.
						int count = imageReader.getNumImages(true);
						// Example: "recorded clips/3.gif" becomes number 3, while a non-numeric
						// name in third place takes fallback 3.
						if (count > 0) found.add(new Clip(name, Math.max(1, numericName(name, fallback)), count));
					} finally {
						imageReader.dispose();
					}
				}
				fallback++;
			}
			Map<Integer, String> audio = new HashMap<>();
			zip.stream().filter(entry -> !entry.isDirectory()).map(ZipEntry::getName)
					.filter(name -> name.startsWith("audio/") && name.toLowerCase().endsWith(".ogg"))
					.forEach(name -> {
						// Example: "audio/2.ogg" maps to 2; non-numeric names or numbers below 1
						// are ignored.
						int number = numericName(name);
						if (number > 0) audio.put(number, name);
					});
			clips = List.copyOf(found);
			audioEntries = Map.copyOf(audio);
		}

		/**
		 * Reuses the open reader while frames come from the same clip and reopens it only when the
		 * clip changes. With seekForwardOnly false, earlier frames of that clip can still be read.
		 */
		private void openReader(int clipIndex) throws IOException {
			if (openClip == clipIndex && reader != null) return;
			closeReader();
			imageInput = zip.getInputStream(zip.getEntry(clips.get(clipIndex).entry));
			imageStream = ImageIO.createImageInputStream(imageInput);
			reader = gifReader();
			reader.setInput(imageStream, false, false);
			openClip = clipIndex;
		}

		private void closeReader() {
			if (reader != null) reader.dispose();
			reader = null;
			try { if (imageStream != null) imageStream.close(); } catch (IOException ignored) {}
			imageStream = null;
			try { if (imageInput != null) imageInput.close(); } catch (IOException ignored) {}
			imageInput = null;
			openClip = -1;
		}

		/**
		 * Callers on the tick thread only set the flag, so they never block on a decode.
		 */
		private void close() {
			closed = true;
			// A running decode task releases the handles itself when it finishes.
			if (decoding.compareAndSet(false, true)) release();
		}

		private void release() {
			closeReader();
			try { if (zip != null) zip.close(); } catch (IOException ignored) {}
			zip = null;
		}
	}

	/**
	 * Each transfer opens its own ZipFile, so the tick thread reads audio without touching the
	 * Stream's decoder-owned handles.
	 */
	private static final class AudioSend {
		private final java.util.UUID target;
		private final ProjectorKey key;
		private final java.util.UUID reelId;
		private final long session;
		private final int sourceNumber;
		private final ZipFile zip;
		private final InputStream input;
		private final long totalSize;
		private long remaining;
		/**
		 * Chunk sequence number, starting at 0.
		 */
		private int nextChunk;

		private AudioSend(java.util.UUID target, Stream stream, int sourceNumber, ZipFile zip, InputStream input, long totalSize) {
			this.target = target;
			this.key = stream.key;
			this.reelId = stream.reelId;
			this.session = stream.session;
			this.sourceNumber = sourceNumber;
			this.zip = zip;
			this.input = input;
			this.totalSize = totalSize;
			this.remaining = totalSize;
		}

		private static AudioSend open(java.util.UUID target, Stream stream, String entryName, int sourceNumber) throws IOException {
			ZipFile zip = new ZipFile(stream.archive.toFile());
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null || entry.getSize() <= 0L || entry.getSize() > MAX_AUDIO_BYTES) {
				zip.close();
				return null;
			}
			return new AudioSend(target, stream, sourceNumber, zip, zip.getInputStream(entry), entry.getSize());
		}

		private void close() {
			try { input.close(); } catch (IOException ignored) {}
			try { zip.close(); } catch (IOException ignored) {}
		}
	}

	/**
	 * Each call yields a separate reader from ImageIO, and callers dispose it.
	 */
	private static ImageReader gifReader() throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
		if (!readers.hasNext()) throw new IOException("No GIF reader is available");
		return readers.next();
	}

	private static int numericName(String path) {
		return numericName(path, -1);
	}

	/**
	 * Uses the file name without folder or last extension. Example: "audio/07.ogg" gives 7. A name
	 * like ".ogg" is kept whole, fails to parse and returns fallback.
	 */
	private static int numericName(String path, int fallback) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot > 0) name = name.substring(0, dot);
		try { return Integer.parseInt(name); } catch (NumberFormatException ignored) { return fallback; }
	}
}
