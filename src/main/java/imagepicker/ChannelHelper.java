/*
 * Bundles several unrelated helpers into one class whose behaviour depends on which constructor
 * built it: a message-channel bridge, a fragment lifecycle dispatcher, a text-classifier lookup, a
 * result poster and an image resizer. Each constructor fills the shared receiver and holder fields
 * and a kind tag, and each method later casts those fields to the types it expects, so a method
 * must only be called on a helper built for that purpose. On the channel path, onMessage decodes
 * incoming bytes with the channel codec and hands the handler a kind 14 helper whose reply method
 * encodes the answer back. The resizer reads image bounds, computes an aspect-correct target size,
 * decodes with power-of-two subsampling, then scales, compresses and writes a cache copy and tries
 * to carry EXIF data over.
 */
package imagepicker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import callbacks.BinaryReply;
import callbacks.ChangeListener;
import channel.MessageHandler;
import channel.Reply;
import channel.ReplyHandler;
import channel.ResultHandler;
import common.SharedValue;
import dispatch.FailureRunnable;
import exif.ExifDataCopier;
import fragments.Fragment;
import fragments.FragmentManager;
import media.ExifData;
import messages.MessageChannel;
import messaging.BinaryMessageHandler;
import plugins.OperationResult;
import plugins.SentConfiguration;
import requests.RequestCallback;
import results.RequestResult;
import results.SuccessRunnable;
import state.SharedState;
import support.Helpers;
import support.Owner;
import tasks.Releasable;
import validation.Checks;

public final class ChannelHelper implements BinaryMessageHandler, ReplyHandler, ResultHandler {

    /**
     * Primary target of each helper; methods cast it to Owner, TextView, Animation, lock,
     * FragmentManager, MessageHandler, Reply, OperationResult, RequestCallback, Releasable or
     * Context depending on how the helper was built.
     */
    public Object receiver;
    /**
     * Tag set by the constructors (0, 5, 6, 8, 15, 16, or whatever a generic constructor
     * receives); of the methods shown, only reply reads it.
     */
    public int kind;
    public static SharedValue cachedInstance;
    /**
     * Secondary object paired with receiver, such as a SharedState, AnimatorSet, LinkedHashMap,
     * callback list, MessageChannel, Handler, ExifDataCopier or TextClassifier.
     */
    public Object holder;

    /**
     * Installing the ChangeListener replaces whatever listener state held before, so only the
     * latest helper is notified.
     */
    public ChannelHelper(Owner owner, SharedState state) {
        // Kind 16 marks the owner and shared-state pairing.
        this.kind = 16;
        this.receiver = owner;
        this.holder = state;
        state.listener = new ChangeListener(this);
    }

    public ChannelHelper(Animator animator) {
        // The single animator is wrapped in a new AnimatorSet, and receiver stays null, which
        // tells this form apart from the Animation form that also uses kind 5.
        this.kind = 5;
        this.receiver = null;
        AnimatorSet set = new AnimatorSet();
        this.holder = set;
        set.play(animator);
    }

    public ChannelHelper(Animation animation) {
        // Opposite layout to the Animator form: the animation sits in receiver and holder is null.
        this.kind = 5;
        this.receiver = animation;
        this.holder = null;
    }

    public ChannelHelper(TextView textView) {
        // Holder is left null here, so getTextClassifier falls back to the system service until a
        // classifier is stored.
        this.kind = 0;
        Objects.requireNonNull(textView);
        this.receiver = textView;
    }

    /**
     * The argument is not used; every instance gets its own fresh lock and an insertion-ordered
     * map.
     */
    public ChannelHelper(Object ignored) {
        kind = 8;
        this.receiver = new ReentrantLock();
        this.holder = new LinkedHashMap<>();
    }

    /**
     * Argument order is receiver, kind, holder; because both objects are typed Object, swapping
     * them compiles but breaks the casts later.
     */
    public ChannelHelper(Object receiver, int kind, Object holder) {
        this.kind = kind;
        this.receiver = receiver;
        this.holder = holder;
    }

    /**
     * Argument order is holder, receiver, kind, unlike the constructor above; onMessage relies on
     * this order to put itself in holder and the reply callback in receiver.
     */
    public ChannelHelper(Object holder, Object receiver, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.receiver = receiver;
    }

    public ChannelHelper(MessageChannel channel, MessageHandler handler) {
        // Resolves to the holder-first constructor, so the channel lands in holder and the handler
        // in receiver, matching the casts in onMessage.
        this(channel, handler, 15);
    }

    public ChannelHelper(FragmentManager fragmentManager) {
        this.kind = 6;
        Checks.checkNotNull(fragmentManager, "fragmentManager");
        this.receiver = fragmentManager;
        // The dispatch loops iterate this copy-on-write list, so they walk a snapshot even if
        // callbacks are added or removed during dispatch.
        this.holder = new CopyOnWriteArrayList<>();
    }

    @Override
    public final void reply(Object reply) {
        // Kind 13 drops its SentConfiguration from the shared queue. Every other kind expects the
        // wrapper layout from onMessage: the reply callback in receiver, and the creating helper
        // in holder, whose holder is the MessageChannel whose codec encodes reply.
        switch (this.kind) {
            case 13:
                ((SharedState) this.holder).queue.remove(this.receiver);
                if (!((SharedState) this.holder).queue.isEmpty()) {
                    Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + ((SentConfiguration) this.receiver).generationNumber);
                }
                // Without this return, the switch would fall through into the default encode path.
                return;
            default:
                ((Reply) this.receiver).reply(((MessageChannel)
                    ((ChannelHelper) this.holder).holder).codec.encodeMessage(
                        reply
            ));
        }
    }

    @Override
    public final void onMessage(ByteBuffer message, BinaryReply callback) {
        // The decoded message goes to the handler along with a kind 14 wrapper, so the handler's
        // reply is encoded by this same channel's codec.
        try {
            ((MessageHandler) this.receiver).onMessage(
                ((MessageChannel) this.holder).codec.decodeMessage(message),
                new ChannelHelper(this, callback, 14));
        } catch (RuntimeException exception) {
            // Any runtime failure in decoding or in the handler is logged under the channel name
            // and answered with a null reply, so the sender still gets a response.
            Log.e("BasicMessageChannel#" + ((MessageChannel) this.holder).name, "Failed to handle message", exception);
            callback.reply(null);
        }
    }

    @Override
    public final void error(String tableName, HashMap data) {
        ((OperationResult) this.receiver).error("sqlite_error", tableName, data);
    }

    @Override
    public final void success(Serializable code) {
        ((OperationResult) this.receiver).success(code);
    }


    /**
     * The manager that holds the parent fragment is notified first, always with recursive set to
     * true, and only then this manager's callbacks. The other dispatch methods below follow the same
     * order.
     */
    public final void dispatchOnFragmentPreAttached(Fragment f, boolean recursive) {
        // A null fragment is rejected before anything is forwarded, so no handler up the chain
        // sees it.
        Checks.checkNotNull(f, "f");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        // With no parent fragment, the manager is at the top level and only its own callbacks are
        // run.
        if (parent != null) {
            // The forwarded call always passes true for recursive, whatever this call received.
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentPreAttached(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentAttached(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");
        Context context = ((FragmentManager) this.receiver).host.context;
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentAttached(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentPreCreated(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentPreCreated(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentCreated(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentCreated(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentActivityCreated(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentActivityCreated(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentStarted(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentStarted(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentDetached(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");
        Context context = ((FragmentManager) this.receiver).host.context;
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentDetached(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentResumed(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");

        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentResumed(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentPaused(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentPaused(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentSaveInstanceState(Fragment f, Bundle bundle, boolean recursive) {
        // The bundle is not checked and is passed upward as given, so it may be null.
        Checks.checkNotNull(f, "f");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentSaveInstanceState(f, bundle, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentStopped(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentStopped(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentViewDestroyed(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentViewDestroyed(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentViewCreated(Fragment f, View v, boolean recursive) {
        Checks.checkNotNull(f, "f");
        // The view is checked as well, so forwarded handlers get a non-null fragment and view.
        Checks.checkNotNull(v, "v");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentViewCreated(f, v, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final void dispatchOnFragmentDestroyed(Fragment f, boolean recursive) {
        Checks.checkNotNull(f, "f");
        Fragment parent = ((FragmentManager) this.receiver).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleDispatcher.dispatchOnFragmentDestroyed(f, true);
        }

        for (Object cb : (CopyOnWriteArrayList<?>) this.holder) {
            Helpers.consume(cb);
            throw null;
        }
    }


    public final TextClassifier getTextClassifier() {
        // A classifier stored in holder takes precedence over the system one.
        TextClassifier result = (TextClassifier) this.holder;
        if (result == null) {
            // Otherwise the TextView's context supplies the system TextClassificationManager; when
            // that service is absent, the no-op classifier is returned instead of null.
            TextClassificationManager systemService = ((TextView) this.receiver).getContext().getSystemService(TextClassificationManager.class);
            if (systemService != null) {
                return systemService.getTextClassifier();
            }
            return TextClassifier.NO_OP;
        }
        return result;
    }

    public final void release() {
        ((Releasable) this.receiver).release();
    }

    public final void postResult(final RequestResult commandResult) {
        int status = commandResult.status;
        // Status 0 means success and posts the result value; any other status, for example 3,
        // posts a failure carrying that status. Both runnables run on the holder Handler's thread,
        // not the caller's.
        if (status == 0) {
            RequestCallback callback = (RequestCallback) this.receiver;
            ((Handler) this.holder).post(new SuccessRunnable(this, callback, commandResult.value, 0));
        } else {
            RequestCallback callback = (RequestCallback) this.receiver;
            ((Handler) this.holder).post(new FailureRunnable(this, callback, status));
        }
    }


    public final String resizeImage(String path, Double maxWidth, Double maxHeight, int imageQuality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels;
        // BitmapFactory sets them to -1 when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        float width = options.outWidth;
        float height = options.outHeight;

        Checks.checkArgument(width, "width");
        Checks.checkArgument(height, "height");
        // The dimensions could not be read from the file.
        if (width == -1.0F || height == -1.0F) {
            return path;
        } else {
            // With no bounds and quality 100 or more, the original path is returned and no copy is
            // written.
            if (!((maxWidth != null) || (maxHeight != null) || imageQuality < 100)) {
                return path;
            }
            try {
                // Takes the text after the last slash, so "/a/b/pic.jpg" gives "pic.jpg"; the name
                // is reused for the cached copy.
                String imageName = path.split("/")[path.split("/").length - 1];
                double originalWidth = width;
                double originalHeight = height;
                double widthHeightRatio = originalWidth / originalHeight;
                // The limit is rounded and capped at the original size, so the image is never
                // upscaled: a 4000 wide image with maxWidth 5000 keeps 4000.
                double newWidth = maxWidth == null ? originalWidth : Math.min(originalWidth, Math.round(maxWidth));
                double newHeight = maxHeight == null ? originalHeight : Math.min(originalHeight, Math.round(maxHeight));

                boolean shouldDownscaleWidth = maxWidth != null && maxWidth < originalWidth;
                boolean shouldDownscaleHeight = maxHeight != null && maxHeight < originalHeight;
                boolean hasToBeDownscaled = shouldDownscaleWidth || shouldDownscaleHeight;
                // Keep the aspect ratio within the requested bounds.
                if (hasToBeDownscaled) {
                    // Example: 4000x3000 with both limits 1000 gives ratio 1.333, downscaledWidth
                    // 1333 and downscaledHeight 750; 750 does not exceed 1000, so height becomes
                    // 750 and the target is 1000x750. With only maxHeight 600, downscaledHeight
                    // 3000 exceeds 600, so width becomes 800.
                    double downscaledWidth = newHeight * widthHeightRatio;
                    double downscaledHeight = newWidth / widthHeightRatio;

                    if (downscaledHeight > newHeight) {
                        newWidth = Math.round(downscaledWidth);
                    } else {
                        newHeight = Math.round(downscaledHeight);
                    }
                }
                float resizedWidth = (float) newWidth;
                float resizedHeight = (float) newHeight;

                Checks.checkArgument(resizedWidth, "width");
                Checks.checkArgument(resizedHeight, "height");

                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                int targetWidth = (int) resizedWidth;
                int targetHeight = (int) resizedHeight;
                int inSampleSize = 1;

                final int outWidth = options.outWidth;
                final int outHeight = options.outHeight;

                // Double the sample size while the halved image still covers the target size.
                if (!(outHeight <= targetHeight && outWidth <= targetWidth)) {
                    int halfHeight = outHeight / 2;
                    int halfWidth = outWidth / 2;

                    // Example: a 4000x3000 source and a 1000x750 target give halves of 2000x1500;
                    // the factor goes 1, 2, 4, then stops because 2000/4 is below 1000. A factor
                    // of 4 decodes about 1000x750, never smaller than the target.
                    while (halfHeight / inSampleSize >= targetHeight && halfWidth / inSampleSize >= targetWidth) {
                        inSampleSize = inSampleSize << 1;
                    }
                }

                decodeOptions.inSampleSize = inSampleSize;
                Bitmap scaledBitmap =
                        BitmapFactory.decodeFile(path, decodeOptions);

                // If full decoding fails, the original path is returned.
                if (scaledBitmap == null) return path;

                // The decoded bitmap is then scaled to exactly the computed target size.
                File scaledFile = saveScaledBitmap(scaledBitmap, (double) resizedWidth, (double) resizedHeight, imageQuality, imageName);
                // Copy all EXIF data from the original image.
                try {
                    // Any failure while copying EXIF data, including a null copier in holder, is
                    // only logged; the scaled file is still returned.
                    ExifDataCopier exifHelper = (ExifDataCopier) this.holder;
                    ExifData originalExif = new ExifData(path);
                    ExifData scaledExif = new ExifData(scaledFile.getPath());
                    Objects.requireNonNull(exifHelper);
                    ExifDataCopier.copyExif(originalExif, scaledExif);
                } catch (Exception e) {
                    Log.e("ImageResizer", "Error preserving Exif data on selected image: " + e);
                }
                return scaledFile.getPath();
            } catch (IOException e) {
                // I/O errors while writing the copy surface as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    public final File saveScaledBitmap(final Bitmap originalBitmap, final Double maxWidth, final Double maxHeight, final int imageQuality, final String originalFileName) throws IOException {
        // Double limits are truncated to whole pixels; filtering is off, so scaling uses
        // nearest-neighbour sampling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, maxWidth.intValue(), maxHeight.intValue(), false);
        // The copy lives in the cache directory under "scaled_" plus the source name, so resizing
        // two files with the same name overwrites the earlier copy.
        String scaledCopyFileName = "/scaled_" + originalFileName;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Bitmaps with alpha are written as PNG, which is lossless and ignores imageQuality; all
        // others become JPEG at that quality.
        boolean isPng = scaledBitmap.hasAlpha();

        if (isPng) {
            Log.d("ImageResizer", "image_picker: compressing is not supported for type PNG. Returning the image with original quality");
        }

        scaledBitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, imageQuality, stream);
        File imageFile = new File(((Context) this.receiver).getCacheDir(), scaledCopyFileName);

        // Creates the cache directory if it is missing before writing.
        if (!imageFile.getParentFile().exists()) {
            imageFile.getParentFile().mkdirs();
        }

        FileOutputStream imageWriter = new FileOutputStream(imageFile);
        // The finally block closes the file stream even if the write throws.
        try {
            imageWriter.write(stream.toByteArray());
        } finally {
            imageWriter.close();
        }

        return imageFile;
    }

}
