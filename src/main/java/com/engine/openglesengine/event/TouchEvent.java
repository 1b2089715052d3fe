package com.engine.openglesengine.event;

import android.graphics.Point;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.engine.openglesengine.base.GlobalData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The script handlers of one element, several per touch type. Handlers fire through
 * GlobalData.touchCBList after the dispatch pass, so scripts do not change the tree mid-walk.
 */
public class TouchEvent {
    private final Map<TouchTypeEnum, List<CallbackInfo>> handlers = new EnumMap<>(TouchTypeEnum.class);

    public void addTouchEvent(TouchTypeEnum tte, V8Function func, Object arg, V8Object thisArg) {
        List<CallbackInfo> list = handlers.get(tte);
        if (list == null) {
            list = new ArrayList<>();
            handlers.put(tte, list);
        }
        list.add(new CallbackInfo(func, arg, thisArg));
    }

    /**
     * Returns the number of handlers left, all types together.
     */
    public int removeTouchEvent(TouchTypeEnum tte, V8Function func) {
        List<CallbackInfo> list = handlers.get(tte);
        if (list != null) {
            for (Iterator<CallbackInfo> it = list.iterator(); it.hasNext(); ) {
                CallbackInfo info = it.next();
                if (info.Equals(func)) {
                    info.destroy();
                    it.remove();
                }
            }
        }
        int count = 0;
        for (List<CallbackInfo> l : handlers.values()) {
            count += l.size();
        }
        return count;
    }

    public boolean touchEffective(TouchTypeEnum tte) {
        List<CallbackInfo> list = handlers.get(tte);
        return list != null && !list.isEmpty();
    }

    /**
     * Queues the handlers of this type; true when there was one.
     */
    public boolean invokeTouch(TouchTypeEnum tte, Point p) {
        if (!touchEffective(tte)) {
            return false;
        }
        for (CallbackInfo info : handlers.get(tte)) {
            GlobalData.touchCBList.add(new TouchCallback(info, p.x, p.y));
        }
        return true;
    }
}
