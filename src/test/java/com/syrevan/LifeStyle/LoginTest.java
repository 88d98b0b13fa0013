package com.syrevan.LifeStyle;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void goodCredentialsOpenTheMainScreenWithThePrefsStored() {
        MainActivity main = Stub.login("ana", "ana123");
        SharedPreferences prefs = main.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        assertEquals("1", prefs.getString("numFuncionario", ""));
        assertEquals("LifeStyle Centro", prefs.getString("ginasioActual", ""));
        assertEquals("1", prefs.getString("LifeStyle Centro", ""));
        assertEquals("LifeStyle Centro;LifeStyle Norte", prefs.getString("listOfGyms", ""));
    }
}
