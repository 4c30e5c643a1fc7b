package com.melmetec.filmcraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an animated GIF one frame at a time with the JDK's GIF writer. The animation loops
 * forever, and each frame carries its own delay in centiseconds, the GIF unit. Pure Java, so the
 * dedicated server renders with it too.
 */
public final class GifSequenceWriter implements AutoCloseable {
    private static final String METADATA_FORMAT = "javax_imageio_gif_image_1.0";

    private final ImageWriter writer;
    private final ImageOutputStream output;
    private final int delayMillis;
    private final boolean color;
    private boolean firstFrame = true;
    private boolean closed;

    private GifSequenceWriter(ImageWriter writer, ImageOutputStream output, int delayMillis, boolean color) {
        this.writer = writer;
        this.output = output;
        this.delayMillis = delayMillis;
        this.color = color;
    }

    /**
     * Replaces the file. With color false every frame is stored as grayscale, as black-and-white
     * reels are; with color true frames keep their colors.
     */
    public static GifSequenceWriter open(File file, int delayMillis, boolean color) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("gif");
        if (!writers.hasNext()) {
            throw new IOException("No GIF image writer is available");
        }
        // The image output stream writes over an existing file without truncating it.
        Files.deleteIfExists(file.toPath());
        ImageOutputStream output = ImageIO.createImageOutputStream(file);
        if (output == null) {
            throw new IOException("Cannot write " + file);
        }
        ImageWriter writer = writers.next();
        try {
            writer.setOutput(output);
            writer.prepareWriteSequence(null);
        } catch (IOException | RuntimeException exception) {
            writer.dispose();
            output.close();
            throw exception;
        }
        return new GifSequenceWriter(writer, output, delayMillis, color);
    }

    public void writeFrame(BufferedImage image) throws IOException {
        writeFrame(image, this.delayMillis);
    }

    public void writeFrame(BufferedImage image, int delayMillis) throws IOException {
        if (this.closed) {
            throw new IOException("GIF writer is closed");
        }
        BufferedImage frame = this.color ? image : grayscale(image);
        ImageWriteParam param = this.writer.getDefaultWriteParam();
        IIOMetadata metadata = this.writer.getDefaultImageMetadata(
                ImageTypeSpecifier.createFromRenderedImage(frame), param);
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(METADATA_FORMAT);

        IIOMetadataNode control = child(root, "GraphicControlExtension");
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("userInputFlag", "FALSE");
        control.setAttribute("transparentColorFlag", "FALSE");
        control.setAttribute("transparentColorIndex", "0");
        // Rounded to centiseconds, at least 1: 63 ms is stored as 6, 100 ms as 10.
        control.setAttribute("delayTime", Integer.toString(Math.max(1, Math.round(delayMillis / 10.0F))));

        if (this.firstFrame) {
            // The NETSCAPE2.0 extension with loop count 0 repeats the animation forever. Only the
            // first frame needs it.
            IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
            loop.setAttribute("applicationID", "NETSCAPE");
            loop.setAttribute("authenticationCode", "2.0");
            loop.setUserObject(new byte[] {1, 0, 0});
            child(root, "ApplicationExtensions").appendChild(loop);
            this.firstFrame = false;
        }

        metadata.setFromTree(METADATA_FORMAT, root);
        this.writer.writeToSequence(new IIOImage(frame, null, metadata), param);
    }

    @Override
    public void close() throws IOException {
        if (this.closed) {
            return;
        }
        this.closed = true;
        try {
            this.writer.endWriteSequence();
        } finally {
            this.writer.dispose();
            this.output.close();
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int index = 0; index < root.getLength(); index++) {
            if (root.item(index).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(index);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    /** An 8-bit gray copy; the GIF writer gives it a 256-level gray palette. */
    private static BufferedImage grayscale(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        for (int index = 0; index < rgb.length; index++) {
            int pixel = rgb[index];
            // Rec. 601 luma weights.
            rgb[index] = (299 * ((pixel >> 16) & 0xFF) + 587 * ((pixel >> 8) & 0xFF) + 114 * (pixel & 0xFF) + 500) / 1000;
        }
        BufferedImage gray = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        gray.getRaster().setPixels(0, 0, width, height, rgb);
        return gray;
    }
}
