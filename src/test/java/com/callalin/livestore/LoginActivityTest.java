package com.callalin.livestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.TextView;

import com.callalin.livestore.helper.PreferenceHelper;
import com.telvatro.player.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends Base {
    @Test
    public void blankFieldsToastThenGoodInputIsStoredAndOpensHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edt_user)).setText("demo");
        ((TextView) login.findViewById(R.id.edt_pass)).setText("   ");
        login.findViewById(R.id.btn_entrar).performClick();
        assertEquals("Introduce usuario y contraseña", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        ((TextView) login.findViewById(R.id.edt_pass)).setText(" demo123 ");
        login.findViewById(R.id.btn_entrar).performClick();
        assertEquals("demo123", new PreferenceHelper(login).getSharedPreferencePassword());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedUserOnTvSkipsTheFormToTheTvHome() {
        new PreferenceHelper(app()).setSharedPreferenceUsername("demo");
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(login.findViewById(R.id.btn_entrar));
        assertEquals(MainTVActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
