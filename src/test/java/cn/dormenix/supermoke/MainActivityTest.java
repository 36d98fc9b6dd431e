/*
 * Robolectric tests that drive MainActivity through its real views. Helpers walk the decor view
 * tree to find texts, click labelled buttons, read the EditText and feed shadow SpeechRecognizer
 * callbacks or permission answers. Each test decides whether the microphone is granted and a
 * recognition service is installed, because the activity takes a different path without either.
 * The tests cover dictation, the permission round trip, cancel and pause, error and timeout
 * messages, and how confirmation, back press and malformed requests set the activity result.
 */
package cn.dormenix.supermoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Speech input and task confirmation as the launcher activity joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String[] MIC = { Manifest.permission.RECORD_AUDIO };

  private static void grantMicrophone() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
  }

  /**
   * Registers a service answering RecognitionService.SERVICE_INTERFACE so that recognition counts
   * as available. failuresShowTheirMessage calls this only after it has checked the
   * missing-service message.
   */
  private static void installRecognitionService() {
    ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Service");
    var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.addServiceIfNotPresent(service);
    packages.addIntentFilterForService(service,
        new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  /**
   * setup() runs create, start and resume, so any dialog has already been shown when this returns.
   */
  private static ActivityController<MainActivity> launch(String request) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    if (request != null) intent.putExtra("request", request);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /**
   * Depth-first walk that collects every TextView, Buttons and EditTexts included since both
   * extend TextView. The same list is passed down and returned, so the recursive calls append to
   * one list.
   */
  private static List<TextView> views(View view, List<TextView> found) {
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        views(((ViewGroup) view).getChildAt(i), found);
    }
    return found;
  }

  private static List<String> texts(View root) {
    List<String> texts = new ArrayList<>();
    for (TextView view : views(root, new ArrayList<>())) texts.add(view.getText().toString());
    return texts;
  }

  /**
   * Clicks the first view in depth-first order whose text equals the label exactly; an earlier
   * duplicate label would win.
   */
  private static void click(View root, String label) {
    for (TextView view : views(root, new ArrayList<>())) {
      if (label.contentEquals(view.getText())) { view.performClick(); return; }
    }
    throw new AssertionError("no view labelled " + label);
  }

  private static View root(Activity activity) { return activity.getWindow().getDecorView(); }

  /**
   * The screen holds a single EditText, so the first one found is the instruction field.
   */
  private static String instruction(Activity activity) {
    for (TextView view : views(root(activity), new ArrayList<>())) {
      if (view instanceof EditText) return view.getText().toString();
    }
    throw new AssertionError("no instruction field");
  }

  /**
   * Shapes a results Bundle the way recognition listeners read it, with one candidate under
   * RESULTS_RECOGNITION.
   */
  private static Bundle heard(String text) {
    Bundle results = new Bundle();
    ArrayList<String> values = new ArrayList<>();
    values.add(text);
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, values);
    return results;
  }

  /**
   * Always the most recently created recognizer, so after a second speak click this is the new
   * session's recognizer.
   */
  private static ShadowSpeechRecognizer recognizer() {
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  /** Answers the permission screen the way the system does, so the activity may ask again. */
  private static void answer(MainActivity activity, int result) {
    // Takes the permission screen that the request started and replies with names and results
    // extras, so the result comes back through onRequestPermissionsResult.
    var started = shadowOf(activity).getNextStartedActivityForResult();
    Intent data = new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", MIC)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
  }

  /**
   * Advances the main looper's clock so that delayed work, such as the start timeout, runs once
   * its delay has passed.
   */
  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test public void dictationFillsTheInstructionField() {
    grantMicrophone();
    installRecognitionService();
    MainActivity activity = launch(null).get();
    click(root(activity), "说话");
    assertEquals("zh-CN",
        recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // Partial results overwrite the field as they arrive, and the final result replaces the
    // partial one rather than appending to it.
    recognizer().triggerOnReadyForSpeech(new Bundle());
    recognizer().triggerOnPartialResults(heard("打开小红"));
    assertEquals("打开小红", instruction(activity));
    click(root(activity), "说完了");
    assertTrue(texts(root(activity)).contains("正在转写…"));
    recognizer().triggerOnResults(heard("打开小红书搜索露营"));
    assertEquals("打开小红书搜索露营", instruction(activity));
  }

  @Test public void permissionIsRequestedThenDeniedOrGranted() {
    installRecognitionService();
    MainActivity activity = launch(null).get();
    click(root(activity), "说话");
    var request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(702, request.requestCode);
    assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    // A denial creates no recognizer, and its message is none of the fixed texts in send, so it
    // comes from the SpeechInput.
    answer(activity, PackageManager.PERMISSION_DENIED);
    assertTrue(texts(root(activity)).contains("请允许麦克风权限后再开始，也可以输入文字"));
    assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

    click(root(activity), "说话");
    // The shadow grant comes before the answer, so the system state matches the granted result
    // when listening begins.
    grantMicrophone();
    answer(activity, PackageManager.PERMISSION_GRANTED);
    SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    assertTrue(texts(root(activity)).contains("正在启动语音识别…"));
    // Once cancelled, a repeated result is stray and starts nothing new.
    click(root(activity), "取消");
    activity.onRequestPermissionsResult(702, MIC, new int[] { PackageManager.PERMISSION_GRANTED });
    assertSame(listening, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  @Test public void cancelAndPauseEndTheSessionAndIgnoreLateCallbacks() {
    grantMicrophone();
    installRecognitionService();
    ActivityController<MainActivity> controller = launch(null);
    MainActivity activity = controller.get();
    click(root(activity), "说话");
    ShadowSpeechRecognizer first = recognizer();
    first.triggerOnReadyForSpeech(new Bundle());
    click(root(activity), "取消");
    assertTrue(texts(root(activity)).contains("已取消语音输入"));
    assertTrue(first.isDestroyed());
    // A callback on the destroyed recognizer stands for a late delivery; the field stays empty.
    first.triggerOnResults(heard("不该出现"));
    assertEquals("", instruction(activity));

    click(root(activity), "说话");
    ShadowSpeechRecognizer second = recognizer();
    // Pause reaches the SpeechInput through onHostPause and ends the second session the same way
    // cancel ended the first.
    controller.pause();
    assertTrue(second.isDestroyed());
    second.triggerOnResults(heard("不该出现"));
    assertEquals("", instruction(activity));
  }

  @Test public void failuresShowTheirMessage() {
    grantMicrophone();
    MainActivity activity = launch(null).get();
    // No recognition service is installed yet, so starting fails with the missing-service message.
    click(root(activity), "说话");
    assertTrue(texts(root(activity)).contains("手机未启用系统语音识别服务，可先用键盘语音输入或文字指令"));

    installRecognitionService();
    click(root(activity), "说话");
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    assertTrue(texts(root(activity)).contains("语音识别网络不可用，请重试或输入文字"));

    click(root(activity), "说话");
    // With no ready callback, the timeout fires exactly 8000 ms after the click: nothing has
    // happened at 7999 ms, and at 8000 ms the message appears and the recognizer is destroyed.
    idle(7999);
    assertFalse(texts(root(activity)).contains("语音服务启动超时，请重试或输入文字"));
    idle(1);
    assertTrue(texts(root(activity)).contains("语音服务启动超时，请重试或输入文字"));
    assertTrue(recognizer().isDestroyed());

    click(root(activity), "说话");
    recognizer().triggerOnReadyForSpeech(new Bundle());
    // Results with no RESULTS_RECOGNITION list give the no-text message and leave the field alone.
    recognizer().triggerOnResults(new Bundle());
    assertTrue(texts(root(activity)).contains("没有识别到文字，请重试"));
  }

  @Test public void confirmedTaskReturnsItsRequest() {
    // The expected dialog texts follow from this JSON: platform and kind make the title line,
    // keyword and commentText appear as given, and seedIntervalMinutes 45 fills the interval
    // sentence.
    String request = "{\"kind\":\"seeding\",\"platform\":\"xiaohongshu\",\"keyword\":\"露营\","
        + "\"commentText\":\"这个营地很好看\",\"seedIntervalMinutes\":45}";
    MainActivity activity = launch(request).get();
    Dialog dialog = ShadowDialog.getLatestDialog();
    List<String> texts = texts(dialog.getWindow().getDecorView());
    assertTrue(texts.contains("小红书  ·  评论种草"));
    assertTrue(texts.contains("露营"));
    assertTrue(texts.contains("这个营地很好看"));
    assertTrue(texts.contains("每轮选择一篇相关笔记，发布 1 条公开评论。\n确认发布后，间隔 45 分钟自动继续。"));
    click(dialog.getWindow().getDecorView(), "开始任务");
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The result extra equals the launch string exactly.
    assertEquals(request, shadowOf(activity).getResultIntent().getStringExtra("request"));
    assertTrue(activity.isFinishing());
    // Only the first outcome counts: a later cancel does not override the confirmation.
    dialog.cancel();
    idle(0);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test public void taskCancelledWithBackOrMalformedStartsNothing() {
    // No platform is given, yet the title still shows one, and the actions list is joined with the
    // enumeration comma in the description.
    MainActivity activity = launch("{\"kind\":\"monitor\",\"keyword\":\"民宿\","
        + "\"actions\":[\"关注\",\"私信\"]}").get();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(texts(dialog.getWindow().getDecorView()).contains("读取匹配评论与客户账号，保存到本机。"
        + "\n每 5 分钟检查同一作品。\n将执行：关注、私信。关注和私信会在平台生效。"));
    assertTrue(texts(dialog.getWindow().getDecorView()).contains("抖音  ·  客资监控"));
    // Back cancels the dialog, which sets RESULT_CANCELED; idle(0) first runs any work the
    // dismissal posted.
    dialog.onBackPressed();
    idle(0);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());

    // Cleared so that the null check below sees only dialogs from the second launch.
    ShadowDialog.reset();
    // An array fails the JSONObject constructor, so no dialog is shown and the activity keeps
    // running.
    MainActivity malformed = launch("[\"不是任务\"]").get();
    assertNull(ShadowDialog.getLatestDialog());
    assertTrue(texts(root(malformed)).contains("任务请求格式不正确，无法开始"));
    assertFalse(malformed.isFinishing());
  }
}
