package com.melmetec.filmcraft.client;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * Appends recorded GIF clips, in the given order, into one animated GIF. Every frame keeps the
 * delay it had in its clip. Frames are composed on a canvas first, so clips whose frames only
 * cover part of the image still come out whole.
 */
final class GifAppendService {
    private static final String METADATA_FORMAT = "javax_imageio_gif_image_1.0";
    /**
     * Used for a frame without a readable delay: 62 ms, one frame at 16 frames per second.
     */
    private static final int DEFAULT_DELAY_MILLIS = 62;

    private GifAppendService() {
    }

    /**
     * The output is written to a sibling file and moved into place at the end, so a failed append
     * never leaves a half-written GIF behind. The first frame's size sets the output size; a clip
     * of another size is scaled to it.
     */
    static void combineClips(List<File> clips, File output, boolean color) throws IOException {
        File temporary = new File(output.getParentFile(), output.getName() + ".pending");
        try {
            int frames;
            try (GifSequenceWriter writer = GifSequenceWriter.open(temporary, DEFAULT_DELAY_MILLIS, color)) {
                Output target = new Output(writer);
                for (File clip : clips) {
                    appendClip(clip, target);
                }
                frames = target.frames;
            }
            if (frames == 0) {
                throw new IOException("The recorded clips hold no frames");
            }
            Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    private static void appendClip(File clip, Output target) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(clip)) {
            if (input == null) {
                throw new IOException("Cannot read clip " + clip.getName());
            }
            ImageReader reader = ProjectorMovieTexture.gifReader();
            try {
                reader.setInput(input, false, false);
                BufferedImage canvas = null;
                for (int index = 0; ; index++) {
                    BufferedImage image;
                    try {
                        image = reader.read(index);
                    } catch (IndexOutOfBoundsException end) {
                        // Reading past the last frame is how the GIF reader reports the end.
                        break;
                    }
                    FrameInfo info = FrameInfo.read(reader.getImageMetadata(index));
                    if (canvas == null) {
                        canvas = newCanvas(reader, image, info);
                    }
                    BufferedImage previous = "restoreToPrevious".equals(info.disposal()) ? copy(canvas) : null;
                    Graphics2D graphics = canvas.createGraphics();
                    graphics.drawImage(image, info.left(), info.top(), null);
                    graphics.dispose();
                    target.write(canvas, info.delayMillis());

                    // The disposal method says what the next frame is drawn over.
                    if ("restoreToBackgroundColor".equals(info.disposal())) {
                        Graphics2D clear = canvas.createGraphics();
                        clear.setComposite(AlphaComposite.Clear);
                        clear.fillRect(info.left(), info.top(), image.getWidth(), image.getHeight());
                        clear.dispose();
                    } else if (previous != null) {
                        canvas = previous;
                    }
                }
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * The canvas takes the GIF's logical screen size when the stream metadata gives one, else the
     * first frame's size.
     */
    private static BufferedImage newCanvas(ImageReader reader, BufferedImage first, FrameInfo info) throws IOException {
        int width = first.getWidth() + info.left();
        int height = first.getHeight() + info.top();
        IIOMetadata stream = reader.getStreamMetadata();
        if (stream != null) {
            IIOMetadataNode descriptor = find(stream.getAsTree(stream.getNativeMetadataFormatName()), "LogicalScreenDescriptor");
            if (descriptor != null) {
                width = Math.max(1, parse(descriptor.getAttribute("logicalScreenWidth"), width));
                height = Math.max(1, parse(descriptor.getAttribute("logicalScreenHeight"), height));
            }
        }
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return copy;
    }

    /**
     * An opaque copy of the canvas at the output size; transparent canvas pixels become black.
     */
    private static BufferedImage fit(BufferedImage canvas, int width, int height) {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = frame.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(canvas, 0, 0, width, height, null);
        graphics.dispose();
        return frame;
    }

    private static IIOMetadataNode find(Node node, String name) {
        if (node instanceof IIOMetadataNode metadata && name.equals(node.getNodeName())) {
            return metadata;
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            IIOMetadataNode found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * The writer and the output size, which the first frame written sets.
     */
    private static final class Output {
        private final GifSequenceWriter writer;
        private int width;
        private int height;
        private int frames;

        private Output(GifSequenceWriter writer) {
            this.writer = writer;
        }

        private void write(BufferedImage canvas, int delayMillis) throws IOException {
            if (frames == 0) {
                width = canvas.getWidth();
                height = canvas.getHeight();
            }
            writer.writeFrame(fit(canvas, width, height), delayMillis);
            frames++;
        }
    }

    /**
     * Placement, delay and disposal of one frame. GIF delays are in centiseconds: 6 becomes 60 ms.
     */
    private record FrameInfo(int left, int top, int delayMillis, String disposal) {
        static FrameInfo read(IIOMetadata metadata) {
            Node root = metadata.getAsTree(METADATA_FORMAT);
            IIOMetadataNode descriptor = find(root, "ImageDescriptor");
            IIOMetadataNode control = find(root, "GraphicControlExtension");
            int left = descriptor == null ? 0 : parse(descriptor.getAttribute("imageLeftPosition"), 0);
            int top = descriptor == null ? 0 : parse(descriptor.getAttribute("imageTopPosition"), 0);
            int delay = control == null ? DEFAULT_DELAY_MILLIS
                    : Math.max(1, parse(control.getAttribute("delayTime"), DEFAULT_DELAY_MILLIS / 10)) * 10;
            String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
            return new FrameInfo(left, top, delay, disposal);
        }
    }
}
