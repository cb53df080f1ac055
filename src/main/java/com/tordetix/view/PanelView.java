package com.tordetix.view;

/**
 * Marker for the battle HUD panel (BattleScene); declares nothing.
 */
public interface PanelView {
}
