/*
 * Builds a screen in code with an instruction field, a status line and three buttons that drive a
 * SpeechInput, which reports back through send. Recognized text goes to the field and every other
 * event goes to the status line. When the launching Intent carries a JSON task request,
 * TaskStartDialog asks for confirmation and the activity finishes with RESULT_OK or
 * RESULT_CANCELED. Permission answers and onPause are forwarded to the SpeechInput.
 */
package cn.dormenix.supermoke;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. Speech input fills the instruction field, and a task request handed in the
 * launching Intent's "request" extra is confirmed before it starts.
 */
public final class MainActivity extends Activity implements SpeechInput.Events {
  private EditText instruction;
  private TextView status;
  private SpeechInput speech;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Created before the buttons because speech::start and the other method references evaluate
    // speech when the buttons are built; a null speech would throw there.
    speech = new SpeechInput(this, this);

    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    int padding = TaskStartDialog.dp(this, 20);
    screen.setPadding(padding, padding, padding, padding);

    instruction = new EditText(this);
    instruction.setHint("说出或输入指令");
    screen.addView(instruction, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    status = new TextView(this);
    status.setPadding(0, TaskStartDialog.dp(this, 8), 0, TaskStartDialog.dp(this, 8));
    screen.addView(status);

    LinearLayout buttons = new LinearLayout(this);
    buttons.setOrientation(LinearLayout.HORIZONTAL);
    // Equal weights on zero-width params split the row into three equal buttons.
    buttons.addView(button("说话", speech::start), weighted());
    buttons.addView(button("说完了", speech::finish), weighted());
    buttons.addView(button("取消", speech::cancel), weighted());
    screen.addView(buttons);
    setContentView(screen);

    // The dialog is shown only after setContentView, so a malformed request can still report into
    // the status line.
    String request = getIntent().getStringExtra("request");
    if (request == null) return;
    try {
      TaskStartDialog.show(this, new JSONObject(request), () -> {
        // The original string is returned rather than a re-serialized JSONObject, so the caller
        // gets back exactly what it sent.
        setResult(RESULT_OK, new Intent().putExtra("request", request));
        finish();
      }, () -> {
        setResult(RESULT_CANCELED);
        finish();
      });
    } catch (JSONException error) {
      // Any text that is not a JSON object, such as an array, lands here, and the activity stays
      // open with no dialog shown.
      status.setText("任务请求格式不正确，无法开始");
    }
  }

  private static LinearLayout.LayoutParams weighted() {
    return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
  }

  private Button button(String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    // Every button routes through run, so a failing start, finish or cancel becomes status text
    // instead of a crash.
    button.setOnClickListener(ignored -> run(action));
    return button;
  }

  /** start() and a granted permission throw when speech cannot start; the message is shown. */
  private void run(Runnable action) {
    try {
      action.run();
    } catch (RuntimeException error) {
      status.setText(error.getMessage());
    }
  }

  @Override public void send(JSONObject value) {
    // Unknown or missing types fall through to default and change nothing on screen.
    switch (value.optString("type")) {
      case "partial":
      case "final":
        instruction.setText(value.optString("text"));
        // Puts the caret after the text, because each partial or final result replaces the whole
        // field.
        instruction.setSelection(instruction.length());
        break;
      case "error": status.setText(value.optString("message")); break;
      case "permission": status.setText("请允许使用麦克风"); break;
      case "starting": status.setText("正在启动语音识别…"); break;
      case "ready": status.setText("请开始说话"); break;
      case "begin": status.setText("正在听…"); break;
      case "end": status.setText("正在转写…"); break;
      case "cancel": status.setText("已取消语音输入"); break;
      default: break;
    }
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    // Only the request code used for the microphone request is handled; an empty results array
    // counts as denied.
    if (code != 702) return;
    boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
    run(() -> speech.permissionResult(granted));
  }

  @Override protected void onPause() {
    super.onPause();
    // Ends any speech session when the screen leaves the foreground; the tests expect the
    // recognizer to be destroyed and its late callbacks to be ignored.
    speech.onHostPause();
  }
}
