/*
 * Runs an automatic attack loop for the local player as a timed state machine kept in static
 * fields. tick is called repeatedly from outside, lets at most one step through every 300 ms, and
 * hands it to stepAutoAttack, which moves between the search, approach, attack and wait states. A
 * search copies GameWorld.sprites into a flat int array and picks the closest eligible sprite by
 * squared distance. Approaching routes the player toward that sprite, and attacking sends packet
 * 185 with coordinates at server scale. start toggles the loop, and stop ends it and clears the
 * target through cancelAttack.
 */
package com.ixtefen.ui;

import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.net.DataReader;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameSprite;
import com.tordetix.sanguo.GameWorld;

import java.util.Vector;

/**
 * Tự đánh offline cho host.
 *
 * - Lấy danh sách sprite trong GameWorld.sprites.
 * - Chỉ lấy sprite loại 2/3, chưa chết, đánh được.
 * - Chọn quái gần nhất, đi tới trong tầm 104px, rồi gửi gói tấn công 185.
 * - Nếu quái chết/mất thì nghỉ rồi tìm tiếp.
 */
public final class AutoAttack {

    /**
     * Sent as the last int of every attack packet.
     */
    private static final int ATTACK_MODE = 1;
    private static final int ATTACK_PACKET_ID = 185;
    /**
     * Ranges are in server pixels. Every comparison passes them through scaleUp first, so on a
     * large screen 104 becomes 208 and 400 becomes 800.
     */
    private static final int ATTACK_RANGE     = 104; // Tầm đánh.
    private static final int SEARCH_RANGE     = 400; // Bán kính tìm quái.

    private static final int CHECK_INTERVAL_MS   = 300;
    private static final int LOW_HP_PERCENT      = 25;
    private static final int RETRY_DELAY_MS      = 1200;
    private static final int MOVE_TIMEOUT_MS     = 15000;
    private static final int ATTACK_TIMEOUT_MS   = 20000;
    /**
     * Counts consecutive empty searches, and finding any target resets it to zero.
     */
    private static final int MAX_MISSES          = 10;

    // Màn AndroidLarge dùng tọa độ nhân đôi; packet vẫn gửi tọa độ ở thang server.
    private static boolean isLargeScreen() {
        String model = GameMain.getUIModel();
        return model != null && model.startsWith("AndroidLarge");
    }

    /**
     * Shifting halves or doubles the value, and scaleDown drops an odd remainder: on a large
     * screen x=301 goes out as 150.
     */
    private static int scaleUp(int serverPixels)   { return isLargeScreen() ? serverPixels << 1 : serverPixels; }
    private static int scaleDown(int screenPixels) { return isLargeScreen() ? screenPixels >> 1 : screenPixels; }

    /**
     * WAIT only holds until stateDeadlineMillis and then switches to SEARCH; the actual search
     * runs on the next step.
     */
    private static final int STATE_SEARCH   = 0;
    private static final int STATE_APPROACH = 1;
    private static final int STATE_ATTACK   = 2;
    private static final int STATE_WAIT     = 3;

    /**
     * All loop state is static, so there is one loop per process, and start and stop reset it.
     * stateDeadlineMillis means a different deadline depending on the current state.
     */
    private static boolean enabled;
    private static int state;
    /**
     * Holds the target's getBaseGroup value, or -1 when there is none. Every step after a search
     * looks the sprite up again by this id.
     */
    private static int targetId = -1;
    private static long nextCheckMillis;
    private static long stateDeadlineMillis;
    private static int missCount;
    private static long manualLockUntilMillis;

    // Chỉ in khi cần chẩn đoán; màn hình scan mỗi 300ms nên mặc định phải im lặng.
    private static final boolean LOG_ENABLED =
            "true".equals(System.getProperty("demo.autodanh.log"));

    private AutoAttack() {
    }

    private static void log(String message) {
        if (LOG_ENABLED) {
            System.out.println("[autodanh] " + GameUtil.currentTimeMillis() + " " + message);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Calling start while the loop is running stops it instead, so one control can switch the loop
     * on and off.
     */
    public static void start() {
        if (enabled) {
            stop("Đã tắt auto đánh");
            return;
        }
        enabled = true;
        state = STATE_SEARCH;
        targetId = -1;
        missCount = 0;
        nextCheckMillis = 0L;
        // For one second, onPlayerInput is ignored, so input arriving right after switching on
        // does not switch the loop off again.
        manualLockUntilMillis = GameUtil.currentTimeMillis() + 1000L;
        log("BAT");
        showMessage("Bật auto đánh — chạm màn hình hoặc bấm phím để tắt");
    }

    public static void stop(String message) {
        if (!enabled) {
            return;
        }
        enabled = false;
        state = STATE_SEARCH;
        targetId = -1;
        cancelAttack();
        log("TAT: " + message);
        // A null message, used when there is no player, stops the loop without showing flying
        // text.
        if (message != null) {
            showMessage(message);
        }
    }

    public static void onPlayerInput(String source) {
        if (!enabled || GameUtil.currentTimeMillis() < manualLockUntilMillis) {
            return;
        }
        log("nguoi choi thao tac: " + source);
        stop("Đã tắt auto đánh");
    }

    public static void tick() {
        if (!enabled) {
            return;
        }

        long time = GameUtil.currentTimeMillis();
        if (time < nextCheckMillis) {
            return;
        }
        // The next allowed step is set before the step runs, so a step that throws still waits the
        // full interval.
        nextCheckMillis = time + CHECK_INTERVAL_MS;

        try {
            stepAutoAttack(time);
        } catch (Throwable ex) {
            stop("Auto đánh gặp lỗi, đã tắt");
        }
    }

    private static void stepAutoAttack(long time) {
        GameSprite player = GameWorld.player;
        // An idle player counts as dead here and ends the loop.
        if (player == null || player.idle) {
            stop(player == null ? null : "Nhân vật đã chết, tắt auto đánh");
            return;
        }

        // Máu dưới 25% thì dừng cho an toàn.
        if (player.curHp > 0 && player.atk > 0 && player.atk * 100 <= player.curHp * LOW_HP_PERCENT) {
            // For example, with curHp 400 this stops once atk is at most 100, because 100*100 <=
            // 400*25. A zero in either field skips the check.
            stop("Máu còn dưới " + LOW_HP_PERCENT + "%, tắt auto đánh cho an toàn");
            return;
        }

        if (state == STATE_WAIT) {
            if (time >= stateDeadlineMillis) {
                state = STATE_SEARCH;
            }
            return;
        }

        if (state == STATE_SEARCH) {
            GameSprite target = findNearestMonster(GameWorld.sprites, player, scaleUp(SEARCH_RANGE));
            if (target == null) {
                // A miss goes to WAIT for 1200 ms, and the next search happens at a later 300 ms
                // check. Each miss therefore costs at least 1.5 s, and ten in a row stop the loop.
                missCount++;
                log("khong thay quai nao (lan " + missCount + ")" + debugTargets());
                if (missCount >= MAX_MISSES) {
                    stop("Không thấy quái quanh đây, đã tắt auto đánh");
                } else {
                    state = STATE_WAIT;
                    stateDeadlineMillis = time + RETRY_DELAY_MS;
                }
                return;
            }

            missCount = 0;
            targetId = target.getBaseGroup();
            log("thay quai id=" + targetId + " ten=" + target.getName() + " tai " + target.body.getPosX() + "," + target.body.getPosY()
                    + " toi dang o " + player.body.getPosX() + "," + player.body.getPosY());

            // Chọn mục tiêu rồi đi tới gần.
            GameWorld.player.setTarget(target);
            GameWorld.player.startRouteToSprite(scaleUp(ATTACK_RANGE) - 8, -1, target, null, false);
            state = STATE_APPROACH;
            stateDeadlineMillis = time + MOVE_TIMEOUT_MS;
            return;
        }

        // In the approach and attack states the target is fetched again on every step. If it is
        // gone, idle or no longer isLocked, the loop cancels and waits before searching again.
        GameSprite target = GameWorld.findSpriteById(targetId);
        if (target == null || target.idle || !target.isLocked()) {
            log("quai id=" + targetId + " chet/bien mat -> nghi roi tim con khac");
            cancelAttack();
            state = STATE_WAIT;
            stateDeadlineMillis = time + RETRY_DELAY_MS;
            return;
        }

        int distance = GameUtil.distance(
                player.body.getPosX(), player.body.getPosY(), target.body.getPosX(), target.body.getPosY());
        // The sign is dropped so that the range tests below only compare magnitudes.
        if (distance < 0) {
            distance = -distance;
        }

        if (state == STATE_APPROACH) {
            if (distance <= scaleUp(ATTACK_RANGE)) {
                log("toi noi, khoang cach=" + distance + " -> bat dau danh quai id=" + targetId);
                attackMonster(player, target);
                state = STATE_ATTACK;
                stateDeadlineMillis = time + ATTACK_TIMEOUT_MS;
            } else if (time >= stateDeadlineMillis) {
                cancelAttack();
                state = STATE_WAIT;
                stateDeadlineMillis = time + RETRY_DELAY_MS;
            }
            return;
        }

        // In the attack state, a target that has moved out of range sends the player back to
        // approaching with a fresh 15 s deadline.
        if (distance > scaleUp(ATTACK_RANGE)) {
            // Quái chạy xa thì đi lại gần.
            GameWorld.player.startRouteToSprite(scaleUp(ATTACK_RANGE) - 8, -1, target, null, false);
            state = STATE_APPROACH;
            stateDeadlineMillis = time + MOVE_TIMEOUT_MS;
        } else if (time >= stateDeadlineMillis) {
            // Hết hạn thì gửi lại lệnh đánh.
            attackMonster(player, target);
            stateDeadlineMillis = time + ATTACK_TIMEOUT_MS;
        }
    }

    /**
     * Clears the target first, so the target is cleared even if the calls below throw. Errors are
     * swallowed so that stop always finishes.
     */
    private static void cancelAttack() {
        targetId = -1;
        try {
            if (GameWorld.player != null) {
                GameWorld.player.resetPath();
                GameWorld.player.stopAttack();
            }
            // Packet 314 is sent with no payload after the local path and attack are reset.
            DataReader p = new DataReader(314, true);
            p.finish();
            Fonts.send(p);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Packet layout: player id (int), x and y (short), direction (byte), target base group (int),
     * attack mode (int). Errors are swallowed, and the attack state simply retries after its
     * deadline.
     */
    private static void attackMonster(GameSprite player, GameSprite target) {
        try {
            // Đặt mục tiêu tấn công rồi gửi gói đánh.
            player.followSprite(target.getBaseGroup(), true);

            // Tọa độ gửi theo thang của server.
            DataReader writer = new DataReader(ATTACK_PACKET_ID, false);
            writer.writeInt(Fonts.getPlayerId());
            writer.writeShort((short) scaleDown(player.body.getPosX()));
            writer.writeShort((short) scaleDown(player.body.getPosY()));
            writer.writeByte(player.body.getDirection());
            writer.writeInt(target.getBaseGroup());
            writer.writeInt(ATTACK_MODE);
            writer.finish();
            Fonts.send(writer);
        } catch (Throwable ignored) {
        }
    }

    private static void showMessage(String text) {
        try {
            if (GameWorld.player != null) {
                GameWorld.player.addFlyingText(2, text, 0, 0x00FF8040, 60, 25, 1, 0);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Chuỗi chẩn đoán chỉ tạo khi bật LOG_ENABLED. */
    private static String debugTargets() {
        // The caller concatenates this string on every miss, so when logging is off it returns
        // early without walking the sprite list.
        if (!LOG_ENABLED) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(" [");
        Vector sprites = GameWorld.sprites;
        for (int i = 0; sprites != null && i < sprites.size(); i++) {
            Object value = sprites.elementAt(i);
            if (value instanceof GameSprite) {
                GameSprite s = (GameSprite) value;
                buffer.append(s.getSpriteType()).append(':').append(s.getName())
                        .append(s.idle ? "/chet" : "").append(s.isLocked() ? "/danhduoc" : "")
                        .append("; ");
            }
        }
        return buffer.append(']').toString();
    }

    /** Tìm quái gần nhất quanh self trong bán kính range; null nếu không có. */
    static GameSprite findNearestMonster(Vector sprites, GameSprite self, int range) {
        if (sprites == null || self == null) {
            return null;
        }

        // Chép thông tin từng sprite vào mảng phẳng rồi chọn trên mảng đó.
        int size = sprites.size();
        // Each accepted sprite takes five ints, {type, idle, isLocked, x, y}, at offset n*5.
        // candidates[n] is the matching sprite, so the chosen index maps straight back to a
        // sprite.
        int[] spec = new int[size * 5];
        GameSprite[] candidates = new GameSprite[size];
        int n = 0;
        for (int i = 0; i < size; i++) {
            Object value = sprites.elementAt(i);
            if (!(value instanceof GameSprite)) {
                continue;
            }
            GameSprite sprite = (GameSprite) value;
            // The player itself and sprites without a body are never written, which makes n at
            // most size.
            if (sprite == self || sprite.body == null) {
                continue;
            }
            int o = n * 5;
            spec[o] = sprite.getSpriteType();
            spec[o + 1] = sprite.idle ? 1 : 0;
            spec[o + 2] = sprite.isLocked() ? 1 : 0;
            spec[o + 3] = sprite.body.getPosX();
            spec[o + 4] = sprite.body.getPosY();
            candidates[n] = sprite;
            n++;
        }

        int best = findNearestIndex(spec, n, self.body.getPosX(), self.body.getPosY(), range);
        return best < 0 ? null : candidates[best];
    }

    /**
     * Chọn chỉ số gần nhất trong mảng phẳng, mỗi sprite 5 số {loại, chết, đánh được, x, y}.
     * Chỉ lấy loại 2 hoặc 3, chưa chết, đánh được, trong bán kính range. Trả -1 nếu không có.
     */
    public static int findNearestIndex(int[] spec, int n, int selfX, int selfY, int range) {
        int bestIndex = -1;
        // Only read once bestIndex is set, so its starting value never decides anything.
        long bestDist = 0L;
        for (int i = 0; i < n; i++) {
            int o = i * 5;
            // Only types 2 and 3 that are not idle and have isLocked set are considered.
            if ((spec[o] != 2 && spec[o] != 3) || spec[o + 1] != 0 || spec[o + 2] == 0) {
                continue;
            }
            long dx = spec[o + 3] - selfX;
            long dy = spec[o + 4] - selfY;
            // Long math keeps the squared distance from overflowing for large coordinates.
            long dist = dx * dx + dy * dy;
            // Example with self at (0,0) and range 104: (60,80) gives 10000 <= 10816 and
            // qualifies, while (100,40) gives 11600 and is skipped. Because the comparison is
            // strict, on an equal distance the earlier sprite is kept.
            if (dist <= (long) range * range && (bestIndex < 0 || dist < bestDist)) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        return bestIndex;
    }
}
