/*
 * Collects log events per topic on the handler's looper thread and uploads them as JSON batches
 * through a LogClient. A what-1 message carries a LogEvent, which is appended to its topic's list.
 * Once that list reaches the event's configured batch size, the oldest batchSize events are posted
 * together. A failed post, or any events still pending after an enqueue, schedules a what-2
 * message five seconds later, which drains every topic in chunks. The maps are read and changed
 * only inside handleMessage, so that work runs on the looper's thread.
 */
package com.tds.common.logging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tds.common.logging.entity.LogConfig;
import com.tds.common.logging.entity.LogEvent;
import com.tds.common.net.LogClient;
import com.tds.common.net.NetConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 按 topic 缓存日志，达到单次条数后批量上传，失败时延迟重试
class LogBatchHandler extends Handler {

    /**
     * Pending events keyed by topic, kept in arrival order; a topic's list is created when its
     * first event arrives.
     */
    Map<String, List<LogEvent>> batches = new HashMap<>();
    /**
     * Sent with every post; nothing in this class adds entries to it.
     */
    Map<String, String> tags = new HashMap<>();
    Map<String, String> headers = new HashMap<>();
    LogClient client;

    public LogBatchHandler(Looper looper) {
        super(looper);

        NetConfig.NetOptions.Builder optionsBuilder = NetConfig.newOptionsBuilder();
        optionsBuilder.setEnabled(false);
        NetConfig.NetOptions options = optionsBuilder.build();

        LogClient.LogClientBuilder clientBuilder = new LogClient.LogClientBuilder();
        clientBuilder.setOptions(options);
        clientBuilder.setUrl("http://log-service.example/logstores/sdk-logs/track");
        client = clientBuilder.build();

        // Headers are filled once here and shared by every upload, whether it comes from enqueue
        // or flushAll.
        headers.put("x-log-apiversion", "0.6.0");
        headers.put("x-log-bodyrawsize", "3145728");//3MB
        headers.put("Content-Type", "application/json");
    }

    /**
     * Caps a topic at 2000 pending events; once the cap is reached, enqueue drops new events for
     * that topic until a flush shrinks the list.
     */
    private boolean isFull(List<LogEvent> batch) {
        if(batch != null && batch.size() >= 2000) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if any topic still holds events; enqueue uses it to decide whether a delayed
     * flush is needed.
     */
    private boolean hasPending() {
        for(Map.Entry<String, List<LogEvent>> batch: batches.entrySet()) {
            if(batch.getValue().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts each topic's events in chunks sized by the first remaining event's config; for
     * example, 25 pending with batchSize 10 gives posts of 10, 10 and 5. On the first failure it
     * schedules another flush and returns, leaving that chunk and every later topic queued for the
     * retry.
     */
    private void flushAll() {
        for(Map.Entry<String, List<LogEvent>> entry: batches.entrySet()) {
            if(entry.getValue() != null) {
                List<LogEvent> events = entry.getValue();
                while(events.size() > 0) {
                    LogConfig config = events.get(0).config;
                    int count = Math.min(events.size(),  config.batchSize);
                    try {
                        List<LogEvent> batch = events.subList(0, count);
                        client.post("", tags, headers, buildPayload(batch));
                        // Events are removed only after post returns without throwing, so a failed
                        // chunk stays queued.
                        events.removeAll(batch);
                    } catch (Exception e) {
                        scheduleFlush();//重试
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adds the event to its topic list and posts the oldest batchSize events as soon as the list
     * reaches that size. Events that arrive while the list already holds 2000 are dropped without
     * being queued.
     */
    private void enqueue(LogEvent event) {
        LogConfig config = event.config;
        List<LogEvent> batch;
        if(batches.containsKey(config.topic)) {
            batch = batches.get(config.topic);
        } else {
            batch = new ArrayList<>();
            batches.put(config.topic, batch);
        }
        if(batch != null) {
            if(isFull(batch)) {
                return;
            }
            batch.add(event);
            // Example: with batchSize 50, adding the 50th event makes the size 50, so events 0 to
            // 49 are posted and then removed.
            if(batch.size() >= config.batchSize) {
                try {
                    List<LogEvent> current = batch.subList(0, config.batchSize);
                    client.post("", tags, headers, buildPayload(current));
                    batch.removeAll(current);
                } catch (Exception e) {
                    // Returning here skips the hasPending check, so a failed upload schedules
                    // exactly one retry flush for this event.
                    scheduleFlush();//重试
                    e.printStackTrace();
                    return;
                }
            }
            // Each enqueue that leaves events behind sends its own delayed flush message, so
            // several may be queued at once.
            if(hasPending()) {//有待完成任务
                scheduleFlush();
            }
        }
    }

    /**
     * Topic, optional source and non-empty tags come from the first event only. Each event adds an
     * entry to __logs__ with its message, optional tag, a fixed log type and the SDK version
     * fields. An empty list returns an empty object.
     */
    private JSONObject buildPayload(List<LogEvent> events) throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray array = new JSONArray();
        for(int i = 0; i < events.size(); i++) {
            LogEvent event = events.get(i);
            LogConfig config = event.config;
            if(i == 0) {
                json.put("__topic__", config.topic);
                if(!TextUtils.isEmpty(config.source)) {
                    json.put("__source__", config.source);
                }
                JSONObject tags = new JSONObject();
                for (Map.Entry<String, String> tag : config.tags.entrySet()) {
                    if(!TextUtils.isEmpty(tag.getValue())) {
                        tags.put(tag.getKey(), tag.getValue());
                    }
                }
                json.put("__tags__", tags);
            }
            JSONObject object = new JSONObject();
            object.put("message", event.message);
            if(!TextUtils.isEmpty(event.tag)) {
                object.put("logTag", event.tag);
            }
            object.put("logType", "Debug");
            // The version code is sent as a string, not as a number.
            object.put("SDK_VERSION_CODE", String.valueOf(config.sdkVersionCode));
            object.put("SDK_VERSION_NAME", config.sdkVersionName);
            array.put(object);
        }
        if(array.length() > 0) {
            json.put("__logs__", array);
        }

        return json;
    }

    /**
     * Queues a what-2 message that runs flushAll after 5000 ms on this handler's looper.
     */
    public void scheduleFlush() {
        sendMessageDelayed(Message.obtain(this, 2), 5000);
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes, and what-1 messages whose obj is not a LogEvent, are ignored.
        if(msg.what != 1 && msg.what != 2) return;

        if(msg.what == 1) {
            Object obj = msg.obj;
            if(!(obj instanceof LogEvent)) {
                return;
            }
            LogEvent event = (LogEvent) obj;
            enqueue(event);
        } else {
            flushAll();
        }
    }
}
