package com.tordetix.engine;

import com.tordetix.graphics.Sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 按权重随机选择帧的贴图。
 * 数据末尾为每帧的 short 分类与 short 权重。
 */

public class WeightedPicker extends Sprite {

	public static final int KIND_0 = 0;
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	public static final int KIND_3 = 3;
	public static final int KIND_4 = 4;
	public static final int KIND_5 = 5;

	protected short[] kinds; // 分类
	protected short[] weights; // 权重
	public int[][] indexByKind; // 按分类归组的帧清单

	/**
	 * 每项：{ 分类, 随结果一起返回的附加值 }
	 */
	protected static final int[][] SLOT_TABLE = {
			{ -1, 0 },
			{ KIND_5, 0 },
			{ KIND_5, 2 },
			{ KIND_2, 0 },
			{ KIND_5, 1 },
			{ KIND_3, 0 },
			{ KIND_4, 2 },
			{ KIND_1, 0 },
			{ KIND_5, 3 },
			{ KIND_4, 0 },
			{ KIND_3, 2 },
			{ KIND_1, 2 },
			{ KIND_2, 1 },
			{ KIND_1, 1 },
			{ KIND_1, 3 },
			{ KIND_0, 0 },
	};

	public WeightedPicker(byte[] bytes) throws IOException {
		super(bytes);
		int fc = getFrameCount();
		// The last 4 * fc bytes of the data hold the per-frame trailer: a short kind then a short
		// weight for each frame. Data shorter than that makes the stream constructor or readShort
		// throw.
		ByteArrayInputStream bs = new ByteArrayInputStream(bytes,
				bytes.length - 4 * fc, 4 * fc);
		DataInputStream ds = new DataInputStream(bs);
		kinds = new short[fc];
		weights = new short[fc];
		for (int i = 0; i < fc; i++) {
			kinds[i] = ds.readShort();
			weights[i] = ds.readShort();
		}
	}

	/**
	 * Must run before pick, which reads indexByKind. Only kinds 0 to 5 are grouped, so a frame
	 * with any other kind is never picked.
	 */
	public void buildIndex() {
		// 按分类建立帧索引
		indexByKind = new int[6][];
		int len = kinds.length;
		int[] tmp = new int[len];
		for (int i = 0; i < 6; i++) {
			int count = 0;
			for (int f = 0; f < len; f++) {
				if (kinds[f] == i)
					tmp[count++] = f;
			}
			indexByKind[i] = new int[count];
			System.arraycopy(tmp, 0, indexByKind[i], 0, count);
		}
	}

	private int pickWeighted(LcgRandom random, int kind) {
		// Kind -1 means this slot picks no frame.
		if (kind == -1)
			return -1;
		/* 按权重随机选择 */
		int[] theseFrames = indexByKind[kind];
		// If kind 0 is empty as well, the total weight is 0 and the result is -1.
		if (theseFrames.length == 0) // 该种类为空时，转入未指定类别
			theseFrames = indexByKind[0];
		// 总权重计算
		int totalWeight = 0;
		for (int i = 0; i < theseFrames.length; i++)
			totalWeight += (weights[theseFrames[i]] & 0xFFFF);
		// 如果没有权重能返回-1；
		if (totalWeight == 0)
			return -1;
		// 否则随机选择

		int rnd = random.nextBounded(totalWeight);

		// The draw is in [0, totalWeight). Each frame's weight is subtracted in turn, and the
		// first frame that brings the draw below zero is returned.
		for (int i = 0; i < theseFrames.length; i++) {
			rnd -= (weights[theseFrames[i]] & 0xFFFF);
			if (rnd < 0)
				return theseFrames[i];
		}
		return -1;
	}

	public int[] pick(LcgRandom random, int slot) {

		// slot must be 0 to 15. Returns { frame index or -1, the slot's extra value }.
		return new int[] { pickWeighted(random, SLOT_TABLE[slot][0]),
				SLOT_TABLE[slot][1] };

	}
}
