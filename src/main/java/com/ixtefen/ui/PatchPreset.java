package com.ixtefen.ui;

/**
 * Thông số một bộ vá ui_system_option: hai đoạn trong khối CT (đoạn móc và đoạn nhảy), độ dài
 * mong đợi của chúng và các vị trí, giá trị cần kiểm tra hoặc ghi khi vá.
 */
final class PatchPreset {
    /** Chỉ số đoạn móc và đoạn nhảy trong khối CT. */
    final int hookEntry;
    final int jumpEntry;
    /** Độ dài thân đoạn móc và đoạn nhảy để nhận bộ vá. */
    final int hookEntryLength;
    final int jumpEntryLength;
    /** Vị trí lệnh nhảy trong đoạn nhảy; cùng jumpBase cho ra độ dời mới. */
    final int jumpOffset;
    final int jumpBase;
    /** Đích nhảy đang có tại jumpOffset + 1. */
    final int jumpTarget;
    /** Bước nhảy thứ hai (-1 = không có) và đích đang có của nó. */
    final int secondJumpOffset;
    final int secondJumpTarget;
    /** Vị trí 7 byte bị thay bằng lệnh nhảy, và chỗ quay lại sau mã vá B. */
    final int hookOffset;
    final int resumeOffset;
    /** Byte cuối thân đoạn móc. */
    final int exitOffset;
    /** Chỗ quay lại trong đoạn nhảy sau mã vá A. */
    final int returnOffset;
    /** Giá trị đẩy tại chỗ móc, và giá trị đẩy đầu mã vá B. */
    final int hookPushValue;
    final int firstPushValue;
    /** Tham số lệnh gọi trong mã vá A. */
    final int callArgument;

    PatchPreset(int hookEntry, int jumpEntry, int hookEntryLength, int jumpEntryLength, int jumpOffset,
            int jumpBase, int jumpTarget, int secondJumpOffset, int secondJumpTarget, int hookOffset,
            int resumeOffset, int exitOffset, int returnOffset, int hookPushValue, int firstPushValue,
            int callArgument) {
        this.hookEntry = hookEntry;
        this.jumpEntry = jumpEntry;
        this.hookEntryLength = hookEntryLength;
        this.jumpEntryLength = jumpEntryLength;
        this.jumpOffset = jumpOffset;
        this.jumpBase = jumpBase;
        this.jumpTarget = jumpTarget;
        this.secondJumpOffset = secondJumpOffset;
        this.secondJumpTarget = secondJumpTarget;
        this.hookOffset = hookOffset;
        this.resumeOffset = resumeOffset;
        this.exitOffset = exitOffset;
        this.returnOffset = returnOffset;
        this.hookPushValue = hookPushValue;
        this.firstPushValue = firstPushValue;
        this.callArgument = callArgument;
    }
}
