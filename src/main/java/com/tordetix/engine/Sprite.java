/*
 * Keeps a game object's position, facing, speed and collision box, plus a list of named bubble
 * nodes, label texts, flying strings and a text bubble drawn around it. update() is the per-frame
 * step. When physics is on, it either accumulates steps with advanceByTime and moves with
 * resolveCollision, or, after moveTo, hands the movement to the shared SpriteMover state. It then
 * ticks nodes, flying strings, the pending-string queue and the text-bubble timer. draw() renders
 * everything relative to a camera offset in a fixed order. The collision box is the union of the
 * visible nodes' bounds; playNode marks it stale, and every reader that checks boundsDirty
 * rebuilds it.
 */
package com.tordetix.engine;

import com.tordetix.cache2.DebugLog;
import com.tordetix.cache2.IndexedCache;
import com.tordetix.cache2.TimerRegistry;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameSprite;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.MapObject;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵：位置、朝向、移动、碰撞盒、气泡节点、标签文字、飘字与文字气泡。
 *
 * <p>移动有两条路径：<br>
 * ① {@link #advanceByTime()} + {@link #resolveCollision()}——按速度与帧耗时累积步数后做碰撞前移；<br>
 * ② {@link #moveTo}——交给 {@link SpriteMover} 做点对点插值。</p>
 */
public class Sprite {
  /** 点对点插值移动状态，见 {@link SpriteMover}。 */
  public SpriteMover state = new SpriteMover(this);
  public int travelled;

  /** 朝向。 */
  private byte direction;
  /**
   * Set by moveTo from the second value of SpriteMover.stepPosition(); when the anchor is not
   * alive it is added to baseOffset to pick the sequence to play.
   */
  private byte altitude;
  /**
   * moveTo writes the same value here as into direction; the setter truncates it to a byte.
   */
  private byte stepScale;

  /** 基础移动速度。 */
  private short speed;
  /** 速度加成（百分比）。 */
  private short boost;

  /**
   * Stays -1000 until setPosition or the mover writes it; draw subtracts the camera x from this
   * value.
   */
  private int posX = -1000;
  private int posY;

  /**
   * With physics on and no mover run active, update only accumulates and applies steps while this
   * is true.
   */
  private boolean moving;
  /**
   * draw does nothing at all while this is false, and pending moves do not advance.
   */
  private boolean visible;
  /**
   * Chooses between the probing move and the unchecked full move in resolveCollision.
   */
  private boolean collidable;
  /**
   * Gates every kind of movement in update; node, text and timer ticking still run without it.
   */
  private boolean physics;
  /**
   * When false, drawFloatingTexts draws no labels and reports a label height of 0.
   */
  private boolean labelsEnabled;

  /** 碰撞盒 [x,y,w,h]，相对于 posX/posY；boundsDirty 时重算。 */
  private int[] bounds = new int[4];
  /**
   * Set by playNode and cleared by recomputeBounds; every method that reads bounds checks it
   * first.
   */
  protected boolean boundsDirty = false;
  /**
   * Reused by every getRect call, so each call overwrites the values the previous caller received.
   */
  protected int[] rect = new int[4];

  /** 文字气泡及其计时器句柄。 */
  private int textHandle = -1;
  /**
   * Null means no bubble; update nulls it again when the timer from setText runs out.
   */
  public String[] textLines = null;

  /** 标签文字 [文字, 颜色, 图标集, 图标编号]；layout 决定排版。 */
  private Vector floatingTexts = new Vector();
  /**
   * Indices as read here: [0] anchor mode, [1] gap between label rows, [2] text style, [3] x
   * offset, [4] y offset (drawHpBar reads it too), [5] where labels go in the draw order;
   * setLayout replaces the array itself.
   */
  private int[] layout = new int[6];
  /**
   * Written by each drawFloatingTexts call; it measures from the top of the box to the top of the
   * label stack.
   */
  private int labelHeight;

  public static final int LAYER_BASE = 13;
  public static final int LAYER_TOP = 14;

  /** 头顶 HP/MP 条尺寸（像素），viewWidth>=480 时放大为 40x5。 */
  public static int hpBarWidth = 20;
  public static int hpBarHeight = 3;

  /** NEED_DRAW_HP_MP_2011 的缓存值（-1=未读，1=不画 HP/MP 条）。 */
  private static int hpBarSettingCache = -1;
  /** vmDataAttendantBag 中是否有本精灵的数据；-1=未查，0=无，1=有。 */
  private int hpBarVisibleCache = -1;
  /** 气泡节点有序列表。 */
  private Vector nodes = new Vector();
  /** 按名查节点的哈希表。 */
  private Hashtable nodesByName = new Hashtable();
  /** 本帧是否有节点仍在动画中。 */
  private boolean hasActive;
  /**
   * Starts at -1 and is only read and written through its accessors here.
   */
  private int targetStep = -1;
  /** 本帧应前进的整数步数。 */
  private int wholeMove;
  /** 步数的小数部分（百分之一单位）。 */
  private int moveRemainder;
  /** 等待启动的飘字队列 [marker, delayTicks]。 */
  private Vector pendingStrings = new Vector();
  /** 正在显示的飘字。 */
  private Vector flyingStrings = new Vector();
  /** 待执行的平移队列 [dir, duration, unitScale, done]。 */
  private Vector pendingMoves = new Vector();
  /**
   * Starts at -1 and is only read and written through its accessors here.
   */
  private int lockId = -1;
  /** Map the sprite stands on (full map id, as MapData.mapId). */
  private int mapId = 0;
  /** Zone within the map; -1 = none. */
  private int zone = -1;
  /** State value from the role packet; stored only. */
  private int stateValue;

  public int getTargetStep() { return this.targetStep; }

  public void setTargetStep(int v) { this.targetStep = v; }

  /**
   * The owner is kept on the mover, which is where update, draw, moveTo and setVisible read it
   * from.
   */
  public Sprite(GameSprite e) {
    this.state.sprite = e;
  }

  public byte getDirection() { return this.direction; }
  public int getPosX() { return this.posX; }
  public int getPosY() { return this.posY; }
  public int getSpeed() { return this.speed; }
  /**
   * Truncated to a short; advanceByTime multiplies it by (100 + boost) and the average frame time.
   */
  public void setSpeed(int speed) { this.speed = (short)speed; }
  public int getBoost() { return this.boost; }
  public void setBoost(int boost) {
    this.boost = (short)boost;
    // The clamp keeps the factor (100 + boost) in advanceByTime at 1 or more, so a positive speed
    // never turns into zero or backward movement. The check uses boost before the short cast.
    if (boost <= -100) this.boost = -99;
  }
  public void setLabelsEnabled(boolean b) { this.labelsEnabled = b; }

  /** 按名查气泡节点。 */
  public BubbleSprite getNode(String name) {
    // Returns null when no node has this name.
    return (BubbleSprite)this.nodesByName.get(name);
  }

  /** 添加节点；同名节点已存在时忽略。 */
  public void addNode(BubbleSprite node) {
    // The first node with a name wins; skipping the duplicate in both collections keeps nodes and
    // nodesByName in step.
    if (this.nodesByName.containsKey(node.getName())) return;
    this.nodes.addElement(node);
    this.nodesByName.put(node.getName(), node);
  }

  /** 从哈希表和有序列表中移除同名节点。 */
  public void removeNode(String name) {
    this.nodesByName.remove(name);
    // Only the first list entry with a matching name is removed; a name that is not present
    // changes nothing.
    int count = this.nodes.size();
    int idx = -1;
    for (int i = 0; i < count; i++) {
      if (((BubbleSprite)this.nodes.elementAt(i)).getName().equals(name)) {
        idx = i;
        break;
      }
    }
    if (idx >= 0) this.nodes.removeElementAt(idx);
  }

  /** 列出所有节点名。 */
  public Vector getNodeNames() {
    Vector names = new Vector();
    // The order comes from the Hashtable, not from the nodes list.
    Enumeration e = this.nodesByName.keys();
    while (e.hasMoreElements()) names.addElement(e.nextElement());
    return names;
  }

  /** 节点不存在时返回 false。 */
  public boolean isNodeShown(String name) {
    BubbleSprite node = (BubbleSprite)this.nodesByName.get(name);
    return node != null ? node.isShown() : false;
  }

  /** 找第一个可见且未在播放的节点，没有则返回 null。 */
  public BubbleSprite findIdleNode() {
    // Scans in list order, which after sortNodes is ascending layer, so the lowest idle layer is
    // found first.
    BubbleSprite found = null;
    for (int i = 0; i < this.nodes.size(); i++) {
      BubbleSprite cand = (BubbleSprite)this.nodes.elementAt(i);
      if (cand.isVisible() && !cand.isPlaying()) {
        found = cand;
        break;
      }
    }
    return found;
  }

  public void showNode(String name) {
    BubbleSprite node = (BubbleSprite)this.nodesByName.get(name);
    if (node != null) node.setShown(true);
  }

  public void hideNode(String name) {
    BubbleSprite node = (BubbleSprite)this.nodesByName.get(name);
    if (node != null) node.setShown(false);
  }

  public void activateNode(String name) {
    BubbleSprite node = (BubbleSprite)this.nodesByName.get(name);
    if (node != null) node.setActivated(true);
  }

  public void setNodeLayer(String name, int layer) {
    BubbleSprite node = (BubbleSprite)this.nodesByName.get(name);
    if (node != null) node.setLayer(layer);
  }

  /** 按 getLevel() 升序排列节点，决定绘制的前后叠加关系。 */
  public void sortNodes() {
    // Exchange sort: any later node with a lower layer is swapped into slot i, and top then tracks
    // the new occupant. Example: layers [3,1,2] become [1,3,2] at i=0, then [1,2,3] at i=1. Equal
    // layers are never swapped with each other.
    int count = this.nodes.size();
    for (int i = 0; i < count - 1; i++) {
      BubbleSprite top = (BubbleSprite)this.nodes.elementAt(i);
      for (int j = i + 1; j < count; j++) {
        BubbleSprite bot = (BubbleSprite)this.nodes.elementAt(j);
        if (top.getLayer() <= bot.getLayer()) continue;
        this.nodes.setElementAt(top, j);
        this.nodes.setElementAt(bot, i);
        top = bot;
      }
    }
  }

  public boolean hasNode(String name) {
    return nodesByName.get(name) != null;
  }

  /** allNodes=true 时所有节点都播放，否则只播放指定节点；之后需重算碰撞盒。 */
  public void playNode(String name, int seq, int start, int loops, Object params, boolean allNodes) {
    // With allNodes the name is ignored, and a missing name plays nothing when allNodes is false.
    if (allNodes) {
      int count = this.nodes.size();
      for (int i = 0; i < count; i++) {
        ((BubbleSprite)this.nodes.elementAt(i)).play(seq, start, loops, (PlayParams)params);
      }
    } else {
      BubbleSprite node = (BubbleSprite)this.nodesByName.get(name);
      if (node != null) node.play(seq, start, loops, (PlayParams)params);
    }
    // The box is marked stale so the next reader rebuilds it from the nodes after they start
    // playing.
    boundsDirty = true;
  }

  public void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  /**
   * 按当前朝向和碰撞盒尺寸推算前方位置。
   *
   * @return [dir, nextX, nextY]
   */
  public int[] getDirectedPosition(int steps) {
    // The distance per step is the box width on the x axis and the box height on the y axis,
    // multiplied by steps.
    if (this.boundsDirty) {
      recomputeBounds();
    }
    int dx = posX + GameUtil.dirDeltaX((byte) 0, direction, bounds[2]) * steps;
    int dy = posY + GameUtil.dirDeltaX((byte) 1, direction, bounds[3]) * steps;
    return new int[]{direction, dx, dy};
  }

  public void setDirection(int dir) { this.direction = (byte)dir; }
  public int getStepScale() { return this.stepScale; }
  public void setStepScale(int s) { this.stepScale = (byte)s; }
  public int getAltitude() { return this.altitude; }
  public void setAltitude(int a) { this.altitude = (byte)a; }
  public void setMoving(boolean m) { this.moving = m; }
  public boolean isMoving() { return this.moving; }
  public void setVisible(boolean v) {
    // Only a real change is logged; setting the same value again is silent.
    if (this.visible != v) {
      // The mover is checked for null before its owner is read, so the log line can report a null
      // owner.
      GameSprite owner = (state != null) ? state.sprite : null;
      DebugLog.log("SPRITE-SHOW -> " + v + " owner=" + (owner == null ? "null" : owner.getClass().getName() + "/inst=" + owner.getBaseGroup()));
    }
    this.visible = v;
  }
  public void setPhysics(boolean p) { this.physics = p; }
  public void setCollidable(boolean c) { this.collidable = c; }
  public void setLayout(int[] l) { this.layout = l; }

  public void addFloatingText(String text, int color, com.tordetix.graphics.Sprite icons, int[] iconIds) {
    // drawFloatingTexts casts these four slots by position, so the order text, color, icons,
    // iconIds must be kept.
    this.floatingTexts.addElement(new Object[]{text, new Integer(color), icons, iconIds});
  }

  public void clearFloatingTexts() {
    this.floatingTexts.removeAllElements();
  }

  public int getLabelHeight() { return this.labelHeight; }

  public void moveNode(String name, int mode, int offset, int pivot, int flag) {
    new BubbleSprite(name);
    // Only an existing node with this name receives the motion settings.
    BubbleSprite node = (BubbleSprite)this.nodesByName.get(name);
    if (node != null) node.setMotion(mode, offset, pivot, flag);
  }
  public void setNodeText(String name, String text) {
    BubbleSprite node = (BubbleSprite)this.nodesByName.get(name);
    if (node != null) node.setText(text);
  }

  /** 普通飘字。 */
  public void addFlyingText(byte type, String text, int icon, int color,
      int height, int totalFrames, int mode, int delayTicks) {
    ObjectMarker obj = new ObjectMarker();
    obj.type = type;
    // A type-0 entry carries an icon and no text; any other type carries the text and keeps the
    // default icon.
    if (obj.type == 0) obj.icon = icon;
    else obj.text = text;
    obj.color = color;
    obj.height = height;
    obj.totalFrames = totalFrames;
    obj.mode = mode;
    obj.delayTicks = delayTicks;
    enqueueFlyingText(obj);
  }

  /** 抛物飘字：先上升 riseFrames 帧，停留 holdFrames 帧，再以 fallSpeed 移动 fallFrames 帧。 */
  public void addArcFlyingText(byte type, String text, int icon, int color, int directionX,
      int riseFrames, int riseSpeed, int holdFrames, int fallFrames, int fallSpeed,
      int mode, int delayTicks) {
    ObjectMarker obj = new ObjectMarker();
    obj.type = type;
    if (obj.type == 0) obj.icon = icon;
    else obj.text = text;
    obj.directionX = directionX;
    obj.color = color;
    obj.riseFrames = riseFrames;
    obj.riseSpeed = riseSpeed;
    obj.holdFrames = holdFrames;
    obj.fallFrames = fallFrames;
    obj.fallSpeed = fallSpeed;
    obj.mode = mode;
    obj.arc = true;
    // The sum of the three phases is the lifetime, so the entry is dropped after the fall phase
    // ends.
    obj.totalFrames = riseFrames + fallFrames + holdFrames;
    obj.delayTicks = delayTicks;
    enqueueFlyingText(obj);
  }

  /**
   * 飘字先进入等待队列，GameMain.spriteFlyingStringDelay 帧后才开始显示；
   * 与已有飘字相同的条目不重复加入。
   */
  private void enqueueFlyingText(ObjectMarker entry) {
    // An entry counts as a duplicate if ObjectMarker.equals matches it against a showing string or
    // a queued one.
    int duplicate = 0;
    int count = this.flyingStrings.size();
    for (int i = 0; i < count; i++) {
      if (((ObjectMarker)this.flyingStrings.elementAt(i)).equals(entry)) {
        duplicate = 1;
        break;
      }
    }
    count = this.pendingStrings.size();
    for (int i = 0; i < count; i++) {
      Object[] p = (Object[])this.pendingStrings.elementAt(i);
      if (((ObjectMarker)p[0]).equals(entry)) {
        duplicate = 1;
        break;
      }
    }
    if (duplicate == 0) {
      // The delay counts down only while the entry is at the head of the queue, so queued strings
      // start one after another. Example: with a delay of 3, the first starts on the 3rd update
      // and the second on the 6th.
      this.pendingStrings.addElement(new Object[]{entry, new Integer(GameMain.spriteFlyingStringDelay)});
    }
  }

  /** 设置按行拆分的文字气泡，并注册显示时长。 */
  public void setText(String text, int lifeTicks) {
    this.textLines = null;
    this.textLines = GameUtil.splitString(text, '\n');
    // Cancelling the previous handle leaves only one live timer, so a new text restarts the
    // display time.
    if (this.textHandle != -1) {
      TimerRegistry.remove(this.textHandle);
    }
    this.textHandle = TimerRegistry.register(lifeTicks);
  }

  /** 在碰撞盒和标签文字上方绘制文字气泡。 */
  public void drawTextLines(Graphics g, int screenX, int screenY, boolean useStroke) {
    if (this.boundsDirty) {
      recomputeBounds();
    }
    // The bubble sits above the box height plus one line height for each label text.
    GameWorld.gameView.addDialogMessage(this.textLines, screenX,
        screenY - this.bounds[3] - this.floatingTexts.size() * Fonts.lineHeight, useStroke);
  }

  /** 排入一次平移：在 duration 帧内逐帧按方向偏移。 */
  public void queueMove(int dir, int duration, int unitScale) {
    // Slot 3 counts frames already applied; draw advances it once per visible frame and drops the
    // entry when it reaches duration.
    int[] entry = new int[4];
    entry[0] = dir;
    entry[1] = duration;
    entry[2] = unitScale;
    entry[3] = 0;
    this.pendingMoves.addElement(entry);
  }

  /**
   * 绘制标签文字（可带图标），自下而上逐行排列，并记录标签总高度。
   *
   * @param useView  为 true 时交给 gameView 绘制，否则直接画到 g
   * @param topLayer 传给 gameView 的图层标志
   */
  private void drawFloatingTexts(Graphics g, int baseX, int baseY, boolean useView, boolean topLayer) {
    if (!labelsEnabled)
    {
      labelHeight = 0;
      return;
    }
    if (boundsDirty)
    {
      recomputeBounds();
    }
    int cnt = floatingTexts.size();

    int curX = baseX;
    int curY = baseY;
    // Anchor modes: 0 centres on the box and starts at its top, 1 uses only the offsets, 2 uses
    // the raw x and the box top. Any other value keeps the base point. Example for mode 0: with
    // bounds [-12,-40,24,40] and zero offsets, the point is (baseX, baseY-40).
    switch (layout[0])
    {
      case 0:
        curX = baseX + bounds[2] / 2 + bounds[0] + layout[3];
        curY = baseY + bounds[1] + layout[4];
        break;
      case 1:
        curX = baseX + layout[3];
        curY = baseY + layout[4];
        break;
      case 2:
        curX = baseX + layout[3];
        curY = baseY + bounds[1] + layout[4];
        break;
    }
    for (int i = 0; i < cnt; i++)
    {
      Object[] e = (Object[])floatingTexts.elementAt(i);
      String wtxt = (String)e[0];
      int wclr = ((Integer)e[1]).intValue();
      com.tordetix.graphics.Sprite wordgfx = (com.tordetix.graphics.Sprite)e[2];
      int[] wordgfxData = (int[])e[3];

      // The text is centred on curX, and any icons are placed leftward from where the text begins.
      int tmpX = curX - Fonts.defaultFont.stringWidth(wtxt) / 2;
      int tmpY = Fonts.lineHeight;

      if (wordgfx != null)
        for (int j = 0; j < wordgfxData.length; j++)
        {
          // 高 16 位为底图编号（<0 表示无），低 16 位为图标编号
          int backIconId = wordgfxData[j] >> 16;
          // Example: (2<<16)|7 gives background 2 and icon 7; a negative high half such as -1
          // skips the background.
          int iconId = wordgfxData[j] & 0xFFFF;
          // Each icon moves tmpX left by its own frame width, so icons line up right to left
          // before the text.
          tmpX -= wordgfx.getFrameWidth(iconId);
          // The row height is the line height or the last icon's height, whichever is larger.
          tmpY = Math.max(Fonts.lineHeight, wordgfx.getFrameHeight(iconId));
          if (useView)
          {
            if (backIconId >= 0) GameWorld.gameView.addSpriteMessage(wordgfx, backIconId, tmpX, curY - tmpY / 2, 6, topLayer);
            GameWorld.gameView.addSpriteMessage(wordgfx, iconId, tmpX, curY - tmpY / 2, 6, topLayer);
          }
          else
          {
            if (backIconId >= 0) wordgfx.drawWithAnchor(g, backIconId, tmpX, curY - tmpY / 2, 0, 6);
            wordgfx.drawWithAnchor(g, iconId, tmpX, curY - tmpY / 2, 0, 6);
          }
        }
      // Resets tmpX to the text start, because the icon loop moved it left.
      tmpX = curX - Fonts.defaultFont.stringWidth(wtxt) / 2;
      // Style 0 draws outlined text and style 1 plain colored text; any other value draws icons
      // only.
      switch (layout[2])
      {
        case 0:
          if (useView)
          {
            GameWorld.gameView.addTextMessage(wtxt, tmpX, curY, wclr, 0, 36, true, topLayer);
          }
          else
          {
            GameUtil.drawString3D(g, wtxt, tmpX, curY, wclr, 0, 36);
          }
          break;
        case 1:
          if (useView)
          {
            GameWorld.gameView.addTextMessage(wtxt, tmpX, curY, wclr, 0, 36, false, topLayer);
          }
          else
          {
            g.setColor(wclr);
            GameUtil.drawFontString(g, wtxt, tmpX, curY, 36);
          }
          break;
      }
      // Rows stack upward: the next one starts its row height plus the layout[1] gap higher.
      curY -= tmpY + layout[1];
    }
    // Example: box top at 100, layout[4]=0, two rows of height 12 with a gap of 2: curY goes 100,
    // 86, 72, so labelHeight is 28.
    labelHeight = baseY + bounds[1] - curY;
  }

  /**
   * 绘制飘字。仍在延迟中的、以及 underNodesOnly 时 mode 不为 2 的只保留不画；
   * 抛物飘字分上升、停留、下落三段；画完未到 totalFrames 的保留到下一帧。
   */
  private void drawFlyingStrings(Graphics g, int baseX, int baseY, boolean underNodesOnly) {
    // Entries that should stay are copied to a new list, which replaces flyingStrings at the end.
    int count = flyingStrings.size();
    Vector survived = new Vector();
    for (int i = 0; i < count; i++) {
      ObjectMarker obj = (ObjectMarker)flyingStrings.elementAt(i);
      int x = baseX;
      int y = baseY;
      // Entries still counting down their delay are kept and not drawn; update decrements the
      // delay.
      if (obj.delayTicks > 0) {
        survived.addElement(obj);
        continue;
      }
      // The pass run before the nodes draws only mode-2 entries and keeps the rest for the later
      // pass.
      if (underNodesOnly && obj.mode != 2) {
        survived.addElement(obj);
        continue;
      }
      // Modes 0 and 3 are handed to the game view, differing only in the final flag.
      if (obj.mode == 0) {
        GameWorld.gameView.addObjectMessage(obj, x, y, false);
      } else if (obj.mode == 3) {
        GameWorld.gameView.addObjectMessage(obj, x, y, true);
      } else if (obj.arc) {
        // Example with riseFrames 4, riseSpeed 3, directionX 1, holdFrames 2: frame 4 is at
        // (+12,-12), frames 5 and 6 stay there, and frame 7 shifts y by a further fallSpeed.
        if (obj.frame <= obj.riseFrames) {
          obj.draw(g, x + obj.frame * obj.directionX * obj.riseSpeed, y - obj.frame * obj.riseSpeed, obj.icon, obj.color, 0, 0, 0);
        } else {
          int h = obj.frame - obj.riseFrames;
          if (h < obj.holdFrames) {
            obj.draw(g, x + obj.riseFrames * obj.directionX * obj.riseSpeed, y - obj.riseFrames * obj.riseSpeed, obj.icon, obj.color, 0, 0, 0);
          } else {
            h -= obj.holdFrames;
            obj.draw(g, x + obj.riseFrames * obj.directionX * obj.riseSpeed, y - obj.riseFrames * obj.riseSpeed - h * obj.fallSpeed, obj.icon, obj.color, 0, 0, 0);
          }
        }
      } else {
        // The sixth argument is percent progress, for example frame 5 of 20 gives 25.
        obj.draw(g, x, y, obj.icon, obj.color, obj.height, obj.frame * 100 / obj.totalFrames, obj.frame);
      }
      // frame is advanced in update, not here; an entry is drawn on the frame it reaches
      // totalFrames and then dropped.
      if (obj.frame >= obj.totalFrames) continue;
      survived.addElement(obj);
    }
    flyingStrings = survived;
  }

  /**
   * 绘制精灵：标签文字的层级由 layout[5] 决定，
   * 依次绘制飘字、气泡节点、标签文字、飘字、文字气泡和 HP/MP 条。
   */
  public void draw(Graphics g, int x, int y) {
    if (this.visible) {
      // Converts world coordinates to screen coordinates by subtracting the camera position.
      x = this.posX - x;
      y = this.posY - y;
      int nx = x;
      int ny = y;
      int[] move;
      // Only the head of the queue applies each frame, and its offset moves the nodes (nx, ny) but
      // not the labels or texts.
      if (this.pendingMoves.size() > 0) {
        move = (int[])this.pendingMoves.firstElement();
        nx += GameUtil.dirStep((byte) 0, move[0], move[3]) * move[2];
        ny += GameUtil.dirStep((byte) 1, move[0], move[3]) * move[2];
        move[3]++;
        if (move[3] >= move[1]) this.pendingMoves.removeElementAt(0);
      }
      // Layout 2 puts the labels behind everything, drawn directly before the nodes.
      if (this.layout[5] == 2) {
        this.drawFloatingTexts(g, x, y, false, false);
      }
      // First flying-string pass, so mode-2 entries sit under the nodes.
      this.drawFlyingStrings(g, x, y, true);
      int count = this.nodes.size();
      for (int i = 0; i < count; i++) {
        ((BubbleSprite)this.nodes.elementAt(i)).draw(g, nx, ny);
      }
      // Layout 1 draws the labels directly after the nodes, layout 0 sends them through the view,
      // and any other value sends them through the view's top layer.
      if (this.layout[5] == 1) {
        this.drawFloatingTexts(g, x, y, false, false);
      } else if (this.layout[5] == 0) {
        this.drawFloatingTexts(g, x, y, true, false);
      } else {
        this.drawFloatingTexts(g, x, y, true, true);
      }
      this.drawFlyingStrings(g, x, y, false);
      if (this.textLines != null) {
        this.drawTextLines(g, x, y, true);
      }
      // Drawn last, so the bars overlay everything else of this sprite.
      this.drawHpBar(g, x, y);
    }
  }

  /**
   * 为类型 6 的精灵在头顶绘制 HP 条和 MP 条。
   * NEED_DRAW_HP_MP_2011 为 1、或 vmDataAttendantBag 中没有该精灵时不画。
   */
  private void drawHpBar(Graphics dc, int sx, int sy) {
    GameSprite obj = this.state.sprite;
    // Only sprites of type 6 get bars.
    if (obj.getSpriteType() != 6) {
      return;
    }
    // This cache is static, so the stored setting is read once and shared by all sprites.
    if (hpBarSettingCache == -1) {
      hpBarSettingCache = GameUtil.getStoredInt("NEED_DRAW_HP_MP_2011");
    }
    if (hpBarSettingCache == 1) {
      return;
    }
    // The per-sprite answer is cached; if the bag attribute is missing, it stays -1 and is looked
    // up again next frame.
    if (hpBarVisibleCache == -1) {
      IndexedCache paramCache = (IndexedCache)GameWorld.instance.getAttribute("vmDataAttendantBag");
      if (paramCache == null) {
        return;
      }
      if (paramCache.get(new Integer(obj.getBaseGroup())) == null) {
        hpBarVisibleCache = 0;
      } else {
        hpBarVisibleCache = 1;
      }
    }
    if (hpBarVisibleCache == 0) {
      return;
    }
    // Once the view is wide, the static size becomes 40x5 for every sprite and is not set back.
    if (GameMain.viewWidth >= 480) {
      hpBarWidth = 40;
      hpBarHeight = 5;
    }
    if (boundsDirty) {
      recomputeBounds();
    }
    // barX is centred on sx. The space above the box and the text line is two bars plus 2-pixel
    // gaps: (3+2)<<1 = 10 at the small size.
    int barX = sx - (hpBarWidth >> 1);
    int barY = sy - this.bounds[3] - this.layout[4] - Fonts.lineHeight - (hpBarHeight + 2 << 1);
    int tmppx = 0;
    int tmppy = 0;
    int tmpw = 0;
    int tmph = 0;
    //HP底色
    dc.setColor(16777215);
    dc.fillRect(barX, barY, hpBarWidth, hpBarHeight);
    //HP底边
    dc.setColor(2236962);
    dc.drawRect(barX, barY, hpBarWidth, hpBarHeight);
    //HP内容
    dc.setColor(16711680);
    // A zero maximum leaves only the empty frame and skips the division. Example: curHp 30, maxHp
    // 120, width 20 gives 30*18/120 = 4 pixels of fill.
    if (obj.maxHp != 0) {
      // The large bar fills rows 1 to 4 with one colored line each; the small bar fills rows 1 and
      // 2.
      if (GameMain.viewWidth >= 480) {
        dc.setColor(16745819);
        dc.drawLine(barX + 1, barY + 1,
            barX + 1 + obj.curHp * (hpBarWidth - 2) / obj.maxHp,
            barY + 1);

        dc.setColor(16726297);
        dc.drawLine(barX + 1, barY + 2,
            barX + 1 + obj.curHp * (hpBarWidth - 2) / obj.maxHp,
            barY + 2);

        dc.setColor(11599872);
        dc.drawLine(barX + 1, barY + 3,
            barX + 1 + obj.curHp * (hpBarWidth - 2) / obj.maxHp,
            barY + 3);

        dc.setColor(13566040);
        dc.drawLine(barX + 1, barY + 4,
            barX + 1 + obj.curHp * (hpBarWidth - 2) / obj.maxHp,
            barY + 4);
      }
      else
      {
        dc.setColor(16728576);
        dc.drawLine(barX + 1, barY + 1,
            barX + 1 + obj.curHp * (hpBarWidth - 2) / obj.maxHp,
            barY + 1);

        dc.setColor(12320791);
        dc.drawLine(barX + 1, barY + 2,
            barX + 1 + obj.curHp * (hpBarWidth - 2) / obj.maxHp,
            barY + 2);
      }
    }
    tmppx = barX;
    // The MP bar sits 2 pixels below the HP bar, with the same size and fill rule.
    tmppy = barY + hpBarHeight + 2;
    tmpw = hpBarWidth;
    tmph = hpBarHeight;
    //MP底色
    dc.setColor(16777215);
    dc.fillRect(tmppx, tmppy, tmpw, tmph);
    //MP底边
    dc.setColor(0);
    dc.drawRect(tmppx, tmppy, tmpw, tmph);
    //MP内容
    dc.setColor(255);
    // The same guard and fill formula as the HP bar, using mp over maxMp.
    if (obj.maxMp != 0) {
      if (GameMain.viewWidth >= 480) {
        dc.setColor(5759487);
        dc.drawLine(tmppx + 1, tmppy + 1,
            tmppx + 1 + obj.mp * (tmpw - 2) / obj.maxMp,
            tmppy + 1);
        dc.setColor(1875199);
        dc.drawLine(tmppx + 1, tmppy + 2,
            tmppx + 1 + obj.mp * (tmpw - 2) / obj.maxMp,
            tmppy + 2);
        dc.setColor(20946);
        dc.drawLine(tmppx + 1, tmppy + 3,
            tmppx + 1 + obj.mp * (tmpw - 2) / obj.maxMp,
            tmppy + 3);
        dc.setColor(41727);
        dc.drawLine(tmppx + 1, tmppy + 4,
            tmppx + 1 + obj.mp * (tmpw - 2) / obj.maxMp,
            tmppy + 4);
      }
      else
      {
        dc.setColor(52479);
        dc.drawLine(tmppx + 1, tmppy + 1,
            tmppx + 1 + obj.mp * (tmpw - 2) / obj.maxMp,
            tmppy + 1);
        dc.setColor(41727);
        dc.drawLine(tmppx + 1, tmppy + 2,
            tmppx + 1 + obj.mp * (tmpw - 2) / obj.maxMp,
            tmppy + 2);
      }
    }
  }

  /** 帧更新：推进移动、节点动画、飘字、等待队列和文字气泡计时。 */
  public void update() {
    if (this.physics) {
      if (this.moving || this.state.moved) {
        // A mover run takes priority over the step path; type-0 sprites still refresh wholeMove,
        // which the mover can read through peekWholeMove.
        if (this.state.moved) {
          if (this.state.sprite.getSpriteType() == 0) {
            this.advanceByTime();
          }
          this.state.update();
        } else {
          // Step path: accumulate this frame's whole steps, then move with collision probing.
          this.advanceByTime();
          this.resolveCollision();
        }
      }
    }
    // Recomputed from scratch every update, so isBusy reflects only the current frame.
    this.hasActive = false;
    int count = this.nodes.size();
    for (int i = 0; i < count; i++) {
      BubbleSprite node = (BubbleSprite)this.nodes.elementAt(i);
      node.update();
      if (node.isAnimating()) this.hasActive = true;
    }
    int fcount = this.flyingStrings.size();
    if (fcount > 0) {
      Vector survived = new Vector();
      // One timestamp is used for every entry in this update.
      long now = GameUtil.currentTimeMillis();
      for (int i = 0; i < fcount; i++) {
        ObjectMarker obj = (ObjectMarker)this.flyingStrings.elementAt(i);
        // Delayed entries count down without advancing their frame.
        if (obj.delayTicks > 0) {
          obj.delayTicks--;
          survived.addElement(obj);
        } else {
          obj.frame++;
          // An entry older than dropflyingStringTime is dropped even if frames remain; startTime
          // is set when it leaves the pending queue.
          if (now - obj.startTime < GameMain.dropflyingStringTime) {
            survived.addElement(obj);
          }
        }
      }
      this.flyingStrings = survived;
    }

    // Only the head entry counts down, which staggers queued strings.
    if (this.pendingStrings.size() > 0) {
      Object[] p = (Object[])this.pendingStrings.firstElement();
      int ttl = ((Integer)p[1]).intValue();
      if (--ttl <= 0) {
        this.pendingStrings.removeElementAt(0);
        ObjectMarker obj = (ObjectMarker)p[0];
        obj.startTime = GameUtil.currentTimeMillis();
        this.flyingStrings.addElement(obj);
      } else {
        p[1] = new Integer(ttl);
      }
    }
    // An expired timer clears both the handle and the text, so draw stops showing the bubble.
    if (this.textHandle != -1 && TimerRegistry.remaining(this.textHandle) <= 0) {
      this.textHandle = -1;
      this.textLines = null;
    }
  }

  /** 有节点在动画中或还有飘字时返回 true。 */
  public boolean isBusy() {
    // Used to tell whether anything is still animating on this sprite.
    return this.hasActive || this.flyingStrings.size() != 0;
  }

  /**
   * 把脚下的碰撞矩形写入 out 并返回 out。
   *
   * @param withWidth 为 true 时宽度取碰撞盒宽度，否则取 8
   */
  public int[] getBoundsCopy(int[] out, boolean withWidth) {
    if (this.boundsDirty) {
      recomputeBounds();
    }
    // A footprint 4 pixels tall centred on the feet. Example: at (100,50) without withWidth it is
    // [96,48,8,4].
    int w = 8;
    int h = 8;
    if (withWidth) w = this.bounds[2];
    out[0] = posX - w / 2;
    out[1] = posY - h / 4;
    out[2] = w;
    out[3] = h / 2;
    return out;
  }

  /**
   * 返回 [x, y, w, h] 的共享数组 rect，调用方不应长期持有。
   */
  public int[] getRect() {
    if (this.boundsDirty) {
      recomputeBounds();
    }
    // Converts the box to world coordinates by adding the position.
    rect[0] = bounds[0] + posX;
    rect[1] = bounds[1] + posY;
    rect[2] = bounds[2];
    rect[3] = bounds[3];
    return rect;
  }

  /** 按速度、加成和平均帧耗时累积步数，整数部分存入 wholeMove。 */
  private void advanceByTime() {
    // Progress is kept in hundredths of a step, and the remainder carries over. Example: speed 50,
    // boost 10, 33 ms gives 181, so wholeMove is 1 and 81 carries to the next frame.
    moveRemainder += speed * (100 + boost) * GameMain.averageMillis / 1000;
    wholeMove = moveRemainder / 100;
    moveRemainder -= wholeMove * 100;
    // Sets a global flag on every step-based advance.
    GameMain.clientMoving = true;
  }

  /** 把碰撞盒重置后并入每个可见节点的范围。 */
  private void recomputeBounds() {
    // Starts from an all-zero rectangle each time; hidden nodes are left out, and with no visible
    // nodes the box stays zero.
    bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
    int count = this.nodes.size();
    for (int i = 0; i < count; i++) {
      BubbleSprite node = (BubbleSprite)this.nodes.elementAt(i);
      if (node.isVisible()) GameUtil.unionRect(this.bounds, node.getBounds());
    }
    this.boundsDirty = false;
  }

  /**
   * 按朝向前进 wholeMove 步。正前方被挡住时，逐步加大距离试探两个侧向，
   * 向可走距离较大的一侧滑动（最多半步）。
   */
  private void resolveCollision() {
    int origX = posX;
    int origY = posY;
    int[] bb = new int[4];
    int hitX;
    int hitY;
    int hitW;
    int hitH;
    if (this.collidable) {
      // Collision uses the narrow 8-wide footprint, not the full box.
      int[] box = getBoundsCopy(bb, false);
      hitX = box[0];
      hitY = box[1];
      hitW = box[2];
      hitH = box[3];
      int reach = GameWorld.resolveHit(
          hitX + GameUtil.dirDeltaX((byte) 0, direction, wholeMove),
          hitY + GameUtil.dirDeltaX((byte) 1, direction, wholeMove),
          hitW, hitH, direction, wholeMove, hitX, hitY);
      // A reach of 0 from resolveHit is treated as blocked straight ahead.
      if (reach == 0) {
        // Probe distances grow as wholeMove times step, with step going up by COLLISION_STEP_ADD
        // until COLLISION_MAX_STEP.
        for (int step = 1; step <= GameMain.COLLISION_MAX_STEP; step += GameMain.COLLISION_STEP_ADD) {
          byte keyDir = direction;
          byte opp = direction;
          int keyDist = wholeMove * step;
          // Directions 0 and 3 probe sideways toward 2 and 1, directions 1 and 2 toward 3 and 0;
          // other directions probe their own direction.
          switch (direction) {
            case 0:
            case 3:
              keyDir = 2;
              break;
            case 1:
            case 2:
              keyDir = 3;
              break;
            default:
              break;
          }
          reach = GameWorld.resolveHit(
              hitX + GameUtil.dirDeltaX((byte) 0, keyDir, keyDist),
              hitY + GameUtil.dirDeltaX((byte) 1, keyDir, keyDist),
              hitW, hitH, keyDir, keyDist, hitX, hitY);
          switch (direction) {
            case 0:
            case 3:
              opp = 1;
              break;
            case 1:
            case 2:
              opp = 0;
              break;
            default:
              break;
          }
          int oppReach = GameWorld.resolveHit(
              hitX + GameUtil.dirDeltaX((byte) 0, opp, keyDist),
              hitY + GameUtil.dirDeltaX((byte) 1, opp, keyDist),
              hitW, hitH, opp, keyDist, hitX, hitY);
          // Slides toward the side with more room, by at most half a step. Example: wholeMove 6,
          // reaches 10 and 0 give a 3-unit slide toward keyDir.
          if (reach != oppReach) {
            if (reach > oppReach) {
              moveBy(keyDir, Math.min(reach, wholeMove >> 1));
              return;
            }
            moveBy(opp, Math.min(oppReach, wholeMove >> 1));
            return;
          }
          // If both sides are blocked the sprite stays put; equal non-zero reaches try the next,
          // longer probe.
          if (reach == 0) {
            return;
          }
        }
        // If every probe ties, the sprite does not move this frame.
        return;
      }
      // Moves only as far as resolveHit allowed, which can be less than wholeMove.
      moveBy(direction, reach);
    } else {
      moveBy(direction, wholeMove);
    }
  }

  /** 按方向移动 distance。 */
  private void moveBy(int direction, int distance) {
    // Both axes use dirDeltaX, with the first argument picking x (0) or y (1).
    posX += GameUtil.dirDeltaX((byte) 0, direction, distance);
    posY += GameUtil.dirDeltaX((byte) 1, direction, distance);
  }

  public void setLockId(int v) { this.lockId = v; }
  public int getLockId() { return this.lockId; }

  public int getMapId() { return this.mapId; }
  public void setMapId(int v) { this.mapId = v; }
  public int getZone() { return this.zone; }
  public void setZone(int v) { this.zone = v; }
  public void setState(int v) { this.stateValue = v; }

  /** 让所有节点以第一个节点的名义播放 seqOrTarget；精灵处于 idle 时不播放。 */
  private void playFirstNode(int seqOrTarget) {
    // allNodes=true makes every node play, so the first node's name only satisfies the call.
    if (this.nodes.size() == 0) {
      return;
    }
    // Idle sprites neither start a mover run nor play a sequence.
    if (this.state.sprite.idle) {
      return;
    }
    BubbleSprite node = (BubbleSprite)this.nodes.firstElement();
    if (node != null) {
      this.playNode(node.getName(), seqOrTarget, 0, -1, null, true);
      // Marks the mover as finished right after the sequence starts.
      this.state.finished = true;
    }
  }

  /** 不带前冲和转向的点对点移动。 */
  public void moveToward(int destX, int destY, int baseOffset, int stopOffset, int speed, GameSprite anchor) {
    // Passes drift and predict as false and packedTarget as -1, so this always takes the plain
    // path to (destX, destY).
    moveTo(destX, destY, baseOffset, stopOffset, false, 0, 0, speed, anchor, false, -1);
  }

  /**
   * 点对点插值移动入口。
   *
   * @param drift        为 true 且 packedTarget&lt;0、keepGoingDistance&gt;0 时，按 angle 方向预测目标并多走 keepGoingDistance
   * @param angle        移动角度
   * @param targetTime   目标坐标对应的时间
   * @param speed        移动速度
   * @param predict      为 true 时记录角度（规范到 0..359）
   * @param packedTarget 大于 0 时为打包的目标坐标（高 16 位 x，低位 y）
   */
  public void moveTo(int destX, int destY, int baseOffset, int stopOffset, boolean drift, int angle, int targetTime, int speed, GameSprite anchor, boolean predict, int packedTarget) {
    // An idle owner ignores the request and leaves the mover state unchanged.
    if (this.state.sprite.idle) {
      return;
    }
    if (drift && packedTarget < 0 && GameMain.keepGoingDistance > 0) {
      // Time since targetTime, used to push the reported target forward along angle.
      int elapsedMs = Fonts.getTime() - targetTime;
      // 按经过的时间把目标点沿移动方向推算到当前
      int cX = destX;
      int cY = destY;
      int keepGoingDistance = GameMain.keepGoingDistance;
      if (elapsedMs > 0) {
        // The target is pushed forward along angle by the time since targetTime. Example: 200 ms at
        // speed 150 is 30 units. The cos/sin values are scaled by 10000, and the long cast keeps
        // the product from overflowing int.
        int progressDist = elapsedMs * speed / 1000;
        cX = destX + (int)((long)progressDist * GameUtil.cosDeg(angle) / 10000L);
        cY = destY + (int)((long)progressDist * GameUtil.sinDeg(angle) / 10000L);
      }
      // Distance still to close to the pushed-forward target.
      int gap = GameUtil.distance(posX, posY, cX, cY);
      // Already there: run straight to a point keepGoingDistance beyond it at the given speed,
      // with no catch-up phase.
      if (gap == 0) {
        this.state.startX = posX;
        this.state.startY = posY;
        this.state.endX = cX + (int)((long)keepGoingDistance * GameUtil.cosDeg(angle) / 10000L);
        this.state.endY = cY + (int)((long)keepGoingDistance * GameUtil.sinDeg(angle) / 10000L);
        this.state.moveSpeed = speed;
        this.state.started = false;
      } else {
        // 先追上目标在追赶期间将到达的位置，再继续前冲 keepGoingDistance
        int catchUpMs = gap * 1000 / Math.max(this.state.moveSpeed, speed);
        int catchUpDistance = speed * catchUpMs / 1000;
        int endX = cX + (int)((long)catchUpDistance * GameUtil.cosDeg(angle) / 10000L);
        int endY = cY + (int)((long)catchUpDistance * GameUtil.sinDeg(angle) / 10000L);
        int catchUpSpeed = GameUtil.distance(posX, posY, endX, endY) * 1000 / catchUpMs;
        this.state.startX = posX;
        this.state.startY = posY;
        this.state.endX = endX;
        this.state.endY = endY;
        this.state.moveSpeed = catchUpSpeed;
        // After catch-up the mover continues to a point keepGoingDistance past the pushed target
        // at the plain speed; started marks that second leg.
        this.state.targetX = cX + (int)((long)keepGoingDistance * GameUtil.cosDeg(angle) / 10000L);
        this.state.targetY = cY + (int)((long)keepGoingDistance * GameUtil.sinDeg(angle) / 10000L);
        this.state.speed = speed;
        this.state.started = true;
      }
    } else {
      this.state.startX = posX;
      this.state.startY = posY;
      // A positive packedTarget overrides destX/destY: the bits above 16 give x, and the value
      // itself gives y, through MapObject.unpackCoord.
      if (packedTarget > 0) {
        this.state.endX = MapObject.unpackCoord(packedTarget >> 16);
        this.state.endY = MapObject.unpackCoord(packedTarget);
      } else {
        this.state.endX = destX;
        this.state.endY = destY;
      }
      this.state.moveSpeed = speed;
      this.state.started = false;
    }
    if (predict) {
      this.state.drifting = true;
      if (angle < 0) {
        // Lifts a negative angle into 0 to 359. Example: -30 gives 330, and -720 gives 360, then
        // 0.
        angle += (-angle / 360 + 1) * 360;
      }
      this.state.angle = angle % 360;
    } else {
      this.state.drifting = false;
    }
    this.state.anchor = anchor;
    this.state.baseOffset = baseOffset;
    // In the drift path without a packed target, the stop offset is forced to equal baseOffset.
    if (drift && packedTarget < 0) {
      this.state.stopOffset = baseOffset;
    } else {
      this.state.stopOffset = stopOffset;
    }
    this.state.finished = false;
    // moved makes update take the mover path on the next frames.
    this.state.moved = true;
    // stepPosition supplies the facing (slot 0) and the altitude (slot 1) for the first frame.
    int[] pos = this.state.stepPosition();
    setDirection(pos[0]);
    setStepScale(pos[0]);
    setAltitude(pos[1]);
    // A live anchor plays baseOffset plus direction; otherwise baseOffset plus altitude.
    if (this.state.anchor.isAlive()) {
      playFirstNode(baseOffset + direction);
    } else {
      playFirstNode(baseOffset + altitude);
    }
  }

  /** 供 SpriteMover 读写私有字段。 */
  static byte peekDirection(Sprite sprite) { return sprite.direction; }
  static byte peekAltitude(Sprite sprite) { return sprite.altitude; }
  static short peekBoost(Sprite sprite) { return sprite.boost; }
  /**
   * Both position setters return the value they assign.
   */
  static int setPosXOf(Sprite sprite, int v) { return sprite.posX = v; }
  static int setPosYOf(Sprite sprite, int v) { return sprite.posY = v; }
  static int peekWholeMove(Sprite sprite) { return sprite.wholeMove; }
  static int peekPosX(Sprite sprite) { return sprite.posX; }
  static int peekPosY(Sprite sprite) { return sprite.posY; }
  static void playFirstNodeOf(Sprite sprite, int seq) { sprite.playFirstNode(seq); }
}
