/*
 * Opens the Agenda page from tile "3" and fires onPageFinished by hand. It then feeds the bridge
 * messages through pageSends and reads what the app sent back to the page through pageRan. It
 * checks the ready and handler answers, the choice between two Bubbles, pause, resume and back,
 * and the ten-second limit for ready.
 */
package com.cyrara.service.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.app.main.MainActivity;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The Agenda service's page; the host's web view runs no script, so the test plays the page's part. */
public class HybridTest extends RunOnPhone {
    /**
     * Checks that the page URL carries the device id, then calls the client's onPageFinished
     * itself, after which the script run must hold the bridge's ready event.
     */
    private void openPage() throws Exception {
        openNewTile("3");
        Host.runUntil(() -> Host.current() instanceof HybridService, 10);
        Host.run(300);
        WebView web = (WebView) Host.current().findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(web);
        assertEquals(backend.url() + "hybrid/index.html?device_id=" + Const.deviceID, page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        assertTrue(pageRan().contains("WebViewJavascriptBridgeReady"));
    }

    @Test
    public void thePagesReadyAndHandlersAreAnsweredThroughTheBridge() throws Exception {
        openPage();
        pageSends("{\"handlerName\":\"ready\",\"callbackId\":\"js_1\"}");
        assertEquals(View.VISIBLE, Host.current().findViewById(R.id.service_content).getVisibility());
        // The answer to a message carries its callbackId as responseId.
        assertTrue(pageRan(), pageRan().contains("\"responseId\":\"js_1\""));
        pageSends("{\"handlerName\":\"getVersion\",\"data\":null,\"callbackId\":\"js_2\"}");
        assertTrue(pageRan(), pageRan().contains("js_2") && pageRan().contains("1.1.1.0"));
        pageSends("{\"handlerName\":\"openURI\",\"data\":{\"uri\":\"https://www.example.com/agenda\"},\"callbackId\":\"js_3\"}");
        assertEquals("https://www.example.com/agenda", lastOutside().getDataString());
        // A uri that no app opens: the page hears so.
        shadowOf(Host.app()).checkActivities(true);
        pageSends("{\"handlerName\":\"openURI\",\"data\":{\"uri\":\"nothing:agenda\"},\"callbackId\":\"js_5\"}");
        shadowOf(Host.app()).checkActivities(false);
        // The response data is JSON inside the script's string, so its quotes show escaped.
        assertTrue(pageRan(), pageRan().contains("js_5") && pageRan().contains("\\\"success\\\":false"));
        // Sent before any Bubble is chosen, this write is answered with success false.
        pageSends("{\"handlerName\":\"writeIfNotification\",\"data\":{\"glowing\":2},\"callbackId\":\"js_4\"}");
        assertTrue(pageRan(), pageRan().contains("\\\"success\\\":false"));

        // Of two Bubbles in range, the one the page chooses lights up, after the stats runs of the scans.
        BubbleDevice chosen = new BubbleDevice("F3:07:00:42:00:B0");
        Host.bubbles.add(chosen);
        bubbleInRange("F3:07:00:42:00:A8");
        pageSends("{\"handlerName\":\"chooseBubble\",\"data\":\"\\\"F3:07:00:42:00:B0\\\"\\n\"}");
        Host.runUntil(() -> chosen.statsDeleted > 0 && bubble.statsDeleted > 0, 60);
        pageSends("{\"handlerName\":\"writeIfNotification\",\"data\":{\"colorR\":\"FF\",\"colorG\":\"00\",\"colorB\":\"FF\",\"glowing\":2,"
                + "\"intMin\":100,\"intMax\":1000,\"timestamp\":0,\"ttl\":2}}");
        Host.runUntil(() -> chosen.ifNotification != null, 30);
        // Only the Bubble the page chose gets the notification; the other one stays untouched.
        assertNull(bubble.ifNotification);
    }

    @Test
    public void thePageHearsPauseAndResumeAndItsAnswerToBackClosesTheScreen() throws Exception {
        openPage();
        // The count is taken first so that closing the screen can be shown to remove exactly one
        // observer.
        int observers = Const.bubblesListObservable.countObservers();
        pageSends("{\"handlerName\":\"ready\"}");
        Host.home();
        assertTrue(pageRan(), pageRan().contains("\"handlerName\":\"onPause\""));
        Host.comeBack();
        assertTrue(pageRan(), pageRan().contains("\"handlerName\":\"onResume\""));
        backAnswered("onBackPressed", "null");
        assertEquals("the closed screen hears the Bubbles no more", observers - 1, Const.bubblesListObservable.countObservers());
    }

    @Test
    public void withNoReadyInTenSecondsTheScreenCloses() throws Exception {
        openPage();
        // 10500 ms is just past the ten seconds the screen waits for ready.
        Host.run(10500);
        assertEquals("Le service ne répond pas", ShadowToast.getTextOfLatestToast());
        Host.runUntil(() -> Host.current() instanceof MainActivity, 5);
    }
}
