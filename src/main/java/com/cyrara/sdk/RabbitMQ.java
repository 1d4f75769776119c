package com.cyrara.sdk;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Stats runs on the chosen bubble and their upload to the broker, and the firmware check.
 */
public class RabbitMQ {

    protected static final String STATS_QUEUE = "bubbles.stats";
    protected static final String FIRMWARE_QUEUE = "bubbles.firmware.";

    protected static boolean abortFirmwareUpdate = false;

    /**
     * With null, starts a stats run on the chosen bubble: the stats file is closed, then read.
     * Bypassing the scan wait, since the scan itself waits for this run. Returns false when no
     * bubble is chosen.
     * With the stats read off the bubble (hex), publishes them to the broker, then deletes them on
     * the bubble, which ends the run. Returns false when they could not be published.
     */
    protected static boolean statsScenario(String stats) {
        String address = Bubbles.instance.getChosenBubble();
        if (stats == null) {
            if (address == null)
                return false;
            Bubbles.instance.bleHandler.addDatasWithBypass(BleDatas.closeStatsFile());
            Bubbles.instance.bleHandler.addDatasWithBypass(BleDatas.readStats());
            return true;
        }

        JsonObject message = new JsonObject();
        message.addProperty("address", address);
        message.addProperty("date", new Date().getTime());
        message.addProperty("stats", stats);
        try {
            Connection connection = connect();
            try {
                Channel channel = connection.createChannel();
                channel.queueDeclare(STATS_QUEUE, true, false, false, null);
                channel.basicPublish("", STATS_QUEUE, null, message.toString().getBytes("UTF-8"));
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            ML.e("SDK", "Stats not published: " + e);
            // The stats stay on the bubble for the next run.
            ScanHandler.myStatsNotify(false);
            return false;
        }
        Bubbles.instance.bleHandler.addDatasWithBypass(BleDatas.deleteStats());
        return true;
    }

    /**
     * Looks on the broker for a firmware waiting for the chosen bubble and, unless the update is
     * aborted meanwhile, hands it to the DFU service.
     */
    protected static void checkFirmwareUpdate() {
        abortFirmwareUpdate = false;
        final String address = Bubbles.instance.getChosenBubble();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetResponse firmware;
                    Connection connection = connect();
                    try {
                        Channel channel = connection.createChannel();
                        channel.queueDeclare(FIRMWARE_QUEUE + address, true, false, false, null);
                        firmware = channel.basicGet(FIRMWARE_QUEUE + address, true);
                    } finally {
                        connection.close();
                    }
                    if (firmware == null || abortFirmwareUpdate)
                        return;
                    File file = new File(Bubbles.instance.ctx.getCacheDir(), "firmware.zip");
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(firmware.getBody());
                    out.close();
                    Bubbles.instance.ctx.startService(new Intent(Bubbles.instance.ctx, DfuService.class)
                            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                            .putExtra(DfuBaseService.EXTRA_FILE_PATH, file.getPath()));
                } catch (Exception e) {
                    ML.e("SDK", "Firmware check failed: " + e);
                }
            }
        }).start();
    }

    private static Connection connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(System.getProperty("cyrara.amqp.url", BuildConfig.RABBIT_MQ_URL));
        factory.setConnectionTimeout(5000);
        return factory.newConnection();
    }
}
