/*
 * A Glide Target that forwards every lifecycle call to two targets supplied by a subclass, so one
 * image load can feed both. The targets are fetched again through the abstract providers on every
 * call. Either target may be null, and a null target is skipped. Broadcast calls reach the primary
 * before the secondary, while getSize and getRequest consult only one target, preferring the
 * primary.
 */
package it.mivonix.immobiliarevr.utils;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

public abstract class TargetChain<T> implements Target<T> {
    @Override
    public void onLoadStarted(Drawable placeholder) {
        // Fetching on each call lets a subclass swap or drop a target between callbacks without
        // any state kept here.
        final Target<T> primary = providePrimaryTarget();
        final Target<T> secondary = provideSecondaryTarget();

        if (primary != null) primary.onLoadStarted(placeholder);
        if (secondary != null) secondary.onLoadStarted(placeholder);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        final Target<T> primary = providePrimaryTarget();
        final Target<T> secondary = provideSecondaryTarget();

        if (primary != null) primary.onLoadFailed(e, errorDrawable);
        if (secondary != null) secondary.onLoadFailed(e, errorDrawable);
    }

    @Override
    public void onResourceReady(T resource, GlideAnimation<? super T> glideAnimation) {
        final Target<T> primary = providePrimaryTarget();
        final Target<T> secondary = provideSecondaryTarget();

        if (primary != null) primary.onResourceReady(resource, glideAnimation);
        if (secondary != null) secondary.onResourceReady(resource, glideAnimation);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        final Target<T> primary = providePrimaryTarget();
        final Target<T> secondary = provideSecondaryTarget();

        if (primary != null) primary.onLoadCleared(placeholder);
        if (secondary != null) secondary.onLoadCleared(placeholder);
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        final Target<T> primary = providePrimaryTarget();
        final Target<T> secondary = provideSecondaryTarget();

        // Only one target measures, because asking both could answer cb twice.
        if (primary != null) primary.getSize(cb);
        else if (secondary != null) secondary.getSize(cb);
    }

    @Override
    public void setRequest(Request request) {
        final Target<T> primary = providePrimaryTarget();
        final Target<T> secondary = provideSecondaryTarget();

        if (primary != null) primary.setRequest(request);
        if (secondary != null) secondary.setRequest(request);
    }

    @Override
    public Request getRequest() {
        final Target<T> primary = providePrimaryTarget();
        final Target<T> secondary = provideSecondaryTarget();
        // setRequest hands the same request to both targets, so reading it from the first non-null
        // one is enough; with no targets the result is null.
        if (primary != null) return primary.getRequest();
        if (secondary != null) return secondary.getRequest();
        return null;
    }

    @Override
    public void onStart() {
        final Target<T> primary = providePrimaryTarget();
        final Target<T> secondary = provideSecondaryTarget();

        if (primary != null) primary.onStart();
        if (secondary != null) secondary.onStart();
    }

    @Override
    public void onStop() {
        final Target<T> primary = providePrimaryTarget();
        final Target<T> secondary = provideSecondaryTarget();

        if (primary != null) primary.onStop();
        if (secondary != null) secondary.onStop();
    }

    @Override
    public void onDestroy() {
        final Target<T> primary = providePrimaryTarget();
        final Target<T> secondary = provideSecondaryTarget();

        if (primary != null) primary.onDestroy();
        if (secondary != null) secondary.onDestroy();
    }

    /**
     * Called on every callback; may return null to leave that slot out.
     */
    protected abstract Target<T> providePrimaryTarget();

    /**
     * Receives each broadcast call after the primary, and measures only when the primary is null.
     */
    protected abstract Target<T> provideSecondaryTarget();
}
