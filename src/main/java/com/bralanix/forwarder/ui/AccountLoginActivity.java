/*
 * Shows a sign-in form, but when an account is already saved it skips the form and opens
 * MainActivity, unless the launching intent sets allow_account_switch. In switch mode the saved
 * username is prefilled. The button reads and trims both fields and shows a prompt when either is
 * empty; otherwise it signs in off the main thread, saves the account with the server's device
 * token and opens MainActivity, or shows the server's error. setLoading switches the button and
 * progress view together.
 */
package com.bralanix.forwarder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.yichudan.wework.R;

import app.account.Account;
import app.account.ServerConfig;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import util.ResponseReader;

public final class AccountLoginActivity extends AppCompatActivity {
    public TextInputEditText accountInput;
    public TextInputEditText passwordInput;
    public MaterialButton loginButton;
    public TextView messageView;
    public View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to false, so an intent without it always redirects whenever an
        // account exists.
        boolean allowAccountSwitch = getIntent().getBooleanExtra("allow_account_switch", false);
        if (ServerConfig.hasAccount(this) && !allowAccountSwitch) {
            goToMain();
            // Returning before setContentView leaves every view field null; the activity is
            // closing on this path, so nothing reads them.
            return;
        }

        setContentView(R.layout.activity_account_login);
        accountInput = (TextInputEditText) findViewById(R.id.etCustomerAccount);
        passwordInput = (TextInputEditText) findViewById(R.id.etCustomerPassword);
        loginButton = (MaterialButton) findViewById(R.id.btnCustomerLogin);
        messageView = (TextView) findViewById(R.id.tvLoginMessage);
        progressView = findViewById(R.id.loginProgress);

        if (allowAccountSwitch) {
            // Prefill the account field with the currently saved account, if any
            Account savedAccount = ServerConfig.loadAccount(this);
            String savedUsername = savedAccount != null ? savedAccount.username : null;
            accountInput.setText(getOrEmpty(savedUsername));
            // Moves the caret to the end of the prefilled text, e.g. position 5 for a
            // five-character name; the null check guards getText.
            accountInput.setSelection(accountInput.getText() == null ? 0 : accountInput.getText().length());
        }

        loginButton.setOnClickListener(view -> login());
    }

    private void login() {
        String username = text(accountInput);
        String password = text(passwordInput);
        messageView.setText("");
        // Trimming in text() means fields holding only spaces also trigger this message.
        if (username.isEmpty() || password.isEmpty()) {
            messageView.setText("请输入账号和密码");
            return;
        }
        setLoading(true);
        String deviceId = ServerConfig.getDeviceId(this);
        new Thread(() -> {
            String error;
            try {
                error = signIn(username, password, deviceId);
            } catch (Throwable e) {
                error = "登录失败: " + e.getMessage();
            }
            String result = error;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setLoading(false);
                if (result == null) {
                    goToMain();
                } else {
                    messageView.setText(result);
                }
            });
        }).start();
    }

    /** Returns null once the account is saved, else the text to show. */
    private String signIn(String username, String password, String deviceId) throws Exception {
        String requestText = new JSONObject().put("account", username).put("password", password)
            .put("deviceId", deviceId).toString();
        Request request = new Request.Builder()
            .url(ServerConfig.getServerUrl() + "/api/device/customer-login")
            .post(RequestBody.create(requestText, ServerConfig.JSON_MEDIA_TYPE))
            .build();
        try (Response response = ServerConfig.CLIENT.newCall(request).execute()) {
            JSONObject env = new JSONObject(ResponseReader.readBody(response.body(), 131072));
            if (!response.isSuccessful() || !env.optBoolean("ok", false)) {
                return env.optString("error", "登录失败");
            }
            JSONObject data = env.getJSONObject("data");
            String token = data.getString("token");
            if (!token.startsWith("dvt_")) {
                return "登录失败";
            }
            ServerConfig.saveAccount(this, ServerConfig.parseAccount(data.getJSONObject("account")), token, deviceId);
            return null;
        }
    }

    private void goToMain() {
        // Skips navigation when this activity is already closing, so MainActivity isn't started
        // from a dying screen.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // CLEAR_TOP closes any activities above an existing MainActivity in the task; finish then
        // drops this screen from the back stack.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    public void setLoading(boolean loading) {
        loginButton.setEnabled(!loading);
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private static String text(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    private static String getOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
