package com.cyrara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StatsTest extends RunOnPhone {
    private static final String ADDRESS = "F3:07:00:42:00:09";

    private static Connection broker() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(System.getProperty("cyrara.amqp.url"));
        return factory.newConnection();
    }

    @Test
    public void theStatsOfABubbleArePublishedThenDeletedAndHomeShowsTheCounts() throws Exception {
        home();
        try (Connection connection = broker()) {
            Channel channel = connection.createChannel();
            channel.queueDeclare(RabbitMQ.STATS_QUEUE, true, false, false, null);
            channel.queuePurge(RabbitMQ.STATS_QUEUE);
            bubbleInRange(ADDRESS);
            Host.runUntil(() -> Host.current().findViewById(R.id.stats_rl).getVisibility() == View.VISIBLE, 60);
            assertEquals("1", ((TextView) Host.current().findViewById(R.id.stats_txt_1)).getText().toString());
            assertEquals("0", ((TextView) Host.current().findViewById(R.id.stats_txt_2)).getText().toString());
            JsonObject stats = null;
            for (GetResponse published; (published = channel.basicGet(RabbitMQ.STATS_QUEUE, true)) != null && stats == null; ) {
                JsonObject message = JsonParser.parseString(new String(published.getBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (ADDRESS.equals(message.get("address").getAsString()))
                    stats = message;
            }
            assertNotNull("published for this bubble", stats);
            assertEquals("the sessions counted on the device", "0100", stats.get("stats").getAsString().substring(0, 4));
            assertEquals("then deleted on the device", 1, bubble.statsDeleted);
        }
    }
}
