/*
 * Robolectric tests that launch MainActivity and tap its views the way a user would, then check
 * which screen follows. They cover the privacy summary on first launch, agreeing and keeping that
 * choice, both outcomes of the reject dialog, opening each document and coming back, and a
 * fallback line when assets cannot be read. Every lookup goes through find, which matches a view's
 * whole text exactly, so labels must match character for character, including the leading
 * full-width space of the agreement link.
 */
package app.belterio.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives MainActivity as a user taps: the privacy gate's jobs and the error path it has. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchShowsPrivacySummary() {
        Activity a = launch(MainActivity.class);
        for (String s : new String[]{"隐私说明", "1", "2", "3", "4", "5", "6",
                "以上为要点摘录，完整内容请点击下方的《隐私政策》《用户协议》查看。", "《隐私政策》",
                "\u3000《用户协议》", "不同意", "同意并继续"}) {
            assertNotNull(s, find(a, s));
        }
        // Checking that "7" is absent means the numbered points must stop at six.
        assertNull(find(a, "7"));
    }

    @Test
    public void agreeOpensMainViewAndIsRemembered() {
        Activity a = launch(MainActivity.class);
        find(a, "同意并继续").performClick();
        assertNotNull(find(a, "三刷单词"));
        assertNull(find(a, "隐私说明"));
        // The choice is expected under key privacy_agreed_v1 in the "wm" preferences.
        assertTrue(a.getSharedPreferences("wm", Activity.MODE_PRIVATE).getBoolean("privacy_agreed_v1", false));

        // Within the same test the stored flag is still there, so a fresh launch should skip the
        // gate.
        Activity again = launch(MainActivity.class);
        assertNull(find(again, "同意并继续"));
        assertNotNull(find(again, "三刷单词"));
    }

    @Test
    public void rejectWarnsThenKeepsReadingOrExits() {
        Activity a = launch(MainActivity.class);
        find(a, "不同意").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work lets the dismissal take effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        // The positive button must leave the user reading the gate, not close the activity.
        assertFalse(a.isFinishing());
        assertNotNull(find(a, "同意并继续"));

        find(a, "不同意").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // Exiting must write no key at all, not merely false.
        assertFalse(a.getSharedPreferences("wm", Activity.MODE_PRIVATE).contains("privacy_agreed_v1"));
    }

    @Test
    public void policyLinkShowsPolicyThenBack() {
        readAndReturn("《隐私政策》", "隐私政策", "三刷单词隐私政策", "一、我们不收集的信息");
    }

    @Test
    public void agreementLinkShowsAgreementThenBack() {
        readAndReturn("\u3000《用户协议》", "用户协议", "三刷单词用户协议", "一、服务内容");
    }

    /** A missing asset shows the fallback line instead of an empty page. */
    @Test
    public void unreadableDocumentShowsFallbackLine() {
        // Its getAssets throws, so any attempt to load a document fails.
        Activity a = launch(NoAssetsActivity.class);
        find(a, "《隐私政策》").performClick();
        assertNotNull(find(a, "内容读取失败，请联网后在应用内查看。"));
        assertNotNull(find(a, "我已阅读，返回"));
    }

    /** MainActivity whose assets cannot be read. */
    public static class NoAssetsActivity extends MainActivity {
        @Override public AssetManager getAssets() {
            throw new IllegalStateException("no assets");
        }
    }

    private void readAndReturn(String link, String title, String docTitle, String heading) {
        Activity a = launch(MainActivity.class);
        find(a, link).performClick();
        assertNotNull(find(a, title));
        assertNotNull(find(a, docTitle));
        assertNotNull(find(a, heading));
        assertNull(find(a, "同意并继续"));
        // The document's title line must not appear with a raw "# " prefix.
        assertNull(find(a, "# " + docTitle));

        find(a, "我已阅读，返回").performClick();
        assertNotNull(find(a, "隐私说明"));
        assertNotNull(find(a, "同意并继续"));
        assertNull(find(a, heading));
    }

    private static Activity launch(Class<? extends Activity> c) {
        // setup() takes the activity through create, start and resume, so the first screen is
        // already on show.
        return Robolectric.buildActivity(c).setup().get();
    }

    /** The first view on screen whose text is exactly s, or null. */
    private static View find(Activity a, String s) {
        // The list works as a first-in, first-out queue, so the view tree is walked breadth-first
        // from the decor view.
        List<View> todo = new ArrayList<>();
        todo.add(a.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            // Only the whole text counts, so a label that merely contains s does not match.
            if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) todo.add(g.getChildAt(i));
            }
        }
        // Reached only when no view on screen has exactly this text.
        return null;
    }
}
