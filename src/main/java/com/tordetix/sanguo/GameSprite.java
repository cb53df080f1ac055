/*
 * Base for map sprites that wraps an engine Sprite body and reports state changes, movement and
 * animation events to a script VM as numbered commands through sendCommand. Each tick, update
 * advances handled animations and then one of two movement mechanisms. A waypoint list set by
 * setWaypoints takes priority, and otherwise a grid route built by startRoute runs, which can keep
 * following another sprite. Loaded animations wait in a string-keyed table until attachAnimation
 * puts them on the body. Child sprites are arranged around the parent by layoutChildren.
 */
package com.tordetix.sanguo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏精灵基类：提供动画、寻路、名称管理等通用能力。
 */
public abstract class GameSprite implements com.tordetix.engine.SpriteOwner, com.tordetix.engine.ScriptObject, com.tordetix.engine.AnimationOwner {
    private byte spriteType;
    private int spriteId;
    private int groupId;
    private String spriteName;
    private String[] nameParts;
    /**
     * Holds animations waiting for attachAnimation under "vmDataAnimate"+alias keys, and is also
     * the store behind getUserData, putUserData and removeUserData.
     */
    private Hashtable animations = new Hashtable();
    public com.tordetix.engine.Sprite body;
    /**
     * Must be non-null before sendCommand runs, since that method synchronizes on it and registers
     * objects with it.
     */
    protected com.tordetix.vm.ScriptVm commandHandler;
    protected boolean stopped;
    protected boolean locked;
    protected boolean movable = true;
    protected boolean mirrored;
    protected int speed;
    public boolean idle;
    protected boolean moving;
    public int curHp;
    public int maxHp;
    /**
     * Current and maximum MP for the head bar (engine.Sprite.drawHpBar); nothing writes them, so
     * the MP fill is skipped while maxMp is 0.
     */
    public int mp;
    public int maxMp;
    public int atk;
    public int def;
    public int extraValue;
    public byte direction;
    public int stateCode;
    public boolean selected;
    private boolean finished;
    public boolean named = false;
    public boolean dirty = false;
    /**
     * Used as a set: each flag is an Integer mapped to itself, and while any flag is present
     * startRoute refuses to build a route.
     */
    public Hashtable flags = new Hashtable();
    public int pivotX;
    public int pivotY;
    /**
     * Entries are int[2] pixel points; the first is the current goal and is removed once the body
     * stands on it.
     */
    private Vector waypoints = new Vector();
    public boolean pathPending;
    /**
     * Last point handed to moveToward, so stepWaypoints issues a move only when the goal point
     * changes, not on every tick.
     */
    private int[] lastWaypoint;
    private int pathSpeed;
    public boolean hasPath;
    protected boolean followTarget;
    protected int arriveDist;
    protected int moveSpeed;
    protected int targetId;
    /**
     * Entries are short[2] pixel points: the start position, the centres of the inner path cells,
     * then the exact destination.
     */
    protected Vector routeNodes = new Vector();
    protected short[] lastNode;
    /**
     * Data sent with command 10120 when a non-following route runs out of nodes; resetPath clears
     * it.
     */
    protected int[] pendingCallback;
    public int startX;
    public int startY;
    public int stepX;
    public int stepY;
    public int endY;
    public int endX;
    public boolean attacking = false;
    public boolean controlLocked = false;
    public int[] minimapColors = null;
    public Object[] minimapIcon = null;
    public int[] startPos = null;
    public GameSprite parent;
    public static final short DEFAULT_SPEED = 45;
    public static final byte MODE_NONE = 0;
    public static final int DIR_UP = 6;
    public static final int DIR_DOWN = 7;
    public static final int DIR_LEFT = 8;
    protected Vector children = new Vector();
    /**
     * Counts ticks with no body movement and no moving flag; update acts on it once it exceeds
     * GameMain.animatePendingTick.
     */
    private int idleTicks;
    private Hashtable animationsByHandle = new Hashtable();
    public boolean animationDone;
    /** Set on a persistent sprite left behind by a map change (GameWorld.clearMapSprites). */
    public boolean orphaned;
    /**
     * Set by layoutChildren once a child had to fall back to the parent's position; while set,
     * later children also head for the parent, and it clears only when a child is found standing
     * on the parent.
     */
    private boolean blocked;

    /**
     * 构造精灵对象并初始化基础属性。
     *
     * @param spriteType 精灵类型
     * @param spriteId 精灵ID
     * @param groupId 精灵组ID
     */
    protected GameSprite(int spriteType, int spriteId, int groupId) {
        this.spriteType = (byte)spriteType;
        this.spriteId = spriteId;
        this.groupId = groupId;
        this.spriteName = "\u672a\u77e5";
        // The body gets this sprite as owner and starts at the default speed, with direction and
        // step scale 0, physics on and no collisions.
        this.body = new com.tordetix.engine.Sprite(this);
        this.body.setSpeed(DEFAULT_SPEED);
        this.stopped = false;
        this.body.setDirection(0);
        this.body.setStepScale(0);
        this.body.setPhysics(true);
        this.body.setCollidable(false);
    }

    /**
     * 获取精灵类型。
     */
    public byte getSpriteType() {
        return this.spriteType;
    }

    /**
     * 获取精灵ID。
     */
    public int getSpriteId() {
        return this.spriteId;
    }

    /**
     * 获取精灵名称。
     */
    public String getName() {
        return this.spriteName;
    }

    /**
     * 设置精灵名称（支持解析标签信息）。
     */
    public void setName(String newName) {
        this.spriteName = newName;
        this.named = true;
        // Text after the first '|' is split into tags: for "Guard|a|b" the name becomes "Guard"
        // and getTags returns the split of "a|b"; without a '|' the tags are null. A null argument
        // throws at indexOf.
        int sep = newName.indexOf('|');
        if (sep >= 0) {
            this.spriteName = newName.substring(0, sep);
            this.nameParts = com.tordetix.util.GameUtil.splitString(newName.substring(sep + 1), '|');
        } else {
            this.nameParts = null;
        }
    }

    /**
     * 查询是否完成状态。
     */
    public boolean isFinished() {
        return this.finished;
    }

    /**
     * 添加子精灵到队列中。
     */
    public boolean addChild(GameSprite child) {
        boolean added = false;
        // The cap is half the length of FRAME_OFFSETS because each child slot uses one pair of
        // offsets there; null, this sprite's own parent and a child already present are rejected.
        if (child != null
                && this.children.size() < (com.tordetix.util.GameUtil.FRAME_OFFSETS).length >> 1
                && child != this.parent
                && !this.children.contains(child)) {
            // A child has only one parent, so it is detached from its previous one first.
            if (child.parent != null) {
                child.parent.removeChild(child);
            }

            this.children.addElement(child);
            child.parent = this;
            // Positions are recomputed at once so the new child starts heading for its slot.
            this.layoutChildren();
            added = true;
        }

        return added;
    }

    /**
     * 移除子精灵。
     */
    public void removeChild(GameSprite node) {
        // The parent link is cleared even if the node was not among the children.
        node.parent = null;
        this.children.removeElement(node);
    }

    /**
     * 清空所有子精灵。
     */
    public void removeAllChildren() {
        int max = this.children.size();

        // Parent links are cleared before the vector is emptied so no child keeps pointing here.
        for(int i = 0; i < max; ++i) {
            ((GameSprite)this.children.elementAt(i)).parent = null;
        }

        this.children.removeAllElements();
    }

    /**
     * 根据方向和子节点数量重新排布。
     */
    void layoutChildren() {
        // scaleX scales the x step and scaleY the y step. With exactly two children, the y step
        // is halved for directions other than 0 and 3, and the x step is halved for 0 and 3.
        int max = this.children.size();
        if (max > 0) {
            int scaleX = 20;
            int scaleY = 20;
            if (this.body.getDirection() != 0 && this.body.getDirection() != 3) {
                scaleX = 20;
                scaleY = 20;
                if (max == 2) {
                    scaleY >>= 1;
                }
            } else if (max == 2) {
                scaleX >>= 1;
            }

            // The anchor lies one scaled step from the parent along the DIR_ALT_X pair for its
            // direction; for example, with two children and direction 1, scaleX stays 20 and
            // scaleY becomes 10.
            int anchorX = this.body.getPosX() + scaleX * com.tordetix.util.GameUtil.DIR_ALT_X[(this.body.getDirection() << 1) + 0];
            int anchorY = this.body.getPosY() + scaleY * com.tordetix.util.GameUtil.DIR_ALT_X[(this.body.getDirection() << 1) + 1];
            int i = 0;

            for(i = 0; i < max; ++i) {
                GameSprite child = (GameSprite)this.children.elementAt(i);
                // Only children on the parent's lock id are laid out; the others keep their
                // position.
                if (child.body.getLockId() == this.body.getLockId()) {
                    // A child standing exactly on the parent ends the layout for this call and
                    // skips any children after it, and it also clears blocked.
                    if (child.body.getPosX() == child.parent.body.getPosX()
                            && child.body.getPosY() == child.parent.body.getPosY()) {
                        this.blocked = false;
                        return;
                    }

                    // Child i uses offset pair i from FRAME_OFFSETS; for directions other than 0
                    // and 3, the pair's elements swap between x and y before scaling by the
                    // DIR_ALT_Y pair.
                    int x1 = anchorX + com.tordetix.util.GameUtil.FRAME_OFFSETS[(i << 1)
                            + (this.body.getDirection() != 0 && this.body.getDirection() != 3 ? 1 : 0)]
                            * com.tordetix.util.GameUtil.DIR_ALT_Y[(this.body.getDirection() << 1) + 0];
                    int y1 = anchorY + com.tordetix.util.GameUtil.FRAME_OFFSETS[(i << 1)
                            + (this.body.getDirection() != 0 && this.body.getDirection() != 3 ? 0 : 1)]
                            * com.tordetix.util.GameUtil.DIR_ALT_Y[(this.body.getDirection() << 1) + 1];
                    if (child.body.getPosX() != x1 || child.body.getPosY() != y1) {
                        // A child on a walkable cell heads for its slot unless an earlier child
                        // was blocked; otherwise it heads for the parent, and blocked is set for
                        // the children after it.
                        if (GameWorld.gameView.isWalkable(child.body.getPosX(), child.body.getPosY()) && !this.blocked) {
                            child.body.moveToward(x1, y1, child.startX, child.startY, child.body.getSpeed(), this);
                        } else {
                            child.body.moveToward(child.parent.body.getPosX(), child.parent.body.getPosY(), child.startX, child.startY, child.body.getSpeed(), this);
                            this.blocked = true;
                        }
                    }
                }
            }
        }

    }

    /**
     * 驱动精灵移动到目标位置；与玩家不在同一层时移出场景。
     */
    public void moveTo(int x, int y, int destX, int destY, boolean enabled, int speed, int delay, int mode, int extra) {
        // Only a sprite on the same lock id as the player is actually moved; any other is put at x
        // -1000 with its y kept.
        if (GameWorld.player.body.getLockId() == this.body.getLockId()) {
            this.body.moveTo(x, y, destX, destY, enabled, speed, delay, mode, this, true, extra);
        } else {
            this.body.setPosition(-1000, y);
        }

    }

    /**
     * 设置精灵站位参数。
     */
    public void setLayout(int x, int y, int width, int height, int anchorX, int anchorY) {
        int[] d = new int[6];
        d[0] = x;
        d[1] = y;
        d[2] = width;
        d[3] = height;
        d[4] = anchorX;
        d[5] = anchorY;
        this.body.setLayout(d);
    }

    /**
     * 初始化各命令接口并触发默认命令。
     */
    public void fireInit() {
        Vector names = this.body.getNodeNames();

        int i;
        // A script is loaded for each node the body already has, and command 10180 goes out only
        // after all of them.
        for(i = 0; i < names.size(); ++i) {
            String nodeName = (String)names.elementAt(i);
            com.tordetix.engine.ScriptRunner.loadScript(this, nodeName, false);
        }

        this.sendCommand(10180, null);
    }

    /**
     * 发送游戏命令给脚本虚拟机。
     */
    public synchronized void sendCommand(int cmd, Object payload) {
        // Only these five command codes are written to the debug log; every command is still
        // dispatched.
        if (cmd == 10005 || cmd == 10010 || cmd == 10020 || cmd == 10040 || cmd == 10180) {
            com.tordetix.cache2.DebugLog.log("SPRITE-CMD type=" + this.getSpriteType() + " id=" + this.getSpriteId()
                    + " cmd=" + cmd + " data=" + (payload == null ? "null" : payload.toString()));
        }

        // The sprite and payload are registered with the VM to get reference numbers, and the
        // exported GameCommand function receives [senderRef, cmd, payloadRef]; holding the
        // handler's lock keeps registration and call together against other threads using the same
        // handler.
        synchronized(this.commandHandler) {
            int senderRef = this.commandHandler.registerObject(this);
            int payloadRef = this.commandHandler.registerObject(payload);
            int[] arg = new int[]{senderRef, cmd, payloadRef};
            this.commandHandler.callExport("GameCommand", arg);
        }
    }

    /**
     * 设置小地图圆点闪烁的颜色。
     */
    public void setMinimapColors(int[] colors) {
        // A copy is kept, so later changes to the caller's array do not change the colours.
        this.minimapColors = new int[colors.length];
        System.arraycopy(colors, 0, this.minimapColors, 0, colors.length);
    }

    /**
     * 设置小地图图标的图集名与帧；值为 -1 时清除。
     */
    public void setMinimapIcon(String name, int value) {
        // A value of -1 removes the icon; otherwise the array holds the atlas name and the frame
        // as an Integer.
        if (value == -1) {
            this.minimapIcon = null;
        } else {
            this.minimapIcon = new Object[2];
            this.minimapIcon[0] = name;
            this.minimapIcon[1] = new Integer(value);
        }

    }

    /**
     * 设置当前精灵是否处于攻击状态。
     */
    public void setAttacking(boolean enabled) {
        // While control is locked, requests to change the attacking flag are ignored.
        if (!this.controlLocked) {
            this.attacking = enabled;
        }

    }

    /**
     * 控制动作锁定标志。
     */
    public void setControlLocked(int value) {
        // Only 1 locks; any other value unlocks.
        this.controlLocked = value == 1;
    }

    /**
     * 返回动作锁定标志整数。
     */
    public int getControlLocked() {
        return this.controlLocked ? 1 : 0;
    }

    /**
     * 获取攻击状态值。
     */
    public int getAttacking() {
        return this.attacking ? 1 : 0;
    }

    /**
     * 运行多条挂接动画脚本。
     */
    public void runScripts(String[] scripts) {
        for(int i = 0; i < scripts.length; ++i) {
            com.tordetix.engine.ScriptRunner.runScript(this, scripts[i]);
        }

    }

    /**
     * 显示或隐藏基础身体节点。
     */
    public void setBodyEnabled(boolean enabled) {
        this.body.setVisible(enabled);
    }

    /**
     * 将已就绪的动画挂到身体上并从待用表中移除。
     */
    public void attachAnimation(String tag) {
        // This works only after loadAnimation stored the animation under the same key. The
        // animation is moved onto the body and dropped from the pending table, so each loaded
        // animation is attached at most once.
        String key = "vmDataAnimate" + tag;
        com.tordetix.engine.BubbleSprite node = (com.tordetix.engine.BubbleSprite)this.animations.get(key);
        this.body.addNode(node);
        this.animations.remove(key);
    }

    /**
     * 移除指定节点并重新加载同名脚本。
     */
    public void playScript(String scriptName) {
        // The body node with that name is removed before its script is loaded again.
        this.body.removeNode(scriptName);
        com.tordetix.engine.ScriptRunner.loadScript(this, scriptName, false);
    }

    /**
     * 显示或隐藏某个节点。
     */
    public void setNodeVisible(String name, boolean visible) {
        if (visible) {
            this.body.showNode(name);
        } else {
            this.body.hideNode(name);
        }

    }

    /**
     * 将一组节点名同步到指定字符串。
     */
    public void attachParts(String targetName, String[] partNames) {
        int len = partNames.length;

        // Each part is passed in turn to setNodeText with the same target name.
        for(int i = 0; i < len; ++i) {
            this.body.setNodeText(targetName, partNames[i]);
        }

    }

    /**
     * 检查多个节点名是否同时生效。
     */
    public boolean hasAllNodes(String[] names) {
        boolean found = true;

        // Stops at the first missing name; an empty array gives true.
        for(int i = 0; i < names.length; ++i) {
            if (!this.body.hasNode(names[i])) {
                found = false;
                break;
            }
        }

        return found;
    }

    /**
     * 检查节点名称是否属于当前身体。
     */
    public boolean hasNode(String name) {
        return this.body.hasNode(name);
    }

    /**
     * 返回身体边界数据数组。
     */
    public int[] getBodyData() {
        return this.body.getRect();
    }

    /**
     * 返回对外显示的名称。
     */
    public String getDisplayName() {
        return this.getName();
    }

    /**
     * 设置名称并更新解析结构。
     */
    public void setNameAndParse(String name) {
        this.setName(name);
    }

    /**
     * 返回当前朝向值。
     */
    public int getDirection() {
        return this.direction;
    }

    /**
     * 设置朝向值。
     */
    public void setDirection(int value) {
        this.direction = (byte)value;
    }

    /**
     * 维护一个自定义状态码。
     */
    public int getStateCode() {
        return this.stateCode;
    }

    /**
     * 更新状态码。
     */
    public void setStateCode(int value) {
        this.stateCode = value;
    }

    /**
     * 返回攻击力属性。
     */
    public int getAtk() {
        return this.atk;
    }

    /**
     * 返回当前生命值。
     */
    public int getCurHp() {
        return this.curHp;
    }

    /**
     * 返回防御力属性。
     */
    public int getDef() {
        return this.def;
    }

    /**
     * 返回最大生命值。
     */
    public int getMaxHp() {
        return this.maxHp;
    }

    /**
     * 返回当前坐标数组 [x, y]。
     */
    public int[] getPosition() {
        return new int[]{this.body.getPosX(), this.body.getPosY()};
    }

    /**
     * 直接设置精灵位置。
     */
    public void setPosition(int x, int y) {
        this.body.setPosition(x, y);
    }

    /**
     * 返回身体动画ID。
     */
    public int getBodyLockId() {
        return this.body.getLockId();
    }

    /**
     * 返回身体当前动作编号。
     */
    public int getBodyAction() {
        return this.body.getTargetStep();
    }

    /**
     * 播放挂件特效动画。
     */
    public void playEffect(String name, int x, int y, int loops) {
        this.body.playNode(name, x, y, loops, this, false);
    }

    /**
     * 添加动画到精灵动画列表。
     */
    public int addAnimation(com.tordetix.engine.BubbleSprite animation, int anchor, int layer) {
        animation.setAnchor(anchor);
        animation.setLayer(layer);
        animation.setActivated(true);
        // Keyed by the animation's handle, so a second animation with the same handle replaces the
        // first; the returned handle is what removeAnimationById takes.
        this.animationsByHandle.put(new Integer(animation.getHandle()), animation);
        return animation.getHandle();
    }

    /**
     * 设置精灵锁定状态。
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * 返回精灵是否处于锁定状态。
     */
    public boolean isLocked() {
        return this.locked;
    }

    /**
     * 控制精灵是否可移动。
     */
    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    /**
     * 获取精灵的可移动属性。
     */
    public boolean isMovable() {
        return this.movable;
    }

    /**
     * 返回多个连续状态的数组。
     */
    public int[] getStateArray() {
        int d0 = this.body.getDirection();
        int d1 = this.body.getStepScale();
        int d2 = this.body.getAltitude();
        int d3 = this.body.isMoving() ? 1 : 0;
        int d4 = this.stopped ? 1 : 0;
        int d5 = this.mirrored ? 1 : 0;
        int d6 = this.moving ? 1 : 0;
        int d7 = this.idle ? 1 : 0;
        int d8 = this.isAlive() ? 1 : 0;
        int d9 = this.hasPath ? 1 : 0;
        // Thirteen values in a fixed order: body direction, step scale, altitude, body moving,
        // stopped, mirrored, moving flag, idle, alive, speed, hasPath, pivotX and pivotY. Booleans
        // are 1 or 0, and speed sits before hasPath.
        int[] result = new int[]{d0, d1, d2, d3, d4, d5, d6, d7, d8, this.speed, d9, this.pivotX, this.pivotY};
        return result;
    }

    /**
     * 移除指定句柄的动画。
     */
    public void removeAnimationById(int id) {
        this.animationsByHandle.remove(new Integer(id));
    }

    /**
     * 在当前位置播放浮动文字。
     */
    public void addFlyingText(int kind, String text, int x, int y, int dx, int dy, int color, int life) {
        this.body.addFlyingText((byte)kind, text, x, y, dx, dy, color, life);
    }

    /**
     * 播放带弧线的浮动文字。
     */
    public void addArcFlyingText(int kind, String text, int x, int y, int dx, int dy, int color, int life, int arcX, int arcY, int arcHeight, int delay) {
        this.body.addArcFlyingText((byte)kind, text, x, y, dx, dy, color, life, arcX, arcY, arcHeight, delay);
    }

    /**
     * 将当前身体平移到指定屏幕坐标。
     */
    public void queueMove(int screenX, int screenY) {
        this.body.queueMove(this.body.getDirection(), screenX, screenY);
    }

    /**
     * 设置精灵空闲状态并同步物理。
     */
    public void setIdle(boolean idle) {
        this.idle = idle;
        // Physics is off exactly while the sprite is idle, and resetPath settles the body
        // according to the same flag.
        this.body.setPhysics(!this.idle);
    }

    /**
     * 设置精灵的动画边界信息。
     */
    public void setBounds(int startx, int starty, int stepx, int stepy, int endy, int endx) {
        // stepX and stepY are the extra arguments that every route and waypoint moveToward call
        // passes, and startX and startY are those passed in layoutChildren. update compares startY
        // with endY and stepY with endX.
        this.startX = startx;
        this.startY = starty;
        this.stepX = stepx;
        this.stepY = stepy;
        this.endY = endy;
        this.endX = endx;
        this.body.state.startX = this.startX;
        this.body.state.startY = this.startY;
    }

    /**
     * 同 setLayout。
     */
    public void moveTowards(int x, int y, int width, int height, int anchorX, int anchorY) {
        this.setLayout(x, y, width, height, anchorX, anchorY);
    }

    /**
     * 请求文字飘走。
     */
    public void showFloatingText(String text, int color, Object resourceName, int[] frames) {
        // A non-null resource name must be a String key of a stored graphics Sprite, which is
        // passed on with the frames; a null name sends the text alone.
        if (resourceName == null) {
            this.body.addFloatingText(text, color, null, null);
        } else {
            String t = (String)resourceName;
            com.tordetix.graphics.Sprite s = (com.tordetix.graphics.Sprite)com.tordetix.util.GameUtil.getStoredObject(t);
            this.body.addFloatingText(text, color, s, frames);
        }

    }

    /**
     * 清空身体浮动文字状态。
     */
    public void resetBody() {
        this.body.clearFloatingTexts();
    }

    /**
     * 设置身体标签显示。
     */
    public void setBodyLabelsEnabled(boolean enabled) {
        this.body.setLabelsEnabled(enabled);
    }

    /**
     * 设置身体碰撞标志。
     */
    public void setBodyCollidable(boolean collidable) {
        this.body.setCollidable(collidable);
    }

    /**
     * 返回精灵类型值。
     */
    public int getTypeCode() {
        return this.getSpriteType();
    }

    /**
     * 返回精灵ID。
     */
    public int getIdCode() {
        return this.getSpriteId();
    }

    /**
     * 返回精灵组ID。
     */
    public int getGroupId() {
        return this.getBaseGroup();
    }

    /**
     * 返回身体朝向值。
     */
    public int getBodyDirection() {
        return this.body.getDirection();
    }

    /**
     * 根据名称查询挂载动画。
     */
    public com.tordetix.engine.BubbleSprite getAnimation(String name) {
        return this.body.getNode(name);
    }

    /**
     * 转发命令到 sendCommand。
     */
    public void postCommand(int cmd, Object payload) {
        this.sendCommand(cmd, payload);
    }

    /**
     * 根据路径或直线生成导航路线。
     */
    public boolean startRouteTo(int arrive, int toX, int toY, int overrideSpeed, int[] code, boolean followTarget) {
        boolean result = false;
        // The old route is dropped first; without a game view nothing is built and false is
        // returned. A negative speed means the body's current speed.
        this.resetPath();
        if (GameWorld.gameView != null) {
            if (overrideSpeed < 0) {
                overrideSpeed = this.body.getSpeed();
            }

            result = this.startRoute(this.body.getPosX(), this.body.getPosY(), toX, toY,
                    arrive, overrideSpeed, -1, code, followTarget);
        }

        return result;
    }

    /**
     * 生成导航路线到目标精灵。
     */
    public boolean startRouteToSprite(int arrive, int overrideSpeed, GameSprite target, int[] callback, boolean followTarget) {
        boolean result = false;
        this.resetPath();
        if (GameWorld.gameView != null) {
            if (overrideSpeed < 0) {
                overrideSpeed = this.body.getSpeed();
            }

            // The route aims at the target's current position, and the target's group id becomes
            // the id that advanceRoute looks up each tick to track the target as it moves.
            result = this.startRoute(this.body.getPosX(), this.body.getPosY(),
                    target.body.getPosX(), target.body.getPosY(),
                    arrive, overrideSpeed, target.getBaseGroup(), callback, followTarget);
        }

        return result;
    }

    /**
     * 停止当前路径移动。
     */
    public void stopPath() {
        this.resetPath();
    }

    /**
     * 同时设置身体方向与步长。
     */
    public void setBodyDirection(int value) {
        this.body.setDirection(value);
        this.body.setStepScale(value);
    }

    /**
     * 朝向目标精灵。
     */
    public void followSprite(int spriteId, boolean syncCommand) {
        GameSprite target = GameWorld.findSpriteById(spriteId);
        if (target != null) {
            // The target's stepBuffer is given to directionTo as its result array, and indexes 0
            // and 1 are then read back as direction and altitude, so the array is shared with the
            // target's state.
            int[] result = target.body.state.stepBuffer;
            com.tordetix.util.GameUtil.directionTo(this.body.getDirection(), this.body.getAltitude(),
                    this.body.getPosX(), this.body.getPosY(), target.body.getPosX(), target.body.getPosY(), result);
            // Facing changes only while the body is standing; step scale and altitude are always
            // updated, and command 10040 follows when syncCommand is set.
            if (!this.body.isMoving()) {
                this.body.setDirection(result[0]);
            }

            this.body.setStepScale(result[0]);
            this.body.setAltitude(result[1]);
            if (syncCommand) {
                this.sendCommand(10040, null);
            }
        }

    }

    /**
     * 获取解析后的名称标签数组。
     */
    public String[] getTags() {
        return this.nameParts;
    }

    /**
     * 获取身体速度级别。
     */
    public int getBodySpeed() {
        return this.body.getSpeed();
    }

    /**
     * 设置身体速度级别。
     */
    public void setBodySpeed(int value) {
        this.body.setSpeed(value);
    }

    /**
     * 获取身体高度。
     */
    public int getBodyAltitude() {
        return this.body.getAltitude();
    }

    /**
     * 设置身体高度。
     */
    public void setBodyAltitude(int value) {
        this.body.setAltitude(value);
    }

    /**
     * 设置角色移动状态。
     */
    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    /**
     * 获取角色移动速度参数。
     */
    public int getMoveDelay() {
        return this.speed;
    }

    /**
     * 设置角色移动速度参数。
     */
    public void setMoveDelay(int value) {
        this.speed = value;
    }

    /**
     * 返回身体动画步长。
     */
    public int getBodyStepScale() {
        return this.body.getStepScale();
    }

    /**
     * 更新身体步长模式。
     */
    public void setBodyStepScale(int value) {
        // A negative value copies the current direction into the step scale.
        if (value < 0) {
            this.body.setStepScale(this.body.getDirection());
        } else {
            this.body.setStepScale(value);
        }

    }

    /**
     * 返回身体是否在移动。
     */
    public boolean isBodyMoving() {
        return this.body.isMoving();
    }

    /**
     * 设置精灵选中状态。
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * 获取精灵选中状态。
     */
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * 获取父精灵引用。
     */
    public GameSprite getParent() {
        return this.parent;
    }

    /**
     * 记录初始坐标（仅首次）。
     */
    public void savePosition() {
        // Only the first call records a position; later calls keep the first one.
        if (this.startPos == null) {
            this.startPos = new int[2];
            this.startPos[0] = this.body.getPosX();
            this.startPos[1] = this.body.getPosY();
        }

    }

    /**
     * 查询是否设置了指定标志值。
     */
    public boolean hasFlagValue(int value) {
        return this.flags.get(new Integer(value)) != null;
    }

    /**
     * 设置指定标志值。
     */
    public void addFlagValue(int value) {
        // The Integer is stored as both key and value, so hasFlagValue only needs a non-null
        // lookup.
        Integer key = new Integer(value);
        this.flags.put(key, key);
    }

    /**
     * 移除指定标志值。
     */
    public void removeFlagValue(int value) {
        this.flags.remove(new Integer(value));
    }

    /**
     * 重置所有标志集合。
     */
    public void clearFlags() {
        this.flags.clear();
    }

    /**
     * 根据给定路径设置移动参数。
     */
    public void setWaypoints(boolean append, int speed, int lastX, int lastY, int[] pointData) {
        // Earlier waypoints are discarded. pointData holds x,y pairs: {10,20,30,40} yields (10,20)
        // then (30,40), and an odd trailing value is ignored.
        this.clearWaypoints();

        for(int i = 0; i < pointData.length >> 1; ++i) {
            this.waypoints.addElement(new int[]{pointData[i << 1], pointData[(i << 1) + 1]});
        }

        // With append set, (lastX, lastY) becomes the final point.
        if (append) {
            this.waypoints.addElement(new int[]{lastX, lastY});
        }

        this.pathSpeed = speed;
        // pathPending makes update step these waypoints instead of any grid route.
        this.pathPending = true;
    }

    /**
     * 直接跳到最后一个路径点。
     */
    public void advanceWaypoint() {
        // The body is placed on the last point at once instead of walking; with no points, only
        // the clearing happens.
        if (this.waypoints.size() > 0) {
            int[] point = (int[])this.waypoints.lastElement();
            this.body.setPosition(point[0], point[1]);
        }

        this.clearWaypoints();
    }

    /**
     * 返回身体浮动文字增益参数。
     */
    public int getBodyBoost() {
        return this.body.getBoost();
    }

    /**
     * 设置身体浮动文字增益参数。
     */
    public void setBodyBoost(int value) {
        this.body.setBoost(value);
    }

    /**
     * 激活身体节点。
     */
    public void activateBodyNode(String name) {
        this.body.activateNode(name);
    }

    /**
     * 设置身体节点动画播放模式。
     */
    public void setBodyNodeLayer(String name, int mode) {
        this.body.setNodeLayer(name, mode);
    }

    /**
     * 对身体节点排序。
     */
    public void sortBodyNodes() {
        this.body.sortNodes();
    }

    /**
     * 返回动画完成标志。
     */
    public boolean isAnimationDone() {
        return this.animationDone;
    }

    /**
     * 更新身体方向与移动状态。
     */
    public void updateBody(boolean stopped) {
        // Keeps direction and mirroring, sets body moving to false and stores the given stopped
        // flag; going through applyState means commands are sent only on a change.
        this.applyState(this.body.getDirection(), false, stopped, this.mirrored);
    }

    /**
     * 设置镜像显示标志。
     */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * 查询完成标志。
     */
    public boolean isDone() {
        return this.finished;
    }

    /**
     * 设置完成标志。
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * 调整节点延迟或间隔参数。
     */
    public void moveNodes(String name, int mode, int[] offsets, int pivotX, int[] flags) {
        int count = offsets.length;

        for(int i = 0; i < count; ++i) {
            this.body.moveNode(name, mode, offsets[i], pivotX, flags[i]);
        }

    }

    /**
     * 扩展接口占位，可在子类覆盖。
     */
    public Object onExtra(int cmd, Object payload) {
        return null;
    }

    /**
     * 更新方向、移动状态与事件派发。
     */
    public void applyState(int direction, boolean moving, boolean stopped, boolean mirrored) {
        boolean changed = false;
        // A direction change also sets the step scale to the same value.
        if (this.body.getDirection() != direction) {
            this.body.setDirection(direction);
            this.body.setStepScale(direction);
            changed = true;
        }

        // mirrored is stored only inside this check, together with the body's moving flag.
        if (this.body.isMoving() != moving || this.mirrored != mirrored) {
            this.mirrored = mirrored;
            this.body.setMoving(moving);
            changed = true;
        }

        if (this.stopped != stopped) {
            this.stopped = stopped;
            changed = true;
        }

        // Commands 10040 and 15050 are sent once per call and only when something changed; a call
        // with identical state sends nothing.
        if (changed) {
            this.sendCommand(10040, null);
            this.sendCommand(15050, null);
        }

    }

    /**
     * 查询自定义数据字典。
     */
    public Object getUserData(String key) {
        // This uses the same table that holds animations waiting for attachAnimation.
        return this.animations.get(key);
    }

    /**
     * 向自定义数据字典写入值。
     */
    public void putUserData(String key, Object obj) {
        this.animations.put(key, obj);
    }

    /**
     * 从自定义数据字典中移除键值。
     */
    public void removeUserData(String key) {
        this.animations.remove(key);
    }

    /**
     * 动画资源就绪后创建动画并通知脚本。
     */
    public void loadAnimation(String alias, com.tordetix.graphics.AnimateSet animateSet) {
        com.tordetix.cache2.DebugLog.log("ANIMATE-READY type=" + this.getSpriteType() + " id=" + this.getSpriteId() + " name=" + alias);
        com.tordetix.engine.BubbleSprite animation = new com.tordetix.engine.BubbleSprite(alias);
        animation.setAnimateSet(animateSet);
        // The animation waits here until attachAnimation attaches it; command 10020 tells the
        // script the alias is ready.
        this.putUserData("vmDataAnimate" + alias, animation);
        this.sendCommand(10020, alias);
    }

    /**
     * 判断所有动画是否播放完毕且身体空闲。
     */
    public boolean allAnimationsDone() {
        // A busy body gives false; otherwise the result is true unless a handled animation is
        // still playing, and it is also true with no handled animations.
        if (!this.body.isBusy() && this.animationsByHandle.size() == 0) {
            return true;
        } else if (!this.body.isBusy()) {
            Enumeration em = this.animationsByHandle.elements();

            while(em.hasMoreElements()) {
                com.tordetix.engine.BubbleSprite s = (com.tordetix.engine.BubbleSprite)em.nextElement();
                if (s.isPlaying()) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * 每帧刷新所有动画与状态。
     */
    public void update() {
        // Every handled animation is advanced each tick, whatever its layer.
        Enumeration em = this.animationsByHandle.elements();

        while(em.hasMoreElements()) {
            com.tordetix.engine.BubbleSprite animation = (com.tordetix.engine.BubbleSprite)em.nextElement();
            animation.update();
        }

        // Waypoints take priority; a grid route advances only on ticks with no pending waypoints.
        if (this.pathPending) {
            this.stepWaypoints();
        } else if (this.hasPath) {
            this.advanceRoute();
        }

        // Any body movement, a moved body state or the moving flag restarts the count of still
        // ticks.
        if (this.body.isMoving() || this.body.state.moved || this.moving) {
            this.idleTicks = 0;
        }

        // After more than animatePendingTick still ticks, command 10170 is sent when the compared
        // values differ: with endX while a route exists, otherwise with endY. The count restarts
        // either way.
        if (this.idleTicks > GameMain.animatePendingTick) {
            if (this.hasPath) {
                if (this.stepY != this.endX) {
                    this.sendCommand(10170, new Integer(this.endX));
                }
            } else if (this.startY != this.endY) {
                this.sendCommand(10170, new Integer(this.endY));
            }

            this.idleTicks = 0;
        } else {
            ++this.idleTicks;
        }

    }

    /**
     * 获取精灵所在组ID。
     */
    public int getBaseGroup() {
        return this.groupId;
    }

    /**
     * 绘制所有挂载的动画效果。
     */
    public void drawAnimations(Graphics graphics, int offsetX, int offsetY, boolean topLayer) {
        // Each handled animation is placed by its anchor bits against the body rect, then shifted
        // by the offsets.
        int[] bounds = this.body.getRect();
        Enumeration em = this.animationsByHandle.elements();

        while(em.hasMoreElements()) {
            com.tordetix.engine.BubbleSprite animation = (com.tordetix.engine.BubbleSprite)em.nextElement();
            // The top-layer pass draws only layer 2. The other pass hands layers 0 and 3 to
            // gameView.addMarkerMessage with false and true, skips layer 2 and draws the rest
            // directly, so both passes are needed for every layer to appear.
            if (topLayer) {
                if (animation.getLayer() != 2) {
                    continue;
                }

                animation.draw(graphics, this.computeDrawX(animation.getAnchor(), bounds) - offsetX,
                        this.computeDrawY(animation.getAnchor(), bounds) - offsetY);
            } else {
                int drawX = this.computeDrawX(animation.getAnchor(), bounds);
                int drawY = this.computeDrawY(animation.getAnchor(), bounds);
                if (animation.getLayer() == 0) {
                    GameWorld.gameView.addMarkerMessage(animation, drawX - offsetX, drawY - offsetY, false);
                } else if (animation.getLayer() == 3) {
                    GameWorld.gameView.addMarkerMessage(animation, drawX - offsetX, drawY - offsetY, true);
                } else if (animation.getLayer() != 2) {
                    animation.draw(graphics, drawX - offsetX, drawY - offsetY);
                }
            }
        }

    }

    /**
     * 计算动画渲染的X坐标。
     */
    private int computeDrawX(int offset, int[] boxBounds) {
        // Rect index 0 is the left edge and 2 the width. Bit 8 picks the right edge, 16 the centre
        // and 64 the body's x; earlier bits win, and with none set the left edge is used. For rect
        // {100,50,40,60} and anchor 16, x is 120.
        int px = boxBounds[0];
        if ((offset & 8) != 0) {
            px += boxBounds[2];
        } else if ((offset & 16) != 0) {
            px += boxBounds[2] >> 1;
        } else if ((offset & 64) != 0) {
            px = this.body.getPosX();
        }

        return px;
    }

    /**
     * 计算动画渲染的Y坐标。
     */
    private int computeDrawY(int offset, int[] boxBounds) {
        // Index 1 is the top and 3 the height. Bit 2 picks the bottom, 32 the middle, 128 the
        // body's y, and 256 the top minus the label height; the first matching bit wins. For rect
        // {100,50,40,60} and anchor 32, y is 80.
        int py = boxBounds[1];
        if ((offset & 2) != 0) {
            py += boxBounds[3];
        } else if ((offset & 32) != 0) {
            py += boxBounds[3] >> 1;
        } else if ((offset & 128) != 0) {
            py = this.body.getPosY();
        } else if ((offset & 256) != 0) {
            py -= this.body.getLabelHeight();
        }

        return py;
    }

    /**
     * 推进寻路节点并处理到达逻辑。
     */
    private void advanceRoute() {
        if (this.routeNodes.size() > 0) {
            // The goal is the last node, replaced by the followed sprite's live position when a
            // target id is set and that sprite exists.
            short[] keep = (short[])this.routeNodes.lastElement();
            short[] dest = new short[]{keep[0], keep[1]};
            if (this.targetId >= 0) {
                GameSprite target = GameWorld.findSpriteById(this.targetId);
                if (target != null) {
                    dest[0] = (short)target.body.getPosX();
                    dest[1] = (short)target.body.getPosY();
                }
            }

            // Arriving within arriveDist of the goal ends the walk at once; with arriveDist 0
            // every node is walked.
            if (this.arriveDist > 0
                    && com.tordetix.util.GameUtil.distance(this.body.getPosX(), this.body.getPosY(), dest[0], dest[1]) <= this.arriveDist) {
                this.body.state.settle(true);
                this.routeNodes.removeAllElements();
            } else {
                // The first node is the start position, so on the first tick it is usually already
                // reached, removed, and the next node is targeted by the recursive call in the
                // same tick.
                keep = (short[])this.routeNodes.firstElement();
                if (this.body.getPosX() == keep[0] && this.body.getPosY() == keep[1]) {
                    this.routeNodes.removeElementAt(0);
                    this.advanceRoute();
                    return;
                }

                // moveToward is issued only when the node changes, so the body keeps its current
                // move between ticks.
                if (this.lastNode == null
                        || this.lastNode[0] != keep[0]
                        || this.lastNode[1] != keep[1]) {
                    this.body.moveToward(keep[0], keep[1], this.stepX, this.stepY, this.moveSpeed, this);
                    this.lastNode = keep;
                }
            }
        }

        if (this.routeNodes.size() == 0) {
            if (!this.followTarget) {
                // The callback is read before resetPath nulls it, then sent with command 10120.
                int[] callback = this.pendingCallback;
                this.resetPath();
                if (callback != null) {
                    this.sendCommand(10120, callback);
                }
            } else if (this.targetId >= 0) {
                short[] end = new short[]{(short)this.body.getPosX(), (short)this.body.getPosY()};
                if (this.routeNodes.size() > 0) {
                    end = (short[])this.routeNodes.lastElement();
                }

                // When following, a new route is built if the target is farther than arriveDist
                // from the end point, and a vanished target ends the route. A target still in
                // range leaves the state as it is, so the check repeats on the next tick.
                GameSprite target = GameWorld.findSpriteById(this.targetId);
                if (target != null
                        && com.tordetix.util.GameUtil.distance(end[0], end[1], target.body.getPosX(), target.body.getPosY()) > this.arriveDist) {
                    this.startRoute(this.body.getPosX(), this.body.getPosY(), target.body.getPosX(),
                            target.body.getPosY(), this.arriveDist, this.moveSpeed, this.targetId, this.pendingCallback, this.followTarget);
                } else if (target == null) {
                    this.resetPath();
                }
            } else {
                // Following without a target id just ends the route, with no callback.
                this.resetPath();
            }
        }

    }

    /**
     * 从起点到终点构建地图寻路。
     */
    public boolean startRoute(int fromX, int fromY, int toX, int toY, int arrive, int speed, int targetGroup, int[] onComplete, boolean afterPath) {
        boolean result = false;
        // Any flag blocks routing, and false is returned without touching the current route.
        if (this.flags.size() > 0) {
            return false;
        }

        // For the player, an unfinished route's callback is reported with 10121 before it is
        // dropped. startRouteTo and startRouteToSprite reset first, so this fires only on direct
        // calls and re-routes from advanceRoute.
        if (this == GameWorld.player && this.pendingCallback != null) {
            this.sendCommand(10121, this.pendingCallback);
        }

        this.resetPath();
        // Pixels become grid cells by integer division: with 16-pixel cells, x 40 is column 2.
        int fromCol = fromX / GameWorld.gameView.cellWidth;
        int fromRow = fromY / GameWorld.gameView.cellHeight;
        int toCol = toX / GameWorld.gameView.cellWidth;
        int toRow = toY / GameWorld.gameView.cellHeight;
        short[][] path = GameWorld.gameView.findPath(fromCol, fromRow, toCol, toRow, this.spriteType);
        // With afterPath, the route is marked active and following even when no path is found;
        // targetId is then still -1, so advanceRoute resets it on the next tick.
        if (afterPath) {
            this.hasPath = true;
            this.followTarget = true;
        }

        if (path != null) {
            this.hasPath = true;
            this.arriveDist = arrive;
            this.moveSpeed = speed;
            this.targetId = targetGroup;
            this.lastNode = null;
            this.pendingCallback = onComplete;
            this.routeNodes.addElement(new short[]{(short)fromX, (short)fromY});

            // The path's first and last cells are replaced by the exact start and destination
            // pixels, and each inner cell becomes its centre; for example, column 3 with 16-pixel
            // cells gives x 3*16+8 = 56. Coordinates are stored as shorts.
            for(int l = 1; l < path.length - 1; ++l) {
                this.routeNodes.addElement(new short[]{
                        (short)(path[l][0] * GameWorld.gameView.cellWidth + GameWorld.gameView.cellWidth / 2),
                        (short)(path[l][1] * GameWorld.gameView.cellHeight + GameWorld.gameView.cellHeight / 2)
                });
            }

            this.routeNodes.addElement(new short[]{(short)toX, (short)toY});
            // GameMain.path holds the path of whichever sprite routed last, and any sprite's
            // resetPath clears it.
            GameMain.path = path;
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 清空路径信息。
     */
    public void resetPath() {
        this.hasPath = false;
        this.followTarget = false;
        this.arriveDist = 0;
        this.targetId = -1;
        this.moveSpeed = this.body.getSpeed();
        this.routeNodes.removeAllElements();
        this.lastNode = null;
        this.pendingCallback = null;
        // The body settles with true unless the sprite is idle; the move speed returns to the
        // body's speed for the next route.
        this.body.state.settle(!this.idle);
        this.moving = false;
        GameMain.path = null;
    }

    /**
     * 执行路径点更新逻辑。
     */
    public void stepWaypoints() {
        if (this.waypoints.size() > 0) {
            int[] keep = (int[])this.waypoints.firstElement();
            // A reached point is removed, and the recursive call targets the next point in the
            // same tick.
            if (this.body.getPosX() == keep[0] && this.body.getPosY() == keep[1]) {
                this.waypoints.removeElementAt(0);
                this.stepWaypoints();
                return;
            }

            if (this.lastWaypoint == null
                    || this.lastWaypoint[0] != keep[0]
                    || this.lastWaypoint[1] != keep[1]) {
                this.body.moveToward(keep[0], keep[1], this.stepX, this.stepY, this.pathSpeed, this);
                this.lastWaypoint = keep;
            }
        }

        // Once the list is empty, clearing ends pathPending, so update returns to the grid route.
        if (this.waypoints.size() == 0) {
            this.clearWaypoints();
        }

    }

    /**
     * 清除路径列表。
     */
    public void clearWaypoints() {
        this.waypoints.removeAllElements();
        this.lastWaypoint = null;
        this.pathPending = false;
        // The speed goes back to the body's speed until the next setWaypoints.
        this.pathSpeed = this.body.getSpeed();
    }

    /**
     * 通知脚本坐标变化。
     */
    public void notifyMoved(int x, int y) {
        // The position goes out as an int[]{x, y} payload with command 10050.
        this.sendCommand(10050, new int[]{x, y});
    }

    /**
     * Hook called by GameWorld.removeSprite before the sprite leaves the world indexes; does
     * nothing here.
     */
    public void onRemove() {
    }

    /**
     * Releases what the sprite holds once it is out of the world: its children, its handled
     * animations and its user data (which includes animations not yet attached).
     */
    public void dispose() {
        this.removeAllChildren();
        this.animationsByHandle.clear();
        this.animations.clear();
    }

    /**
     * 绘制精灵主体。
     */
    public abstract void paint(Graphics g, int x, int y);

    /**
     * 返回当前是否存活。
     */
    public abstract boolean isAlive();
}
