package com.engine.openglesengine.display;

/**
 * Root of the display tree (GlobalData.eg). Its children are the top-level elements, drawn with
 * the game viewport.
 */
public class ElementGroup extends Container {
    private boolean refresh = true;

    public void destroyElement(BaseObject obj) {
        obj.destroy();
    }

    /**
     * True while there is something to draw, and once more after the last element went, so the
     * screen is cleared.
     */
    public boolean needRefresh() {
        boolean result = refresh || !children.isEmpty();
        refresh = false;
        return result;
    }

    @Override
    public void removeChild(BaseObject child) {
        super.removeChild(child);
        refresh = true;
    }

    public void releaseTexture() {
        clearTextureInfo();
        refresh = true;
    }

    public int getTotalElementCount() {
        return getElementCount() - 1;
    }
}
