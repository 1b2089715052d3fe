/*
 * Turns Android touch events into per-frame dispatch over the engine's element tree. AddTouch
 * records the latest state and position, mapped into game coordinates, and queues each event when
 * touch sequencing is on. UpdateTouch, run once per frame, takes one queued event or else the
 * current state and walks the tree, children before parents and last element first, handing each
 * eligible element to InvokeTouch. Shared block flags, cleared at the start of each walk, let an
 * element that handles an event and blocks touch keep that event from elements visited after it.
 * After the walk, one-shot down, move and up states fall back to hold or none.
 */
package com.engine.openglesengine.event;

import android.view.MotionEvent;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.display.ContainerFBO;

import java.util.ArrayList;
import java.util.List;

public class TouchObject {
    private static TouchObject instance = null;
    private final int BLOCK_FLAG_DOWN = 0;
    private final int BLOCK_FLAG_CLICK = 1;
    private final int BLOCK_FLAG_UP = 2;
    private final int BLOCK_FLAG_ENTER = 3;
    private final int BLOCK_FLAG_MOVE = 4;
    /**
     * Events queued by AddTouch when GlobalData.enableTouchSequence is on. UpdateTouch removes one
     * from the front per call, so each queued event gets its own frame.
     */
    private List<TouchInfo> touchEventList;
    private boolean isSettingState = false;
    private TouchTypeEnum touchState;
    private int X = 0;
    private int Y = 0;
    /**
     * Raw view coordinates of the latest event and of the last down. checkMove compares these, so
     * its threshold is in screen pixels, not game units.
     */
    private int curX;
    private int curY;
    private int downX;
    private int downY;
    private boolean blockFlag[] = new boolean[5];
    private TouchObject() {
        touchEventList = new ArrayList<TouchInfo>();
        setTouchState(TouchTypeEnum.touchNone, true);
    }

    /**
     * Sends one element the events implied by state, honouring and updating blockFlag. touchHold
     * falls through every branch and sends nothing. x and y are the coordinates the caller
     * received, not the ones passed to the element's children.
     */
    private void InvokeTouch(BaseObject p, TouchTypeEnum state, int x, int y) {
        if (p == null) {
            return;
        }
        if (state == TouchTypeEnum.touchDown) {
            boolean isTouchBlock = false;
            if (!blockFlag[BLOCK_FLAG_DOWN]) {
                isTouchBlock = p.touchInvoke(state, x, y);
            }
            // touchOn is set even when down was blocked, so the element can still get a click, an
            // up or a cancel later.
            p.setTouchOn(true);
            if (isTouchBlock) {
                if (p.isBlockTouch()) {
                    blockFlag[BLOCK_FLAG_DOWN] = true;
                }
            }
        } else if (state == TouchTypeEnum.touchMove) {
            if (!blockFlag[BLOCK_FLAG_ENTER] && !p.isTouchOn()) {
                boolean isTouchBlock = p.touchInvoke(TouchTypeEnum.touchEnter, x, y);
                p.setTouchOn(true);
                if (isTouchBlock) {
                    if (p.isBlockTouch()) {
                        blockFlag[BLOCK_FLAG_ENTER] = true;
                    }
                }
            }
            if (!blockFlag[BLOCK_FLAG_MOVE]) {
                boolean isTouchBlock = p.touchInvoke(state, x, y);
                if (isTouchBlock) {
                    if (p.isBlockTouch()) {
                        blockFlag[BLOCK_FLAG_MOVE] = true;
                    }
                }
            } else {
                triggerTouchCancel(p, x, y);
            }
        } else if (state == TouchTypeEnum.touchUp) {
            boolean exCancel = false;
            // Click needs the element still touched and the pointer within 10 pixels of the down
            // point. If an element earlier in the walk blocked click, this one is cancelled
            // instead.
            if (p.isTouchOn() && !checkMove()) {
                if (blockFlag[BLOCK_FLAG_CLICK]) {
                    exCancel = true;
                    triggerTouchCancel(p, x, y);
                } else {
                    boolean isTouchBlock = p.touchInvoke(TouchTypeEnum.click, x, y);
                    if (isTouchBlock) {
                        if (p.isBlockTouch()) {
                            blockFlag[BLOCK_FLAG_CLICK] = true;
                        }
                    }
                }
            }
            if (!blockFlag[BLOCK_FLAG_UP]) {
                boolean isTouchBlock = p.touchInvoke(state, x, y);
                if (isTouchBlock) {
                    if (p.isBlockTouch()) {
                        blockFlag[BLOCK_FLAG_UP] = true;
                    }
                }
            } else if (!exCancel){
                triggerTouchCancel(p, x, y);
            }
            p.setTouchOn(false);
        } else if (state == TouchTypeEnum.touchCancel) {
            triggerTouchCancel(p, x, y);
        }
    }

    // true once the pointer has moved at least 10 pixels from the down point
    private boolean checkMove() {
        // Squared distance avoids a square root. Down (0,0) and current (6,8) give 36 + 64 = 100,
        // which counts as moved; (6,7) gives 85 and does not.
        return (downX - curX) * (downX - curX) + (downY - curY) * (downY - curY) >= 100;
    }

    public static TouchObject getInstance(){
        if(instance == null){
            instance = new TouchObject();
        }
        return instance;
    }

    private void resetTouchFlag() {
        blockFlag[BLOCK_FLAG_DOWN] = false;
        blockFlag[BLOCK_FLAG_CLICK] = false;
        blockFlag[BLOCK_FLAG_UP] = false;
        blockFlag[BLOCK_FLAG_ENTER] = false;
        blockFlag[BLOCK_FLAG_MOVE] = false;
    }

    private void setTouchState(TouchTypeEnum newState, boolean addToList) {
        // A non-queuing reset is dropped if another call is in the middle of assigning the state.
        // Calls from AddTouch pass true and always go through.
        if (!addToList && isSettingState) {
            return;
        }
        isSettingState = true;
        touchState = newState;
        isSettingState = false;
        if (addToList && GlobalData.enableTouchSequence) {
            touchEventList.add(new TouchInfo(touchState, X, Y));
        }
    }

    private void triggerTouchCancel(BaseObject element, int x, int y) {
        if (element == null) {
            return;
        }
        if (element.isTouchOn()) {
            element.touchInvoke(TouchTypeEnum.touchCancel, x, y);
        }
        element.setTouchOn(false);
    }

    private void updateElementsTouch(int x, int y, TouchTypeEnum touchState, List<BaseObject> elementList) {
        if (elementList == null || elementList.size() <= 0) {
            return;
        }
        BaseObject element;
        // Walks from the last element to the first, so later elements get the first chance to
        // block. The size check skips indexes left past the end when a handler removes elements
        // during the walk.
        for (int k = elementList.size() - 1; k >= 0; k--) {
            if (k >= elementList.size()) {
                continue;
            }
            element = elementList.get(k);
            if (element == null || !element.isTouchEnable() || !element.isVisible() || element.getOpacity() <= 0) {
                continue;
            }
            TouchTypeEnum touchStateTmp = touchState;
            // A point outside the element turns the event into touchCancel for the element and its
            // whole subtree, ending any touch it held.
            if (!element.isPointIn(x, y)) {
                touchStateTmp = TouchTypeEnum.touchCancel;
            }
            int finalX = x;
            int finalY = y;
            // Children of a ContainerFBO are hit-tested in the container's local space. For
            // example, x 150 with the container at 100 becomes 50.
            if (element instanceof ContainerFBO) {
                finalX = (int) (x - element.getCurPosX());
                finalY = (int) (y - element.getCurPosY());
            }
            // Children are dispatched before their parent, so a blocking child keeps the event
            // from its parent.
            updateElementsTouch(finalX, finalY, touchStateTmp, element.getElementList());
            InvokeTouch(element, touchStateTmp, x, y);
        }
    }

    public boolean AddTouch(MotionEvent event) {
        int action = event.getAction();
        curX = (int) event.getX();
        curY = (int) event.getY();
        // Example: raw x 240, global offset 40 and zoom 2 give X = (240 - 40) / 2 = 100.
        X = (int) ((curX - GlobalData.globalOffsetX) / GlobalData.globalZoom);
        Y = (int) ((curY - GlobalData.globalOffsetY) / GlobalData.globalZoom);
        if (action == MotionEvent.ACTION_DOWN) {
            downX = curX;
            downY = curY;
            setTouchState(TouchTypeEnum.touchDown, true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Movement under the threshold is reported as touchHold, so small jitter sends no move
            // events.
            if (checkMove()) {
                setTouchState(TouchTypeEnum.touchMove, true);
            } else {
                setTouchState(TouchTypeEnum.touchHold, true);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            setTouchState(TouchTypeEnum.touchUp, true);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setTouchState(TouchTypeEnum.touchCancel, true);
            return false;
        } else {
            return false;
        }
        return true;
    }

    public void UpdateTouch() {
        int calX = X, calY = Y;
        TouchTypeEnum touchStateNew = touchState;
        if (GlobalData.enableTouchSequence && touchEventList.size() > 0) {
            TouchInfo touchInfo =  touchEventList.remove(0);
            touchStateNew = touchInfo.state;
            calX = touchInfo.x;
            calY = touchInfo.y;
        }
        if (touchStateNew == TouchTypeEnum.touchNone) {
            return;
        } else {
            resetTouchFlag();
            updateElementsTouch(calX, calY, touchStateNew, GlobalData.eg.getElementList());
            // The reset applies only if no newer event has changed touchState since. Down and move
            // then become hold, and up becomes none, so each is dispatched once; hold is still
            // walked every frame.
            if (touchState == touchStateNew) {
                if (touchStateNew == TouchTypeEnum.touchDown) {
                    setTouchState(TouchTypeEnum.touchHold, false);
                } else if (touchStateNew == TouchTypeEnum.touchUp) {
                    setTouchState(TouchTypeEnum.touchNone, false);
                } else if (touchStateNew == TouchTypeEnum.touchMove) {
                    setTouchState(TouchTypeEnum.touchHold, false);
                }
            }
            // Queued touch callbacks run after dispatch and the list is then cleared. The loop
            // re-reads size, so callbacks added while it runs also execute before the clear.
            for (int i = 0; i < GlobalData.touchCBList.size(); i++) {
                GlobalData.touchCBList.get(i).Invoke();
            }
            GlobalData.touchCBList.clear();
        }
    }
}
