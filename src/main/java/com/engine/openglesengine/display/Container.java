/*
 * Keeps children in a list sorted by zIndex, with equal zIndex kept in insertion order, and passes
 * update, draw, texture clearing and destruction down the tree in that order. A child belongs to
 * one Container at a time: addChild detaches it from its old one, and removeChild clears its
 * parent only if it still points here.
 */
package com.engine.openglesengine.display;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds children, updated and drawn in list order (by zIndex, then insertion order). offsetX/Y
 * shift the children.
 */
public class Container extends DisplayObject {
    public float offsetX, offsetY;
    protected final List<BaseObject> children = new ArrayList<>();

    public void addChild(BaseObject child) {
        if (child.parent instanceof Container) {
            ((Container) child.parent).removeChild(child);
        }
        // Walks back past the children with a larger zIndex, so the child lands after its equals:
        // for zIndex list 0,1,1,3 a new child with zIndex 1 stops at i 3, giving 0,1,1,new,3.
        int i = children.size();
        while (i > 0 && children.get(i - 1).zIndex > child.zIndex) {
            i--;
        }
        children.add(i, child);
        child.parent = this;
        child.forceRefreshFBO();
    }

    public void removeChild(BaseObject child) {
        if (children.remove(child)) {
            forceRefreshFBO();
            if (child.parent == this) {
                child.parent = null;
            }
        }
    }

    @Override
    public List<BaseObject> getElementList() {
        return children;
    }

    @Override
    public int getElementCount() {
        // Counts this container itself plus each child's own count, recursively.
        int count = 1;
        for (int i = 0; i < children.size(); i++) {
            count += children.get(i).getElementCount();
        }
        return count;
    }

    @Override
    public void update() {
        super.update();
        for (int i = 0; i < children.size(); i++) {
            children.get(i).update();
        }
    }

    @Override
    public void draw() {
        // An invisible container hides its whole subtree, and it draws no texture of its own here.
        if (!isVisible()) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            children.get(i).draw();
        }
    }

    @Override
    public void clearTextureInfo() {
        super.clearTextureInfo();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof DisplayObject) {
                ((DisplayObject) children.get(i)).clearTextureInfo();
            }
        }
    }

    /**
     * The children go with it.
     */
    @Override
    public void destroy() {
        // Iterates a copy, so a child whose destroy detaches it from this list does not make the
        // loop skip the next one.
        List<BaseObject> list = new ArrayList<>(children);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).destroy();
        }
        super.destroy();
    }
}
