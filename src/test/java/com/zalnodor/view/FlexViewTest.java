/*
 * Robolectric tests for FlexView and FlexBackupView. Each test attaches a view to a LinearLayout
 * that is the activity's content and waits until the view's worker thread has produced one
 * ImageView child. assertShows then checks that child's bitmap size, black background, zero
 * padding and centred layout params. Children reach the view through the main looper, so
 * awaitChild and reattach idle that looper after the worker has had its turn. The private thread
 * field is read by reflection, both to see the worker end on detach and to learn when a new build
 * has run after reattaching. The second test first sets the context field of the FlexViewFactory
 * singleton to null, then expects a backup view to stay empty until a FlexView has been built.
 */
package com.zalnodor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlexViewTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own set-up activity
     * and window.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final LinearLayout window = new LinearLayout(activity);

    /** Runs the main looper until the worker thread's view has been added. */
    static void awaitChild(ViewGroup owner) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about 2 s in all. On timeout it returns without failing,
        // so a missing child shows up only in the caller's later assertions.
        for (int i = 0; i < 200 && owner.getChildCount() == 0; i++) {
            Thread.sleep(10);
            // idle() runs whatever has been posted to the main looper so far, and that is how the
            // worker's result gets added on the test's thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * width and height are those of the bitmap inside the drawable, not of the view. rule is the
     * expected layout width (MATCH_PARENT for FlexView, WRAP_CONTENT for the backup view), while
     * the height must be WRAP_CONTENT in both cases. The casts throw ClassCastException unless the
     * child is an ImageView with a BitmapDrawable and a ColorDrawable background.
     */
    static void assertShows(View child, int width, int height, int rule) {
        ImageView image = (ImageView) child;
        assertEquals(width, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(height, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        assertEquals(0xFF000000, ((ColorDrawable) image.getBackground()).getColor());
        assertEquals(0, image.getPaddingLeft() + image.getPaddingTop() + image.getPaddingRight() + image.getPaddingBottom());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
        assertEquals(rule, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
    }

    /** Detaches and attaches the owner again, as a list or pager does, until its new thread's build is added. */
    void reattach(ViewGroup owner) throws Exception {
        window.removeView(owner);
        window.addView(owner);
        // getDeclaredField looks only at the owner's own runtime class, not its superclasses, so
        // that class must declare thread itself. The field is read after addView so that it gives
        // the thread created by this attach.
        Field threadField = owner.getClass().getDeclaredField("thread");
        threadField.setAccessible(true);
        CountDownLatch built = new CountDownLatch(1);
        // A looper runs its queue in order, so once this runnable counts down, any work queued
        // earlier on that thread without delay has finished.
        new Handler(((HandlerThread) threadField.get(owner)).getLooper()).post(built::countDown);
        assertTrue(built.await(5, TimeUnit.SECONDS));
        // The thread's result then reaches the view through the main looper, which is idled here
        // before the child count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one child means the earlier build's view is not left beside the new one.
        assertEquals(1, owner.getChildCount());
    }

    @Test
    public void flexViewShowsItsGifAndQuitsItsThreadWhenDetached() throws Exception {
        activity.setContentView(window);
        FlexView flex = new FlexView(activity);
        window.addView(flex);
        awaitChild(flex);
        assertEquals(1, flex.getChildCount());
        assertShows(flex.getChildAt(0), 64, 32, ViewGroup.LayoutParams.MATCH_PARENT);
        Field threadField = FlexView.class.getDeclaredField("thread");
        threadField.setAccessible(true);
        Thread thread = (Thread) threadField.get(flex);
        // The thread was read before removal, so the test holds the very thread that detaching
        // should end. join waits at most 2 s and returns either way, so isAlive is what decides.
        window.removeView(flex);
        thread.join(2000);
        assertFalse(thread.isAlive());
        reattach(flex);
    }

    @Test
    public void backupViewShowsItsGifOnlyAfterAFlexViewWasBuilt() throws Exception {
        activity.setContentView(window);
        // Sets the factory singleton's context to null, so the early backup view below meets a
        // factory without one.
        Field context = com.zalnodor.flex.FlexViewFactory.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(com.zalnodor.flex.FlexViewFactory.getInstance(), null);
        FlexBackupView early = new FlexBackupView(activity);
        window.addView(early);
        // A fixed 200 ms wait with one idle, because the test expects no child here and so has
        // nothing to poll for.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, early.getChildCount());
        FlexView flex = new FlexView(activity);
        window.addView(flex);
        awaitChild(flex);
        // Created only after awaitChild(flex) has seen the FlexView's child; from that point the
        // backup view is expected to show its image.
        FlexBackupView backup = new FlexBackupView(activity);
        window.addView(backup);
        awaitChild(backup);
        // 48x48 at WRAP_CONTENT width, where FlexView shows 64x32 at MATCH_PARENT.
        assertShows(backup.getChildAt(0), 48, 48, ViewGroup.LayoutParams.WRAP_CONTENT);
        reattach(backup);
    }
}
