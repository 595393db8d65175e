/*
 * Asks a list of image header parsers, in order, for an image's orientation or type, and returns
 * the first definite answer. The stream versions mark the stream once and reset it after each
 * parser, so every parser reads from the same starting point. The ByteBuffer version has no such
 * step.
 */
package com.bumptech.glide.load;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class ImageHeaderParsers {

    /**
     * Returns the first result other than -1 from the parsers, in list order. A null stream, an
     * empty parser list, or no parser matching all give -1.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }
        // The loop rewinds the stream after every parser, which needs mark support, so streams
        // without it are wrapped first.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // Each parser may read up to 5 MB before the stream is rewound for the next one.
        is.mark(5242880);
        int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser parser = parsers.get(i);
            // A parser exception reaches the caller, but only after the finally block has reset
            // the stream.
            try {
                // Example: with parsers A and B, A reads and returns -1 and the stream is reset. B
                // then reads from the mark and returns 6, which is returned after one more reset
                // in finally.
                int orientation = parser.getOrientation(is, byteArrayPool);
                if (orientation != -1) {
                    return orientation;
                }
            } finally {
                // Runs on return and on exception alike, so each later parser starts reading from
                // the marked position.
                is.reset();
            }
        }
        return -1;
    }

    /**
     * Same order and rewind rule as getOrientation(), but for image type; UNKNOWN means no parser recognised
     * the stream.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        // After wrapping, mark and reset act on the wrapper's buffer, while the caller's stream
        // itself moves forward as the wrapper fills.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // Each parser may read up to 5 MB before the stream is rewound for the next one.
        is.mark(5242880);
        int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser parser = parsers.get(i);
            try {
                // Unlike orientation parsing, the type call gets only the stream and not the array
                // pool.
                ImageHeaderParser.ImageType type = parser.getType(is);
                // UNKNOWN plays the part that -1 plays for orientation: the loop moves on to the
                // next parser.
                if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                    return type;
                }
            } finally {
                is.reset();
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * This loop never rewinds the buffer, so every parser receives the same ByteBuffer object as
     * the previous parser left it.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, ByteBuffer buffer) throws IOException {
        // A null buffer answers UNKNOWN without asking any parser.
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser parser = parsers.get(i);
            // There is no try/finally here, so a parser's exception ends the loop and passes
            // straight to the caller.
            ImageHeaderParser.ImageType type = parser.getType(buffer);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
