/*
 * Signs a signed-out owner in, after a refused password, and walks through the five shop
 * registration screens against Backend. It checks what each step puts in ConstConfig and the shop
 * Backend stores at the end, including the photo bytes. It then adds a second Bubble, claims it
 * for public charging and registers a shop with no Facebook or Tripadvisor page. pickInDialog
 * picks the first entry of a search result dialog.
 */
package com.cyrara.service.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.cyrara.app.R;
import com.cyrara.app.main.MainActivity;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;
import com.cyrara.resource.db.ServiceDB;
import com.cyrara.resource.utils.Const;
import com.cyrara.service.config.utils.ConstConfig;
import com.cyrara.service.hybrid.HybridService;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopRegistrationTest extends ConfigRun {
    private void pickInDialog() throws Exception {
        // Waits until a dialog is shown, then gives its list 300 ms to lay out rows; before that,
        // getChildAt(0) can be null.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10);
        Host.run(300);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getChildAt(0).performClick();
        Host.run(300);
    }

    @Test
    public void aSignedOutOwnerSignsInAfterAWrongPasswordAndRegistersTheShopThenASecondOne() throws Exception {
        toSignIn();
        Host.type(R.id.pass_edit, "wrong");
        Host.click("Se connecter");
        // Backend.login answers with this message when neither the password nor the token matches;
        // the test waits for the toast that shows it.
        Host.runUntil(() -> "E-mail ou mot de passe incorrect".equals(ShadowToast.getTextOfLatestToast()), 10);
        assertEquals(View.GONE, Host.current().findViewById(R.id.progress_bar).getVisibility());
        signIn();
        // The catalogue reload after the sign-in keeps the hybrid service, with its screen.
        ServiceDB agenda = Const.services.stream().filter(s -> s.code.equals("BUBBLES_SERVICE_AGENDA")).findFirst().get();
        assertEquals(HybridService.class, agenda.activityClass);
        assertEquals(3, ConstConfig.chargeInfos.countries.size());

        address("Café des Vosges", "12 rue de Turenne", "75004", "Paris", 0);
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen2, 10);
        assertEquals("IDF", ConstConfig.region.iso3);
        assertEquals(48.8555, ConstConfig.latitude, 1e-6);
        Host.current().findViewById(R.id.img_1).performClick();
        Host.click("Suivant");
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen3, 10);
        Host.click("Suivant");
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen4, 10);
        // Screen 3 was passed untouched, so these are its default hours: Friday (index 4)
        // 00:00-23:59 and nothing on Sunday (index 6).
        assertEquals(Arrays.asList("00:00", "23:59"), ConstConfig.openingHours.get(4).get(0));
        assertEquals(0, ConstConfig.openingHours.get(6).size());

        // A name with no page, then the right one: each is searched.
        Host.type(R.id.facebook_et, "tuileries");
        Host.click("Chercher sur Facebook");
        Host.runUntil(() -> "Facebook page not found.".equals(ShadowToast.getTextOfLatestToast()), 10);
        Host.type(R.id.facebook_et, "vosges");
        Host.click("Chercher sur Facebook");
        pickInDialog();
        // "1010" is the id of the first page the "vosges" search listed, the one pickInDialog
        // clicked.
        assertEquals("1010", ConstConfig.facebookID);
        Host.click("Chercher sur Tripadvisor");
        pickInDialog();
        Host.type(R.id.description, "Café, prises au comptoir");
        Host.click("Suivant");
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen5, 10);

        // The activity is kept because the picker's result must be delivered to this screen, not
        // to one opened later.
        Activity screen = Host.current();
        Host.click("Choisir une photo");
        Intent picker = Host.external.get(Host.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        byte[] photo = Files.readAllBytes(new File("stubs/data/www/images/shop_cafe_open.png").toPath());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver now returns the photo's bytes for this uri, and receiveResult hands
        // the uri back as if the picker had returned it.
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Host.click("Envoyer");
        Host.runUntil(() -> Host.current() instanceof DefaultPeriodScreen, 20);

        JsonObject shop = backend.shops.get(backend.shops.size() - 1).getAsJsonObject();
        assertEquals("Café des Vosges", shop.get("name").getAsString());
        // Backend.chargeCreate builds the address as address_1, ", ", zip_code, a space and city.
        assertEquals("12 rue de Turenne, 75004 Paris", shop.get("address").getAsString());
        assertEquals("1", shop.get("type").getAsString());
        assertEquals(48.8555, shop.getAsJsonObject("coordinates").get("lat").getAsDouble(), 1e-6);
        assertEquals("00:00", shop.getAsJsonArray("hours").get(0).getAsJsonArray().get(0).getAsJsonArray().get(0).getAsString());
        // chargeCreate copies the likes of the page whose id equals the facebook_id sent.
        assertEquals("1250", shop.getAsJsonObject("facebook").get("likes").getAsString());
        assertEquals("https://www.tripadvisor.fr/cafe-des-vosges", shop.getAsJsonObject("tripadvisor").get("url").getAsString());
        assertArrayEquals(photo, backend.photos.get(shop.get("photo").getAsString().substring(backend.url().length() - 1)));

        // A second Bubble claimed for public charging: its shop, with no page picked, has none.
        BubbleDevice second = new BubbleDevice("F3:07:00:42:00:B0");
        // The new Bubble is added to those the host makes visible, so the selection screen can
        // list it as "Bubble 00B0".
        Host.bubbles.add(second);
        Host.current().onBackPressed();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 10);
        configTile();
        Host.runUntil(() -> Host.current() instanceof BubbleSelectionScreen, 90);
        Host.click("Bubble 00B0");
        Host.runUntil(() -> Host.current() instanceof PinScreen, 10);
        claim(second, "Usage public", "Recharge pour le public");
        Host.current().findViewById(R.id.green_button).performClick();
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen1, 30);
        address("Librairie Carnot", "4 place Carnot", "69002", "Lyon", 0);
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen2, 10);
        Host.current().findViewById(R.id.img_2).performClick();
        Host.click("Suivant");
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen3, 10);
        Host.click("Suivant");
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen4, 10);
        Host.type(R.id.description, "Livres, prises au fond");
        Host.click("Suivant");
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen5, 10);
        Host.click("Envoyer");
        Host.runUntil(() -> Host.current() instanceof DefaultPeriodScreen, 20);
        shop = backend.shops.get(backend.shops.size() - 1).getAsJsonObject();
        assertEquals("Librairie Carnot", shop.get("name").getAsString());
        // chargeCreate adds facebook or tripadvisor only when the sent id or URL matches a page of
        // charge.json, so with no page picked neither key is set.
        assertFalse(shop.has("facebook") || shop.has("tripadvisor"));
    }
}
