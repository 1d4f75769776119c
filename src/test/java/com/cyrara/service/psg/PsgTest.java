/*
 * Opens the PSG tile "4" and the taxi tile "5" and checks that each splash leads to its screen.
 * For PSG, it answers the page's serverUrl call through the bridge and pulls the JSON out of the
 * script the app ran. It then calls that URL with its API key, as the page's script would, and
 * reads the match data Backend serves from psg.json.
 */
package com.cyrara.service.psg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;
import com.cyrara.service.taxi.SplashTaxi;
import com.cyrara.service.taxi.TaxiService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class PsgTest extends RunOnPhone {
    @Test
    public void thePageGetsTheMatchDataFromTheServerUrlAndBackReturnsHome() throws Exception {
        openNewTile("4");
        splashLeftAndFound(SplashPSG.class, PSGService.class);
        WebView web = (WebView) Host.current().findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(web);
        assertEquals("file:///android_asset/web/index.html", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        pageSends("{\"handlerName\":\"serverUrl\",\"callbackId\":\"js_1\"}");
        Matcher answer = Pattern.compile("\"responseData\":\"(.*)\"}\\);$").matcher(pageRan());
        assertTrue(pageRan(), answer.find());
        JsonObject server = JsonParser.parseString(answer.group(1).replace("\\\"", "\"").replace("\\/", "/")).getAsJsonObject();

        // What the page's script does with it.
        HttpURLConnection request = (HttpURLConnection) new URL(server.get("url").getAsString()).openConnection();
        // Backend.handle refuses any route with 403 unless the x-api-key header equals its key.
        request.setRequestProperty("X-Api-Key", server.get("apiKey").getAsString());
        assertEquals(200, request.getResponseCode());
        JsonObject data = JsonParser.parseReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("Paris SG", data.getAsJsonArray("matches").get(0).getAsJsonObject().get("home").getAsString());

        backAnswered("backbuttonEvent", "\"home\"");
    }

    @Test
    public void theTaxiTileOpensItsScreen() throws Exception {
        openNewTile("5");
        splashLeftAndFound(SplashTaxi.class, TaxiService.class);
    }
}
