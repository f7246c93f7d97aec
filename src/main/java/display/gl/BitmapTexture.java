/*
 * Wraps an Android Bitmap as a GL texture. Every constructor that takes an image routes it into
 * setBitmap, whether passed in, decoded from a resource, or delivered later by Glide. setBitmap
 * sizes the target quad from the bitmap and registers the texture with the game helper. The
 * synchronized init uploads the bitmap into one allocated handle only while the bitmap is present
 * and not recycled, and deinit undoes this; the initialized flag makes repeated calls no-ops.
 */
package display.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import app.CoreApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import game.BaseGame;

import java.util.Arrays;
import java.util.Locale;

public class BitmapTexture extends GLTexture {
    /* The bitmap associated with this texture. */
    private Bitmap bitmap = null;

    /**
     * Constructor for an empty texture with a white color.
     */
    public BitmapTexture() {
        // Color.WHITE sets red, green and blue to 1 and alpha to getAlpha(), which is 1 on a new
        // object.
        setColor(Color.WHITE);
    }

    public BitmapTexture(Bitmap bitmap) {
        this(bitmap, true);
    }

    public BitmapTexture(Bitmap bitmap, boolean maintainAspectRatio) {
        this();
        // Must come before setBitmap, because setTargetRectangleAspectRatio reads this flag to
        // choose between the default quad and an aspect-scaled one.
        setMaintainTargetAspectRatio(maintainAspectRatio);

        setBitmap(bitmap);
    }

    public BitmapTexture(Context context, Integer resID) {
        // The Integer is unboxed here, so a null resID throws NullPointerException.
        this(context, resID, true, false);
    }

    /**
     * Constructor for resource image.
     */
    public BitmapTexture(Context context, int resID, boolean maintainAspectRatio, boolean glide) {
        this();

        setMaintainTargetAspectRatio(maintainAspectRatio);

        // The Glide path is asynchronous: the constructor returns with no bitmap, and init keeps
        // returning early until onResourceReady calls setBitmap.
        if (glide) {
            RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap().load(resID);
            builder.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    CoreApplication.logMsg(
                            String.format(Locale.ENGLISH, "BitmapTexture() Glide loaded: %dx%d",
                                    resource.getWidth(), resource.getHeight()), true);
                    setBitmap(resource);
                }
            });

        } else {
            // Load the bitmap from the resource id.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Keeps the resource's pixel dimensions instead of density-scaling them, so the aspect
            // size matches the image file.
            options.inScaled = false;   // No pre-scaling
            final Bitmap temporaryBitmap = BitmapFactory.decodeResource(context.getResources(),
                    resID, options);      // Read in the resource

            // Set the bitmap.
            setBitmap(temporaryBitmap);
        }
    }

    public BitmapTexture name(String name) {
        this.setName(name);
        return this;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        // With a null bitmap the aspect and vertex array stay unchanged. For example, 200x100
        // gives an aspect size of 1.0 by 0.5.
        if (bitmap != null) {
            setAspectSize(bitmap.getWidth(), bitmap.getHeight());
            // make vertex array for centered image
            setTargetRectangleAspectRatio(bitmap.getWidth(), bitmap.getHeight());
        }
        // Runs even for a null bitmap, so the texture is registered either way.
        BaseGame.helper().addTexture(this);
    }

    /* Initialize this texture. */
    @Override
    public synchronized void init() {
        if (isInitialized()) {
            return;
        }

        // Leaving the flag false here lets a later init call retry once a bitmap arrives.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        setInitialized(true);

        try {
            // Allocate a single texture handle.
            allocTextures(1);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "BitmapTexture.init() name=%s handle=%d %dx%d",
                    this.name, getTextureHandle(0), width, height), true);

            GLUtil.createBitmapTexture(getTextureHandle(0), bitmap);

            // Use the first allocated handle as the texture id.
            setTextureHandle(getTextureHandle(0));

            // The whole bitmap is uploaded at its own size, so the full 1 by 1 source area is
            // used.
            setSourceTextureRatio(1.0f, 1.0f);
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "BitmapTexture.init() %s err=%s", this.name, e.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    /* Cleanup this texture. */
    @Override
    public synchronized void deinit() {
        if (!isInitialized()) {
            return;
        }

        setInitialized(false);

        try {
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "BitmapTexture.deinit() name=%s dealloc handles=%s",
                    this.name, Arrays.toString(getTextureHandles())), true);

            // Handles are only deallocated above API level M; on older levels only the active
            // handle is reset.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // Free all textures
                deallocTextures();
            }

            // A value of -1 marks that no texture handle is active.
            setTextureHandle(-1);
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "BitmapTexture.deinit() %s err=%s", this.name, e.getMessage());
            CoreApplication.logMsg(msg);
        }
    }
}
