/*
 * Builds a task confirmation dialog entirely in code from a request JSON object: a platform and
 * kind badge, a heading, the keyword, a height-capped scrolling description and a two-button row.
 * The labels and description come from the request's "kind", "platform" and option fields, with
 * fixed fallbacks when a value is missing or unrecognised. onConfirm and onCancel share one
 * AtomicBoolean, so at most one of them runs per dialog.
 */
package cn.dormenix.supermoke;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chinese confirmation dialog shown before a task starts. */
final class TaskStartDialog {
  private static final int INK = Color.rgb(19, 35, 69);
  private static final int MUTED = Color.rgb(102, 119, 146);
  private static final int BLUE = Color.rgb(47, 96, 243);

  /**
   * Converts dp to pixels with the display density and rounds; for example, 24 dp at density 2.75
   * gives 66 px.
   */
  static int dp(Activity activity, int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Solid rounded background reused for the panel, badge, comment box and buttons.
   */
  private static GradientDrawable surface(Activity activity, int color, int radiusDp) {
    GradientDrawable surface = new GradientDrawable();
    surface.setColor(color);
    surface.setCornerRadius(dp(activity, radiusDp));
    return surface;
  }

  /**
   * The int size is treated as sp, and line spacing adds 4 dp on top of the normal line height.
   */
  private static TextView text(Activity activity, String value, int sp, int color, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setLineSpacing(dp(activity, 4), 1f);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  /**
   * Each added text line fills the parent's width and wraps its height, spaced by the given top
   * margin in dp.
   */
  private static void add(LinearLayout parent, TextView view, Activity activity, int topDp) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(activity, topDp);
    parent.addView(view, layout);
  }

  static void show(Activity activity, JSONObject request, Runnable onConfirm, Runnable onCancel) {
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(activity, 24), dp(activity, 24),
        dp(activity, 24), dp(activity, 20));
    panel.setBackground(surface(activity, Color.WHITE, 26));

    String kind = request.optString("kind");
    // Any kind not listed, including a missing one that optString returns as an empty string, gets
    // the final fallback label; any platform other than "xiaohongshu" shows the second name.
    String title = "warming".equals(kind) ? "自动养号"
      : "reply".equals(kind) ? "自动回复"
      : "seeding".equals(kind) ? "评论种草"
      : "monitor".equals(kind) ? "客资监控"
      : "live".equals(kind) ? "直播采集" : "客资采集";
    String platformName = "xiaohongshu".equals(request.optString("platform"))
        ? "小红书" : "抖音";
    TextView type = text(activity, platformName + "  ·  " + title, 12, BLUE, true);
    type.setPadding(dp(activity, 12), dp(activity, 7), dp(activity, 12), dp(activity, 7));
    type.setBackground(surface(activity, Color.rgb(237, 242, 255), 10));
    panel.addView(type, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    add(panel, text(activity, "准备开始任务", 23, INK, true), activity, 18);
    // A missing keyword becomes an empty string, so the line is still added but shows nothing.
    add(panel, text(activity, request.optString("keyword"), 16, INK, true), activity, 8);

    // The description lives in a fixed-height ScrollView so long text scrolls instead of pushing
    // the buttons off the dialog.
    ScrollView body = new ScrollView(activity);
    body.setFillViewport(false);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    body.addView(content);

    String descriptionText;
    // Seeding and live get fixed texts, with a 30-minute default seeding interval; every other
    // kind describes collection, with "collect" defaulting to true, appends a 5-minute default
    // interval for monitor, and lists any actions.
    if ("seeding".equals(kind)) {
      descriptionText = "每轮选择一篇相关笔记，发布 1 条公开评论。\n确认发布后，"
          + "间隔 " + request.optInt("seedIntervalMinutes", 30)
          + " 分钟自动继续。";
    } else if ("live".equals(kind)) {
      descriptionText = "记录直播间可见弹幕，保存到本机。\n昵称未经账号核验，"
          + "不发送消息。";
    } else {
      boolean collect = request.optBoolean("collect", true);
      descriptionText = collect
          ? "读取匹配评论与客户账号，保存到本机。"
          : "只核对搜索页面，不采集或发送。";
      if ("monitor".equals(kind)) {
        descriptionText += "\n每 "
            + request.optInt("monitorIntervalMinutes", 5) + " 分钟检查同一作品。";
      }
      JSONArray actions = request.optJSONArray("actions");
      if (actions != null && actions.length() > 0) {
        StringBuilder labels = new StringBuilder();
        // Action names are joined with the Chinese enumeration comma, so ["a", "b"] becomes "a、b";
        // an absent or empty array adds nothing.
        for (int i = 0; i < actions.length(); i++) {
          if (i > 0) labels.append("、");
          labels.append(actions.optString(i));
        }
        descriptionText += "\n将执行：" + labels + "。关注和私信会在平台生效。";
      }
    }

    // Only seeding requests show the comment text, boxed above the description.
    if ("seeding".equals(kind)) {
      add(content, text(activity, "评论内容", 12, MUTED, true), activity, 18);
      TextView commentBox = text(activity,
        request.optString("commentText"), 14, INK, false);
      commentBox.setPadding(dp(activity, 14), dp(activity, 12),
          dp(activity, 14), dp(activity, 12));
      commentBox.setBackground(surface(activity, Color.rgb(245, 248, 253), 14));
      add(content, commentBox, activity, 8);
    }
    add(content, text(activity, descriptionText, 14, MUTED, false), activity, 16);
    add(content, text(activity,
      "seeding".equals(kind)
        ? "同篇同内容不重复发布；结果无法确认时停止。锁屏自动暂停，可随时暂停或停止任务。"
        : "锁屏自动暂停，可随时暂停或停止任务。操作结果以实际核验记录为准。",
      12, MUTED, false), activity, 12);

    // The scroll area height is fixed at the smaller of 270 dp and a third of the screen height;
    // on a 2400 px screen at density 3 that is min(810, 800) = 800 px.
    int maximumHeight = Math.min(dp(activity, 270),
      activity.getResources().getDisplayMetrics().heightPixels / 3);
    LinearLayout.LayoutParams bodyLayout = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, maximumHeight);
    bodyLayout.topMargin = dp(activity, 4);
    panel.addView(body, bodyLayout);

    LinearLayout buttons = new LinearLayout(activity);
    buttons.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48));
    buttonLayout.topMargin = dp(activity, 22);
    panel.addView(buttons, buttonLayout);

    TextView cancel = text(activity, "暂不开始", 15, MUTED, true);
    TextView confirm = text(activity, "开始任务", 15, Color.WHITE, true);
    cancel.setGravity(Gravity.CENTER);
    confirm.setGravity(Gravity.CENTER);
    cancel.setBackground(surface(activity, Color.rgb(242, 245, 250), 14));
    confirm.setBackground(surface(activity, BLUE, 14));
    cancel.setContentDescription("暂不开始");
    confirm.setContentDescription("开始任务");
    cancel.setFocusable(true);
    confirm.setFocusable(true);

    // Zero width with equal weight splits the row evenly between the two buttons.
    LinearLayout.LayoutParams cancelLayout = new LinearLayout.LayoutParams(
      0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
    cancelLayout.rightMargin = dp(activity, 10);
    buttons.addView(cancel, cancelLayout);
    buttons.addView(confirm, new LinearLayout.LayoutParams(
      0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

    // The cancel button calls dialog.cancel, which runs the cancel listener, as back and outside
    // touches do; confirm uses dismiss, which does not, and the flag stops a second callback if
    // both paths fire.
    AtomicBoolean resolved = new AtomicBoolean(false);
    cancel.setOnClickListener(ignored -> dialog.cancel());
    confirm.setOnClickListener(ignored -> {
      if (resolved.compareAndSet(false, true)) {
        dialog.dismiss();
        onConfirm.run();
      }
    });
    dialog.setOnCancelListener(ignored -> {
      if (resolved.compareAndSet(false, true)) onCancel.run();
    });

    dialog.setContentView(panel);
    // getWindow can return null, so window styling is skipped then; the transparent background
    // lets the panel's rounded corners show over a 0.38 dim.
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.dimAmount = 0.38f;
      window.setAttributes(attributes);
    }
    dialog.show();
    if (window != null) {
      // Width is the smaller of 420 dp and the screen width minus 32 dp; a 1080 px screen at
      // density 3 gives min(1260, 984) = 984 px.
      int width = Math.min(dp(activity, 420),
        activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 32));
      window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }
}
