/*
 * Wraps Glide image loading so that a load is not started for a null or destroyed host. If the
 * host is not usable, or Glide throws, it shows a fallback image taken from the request options.
 * Every public overload ends in one of three host-specific loaders: support Fragment, Activity or
 * framework Fragment, or a Context taken from the ImageView. Each one returns true only when the
 * request was handed to Glide. With null options, no fallback is applied and the view is left
 * unchanged.
 */
package com.tortavan.yt_express.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide加载辅助类，页面已销毁或加载失败时显示默认图
 */
public class GlideAPP {

    /**
     * Uses the ImageView's own context as the host.
     */
    public static boolean load(@NonNull Object obj, @NonNull ImageView imageView) {
        return load(obj, null, imageView);
    }

    public static boolean load(@NonNull Object obj, RequestOptions options, @NonNull ImageView imageView) {
        return load(imageView.getContext(), obj, options, imageView);
    }

    public static boolean load(Fragment fragment, Object obj, @NonNull ImageView imageView) {
        return load(fragment, obj, null, imageView);
    }

    /**
     * The request is bound to the fragment's lifecycle. The fragment's activity must not be
     * destroyed.
     */
    public static boolean load(Fragment fragment, Object obj, RequestOptions options, @NonNull ImageView imageView) {
        if (fragment == null || Utils.isDestroyed(fragment.getActivity())) {
            setDefualt(options, imageView);
            return false;
        }
        try {
            // Options are applied only when given, so a null options value keeps Glide's defaults.
            RequestBuilder<Drawable> builder = Glide.with(fragment).load(obj);
            if (options != null) {
                builder.apply(options);
            }
            builder.into(imageView);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setDefualt(options, imageView);
            return false;
        }
    }

    public static boolean load(Activity activity, Object obj, @NonNull ImageView imageView) {
        return load(activity, obj, null, imageView);
    }

    public static boolean load(Activity activity, Object obj, RequestOptions options, @NonNull ImageView imageView) {
        if (Utils.isDestroyed(activity)) {
            setDefualt(options, imageView);
            return false;
        }
        try {
            RequestBuilder<Drawable> builder = Glide.with(activity).load(obj);
            if (options != null) {
                builder.apply(options);
            }
            builder.into(imageView);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setDefualt(options, imageView);
            return false;
        }
    }

    public static boolean load(android.app.Fragment fragment, Object obj, RequestOptions options, @NonNull ImageView imageView) {
        if (fragment == null || Utils.isDestroyed(fragment.getActivity())) {
            setDefualt(options, imageView);
            return false;
        }
        try {
            RequestBuilder<Drawable> builder = Glide.with(fragment).load(obj);
            if (options != null) {
                builder.apply(options);
            }
            builder.into(imageView);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setDefualt(options, imageView);
            return false;
        }
    }

    /**
     * Takes the host from a context. The destroyed check applies only when the context is an
     * Activity. Other contexts, such as the application, go straight to Glide.
     */
    private static boolean load(Context context, Object obj, RequestOptions options, @NonNull ImageView imageView) {
        if (context == null) {
            setDefualt(options, imageView);
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (Utils.isDestroyed(activity)) {
                setDefualt(options, imageView);
                return false;
            }
        }
        try {
            RequestBuilder<Drawable> builder = Glide.with(context).load(obj);
            if (options != null) {
                builder.apply(options);
            }
            builder.into(imageView);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setDefualt(options, imageView);
            return false;
        }
    }

    /**
     * Picks the first fallback the options define, in this order: error resource id, error
     * drawable, placeholder resource id, placeholder drawable. A resource id of 0 or less counts
     * as unset. If none is set, the view is not touched.
     */
    private static void setDefualt(@Nullable RequestOptions options, @Nullable ImageView imageView) {
        if (options == null || imageView == null)
            return;
        int erroeId = options.getErrorId();
        if (erroeId > 0) {
            imageView.setImageResource(erroeId);
        } else {
            Drawable erroHolder = options.getErrorPlaceholder();
            if (erroHolder != null) {
                imageView.setImageDrawable(erroHolder);
            } else {
                int placeholderId = options.getPlaceholderId();
                if (placeholderId > 0) {
                    imageView.setImageResource(placeholderId);
                } else {
                    Drawable placeholderHolder = options.getPlaceholderDrawable();
                    if (placeholderHolder != null) {
                        imageView.setImageDrawable(placeholderHolder);
                    }
                }
            }
        }
    }

}
