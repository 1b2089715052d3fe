/*
 * Holds the shared state of a displayable node (position, scale, opacity, angle, size, anchor,
 * visibility) together with its touch handlers and timed move, scale, rotate and fade animations.
 * Each frame, update() first starts the next queued step of a sequence. It then advances each
 * running animation, either by wall-clock time or by frame count depending on
 * GlobalData.baseOnTime. Once nothing runs it puts the object on GlobalData.objActionCBList so
 * executeActionCallback can fire the completion callback. Geometry changes go through
 * forceRefreshVertex, and visible changes walk up the parent chain through forceRefreshFBO.
 * Position, scale and opacity queries compose this object's values with a ContainerLogic parent's,
 * while a ContainerFBO parent contributes only its offset.
 */
package com.engine.openglesengine.display;

import android.graphics.Point;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.engine.openglesengine.base.Action;
import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.event.TouchEvent;
import com.engine.openglesengine.event.TouchTypeEnum;
import com.engine.openglesengine.tool.ToolsUtil;

import java.util.List;

// 动画信息
public class BaseObject {
    public int ID = -1;
    public int zIndex;
    public DisplayObject parent = null;
    protected float x, y;
    /**
     * Float positions while a move runs; x and y only receive their int truncations, so these keep
     * the fractional progress, and they are zeroed whenever move state is reset.
     */
    private float curX, curY;
    protected float scaleX, scaleY;
    protected float opacity;
    /**
     * Whole-degree angle used by hit testing; curAngle carries the fractional value during a
     * rotation and is what getCurAngle reports.
     */
    protected int angle;
    private float curAngle;
    /**
     * When both are negative (the default -1) rotation pivots on the box centre; otherwise they
     * are fractions of the scaled width and height measured from the top-left corner.
     */
    protected float rotateCenterXOff, rotateCenterYOff;     // 旋转中心的偏移
    protected int width, height;
    /**
     * Fractions of the unscaled size; isPointIn shifts the box left and up by anchor times scaled
     * size.
     */
    protected float _anchorX, _anchorY;
    /**
     * Raised by forceRefreshVertex whenever geometry changes.
     */
    protected boolean _needRefreshVertex = false;
    private boolean _touchOn;
    private boolean _blockTouch; // 是否触摸阻塞
    private boolean _enableTouch;
    private boolean _visible;

    /**
     * Steps of a sequence (type 5) still waiting to start, with _curAction the index of the next
     * one; null and -1 when nothing is queued.
     */
    private Action[] _action;
    private int _curAction;
    /**
     * Completion callback shared by all animations started by the latest runAction;
     * executeActionCallback fires it once and clears it.
     */
    private JSCallback _actionCallBack;
    private TouchEvent _touchEvent;
    private JSCallback success, fail; // 成功和失败回调

    /**
     * 移动相关
     */
    private float _moveOriginalX, _moveOriginalY;
    /**
     * In time mode _moveOriginalX/Y hold the start position and _moveStartTime the start timestamp
     * in ms; in frame mode updateMoveByFrame overwrites them with the per-frame step and the
     * remaining frame count.
     */
    private int _moveEndX, _moveEndY;
    private long _moveStartTime;
    private int _moveDuration;

    /**
     * 缩放相关
     */
    private float _zoomOriginalX, _zoomOriginalY;
    /**
     * _zoomOriginalX/Y and _zoomStartTime play the same two roles as the move fields: start scale
     * and start time in time mode, per-frame step and frames left in frame mode.
     */
    private float _zoomEndX, _zoomEndY;
    private long _zoomStartTime;
    private int _zoomDuration;

    /**
     * 旋转相关
     */
    private float _rotateOriginAngle;
    /**
     * _rotateOriginAngle is the start angle in time mode and the per-frame degree step in frame
     * mode; _rotateStartTime likewise is a timestamp or a frame count.
     */
    private float _rotateEndAngle;
    private long _rotateStartTime;
    private int _rotateDuration;
    private boolean _rotateLoop;    //旋转是否循环执行

    /**
     * 淡入淡出相关
     */
    private float _fadeOriginalOpacity;
    /**
     * _fadeOriginalOpacity is the start opacity in time mode and the per-frame opacity step in
     * frame mode.
     */
    private float _fadeEndOpacity;
    private long _fadeStartTime;
    private int _fadeDuration;

    /**
     * Starts visible at the origin with unit scale, full opacity, no animation, no handlers, and
     * touch enabled and blocking.
     */
    public BaseObject() {
        clearTouchEvent();
        resetBaseInfo();       //基本信息
        resetAction();
        _actionCallBack = null;
        resetMoveInfo();
        resetScaleInfo();
        resetRotateInfo();
        resetFadeInfo();
        // 基准点坐标（0~1）
        _anchorX = 0;
        _anchorY = 0;
        _blockTouch = true; // 是否触摸阻塞
        _enableTouch = true;
        success = null;
        fail = null;
    }

    /**
     * 添加触摸事件
     */
    public void addTouchEvent(TouchTypeEnum tte, V8Function func, Object arg, V8Object thisArg) {
        // The event holder is created lazily, and registering any handler also turns touch on.
        if ( _touchEvent == null ) {
            _touchEvent = new TouchEvent();
        }
        setEnableTouch(true);
        _touchEvent.addTouchEvent(tte , func , arg , thisArg);
    }

    /**
     * 清除触摸事件
     */
    public void clearTouchEvent() {
        _touchEvent = null;
    }

    /**
     * 销毁对象
     */
    public void destroy() {
        // Clearing the queued steps and callback first means no later step starts and a pending
        // executeActionCallback finds nothing to fire.
        _action    = null;
        _actionCallBack = null;
        clearTouchEvent();
        // 默认调用父类进行刷新
        forceRefreshFBO();
        // Only a Container parent is detached; any other parent stays referenced.
        if ( parent instanceof Container ) {
            ((Container) parent).removeChild(this);
            parent = null;
        }
        success = null;
        fail = null;
    }

    /**
     * 执行动作回调
     */
    public void executeActionCallback() {
        // Re-checks running state because a new action may have started since update queued this
        // object. Clearing the field before calling lets the callback start another action with
        // its own callback, and makes repeat calls from duplicate queue entries do nothing.
        if ( !isRunningAction() && _actionCallBack != null ) {
            JSCallback action  = _actionCallBack;
            _actionCallBack    = null;
            action.callback(null);
        }
    }

    /**
     * 失败回调
     */
    public void failCallback() {
        if ( fail != null ) {
            fail.callback(null);
        }
    }

    /**
     * 强制刷新 FBO
     */
    public void forceRefreshFBO() {
        // Recurses up through each ancestor's forceRefreshFBO; a ContainerFBO parent is
        // additionally asked to redraw its children.
        if ( parent != null ) {
            parent.forceRefreshFBO();

            if (parent instanceof ContainerFBO) {
                ((ContainerFBO) parent).redrawChildren();
            }
        }
    }

    /**
     * 强刷新顶点数据
     */
    public void forceRefreshVertex() {
        // Geometry changes need both rebuilt vertices and a redraw, so the flag is paired with an
        // FBO refresh.
        _needRefreshVertex = true;
        forceRefreshFBO();
    }

    /**
     * 计算当前坐标
     *
     * @return 当前坐标
     */
    public BaseInfo getBaseInfo() {
        // Starts from the moving position so an in-progress move is reported with its fractional
        // value.
        float finalX = getMovingPosX(), finalY = getMovingPosY(), finalScaleX = this.scaleX, finalScaleY = this.scaleY;
        if (null != parent) {
            // For a ContainerLogic parent the local value is shifted by the parent offset, scaled
            // by the parent scale, then placed at the parent's current position: x 10, offsetX 5,
            // parent scale 2, parent position 100 gives (10 + 5) * 2 + 100 = 130, and scale 1
            // becomes 2.
            if ( parent instanceof ContainerLogic ) {
                float parentScaleX      = parent.getScaleX();
                float parentScaleY      = parent.getScaleY();
                finalX                 = (finalX + ((Container) parent).offsetX) * parentScaleX + parent.getCurPosX();
                finalY                 = (finalY + ((Container) parent).offsetY) * parentScaleY + parent.getCurPosY();
                finalScaleX            *= parentScaleX;
                finalScaleY            *= parentScaleY;
            }
            else if ( parent instanceof ContainerFBO ) {
                // parent 重新定位
                finalX += ((Container) parent).offsetX;
                finalY += ((Container) parent).offsetY;
            }
        }

        return new BaseInfo(finalX, finalY, finalScaleX, finalScaleY);
    }

    /**
     * 当前角度
     *
     * @return 当前角度
     */
    public float getCurAngle() {
        // angle / 360 is integer division, so whole turns of angle are taken off curAngle: angle
        // 450 with curAngle 450 gives 90, -450 gives -90, and 300 stays 300.
        return curAngle - (angle / 360) * 360;  //只返回-360-360
    }

    /**
     * 计算当前坐标
     *
     * @return 当前坐标
     */
    public float getCurPosX() {
        // Uses the stored x rather than the moving position and recurses through the parent's
        // getCurPosX; any non-ContainerLogic parent, ContainerFBO included, leaves x unchanged.
        float x = this.x;
        if ( parent instanceof ContainerLogic) {
            float realOffestX       = ((Container) parent).offsetX;
            float parentScaleX      = parent.getScaleX();
            x                       = (this.x + realOffestX) * parentScaleX + parent.getCurPosX();
        }
        return x;
    }

    /**
     * 计算当前坐标
     *
     * @return 当前坐标
     */
    public float getCurPosY() {
        // Same composition as getCurPosX on the y axis.
        float y = this.y;
        if ( parent instanceof ContainerLogic) {
            float realOffestY       = ((Container) parent).offsetY;
            float parentScaleY      = parent.getScaleY();
            y                       = (this.y + realOffestY) * parentScaleY + parent.getCurPosY();
        }
        return y;
    }

    /**
     * 高度
     *
     * @return 高度
     */
    public int getHeight() {
        return height;
    }

    /**
     * 当前坐标
     *
     * @return 当前坐标
     */
    public float getMovingPosX() {
        float x             = this.x;
        // curX tracks the move only while _moveDuration is positive; otherwise the stored x is the
        // position.
        if ( _moveDuration > 0 ) {
            x = curX;
        }
        return x;
    }

    /**
     * 当前坐标
     *
     * @return 当前坐标
     */
    public float getMovingPosY() {
        float y                     = this.y;
        if ( _moveDuration > 0 ) {
            y = curY;
        }
        return y;
    }

    /**
     * 透明度
     *
     * @return 透明度(叠加后的数值)
     */
    public float getOpacity() {
        // Multiplies by a ContainerLogic parent's own composed opacity: 0.5 under a parent
        // reporting 0.8 gives 0.4.
        float opa = opacity;
        if (null != parent && parent instanceof ContainerLogic) {
            opa = opacity * parent.getOpacity();
        }

        return opa;
    }

    /**
     * 原始信息
     *
     * @return 原始信息
     */
    public BaseInfo getOriginalInfo() {
        // Local values with no parent composition applied.
        return new BaseInfo(this.x, this.y, this.scaleX, this.scaleY);
    }

    /**
     * 缩放 X
     *
     * @return 缩放倍数 X
     */
    public float getScaleX() {
        // Product with a ContainerLogic parent's composed scale, e.g. 0.5 under a parent reporting
        // 3 gives 1.5.
        float scaleX = this.scaleX;
        if ( parent instanceof ContainerLogic ) {
            float parentScaleX = parent.getScaleX();
            scaleX             = this.scaleX * parentScaleX;
        }
        return scaleX;
    }

    /**
     * 缩放 Y
     *
     * @return 缩放倍数
     */
    public float getScaleY() {
        float scaleY = this.scaleY;
        if ( parent instanceof ContainerLogic ) {
            float parentScaleY = parent.getScaleY();
            scaleY             = this.scaleY * parentScaleY;
        }
        return scaleY;
    }

    /**
     * 宽度
     *
     * @return 宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 当前坐标
     *
     * @return 当前坐标
     */
    public float getX() {
        return x;
    }

    /**
     * 当前坐标
     *
     * @return 当前坐标
     */
    public float getY() {
        return y;
    }

    /**
     * 是否拦截触摸
     *
     * @return    是否拦截触摸
     */
    public boolean isBlockTouch() {
        return _blockTouch;
    }

    /**
     * 点击到该对象
     *
     * @param touchX 点击坐标X
     * @param touchY 点击坐标Y
     */
    public boolean isPointIn(int touchX, int touchY) {
        float pointX = touchX, pointY = touchY;
        // Uses the stored x and y, then composes with the parent the same way as getBaseInfo to
        // get the on-screen top-left corner and scale.
        float curX = this.x, curY = this.y, finalScaleX = this.scaleX, finalScaleY = this.scaleY;
        int   finalWidth = this.getWidth(), finalHeight = this.getHeight();

        if (null != parent) {
            if ( parent instanceof ContainerLogic ) {
                float parentScaleX      = parent.getScaleX();
                float parentScaleY      = parent.getScaleY();
                curX                    = (curX + ((Container) parent).offsetX) * parentScaleX + parent.getCurPosX();
                curY                    = (curY + ((Container) parent).offsetY) * parentScaleY + parent.getCurPosY();
                finalScaleX             *= parentScaleX;
                finalScaleY             *= parentScaleY;
            }
            else if ( parent instanceof ContainerFBO ) {
                // parent 重新定位
                curX   += ((Container) parent).offsetX;
                curY   += ((Container) parent).offsetY;
            }
        }
        if ( _anchorX != 0 || _anchorY != 0 ) {
            // 按基准点偏移
            float offsetX = - _anchorX * this.width  * finalScaleX;
            float offsetY = - _anchorY * this.height * finalScaleY;
            curX          = curX   + offsetX;
            curY          = curY   + offsetY;
        }

        // Instead of rotating the box, the touch point is rotated by the negative current angle
        // around the pivot, so the axis-aligned test below still applies.
        if ( angle % 360 != 0 ) {
            // 点击坐标逆时针旋转
            float fAngle = this.getCurAngle();
            float originalX, originalY;    //初始中心坐标
            // Default pivot is the centre of the scaled box; a non-negative offset on either axis
            // switches to fractions of the scaled size from the corner, e.g. 0.25 of width 100 at
            // scale 2 puts the pivot 50 px right of curX.
            originalX = curX + finalWidth * finalScaleX / 2;
            originalY = curY + finalHeight * finalScaleY / 2;
            if (rotateCenterXOff >= 0 || rotateCenterYOff >= 0) {
                originalX = curX + rotateCenterXOff * finalWidth * finalScaleX;
                originalY = curY + rotateCenterYOff * finalHeight * finalScaleY;
            }
            // The new x goes into a temporary because the y rotation still needs the unrotated
            // pointX.
            float x1 = ToolsUtil.getInstance().getClockwisePointX(pointX, pointY, originalX, originalY, -fAngle);
            pointY = ToolsUtil.getInstance().getClockwisePointY(pointX, pointY, originalX, originalY, -fAngle);
            pointX = x1;
        }
        // Both edges are inclusive.
        boolean isPointX = (curX <= pointX && (curX + finalWidth * finalScaleX) >= pointX);
        boolean isPointY = (curY <= pointY && (curY + finalHeight * finalScaleY) >= pointY);

        return isPointX && isPointY;
    }

    /**
     * 是否执行动作
     *
     * @return    是否执行动作
     */
    public boolean isRunningAction() {
        // Each animation kind counts as running while its duration field is positive; the reset
        // methods zero it when the kind finishes or is stopped.
        return _moveDuration > 0 || _zoomDuration > 0 || _rotateDuration > 0 || _fadeDuration > 0;
    }

    /**
     * 是否支持触摸
     *
     * @return    是否支持触摸
     */
    public boolean isTouchEnable() {
        return _enableTouch;
    }

    /**
     * 是否触摸
     *
     * @return    是否触摸
     */
    public boolean isTouchOn() {
        return _touchOn;
    }

    /**
     * 是否可见
     *
     * @return    是否可见
     */
    public boolean isVisible() {
        return _visible;
    }

    /**
     * 删除触摸事件
     */
    public void removeTouchEvent(TouchTypeEnum tte , V8Function func) {
        if ( _touchEvent == null ) {
            return;
        }
        // The return value is the count of handlers left; with none left the holder is dropped, so
        // touchEffective and touchInvoke return false.
        if ( _touchEvent.removeTouchEvent(tte , func) == 0 ) {
            _touchEvent = null;
        }
    }

    /**
     * 运行动作
     * @param action    动作
     * @param callback  回调
     */
    public void runAction(final Action action, final JSCallback callback) {
        if ( action == null ) {
            return;
        }
        // The callback is replaced even when the action below completes at once; it then fires
        // once nothing is running.
        _actionCallBack      = callback;
        Action[] actionList = action.actionList;
        final int type      = action.type;
        // Types 0 to 3 each start one animation and reset only their own kind, so different kinds
        // run together while a second call of the same kind replaces the first. Move targets are
        // truncated to int.
        if ( type == 0 ){     //move
            moveTo((int)action.targetX, (int)action.targetY, action.duration);
        }
        else if ( type == 1 ) {     //scale
            scaleTo(action.targetX , action.targetY , action.duration);
        }
        else if ( type == 2 ) {     //rotate
            rotateTo(action.angle , action.duration , action.targetX , action.targetY , action.loop);
        }
        else if ( type == 3 ){  //设置透明度
            this.fadeTo(action.opacity, action.duration);
        }
        else if ( type == 4 ) {     //同时执行
            // All sub-actions start now with the same callback, so they animate in parallel and
            // the callback waits for every one.
            if ( actionList != null ) {
                for ( int i = 0, length = actionList.length; i < length; ++i ) {
                    Action multiAction = actionList[i];
                    this.runAction(multiAction, _actionCallBack);
                }
            }
        }
        else if ( type == 5 ) { //顺序执行多个动作
            if ( actionList != null ) {
                // A sequence stops every running animation; updateAction then starts step 0 on the
                // next update and each later step once nothing is running.
                stopAllAction();
                _action = actionList;
                _curAction = 0;
            }
        }
    }

    /**
     * 锚点坐标
     */
    public void setAnchor(float anchorX, float anchorY) {
        _anchorX = anchorX;
        _anchorY = anchorY;
        forceRefreshVertex();
    }
    /**
     * 设置执行动作回调
     */
    public void setCallback(JSCallback successCb, JSCallback failCb) {
        success = successCb;
        fail = failCb;
    }

    /**
     * 设置是否支持触摸
     * @param isOpen 是否开启
     */
    public void setEnableTouch(boolean isOpen) {
        _enableTouch = isOpen;
    }

    /**
     * 设置不透明度
     * @param opacity  不透明度
     */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
        forceRefreshFBO();
    }

    /**
     * 坐标 X
     * @param x X
     * @param y Y
     */
    public void setPosition(float x, float y) {
        // Unchanged values skip the refresh.
        if (this.x != x || this.y != y) {
            this.x = x;
            this.y = y;
            forceRefreshVertex();
        }
    }

    /**
     * 设置旋转角度
     * @param angle                旋转角度
     * @param rotateCenterXOff     旋转中心x坐标偏移（显示区域范围，0~1）
     * @param rotateCenterYOff     旋转中心y坐标偏移（显示区域范围，0~1）
     */
    public void setRotate(int angle, float rotateCenterXOff, float rotateCenterYOff) {
        if ( this.angle != angle || this.rotateCenterXOff != rotateCenterXOff || this.rotateCenterYOff != rotateCenterYOff) {
            this.angle            = angle;
            // curAngle is synced so getCurAngle and hit tests see the new angle at once.
            this.curAngle         = angle;
            this.rotateCenterXOff = rotateCenterXOff;
            this.rotateCenterYOff = rotateCenterYOff;
            forceRefreshVertex();
        }
    }

    /**
     * 设置宽度高度
     * @param width    宽度
     * @param height   高度
     */
    public void setSize(int width, int height) {
        if ( this.width != width || this.height != height ) {
            this.width  = width;
            this.height = height;
            forceRefreshVertex();
        }
    }

    /**
     * 设置是否拦截触摸
     * @param bl      是否拦截触摸
     */
    public void setTouchBlock(boolean bl) {
        _blockTouch = bl;
    }

    /**
     * 设置是否触摸
     *
     * @param b 是否触摸
     */
    public void setTouchOn(boolean b) {
        _touchOn = b;
    }

    /**
     * 设置是否可见
     *
     * @param visible 是否可见
     */
    public void setVisible(boolean visible) {
        // Visibility changes trigger no refresh.
        if (visible != _visible) {
            _visible = visible;
        }
    }

    /**
     * 设置缩放
     *
     * @param scaleX 缩放倍数 X
     * @param scaleY 缩放倍数 Y
     */
    public void setZoom(float scaleX, float scaleY) {
        if ( this.scaleX != scaleX || this.scaleY != scaleY ) {
            this.scaleX = scaleX; this.scaleY = scaleY;
            forceRefreshVertex();
        }
    }

    /**
     * 关闭动作效果
     */
    public void stopAllAction() {
        // Stops the four animation kinds but leaves a queued sequence and the completion callback
        // in place.
        resetMoveInfo();
        resetScaleInfo();
        resetRotateInfo();
        resetFadeInfo();
    }

    /**
     * 成功回调
     */
    public void successCallback() {
        if ( success != null ) {
            success.callback(null);
        }
    }

    /**
     * 判断是否点击在该触摸事件上
     *
     * @param tte                触摸事件类型
     * @return boolean             触摸是否被触发
     */
    public boolean touchEffective(TouchTypeEnum tte) {
        // False when no handler was ever added or the last one was removed.
        if ( _touchEvent != null ) {
            return _touchEvent.touchEffective(tte);
        }
        return false;
    }

    /**
     * 点击事件
     *
     * @param tte                触摸事件类型
     * @param x                    触摸点 x
     * @param y                    触摸点 y
     * @return boolean             触摸是否被触发
     */
    public boolean touchInvoke(TouchTypeEnum tte , int x , int y) {
        if ( _touchEvent != null ) {
            return _touchEvent.invokeTouch(tte, new Point(x, y));
        }
        return false;
    }

    /**
     * 刷新
     */
    public void update() {
        // updateAction runs first so a step it starts is advanced in the same frame.
        updateAction();
        updateMove();
        updateScale();
        updateRotate();
        updateFade();

        // 执行动作回调; a sequence still queued (_action) holds the callback back until its last step ends.
        if ( !isRunningAction() && _action == null && _actionCallBack != null ) {
            GlobalData.objActionCBList.add(this);
        }
    }

    /**
     * 绘画
     */
    public void draw(){};

    /**
     * 获得所有元素
     *
     * @return 元素列表
     */
    public List<BaseObject> getElementList() {
        return null;
    }

    /**
     * 元素个数
     *
     * @return 个数
     */
    public int getElementCount() {
        return 1;
    }

    /**
     * A duration of 1 or less applies the opacity at once through setOpacity.
     */
    private void fadeTo(float opacity, int duration) {
        resetFadeInfo();
        if (duration <= 1) {
            this.setOpacity(opacity);
            return;
        }
        _fadeDuration = duration;
        _fadeOriginalOpacity = this.opacity;
        _fadeEndOpacity = opacity;
    }

    /**
     * 移动到某坐标
     *
     * @param x 目的 X
     * @param y 目的 Y
     */
    private void moveTo(int x, int y, int duration) {
        resetMoveInfo();
        // Only durations below 1 jump directly; a duration of 1 ms still starts an animated move.
        if (duration < 1) {
            this.setPosition(x, y);
            return;
        }
        _moveDuration = duration;
        _moveEndX = x;
        _moveEndY = y;
        _moveOriginalX = this.x;
        _moveOriginalY = this.y;
    }

    /**
     * 重置动作对象
     */
    private void resetAction() {
        _curAction = -1;
        _action    = null;
    }

    /**
     * 重置基本信息
     */
    private void resetBaseInfo() {
        x = y      = 0;
        scaleX     = scaleY = 1.0f;
        height     = width = 0;
        opacity    = 1.0f;
        angle      = 0;
        rotateCenterXOff = rotateCenterYOff = -1.0f;    //默认为未启用状态
        zIndex     = 0;
        this.setVisible(true);
    }

    /**
     * 重置淡入淡出信息
     */
    private void resetFadeInfo() {
        _fadeStartTime = 0;
        _fadeDuration = 0;
        _fadeOriginalOpacity = 0;
        _fadeEndOpacity = 0;
    }

    /**
     * 重置移动信息
     */
    private void resetMoveInfo() {
        _moveStartTime = 0;
        _moveDuration = 0;
        _moveOriginalX = 0;
        _moveOriginalY = 0;
        _moveEndX = 0;
        _moveEndY = 0;
        // curX/curY are zeroed too; getMovingPosX ignores them once _moveDuration is 0.
        curX = 0;
        curY = 0;
    }

    /**
     * 重制旋转信息
     */
    private void resetRotateInfo() {
        _rotateStartTime = 0;
        _rotateDuration = 0;
        _rotateOriginAngle = 0;
        _rotateEndAngle = 0;
        _rotateLoop = false;
    }

    /**
     * 重置缩放信息
     */
    private void resetScaleInfo() {
        _zoomStartTime = 0;
        _zoomDuration = 0;
        _zoomOriginalX = 1;
        _zoomOriginalY = 1;
        _zoomEndX = 1;
        _zoomEndY = 1;
    }

    /**
     * 旋转到某角度
     * @param toAngle 目的角度
     * @param rotateCenterXOff 旋转中心x坐标偏移（显示区域范围，0~1）
     * @param rotateCenterYOff 旋转中心y坐标偏移（显示区域范围，0~1）
     */
    private void rotateTo(int toAngle, int duration, float rotateCenterXOff, float rotateCenterYOff, boolean loop) {
        resetRotateInfo();
        // A duration of 1 or less sets the angle and pivot at once.
        if ( duration <= 1 ) {
            setRotate(toAngle, rotateCenterXOff, rotateCenterYOff);
            return;
        }
        _rotateDuration = duration;
        _rotateEndAngle = toAngle;
        _rotateOriginAngle = this.angle;
        // The pivot changes immediately, before the first rotation frame.
        this.rotateCenterXOff = rotateCenterXOff;
        this.rotateCenterYOff = rotateCenterYOff;
        _rotateLoop = loop;
    }

    /**
     * 缩放到某大小
     *
     * @param scaleX 目的 X
     * @param scaleY 目的 Y
     */
    private void scaleTo(float scaleX, float scaleY, int duration) {
        resetScaleInfo();
        if ( duration <= 1 ) {
            setZoom(scaleX, scaleY);
            return;
        }
        _zoomDuration           = duration;
        _zoomEndX               = scaleX;
        _zoomEndY               = scaleY;
        _zoomOriginalX          = this.scaleX;
        _zoomOriginalY          = this.scaleY;
    }

    /**
     * 更新动作
     */
    private void updateAction() {
        if ( _action != null && _curAction >= 0 ) {
            // Guard for an index past the end; normally resetAction has already run after the last
            // step started.
            if ( _action.length <= _curAction ) {
                resetAction();
                return ;
            }
            if ( !isRunningAction() ) {
                // Passing the stored callback keeps the sequence's callback across every step.
                runAction(_action[_curAction], _actionCallBack);
                ++_curAction;
                // Clearing the queue right after starting the last step lets update queue the
                // callback once that step ends.
                if ( _curAction >= _action.length ) {
                    resetAction();
                }
            }
        }
    }

    /**
     * 更新淡入淡出信息
     */
    private void updateFade() {
        if ( _fadeDuration <= 0 ) {
            return;
        }
        // baseOnTime picks interpolation from stored start values by elapsed time, or fixed
        // per-frame steps.
        if ( GlobalData.baseOnTime ) {
            updateFadeByTime();
        }
        else {
            updateFadeByFrame();
        }
    }

    /**
     * 刷新进度信息
     */
    private void updateFadeByFrame() {
        if ( _fadeDuration <= 0 ) {
            return;
        }
        if ( _fadeStartTime == 0 ) {
            // The first call turns the duration into a frame count and the start field into a
            // per-frame step: 60 FPS and 500 ms give 30 frames, so fading 1 to 0.4 steps by -0.02.
            // If the count truncates to 0 the step is never used, since the decrement below ends
            // the fade on that call.
            _fadeStartTime = GlobalData.FPS * _fadeDuration / 1000;
            _fadeOriginalOpacity = (_fadeEndOpacity - this.opacity) / _fadeStartTime;
        }
        // Pre-decrement: with 30 frames, 29 steps are added and the 30th call sets the exact end
        // value, discarding float drift.
        if ( 0 >= (--_fadeStartTime) ) {
            opacity = _fadeEndOpacity;
            resetFadeInfo();
        }
        else {
            opacity += _fadeOriginalOpacity;
        }
        forceRefreshFBO();
    }

    /**
     * 刷新进度信息
     */
    private void updateFadeByTime() {
        if ( _fadeDuration <= 0 ) {
            return;
        }
        if ( _fadeStartTime == 0 ) {
            // The clock starts on the first update, not when fadeTo is called.
            _fadeStartTime = System.currentTimeMillis();
        }
        int passTime = (int) (System.currentTimeMillis() - _fadeStartTime);
        if ( passTime >= _fadeDuration ) {
            opacity = _fadeEndOpacity;
            resetFadeInfo();
        }
        else {
            // Linear from the stored start: 1 to 0 at 250 of 500 ms gives 0.5.
            opacity = _fadeOriginalOpacity + (_fadeEndOpacity - _fadeOriginalOpacity) * passTime / _fadeDuration;
        }
        forceRefreshFBO();
    }

    /**
     * 刷新移动信息
     */
    private void updateMove() {
        if ( _moveDuration <= 0 ) {
            return;
        }
        if ( GlobalData.baseOnTime ) {
            updateMoveByTime();
        }
        else {
            updateMoveByFrame();
        }
    }

    /**
     * 刷新位置
     */
    private void updateMoveByFrame() {
        if ( _moveDuration <= 0 ) {
            return;
        }
        if ( _moveStartTime == 0 ) {
            // Example: 0 to 100 over 500 ms at 60 FPS gives 30 frames and a step of about 3.333.
            _moveStartTime                        = GlobalData.FPS * _moveDuration / 1000;
            _moveOriginalX                        = 1.0f * (_moveEndX - this.x) / _moveStartTime;
            _moveOriginalY                        = 1.0f * (_moveEndY - this.y) / _moveStartTime;

            // Accumulation starts from the current x and y and keeps fractions that the int
            // truncation below drops.
            curX           = this.x;
            curY           = this.y;
        }
        if ( 0 >= (--_moveStartTime) ) {
            x           = _moveEndX;
            y           = _moveEndY;
            resetMoveInfo();
        }
        else {
            curX += _moveOriginalX; curY += _moveOriginalY;
            // After 29 steps curX is about 96.67 and x is 96; the 30th call then places x at 100.
            x = (int)curX; y = (int)curY;
        }
        forceRefreshVertex();
    }

    /**
     * 刷新进度信息
     */
    private void updateMoveByTime() {
        if ( _moveDuration <= 0 ) {
            return;
        }
        if ( _moveStartTime == 0 ) {
            _moveStartTime = System.currentTimeMillis();
        }
        int passTime = (int) (System.currentTimeMillis() - _moveStartTime);
        if ( passTime >= _moveDuration ) {
            x = _moveEndX; y = _moveEndY;
            resetMoveInfo();
        }
        else {
            // Linear from the start position: 0 to 100 at 250 of 500 ms gives 50.
            curX = _moveOriginalX + (_moveEndX - _moveOriginalX) * passTime * 1.0f / _moveDuration;
            curY = _moveOriginalY + (_moveEndY - _moveOriginalY) * passTime * 1.0f / _moveDuration;
            x = (int)curX; y = (int)curY;
        }
        forceRefreshVertex();
    }

    /**
     * 更新旋转信息
     */
    private void updateRotate() {
        if ( _rotateDuration <= 0 ) {
            return;
        }
        if ( GlobalData.baseOnTime ) {
            updateRotateByTime();
        }
        else {
            updateRotateByFrame();
        }
    }

    /**
     * 刷新旋转信息
     */
    private void updateRotateByFrame() {
        if ( _rotateDuration <= 0 ) {
            return;
        }
        if ( _rotateStartTime == 0 ) {
            // Example: 0 to 90 degrees over 500 ms at 60 FPS gives 30 frames of 3 degrees.
            _rotateStartTime = GlobalData.FPS * _rotateDuration / 1000;
            _rotateOriginAngle = 1.0f * (_rotateEndAngle - this.angle) / _rotateStartTime;
            curAngle = this.angle;
        }
        if ( 0 >= (--_rotateStartTime) ) {
            // A loop reloads the frame count but keeps the step and the reached angle, so rotation
            // carries on past the target by the same step each frame.
            if ( _rotateLoop ) {
                _rotateStartTime = GlobalData.FPS * _rotateDuration / 1000;
            }
            else {
                angle = (int)_rotateEndAngle;
                resetRotateInfo();
            }
            // curAngle rejoins the whole angle at each cycle end.
            curAngle = angle;
        }
        else {
            curAngle += _rotateOriginAngle;
            angle = (int)curAngle;
        }
        forceRefreshVertex();
    }

    /**
     * 刷新旋转信息
     */
    private void updateRotateByTime() {
        if ( _rotateDuration <= 0 ) {
            return;
        }
        if ( _rotateStartTime == 0 ) {
            _rotateStartTime = System.currentTimeMillis();
        }
        int passTime = (int) (System.currentTimeMillis() - _rotateStartTime);
        if ( passTime >= _rotateDuration ) {
            if ( _rotateLoop ) {
                // In time mode a loop jumps back to the start angle and restarts the clock,
                // repeating the same sweep.
                angle = (int) _rotateOriginAngle;
                _rotateStartTime = System.currentTimeMillis();
            }
            else {
                angle     = (int)_rotateEndAngle;
                resetRotateInfo();
            }
            curAngle    = angle;
        }
        else {
            // Example: 0 to 90 over 1000 ms at 400 ms gives curAngle 36.
            curAngle = _rotateOriginAngle + (_rotateEndAngle - _rotateOriginAngle) * passTime / _rotateDuration;
            angle = (int)curAngle;
        }
        forceRefreshVertex();
    }

    /**
     * 更新缩放信息
     */
    private void updateScale() {
        if ( _zoomDuration <= 0 ) {
            return;
        }
        if ( GlobalData.baseOnTime ) {
            updateScaleByTime();
        }
        else {
            updateScaleByFrame();
        }
    }

    /**
     * 刷新缩放
     */
    private void updateScaleByFrame() {
        if ( _zoomDuration <= 0 ) {
            return;
        }
        if ( _zoomStartTime == 0 ) {
            // Same frame scheme as fade: scale 1 to 2 over 500 ms at 60 FPS adds 1/30 per frame
            // for 29 frames, then the 30th call sets 2.
            _zoomStartTime = GlobalData.FPS * _zoomDuration / 1000;
            _zoomOriginalX = (_zoomEndX - scaleX) / _zoomStartTime;
            _zoomOriginalY = (_zoomEndY - scaleY) / _zoomStartTime;
        }
        if ( 0 >= (--_zoomStartTime) ) {
            scaleX = _zoomEndX;
            scaleY = _zoomEndY;
            resetScaleInfo();
        }
        else {
            scaleX += _zoomOriginalX;
            scaleY += _zoomOriginalY;
        }
        forceRefreshVertex();
    }

    /**
     * 刷新缩放
     */
    private void updateScaleByTime() {
        if ( _zoomDuration <= 0 ) {
            return;
        }
        if ( _zoomStartTime == 0 ) {
            _zoomStartTime = System.currentTimeMillis();
        }
        int passTime = (int) (System.currentTimeMillis() - _zoomStartTime);
        if ( passTime >= _zoomDuration ) {
            scaleX = _zoomEndX; scaleY = _zoomEndY;
            resetScaleInfo();
        }
        else {
            // _zoomOriginalX is the start scale captured by scaleTo: 1 to 2 at 250 of 500 ms gives
            // 1.5.
            scaleX = _zoomOriginalX + (_zoomEndX - _zoomOriginalX) * passTime / _zoomDuration;
            scaleY = _zoomOriginalY + (_zoomEndY - _zoomOriginalY) * passTime / _zoomDuration;
        }
        forceRefreshVertex();
    }
}
