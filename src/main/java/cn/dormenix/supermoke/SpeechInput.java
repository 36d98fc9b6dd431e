/*
 * Runs one Chinese speech-recognition session at a time on the system recognizer and reports each
 * step to the Events sink as a JSON object with a "type" field, plus "text" or "message" where
 * there is one. start checks the microphone permission, creates a fresh recognizer and opens
 * listening; finish, cancel, onHostPause and permissionResult are the caller's other controls.
 * Each new recognizer or release bumps generation, so listener callbacks and watchdog timers
 * captured under an older value do nothing. One main-looper handler holds at most one watchdog,
 * re-armed per phase: 8 s to become ready, 60 s of listening, 10 s for the transcript.
 */
package cn.dormenix.supermoke;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Chinese speech input through the system speech recognizer. This class never
 * stores audio.
 */
final class SpeechInput implements RecognitionListener {
  /**
   * Receives every message this class produces, from state changes and results down to
   * per-callback audio levels.
   */
  interface Events { void send(JSONObject value); }

  private final Activity activity;
  private final Events events;
  private SpeechRecognizer recognizer;
  private boolean active = false;
  private boolean ready = false;
  private boolean finishing = false;
  private boolean permissionPending = false;
  /**
   * Token shared by the listener wrapper and watchdogs; each compares its captured copy against
   * this value before acting.
   */
  private int generation = 0;
  private Runnable timeout;
  private final Handler handler = new Handler(Looper.getMainLooper());

  SpeechInput(Activity activity, Events events) {
    this.activity = activity;
    this.events = events;
  }

  private void clearTimeout() {
    if (timeout != null) { handler.removeCallbacks(timeout); timeout = null; }
  }

  /**
   * Replaces any pending watchdog with one that fires only if no release or restart happened in
   * between and the session is still active. For example, start at generation 6 posts an 8000 ms
   * timer; onReadyForSpeech clears it and posts a 60000 ms one under the same token.
   */
  private void awaitCallback(long delay, String message) {
    clearTimeout();
    int token = generation;
    timeout = () -> {
      if (token == generation && active) {
        release(true);
        emit("error", message);
      }
    };
    handler.postDelayed(timeout, delay);
  }

  /**
   * Incrementing generation first makes late callbacks from the old recognizer no-ops even if they
   * arrive after destroy; the onError and onResults paths pass false and destroy without
   * cancelling.
   */
  private void release(boolean cancel) {
    generation++;
    clearTimeout();
    active = false;
    ready = false;
    finishing = false;
    SpeechRecognizer old = recognizer;
    recognizer = null;
    if (old != null) {
      if (cancel) old.cancel();
      old.destroy();
    }
  }

  void onHostPause() { if (active) cancel(); }

  /**
   * Ignored unless start is waiting on a permission request, so a stray or repeated result cannot
   * start a session; on grant, start runs again and now passes the permission check.
   */
  void permissionResult(boolean granted) {
    if (!permissionPending) return;
    permissionPending = false;
    if (granted) start();
    else emit("error", "请允许麦克风权限后再开始，也可以输入文字");
  }

  void start() {
    if (active || permissionPending) return;
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      permissionPending = true;
      emit("permission", null);
      activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 702);
      return;
    }
    // Unavailability is thrown to the caller rather than emitted as an error event.
    if (!SpeechRecognizer.isRecognitionAvailable(activity))
      throw new IllegalStateException("手机未启用系统语音识别服务，可先用键盘语音输入或文字指令");
    // Any leftover recognizer is torn down before a new one is made; if generation was 4, release
    // makes it 5 and the new token becomes 6.
    release(true);
    recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
    final int token = ++generation;
    // The wrapper forwards only while its token is current; raw audio buffers and other events are
    // dropped.
    recognizer.setRecognitionListener(new RecognitionListener() {
      public void onReadyForSpeech(Bundle params) { if (token == generation) SpeechInput.this.onReadyForSpeech(params); }
      public void onBeginningOfSpeech() { if (token == generation) SpeechInput.this.onBeginningOfSpeech(); }
      public void onRmsChanged(float rms) { if (token == generation) SpeechInput.this.onRmsChanged(rms); }
      public void onBufferReceived(byte[] buffer) {}
      public void onEndOfSpeech() { if (token == generation) SpeechInput.this.onEndOfSpeech(); }
      public void onError(int error) { if (token == generation) SpeechInput.this.onError(error); }
      public void onResults(Bundle results) { if (token == generation) SpeechInput.this.onResults(results); }
      public void onPartialResults(Bundle partial) { if (token == generation) SpeechInput.this.onPartialResults(partial); }
      public void onEvent(int type, Bundle params) {}
    });
    active = true; ready = false; finishing = false;
    emit("starting", null);
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    // If startListening throws, the half-built session is released before rethrowing so active
    // does not stay true.
    try {
      recognizer.startListening(intent);
      awaitCallback(8000, "语音服务启动超时，请重试或输入文字");
    } catch (RuntimeException error) {
      release(true);
      throw error;
    }
  }

  /**
   * Before onReadyForSpeech there is nothing to transcribe, so this cancels and emits "cancel";
   * otherwise it stops the microphone and waits up to 10 s for onResults or onError.
   */
  void finish() {
    if (!active || finishing) return;
    if (!ready) { cancel(); return; }
    finishing = true;
    emit("end", null);
    recognizer.stopListening();
    awaitCallback(10000, "语音转写等待超时，已保留已有文字，请编辑或重试");
  }

  void cancel() {
    // Read before release resets active, so "cancel" is emitted only when a session or permission
    // request was actually pending.
    boolean wasActive = active || permissionPending;
    permissionPending = false;
    // Cancel the recognizer instead of stopping it, so discarded speech is not returned.
    release(true);
    if (wasActive) emit("cancel", null);
  }

  /**
   * Error text goes under "message", every other type under "text"; a null text adds neither key,
   * and exceptions from building or sending are swallowed.
   */
  private void emit(String type, String text) {
    try {
      JSONObject message = new JSONObject().put("type", type);
      if (text != null) message.put(type.equals("error") ? "message" : "text", text);
      events.send(message);
    } catch (Exception ignored) {}
  }

  /**
   * Returns the first candidate, or an empty string for a null bundle or an absent or empty list.
   */
  private String text(Bundle results) {
    if (results == null) return "";
    ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    return values != null && !values.isEmpty() ? values.get(0) : "";
  }

  public void onReadyForSpeech(Bundle params) {
    ready = true;
    awaitCallback(60000, "本轮录音已结束，已有文字已保留，可以编辑后发送");
    emit("ready", null);
  }
  public void onBeginningOfSpeech() { emit("begin", null); }
  /**
   * Level messages carry the raw dB value under "level" and bypass emit.
   */
  public void onRmsChanged(float dB) { try { events.send(new JSONObject().put("type", "level").put("level", dB)); } catch (Exception ignored) {} }
  public void onBufferReceived(byte[] buffer) {}
  public void onEndOfSpeech() {
    // After the mic closes, keep the generation timer armed so a slow or lost
    // final callback cannot leave the UI in the listening state.
    finishing = true;
    emit("end", null);
    awaitCallback(10000, "语音转写等待超时，已保留已有文字，请编辑或重试");
  }
  /**
   * Release happens before emitting so the session is already idle when the sink sees the error;
   * an unlisted code is shown by its number in the fallback text.
   */
  public void onError(int code) {
    release(false);
    String message;
    switch (code) {
      case SpeechRecognizer.ERROR_NO_MATCH:
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
        message = "没有听清，请重新说一次或输入文字";
        break;
      case SpeechRecognizer.ERROR_CLIENT:
        message = "语音连接已中断，请重新点击麦克风；也可直接编辑文字";
        break;
      case SpeechRecognizer.ERROR_NETWORK:
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
        message = "语音识别网络不可用，请重试或输入文字";
        break;
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
        message = "语音服务正在忙，请稍后重试";
        break;
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        message = "请允许麦克风权限后再开始";
        break;
      case SpeechRecognizer.ERROR_AUDIO:
        message = "麦克风暂不可用，请检查是否被其他应用占用";
        break;
      default:
        message = "系统语音识别暂不可用（" + code + "），可以输入文字指令";
        break;
    }
    emit("error", message);
  }
  /**
   * The text is read before release; an empty transcript is reported as an error instead of a
   * "final" message.
   */
  public void onResults(Bundle results) {
    String text = text(results);
    release(false);
    emit(text.isEmpty() ? "error" : "final", text.isEmpty() ? "没有识别到文字，请重试" : text);
  }
  /**
   * Partial text is forwarded only while a session is active.
   */
  public void onPartialResults(Bundle results) {
    if (active) emit("partial", text(results));
  }
  public void onEvent(int type, Bundle params) {}
}
