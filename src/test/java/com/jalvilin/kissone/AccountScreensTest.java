package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The screens added to the account area: settings, name editor, avatar picker. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("kissone.server", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AccountManager.getInstance().signOut(app);
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void settingsShowTheLoginTypeAndDeletingTheAccountSignsOut() throws Exception {
        // A WeChat login makes a user whose login type is 3.
        Map<String, String> params = new HashMap<>();
        params.put("code", "wx-code");
        Object[] user = new Object[1];
        new ApiCommon(app).wxLogin(params, data -> user[0] = data.data);
        waitFor(() -> user[0] != null);
        AccountManager.getInstance().setUser(app, (UserInfo) user[0]);

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RecyclerView list = setting.findViewById(R.id.recycle_view);
        waitFor(() -> "已绑定".equals(weChatRow(list)));
        assertEquals("已绑定", weChatRow(list));

        setting.didSelectedAtIndex(4, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreed).performClick();
        waitFor(() -> !AccountManager.getInstance().isUserLogin(app));
        assertFalse(AccountManager.getInstance().isUserLogin(app));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    private static String weChatRow(RecyclerView list) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(3);
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.cell_content)).getText().toString();
    }

    @Test
    public void theNameEditorReturnsTheEditedText() {
        Intent intent = new Intent(app, SettingTitleActivity.class);
        intent.putExtra("text", "Mia");
        intent.putExtra("title", "Nickname");
        SettingTitleActivity editor = Robolectric.buildActivity(SettingTitleActivity.class, intent).setup().get();
        EditText text = editor.findViewById(R.id.edit_text);
        assertEquals("Mia", text.getText().toString());

        text.setText("Mia Rose");
        editor.findViewById(R.id.navi_right_text_item).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Mia Rose", shadowOf(editor).getResultIntent().getStringExtra("newText"));
    }

    @Test
    public void aPresetAvatarIsUploadedAndBothPathsComeBack() throws Exception {
        UserHeadPickerActivity picker = Robolectric.buildActivity(UserHeadPickerActivity.class).setup().get();
        picker.findViewById(R.id.preset_btn).performClick();
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(CustomIconsActivity.class.getName(), started.getComponent().getClassName());

        Intent chosen = new Intent();
        chosen.putExtra("resId", R.raw.custom_icon3);
        chosen.putExtra("url", "android.resource://" + app.getPackageName() + "/" + R.raw.custom_icon3);
        shadowOf(picker).receiveResult(started, Activity.RESULT_OK, chosen);
        waitFor(picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(chosen.getStringExtra("url"), result.getStringExtra("image_path"));
        assertTrue(result.getStringExtra("url").startsWith(server.baseUrl() + "/files/head/"));
    }
}
