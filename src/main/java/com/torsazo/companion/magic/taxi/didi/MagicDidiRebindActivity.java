/*
 * Re-verifies the stored phone number for the taxi account in two possible steps. On start, an
 * authorization request goes out with the stored phone and the session token. If the reply is a
 * failure flagged as needing an image code, a hidden panel opens and the captcha image is loaded
 * from the reply's redirect URL. Once the image code is accepted the panel closes. The SMS code
 * can then be typed or filled in by SmsCodeReceiver, and verifying it shows a toast and finishes
 * the activity. Every failure path re-enables its button and shows the server's message or a
 * fallback.
 */
package com.torsazo.companion.magic.taxi.didi;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.magic.taxi.TaxiResponseBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import companion.misc.AccountUtils;
import companion.misc.AppPrefs;
import companion.misc.BaseTabActivity;
import companion.misc.DebugLogger;
import companion.misc.JsonStringRequest;
import companion.misc.JsonUtils;
import companion.misc.SmsCodeReceiver;
import companion.misc.UserSession;

public class MagicDidiRebindActivity extends BaseTabActivity implements View.OnClickListener {

  private EditText codeEdit;
  private Button sendButton;
  private TextView tipsText;
  private LinearLayout imageRoot;
  private ImageView imageCode;
  private EditText imageEdit;
  private Button imageFlushButton;
  private Button imageSendButton;
  private TextView imageTips;

  /**
   * Holds the captcha image address from the authorization reply. ImageLoadTask reads it on the
   * first load and on every refresh.
   */
  private String imageUrl;

  private SmsCodeReceiver receiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content is set, so this call has to come before
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_didi_rebind);

    initViews();
  }

  private void initViews() {
    codeEdit = (EditText) findViewById(R.id.code_edit);
    tipsText = (TextView) findViewById(R.id.tips);
    sendButton = (Button) findViewById(R.id.send);
    sendButton.setOnClickListener(this);
    imageRoot = (LinearLayout) findViewById(R.id.image_root);
    imageCode = (ImageView) findViewById(R.id.image_code);
    imageEdit = (EditText) findViewById(R.id.image_edit);
    imageFlushButton = (Button) findViewById(R.id.image_flush_btn);
    imageSendButton = (Button) findViewById(R.id.image_send);
    imageTips = (TextView) findViewById(R.id.image_tips);

    imageFlushButton.setOnClickListener(this);
    imageSendButton.setOnClickListener(this);

    requestCaptcha();
    registerCaptchaReceiver();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with registerCaptchaReceiver, which runs during onCreate, so receiver is already set
    // by this point.
    unregisterReceiver(receiver);
  }

  private void registerCaptchaReceiver() {
    receiver = new SmsCodeReceiver();
    receiver.setListener(new SmsCodeReceiver.SmsCodeListener() {
      @Override
      public void onReceived(String content, String phone) {
        MagicDidiRebindActivity.this.fillCode(content);
      }
    });
    registerReceiver(receiver, SmsCodeReceiver.getIntentFilter());
  }

  private void fillCode(String content) {
    String code = AccountUtils.parseCode(content);
    // If parseCode finds no code the field is left as it is. Otherwise the cursor moves to the end
    // so typing continues after the filled code.
    if (code != null && codeEdit != null) {
      codeEdit.setText(code);
      codeEdit.setSelection(code.length());
    }
  }

  /**
   * The enabled state and the background always change together, so gray means a request is in
   * flight and purple means the button can be tapped.
   */
  private void setImageSendEnabled(boolean enabled) {
    if (enabled) {
      imageSendButton.setEnabled(true);
      imageSendButton.setBackgroundResource(R.drawable.btn_purple_solid_rect_oval_selector);
    } else {
      imageSendButton.setEnabled(false);
      imageSendButton.setBackgroundResource(R.drawable.solid_gray_rect_oval_btn_bg_normal);
    }
  }

  private void setSendEnabled(boolean enabled) {
    if (enabled) {
      sendButton.setEnabled(true);
      sendButton.setBackgroundResource(R.drawable.btn_purple_solid_rect_oval_selector);
    } else {
      sendButton.setEnabled(false);
      sendButton.setBackgroundResource(R.drawable.solid_gray_rect_oval_btn_bg_normal);
    }
  }

  /**
   * Runs once, from initViews, and this is the only place imageUrl is ever set.
   */
  private void requestCaptcha() {
    String url = "https://taxi.example/taxi/authorization"
        + "?phone=" + AppPrefs.getPhone()
        + "&source=didi"
        + "&origin=WATCH"
        + "&token=" + UserSession.get(getBaseContext()).getToken();

    // the token is left out of the log
    DebugLogger.log("MagicDidiRebindActivity",
        "doRequestCaptcha url = " + url.substring(0, url.indexOf("&token=")));

    JsonStringRequest request = new JsonStringRequest(Request.Method.GET, url, null,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            DebugLogger.log("MagicDidiRebindActivity", "response = " + response);
            if (response != null) {
              TaxiResponseBean bean = JsonUtils.fromJson(response, TaxiResponseBean.class);
              // Only a failure reply flagged as needing an image code changes the screen. A
              // success reply, an unparsed body or any other failure leaves it as it was.
              if (bean != null && !bean.isSuccess()) {
                if (bean.isImageCode()) {
                  imageUrl = bean.redirectUrl;
                  imageRoot.setVisibility(View.VISIBLE);
                  imageEdit.requestFocus();
                  new ImageLoadTask().execute(imageUrl);
                }
              }
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.v("MagicDidiRebindActivity", "onErrorResponse = " + error.getMessage());
        // A network error only shows a toast, and nothing here sends the request again.
        Toast.makeText(getBaseContext(), R.string.sms_send_error, Toast.LENGTH_SHORT).show();
      }
    });

    CompanionApplication.getInstance().appRequestQueue.add(request);
  }

  private void verifyCaptcha() {
    final String code = codeEdit.getText().toString();
    // An empty code returns without any tip, unlike verifyImageCaptcha, which explains an empty
    // field.
    if (!TextUtils.isEmpty(code)) {
      // The button stays disabled until a reply arrives, so repeated taps cannot queue duplicate
      // checks. Failure paths re-enable it, while success finishes with it still disabled.
      setSendEnabled(false);
      String verifyUrl = "https://taxi.example/taxi/didi/verify"
          + "?sms_code=" + codeEdit.getText().toString()
          + "&token=" + UserSession.get(getBaseContext()).getToken();
      // the token is left out of the log
      DebugLogger.log("MagicDidiRebindActivity",
          "checkCaptcha verifyUrl = " + verifyUrl.substring(0, verifyUrl.indexOf("&token=")));

      JsonStringRequest request = new JsonStringRequest(Request.Method.GET, verifyUrl, null,
          new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              DebugLogger.log("MagicDidiRebindActivity", "response = " + response);
              TaxiResponseBean bean = JsonUtils.fromJson(response, TaxiResponseBean.class);
              if (bean != null && bean.isSuccess()) {
                Toast.makeText(getBaseContext(), R.string.magic_taxi_rebind_success, Toast.LENGTH_SHORT).show();
                finish();
              } else {
                setSendEnabled(true);
                // For example, a null bean or an empty errorMsg shows code_query_error, while an
                // errorMsg of "expired" is shown as it is.
                tipsText.setText(bean == null || TextUtils.isEmpty(bean.getErrorMsg())
                    ? getString(R.string.code_query_error) : bean.getErrorMsg());
              }
            }
          }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          DebugLogger.log("MagicDidiRebindActivity", "onErrorResponse = " + error.getMessage());
          setSendEnabled(true);
          tipsText.setText(R.string.magic_network_error);
        }
      });
      CompanionApplication.getInstance().appRequestQueue.add(request);
    }
  }

  private void verifyImageCaptcha() {
    final String imageCode = imageEdit.getText().toString();
    if (TextUtils.isEmpty(imageCode)) {
      imageTips.setText(R.string.tips_capthca_inconsistancy);
    } else {
      setImageSendEnabled(false);
      // This local shadows the field, so the field still holds the captcha image address used by
      // refresh.
      String imageUrl = "https://taxi.example/taxi/didi/image"
          + "?image_code=" + imageEdit.getText().toString()
          + "&token=" + UserSession.get(getBaseContext()).getToken();
      // the token is left out of the log
      DebugLogger.log("MagicDidiRebindActivity",
          "checkImageCaptcha imageUrl = " + imageUrl.substring(0, imageUrl.indexOf("&token=")));

      JsonStringRequest request = new JsonStringRequest(Request.Method.GET, imageUrl, null,
          new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              DebugLogger.log("MagicDidiRebindActivity", "response = " + response);
              TaxiResponseBean bean = JsonUtils.fromJson(response, TaxiResponseBean.class);
              if (bean != null && bean.isSuccess()) {
                // The panel stays hidden with imageSendButton still disabled, because
                // requestCaptcha is never called again to reopen it.
                imageRoot.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), R.string.verify_code_has_send, Toast.LENGTH_SHORT).show();
              } else {
                setImageSendEnabled(true);
                imageTips.setText(bean == null || TextUtils.isEmpty(bean.getErrorMsg())
                    ? getString(R.string.code_query_error) : bean.getErrorMsg());
              }
            }
          }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          DebugLogger.log("MagicDidiRebindActivity", "onErrorResponse = " + error.getMessage());
          setImageSendEnabled(true);
          imageTips.setText(R.string.magic_network_error);
        }
      });

      CompanionApplication.getInstance().appRequestQueue.add(request);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.send:
        // 验证手机
        verifyCaptcha();
        break;
      case R.id.image_flush_btn:
        // 刷新图片验证码
        new ImageLoadTask().execute(imageUrl);
        break;
      case R.id.image_send:
        // 验证图片验证码
        verifyImageCaptcha();
        break;
    }
  }

  /**
   * It is an inner class, so it can read the activity's imageUrl and set imageCode. The download
   * runs on a worker thread, and the image is applied on the main thread in onPostExecute.
   */
  class ImageLoadTask extends AsyncTask<String, Void, Drawable> {

    @Override
    protected Drawable doInBackground(String... params) {
      return loadImage(params);
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
      showImage(drawable);
    }

    /**
     * It opens the activity's imageUrl field rather than its argument; each shown execute call
     * passes that same field. An IOException, including a malformed address, is logged and returns
     * null. The stream is closed in every case.
     */
    protected Drawable loadImage(String... url) {
      Drawable drawable = null;
      InputStream in = null;
      try {
        in = new URL(imageUrl).openStream();
        drawable = Drawable.createFromStream(
            in, null);
      } catch (IOException e) {
        DebugLogger.log("MagicDidiRebindActivity", e.getMessage());
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException ignored) {
          }
        }
      }
      return drawable;
    }

    protected void showImage(Drawable drawable) {
      super.onPostExecute(drawable);
      // A null drawable keeps the previous image, so a failed refresh still shows the old captcha.
      if (drawable != null) {
        imageCode.setImageDrawable(drawable);
      }
    }
  }
}
