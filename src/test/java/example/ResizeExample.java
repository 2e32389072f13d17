/*
 * Runs a message round trip through a channel. A file path is encoded as UTF-8, and the helper's
 * handler resizes the image at that path to fit within 800 by 600 at quality 85. The handler
 * replies with the resulting path, which the reply callback decodes and prints with its bounds.
 */
package example;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import channel.MessageCodec;
import exif.ExifDataCopier;
import imagepicker.ChannelHelper;
import messages.MessageChannel;

/** Resizes the image at -Dimage=PATH to at most 800 by 600 through a channel, as a host would. */
@RunWith(RobolectricTestRunner.class)
public class ResizeExample {

    /** Strings as UTF-8 bytes. */
    public static final MessageCodec UTF8 = new MessageCodec() {
        @Override
        public ByteBuffer encodeMessage(Object message) {
            // Casts to String, so a message of any other type fails with ClassCastException; wrap
            // shares the byte array rather than copying it.
            return ByteBuffer.wrap(((String) message).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Object decodeMessage(ByteBuffer message) {
            // Decoding consumes the buffer's remaining bytes, which advances its position.
            return StandardCharsets.UTF_8.decode(message).toString();
        }
    };

    @Test
    public void resize() {
        Context context = RuntimeEnvironment.getApplication();
        MessageChannel channel = new MessageChannel("imagepicker/resize", UTF8);
        // The handler builds a fresh resizer for each message and replies with the path that
        // resizeImage returns.
        ChannelHelper helper = new ChannelHelper(channel, (message, reply) -> reply.reply(
            new ChannelHelper(context, 0, new ExifDataCopier()).resizeImage((String) message, 800.0, 600.0, 85)));

        // If the image property is unset, getProperty returns null and getBytes throws
        // NullPointerException before any message is sent.
        helper.onMessage(UTF8.encodeMessage(System.getProperty("image")), reply -> {
            String path = (String) UTF8.decodeMessage((ByteBuffer) reply);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            System.out.println(path + " " + options.outWidth + "x" + options.outHeight);
        });
    }
}
