package com.cyrara.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkTest {

    private static byte[] bytes(String hex) {
        return BleDatas.hexStringToByteArray(hex.replace(" ", ""));
    }

    @Test
    public void payloadsForTheBubble() {
        BleDatas owner = BleDatas.writeOwnerName("Pixel", "1234", 1);
        assertEquals(BleDatas.CHARAC_FA03, owner.characType);
        assertArrayEquals(bytes("D2 04 01 50 69 78 65 6C 00 00 00 00 00 00 00 00 00 00 00"), owner.array);

        BleDatas schedule = BleDatas.writePeriodSchedule(1, 1, 60, 120, 0, -1, -1, 0, -1, -1, 0, -1, -1);
        assertEquals(BleDatas.CHARAC_FA01, schedule.characType);
        assertArrayEquals(bytes("08 01 00 00 3C F0 20"), java.util.Arrays.copyOf(schedule.array, 7));

        assertArrayEquals(bytes("0E 00 01 00 42"), BleDatas.writeBeaconMajor("F3:07:00:42:00:A8").array);
    }

    @Test
    public void anAnswerWithoutSuccessReadsAsText() {
        assertTrue(new Gson().fromJson("{\"scenario_id\":\"IBC00ISC7\"}", ScenarioResponse.class).toString().startsWith("{success: null"));
    }

    @Test
    public void withoutTheAppKeyEveryCallIsRefusedAndTheUuidsGivenStayAsTheyAre() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        List<UUID> given = Arrays.asList(UUID.fromString("F3077ABE-93AC-465A-ACF1-67F080CB7AEF"));
        for (int call = 0; call < 2; call++) {
            try {
                Bubbles.getInstance(app, null, null, true, given);
                fail("no key, no SDK");
            } catch (BubblesException e) {
                assertEquals("Application Key not found: do you add meta-data tag?", e.getMessage());
            }
        }
        assertEquals(1, given.size());
    }

    private final String[] received = new String[2];

    private ScenarioResponse askScenario(String major) throws Exception {
        final ScenarioResponse[] answer = new ScenarioResponse[1];
        RestAdapterFactory.restAdapter("the-key").create(WebServices.class).scenario("F3077ABE93AC465AACF167F080CB7AEF", major, "0001",
                "ENTER", "fr_FR", "Android", null, null, "token", "+0100", "48.85", "2.35", new Callback<ScenarioResponse>() {
                    @Override public void success(ScenarioResponse r, Response response) {
                        answer[0] = r;
                    }

                    @Override public void failure(RetrofitError error) {
                        throw error;
                    }
                });
        for (int i = 0; answer[0] == null && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    @Test
    public void scenarioAnswersReadFromTheBeaconApi() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/scenario", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("X-Api-Key");
            received[1] = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            // Major 0002 gets a URI scenario without any URI, which the SDK refuses.
            String uri = received[1].contains("major=0002") ? "{}" : "{\"default\":\"geo:48.85,2.35\"}";
            byte[] body = ("{\"success\":true,\"scenario_id\":\"IBC00ISC7\",\"scenario_history_id\":\"h1\","
                    + "\"notification_text\":\"Bienvenue\",\"type\":\"URI\",\"uri\":" + uri + "}").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("cyrara.beacon.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            ScenarioResponse good = askScenario("0001");
            assertEquals("the-key", received[0]);
            assertTrue(received[1].contains("uuid=F3077ABE93AC465AACF167F080CB7AEF&major=0001"));
            assertTrue(good.hasAction());
            assertEquals("geo:48.85,2.35", good.uri._default);

            assertFalse(askScenario("0002").hasAction());
        } finally {
            server.stop(0);
            System.clearProperty("cyrara.beacon.url");
        }
    }
}
