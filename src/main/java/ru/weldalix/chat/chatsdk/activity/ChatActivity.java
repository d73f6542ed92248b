/*
 * Shows the chat screen. onCreate inflates the layout, looks up the toolbar and operator views,
 * and hands auth data, config, token, push id and a new-config flag to a ChatFragment placed in
 * fragment_holder. start packs these values into intent extras, and onCreate reads them back,
 * asking overridable getters for any that are missing. A static flag set by
 * resetSessionForTestApp, when the debug-mode resource is true, reaches the next start as
 * IS_NEW_CONFIG. The views found are exposed through IChatHolder.
 */
package ru.weldalix.chat.chatsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.fragment.ChatFragment;
import ru.weldalix.chat.chatsdk.util.Utils;

/**
 * Activity, где отображён чат
 */

public class ChatActivity extends AppCompatActivity implements IChatHolder {

	@Nullable
	protected Toolbar toolbar;

	@Nullable
	protected ImageView operatorAvatar;

	@Nullable
	protected TextView operatorName;

	@Nullable
	private TextView operatorIsTyping;

	@Nullable
	protected ImageView ratingButton;

	@Nullable
	protected ImageView videoCallButton;

	@Nullable
	protected ImageView saveChatButton;

	@Nullable
	protected FrameLayout fragmentHolder;

	protected ChatFragment chatFragment;
	/**
	 * Static, so it is shared by every call of start until start clears it.
	 */
	static boolean isNewConfig = false;

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nchat_activity_chat);
		toolbar = findViewById(R.id.chat_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		operatorAvatar = findViewById(R.id.operator_avatar);
		operatorName = findViewById(R.id.operator_name);
		operatorIsTyping = findViewById(R.id.operator_is_typing);
		ratingButton = findViewById(R.id.rating_button);
		// videoCallButton stays null unless the theme attribute is true, so getVideoCallButton can
		// return null.
		if(Utils.getBooleanFromTheme(this, R.attr.nchat_toolbar_video_call_available)) {
			videoCallButton = findViewById(R.id.video_call_button);
		}
		saveChatButton = findViewById(R.id.send_chat_history);

		AuthData authData = null;
		Config config = null;
		String appToken = null;
		String appPushId = null;
		// Read only from the intent and false when absent; start writes it after resetSessionForTestApp.
		boolean newConfig = false;
		Bundle bundleExtra = getIntent().getExtras();
		if (bundleExtra != null) {
			authData = bundleExtra.getParcelable("AUTH_DATA_EXTRA");
			appToken = bundleExtra.getString("APP_TOKEN_EXTRA", null);
			config = bundleExtra.getParcelable("CONFIG_EXTRA");
			appPushId = bundleExtra.getString("APP_PUSH_ID", null);
			newConfig = bundleExtra.getBoolean("IS_NEW_CONFIG", false);
		}

		// Each value missing from the intent falls back to its getter. These return null here, so
		// a subclass can override them to supply values that start did not pass.
		if (authData == null) {
			authData = getAuthData();
		}
		if (appToken == null) {
			appToken = getAppToken();
		}
		if (config == null) {
			config = getConfig();
		}
		if (appPushId == null) {
			appPushId = getAppPushId();
		}

		fragmentHolder = findViewById(R.id.fragment_holder);
		final FragmentManager fragmentManager = getSupportFragmentManager();

		// After the activity is recreated, the fragment manager already holds a ChatFragment in
		// fragment_holder and that one is reused. A new fragment, built from the values above, is
		// made only when none exists.
		chatFragment = (ChatFragment) fragmentManager.findFragmentById(R.id.fragment_holder);
		if (chatFragment == null) {
			chatFragment = ChatFragment.newInstance(authData, config, appToken, appPushId, newConfig);
			fragmentManager.beginTransaction().replace(fragmentHolder.getId(), chatFragment).commit();
		}
	}

	/**
	 * Запускает этот Activity
	 *
	 * @param context Контекст, на основе которого запускается Activity
	 */
	public static void start(@NonNull final Context context,
			@Nullable final AuthData authData, @Nullable final Config config,
			@Nullable final String appToken, @Nullable final String appPushId) {
		final Intent intent = new Intent(context, ChatActivity.class);
		if (authData != null) {
			intent.putExtra("AUTH_DATA_EXTRA", authData);
		}
		if (appToken != null) {
			intent.putExtra("APP_TOKEN_EXTRA", appToken);
		}
		if (config != null) {
			intent.putExtra("CONFIG_EXTRA", config);
		}
		if (appPushId != null) {
			intent.putExtra("APP_PUSH_ID", appPushId);
		}
		// The flag is copied into the intent and then cleared. For example, reset sets true and
		// the next start sends true; a later plain start sends false.
		intent.putExtra("IS_NEW_CONFIG", isNewConfig);
		isNewConfig = false;
		context.startActivity(intent);
	}

	/**
	 * @return AuthData для текущего юзера.
	 */
	@Nullable
	public AuthData getAuthData() {
		// Returns null, so without an override the value comes only from the intent.
		return null;
	}

	/**
	 * @return Апи токен
	 */
	@Nullable
	public String getAppToken() {
		return null;
	}

	/**
	 * @return Конфигурация чата
	 */
	@Nullable
	public Config getConfig() {
		return null;
	}

	/**
	 * @return push id
	 */
	@Nullable
	public String getAppPushId() {
		return null;
	}

	/**
	 * These return the views found in onCreate, so they are null before onCreate runs or when
	 * findViewById finds no matching view.
	 */
	@Override
	public ImageView getOperatorAvatarImageView() {
		return operatorAvatar;
	}

	@Override
	public TextView getOperatorNameTextView() {
		return operatorName;
	}

	@Override
	public ImageView ratingButton() {
		return ratingButton;
	}

	@Override
	public TextView getOperatorIsTypingTextView() {
		return operatorIsTyping;
	}

	@Override
	public ImageView getVideoCallButton() {
		return videoCallButton;
	}

	@Override
	public ImageView getSaveChatButton() {
		return saveChatButton;
	}

	@Override
	@Nullable
	public Toolbar getToolbar() {
		return toolbar;
	}

    public static void resetSessionForTestApp(@NonNull final Context context, @Nullable final AuthData authData,
            @Nullable final Config config, @Nullable final String appToken, @Nullable final String appPushId) {
        // Only when the nchat_debug_mode resource is true is the flag set and the activity
        // started. Otherwise a short toast is shown and nothing starts.
        if (context.getResources().getBoolean(ru.weldalix.chatapi.R.bool.nchat_debug_mode)) {
            isNewConfig = true;
		    start(context, authData, config, appToken, appPushId);
        } else {
            Toast.makeText(context,
                           "resetSessionForTestApp используется только для дебаг режима",
                           Toast.LENGTH_SHORT).show();
        }
	}
}
