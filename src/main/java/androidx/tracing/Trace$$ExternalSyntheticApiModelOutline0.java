/*
 * Gathers static one-statement helpers that either construct a platform or library object or
 * forward a single call to one, so callers reach each of these APIs through one method. No state
 * is kept, so the methods can be called in any order.
 */
package androidx.tracing;

import android.app.Notification;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.session.MediaSessionManager;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    /**
     * Arguments pass to the constructor unchanged and in the same order: package name, then pid,
     * then uid.
     */
    public static MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * These take no arguments, like m() above, so they need distinct names rather than another
     * overload of m.
     */
    public static LongAdder m_2() {
        return new LongAdder();
    }

    public static StampedLock m_3() {
        return new StampedLock();
    }

    /**
     * This overload and the array one below differ only by parameter type, and an Object[]
     * argument selects Stream.of.
     */
    public static Stream m(Collection collection) {
        return collection.stream();
    }

    public static Stream m(Object[] values) {
        return Stream.of(values);
    }

    /**
     * Stores the array reference itself, so later changes to mimeTypes show through editorInfo.
     */
    public static void m(EditorInfo editorInfo, String[] mimeTypes) {
        editorInfo.contentMimeTypes = mimeTypes;
    }

    /**
     * Forwards all six arguments in the same order and returns nothing.
     */
    public static void m(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static boolean m(Predicate predicate, Object value) {
        return predicate.test(value);
    }
}
