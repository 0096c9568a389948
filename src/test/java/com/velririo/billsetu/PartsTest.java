/*
 * Exercises the activity's helper classes one at a time: the object pool, the animated tint
 * callback, the keyboard content commit, the value mapper, the result runnable, the page check
 * runnable and the back handler. Each test builds the part directly, feeds it hand-made input and
 * asserts on what changed. Tests that need a real activity build MainActivity under Robolectric
 * first.
 */
package com.velririo.billsetu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.animation.TintAnimationCallback;
import app.auth.BackHandler;
import app.auth.PageCheckRunnable;
import app.auth.ReplyRunnable;
import app.auth.ValueMapper;
import app.ime.InsetsListener;
import app.pool.ObjectPool;
import app.tint.TintHolder;
import app.tint.TintState;

import com.android.internal.inputmethod.IInputContentUriToken;

import java.util.AbstractMap;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pooled.PooledItem;
import results.PendingResult;

/** The parts that callers use directly. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * An empty pooled type, so the pool can be filled with distinct instances that are compared by
     * identity.
     */
    private static final class Item implements PooledItem {
    }

    @Test
    public void objectPoolHandsOutTheLastReleasedAndKeepsItsLimit() {
        // A capacity of zero is rejected when the pool is built.
        assertThrows(IllegalArgumentException.class, () -> new ObjectPool<Item>(0));
        ObjectPool<Item> pool = new ObjectPool<>(2);
        Item first = new Item();
        Item second = new Item();
        // Trace with capacity 2: first is kept, and releasing it again throws. Second fills the
        // pool and the third item is not kept. releaseIfAbsent then returns false for the full
        // pool rather than throwing.
        assertTrue(pool.releaseIfAbsent(first));
        assertThrows(IllegalStateException.class, () -> pool.releaseIfAbsent(first));
        pool.release(second);
        pool.release(new Item());
        assertFalse(pool.releaseIfAbsent(new Item()));
        // Acquire is last in, first out: second comes back before first, and the empty pool then
        // gives null instead of throwing.
        assertSame(second, pool.acquire());
        assertSame(first, pool.acquire());
        assertNull(pool.acquire());
    }

    /** Records the tint it is given. */
    private static final class TintedDrawable extends Drawable {
        /**
         * Null until setTintList is called, so the asserts can tell a drawable that was never
         * tinted from one that was.
         */
        ColorStateList tint;

        @Override
        public void setTintList(ColorStateList tint) {
            this.tint = tint;
        }

        public void draw(Canvas canvas) {
        }

        public void setAlpha(int alpha) {
        }

        public void setColorFilter(ColorFilter colorFilter) {
        }

        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    @Test
    public void tintCallbackUsesTheStateColourWhileAnimatingAndTheListAfter() {
        // Pressed maps to 0xFF0000FF and every other state to 0xFF00FF00, so the state colour and
        // the default colour differ.
        ColorStateList list = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {0xFF0000FF, 0xFF00FF00});
        TintHolder holder = new TintHolder();
        holder.state = new TintState();
        holder.state.tintStateSet = new int[] {android.R.attr.state_pressed};
        TintAnimationCallback callback = new TintAnimationCallback(holder);
        TintedDrawable drawable = new TintedDrawable();

        // With no tint list in the state, neither start nor end touches the drawable.
        callback.onAnimationStart(drawable);
        assertNull(drawable.tint);
        callback.onAnimationEnd(drawable);
        assertNull(drawable.tint);

        holder.state.tintList = list;
        // During the animation the drawable gets a tint whose default is the colour the list gives
        // for tintStateSet: here the pressed 0xFF0000FF, not the list's own default 0xFF00FF00. At
        // the end it gets the list object itself back.
        callback.onAnimationStart(drawable);
        assertEquals(0xFF0000FF, drawable.tint.getDefaultColor());
        callback.onAnimationEnd(drawable);
        assertSame(list, drawable.tint);
    }

    @Test
    public void committedContentReachesTheReceivingViewUnlessPermissionFails() {
        // The activity is only created, not set up; the view just needs a context.
        Context context = Robolectric.buildActivity(MainActivity.class).get();
        View view = new View(context);
        AtomicReference<ContentInfoCompat> received = new AtomicReference<>();
        ViewCompat.setOnReceiveContentListener(view, new String[] {"image/*"}, (v, payload) -> {
            received.set(payload);
            return null;
        });
        Uri image = Uri.parse("content://keyboard/sticker.png");
        InputContentInfoCompat content = new InputContentInfoCompat(
                image, new ClipDescription("sticker", new String[] {"image/png"}), null);
        // With flags 0 no read permission is requested. The content reaches the listener as a
        // single clip item whose source is the input method.
        assertTrue(new InsetsListener(view).commitContent(content, 0, null));
        assertEquals(image, received.get().getClip().getItemAt(0).getUri());
        assertEquals(ContentInfoCompat.SOURCE_INPUT_METHOD, received.get().getSource());

        InputContentInfo refused = new InputContentInfo(image, new ClipDescription("sticker", new String[] {"image/png"}));
        // This URI token's take throws, so any request for read permission on the content fails.
        refused.setUriToken(new IInputContentUriToken() {
            public void take() throws RemoteException {
                throw new RemoteException("permission refused");
            }

            public void release() {
            }

            public IBinder asBinder() {
                return null;
            }
        });
        received.set(null);
        // Flag 1 asks for read URI permission before delivery. Because that request fails,
        // commitContent returns false and the listener is never called.
        assertFalse(new InsetsListener(view).commitContent(InputContentInfoCompat.wrap(refused), 1, null));
        assertNull(received.get());
    }

    @Test
    public void valueMapperEncodesEntriesAndKeepsOnlyDispatchers() {
        // Kind 0 turns an entry into key=value with both sides percent-encoded. The space becomes
        // %20, not +, and the & and = in the value become %26 and %3D, so they cannot split the
        // pair.
        assertEquals("a%20b=c%26d%3De", new ValueMapper(0).apply(new AbstractMap.SimpleEntry<>("a b", "c&d=e")));
        // Kind 1 passes a coroutine dispatcher through as the same object and maps anything else,
        // here a plain Job, to null.
        assertSame(Dispatchers.getIO(), new ValueMapper(1).apply(Dispatchers.getIO()));
        assertNull(new ValueMapper(1).apply(JobKt.Job(null)));
    }

    @Test
    public void aPendingResultReachesItsRegisteredCallback() {
        int[] requestCode = new int[1];
        // onLaunch only records the request code and starts nothing, so the callback is reached
        // only when a result is dispatched for that code.
        ActivityResultRegistry registry = new ActivityResultRegistry() {
            @Override
            public <I, O> void onLaunch(int code, ActivityResultContract<I, O> contract, I input, ActivityOptionsCompat options) {
                requestCode[0] = code;
            }
        };
        AtomicReference<String> result = new AtomicReference<>();
        registry.register("pick", new ActivityResultContract<String, String>() {
            public Intent createIntent(Context context, String input) {
                return new Intent(input);
            }

            public String parseResult(int resultCode, Intent intent) {
                return intent.getAction();
            }
        }, result::set).launch("pick");
        // Running it with the recorded code is what delivers "picked" to the callback registered
        // under "pick".
        new ReplyRunnable(new PendingResult(registry), requestCode[0], "picked", 1).run();
        assertEquals("picked", result.get());
    }

    @Test
    public void pageCheckRunnableKindOneReloads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new PageCheckRunnable(activity, 1).run();
        assertEquals(1, shadowOf(activity.binding.webView).getReloadInvocations());
    }

    @Test
    public void backHandlerForAFragmentHostStartsDisabledAndPopsItsBackStack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager host = activity.getSupportFragmentManager();
        host.beginTransaction().add(new Fragment(), "page").addToBackStack("page").commit();
        // Commit is asynchronous; executing the pending transactions now puts the entry on the
        // back stack before the count is checked.
        host.executePendingTransactions();
        assertEquals(1, host.getBackStackEntryCount());

        BackHandler handler = new BackHandler(host);
        // The handler starts disabled, so a dispatcher would skip it. Calling handleOnBackPressed
        // directly still pops the fragment back stack from one entry to none.
        assertFalse(handler.isEnabled());
        handler.handleOnBackPressed();
        assertEquals(0, host.getBackStackEntryCount());
    }
}
