/*
 * Shows a consent screen that lets the app go on only after the user taps the agree button, and
 * remembers that choice in SharedPreferences so agreed() can skip the screen next time. build()
 * creates the header title, a scrolling content column and a bottom bar, and must run before
 * render(), which clears and refills those three shared views. The docView string picks what
 * render() shows: the numbered summary with the agree and reject buttons, or the full policy or
 * agreement text with a single back button. Tapping a link or the back button only changes docView
 * and calls render() again. Full texts come from app assets and are split into headings,
 * paragraphs and spacers line by line.
 */
package app.belterio.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 隐私同意门：用户必须显式点击「同意并继续」才会放行。
 * <p>要点：必须点「同意并继续」；「不同意」弹窗劝阻并可继续阅读;
 * 同意后写 SharedPreferences，下次直接放行。</p>
 */
public class PrivacyGate {

    /**
     * Called from grant() each time the agree button is tapped, right after the consent flag has
     * been queued for saving.
     */
    public interface Listener {
        void onAgree();
    }

    /**
     * Store name and key together locate the consent flag; if the key changes, earlier agreements
     * are no longer found and every user sees the gate again.
     */
    private static final String PREF_STORE = "wm";
    private static final String PREF_KEY = "privacy_agreed_v1";

    /**
     * Serves as the context for preferences, dialogs, views, assets and display metrics, and is
     * finished when the user chooses to exit.
     */
    private final Activity act;
    private final Listener listener;

    public PrivacyGate(Activity act, Listener listener) {
        this.act = act;
        this.listener = listener;
    }

    /**
     * A missing key reads as false, and any exception while reading also returns false, so an
     * unreadable store keeps the gate closed.
     */
    public boolean agreed() {
        try {
            SharedPreferences sp = act.getSharedPreferences(PREF_STORE, Activity.MODE_PRIVATE);
            return sp.getBoolean(PREF_KEY, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * apply() queues the write and returns at once, so the listener runs without waiting for disk;
     * a failed save is swallowed, and the listener still runs, but the gate would then show again
     * on the next launch.
     */
    private void grant() {
        try {
            SharedPreferences sp = act.getSharedPreferences(PREF_STORE, Activity.MODE_PRIVATE);
            sp.edit().putBoolean(PREF_KEY, true).apply();
        } catch (Exception ignored) {}
        // Consent is passed on only if a listener was supplied; with a null listener the flag is
        // saved and nothing else happens.
        if (listener != null) listener.onAgree();
    }

    /** 不同意：弹窗劝阻并可继续阅读；选「退出应用」则关闭。绝不放行到主界面。 */
    public void confirmReject() {
        // "Continue reading" has a null listener, so it only dismisses the dialog, and the dialog
        // is cancelable so Back does the same; only the exit button calls finish().
        try {
            new AlertDialog.Builder(act)
                    .setTitle("需要同意后才能使用")
                    .setMessage("不同意《隐私政策》与《用户协议》将无法使用三刷单词。你可以继续阅读，或退出应用。")
                    .setPositiveButton("继续阅读", null)
                    .setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { act.finish(); }
                    })
                    .setCancelable(true).show();
        } catch (Exception e) {
            // If the dialog cannot be shown, the activity is closed, so a reject never falls
            // through to the main screen.
            act.finish();
        }
    }

    // ---------- 视图（浅灰底 + 白卡片 + 编号要点 + 内嵌阅读） ----------
    private static final int BG = Color.parseColor("#F4F6FB");
    /**
     * Palette shared by the summary, the document views and the buttons.
     */
    private static final int PRIMARY = Color.parseColor("#5B6EF5");
    private static final int TITLE = Color.parseColor("#1F2430");
    private static final int BODY = Color.parseColor("#333A4A");
    private static final int PARA = Color.parseColor("#444A58");
    private static final int MUTED = Color.parseColor("#8A90A0");
    private static final int CARD = Color.WHITE;
    private static final int BTN_BG = Color.parseColor("#E9ECF3");
    private static final int BTN_TX = Color.parseColor("#6B7280");

    /** 要点式「一句话隐私摘要」。 */
    private static final String[] POINTS = {
        "不收集个人身份信息：无需注册账号，不获取手机号、身份证件号、位置、通讯录、相册、通话记录。",
        "学习记录优先存在本机：背词进度、掌握等级、打卡、设置都保存在这台设备，清除应用数据或卸载即删除。",
        "云备份默认开启、可随时关闭：以随机匿名标识加密保存学习记录，仅用于换机找回；在「我的 → 云备份」可一键关闭。",
        "匿名统计可关闭：只统计启动次数、当前词书与版本号，不含任何学习内容；在「我的 → 参与匿名统计」可关闭。",
        "发音在本机播放，不上传任何录音。本版本已把界面、词库与全部发音随安装包提供，首次打开无需联网即可学习。",
        "仅申请网络与应用内升级所需权限：用于词书与服务更新、在线客服、版本升级；不申请通讯录、定位、相册等权限。"
    };

    /** 构建隐私同意页（纯代码 UI）。 */
    public View build() {
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 顶部标题栏
        LinearLayout header = new LinearLayout(act);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(24), dp(20), dp(14));
        // titleView, content and bottom are assigned here and read by render(), so calling
        // render() before build() would hit null fields.
        titleView = new TextView(act);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(TITLE);
        titleView.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 makes the title fill the rest of the header row.
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 中部可滚动内容区（纯文字，无 WebView）
        ScrollView scroll = new ScrollView(act);
        // fillViewport stretches short content to the full height of the scroll area.
        scroll.setFillViewport(true);
        content = new LinearLayout(act);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(4), dp(20), dp(16));
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll area all the space between header and bottom
        // bar, so the buttons stay on screen however long the text is.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));

        // 底部按钮区
        bottom = new LinearLayout(act);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(20), dp(12), dp(20), dp(28));
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // docView starts as "", so the first render shows the summary with the agree and reject
        // buttons.
        render();
        return root;
    }

    // ---------- 内容阅读（纯原生文字，无 WebView） ----------
    private static final String DOC_POLICY = "privacy/policy.txt";
    private static final String DOC_AGREEMENT = "privacy/agreement.txt";
    private TextView titleView;
    private LinearLayout content;
    private LinearLayout bottom;
    /**
     * Display mode: "" for the summary, "policy" or "agreement" for a full text; link() and the
     * back button set it.
     */
    private String docView = "";   // "" = 首屏摘要

    private void render() {
        // Both containers are cleared on every call because render() runs again on each mode
        // switch; without this, views from the previous mode would pile up.
        content.removeAllViews();
        bottom.removeAllViews();
        titleView.setText(docView.equals("policy") ? "隐私政策"
                : docView.equals("agreement") ? "用户协议" : "隐私说明");
        // Only the summary offers the agree and reject buttons, so from a full document the user
        // must go back before agreeing.
        if (docView.length() == 0) {
            renderSummary();
            renderActions();
        } else {
            renderDoc();
            renderBack();
        }
    }

    private void renderSummary() {
        addCenterText("欢迎使用三刷单词", 24, TITLE, 12, 6, true);
        addCenterText("开始学习前，请先了解我们如何保护你的信息", 13, MUTED, 0, 20, false);

        // Each point becomes a white rounded card with a 1-based badge: POINTS[0] shows "1", and
        // the last of the six shows "6".
        for (int i = 0; i < POINTS.length; i++) {
            LinearLayout card = new LinearLayout(act);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            GradientDrawable cbg = new GradientDrawable();
            cbg.setColor(CARD);
            cbg.setCornerRadius(dp(12));
            card.setBackground(cbg);

            TextView num = new TextView(act);
            num.setText(String.valueOf(i + 1));
            num.setTextColor(Color.WHITE);
            num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            num.setGravity(Gravity.CENTER);
            GradientDrawable nbg = new GradientDrawable();
            nbg.setColor(PRIMARY);
            nbg.setCornerRadius(dp(10));
            num.setBackground(nbg);
            // A 20x20 dp badge with a 10 dp corner radius draws as a circle.
            card.addView(num, new LinearLayout.LayoutParams(dp(20), dp(20)));

            TextView tv = new TextView(act);
            tv.setText(POINTS[i]);
            tv.setTextColor(BODY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // The extra line spacing is given in pixels, hence the dp conversion.
            tv.setLineSpacing(dp(5), 1f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.leftMargin = dp(12);
            card.addView(tv, lp);

            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.bottomMargin = dp(10);
            content.addView(card, cardLp);
        }
        TextView note = new TextView(act);
        note.setText("以上为要点摘录，完整内容请点击下方的《隐私政策》《用户协议》查看。");
        note.setTextColor(MUTED);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        note.setLineSpacing(dp(5), 1f);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.topMargin = dp(8);
        content.addView(note, nlp);
    }

    /** 解析纯文本文档（# 标题 / ## 小节 / 空行）并逐行渲染为原生文字。 */
    private void renderDoc() {
        // Any mode other than "policy" reads the agreement asset.
        String asset = docView.equals("policy") ? DOC_POLICY : DOC_AGREEMENT;
        String md = readAsset(asset);
        // readAsset returns "" when the asset is missing, unreadable or blank, so a single
        // fallback line is shown instead of an empty page.
        String[] lines = md.length() > 0 ? md.split("\n")
                : new String[]{"内容读取失败，请联网后在应用内查看。"};
        for (String raw : lines) {
            // Trimming lets indented markers still match: "   ## Scope" becomes "## Scope" and
            // renders as a section heading "Scope". A line like "#Title" with no space falls
            // through and is shown as a plain paragraph.
            String line = raw.trim();
            // A "## " line never matches here because its second character is '#', not a space, so
            // the order of the two checks is safe.
            if (line.startsWith("# ")) {
                addCenterText(line.substring(2), 21, TITLE, 6, 10, true);
            } else if (line.startsWith("## ")) {
                // 小节标题：左侧彩色竖线 + 标题
                LinearLayout sec = new LinearLayout(act);
                sec.setOrientation(LinearLayout.HORIZONTAL);
                sec.setGravity(Gravity.CENTER_VERTICAL);
                View bar = new View(act);
                GradientDrawable bbg = new GradientDrawable();
                bbg.setColor(PRIMARY);
                bbg.setCornerRadius(dp(2));
                bar.setBackground(bbg);
                sec.addView(bar, new LinearLayout.LayoutParams(dp(3), dp(18)));
                TextView h = new TextView(act);
                h.setText(line.substring(3));
                h.setTextColor(TITLE);
                h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                h.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hlp.leftMargin = dp(10);
                sec.addView(h, hlp);
                LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                slp.topMargin = dp(18);
                slp.bottomMargin = dp(8);
                content.addView(sec, slp);
            } else if (line.length() == 0) {
                View sp = new View(act);
                content.addView(sp, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(8)));
            } else {
                TextView p = new TextView(act);
                p.setText(line);
                p.setTextColor(PARA);
                p.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                p.setLineSpacing(dp(6), 1f);
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                plp.bottomMargin = dp(4);
                content.addView(p, plp);
            }
        }
    }

    /**
     * Adds a centered, full-width line to the content column; the top and bottom margins are
     * passed in dp and converted here.
     */
    private void addCenterText(String text, float spSize, int color, int topDp, int bottomDp, boolean bold) {
        TextView tv = new TextView(act);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(topDp);
        lp.bottomMargin = dp(bottomDp);
        content.addView(tv, lp);
    }

    private void renderActions() {
        TextView consent = new TextView(act);
        consent.setText("点击「同意并继续」即表示你已阅读并同意");
        consent.setTextColor(MUTED);
        consent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = dp(8);
        bottom.addView(consent, clp);

        LinearLayout linkRow = new LinearLayout(act);
        linkRow.setOrientation(LinearLayout.HORIZONTAL);
        linkRow.setGravity(Gravity.CENTER);
        linkRow.addView(link("《隐私政策》", "policy"));
        // The leading U+3000 ideographic space separates the two links on the row.
        linkRow.addView(link("\u3000《用户协议》", "agreement"));
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.bottomMargin = dp(14);
        bottom.addView(linkRow, llp);

        LinearLayout btns = new LinearLayout(act);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        // Reject only opens the warning dialog; agree saves the flag and notifies the listener.
        Button reject = makeButton("不同意", false, new View.OnClickListener() {
            @Override public void onClick(View v) { confirmReject(); }
        });
        Button agree = makeButton("同意并继续", true, new View.OnClickListener() {
            @Override public void onClick(View v) { grant(); }
        });
        // Equal weights split the row evenly between the two 46 dp buttons, with a 12 dp gap
        // before the agree button.
        btns.addView(reject, new LinearLayout.LayoutParams(0, dp(46), 1));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(0, dp(46), 1);
        alp.leftMargin = dp(12);
        btns.addView(agree, alp);
        bottom.addView(btns, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void renderBack() {
        Button back = makeButton("我已阅读，返回", true, new View.OnClickListener() {
            // Returning resets docView to the summary mode and rebuilds the screen with the agree
            // and reject buttons.
            @Override public void onClick(View v) { docView = ""; render(); }
        });
        bottom.addView(back, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
    }

    private TextView link(String label, final String doc) {
        TextView tv = new TextView(act);
        tv.setText(label);
        tv.setTextColor(PRIMARY);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setPadding(dp(4), dp(4), dp(4), dp(4));
        tv.setOnClickListener(new View.OnClickListener() {
            // The document key is captured per link, so each link switches to its own text.
            @Override public void onClick(View v) { docView = doc; render(); }
        });
        return tv;
    }

    private Button makeButton(String label, boolean primary, View.OnClickListener l) {
        Button b = new Button(act);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTextColor(primary ? Color.WHITE : BTN_TX);
        b.setAllCaps(false);
        // Removing the state list animator drops the default state-change animation, leaving only
        // the flat drawable set below.
        b.setStateListAnimator(null);
        GradientDrawable bd = new GradientDrawable();
        bd.setColor(primary ? PRIMARY : BTN_BG);
        // A 23 dp radius is half of the 46 dp button height used by the callers, which gives a
        // pill shape.
        bd.setCornerRadius(dp(23));
        b.setBackground(bd);
        b.setOnClickListener(l);
        return b;
    }

    private String readAsset(String path) {
        InputStream in = null;
        try {
            in = act.getAssets().open(path);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            // Bytes are decoded as UTF-8 and trimmed, so a whitespace-only asset also comes back
            // as "" and triggers the fallback line.
            return new String(bo.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            return "";
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Converts dp to pixels and truncates: at density 3.0, dp(46) is 138 px; at 2.625, dp(23) is
     * 60.375, which becomes 60.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics());
    }
}
