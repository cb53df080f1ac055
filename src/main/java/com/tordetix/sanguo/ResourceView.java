/*
 * Map draw entry of the icon type that keeps a position and a string parameter list, and loads the
 * shared "VarUIRes" sprite sheet whenever it is still null.
 */
package com.tordetix.sanguo;

/**
 * 带参数列表的地图绘制条目（类型 4）。
 */
class ResourceView extends DrawEntry {
    public int level;
    public int target = -1;
    public String[] params;

    /**
     * 初始化当前对象所需资源与状态。
     */
    public ResourceView(SceneMap owner, String[] params, int x, int y) {
        super(owner);
        this.x = x;
        this.y = y;
        this.type = TYPE_ICON;
        this.params = params;
        if (SceneMap.sharedSpriteSheet == null) {
            SceneMap.sharedSpriteSheet = (com.tordetix.graphics.Sprite)com.tordetix.util.GameUtil.getStoredObject("VarUIRes");
        }

    }
}
